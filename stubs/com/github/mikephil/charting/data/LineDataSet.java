// Stand-in for MPAndroidChart 3.0's LineDataSet: holds one line's entries, label and colour.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> values;
    private final String label;
    private int color = Color.BLACK;

    public LineDataSet(List<Entry> values, String label) {
        this.values = values;
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setCircleColor(int color) {
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setFillColor(int color) {
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setLineWidth(float width) {
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return values.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return values.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }
}
