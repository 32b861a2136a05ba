// Stand-in for MPAndroidChart 3.0's AxisBase: an axis' settings; nothing is drawn, so they are not kept.
package com.github.mikephil.charting.components;

public class AxisBase {

    public void setTextColor(int color) {
    }

    public void setEnabled(boolean enabled) {
    }
}
