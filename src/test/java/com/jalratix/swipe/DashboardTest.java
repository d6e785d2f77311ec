/*
 * Robolectric tests of the dashboard's report list and chart for a signed-in merchant who has made
 * two payments. Expected counts and totals come from the Host server's payments, filtered by
 * merchant ID "104" and result. A date range is set through the picker dialogs, the list and
 * footer total are checked for each result filter, and the chart's data is read from the BarChart
 * through reflection for the daily, weekly and monthly reports. Other tests cover an end date
 * before the start date, a picker restored after the activity is recreated, and the list adapter's
 * ordering.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.jalratix.swipe.adapter.DashboardListAdapter;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Same pattern as the chart's x labels, so label lists can be compared directly.
     */
    private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private DashboardActivity mDashboard;
    private Calendar mStart;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("91", "9876543210");
        mDashboard = Host.launch(DashboardActivity.class, null);
        // Two payments of 2.5 and 1.25 are made after the dashboard opens and before any range is
        // picked.
        OrdersTest.pay("2.5", "1234");
        OrdersTest.pay("1.25", "12");
        // The 5th (6th if a Sunday) of last month: one-digit day, not a week's or a month's first day.
        mStart = Calendar.getInstance();
        mStart.add(Calendar.MONTH, -1);
        mStart.set(Calendar.DAY_OF_MONTH, 5);
        // If the 5th is a Sunday the start moves to the 6th, a Monday.
        mStart.add(Calendar.DATE, mStart.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 1 : 0);
    }

    /**
     * Opens the picker with the given button, sets the date, confirms and waits for the screen to
     * update.
     */
    private void pick(int button, Calendar day) {
        click(button);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    private void click(int id) {
        mDashboard.findViewById(id).performClick();
        Host.idle();
    }

    private String text(int id) {
        return ((TextView) mDashboard.findViewById(id)).getText().toString();
    }

    private int rows() {
        return ((ListView) mDashboard.findViewById(R.id.dashboard_list)).getAdapter().getCount();
    }

    /** Sum and count of 104's payments with this result: [sum, count]. */
    private static double[] server(String result) throws Exception {
        double[] s = new double[2];
        for (JSONObject p : Host.sServer.payments()) {
            if (p.getString("MessangerID").equals("104") && p.getString("Result").equals(result)) {
                s[0] += p.getDouble("Amount");
                s[1]++;
            }
        }
        return s;
    }

    /**
     * The index picks the report, used here as 0 daily, 1 weekly and 2 monthly; the chart's data
     * is read from the private mData field, which is null when the chart has no data.
     */
    private BarData chart(int report) throws Exception {
        ((Spinner) mDashboard.findViewById(R.id.reports_spinner)).setSelection(report);
        Host.idle();
        Field data = BarChart.class.getDeclaredField("mData");
        data.setAccessible(true);
        return (BarData) data.get(mDashboard.findViewById(R.id.chart));
    }

    /**
     * Lists dates from a copy of from, stepping step days, up to and including today; from 3 days
     * ago with step 1 that is 4 labels.
     */
    private static List<String> days(Calendar from, int step) {
        List<String> days = new ArrayList<>();
        for (Calendar c = (Calendar) from.clone(); !c.after(Calendar.getInstance()); c.add(Calendar.DATE, step)) {
            days.add(DAY.format(c.getTime()));
        }
        return days;
    }

    /**
     * Three decimals, so 3.75 becomes "Total : 3.750 KD".
     */
    private static String total(double amount) {
        return String.format(Locale.US, "Total : %.3f KD", amount);
    }

    @Test
    public void reportsListChartAndMaximize() throws Exception {
        // Expected figures are read from the server before the range is picked.
        double[] captured = server("CAPTURED"), failed = server("NOT CAPTURED");
        pick(R.id.start_date_btn, mStart);
        // The button shows the date without zero padding and with the month counted from 1, so the
        // 5th shows as "5".
        assertEquals(mStart.get(Calendar.YEAR) + "-" + (mStart.get(Calendar.MONTH) + 1) + "-"
                + mStart.get(Calendar.DAY_OF_MONTH), text(R.id.start_date_btn));
        assertEquals((int) (captured[1] + failed[1]), rows());
        assertEquals(total(captured[0] + failed[0]), text(R.id.footer_total_view_tv));
        // Each radio button filters the list and the footer total to one result.
        click(R.id.captured_rd);
        assertEquals((int) captured[1], rows());
        assertEquals(total(captured[0]), text(R.id.footer_total_view_tv));
        click(R.id.not_captured_rd);
        assertEquals((int) failed[1], rows());
        assertEquals(total(failed[0]), text(R.id.footer_total_view_tv));
        click(R.id.all_rd);
        assertEquals((int) (captured[1] + failed[1]), rows());

        RelativeLayout grid = mDashboard.findViewById(R.id.grid_view);
        // The first click removes the grid's BELOW rule (0); the second puts it back below top_2.
        click(R.id.fab);
        assertEquals(0, ((RelativeLayout.LayoutParams) grid.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
        click(R.id.fab);
        assertEquals(R.id.top_2, ((RelativeLayout.LayoutParams) grid.getLayoutParams()).getRules()[RelativeLayout.BELOW]);

        click(R.id.chart_btn);
        View chartView = mDashboard.findViewById(R.id.chart_view);
        assertEquals(View.VISIBLE, chartView.getVisibility());
        BarData daily = chart(0);
        // The daily report has a label for every day from the start date to today.
        assertEquals(days(mStart, 1), daily.getXVals());
        List<BarEntry> bars = daily.getDataSets().get(0).getEntries();
        assertEquals(daily.getXVals().size(), bars.size());
        // The last bar is today, stacked as captured then not captured; the first bar, on last
        // month's start day, is zero.
        assertArrayEquals(new float[]{(float) captured[0], (float) failed[0]}, bars.get(bars.size() - 1).getVals(), 0.01f);
        assertEquals(0f, bars.get(0).getVal(), 0f);
        // Maximizing removes the chart view's BELOW rule.
        click(R.id.maximize_btn);
        assertEquals(0, ((RelativeLayout.LayoutParams) chartView.getLayoutParams()).getRules()[RelativeLayout.BELOW]);
    }

    @Test
    public void weeksFromSundayMonthsFromTheFirst() throws Exception {
        pick(R.id.start_date_btn, mStart);
        click(R.id.chart_btn);
        Calendar sunday = (Calendar) mStart.clone();
        // Moves the date to the Sunday of mStart's week, where the weekly labels begin.
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        assertEquals(days(sunday, 7), chart(1).getXVals());
        // Monthly labels start on the first of the start month and step one month.
        Calendar first = (Calendar) mStart.clone();
        first.set(Calendar.DAY_OF_MONTH, 1);
        Calendar next = (Calendar) first.clone();
        next.add(Calendar.MONTH, 1);
        BarData monthly = chart(2);
        assertEquals(Arrays.asList(DAY.format(first.getTime()), DAY.format(next.getTime())), monthly.getXVals());
        BarEntry last = monthly.getDataSets().get(0).getEntries().get(monthly.getXVals().size() - 1);
        // For a stacked entry getVal is the sum of its values, so the last month's bar equals all
        // of merchant 104's payments.
        assertEquals((float) (server("CAPTURED")[0] + server("NOT CAPTURED")[0]), last.getVal(), 0.01f);
    }

    @Test
    public void invertedRangeClearsAndResets() throws Exception {
        // An end date one day before the start makes the range invalid.
        Calendar end = (Calendar) mStart.clone();
        end.add(Calendar.DATE, -1);
        pick(R.id.start_date_btn, mStart);
        pick(R.id.end_date_btn, end);
        // An invalid range shows a toast, empties the list and chart, sets the total to 0, resets
        // both buttons to their placeholder text and disables the filters.
        assertEquals(mDashboard.getString(R.string.valid_dateRange_alert), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows());
        assertNull(chart(0));
        assertEquals(total(0), text(R.id.footer_total_view_tv));
        assertEquals(mDashboard.getString(R.string.from_date), text(R.id.start_date_btn));
        assertEquals(mDashboard.getString(R.string.to_date), text(R.id.end_date_btn));
        assertFalse(mDashboard.findViewById(R.id.captured_rd).isEnabled());
    }

    @Test
    public void restoredPickerLeavesTheRange() {
        // The activity is built directly and recreated while the start date picker is open, so the
        // picker is a restored fragment.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        dashboard.get().findViewById(R.id.start_date_btn).performClick();
        Host.idle();
        dashboard.recreate();
        Host.idle();
        TextView start = dashboard.get().findViewById(R.id.start_date_btn);
        String shown = start.getText().toString();
        DialogFragment picker = (DialogFragment) dashboard.get().getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) picker.getDialog();
        dialog.updateDate(mStart.get(Calendar.YEAR), mStart.get(Calendar.MONTH), mStart.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the restored picker does not change the start button's text.
        assertEquals(shown, start.getText().toString());
    }

    @Test
    public void listPutsUndatedEntriesLast() throws Exception {
        List<JSONObject> list = new ArrayList<>(Arrays.asList(new JSONObject("{PostDate:'2020-01-01T00:00:00'}"),
                new JSONObject("{}"), new JSONObject("{PostDate:'2021-01-01T00:00:00'}")));
        // refresh sorts the list in place, newest PostDate first, and entries with no PostDate go
        // last.
        new DashboardListAdapter(mDashboard, list).refresh(list);
        assertEquals("2021-01-01T00:00:00", list.get(0).getString("PostDate"));
        assertEquals("2020-01-01T00:00:00", list.get(1).getString("PostDate"));
        assertFalse(list.get(2).has("PostDate"));
    }
}
