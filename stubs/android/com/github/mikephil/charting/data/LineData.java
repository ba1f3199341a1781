// Stand-in for MPAndroidChart 3.0.x LineData, for this app.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** The chart's data sets; the ranges are computed from the entries whenever asked. */
public class LineData {
    private final List<LineDataSet> dataSets = new ArrayList<>();

    /**
     * A null data set is added to the list here, whereas MPAndroidChart ignores a null argument.
     */
    public void addDataSet(LineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    /**
     * An index out of range throws here, whereas MPAndroidChart returns null for it.
     */
    public LineDataSet getDataSetByIndex(int index) {
        return dataSets.get(index);
    }

    public int getEntryCount() {
        int count = 0;
        for (LineDataSet set : dataSets) count += set.getEntryCount();
        return count;
    }

    public float getXMin() {
        return bound(true, false);
    }

    public float getXMax() {
        return bound(true, true);
    }

    public float getYMin() {
        return bound(false, false);
    }

    public float getYMax() {
        return bound(false, true);
    }

    private float bound(boolean x, boolean max) {
        float r = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (LineDataSet set : dataSets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                float v = x ? set.getEntryForIndex(i).getX() : set.getEntryForIndex(i).getY();
                r = max ? Math.max(r, v) : Math.min(r, v);
            }
        }
        return r;
    }
}
