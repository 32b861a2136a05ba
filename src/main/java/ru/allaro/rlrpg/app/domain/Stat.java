package ru.allaro.rlrpg.app.domain;

/**
 * A named count shown in the stats list, such as how often a task was done.
 */
public class Stat {

    private String name;
    private int count;

    public Stat(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }
}
