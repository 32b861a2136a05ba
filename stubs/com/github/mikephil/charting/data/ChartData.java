// Stand-in for MPAndroidChart 3.0's ChartData: holds the data sets a chart shows.
package com.github.mikephil.charting.data;

import java.util.List;

public class ChartData<T> {
    private final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets;
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setValueTextColor(int color) {
    }

    /** Drawing only; nothing is drawn, so it is not kept. */
    public void setValueTextSize(float size) {
    }
}
