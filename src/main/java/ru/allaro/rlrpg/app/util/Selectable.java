/*
 * Items that carry a selected flag that callers can read and set.
 */
package ru.allaro.rlrpg.app.util;

public interface Selectable {
    public boolean isSelected();
    public void setSelected(boolean selected);
}
