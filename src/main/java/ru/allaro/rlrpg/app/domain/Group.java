package ru.allaro.rlrpg.app.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled group of the stats list; its children are Stat objects.
 */
public class Group {

    private String groupName;
    private List<Object> childList;

    public Group(String groupName) {
        this(groupName, new ArrayList<Object>());
    }

    public Group(String groupName, List<Object> childList) {
        this.groupName = groupName;
        this.childList = childList;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * The list itself, so children can be added to it directly.
     */
    public List<Object> getChildList() {
        return childList;
    }
}
