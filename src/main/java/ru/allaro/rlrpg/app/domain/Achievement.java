/*
 * Holds one achievement row and can travel between screens as a Serializable. The full constructor
 * turns null columns into 0 or false, so callers test links and values against 0 rather than null.
 * The id, the three links and show have no setters and keep their constructed values. Name, text,
 * image, value, unlocked state and order can be changed afterwards.
 */
package ru.allaro.rlrpg.app.domain;

import java.io.Serializable;

/**
 * An achievement tied to a skill, a task or an assignment (job). A link of 0 means "not linked",
 * as the database reads NULL links as 0. For a skill achievement value is the level to pass; for a
 * task one it counts the completions still needed.
 */
public class Achievement implements Serializable, BaseDomain {

    private int id;
    private String name;
    private String description;
    private String imageId;
    private int skillId;
    private int taskId;
    private int jobId;
    private int value;
    private boolean unlocked;
    private boolean show;
    /**
     * Neither constructor sets it, so it stays 0 until setOrderId is called.
     */
    private int orderId;

    /**
     * The empty constructor leaves every field at its default: 0 for the ints, false for the flags
     * and null for the strings.
     */
    public Achievement() {
    }

    public Achievement(int id, String name, String description, String imageId, Integer skillId,
                       Integer taskId, Integer jobId, Integer value, Boolean unlocked, Boolean show) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.imageId = imageId;
        // Example: a row with skillId 3 and null taskId and jobId becomes 3, 0, 0, which marks a
        // skill achievement.
        this.skillId = skillId == null ? 0 : skillId;
        this.taskId = taskId == null ? 0 : taskId;
        this.jobId = jobId == null ? 0 : jobId;
        this.value = value == null ? 0 : value;
        // A null flag reads as false, so a row without an unlocked value counts as locked and
        // hidden.
        this.unlocked = unlocked != null && unlocked;
        this.show = show != null && show;
    }

    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public int getSkillId() {
        return skillId;
    }

    public int getTaskId() {
        return taskId;
    }

    public int getJobId() {
        return jobId;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public boolean isShow() {
        return show;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
