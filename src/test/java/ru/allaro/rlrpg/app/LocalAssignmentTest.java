package ru.allaro.rlrpg.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: local assignments from the Assignments screen, with no account and no friends. */
@RunWith(RobolectricTestRunner.class)
public class LocalAssignmentTest {
    private ActivityController<MainScreenActivity> main;

    @Test
    public void addStartCompleteDeclineAndDelete() {
        Application app = Host.start();
        main = Robolectric.buildActivity(MainScreenActivity.class).setup();
        idle();
        ((ListView) main.get().findViewById(R.id.list_slidermenu)).performItemClick(null, 2, 2);
        idle();

        add("", "", "", "");
        assertEquals(app.getString(R.string.assignmentCreateError), ShadowToast.getTextOfLatestToast());
        add("Read a book", "Fifty pages", "Cake", "30");
        add("Run", "Five km", "", "");
        add("Paint", "A wall", "", "");
        assertEquals(3, rowNames().size());

        DataBaseAccess db = new DataBaseAccessImpl(app);
        Assignment book = find(db, "Read a book");
        assertEquals(Integer.valueOf(0), book.getAuthorId());
        db.addAchievement(new Achievement(0, "Reader", "", "achievement1", null, null, book.getId(), 0, false, true));
        int coins = db.getConfig().getCoins();
        Skill expected = db.getMainSkill();
        expected.addExp(30);

        tap("Read a book", DialogInterface.BUTTON_POSITIVE); // start
        assertTrue(find(db, "Read a book").getStarted());
        tap("Read a book", DialogInterface.BUTTON_POSITIVE); // complete
        assertTrue(find(db, "Read a book").getCompleted());
        assertEquals(coins + book.getRewardCoins(), db.getConfig().getCoins());
        assertEquals(expected.getLevel(), db.getMainSkill().getLevel());
        assertEquals(expected.getExp(), db.getMainSkill().getExp());
        History record = db.getHistoryList().get(0);
        assertEquals("Read a book", record.getTaskName());
        assertEquals(30, record.getValue().intValue());
        boolean unlocked = false;
        for (Achievement a : db.getAchievementList()) {
            unlocked |= a.getName().equals("Reader") && a.isUnlocked();
        }
        assertTrue(unlocked);

        tap("Run", DialogInterface.BUTTON_NEUTRAL); // decline
        assertFalse(rowNames().contains("Run"));
        assertEquals(null, find(db, "Run"));

        View paint = row("Paint");
        paint.performLongClick();
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        menu.performItemClick(null, 1, 1); // Edit, Delete
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(rowNames().contains("Paint"));
        assertEquals(null, find(db, "Paint"));
        assertEquals(1, db.getAssignmentsList().size());
        db.close();
    }

    /** Opens AddAssignmentActivity from the button, fills it and saves; back to the list if saved. */
    private void add(String name, String text, String reward, String exp) {
        main.get().findViewById(R.id.fab).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<AddAssignmentActivity> add = Robolectric.buildActivity(AddAssignmentActivity.class, intent).setup();
        idle();
        ((EditText) add.get().findViewById(R.id.assignmentName)).setText(name);
        ((EditText) add.get().findViewById(R.id.assignmentText)).setText(text);
        ((EditText) add.get().findViewById(R.id.rewardText)).setText(reward);
        ((EditText) add.get().findViewById(R.id.expText)).setText(exp);
        shadowOf(add.get()).clickMenuItem(R.id.action_add_assignment);
        idle();
        assertEquals(!name.isEmpty(), add.get().isFinishing());
        add.pause().stop().destroy();
        main.resume();
        idle();
    }

    private void tap(String name, int button) {
        row(name).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private RecyclerView list() {
        return (RecyclerView) main.get().findViewById(R.id.assignmentsListView);
    }

    private View row(String name) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString().equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static Assignment find(DataBaseAccess db, String name) {
        for (Assignment a : db.getAssignmentsList()) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
