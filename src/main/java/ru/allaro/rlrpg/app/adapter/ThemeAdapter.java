/*
 * Shows themes in a RecyclerView, one row per Theme: its name, three swatches filled from the
 * theme's dark primary, primary and accent colors, and a lock overlay. The row layout comes from
 * the resource id passed to the constructor and must contain views with the ids the ViewHolder
 * looks up. Whether the lock shows depends on the theme's own free flag and on the shared premium
 * flag, which setPremium can change after construction.
 */
package ru.allaro.rlrpg.app.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.Theme;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.ViewHolder> {
    private final List<Theme> themeList;
    private final Activity context;
    /**
     * Layout resource inflated for every row, despite the name; it must contain each view looked
     * up in ViewHolder.
     */
    private int textViewResourceId;
    private boolean premium;

    public ThemeAdapter(Activity context, int textViewResourceId, List<Theme> themeList, boolean premium) {
        this.context = context;
        this.themeList = themeList;
        this.textViewResourceId = textViewResourceId;
        this.premium = premium;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater li = LayoutInflater.from(viewGroup.getContext());
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View v = li.inflate(textViewResourceId, viewGroup, false);
        return new ViewHolder(v);
    }

    /**
     * Only stores the flag; rows already on screen keep their lock state until they are bound
     * again.
     */
    public void setPremium(boolean premium) {
        this.premium = premium;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        Theme theme = themeList.get(position);
        viewHolder.name.setText(theme.getName());

        // The theme getters are passed to getColor as color resource ids, so each swatch gets the
        // resolved color.
        viewHolder.primaryDarkColorField.setBackgroundColor(context.getResources().getColor(theme.getColorPrimaryDark()));
        viewHolder.primaryColorField.setBackgroundColor(context.getResources().getColor(theme.getColorPrimary()));
        viewHolder.accentColorField.setBackgroundColor(context.getResources().getColor(theme.getColorAccent()));

        // The lock is hidden when the theme is free or premium is on; INVISIBLE keeps its space in
        // the layout.
        viewHolder.locked.setVisibility(theme.isFree() || premium ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return themeList.size();
    }

    /**
     * Holds the row's views, found once at creation, so binding only sets values.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public FrameLayout locked;
        public FrameLayout primaryDarkColorField;
        public FrameLayout primaryColorField;
        public FrameLayout accentColorField;

        public ViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            primaryDarkColorField = view.findViewById(R.id.primaryDarkColorField);
            primaryColorField = view.findViewById(R.id.primaryColorField);
            locked = view.findViewById(R.id.locked);
            accentColorField = view.findViewById(R.id.accentColorField);
        }
    }
}
