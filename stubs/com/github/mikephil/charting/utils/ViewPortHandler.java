// Stand-in for MPAndroidChart 3.0's ViewPortHandler: the chart's content area; nothing is drawn, so it stays empty.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    public RectF getContentRect() {
        return contentRect;
    }
}
