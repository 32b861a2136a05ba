// Stand-in for MPAndroidChart 3.0's LineDataSet: holds one line's entries and label.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    public LineDataSet(List<Entry> values, String label) {
        super(values, label);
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
}
