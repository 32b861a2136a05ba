/*
 * Presents a dialog grid of built-in icon names and a button for picking a custom image. Tapping a
 * grid cell hands its name to the listener and closes the dialog. The custom button instead starts
 * an image chooser for a result and closes the dialog, so the picked image arrives in the
 * activity's onActivityResult with request code PICK_IMAGE, not through the listener.
 */
package ru.allaro.rlrpg.app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.adapter.IconAdapter;

public class IconChooser {
    /**
     * Request code the activity receives along with the returned image.
     */
    private static int PICK_IMAGE = 2;
    private final Activity activity;
    private GridView gridView;
    private Dialog dialog;
    private IconSelectedListener iconSelectedListener;

    public interface IconSelectedListener {
        void iconSelected(String icon);
    }

    public IconChooser setIconListener(IconSelectedListener iconSelectedListener) {
        this.iconSelectedListener = iconSelectedListener;
        return this;
    }

    public IconChooser(Activity context) {
        this.activity = context;
        dialog = new Dialog(context);
        dialog.setContentView(R.layout.icon_chooser);
        dialog.setTitle(context.getString(R.string.imageSelect));

        List<String> iconNames = new ArrayList<>();
        // Builds the names achievement1 through achievement65 in order, so a grid position indexes
        // straight into this list.
        for (int i = 1; i <= 65; i++) {
            iconNames.add("achievement" + i);
        }

        IconAdapter iconAdapter = new IconAdapter(context, R.layout.icon_layout, iconNames);

        gridView = dialog.findViewById(R.id.iconGrid);
        gridView.setOnItemClickListener((adapterView, view, position, id) -> {
            // Requires setIconListener to have been called; the chosen name is passed on, then the
            // dialog is dismissed.
            iconSelectedListener.iconSelected(iconNames.get(position));
            cancel();
        });
        gridView.setAdapter(iconAdapter);

        Button custom = dialog.findViewById(R.id.customIcon);
        custom.setOnClickListener(view -> {
            Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galleryIntent.setType("image/*");

            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            photoPickerIntent.setType("image/*");

            // The chooser offers the content picker and adds the gallery picker as an extra
            // initial option.
            Intent chooserIntent = Intent.createChooser(galleryIntent, context.getString(R.string.imageSelect));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoPickerIntent});
            context.startActivityForResult(chooserIntent, PICK_IMAGE);
            cancel();
        });

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

    }


    public void showDialog() {
        dialog.show();
    }

    public void cancel() {
        dialog.dismiss();
    }


}
