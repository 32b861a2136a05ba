// Stand-in for MPAndroidChart 3.0's Legend: takes its settings; nothing is drawn, so they are not kept.
package com.github.mikephil.charting.components;

public class Legend {

    public void setWordWrapEnabled(boolean enabled) {
    }

    public void setTextSize(float size) {
    }

    public void setTextColor(int color) {
    }
}
