// Stand-in for the MPAndroidChart chart library: a view drawing stacked bars with x labels and a
// y scale; a tap highlights a bar and shows the marker above it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;
import java.util.List;

public class BarChart extends View {
    private static final DecimalFormat sFormat = new DecimalFormat("0.#");

    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final XAxis mXAxis = new XAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDp;
    private MarkerView mMarker;
    private BarData mData;
    private String mDescription = "";
    private int mHighlight = -1;
    private float mLeft, mRight, mTop, mBottom, mSlot, mMin, mMax;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDp = getResources().getDisplayMetrics().density;
        mPaint.setTextSize(10 * mDp);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setMarkerView(MarkerView marker) {
        mMarker = marker;
    }

    public void setData(BarData data) {
        mData = data;
        mHighlight = -1;
        invalidate();
    }

    public void clear() {
        setData(null);
    }

    public void setDescription(String description) {
        mDescription = description;
        invalidate();
    }

    /**
     * Durations are ignored and nothing animates; this only redraws, while MPAndroidChart grows
     * the bars along both axes over the given milliseconds.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    private int count() {
        return mData == null ? 0 : mData.getXVals().size();
    }

    private void measureChart() {
        mMin = mAxisLeft.getAxisMinimum();
        mMax = mMin;
        for (IBarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                mMax = Math.max(mMax, e.getVal());
            }
        }
        if (mMax <= mMin) {
            mMax = mMin + 1;
        }
        float labelWidth = mPaint.measureText(sFormat.format(mMax)) + 4 * mDp;
        mLeft = getPaddingLeft() + (mAxisLeft.isEnabled() ? labelWidth : 0);
        mRight = getWidth() - getPaddingRight() - (mAxisRight.isEnabled() ? labelWidth : 0);
        mTop = getPaddingTop() + mPaint.getTextSize();
        mBottom = getHeight() - getPaddingBottom() - mPaint.getTextSize() - 4 * mDp;
        mSlot = (mRight - mLeft) / count();
    }

    private float yOf(float value) {
        float y = mBottom - (value - mMin) / (mMax - mMin) * (mBottom - mTop);
        return Math.max(mTop, Math.min(mBottom, y));
    }

    private BarEntry entryAt(int xIndex) {
        for (IBarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                if (e.getXIndex() == xIndex) {
                    return e;
                }
            }
        }
        return null;
    }

    /**
     * Only a tap released over a bar is handled. Dragging, pinch zoom and double-tap zoom, which
     * MPAndroidChart's bar chart allows by default, do nothing here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (count() == 0) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            measureChart();
            int i = (int) Math.floor((event.getX() - mLeft) / mSlot);
            mHighlight = i == mHighlight || i < 0 || i >= count() || entryAt(i) == null ? -1 : i;
            if (mHighlight >= 0 && mMarker != null) {
                mMarker.refreshContent(entryAt(i), new Highlight(i));
            }
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count() == 0) {
            return;
        }
        measureChart();
        float textSize = mPaint.getTextSize();
        mPaint.setColor(Color.GRAY);
        for (int i = 0; i <= 4; i++) {
            float value = mMin + (mMax - mMin) * i / 4, y = yOf(value);
            canvas.drawLine(mLeft, y, mRight, y, mPaint);
            if (mAxisLeft.isEnabled()) {
                mPaint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(sFormat.format(value), mLeft - 2 * mDp, y + textSize / 3, mPaint);
            }
            if (mAxisRight.isEnabled()) {
                mPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(sFormat.format(value), mRight + 2 * mDp, y + textSize / 3, mPaint);
            }
        }
        mPaint.setTextAlign(Paint.Align.CENTER);
        for (IBarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float x = mLeft + mSlot * (e.getXIndex() + 0.15f), w = mSlot * 0.7f, sum = 0;
                for (int k = 0; k < e.getVals().length; k++) {
                    mPaint.setColor(set.getColor(k));
                    canvas.drawRect(x, yOf(sum + e.getVals()[k]), x + w, yOf(sum), mPaint);
                    sum += e.getVals()[k];
                }
                if (e.getXIndex() == mHighlight) {
                    mPaint.setColor(0x40000000);
                    canvas.drawRect(x, yOf(sum), x + w, mBottom, mPaint);
                }
                if (set.isDrawValuesEnabled()) {
                    mPaint.setColor(Color.DKGRAY);
                    canvas.drawText(sFormat.format(sum), x + w / 2, yOf(sum) - 2 * mDp, mPaint);
                }
            }
        }
        List<String> xVals = mData.getXVals();
        float labelWidth = 0;
        for (String s : xVals) {
            labelWidth = Math.max(labelWidth, mPaint.measureText(s));
        }
        int step = Math.max(1, (int) Math.ceil((labelWidth + 4 * mDp) / mSlot));
        mPaint.setColor(Color.DKGRAY);
        for (int i = 0; i < xVals.size(); i += step) {
            canvas.drawText(xVals.get(i), mLeft + mSlot * (i + 0.5f), mBottom + textSize + 2 * mDp, mPaint);
        }
        if (!mDescription.isEmpty()) {
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), mPaint);
        }
        BarEntry e = mHighlight >= 0 ? entryAt(mHighlight) : null;
        if (e != null && mMarker != null) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            mMarker.measure(unspecified, unspecified);
            int w = mMarker.getMeasuredWidth(), h = mMarker.getMeasuredHeight();
            mMarker.layout(0, 0, w, h);
            float x = Math.max(0, Math.min(getWidth() - w, mLeft + mSlot * (mHighlight + 0.5f) - w / 2f));
            canvas.save();
            canvas.translate(x, Math.max(0, yOf(e.getVal()) - h));
            mMarker.draw(canvas);
            canvas.restore();
        }
    }
}
