/*
 * Binds a list of achievements to RecyclerView rows, each showing a name, a description, an icon
 * inside a circle tinted with the current theme's primary colour, and a drag handle. In reorder
 * mode the row itself is disabled and the handle is shown. Pressing the handle asks the
 * OnStartDragListener to start a drag. The list is held by reference, so changes the caller makes
 * appear after the adapter is notified.
 */
package ru.allaro.rlrpg.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.util.OnStartDragListener;
import ru.allaro.rlrpg.app.util.ThemePicker;

/**
 * Draw achievements.
 */

public class AchievementAdapter extends RecyclerView.Adapter<AchievementAdapter.ViewHolder> {

    /**
     * Supplies resources, the package name for icon lookups and the theme colour.
     */
    private final Activity context;
    private final OnStartDragListener mDragStartListener;
    private final List<Achievement> achievements;
    /**
     * Row layout inflated for every item.
     */
    private int textViewResourceId;

    /**
     * Read only while binding; changeReorderMode does not redraw anything.
     */
    private boolean reorder;

    public AchievementAdapter(Activity context, int textViewResourceId, List<Achievement> achievements, OnStartDragListener dragStartListener) {
        this.context = context;
        this.achievements = achievements;
        this.textViewResourceId = textViewResourceId;
        this.mDragStartListener = dragStartListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(textViewResourceId, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Achievement achievement = achievements.get(position);
        holder.name.setText(achievement.getName());
        holder.description.setText(achievement.getDescription());

        // Icon choice: a locked achievement uses award_locked. An unlocked one with a null or
        // empty id uses award. An id longer than 30 characters is Base64 image data decoded to a
        // bitmap. A shorter id is a drawable name, so "trophy" would look up R.drawable.trophy.
        if (achievement.isUnlocked()) {

            String iconId = achievement.getImageId();

            if (iconId != null && !iconId.equals("")) {
                if (iconId.length() > 30) {
                    byte[] decodedString = Base64.decode(iconId, Base64.DEFAULT);
                    Bitmap avatar = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    holder.icon.setImageBitmap(avatar);
                } else {
                    int id = context.getResources().getIdentifier(iconId, "drawable", context.getPackageName());
                    holder.icon.setImageResource(id);
                }
            } else {
                holder.icon.setImageResource(R.drawable.award);
            }
        } else {
            holder.icon.setImageResource(R.drawable.award_locked);
        }

        // The circle's fill is set on every bind, so rows follow whichever theme is current at
        // that moment.
        GradientDrawable drawable = (GradientDrawable)context.getResources().getDrawable(R.drawable.circle_icon);
        drawable.setColor(context.getResources().getColor(ThemePicker.get().getCurrentTheme(context).getColorPrimary()));
        holder.circle.setBackgroundDrawable(drawable);

        holder.parent.setEnabled(!reorder);
        holder.itemView.setLongClickable(true);
        holder.handleView.setVisibility(reorder ? View.VISIBLE : View.GONE);
        // A new touch listener replaces the old one on each bind, so the drag always targets the
        // holder now bound; returning false leaves the event to other handlers.
        holder.handleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    mDragStartListener.onStartDrag(holder);
                }

                return false;
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public View parent;

        public TextView name;
        public ImageView icon;
        public TextView description;

        public ImageView handleView;
        public FrameLayout circle;

        public ViewHolder(View v) {
            super(v);
            this.parent = v;

            name = v.findViewById(R.id.name);
            icon = v.findViewById(R.id.icon);
            description = v.findViewById(R.id.description);
            handleView = v.findViewById(R.id.handle);
            circle = v.findViewById(R.id.circle);
        }
    }

    @Override
    public int getItemCount() {
        return achievements.size();
    }


    /**
     * Only rows bound afterwards pick up the mode, so the caller must notify the adapter before
     * visible rows change.
     */
    public void changeReorderMode(boolean reorderMode) {
        this.reorder = reorderMode;
    }
}
