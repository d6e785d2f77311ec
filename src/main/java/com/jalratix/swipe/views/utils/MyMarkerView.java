/*
 * Marker for a stacked bar chart that shows two amounts for the selected bar. Value 0 is labelled
 * as captured and value 1 as not captured, and each is printed to three decimals followed by the
 * currency string.
 */
package com.jalratix.swipe.views.utils;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.jalratix.swipe.R;

import java.text.DecimalFormat;

/**
 * Dashboard chart marker: shows the captured and not captured amounts of the marked bar.
 */
public class MyMarkerView extends MarkerView {

    private TextView mContentTextView;
    /**
     * Three decimals, so 2.5 prints as "2.500" and 1.25 as "1.250".
     */
    private static DecimalFormat df2 = new DecimalFormat("0.000");

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        mContentTextView = findViewById(R.id.marker_tv);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry must be a stacked BarEntry with at least two values: index 0 is the captured
        // amount and index 1 the not captured amount.
        float[] amounts = ((BarEntry) e).getVals();
        mContentTextView.setText(getContext().getString(R.string.CAPTURED) + " : " + df2.format(amounts[0]) + getContext().getString(R.string.KD)
                + "\n" + getContext().getString(R.string.NOT_CAPTURED) + " : " + df2.format(amounts[1]) + getContext().getString(R.string.KD));
    }
}
