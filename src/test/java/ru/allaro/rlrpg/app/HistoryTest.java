/*
 * Tests the history screen against a database seeded directly: experience is set on Strength and
 * the main skill, history rows are added for known task ids, and openHistory opens the main screen
 * on the History entry of its drawer. Each test then undoes entries through the list and checks
 * how skills, the main skill and achievements move back. The third test holds the undo's AsyncTask
 * work back so it runs at a chosen moment, once after the screen has been left.
 */
package ru.allaro.rlrpg.app;

import android.app.AlertDialog;
import android.app.Application;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The history screen: its rows, the detail dialog, and undoing entries. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * Task ids and achievement ids are separate ranges, so PUSH_UPS and FIRST_STEPS can both be 1.
     */
    private static final int STRENGTH = 2;
    private static final int PUSH_UPS = 1;
    private static final int GYM_WORKOUT = 3;
    private static final int FIRST_STEPS = 1;
    private static final int IRON_ARMS = 9;

    private Application app;
    private DataBaseAccessImpl db;
    private MainScreenActivity screen;

    @Before
    public void setUp() {
        app = Host.start();
        db = new DataBaseAccessImpl(app);
    }

    private void unlock(Achievement achievement) {
        achievement.setUnlocked(true);
        db.updateAchievement(achievement);
    }

    /**
     * seconds counts from the epoch; every row goes to Strength whatever the task.
     */
    private void addHistory(int taskId, int value, long seconds) {
        History history = new History();
        history.setSkillId(STRENGTH);
        history.setTaskId(taskId);
        history.setValue(value);
        history.setDate(new Date(seconds * 1000));
        db.addHistory(history);
    }

    private ListView openHistory() throws InterruptedException {
        screen = Screens.openMain();
        Screens.tapDrawer(screen, R.string.history);
        Ui.settle();
        return (ListView) screen.findViewById(R.id.historyListView);
    }

    @Test
    public void undoOneEntryThenASelectionTakesTheExperienceBackAndRelocks() throws Exception {
        // Removing Gym workout should take Strength from 110 to 60 (level 1) and the main skill
        // from 1010 to 960, locking First steps and Strong again; removing Push-ups then takes 60
        // to 40 and 960 to 940.
        Ui.setExp(STRENGTH, 110);
        Ui.setExp(Skill.MAIN_SKILL_ID, 1010);
        unlock(db.getAchievement(FIRST_STEPS));
        db.addAchievement(new Achievement(0, "Strong", "Reach level 2 in Strength", "achievement4", STRENGTH, null, null, 1, true, true));
        Achievement ironArms = db.getAchievement(IRON_ARMS);
        ironArms.setValue(9);
        db.updateAchievement(ironArms);
        addHistory(PUSH_UPS, 20, 1000);
        // Built in the default time zone so that its wall-clock fields can be compared with the
        // date the dialog formats.
        addHistory(GYM_WORKOUT, 50, new GregorianCalendar(2026, Calendar.DECEMBER, 18, 14, 25, 27).getTimeInMillis() / 1000);

        ListView list = openHistory();
        // Rows run newest first: Gym workout, dated in 2026, comes before Push-ups at 1000 seconds
        // after the epoch.
        assertEquals(2, list.getChildCount());
        assertEquals("Gym workout", Ui.text(list.getChildAt(0), R.id.name));
        assertEquals("50", Ui.text(list.getChildAt(0), R.id.value));
        assertEquals("Push-ups", Ui.text(list.getChildAt(1), R.id.name));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertDialog detail = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Gym workout", Ui.text(detail.getWindow().getDecorView(), R.id.name));
        assertEquals("18.12.2026 14:25:27", Ui.text(detail.getWindow().getDecorView(), R.id.date));
        // Two confirmations are needed before the entry is undone.
        Ui.confirm();
        Ui.confirm();
        assertEquals(1, list.getChildCount());
        assertEquals(60, db.getSkill(STRENGTH).getExp());
        assertEquals(1, db.getSkill(STRENGTH).getLevel());
        assertEquals(960, db.getMainSkill().getExp());
        assertFalse(db.getAchievement(FIRST_STEPS).isUnlocked());
        assertFalse(db.getAllAchievementForSkill(STRENGTH).get(1).isUnlocked());

        list.setItemChecked(0, true);
        Ui.settle();
        list.getRootView().findViewById(R.id.deleteSelected).performClick();
        Ui.confirm();
        assertEquals(0, list.getChildCount());
        assertTrue(db.getHistoryList().isEmpty());
        assertEquals(40, db.getSkill(STRENGTH).getExp());
        assertEquals(940, db.getMainSkill().getExp());
        // Undoing Push-ups moves the Iron arms value from the 9 set above to 10.
        assertEquals(10, db.getAchievement(IRON_ARMS).getValue());
    }

    @Test
    public void undoingAnInactivityEntryGivesTheLostExperienceBackAndRelocksNothing() throws Exception {
        Ui.setExp(STRENGTH, 95);
        Ui.setExp(Skill.MAIN_SKILL_ID, 1095);
        unlock(db.getAchievement(FIRST_STEPS));
        // Task id 0 with a negative value is an inactivity entry, listed under the skill's name
        // instead of a task's.
        addHistory(0, -5, 1000);

        ListView list = openHistory();
        assertEquals("Strength: experience lost for inactivity", Ui.text(list.getChildAt(0), R.id.name));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Ui.confirm();
        Ui.confirm();
        // The undo gives the 5 back: Strength 95 to 100 and the main skill 1095 to 1100, while
        // First steps stays unlocked with value 1.
        assertEquals(100, db.getSkill(STRENGTH).getExp());
        assertEquals(1100, db.getMainSkill().getExp());
        assertTrue(db.getAchievement(FIRST_STEPS).isUnlocked());
        assertEquals(1, db.getAchievement(FIRST_STEPS).getValue());
    }

    @Test
    public void aSelectionUndoneInTheBackgroundKeepsTheListInStepAndEndsOnceTheScreenIsLeft() throws Exception {
        Ui.setExp(STRENGTH, 100);
        addHistory(PUSH_UPS, 20, 1000);
        addHistory(GYM_WORKOUT, 50, 2000);
        ListView list = openHistory();
        // Collects the undo's background runnables instead of letting them run.
        List<Runnable> work = new ArrayList<>();
        for (int round = 0; round < 2; round++) {
            list.setItemChecked(0, true);
            Ui.settle();
            list.getRootView().findViewById(R.id.deleteSelected).performClick();
            // The undo's background work is held back, to run at a chosen point.
            ShadowPausedAsyncTask.overrideExecutor(work::add);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screens.idle();
            // The executor is restored before the held work runs, so later AsyncTasks take the
            // normal path.
            ShadowPausedAsyncTask.overrideExecutor(null);
            if (round == 1) {
                // In the second round the screen is left first, so the result arrives with the
                // history list no longer shown.
                Screens.tapDrawer(screen, R.string.help);
            }
            work.remove(0).run();
            // Until the result reaches the UI thread, the adapter has what the list view was told.
            assertEquals(list.getCount(), list.getAdapter().getCount());
            Ui.settle();
        }
        assertTrue(db.getHistoryList().isEmpty());
        // Newest first, round one removed Gym workout (2000 s) and round two Push-ups (1000 s):
        // Strength 100 less 50 and 20 leaves 30.
        assertEquals(30, db.getSkill(STRENGTH).getExp());
    }
}
