// Stand-in for MPAndroidChart 3.0's RadarChart: keeps its axes, renderers and content area; draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.renderer.RadarChartRenderer;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RadarChart extends View {
    protected ViewPortHandler mViewPortHandler;
    protected XAxis mXAxis;
    protected ChartAnimator mAnimator;
    protected XAxisRendererRadarChart mXAxisRenderer;
    protected RadarChartRenderer mRenderer;
    private YAxis yAxis;

    public RadarChart(Context context) {
        super(context);
        init();
    }

    public RadarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Creates the parts; a subclass may replace the renderers after calling this. */
    protected void init() {
        mViewPortHandler = new ViewPortHandler();
        mAnimator = new ChartAnimator();
        mXAxis = new XAxis();
        yAxis = new YAxis();
        mXAxisRenderer = new XAxisRendererRadarChart(mViewPortHandler, mXAxis, this);
        mRenderer = new RadarChartRenderer(this, mAnimator, mViewPortHandler);
    }

    /** Nothing is drawn, so there is no scale. */
    public float getFactor() {
        return 0;
    }

    public YAxis getYAxis() {
        return yAxis;
    }
}
