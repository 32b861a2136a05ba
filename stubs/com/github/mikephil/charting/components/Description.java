// Stand-in for MPAndroidChart 3.0's Description: takes its settings; nothing is drawn, so they are not kept.
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
