package ru.allaro.rlrpg.app.domain;

/**
 * One entry of the navigation drawer: the type says what it opens, the icon is a drawable id.
 */
public class DrawerMenuItem {

    private String type;
    private String title;
    private Integer icon;

    public DrawerMenuItem(String type, String title, int icon) {
        this.type = type;
        this.title = title;
        this.icon = icon;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Null would mean a row without an icon; every entry built so far has one.
     */
    public Integer getIcon() {
        return icon;
    }
}
