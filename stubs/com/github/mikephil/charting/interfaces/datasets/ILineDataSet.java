/* Stand-in for MPAndroidChart 3.0 (a chart renderer; not served by the registry): */
/* a line's points and colour. */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface ILineDataSet {
    List<Entry> getValues();

    int getColor();

    String getLabel();
}
