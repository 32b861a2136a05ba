package ru.allaro.rlrpg.app.util;

import java.util.concurrent.locks.Lock;

import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.domain.Task;

/**
 * One queued task tap: the skill page it came from, the task, and the page's lock.
 */
public class TaskClickParameters {

    private final Skill skill;
    private final Task task;

    public TaskClickParameters(Skill skill, Task task, Lock lock) {
        this.skill = skill;
        this.task = task;
    }

    public Skill getSkill() {
        return skill;
    }

    public Task getTask() {
        return task;
    }
}
