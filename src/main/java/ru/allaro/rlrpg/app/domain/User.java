package ru.allaro.rlrpg.app.domain;

import java.io.Serializable;

import ru.allaro.rlrpg.app.util.Selectable;

/**
 * A user of the sync server (the own account or a friend); selected marks the friends an
 * assignment is given to.
 */
public class User implements Serializable, Selectable, BaseDomain {

    private int id;
    private String name;
    private boolean selected;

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

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
