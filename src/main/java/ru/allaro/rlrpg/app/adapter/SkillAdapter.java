package ru.allaro.rlrpg.app.adapter;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.util.OnStartDragListener;
import ru.allaro.rlrpg.app.util.ThemePicker;

public class SkillAdapter extends RecyclerView.Adapter<SkillAdapter.ViewHolder> {
    private final Activity context;
    private int textViewResourceId;
    private final List<Skill> skillList;
    private final OnStartDragListener mDragStartListener;
    /**
     * Stays false until changeReorderMode is called, because the constructor leaves it at the
     * default.
     */
    private boolean reorder;

    public SkillAdapter(Activity context, int textViewResourceId, List<Skill> objects,
                        OnStartDragListener dragListener) {
        this.context = context;
        this.skillList = objects;
        this.textViewResourceId = textViewResourceId;
        mDragStartListener = dragListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(textViewResourceId, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.name.setText(skillList.get(position).getName());
        holder.level.setText(String.valueOf(skillList.get(position).getLevel()));
        // The circle drawable is fetched and tinted with the current theme's primary color on
        // every bind, so a recycled row follows the theme in effect when it is bound.
        GradientDrawable background = (GradientDrawable)context.getResources().
                getDrawable(R.drawable.circle_icon);
        background.setColor(context.getResources().getColor(
                ThemePicker.get().getCurrentTheme(context).getColorPrimary()));
        holder.level.setBackgroundDrawable(background);
        holder.itemView.setLongClickable(true);
        // The handle visibility and the enabled state are both set on every bind, so a recycled
        // row always reflects the current mode.
        holder.handleView.setVisibility(reorder ? View.VISIBLE : View.GONE);
        holder.parent.setEnabled(!reorder);
        // Only ACTION_DOWN starts a drag, so a drag begins as soon as the handle is touched, with
        // no long press. Returning false leaves the event unconsumed.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });


    }

    @Override
    public int getItemCount() {
        return skillList.size();
    }

    /**
     * Only stores the flag. Rows that are already bound keep their old mode until the caller
     * refreshes them and they are bound again.
     */
    public void changeReorderMode(boolean reorderMode) {
        reorder = reorderMode;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public TextView level;
        public ImageView handleView;
        public View parent;

        public ViewHolder(View view) {
            super(view);
            parent = view;
            name = view.findViewById(R.id.name);
            level = view.findViewById(R.id.level);
            handleView = view.findViewById(R.id.handle);
        }
    }
}
