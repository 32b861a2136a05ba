/*
 * Holds the outcome of one task click for callers to read: the main skill and skill, the task, an
 * experience value, a list of achievements and two previous levels. The constructor stores every
 * value as given, and each getter and setter reads or replaces one field with no checks or copies.
 */
package ru.allaro.rlrpg.app.util;

import java.util.List;

import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

public class TaskClickResult {
    private Skill mainSkill;
    private Skill skill;
    private Task task;
    private int realExp;

    /**
     * The list reference is kept and returned as is, so changes made through getAchievementList
     * show up in this object.
     */
    private List<Achievement> achievementList;

    /**
     * Both levels are stored as passed; nothing here compares them with the skills' current state.
     */
    private int prevLevel;
    private int mainPrevLevel;

    public TaskClickResult(Skill mainSkill, Skill skill, Task task, int realExp, List<Achievement> achievementList, int prevLevel, int mainPrevLevel) {
        this.mainSkill = mainSkill;
        this.skill = skill;
        this.task = task;
        this.achievementList = achievementList;
        this.prevLevel = prevLevel;
        this.mainPrevLevel = mainPrevLevel;
        this.realExp = realExp;
    }

    public int getRealExp() {
        return realExp;
    }

    public void setRealExp(int realExp) {
        this.realExp = realExp;
    }

    public Skill getSkill() {
        return skill;
    }

    public void setSkill(Skill skill) {
        this.skill = skill;
    }

    public List<Achievement> getAchievementList() {
        return achievementList;
    }

    public void setAchievementList(List<Achievement> achievementList) {
        this.achievementList = achievementList;
    }

    public Skill getMainSkill() {
        return mainSkill;
    }

    public void setMainSkill(Skill mainSkill) {
        this.mainSkill = mainSkill;
    }

    public int getPrevLevel() {
        return prevLevel;
    }

    public void setPrevLevel(int prevLevel) {
        this.prevLevel = prevLevel;
    }

    public int getMainPrevLevel() {
        return mainPrevLevel;
    }

    public void setMainPrevLevel(int mainPrevLevel) {
        this.mainPrevLevel = mainPrevLevel;
    }

    public Task getTask() {
        return task;

    }

    public void setTask(Task task) {
        this.task = task;
    }
}
