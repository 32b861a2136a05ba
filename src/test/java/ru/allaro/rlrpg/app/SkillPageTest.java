/*
 * Tests a skill's page in MainActivity with the app's starting data. Tapping a task adds its
 * experience to the skill and to the main skill, writes history, counts down and unlocks the
 * task's achievements and levels up, and the snackbar's undo reverses all of it. open() builds
 * each page and records its controller, so the @After hook can pause and stop it, which ends the
 * page's click-queue thread. Taps are handled by that queue off the main thread, so tests wait
 * with Net.await for the snackbar or the history before reading results. Other tests cover one
 * click thread after a restart, adding, editing, planning and deleting a task through
 * AddTaskActivity, and a task order kept across starts.
 */
package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A skill's page (MainActivity opened with the skill's _id): task taps, undo, task editing, order. */
@RunWith(RobolectricTestRunner.class)
public class SkillPageTest {
    /**
     * Ids in the starting data, as the names asserted below confirm; PUSH_UPS and FIRST_STEPS
     * share the value 1 but are ids in different tables.
     */
    private static final int STRENGTH = 2;
    private static final int PUSH_UPS = 1;
    private static final int IRON_ARMS = 9;
    private static final int FIRST_STEPS = 1;

    private Application app;
    private DataBaseAccessImpl db;
    /**
     * Every controller open() made, so stopPages can stop each page's click queue even when a test
     * opens several pages.
     */
    private final List<ActivityController<MainActivity>> pages = new ArrayList<>();

    @Before
    public void setUp() {
        app = Host.start();
        db = new DataBaseAccessImpl(app);
    }

    @After
    public void stopPages() {
        // Ends the click queue's threads.
        for (ActivityController<MainActivity> page : pages) {
            page.pause().stop();
        }
    }

    private MainActivity open(Intent intent) throws InterruptedException {
        // setup() runs the activity through create, start and resume; settle then lets the
        // fragments and lists lay out before the test reads them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        pages.add(controller);
        Ui.settle();
        return controller.get();
    }

    private MainActivity open(int skillId) throws InterruptedException {
        // The _id extra picks which skill's page the pager shows.
        return open(new Intent(app, MainActivity.class).putExtra("_id", skillId));
    }

    /** The page on screen. */
    private static View page(MainActivity activity) {
        // The pager keeps neighbouring pages alive too; the fragment whose user-visible hint is
        // set is the one on screen.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.getUserVisibleHint()) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    private static RecyclerView tasks(MainActivity activity) {
        return (RecyclerView) page(activity).findViewById(R.id.taskListView);
    }

    private void tap(MainActivity activity, String task) throws InterruptedException {
        Ui.row(tasks(activity), task).performClick();
        // The click queue's thread shows the snackbar when it is done.
        Net.await("the snackbar", () -> activity.findViewById(android.support.design.R.id.snackbar_action) != null);
    }

    /**
     * The snackbar's action is the undo; settle lets the reversal reach the views before they are
     * read.
     */
    private void undo(MainActivity activity) throws InterruptedException {
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Ui.settle();
    }

    @Test
    public void aTapGivesExperienceUnlocksAndLevelsUpAndUndoTakesItBack() throws Exception {
        // Push-ups gives 20, so Strength goes from 90 to 110 and its label from Level 1 to Level
        // 2, and the main skill goes from 990 to 1010, crossing 1000 for level 2.
        Ui.setExp(STRENGTH, 90);
        Ui.setExp(Skill.MAIN_SKILL_ID, 990);

        MainActivity activity = open(STRENGTH);
        assertEquals(Arrays.asList("Gym workout", "Pull-ups", "Push-ups"), Ui.names(tasks(activity)));
        assertEquals("Level 1", Ui.text(page(activity), R.id.textView1));
        tap(activity, "Push-ups");

        assertEquals("Level 2", Ui.text(page(activity), R.id.textView1));
        assertEquals("+20 XP", Ui.text(activity, android.support.design.R.id.snackbar_text));
        assertEquals(110, db.getSkill(STRENGTH).getExp());
        assertEquals(1010, db.getMainSkill().getExp());
        assertEquals(2, db.getMainSkill().getLevel());
        // The single history entry holds the task and its 20 XP.
        History history = db.getHistoryList().get(0);
        assertEquals(PUSH_UPS, history.getTaskId());
        assertEquals(Integer.valueOf(20), history.getValue());
        assertTrue(db.getAchievement(FIRST_STEPS).isUnlocked());
        // The level-up dialog of the main skill, then the achievement's.
        assertEquals(Arrays.asList("You reached level 2!", "First steps"), Ui.dialogTexts(R.id.name));

        undo(activity);
        assertEquals("Level 1", Ui.text(page(activity), R.id.textView1));
        assertEquals(90, db.getSkill(STRENGTH).getExp());
        assertEquals(990, db.getMainSkill().getExp());
        assertEquals(1, db.getMainSkill().getLevel());
        assertTrue(db.getHistoryList().isEmpty());
        assertFalse(db.getAchievement(FIRST_STEPS).isUnlocked());
    }

    @Test
    public void aTapCountsDownEveryTaskAchievementAndUndoCountsThemBack() throws Exception {
        // Iron arms is set one step from unlocking, so this tap unlocks it.
        Achievement ironArms = db.getAchievement(IRON_ARMS);
        ironArms.setValue(1);
        db.updateAchievement(ironArms);
        // The two new Push-ups achievements are listed after Iron arms in the order added, which
        // the indexes 1 and 2 below rely on; the 100-count one drops to 99, and the one already
        // unlocked must stay as it is.
        db.addAchievement(new Achievement(0, "Hundred", "Do push-ups 100 times", "achievement2", null, PUSH_UPS, null, 100, false, true));
        db.addAchievement(new Achievement(0, "Once", "Do push-ups once", "achievement2", null, PUSH_UPS, null, 0, true, true));

        MainActivity activity = open(STRENGTH);
        tap(activity, "Push-ups");
        assertTrue(db.getAchievement(IRON_ARMS).isUnlocked());
        assertEquals(0, db.getAchievement(IRON_ARMS).getValue());
        assertEquals(99, db.getAllAchievementForTask(PUSH_UPS).get(1).getValue());
        // Only the achievement unlocked by this tap raises a dialog.
        assertEquals(Arrays.asList("Iron arms"), Ui.dialogTexts(R.id.name));

        undo(activity);
        assertFalse(db.getAchievement(IRON_ARMS).isUnlocked());
        assertEquals(1, db.getAchievement(IRON_ARMS).getValue());
        assertEquals(100, db.getAllAchievementForTask(PUSH_UPS).get(1).getValue());
        // Unlocked before the tap, so the tap and its undo leave it.
        assertTrue(db.getAllAchievementForTask(PUSH_UPS).get(2).isUnlocked());
        assertEquals(0, db.getAllAchievementForTask(PUSH_UPS).get(2).getValue());

        // Quick taps are each counted once, by the page's one click queue.
        for (int i = 0; i < 20; i++) {
            Ui.row(tasks(activity), "Push-ups").performClick();
        }
        Net.await("twenty taps", () -> db.getHistoryList().size() == 20);
        Ui.settle();
        assertEquals(80, db.getAllAchievementForTask(PUSH_UPS).get(1).getValue());
    }

    @Test
    public void aQuickRestartLeavesOneClickThread() throws Exception {
        // Threads alive before the page opens are excluded, so only threads started since then and
        // running TaskClickExecutor code are counted.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        open(STRENGTH);
        // A quick stop and restart must not leave the old click thread running next to the new
        // one.
        pages.get(0).pause().stop().restart().resume();
        // The pause gives a stopped thread time to end before the count.
        Thread.sleep(1500);
        long threads = Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t)
                && Arrays.stream(t.getStackTrace()).anyMatch(f -> f.getClassName().endsWith("TaskClickExecutor"))).count();
        assertEquals(1, threads);
    }

    @Test
    public void addEditPlanAndDeleteATask() throws Exception {
        MainActivity activity = open(STRENGTH);
        activity.findViewById(R.id.fab).performClick();
        // The new task shows first, and getTaskList's first entry is that task too, which the edit
        // below relies on.
        activity = save(activity, "Arm circles", "25");
        assertEquals(Arrays.asList("Arm circles", "Gym workout", "Pull-ups", "Push-ups"), Ui.names(tasks(activity)));
        Task added = db.getTaskList(STRENGTH).get(0);
        assertEquals(25, added.getExp());

        // Context menu item 0 edits, 1 deletes and 2 plans the task in the calendar.
        Ui.contextMenu(tasks(activity).getChildAt(0), 0);
        activity = save(activity, "Arm circles", "30");
        assertEquals(30, db.getTask(added.getId()).getExp());

        Ui.contextMenu(tasks(activity).getChildAt(0), 2);
        // Planning starts a calendar insert intent titled with the task name; the test only checks
        // it and never answers it.
        Intent plan = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, plan.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, plan.getData());
        assertEquals("Arm circles", plan.getStringExtra(CalendarContract.Events.TITLE));

        Ui.contextMenu(tasks(activity).getChildAt(0), 1);
        Ui.confirm();
        assertNull(db.getTask(added.getId()));
        // Deleting the bought task gives 50 coins back, bringing the balance to 1050.
        assertEquals(1050, db.getConfig().getCoins());
        // A base task was not bought, so it gives nothing back.
        Ui.contextMenu(tasks(activity).getChildAt(0), 1);
        Ui.confirm();
        // The base task deleted was Gym workout, the first row once Arm circles was gone.
        assertEquals(Arrays.asList("Pull-ups", "Push-ups"), Ui.names(tasks(activity)));
        assertEquals(1050, db.getConfig().getCoins());
    }

    /** Saves what an AddTaskActivity started by the page was given; the page restarts on its skill. */
    private MainActivity save(MainActivity activity, String name, String exp) throws InterruptedException {
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the skill's id, so the form saves the task under Strength.
        assertEquals(STRENGTH, request.getIntExtra("skillId", 0));
        Activity add = Robolectric.buildActivity(AddTaskActivity.class, request).setup().get();
        ((EditText) add.findViewById(R.id.taskNameText)).setText(name);
        ((EditText) add.findViewById(R.id.added_exp)).setText(exp);
        shadowOf(add).clickMenuItem(R.id.action_add_task);
        assertTrue(add.isFinishing());
        // The form's result is passed back by hand; the page then finishes and starts itself
        // again, and the restarted page must still show Strength's tab.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        assertTrue(activity.isFinishing());
        MainActivity restarted = open(shadowOf(activity).getNextStartedActivity());
        assertEquals("Strength", String.valueOf(((android.support.design.widget.TabLayout) restarted.findViewById(R.id.tabs))
                .getTabAt(((android.support.v4.view.ViewPager) restarted.findViewById(R.id.pager)).getCurrentItem()).getText()));
        return restarted;
    }

    @Test
    public void aSortedTaskOrderIsKeptForTheNextStart() throws Exception {
        MainActivity activity = open(STRENGTH);
        shadowOf(activity).clickMenuItem(R.id.sort);
        // Sort mode disables the pager; leaving the mode by the up arrow enables it again.
        assertFalse(activity.findViewById(R.id.pager).isEnabled());
        // Two taps on alphabetical sort give the reverse order: Push-ups, Pull-ups, Gym workout.
        shadowOf(activity).clickMenuItem(R.id.sortAlphabetical);
        shadowOf(activity).clickMenuItem(R.id.sortAlphabetical);
        Ui.settle();
        assertEquals(Arrays.asList("Push-ups", "Pull-ups", "Gym workout"), Ui.names(tasks(activity)));
        // Dragging the first row down two places moves Push-ups to the end.
        Ui.dragDown(tasks(activity), 0, 2);
        assertEquals(Arrays.asList("Pull-ups", "Gym workout", "Push-ups"), Ui.names(tasks(activity)));
        // The up arrow leaves the mode too.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.findViewById(R.id.pager).isEnabled());

        // A new page reads the order back from storage, so a match shows it was saved.
        activity = open(STRENGTH);
        assertEquals(Arrays.asList("Pull-ups", "Gym workout", "Push-ups"), Ui.names(tasks(activity)));
        // Entering and leaving the mode without a change keeps it.
        shadowOf(activity).clickMenuItem(R.id.sort);
        shadowOf(activity).clickMenuItem(R.id.sort);
        activity = open(STRENGTH);
        assertEquals(Arrays.asList("Pull-ups", "Gym workout", "Push-ups"), Ui.names(tasks(activity)));
    }
}
