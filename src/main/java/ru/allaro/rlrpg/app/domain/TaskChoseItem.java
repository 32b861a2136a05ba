package ru.allaro.rlrpg.app.domain;

/**
 * A row of the widget's task chooser: a task that can be selected, or a skill header (built with
 * the name only, id 0, not selected).
 */
public class TaskChoseItem {

    private int id;
    private String name;
    private boolean selected;

    public TaskChoseItem(int id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public TaskChoseItem(String name) {
        this(0, name, false);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
