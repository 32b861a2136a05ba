package ru.allaro.rlrpg.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.util.Selectable;

public abstract class SimpleCheckedAdapter<T extends Selectable> extends RecyclerView.Adapter<SimpleCheckedAdapter.ViewHolder> {
    private final List<T> objectList;
    private int layoutId;
    ElementCheckedListener<T> elementCheckedListener;

    public SimpleCheckedAdapter(List<T> objectList, ElementCheckedListener<T> elementCheckedListener) {
        this.objectList = objectList;
        this.elementCheckedListener = elementCheckedListener;
        this.layoutId = R.layout.widget_task_child_view;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.textChild.setText(getName(objectList.get(position)));

        // A new listener replaces the old one on every bind, before setChecked runs. If a recycled
        // checkbox changes state here, the listener fires during binding and reports the item's
        // own stored state for this position. The tag and the captured position always agree,
        // because both are replaced in the same bind.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int taggedPosition = (Integer) buttonView.getTag();
                // The listener is called before setSelected, so inside onElementChecked the item's
                // isSelected still returns the previous state.
                elementCheckedListener.onElementChecked(objectList.get(taggedPosition), position, isChecked);
                objectList.get(position).setSelected(isChecked);
            }
        });
        holder.checkBox.setTag(position);
        holder.checkBox.setChecked(objectList.get(position).isSelected());
    }

    @Override
    public int getItemCount() {
        return objectList.size();
    }

    public abstract String getName(T t);


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textChild;
        public CheckBox checkBox;

        public ViewHolder(View v) {
            super(v);
            textChild = v.findViewById(R.id.textChild);
            checkBox = v.findViewById(R.id.checkBox);
        }
    }

    public interface ElementCheckedListener<T>{
        public void onElementChecked(T t, int position, boolean isChecked);
    }
}
