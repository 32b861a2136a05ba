/*
 * Feeds a flat list view with skill headers and task rows, and each task row has a checkbox that
 * records whether the task is chosen. Header positions are kept in a sorted set, which
 * getItemViewType checks to pick between the two row layouts. Checkbox changes are written back
 * into the stored items. getSelectedTaskIdList later collects the chosen task ids as strings.
 */
package ru.allaro.rlrpg.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;
import ru.allaro.rlrpg.app.domain.TaskChoseItem;

/**
 * Draw complete tasks for widget.
 */

public class ExpWidgetListAdapter extends BaseAdapter {

    /**
     * Headers and tasks share this list in insertion order, and its indexes are the list
     * positions.
     */
    private ArrayList<TaskChoseItem> mData = new ArrayList<>();
    /**
     * Positions in mData that hold headers; for example, header, task, task, header gives {0, 3}.
     */
    private TreeSet<Integer> sectionHeader = new TreeSet<>();

    private LayoutInflater mInflater;
    /**
     * When false, checkboxes stay hidden and no listener writes the selection back.
     */
    private boolean checkboxVisible;

    private final static int TYPE_ITEM = 0;
    private final static int TYPE_SEPARATOR = 1;

    public ExpWidgetListAdapter(Context context) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkboxVisible = true;
    }

    public ExpWidgetListAdapter(Context context, boolean checkboxVisible) {
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkboxVisible = checkboxVisible;
    }

    public void addItem(Task item) {
        addItem(item, false);
    }

    /**
     * The selected flag becomes the checkbox's initial state when the row is drawn.
     */
    public void addItem(Task item, boolean selected) {
        mData.add(new TaskChoseItem(item.getId(), item.getName(), selected));
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(Skill header) {
        mData.add(new TaskChoseItem(header.getName()));
        // Stored as the index just appended; positions stay valid because items are only ever
        // appended.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types keep header views and task views from being reused for each other.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public TaskChoseItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        int type = getItemViewType(position);
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.widget_task_child_view, null);
                    holder.textView = convertView.findViewById(R.id.textChild);
                    holder.checkBox = convertView.findViewById(R.id.checkBox);
                    if(checkboxVisible) {
                        // The listener is attached once per view and reads the row position from
                        // the checkbox tag, so a reused view updates the item it currently shows.
                        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                int position = (Integer)buttonView.getTag();
                                mData.get(position).setSelected(buttonView.isChecked());
                            }
                        });
                        holder.checkBox.setTag(position);
                    } else {
                        holder.checkBox.setVisibility(View.INVISIBLE);
                    }
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.widget_task_group_view, null);
                    holder.textView = convertView.findViewById(R.id.textGroup);
                    break;
            }
            convertView.setTag(holder);
            // The text view and checkbox are also stored as extra tags under their ids; getView
            // reads back only the holder tag.
            convertView.setTag(R.id.textChild, holder.textView);
            convertView.setTag(R.id.checkBox, holder.checkBox);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Header rows have no checkbox.
        if(holder.checkBox != null) {
            // The tag is set before setChecked because setChecked fires the listener, which must
            // write to this row's item; since the written value equals the stored one, binding
            // leaves the selection unchanged.
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(mData.get(position).isSelected());
        }

        holder.textView.setText(mData.get(position).getName());

        return convertView;
    }

    /**
     * Builds a new list on each call, in list order, with ids turned into strings; an empty result
     * means nothing is checked.
     */
    public ArrayList<String> getSelectedTaskIdList() {
        ArrayList<String> taskIdList = new ArrayList<>();

        for( TaskChoseItem item : mData) {
            if(item.isSelected()) {
                taskIdList.add(String.valueOf(item.getId()));
            }
        }

        return taskIdList;
    }

    public static class ViewHolder {
        public CheckBox checkBox;
        public TextView textView;
    }
}
