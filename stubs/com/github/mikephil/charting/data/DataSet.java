// Stand-in for MPAndroidChart 3.0's DataSet: holds one series' entries and label.
package com.github.mikephil.charting.data;

import java.util.List;

public class DataSet<E extends Entry> {
    private final List<E> values;
    private final String label;

    public DataSet(List<E> values, String label) {
        this.values = values;
        this.label = label;
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setColor(int color) {
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return values.size();
    }

    public E getEntryForIndex(int index) {
        return values.get(index);
    }
}
