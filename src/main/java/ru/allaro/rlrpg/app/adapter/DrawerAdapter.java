/*
 * Binds drawer menu items to list rows, reusing row views through a holder stored in the view tag.
 * One position is marked as selected and drawn in the theme's primary colour on a divider-coloured
 * panel. select changes that position and redraws every row. Colours come from theme attributes
 * through getThemeColor, so rows follow the current theme.
 */
package ru.allaro.rlrpg.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.DrawerMenuItem;
import ru.allaro.rlrpg.app.util.Util;

public class DrawerAdapter extends ArrayAdapter<DrawerMenuItem> {

    private final Activity context;
    private final List<DrawerMenuItem> drawerMenuItemList;
    private int textViewResourceId;
    /**
     * Index of the highlighted row; it starts at the first item and is not range-checked.
     */
    private int selected;

    public DrawerAdapter(Activity context, int textViewResourceId, List<DrawerMenuItem> drawerMenuItemList) {
        super(context, textViewResourceId, drawerMenuItemList);
        this.context = context;
        this.drawerMenuItemList = drawerMenuItemList;
        this.textViewResourceId = textViewResourceId;
        selected = 0;
    }

    static class ViewHolder {
        public TextView name;
        public FrameLayout divider;
        public ImageView icon;
        public LinearLayout panel;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;
        LayoutInflater inflater = context.getLayoutInflater();

        // reuse views
        if (rowView == null) {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied and the list view supplies its own.
            rowView = inflater.inflate(textViewResourceId, null, true);
            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.name = rowView.findViewById(R.id.text);
            viewHolder.divider = rowView.findViewById(R.id.divider);
            viewHolder.icon = rowView.findViewById(R.id.icon);
            viewHolder.panel = rowView.findViewById(R.id.panel);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        viewHolder.name.setText(drawerMenuItemList.get(position).getTitle());
        // The divider shows above the "settings" item only; a recycled row hides it again.
        if (drawerMenuItemList.get(position).getType().equals("settings")) {
            viewHolder.divider.setVisibility(View.VISIBLE);
        } else {
            viewHolder.divider.setVisibility(View.GONE);
        }

        // Rows whose item has no icon skip both the icon and all the colour updates.
        if (drawerMenuItemList.get(position).getIcon() != null) {
            viewHolder.icon.setImageResource(drawerMenuItemList.get(position).getIcon());

            // For example, after select(2), row 2 gets a primary-coloured icon and text on the
            // divider background. The other rows get a secondary-coloured icon, primary text and
            // the normal background.
            if (position == selected) {
                viewHolder.icon.setColorFilter(getThemeColor(R.attr.colorPrimary));
                viewHolder.name.setTextColor(getThemeColor(R.attr.colorPrimary));
                viewHolder.panel.setBackgroundColor(getThemeColor(R.attr.divider));
            } else {
                viewHolder.icon.setColorFilter(getThemeColor(android.R.attr.textColorSecondary));
                viewHolder.name.setTextColor(getThemeColor(android.R.attr.textColorPrimary));
                viewHolder.panel.setBackgroundColor(getThemeColor(R.attr.background));
            }
        }

        return rowView;
    }

    /**
     * Redraws every row so the previously selected row also loses its highlight.
     */
    public void select(int position) {
        this.selected = position;
        notifyDataSetChanged();
    }

    /**
     * Resolves a theme attribute to a colour value; an attribute naming a colour resource (such as
     * a colour state list) gives that resource's default colour.
     */
    private int getThemeColor(int id) {
        return Util.getColor(context, id);
    }

}
