package ru.allaro.rlrpg.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The Assignments screen as a user works it: the main screen with its drawer on Assignments. */
class AssignmentScreen {
    final ActivityController<MainScreenActivity> main;

    AssignmentScreen() {
        main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        idle();
        ((ListView) main.get().findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        idle();
    }

    /** Opens AddAssignmentActivity from the add button (or as given) with the main screen paused. */
    ActivityController<AddAssignmentActivity> openAdd(Intent intent) {
        if (intent == null) {
            main.get().findViewById(R.id.fab).performClick();
            intent = shadowOf(main.get()).getNextStartedActivity();
        }
        main.pause();
        ActivityController<AddAssignmentActivity> add = Robolectric.buildActivity(AddAssignmentActivity.class, intent).setup();
        idle();
        return add;
    }

    static void fill(AddAssignmentActivity add, String name, String text, String reward, String exp) {
        ((EditText) add.findViewById(R.id.assignmentName)).setText(name);
        ((EditText) add.findViewById(R.id.assignmentText)).setText(text);
        ((EditText) add.findViewById(R.id.rewardText)).setText(reward);
        ((EditText) add.findViewById(R.id.expText)).setText(exp);
    }

    /** Saves; once the activity has finished, closes it and returns to the list. */
    void save(ActivityController<AddAssignmentActivity> add) {
        shadowOf(add.get()).clickMenuItem(R.id.action_add_assignment);
        await(() -> add.get().isFinishing());
        add.pause().stop().destroy();
        main.resume();
        idle();
    }

    /** Taps a row and presses a button of the dialog it opens. */
    void tap(String name, int button) {
        row(name).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** Long-presses a row and picks the context menu entry at that index. */
    void menu(String name, int index) {
        row(name).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
        idle();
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
        idle();
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) main.get().findViewById(R.id.assignmentsListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    void close() {
        main.pause().stop().destroy();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the server answers on other threads). */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
