/*
 * Radar chart that swaps in this package's own x-axis and data renderers and draws the web larger.
 * getFactor divides the fit-to-content pixels per unit by 0.75: a 400 by 300 content area with an
 * axis range of 10 gives min(200, 150) / 10 = 15, then 20.
 */
package ru.allaro.rlrpg.app.chart;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.charts.RadarChart;

public class LabledRadarChart extends RadarChart {

    public LabledRadarChart(Context context) {
        super(context);
    }

    public LabledRadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LabledRadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public float getFactor() {
        RectF content = mViewPortHandler.getContentRect();
        float factor = Math.min(content.width() / 2, content.height() / 2) / getYAxis().mAxisRange;
        return factor / 0.75f;
    }

    @Override
    protected void init() {
        super.init();


        mXAxisRenderer = new RadarChartXRenderer(mViewPortHandler, mXAxis, this);
        mRenderer = new RadarRenderer(this, mAnimator, mViewPortHandler);
    }
}
