// Stand-in for MPAndroidChart 3.0's BarData: holds the bar data sets a bar chart shows.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData {
    private final List<IBarDataSet> dataSets;

    public BarData(List<IBarDataSet> dataSets) {
        this.dataSets = dataSets;
    }

    public List<IBarDataSet> getDataSets() {
        return dataSets;
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setValueTextColor(int color) {
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setValueTextSize(float size) {
    }
}
