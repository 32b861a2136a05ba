/*
 * Declares the persistence operations the app uses for tasks, skills, assignments, achievements,
 * history, messages and config. Each record type has add, get, update and delete calls, plus list
 * queries filtered by skill, task or job and setters for stored check and sync times. Callers such
 * as AchievementsFragment create an implementation, make one or a few calls, and then call close.
 */
package ru.allaro.rlrpg.app.db;

import java.util.Date;
import java.util.List;

import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.domain.Config;
import ru.allaro.rlrpg.app.domain.History;
import ru.allaro.rlrpg.app.domain.MessageLine;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

public interface DataBaseAccess {

    void addTask(Task task);

    Task getTask(int taskId);

    void updateAssignment(Assignment assignment);

    Assignment getAssignment(int id);

    void addAssignment(Assignment assignment);

    void updateCoins(int coins);

    /**
     * Returns nothing, unlike deleteSkill, which reports a boolean result to its caller.
     */
    void deleteAssignment(int id);

    boolean deleteSkill(int id);

    Skill getMainSkill();

    void addSkill(Skill skill);

    void updateSkill(Skill skill);

    Config getConfig();

    void updateConfig(Config config);

    void insertMessage(MessageLine messageLine);

    Skill getSkill(int skillId);

    /**
     * Lists assignments, except those completed without being started, and only those flagged as
     * updated when onlyUpdated is true.
     */
    List<Assignment> getAssignmentsList(boolean onlyUpdated);

    List<Task> getTaskList(int skillId);

    List<Skill> getSkillList();

    List<Achievement> getAchievementList();

    void updateAchievement(Achievement achievement);

    void updateLastCheckTime(long time);

    void deleteAchievement(int id);

    void addAchievement(Achievement achievement);

    List<Achievement> getAchievementForSkill(int skillId);

    List<Achievement> getAchievementForTask(int taskId);

    void addHistory(History history);

    List<Skill> getSyncSkillList();

    List<Achievement> getSyncAchievementList();

    List<Achievement> getAllAchievementForTask(int taskId);

    List<Achievement> getAllAchievementForSkill(int skillId);

    void updateTask(Task task);

    void deleteHistory(int id);

    void updateLastSyncTime(long time);

    List<History> getHistoryList();

    History getLastHistory(int skillId);

    void deleteTask(int id);

    int getTaskHistoryCount(int taskId);

    /**
     * AchievementsFragment calls this right after each read or write, opening a new
     * DataBaseAccessImpl for the next operation instead of keeping one open.
     */
    void close();

    /**
     * A no-argument overload beside getAssignmentsList(boolean), so callers pick between the two
     * by argument count.
     */
    List<Assignment> getAssignmentsList();

    Achievement getAchievement(int id);

    List<History> getHistoryList(Date start, Date end);

    List<Achievement> getAchievementForJob(int jobId);
}
