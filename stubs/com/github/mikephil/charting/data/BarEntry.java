// Stand-in for MPAndroidChart 3.0's BarEntry: one bar, an x and a y.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
