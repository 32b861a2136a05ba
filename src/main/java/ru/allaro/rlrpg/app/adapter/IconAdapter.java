package ru.allaro.rlrpg.app.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.util.ThemePicker;

public class IconAdapter extends ArrayAdapter<String> {
    private final Activity context;
    private int textViewResourceId;
    private final List<String> iconList;


    public IconAdapter(Activity context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.iconList = objects;
        this.textViewResourceId = textViewResourceId;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (view == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            view = inflater.inflate(textViewResourceId, null, true);
            viewHolder = new ViewHolder();

            viewHolder.icon = view.findViewById(R.id.icon);
            viewHolder.circle = view.findViewById(R.id.circle);
            view.setTag(viewHolder);
        } else {
            // reuse old view
            viewHolder = (ViewHolder) view.getTag();
        }
        // The circle is re-tinted on each bind, so a recycled row picks up whatever theme is
        // current at that time.
        GradientDrawable background = (GradientDrawable) context.getResources().
                getDrawable(R.drawable.circle_icon);
        background.setColor(context.getResources().getColor(
                ThemePicker.get().getCurrentTheme(context).getColorPrimary()));
        viewHolder.circle.setBackgroundDrawable(background);

        // Strings longer than 30 characters are decoded as Base64 image bytes. Shorter ones, such
        // as a 7-character name like ic_star, are looked up by name as a drawable in this package.
        if (iconList.get(position).length() > 30) {
            byte[] decodedString = Base64.decode(iconList.get(position), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            viewHolder.icon.setImageBitmap(decodedByte);
        } else {
            // getIdentifier returns 0 when no drawable has the given name.
            int id = context.getResources().getIdentifier(iconList.get(position), "drawable", context.getPackageName());
            viewHolder.icon.setImageResource(id);
        }
        return view;
    }

    static class ViewHolder {
        public ImageView icon;
        public FrameLayout circle;
    }

}
