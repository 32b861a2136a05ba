package ru.allaro.rlrpg.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The Assignments screen as a user works it: the main screen with its drawer on Assignments. */
class AssignmentScreen {
    final ActivityController<MainScreenActivity> main;

    AssignmentScreen() {
        main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        Screens.idle();
        Screens.tapDrawer(main.get(), R.string.assignments);
    }

    /** Opens AddAssignmentActivity from the add button (or as given) with the main screen paused. */
    ActivityController<AddAssignmentActivity> openAdd(Intent intent) {
        if (intent == null) {
            main.get().findViewById(R.id.fab).performClick();
            intent = shadowOf(main.get()).getNextStartedActivity();
        }
        main.pause();
        ActivityController<AddAssignmentActivity> add = Robolectric.buildActivity(AddAssignmentActivity.class, intent).setup();
        Screens.idle();
        return add;
    }

    static void fill(AddAssignmentActivity add, String name, String text, String reward, String exp) {
        ((EditText) add.findViewById(R.id.assignmentName)).setText(name);
        ((EditText) add.findViewById(R.id.assignmentText)).setText(text);
        ((EditText) add.findViewById(R.id.rewardText)).setText(reward);
        ((EditText) add.findViewById(R.id.expText)).setText(exp);
    }

    /**
     * Saves; once the activity has finished (and, for a shared one, the sync it starts has brought
     * the assignment into the list), closes it and returns to the list.
     */
    void save(ActivityController<AddAssignmentActivity> add, boolean shared) throws InterruptedException {
        String name = ((EditText) add.get().findViewById(R.id.assignmentName)).getText().toString();
        shadowOf(add.get()).clickMenuItem(R.id.action_add_assignment);
        Net.await("the assignment saved", () -> add.get().isFinishing());
        if (shared) {
            Net.await("the synced assignment", () -> rowNames().contains(name));
        }
        add.pause().stop().destroy();
        main.resume();
        Screens.idle();
    }

    /** Waits until the sync that an action started has ended: the refresh progress has stopped. */
    void awaitSync() throws InterruptedException {
        MenuItem refresh = ((Toolbar) main.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        Net.await("the sync", () -> refresh.getActionView() == null);
    }

    /** Taps a row and presses a button of the dialog it opens. */
    void tap(String name, int button) {
        row(name).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        Screens.idle();
    }

    /** Long-presses a row and picks the context menu entry at that index. */
    void menu(String name, int index) {
        row(name).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        Screens.idle();
    }

    View row(String name) {
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.assignmentsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rowNames());
    }

    List<String> rowNames() {
        Screens.idle();
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.assignmentsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    void close() {
        main.pause().stop().destroy();
        Screens.idle();
    }
}
