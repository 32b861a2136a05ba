// Stand-in for MPAndroidChart 3.0's XAxis: takes its label formatter; nothing is drawn, so it is not kept.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class XAxis extends AxisBase {

    public void setValueFormatter(IAxisValueFormatter formatter) {
    }
}
