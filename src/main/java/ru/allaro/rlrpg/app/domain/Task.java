/*
 * Holds one task of a skill: its id, the id of the skill it belongs to, its name, the experience
 * it gives, a base flag, and a display order set apart from construction. Both constructors leave
 * orderId at 0 until setOrderId is called.
 */
package ru.allaro.rlrpg.app.domain;

import java.io.Serializable;

/**
 * A task of a skill; completing it gives the skill exp experience.
 */
public class Task implements Serializable, BaseDomain {

    private int id;
    private int skillId;
    private String name;
    private int exp;
    private boolean base;
    private int orderId;

    /**
     * The id stays 0 here; the second constructor sets it after delegating to this one.
     */
    public Task(int skillId, String name, int exp, boolean base) {
        this.skillId = skillId;
        this.name = name;
        this.exp = exp;
        this.base = base;
    }

    public Task(int id, int skillId, String name, int exp, boolean base) {
        this(skillId, name, exp, base);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public int getSkillId() {
        return skillId;
    }

    @Override
    public String getName() {
        return name;
    }

    public int getExp() {
        return exp;
    }

    public boolean isBase() {
        return base;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }
}
