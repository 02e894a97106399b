/* Stand-in for MPAndroidChart 3.0 (a chart renderer; not served by the registry): */
/* a vertical axis, left or right. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }
}
