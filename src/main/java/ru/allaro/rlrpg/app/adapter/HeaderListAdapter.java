package ru.allaro.rlrpg.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeSet;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.util.Util;

public class HeaderListAdapter extends BaseAdapter {

    public final static int TYPE_ITEM = 0;
    public final static int TYPE_SEPARATOR = 1;
    /**
     * Holds headers and users in display order, so a list index is the row position.
     */
    private ArrayList<Object> mData = new ArrayList<Object>();
    private LayoutInflater mInflater;
    /**
     * Indices into mData that are headers. A TreeSet gives log-time contains checks and ignores
     * duplicates.
     */
    private TreeSet<Integer> sectionHeader;
    private Context context;
    private LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache;
    private boolean checkboxVisible;

    public void setmMemoryCache(LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    public HeaderListAdapter(Context context) {
        sectionHeader = new TreeSet<Integer>();
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        checkboxVisible = true;
    }

    public HeaderListAdapter(Context context, boolean checkboxVisible) {
        sectionHeader = new TreeSet<Integer>();
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkboxVisible = checkboxVisible;
    }

    public void addItem(final Object item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addSectionHeaderItem(final Object item) {
        mData.add(item);
        // The index is taken after the add, so it is the header's own position. A header added to
        // an empty adapter is recorded as 0; after two users at 1 and 2, the next header is
        // recorded as 3.
        sectionHeader.add(mData.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any position not in sectionHeader is treated as a user, so an entry added with addItem
        // must be a User.
        return sectionHeader.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two type constants, 0 and 1, because ListView requires every type
        // returned by getItemViewType to be below this count.
        return 2;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so a row's id changes when entries are inserted before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int type = getItemViewType(position);
        // ListView only hands back a convertView created for the same view type, so a recycled
        // holder always matches its layout. A header holder has no image, and its name field
        // points at textGroup.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.user_layout, null);
                    holder.name = convertView.findViewById(R.id.name);
                    holder.image = convertView.findViewById(R.id.image);
                    break;
                case TYPE_SEPARATOR:
                    convertView = mInflater.inflate(R.layout.widget_task_group_view, null);
                    holder.name = convertView.findViewById(R.id.textGroup);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        switch (type) {
            case TYPE_ITEM:
                holder.name.setText(((User) mData.get(position)).getName());
                // A cache hit clears the placeholder tint that a recycled row may still carry.
                if (mMemoryCache != null) {
                    Pair<Bitmap, Long> cachedAvatar = mMemoryCache.get(((User) mData.get(position)).getId());
                    if (cachedAvatar != null) {
                        holder.image.setImageBitmap(cachedAvatar.first);
                        holder.image.clearColorFilter();
                    } else {
                        holder.image.setImageResource(R.drawable.noavatar);
                        holder.image.setColorFilter(getThemeColor(android.R.attr.textColorSecondary));
                    }
                } else {
                    holder.image.setImageResource(R.drawable.noavatar);
                    holder.image.setColorFilter(getThemeColor(android.R.attr.textColorSecondary));
                }
                break;
            case TYPE_SEPARATOR:
                holder.name.setText((String) mData.get(position));

                break;
        }
        return convertView;
    }

    /**
     * Follows attribute references and returns the resolved colour, used for the placeholder tint;
     * a colour resource (such as a colour state list) gives its default colour.
     */
    private int getThemeColor(int attr) {
        return Util.getColor(context, attr);
    }

    public static class ViewHolder {
        public TextView name;
        public ImageView image;
    }

}
