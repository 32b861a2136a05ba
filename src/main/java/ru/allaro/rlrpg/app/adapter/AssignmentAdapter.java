/*
 * Binds assignments to RecyclerView rows that show the name, the coin reward with a plus sign, and
 * a background drawable marking the assignment's state. On Lollipop and later the state drawable
 * is set by setIconDrawable. Earlier versions use the same branches with the older background
 * call.
 */
package ru.allaro.rlrpg.app.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Assignment;

public class AssignmentAdapter extends RecyclerView.Adapter<AssignmentAdapter.ViewHolder> {

    /**
     * Needed to load the state drawables.
     */
    private final Activity context;
    private final List<Assignment> assignmentList;
    private int textViewResourceId;

    public AssignmentAdapter(Activity context, int textViewResourceId, List<Assignment> assignmentList) {
        this.context = context;
        this.assignmentList = assignmentList;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public AssignmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(textViewResourceId, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AssignmentAdapter.ViewHolder holder, int position) {
        Assignment assignment = assignmentList.get(position);
        holder.name.setText(assignmentList.get(position).getName());
        // The reward gets a plus prefix, so 15 coins shows as "+15".
        holder.reward.setText("+" + assignmentList.get(position).getRewardCoins());

        // The version check keeps the Lollipop-only setBackground and themed getDrawable off older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            setIconDrawable(holder, assignment);
        else if (assignment.getCompleted())
            holder.colorFrame.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.assignment_completed));
        else if (assignment.getStarted())
            holder.colorFrame.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.assignment_started));
        else
            holder.colorFrame.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.assignment_new));

        holder.itemView.setLongClickable(true);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setIconDrawable(ViewHolder holder, Assignment assignment) {
        // Completed wins over started, so an assignment with both flags set shows the completed
        // background; with neither flag set it shows the new background.
        if (assignment.getCompleted())
            holder.colorFrame.setBackground(context.getResources().getDrawable(R.drawable.assignment_completed, null));
        else if (assignment.getStarted())
            holder.colorFrame.setBackground(context.getResources().getDrawable(R.drawable.assignment_started, null));
        else
            holder.colorFrame.setBackground(context.getResources().getDrawable(R.drawable.assignment_new, null));
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public FrameLayout colorFrame;
        public TextView reward;

        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            colorFrame = v.findViewById(R.id.colorFrame);
            reward = v.findViewById(R.id.reward);

        }
    }

    @Override
    public int getItemCount() {
        return assignmentList.size();
    }
}
