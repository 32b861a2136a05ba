// Stand-in for MPAndroidChart 3.0's ChartAnimator: a chart's animation state; nothing animates.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
}
