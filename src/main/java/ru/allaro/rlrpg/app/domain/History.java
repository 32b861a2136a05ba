/*
 * A serializable record of one task entry that links it to a task, skill and assignment and stores
 * its date, the experience the task gave, the task name, an optional number and a check flag. It
 * holds only fields with getters and setters and no logic.
 */
package ru.allaro.rlrpg.app.domain;

import java.io.Serializable;
import java.util.Date;

public class History implements Serializable {

    private int taskId;
    private int id;
    /**
     * getDate and setDate pass this Date object itself, so later changes to it change the record
     * too.
     */
    private Date date;
    private int taskExp;
    private int skillId;
    private int assignmentId;
    private String taskName;
    /**
     * A boxed Integer, unlike the other numbers, so it can hold null and getValue may return null.
     */
    private Integer value;
    /**
     * Starts as false until setCheck is called.
     */
    private boolean check;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public int getSkillId() {
        return skillId;
    }

    public void setSkillId(int skillId) {
        this.skillId = skillId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getTaskExp() {
        return taskExp;
    }

    public void setTaskExp(int taskExp) {
        this.taskExp = taskExp;
    }

    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }

    public int getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(int assignmentId) {
        this.assignmentId = assignmentId;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
