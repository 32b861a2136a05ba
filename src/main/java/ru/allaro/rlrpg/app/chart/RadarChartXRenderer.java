/*
 * Subclass of the library's radar X-axis renderer that only forwards its constructor arguments, so
 * labels are drawn exactly as XAxisRendererRadarChart draws them.
 */
package ru.allaro.rlrpg.app.chart;

import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.renderer.XAxisRendererRadarChart;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * X-axis (label) renderer that LabledRadarChart installs.
 */
public class RadarChartXRenderer extends XAxisRendererRadarChart {

    public RadarChartXRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, RadarChart chart) {
        super(viewPortHandler, xAxis, chart);
    }
}
