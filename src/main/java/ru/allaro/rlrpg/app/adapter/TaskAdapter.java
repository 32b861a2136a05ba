package ru.allaro.rlrpg.app.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Task;
import ru.allaro.rlrpg.app.util.OnStartDragListener;

public class TaskAdapter extends RecyclerView.Adapter<TaskAdapter.ViewHolder> {
    private final Activity context;
    private int textViewResourceId;
    private final List<Task> taskList;
    private final OnStartDragListener mDragStartListener;
    /**
     * Defaults to false, so rows start in normal mode.
     */
    private boolean reorder;

    public TaskAdapter(Activity context, int textViewResourceId, List<Task> objects,
                       OnStartDragListener dragListener) {
        this.context = context;
        this.taskList = objects;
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
        Task task = taskList.get(position);

        holder.name.setText(task.getName());
        holder.itemView.setLongClickable(true);


        // The version check keeps setIconDrawable, which uses an API 21 method, from running on
        // older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setIconDrawable(holder, position);
        } else {
            // Exp above zero picks the green circle. Zero or negative picks red, so a task with
            // exp 0 shows red.
            holder.colorFrame.setBackgroundDrawable(taskList.get(position).getExp() > 0 ?
                    context.getResources().getDrawable(R.drawable.circle_icon_green) :
                    context.getResources().getDrawable(R.drawable.circle_icon_red));

        }
        // The row's enabled state and the handle visibility are both reset on every bind, so a
        // recycled row always matches the current mode.
        holder.parent.setEnabled(!reorder);
        holder.handleView.setVisibility(reorder ? View.VISIBLE : View.GONE);
        // A drag starts on the first touch of the handle, with no long press. Returning false
        // leaves the event for other handlers.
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
        return taskList.size();
    }

    /**
     * Precondition: API 21 or higher, because the two-argument getDrawable does not exist below
     * it. Passing null as the theme loads the drawable without applying theme attributes.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setIconDrawable(final ViewHolder holder, final int position) {
        holder.colorFrame.setBackground(taskList.get(position).getExp() > 0 ?
                context.getResources().getDrawable(R.drawable.circle_icon_green, null) :
                context.getResources().getDrawable(R.drawable.circle_icon_red, null));
    }

    /**
     * Stores the flag only. It applies to rows bound after the call, and rows already shown keep
     * their old mode until they are bound again.
     */
    public void changeReorderMode(boolean reorderMode) {
        reorder = reorderMode;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public FrameLayout colorFrame;
        public ImageView handleView;
        public View parent;

        public ViewHolder(View view) {
            super(view);
            parent = view;
            name = view.findViewById(R.id.name);
            colorFrame = view.findViewById(R.id.colorFrame);
            handleView = view.findViewById(R.id.handle);
        }
    }
}
