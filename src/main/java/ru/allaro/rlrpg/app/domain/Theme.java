package ru.allaro.rlrpg.app.domain;

/**
 * A colour theme. All values are resource ids: style is the theme style applied by BaseActivity,
 * progressDrawable the progress bar drawable, the rest colour resources. Themes that are not free
 * need premium.
 */
public class Theme {

    private String name;
    private int style;
    private int progressDrawable;
    private int colorPrimaryDark;
    private int colorPrimary;
    private int colorAccent;
    private boolean free;

    public Theme(String name, int style, int progressDrawable, int colorPrimaryDark, int colorPrimary,
                 int textColor, int colorAccent, boolean free) {
        this.name = name;
        this.style = style;
        this.progressDrawable = progressDrawable;
        this.colorPrimaryDark = colorPrimaryDark;
        this.colorPrimary = colorPrimary;
        this.colorAccent = colorAccent;
        this.free = free;
    }

    /**
     * A premium theme.
     */
    public Theme(String name, int style, int progressDrawable, int colorPrimaryDark, int colorPrimary,
                 int textColor, int colorAccent) {
        this(name, style, progressDrawable, colorPrimaryDark, colorPrimary, textColor, colorAccent, false);
    }

    public String getName() {
        return name;
    }

    public int getStyle() {
        return style;
    }

    public int getProgressDrawable() {
        return progressDrawable;
    }

    public int getColorPrimaryDark() {
        return colorPrimaryDark;
    }

    public int getColorPrimary() {
        return colorPrimary;
    }

    public int getColorAccent() {
        return colorAccent;
    }

    public boolean isFree() {
        return free;
    }
}
