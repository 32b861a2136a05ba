// Stand-in for MPAndroidChart 3.0's YAxis: holds the axis range (max minus min) in mAxisRange.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public float mAxisRange;
}
