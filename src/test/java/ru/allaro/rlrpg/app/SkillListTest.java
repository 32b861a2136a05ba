package ru.allaro.rlrpg.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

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

/** The skills list of the main screen: header, order, add, edit, delete and reorder. */
@RunWith(RobolectricTestRunner.class)
public class SkillListTest {
    private Application app;
    private DataBaseAccessImpl db;

    @Before
    public void setUp() {
        app = Host.start();
        db = new DataBaseAccessImpl(app);
    }

    private static RecyclerView skills(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.skillListView);
    }

    /** Saves what an AddSkillActivity started by the screen was given, and hands its result back. */
    private MainScreenActivity save(MainScreenActivity screen, String name, String level) {
        Intent request = shadowOf(screen).getNextStartedActivity();
        Activity add = Robolectric.buildActivity(AddSkillActivity.class, request).setup().get();
        ((EditText) add.findViewById(R.id.skillNameText)).setText(name);
        ((EditText) add.findViewById(R.id.skillLevelText)).setText(level);
        shadowOf(add).clickMenuItem(R.id.action_add_skill);
        assertTrue(add.isFinishing());
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        // The screen restarts itself to show the change.
        assertTrue(screen.isFinishing());
        return Screens.next(screen, MainScreenActivity.class);
    }

    @Test
    public void headerShowsTheMainSkillAndTheSkillsComeInTheSavedOrder() throws Exception {
        Ui.setExp(Skill.MAIN_SKILL_ID, 1500);
        db.updateCoins(640);
        // Names sort as they are read: runs of digits by their number, letters of either case alike.
        db.addSkill(new Skill("Yoga 10", 1, 0, false, true));
        db.addSkill(new Skill("yoga 2", 1, 0, false, true));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("skillSorting", 1).commit();

        MainScreenActivity screen = Screens.openMain();

        // The main skill's thresholds are ten times a skill's: level 2 from 1000, level 3 from 2100.
        assertEquals("Level 2", Ui.text(screen, R.id.level));
        assertEquals(45, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());
        assertEquals("600 XP to the next level", Ui.text(screen, R.id.expToNext));
        assertEquals("640", Ui.text(screen, R.id.coins));
        assertEquals(Arrays.asList("Yoga 10", "yoga 2", "Strength", "Intelligence", "Endurance"),
                Ui.names(skills(screen)).subList(0, 5));
    }

    @Test
    public void addEditAndDeleteASkill() throws Exception {
        MainScreenActivity screen = Screens.openMain();
        screen.findViewById(R.id.fab).performClick();
        screen = save(screen, "Archery", "3");
        assertEquals("Archery", Ui.names(skills(screen)).get(0));
        assertEquals("3", Ui.text(skills(screen).getChildAt(0), R.id.level));
        Skill added = db.getSkillList().get(0);
        assertEquals(210, added.getExp());

        Ui.contextMenu(skills(screen).getChildAt(0), 0);
        screen = save(screen, "Archery 2", "5");
        assertEquals("Archery 2", Ui.names(skills(screen)).get(0));
        assertEquals(5, db.getSkill(added.getId()).getLevel());

        // A bought task of the skill, that task's achievement and the skill's history go with it.
        db.addTask(new Task(added.getId(), "Shoot", 10, false));
        Task shoot = db.getTaskList(added.getId()).get(0);
        db.addAchievement(new Achievement(0, "Archer", "Shoot 5 times", "achievement3", null, shoot.getId(), null, 5, false, true));
        History history = new History();
        history.setSkillId(added.getId());
        history.setTaskId(shoot.getId());
        history.setValue(10);
        history.setDate(new Date());
        db.addHistory(history);
        Ui.contextMenu(skills(screen).getChildAt(0), 1);
        Ui.confirm();
        assertNull(db.getSkill(added.getId()));
        assertNull(db.getTask(shoot.getId()));
        assertTrue(db.getAllAchievementForTask(shoot.getId()).isEmpty());
        assertTrue(db.getHistoryList().isEmpty());
        assertFalse(Ui.names(skills(screen)).contains("Archery 2"));
        // 100 for the bought skill and 50 for its bought task.
        assertEquals("1150", Ui.text(screen, R.id.coins));
        assertEquals(1150, db.getConfig().getCoins());

        // A base skill was not bought: it goes with its tasks and gives nothing back.
        Ui.contextMenu(Ui.row(skills(screen), "Communication"), 1);
        Ui.confirm();
        assertFalse(Ui.names(skills(screen)).contains("Communication"));
        assertTrue(db.getTaskList(6).isEmpty());
        assertEquals(1150, db.getConfig().getCoins());
    }

    @Test
    public void aDraggedOrderIsKeptForTheNextStart() throws Exception {
        MainScreenActivity screen = Screens.openMain();
        shadowOf(screen).clickMenuItem(R.id.sort);
        Ui.settle();
        assertFalse(screen.findViewById(R.id.fab).isShown());
        Ui.dragDown(skills(screen), 0, 2);
        assertEquals(Arrays.asList("Creativity", "Endurance", "Communication", "Intelligence", "Strength"), Ui.names(skills(screen)));
        shadowOf(screen).clickMenuItem(R.id.sort);

        screen = Screens.openMain();
        assertEquals(Arrays.asList("Creativity", "Endurance", "Communication", "Intelligence", "Strength"), Ui.names(skills(screen)));

        // Entering and leaving the mode without a change keeps the order.
        shadowOf(screen).clickMenuItem(R.id.sort);
        shadowOf(screen).clickMenuItem(R.id.sort);
        screen = Screens.openMain();
        assertEquals(Arrays.asList("Creativity", "Endurance", "Communication", "Intelligence", "Strength"), Ui.names(skills(screen)));

        // Another screen ends the mode: it offers no sort, and Back comes back to the skills.
        shadowOf(screen).clickMenuItem(R.id.sort);
        Screens.tapDrawer(screen, R.string.stats);
        Ui.settle();
        assertFalse(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.sortAlphabetical).isVisible());
        screen.onBackPressed();
        Ui.settle();
        assertEquals(Arrays.asList("Creativity", "Endurance", "Communication", "Intelligence", "Strength"), Ui.names(skills(screen)));
    }
}
