/*
 * Subclass of the library's RadarChartRenderer that adds nothing and only forwards its constructor
 * arguments, so the data is drawn exactly as the library draws it.
 */
package ru.allaro.rlrpg.app.chart;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.renderer.RadarChartRenderer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Data renderer that LabledRadarChart installs.
 */
public class RadarRenderer extends RadarChartRenderer {

    public RadarRenderer(RadarChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(chart, animator, viewPortHandler);
    }
}
