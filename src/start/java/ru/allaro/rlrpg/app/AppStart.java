/*
 * Starts the app the way a device would under Robolectric, opens the main screen, prints the
 * drawer titles and the visible skill rows to standard output, then draws the whole window into a
 * PNG. Host.start and Host.boot run first, so the config row and the service bindings exist before
 * the activity binds. The main looper is drained before any view is read.
 */
package ru.allaro.rlrpg.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.allaro.rlrpg.app.domain.DrawerMenuItem;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: boots, launches the launcher activity, prints the drawer and
 * the skills shown, and writes a picture of the first screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        Host.boot();
        MainScreenActivity activity = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        // Runs the main-thread work that setup leaves queued, such as service connections and
        // adapter updates.
        shadowOf(Looper.getMainLooper()).idle();

        ListView drawer = (ListView) activity.findViewById(R.id.list_slidermenu);
        System.out.println("Drawer:");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            System.out.println("  " + ((DrawerMenuItem) drawer.getAdapter().getItem(i)).getTitle());
        }
        RecyclerView skills = (RecyclerView) activity.findViewById(R.id.skillListView);
        System.out.println("Skills:");
        // Counts laid-out children, not adapter items, so only the rows the RecyclerView has
        // created are printed.
        for (int i = 0; i < skills.getChildCount(); i++) {
            TextView name = (TextView) skills.getChildAt(i).findViewById(R.id.name);
            TextView level = (TextView) skills.getChildAt(i).findViewById(R.id.level);
            // A row without a level view prints its name alone.
            System.out.println("  " + name.getText() + (level == null ? "" : "  " + level.getText()));
        }

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view's laid-out size; createBitmap rejects a zero width or
        // height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
