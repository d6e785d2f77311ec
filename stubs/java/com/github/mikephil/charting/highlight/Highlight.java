// Stand-in for the MPAndroidChart chart library: the highlighted bar's x index.
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final int mXIndex;

    public Highlight(int xIndex) {
        mXIndex = xIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
