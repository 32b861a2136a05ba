/*
 * Three independent flags per user with nothing here keeping them consistent, so readers such as
 * StatusUserListActivity show the furthest one that is set.
 */
package ru.allaro.rlrpg.app.domain;

import java.io.Serializable;

/**
 * One user's progress on a shared assignment.
 */
public class AssignmentUser implements Serializable {

    private boolean started;
    private boolean completed;
    private boolean submitted;

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }
}
