// Stand-in for the MPAndroidChart chart library: a y axis' minimum and whether its labels show.
package com.github.mikephil.charting.components;

public class YAxis {
    private float mAxisMinimum;
    private boolean mEnabled = true;

    public void setAxisMinValue(float min) {
        mAxisMinimum = min;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
