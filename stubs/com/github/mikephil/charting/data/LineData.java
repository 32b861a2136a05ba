// Stand-in for MPAndroidChart 3.0's LineData: holds the line data sets a line chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setValueTextColor(int color) {
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setValueTextSize(float size) {
    }
}
