// Stand-in for the MPAndroidChart chart library: bar entries with their stack colours and labels.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
    private final List<BarEntry> mEntries;
    private final String mLabel;
    private int[] mColors = {Color.rgb(140, 234, 255)};
    private String[] mStackLabels;
    private boolean mDrawValues = true;

    public BarDataSet(List<BarEntry> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public void setColors(int[] colors) {
        mColors = colors;
    }

    /**
     * Stack labels are only stored here and nothing reads them, while MPAndroidChart shows them as
     * legend entries for the stacks.
     */
    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    @Override
    public List<BarEntry> getEntries() {
        return mEntries;
    }

    @Override
    public int getColor(int stackIndex) {
        return mColors[stackIndex % mColors.length];
    }

    @Override
    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }
}
