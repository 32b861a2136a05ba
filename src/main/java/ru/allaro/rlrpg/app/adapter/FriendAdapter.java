/*
 * Binds a list of User objects to rows that show a name, an avatar from an optional shared bitmap
 * cache and, when enabled, a checkbox. The list passed in is the same one given to ArrayAdapter,
 * so checkbox changes are written straight onto those User objects through setSelected, and
 * getSelectedUserIdList later reads them back. setmMemoryCache may be called at any time. Rows
 * bound before it is set show the placeholder avatar until they are bound again.
 */
package ru.allaro.rlrpg.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.util.Util;

public class FriendAdapter extends ArrayAdapter<User> {
    private final Activity context;
    private int viewResourceId;
    private final List<User> friendList;
    private boolean showCheckBox;
    /**
     * Keyed by user id, and only the Bitmap half of each Pair is read here. While it is null,
     * every row gets the placeholder avatar.
     */
    private LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache;


    public FriendAdapter(Activity context, int textViewResourceId, List<User> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.friendList = objects;
        this.viewResourceId = textViewResourceId;
        this.showCheckBox = false;
    }

    public FriendAdapter(Activity context, int textViewResourceId, List<User> objects, boolean showCheckBox) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.friendList = objects;
        this.viewResourceId = textViewResourceId;
        this.showCheckBox = showCheckBox;
    }
    
    public void setmMemoryCache(LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache){
        this.mMemoryCache = mMemoryCache;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(viewResourceId, null, true);
            viewHolder = new ViewHolder();

            viewHolder.name = view.findViewById(R.id.name);
            viewHolder.image = view.findViewById(R.id.image);

            if (showCheckBox) {
                viewHolder.checkBox = view.findViewById(R.id.checkBox);

                // The listener reads the position from the checkbox tag instead of capturing it,
                // because a recycled row keeps this same listener while it is bound to other
                // positions.
                viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        int taggedPosition = (Integer) buttonView.getTag();
                        friendList.get(taggedPosition).setSelected(buttonView.isChecked());
                    }
                });
                viewHolder.checkBox.setTag(position);
            }
            view.setTag(R.id.checkBox, viewHolder.checkBox);
            view.setTag(viewHolder);

            view.setTag(viewHolder);
        } else {
            // reuse old view
            viewHolder = (ViewHolder) view.getTag();
        }

        if (showCheckBox && viewHolder.checkBox != null) {
            // The tag is updated before setChecked because setChecked fires the listener when the
            // state changes. With the new tag in place, the listener only writes this user's own
            // selected value back to the same user, instead of onto the user this row showed
            // before.
            viewHolder.checkBox.setTag(position);
            viewHolder.checkBox.setChecked(friendList.get(position).isSelected());
        }

        viewHolder.name.setText(friendList.get(position).getName());

        if (mMemoryCache != null) {
            // On a cache hit the bitmap is shown and any tint left from a placeholder on this
            // recycled view is cleared. On a miss, or with no cache, noavatar is shown, tinted
            // with the theme's secondary text color.
            Pair<Bitmap, Long> cachedAvatar = mMemoryCache.get(friendList.get(position).getId());
            if (cachedAvatar != null) {
                viewHolder.image.setImageBitmap(cachedAvatar.first);
                viewHolder.image.clearColorFilter();
            } else {
                viewHolder.image.setImageResource(R.drawable.noavatar);
                viewHolder.image.setColorFilter(getThemeColor(android.R.attr.textColorSecondary));
            }
        } else {
            viewHolder.image.setImageResource(R.drawable.noavatar);
            viewHolder.image.setColorFilter(getThemeColor(android.R.attr.textColorSecondary));
        }

        if (showCheckBox) {
            viewHolder.checkBox.setVisibility(View.VISIBLE);
        }
        return view;
    }


    /**
     * Walks the whole list in order and collects the ids of users whose selected flag is set.
     * Returns an empty list when none are selected.
     */
    public ArrayList<Integer> getSelectedUserIdList() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (User user : friendList) {
            if (user.isSelected()) {
                result.add(user.getId());
            }
        }
        return result;
    }

    /**
     * Resolves a theme attribute, following references, and returns the colour used as the
     * placeholder tint; a colour resource (such as a colour state list) gives its default colour.
     */
    private int getThemeColor(int attr) {
        return Util.getColor(context, attr);
    }

    static class ViewHolder {
        public TextView name;
        public ImageView image;
        public CheckBox checkBox;
    }

}
