/*
 * Holds the config row's values in memory: where to sync, who is logged in, the coin balance, and
 * when the notice and skill-check timers are due. The port has only a setter. The timer dates are
 * null until they are set, so readers have to allow for that before comparing them.
 */
package ru.allaro.rlrpg.app.domain;

import java.util.Date;

/**
 * The single config row: sync server, account, coins and the background timers.
 */
public class Config {

    private String host;
    private int port;
    /**
     * Defaults to 0 until it is set.
     */
    private long lastSyncTime;
    private int coins;
    /**
     * Null or 0 means no account is logged in.
     */
    private Integer userId;
    /**
     * userName and userImage go with the account in userId and are null until they are set.
     */
    private String userName;
    private String userImage;
    private boolean noticeAll;
    private Date noticeTimerDate;
    private Date skillCheckTimerDate;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public boolean getNoticeAll() {
        return noticeAll;
    }

    public void setNoticeAll(boolean noticeAll) {
        this.noticeAll = noticeAll;
    }

    public Date getNoticeTimerDate() {
        return noticeTimerDate;
    }

    public void setNoticeTimerDate(Date noticeTimerDate) {
        this.noticeTimerDate = noticeTimerDate;
    }

    public Date getSkillCheckTimerDate() {
        return skillCheckTimerDate;
    }

    public void setSkillCheckTimerDate(Date skillCheckTimerDate) {
        this.skillCheckTimerDate = skillCheckTimerDate;
    }
}
