// Stand-in for MPAndroidChart 3.0's DataSet: holds one series' entries, label and colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class DataSet<E extends Entry> {
    private final List<E> values;
    private final String label;
    private int color = Color.BLACK;

    public DataSet(List<E> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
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

    public int getColor() {
        return color;
    }
}
