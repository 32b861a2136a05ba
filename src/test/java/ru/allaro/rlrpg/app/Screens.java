/*
 * Test helpers that drive the app's screens through Robolectric and run the main looper after each
 * action, so work an action posts has run before the caller checks anything. Drawer helpers find
 * an entry by its displayed title. next takes the start request a screen recorded and builds that
 * screen, and returnResult feeds a finished child's result back to its parent.
 */
package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.domain.DrawerMenuItem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Drives the screens as a user does: drawer and list taps, the screen a tap starts, a result handed back. */
final class Screens {
    private Screens() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainScreenActivity openMain() {
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Each adapter item is cast to DrawerMenuItem, so the drawer adapter must hold only those; the
     * returned order is the drawer order.
     */
    static List<String> drawer(MainScreenActivity main) {
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((DrawerMenuItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    static void tapDrawer(MainScreenActivity main, int title) {
        ListView list = (ListView) main.findViewById(R.id.list_slidermenu);
        int position = drawer(main).indexOf(main.getString(title));
        // The position also serves as the row id passed to the click listener.
        list.performItemClick(null, position, position);
        idle();
    }

    static void tapRow(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // findViewHolderForAdapterPosition finds only rows already laid out, so the row must be on
        // screen.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void tapPreference(Activity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        Preference preference = fragment.findPreference(key);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the row whose adapter item is the very Preference object for the key,
            // compared by identity.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Builds the screen that `from` started last, which must be of the given type. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent it returns, so successive calls on the same
        // screen walk through its start requests in order.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /** Hands the result of a finished child back to the screen that started it (all with request code 1). */
    static void returnResult(Activity parent, Activity child) {
        shadowOf(parent).callOnActivityResult(1, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
    }
}
