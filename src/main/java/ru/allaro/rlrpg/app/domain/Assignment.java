/*
 * Carries one assignment between the database, the screens and the sync code, and is Serializable
 * so it can travel in intents. Progress is kept as three separate flags: started, submitted and
 * completed. The update flag marks local changes that still have to be sent. imageUrl starts empty
 * and rewardExp starts at 0, while id, authorId and the text fields start null.
 */
package ru.allaro.rlrpg.app.domain;

import java.io.Serializable;
import java.util.Date;

/**
 * An assignment (quest): local when authorId is 0, shared through the server otherwise. A new,
 * unsaved assignment has a null id, which the database turns into a fresh row id.
 */
public class Assignment implements Serializable, BaseDomain {

    private Integer id;
    private String name;
    private String text;
    private String reward;
    /**
     * Code tests this against 0 to tell local from shared assignments; as an Integer it is null
     * until it is set.
     */
    private Integer authorId;
    private String authorName;
    /**
     * Empty rather than null, because the protobuf builder rejects null strings when the
     * assignment is sent to friends.
     */
    private String imageUrl = "";
    private int rewardCoins;
    /**
     * Starts at 0 rather than null, although the setter still accepts null.
     */
    private Integer rewardExp = 0;
    /**
     * The three progress flags are independent; nothing here stops completed being set without
     * submitted, for example.
     */
    private boolean started;
    private boolean submitted;
    private boolean completed;
    private boolean isPublic;
    /**
     * Set when the local state changed and still has to be sent on the next sync.
     */
    private boolean update;
    /**
     * Stays null until it is set.
     */
    private Date submitDate;
    private Date fromDate;
    private int nameStringId;
    private int bodyStringId;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getReward() {
        return reward;
    }

    public void setReward(String reward) {
        this.reward = reward;
    }

    public Integer getAuthorId() {
        return authorId;
    }

    public void setAuthorId(Integer authorId) {
        this.authorId = authorId;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public int getRewardCoins() {
        return rewardCoins;
    }

    public void setRewardCoins(int rewardCoins) {
        this.rewardCoins = rewardCoins;
    }

    public Integer getRewardExp() {
        return rewardExp;
    }

    public void setRewardExp(Integer rewardExp) {
        this.rewardExp = rewardExp;
    }

    public boolean getStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean getSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean getCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * The getter is named getIsPublic, not isPublic, so code that looks up the boolean getter must
     * use this name.
     */
    public boolean getIsPublic() {
        return isPublic;
    }

    public void setIsPublic(boolean isPublic) {
        this.isPublic = isPublic;
    }

    public boolean getUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }

    public Date getSubmitDate() {
        return submitDate;
    }

    public void setSubmitDate(Date submitDate) {
        this.submitDate = submitDate;
    }

    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public int getNameStringId() {
        return nameStringId;
    }

    public void setNameStringId(int nameStringId) {
        this.nameStringId = nameStringId;
    }

    public int getBodyStringId() {
        return bodyStringId;
    }

    public void setBodyStringId(int bodyStringId) {
        this.bodyStringId = bodyStringId;
    }
}
