package ru.allaro.rlrpg.app.domain;

import java.io.Serializable;

import ru.allaro.rlrpg.app.util.Selectable;

/**
 * A skill that gains experience from its tasks. The main skill (id 1) collects the experience of
 * every other skill, so its level thresholds are ten times those of an ordinary skill.
 */
public class Skill implements Selectable, Serializable, BaseDomain {

    /**
     * Id of the main skill; getMainSkill reads the row with this id.
     */
    public static final int MAIN_SKILL_ID = 1;

    /**
     * The main skill's experience is compared with Computing's thresholds multiplied by this
     * factor, as SkillListFragment and LevelWidget draw its progress bar.
     */
    public static final int MAIN_SKILL_EXP_FACTOR = 10;

    private int id;
    private String name;
    private int level;
    private int exp;
    private boolean base;
    private boolean show;
    private int orderId;
    private boolean selected;

    public Skill() {
    }

    public Skill(String name, int level, int exp, boolean base, boolean show) {
        this.name = name;
        this.level = level;
        this.exp = exp;
        this.base = base;
        this.show = show;
    }

    public Skill(int id, String name, int level, int exp, boolean base, boolean show) {
        this(name, level, exp, base, show);
        this.id = id;
    }

    /**
     * Adds (or, with a negative value, removes) experience and recomputes the level. Experience
     * never drops below 0, so the returned amount is the change actually applied: with exp 5,
     * addExp(-10) leaves 0 and returns -5. Callers pass that amount on to the main skill and the
     * history so the three stay in step.
     */
    public int addExp(int value) {
        int oldExp = exp;
        exp += value;
        if (exp < 0) {
            exp = 0;
        }
        level = computeLevel();
        return exp - oldExp;
    }

    /**
     * Level for the current experience. The main skill uses a tenth of its experience, so exp
     * 1000 (threshold 100 * 10) gives level 2 for it, while an ordinary skill reaches level 2 at
     * exp 100.
     */
    private int computeLevel() {
        if (id == MAIN_SKILL_ID) {
            return Computing.get().getLevelForExp(exp / MAIN_SKILL_EXP_FACTOR);
        }
        return Computing.get().getLevelForExp(exp);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getExp() {
        return exp;
    }

    /**
     * Plain setter: the level is left as it is (the database and the server store both). addExp
     * recomputes the level.
     */
    public void setExp(int exp) {
        this.exp = exp;
    }

    public boolean isBase() {
        return base;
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

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
