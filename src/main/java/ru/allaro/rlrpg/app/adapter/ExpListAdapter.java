package ru.allaro.rlrpg.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Group;
import ru.allaro.rlrpg.app.domain.Stat;
import ru.allaro.rlrpg.app.util.Util;

/**
 * Groups of stats; the children of each group are cast to Stat.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {

    protected Context mContext;
    protected List<Group> mGroups;

    public ExpListAdapter(Context context, List<Group> groups)
    {
        mContext = context;
        mGroups = groups;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mGroups.get(groupPosition).getChildList().size();
    }

    @Override
    public Group getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public Stat getChild(int groupPosition, int childPosition) {
        // A child that is not a Stat throws ClassCastException here and in getChildView.
        return (Stat) mGroups.get(groupPosition).getChildList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are positions, so hasStableIds is only accurate while the groups keep their order.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        // only inflate the view if it's null
        if (convertView == null)
        {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.group_view, null);
        }

        // get the TextView and then set the text (group name)
        TextView textViewItem = view.findViewById(R.id.textGroup);
        textViewItem.setText(getGroup(groupPosition).getGroupName());

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;

        // only inflate the view if it's null
        if (convertView == null )
        {
            // inflate the layout
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.child_view, null);
        }

        // get the TextView and then set the text (item name)
        TextView textViewItem = view.findViewById(R.id.textChild);
        textViewItem.setText(((Stat) mGroups.get(groupPosition).getChildList().get(childPosition)).getName());
        // The child text colour is set again on every bind so it follows the current theme; a
        // colour state list resource gives its default colour.
        textViewItem.setTextColor(Util.getColor(mContext, android.R.attr.textColorPrimary));



        TextView count = view.findViewById(R.id.count);
        // The count is converted to a String, so setText does not read it as a resource id.
        count.setText(String.valueOf(((Stat) mGroups.get(groupPosition).getChildList().get(childPosition)).getCount()));

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
