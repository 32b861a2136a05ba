// Stand-in for MPAndroidChart 3.0's ViewPortHandler: the chart's content area, kept by the chart on resize.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
