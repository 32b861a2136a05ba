/*
 * Follows local assignments, made with no account, through the AssignmentScreen helper: the add
 * screen's input checks and saves, then start, complete, decline and delete from the list and its
 * context menu. After completion it reads the database for coins, the main skill's experience, the
 * history row and an achievement tied to the assignment. Closing the screen must leave no service
 * binding held by AssignmentsFragment.
 */
package ru.allaro.rlrpg.app;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.allaro.rlrpg.app.db.DataBaseAccess;
import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Local assignments on the Assignments screen, with no account and so no friends. */
@RunWith(RobolectricTestRunner.class)
public class LocalAssignmentTest {

    @Test
    public void addStartCompleteDeclineAndDelete() throws InterruptedException {
        Application app = Host.start();
        AssignmentScreen screen = new AssignmentScreen();
        ActivityController<AddAssignmentActivity> add = screen.openAdd(null);
        // An empty description is rejected with a toast and the add screen stays open.
        AssignmentScreen.fill(add.get(), "Read a book", "", "Cake", "30");
        shadowOf(add.get()).clickMenuItem(R.id.action_add_assignment);
        assertEquals(app.getString(R.string.assignmentCreateError), ShadowToast.getTextOfLatestToast());
        assertFalse(add.get().isFinishing());
        // An experience of 99999999999 is beyond the int range, so it is flagged on the exp field
        // instead.
        AssignmentScreen.fill(add.get(), "Read a book", "Fifty pages", "Cake", "99999999999");
        shadowOf(add.get()).clickMenuItem(R.id.action_add_assignment);
        assertEquals(app.getString(R.string.error), String.valueOf(((EditText) add.get().findViewById(R.id.expText)).getError()));
        assertFalse(add.get().isFinishing());
        AssignmentScreen.fill(add.get(), "Read a book", "Fifty pages", "Cake", "30");
        screen.save(add, false);
        for (String name : Arrays.asList("Run", "Paint")) {
            add = screen.openAdd(null);
            // Reward and experience may be left empty.
            AssignmentScreen.fill(add.get(), name, "Today", "", "");
            screen.save(add, false);
        }
        assertEquals(3, screen.rowNames().size());

        DataBaseAccess db = new DataBaseAccessImpl(app);
        Assignment book = find(db, "Read a book");
        // A local assignment carries author id 0.
        assertEquals(Integer.valueOf(0), book.getAuthorId());
        assertTrue(book.getUpdate());
        // Reader is tied to the assignment by its id, so completing it should unlock it.
        db.addAchievement(new Achievement(0, "Reader", "", "achievement1", null, null, book.getId(), 0, false, true));
        int coins = db.getConfig().getCoins();
        // The expected main skill is worked out by Skill itself with the 30 added, so level
        // boundaries match the app's.
        Skill expected = db.getMainSkill();
        expected.addExp(30);

        screen.tap("Read a book", DialogInterface.BUTTON_POSITIVE); // start
        assertTrue(find(db, "Read a book").getStarted());
        screen.tap("Read a book", DialogInterface.BUTTON_POSITIVE); // complete
        assertTrue(find(db, "Read a book").getCompleted());
        // Completion pays the reward coins read from the saved assignment.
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

        screen.tap("Paint", DialogInterface.BUTTON_POSITIVE); // start
        screen.tap("Run", DialogInterface.BUTTON_POSITIVE);
        // Started ones come by name, after the waiting ones and before the completed ones.
        assertEquals(Arrays.asList("Paint", "Run", "Read a book"), screen.rowNames());
        // Declining a started assignment removes it from both the list and the database.
        screen.tap("Run", DialogInterface.BUTTON_NEUTRAL); // decline
        assertFalse(screen.rowNames().contains("Run"));
        assertNull(find(db, "Run"));

        screen.menu("Paint", 1); // Edit, Delete
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("Read a book"), screen.rowNames());
        assertEquals(1, db.getAssignmentsList().size());
        db.close();
        screen.close();
        // The screen lets go of the NetService it bound (the billing helper's binding stays).
        for (Object connection : shadowOf(app).getBoundServiceConnections()) {
            assertFalse(connection.getClass().getName().contains("AssignmentsFragment"));
        }
    }

    /**
     * Returns the first assignment with exactly that name, or null when none has it.
     */
    static Assignment find(DataBaseAccess db, String name) {
        for (Assignment a : db.getAssignmentsList()) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
