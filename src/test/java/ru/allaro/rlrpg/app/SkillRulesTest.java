package ru.allaro.rlrpg.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.allaro.rlrpg.app.db.DataBaseAccessImpl;
import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the skill jobs rest on: levels, name order, and what deleting gives back. */
@RunWith(RobolectricTestRunner.class)
public class SkillRulesTest {

    @Test
    public void theMainSkillLevelsOnTenTimesASkillsThresholds() {
        Skill main = new Skill(Skill.MAIN_SKILL_ID, "Character", 1, 0, true, false);
        assertEquals(999, main.addExp(999));
        assertEquals(1, main.getLevel());
        main.addExp(1);
        assertEquals(2, main.getLevel());
        main.addExp(2100 - 1000);
        assertEquals(3, main.getLevel());

        Skill skill = new Skill(2, "Strength", 1, 0, true, true);
        skill.addExp(100);
        assertEquals(2, skill.getLevel());
        skill.addExp(110);
        assertEquals(3, skill.getLevel());
        // Experience stops at 0, and addExp returns what it really took.
        assertEquals(-210, skill.addExp(-500));
        assertEquals(0, skill.getExp());
        assertEquals(1, skill.getLevel());
    }

    @Test
    public void namesComeInNaturalOrderEitherWay() {
        List<Task> tasks = new ArrayList<>();
        for (String name : Arrays.asList("Task 10", "task 2", "Apple", "Task 1", "Task 02b")) {
            tasks.add(new Task(2, name, 10, false));
        }
        Collections.sort(tasks, new NaturalOrderComparator<Task>(true));
        assertEquals(Arrays.asList("Apple", "Task 1", "task 2", "Task 02b", "Task 10"), names(tasks));
        Collections.sort(tasks, new NaturalOrderComparator<Task>(false));
        assertEquals(Arrays.asList("Task 10", "Task 02b", "task 2", "Task 1", "Apple"), names(tasks));
    }

    private static List<String> names(List<Task> tasks) {
        List<String> names = new ArrayList<>();
        for (Task task : tasks) {
            names.add(task.getName());
        }
        return names;
    }

    @Test
    public void deletingRefundsCustomSkillsAndTasksAndTakesWhatHangsOnThem() {
        DataBaseAccessImpl db = new DataBaseAccessImpl(RuntimeEnvironment.getApplication());
        db.addSkill(new Skill("Archery", 1, 0, false, true));
        Skill archery = db.getSkillList().get(0);
        db.addTask(new Task(archery.getId(), "Shoot", 10, false));
        db.addTask(new Task(archery.getId(), "Fletch", 10, false));
        Task shoot = db.getTaskList(archery.getId()).get(1);
        db.addAchievement(new Achievement(0, "Archer", "Shoot 5 times", "achievement3", null, shoot.getId(), null, 5, false, true));
        History history = new History();
        history.setSkillId(archery.getId());
        history.setTaskId(shoot.getId());
        history.setValue(10);
        history.setDate(new Date());
        db.addHistory(history);

        assertTrue(db.deleteSkill(archery.getId()));
        // 100 for the skill and 50 for each of its custom tasks.
        assertEquals(1200, db.getConfig().getCoins());
        assertNull(db.getTask(shoot.getId()));
        assertTrue(db.getAllAchievementForTask(shoot.getId()).isEmpty());
        assertTrue(db.getHistoryList().isEmpty());

        // Base skills and tasks were not bought, so they give nothing back.
        db.deleteTask(1);
        assertFalse(db.deleteSkill(6));
        assertEquals(1200, db.getConfig().getCoins());
        assertTrue(db.getTaskList(6).isEmpty());
    }
}
