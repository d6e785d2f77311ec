/*
 * Shows payment reports for a date range, either as a filterable list with a total or as a stacked
 * bar chart bucketed by day, week or month. searchNow fetches the records over the network, keeps
 * the rows whose Result contains CAPTURED, and fills the two shared lists gridList and reportArr.
 * updateGridView and updateBarChart then read those lists, the Result radio group, the report
 * spinner and the two date strings. Changing a date, the filter or the grouping calls one or both
 * of them again. The static entry points act on sInstance, so onCreate must have run before they
 * are called.
 */
package com.jalratix.swipe;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.jalratix.swipe.adapter.DashboardListAdapter;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.i.MessageInterface;
import com.jalratix.swipe.net.HttpConnectionHelper;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.DatePickerFragment;
import com.jalratix.swipe.views.utils.DrawableUtils;
import com.jalratix.swipe.views.utils.MyMarkerView;
import com.jalratix.swipe.views.utils.NetworkStatusDialog;
import com.jalratix.swipe.views.utils.WindowsUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity serves as the click listener for the date buttons, the grid and chart tabs and the
 * maximize button; onClick dispatches on the view id.
 */
public class DashboardActivity extends AppCompatActivity implements View.OnClickListener {

    private Spinner reportsSpinner;
    private RelativeLayout chartView, gridView;
    private CardView gridBtn, chartBtn;
    /**
     * Shared by the floating button and maximize_btn, so a view maximized through one is restored
     * by the other.
     */
    boolean maximized = false;
    private TextView gridBtnTxt, chartBtnTxt;
    private TextView mStartDateButton;
    private TextView mEndDateButton;
    private ListView mListView;
    private BarChart chart;
    private AppCompatImageButton maximizeBtn;
    /**
     * Each entry is {CreatedDate, Amount, Result} taken from a kept report row; getAmount reads
     * index 0 up to its 'T', parses index 1 as a float and matches index 2.
     */
    private ArrayList<String[]> reportArr = new ArrayList<>();
    /**
     * The full set of kept report rows; updateGridView filters this list and never modifies it.
     */
    private List<JSONObject> gridList = new ArrayList<>();
    private RadioGroup chartTypeRadioGrp;

    /**
     * Assigned in onCreate; the static methods below reach the screen only through this reference.
     */
    private static DashboardActivity sInstance;
    private Menu mMenu;
    private ViewFlipper mViewFlipper;
    private ImageView mBackImageView;
    private PreferenceData mPreferenceData;
    private NetworkStatusDialog mNetworkDialog;
    private DashboardListAdapter mDashboardListAdapter;
    private FloatingActionButton mFloatingActionButton;
    /**
     * The pattern has no grouping and exactly three decimals, so a total of 12.5 is shown as
     * "12.500".
     */
    private static DecimalFormat df2 = new DecimalFormat(".000");
    private boolean mIsGridViewEnabled = true;
    /**
     * Both hold "yyyy-MM-dd" strings. They are set to empty strings when an invalid range is
     * rejected, and every update method checks for that empty state first.
     */
    private String mFromDateTime = "";
    private String mToDateTime = "";
    private TextView mTotalAmountGrid;
    private double mTotalAmount = 0;

    /**
     * Opens the language-change alert on the current dashboard instance.
     */
    public static void showLanguageChangeAlert() {
        WindowsUtils.alertForLanguageChange(sInstance);

    }

    /**
     * Syncs the screen with connectivity: when connected it refetches only if no rows are held,
     * then shows the floating button and moves the flipper off child 0; when disconnected it hides
     * the button and moves off child 1.
     */
    public static void showNetworkStateChangeAlert(final int networkType, final boolean isConnected) {
        if (isConnected) {
            // Skipping the fetch when rows already exist avoids reloading data on every reconnect
            // or resume.
            if (sInstance.gridList.isEmpty()) {
                sInstance.searchNow();
            }
            sInstance.mFloatingActionButton.setVisibility(View.VISIBLE);
            if (sInstance.mViewFlipper.getDisplayedChild() == 0)
                sInstance.mViewFlipper.showNext();
        } else {
            sInstance.mFloatingActionButton.setVisibility(View.GONE);
            if (sInstance.mViewFlipper.getDisplayedChild() == 1)
                sInstance.mViewFlipper.showNext();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Must be set before anything can call the static alert methods, including onResume.
        sInstance = DashboardActivity.this;

        mNetworkDialog = new NetworkStatusDialog(DashboardActivity.this,
                android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        mFloatingActionButton = findViewById(R.id.fab);
        mFloatingActionButton.setAlpha(0.7f);
        // Toggles full size for whichever view is showing, the chart when mIsGridViewEnabled is
        // false and the list otherwise, and swaps the icon to match.
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsGridViewEnabled) {
                    if (!maximized) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chartView.getLayoutParams();
                        // Dropping the BELOW rule lets the view extend up over the area under
                        // top_2; adding it back restores the normal position.
                        lp.removeRule(RelativeLayout.BELOW);
                        chartView.setLayoutParams(lp);
                        mFloatingActionButton.setImageDrawable(DrawableUtils.getDrawable(DashboardActivity.this, R.drawable.ic_fullscreen_exit_24dp));
                        maximized = true;
                    } else {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chartView.getLayoutParams();
                        lp.addRule(RelativeLayout.BELOW, R.id.top_2);
                        chartView.setLayoutParams(lp);
                        mFloatingActionButton.setImageDrawable(DrawableUtils.getDrawable(DashboardActivity.this, R.drawable.ic_open_with_24dp));
                        maximized = false;
                    }
                } else {
                    if (!maximized) {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                        lp.removeRule(RelativeLayout.BELOW);
                        gridView.setLayoutParams(lp);
                        mFloatingActionButton.setImageDrawable(DrawableUtils.getDrawable(DashboardActivity.this, R.drawable.ic_fullscreen_exit_24dp));
                        maximized = true;
                    } else {
                        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gridView.getLayoutParams();
                        lp.addRule(RelativeLayout.BELOW, R.id.top_2);
                        gridView.setLayoutParams(lp);
                        mFloatingActionButton.setImageDrawable(DrawableUtils.getDrawable(DashboardActivity.this, R.drawable.ic_open_with_24dp));
                        maximized = false;
                    }
                }
            }
        });

        mViewFlipper = findViewById(R.id.dashboard_view_flipper);
        mPreferenceData = Manager.getInstance().getPreferenceData();
        // Starts the stored reports as an empty JSON array, so reading them before a fetch
        // finishes yields no rows rather than a parse error.
        mPreferenceData.setTempPaymentReports("[]");

        mListView = findViewById(R.id.dashboard_list);
        // The list shows emptyView whenever the adapter holds no rows, for example when the filter
        // matches nothing.
        mListView.setEmptyView(findViewById(R.id.emptyView));
        mDashboardListAdapter = new DashboardListAdapter(DashboardActivity.this, new ArrayList<JSONObject>());
        mListView.setAdapter(mDashboardListAdapter);

        mStartDateButton = findViewById(R.id.start_date_btn);
        mStartDateButton.setOnClickListener(this);
        // Both date buttons are marked selected from the start; their text is filled in near the
        // end of onCreate.
        mStartDateButton.setSelected(true);

        mEndDateButton = findViewById(R.id.end_date_btn);
        mEndDateButton.setOnClickListener(this);
        mEndDateButton.setSelected(true);

        mBackImageView = findViewById(R.id.back_action);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // For Arabic the back icon is replaced with a forward arrow to suit right-to-left layout;
        // the two calls differ only in whether a theme is passed, which the API level decides.
        if (Manager.getSelectedLanguage(DashboardActivity.this).equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1, getTheme()));
            } else {
                mBackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1));
            }
        }

        ImageView settingsAction = findViewById(R.id.setting_action);
        settingsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mMenu is null until onCreateOptionsMenu has run, so a tap before then does
                // nothing.
                if (mMenu != null) {
                    mMenu.performIdentifierAction(R.id.action_more, 0);
                }
            }
        });

        chartView = findViewById(R.id.chart_view);
        gridView = findViewById(R.id.grid_view);
        gridBtn = findViewById(R.id.grid_btn);
        chartBtn = findViewById(R.id.chart_btn);

        gridBtnTxt = findViewById(R.id.grid_btn_text);
        chartBtnTxt = findViewById(R.id.chart_btn_text);

        maximizeBtn = findViewById(R.id.maximize_btn);
        maximizeBtn.setOnClickListener(this);
        gridBtn.setOnClickListener(this);
        chartBtn.setOnClickListener(this);
        // The list tab is the initial view, in line with mIsGridViewEnabled starting true.
        chartView.setVisibility(View.INVISIBLE);

        chartTypeRadioGrp = findViewById(R.id.status_radio_grop);
        // A filter change redraws both views, so the hidden one is already current when the user
        // switches tabs.
        chartTypeRadioGrp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateBarChart();
                updateGridView();
            }
        });

        reportsSpinner = findViewById(R.id.reports_spinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(DashboardActivity.this,
                R.array.report_type, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource
                (android.R.layout.simple_spinner_dropdown_item);
        reportsSpinner.setAdapter(adapter);
        // Only the chart depends on the grouping; the list stays the same for every spinner
        // position.
        reportsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateBarChart();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mTotalAmountGrid = findViewById(R.id.footer_total_view_tv);
        mTotalAmountGrid.setText(getString(R.string.total) + " : " + "0.000" + " " + getString(R.string.KD));


        chart = findViewById(R.id.chart);
        // Pins the left axis at zero because all bar amounts are non-negative sums; the right axis
        // is hidden so values appear on one side only.
        chart.getAxisLeft().setAxisMinValue(0);
        chart.getAxisRight().setEnabled(false);

        XAxis xLabels = chart.getXAxis();
        xLabels.setPosition(XAxis.XAxisPosition.BOTTOM);
        MyMarkerView mv = new MyMarkerView(this, R.layout.custom_marker_view);
        chart.setMarkerView(mv);

        Date today = new Date();
        mToDateTime = new SimpleDateFormat("yyyy-MM-dd").format(today);
        mEndDateButton.setText(mToDateTime);
        // Default range is the last 30 days. The (long) cast makes the product 30 × 86,400,000 =
        // 2,592,000,000 ms, which is above the int limit of about 2.1 billion.
        Date oneMonthBftDate = new Date(today.getTime() - ((long) 1 * 24 * 3600 * 1000 * 30));
        mFromDateTime = new SimpleDateFormat("yyyy-MM-dd").format(oneMonthBftDate);
        mStartDateButton.setText(mFromDateTime);

        // Runs the first fetch with the default range.
        searchNow();
    }

    /**
     * Filters gridList by the checked Result button, refreshes the adapter, and shows the sum of
     * Amount as the footer total. The floating button is shown only when there is at least one row
     * to display.
     */
    private void updateGridView() {
        if (!mFromDateTime.isEmpty() && !mToDateTime.isEmpty()) {
            int selectedId = chartTypeRadioGrp.getCheckedRadioButtonId();
            List<JSONObject> jsonList = new ArrayList<>();
            try {
                if (selectedId == R.id.all_rd) {
                    // The "all" case uses gridList itself, not a copy.
                    jsonList = gridList;
                } else if (selectedId == R.id.captured_rd) {
                    for (JSONObject jsonObject : gridList) {
                        if (jsonObject.getString("Result").equals("CAPTURED")) {
                            jsonList.add(jsonObject);
                        }
                    }
                } else if (selectedId == R.id.not_captured_rd) {
                    for (JSONObject jsonObject : gridList) {
                        if (jsonObject.getString("Result").equals("NOT CAPTURED")) {
                            jsonList.add(jsonObject);
                        }
                    }
                }
                mDashboardListAdapter.refresh(jsonList);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Recomputed from the filtered list each time, so the footer matches what is shown.
            // For example, rows of 10 CAPTURED and 2.5 NOT CAPTURED give 12.500 under "all" and
            // 10.000 under captured.
            mTotalAmount = 0;
            for (int i = 0; i < jsonList.size(); i++) {
                JSONObject jsonObject = jsonList.get(i);
                // A blank or non-numeric Amount throws NumberFormatException here; when the call
                // comes from the fetch callback, that callback's catch handles it.
                mTotalAmount = mTotalAmount + Double.parseDouble(jsonObject.optString("Amount"));
            }
            if (!jsonList.isEmpty()) {
                mTotalAmountGrid.setText(getString(R.string.total) + " : " + df2.format(mTotalAmount) + getString(R.string.KD));
                mFloatingActionButton.setVisibility(View.VISIBLE);
            } else {
                mTotalAmountGrid.setText(getString(R.string.total) + " : " + "0.000" + getString(R.string.KD));
                mFloatingActionButton.setVisibility(View.GONE);
            }
            mDashboardListAdapter.refresh(jsonList);
        }
    }

    /**
     * Builds one stacked bar per bucket date from getDates. Each entry is [captured, not
     * captured], in the same order as the two colors and stack labels. It needs at least one
     * report row; otherwise the chart is cleared.
     */
    private void updateBarChart() {
        if (!mFromDateTime.isEmpty() && !mToDateTime.isEmpty() && reportArr.size() >= 1) {

            // Each returned date starts one bucket and also labels the x-axis, so bar i lines up
            // with label i.
            List<String> dateList = getDates(mFromDateTime, mToDateTime);
            ArrayList<BarEntry> valueSet = new ArrayList<>();

            for (int i = 0; i < dateList.size(); i++) {
                // Holds {captured, not captured} for the bucket, which BarEntry draws as one
                // stacked bar.
                float[] amntArr = getAmount(dateList.get(i));
                BarEntry barEntry = new BarEntry(amntArr, i);
                valueSet.add(barEntry);
            }

            BarDataSet barDataSet1 = new BarDataSet(valueSet, "Payment");
            barDataSet1.setColors(new int[]{Color.rgb(24, 214, 112), Color.rgb(255, 0, 60)});
            barDataSet1.setStackLabels(new String[]{"Captured", "Not Captured"});
            barDataSet1.setDrawValues(false);

            ArrayList<IBarDataSet> dataSets = new ArrayList<>();
            dataSets.add(barDataSet1);

            // The x labels are the bucket start dates themselves, in "yyyy-MM-dd" form.
            BarData data = new BarData(dateList, dataSets);

            chart.setData(data);
            chart.setDescription("");
            // Animates both axes for one second each time the data is rebuilt.
            chart.animateXY(1000, 1000);
        } else {
            chart.clear();
        }
    }

    /**
     * Sums amounts for one bucket of loopNo consecutive days starting at rdate1: 1 for daily, 7
     * for weekly, and for monthly the days of rdate1's month, 31 at most. Index 0 holds CAPTURED
     * and index 1 holds NOT CAPTURED. With one Result filter checked, only that index can be
     * non-zero.
     */
    private float[] getAmount(String rdate1) {
        float[] amntArr = {0, 0};
        String cahrtType;
        // Any checked id other than all_rd or captured_rd falls through to NOT CAPTURED.
        int selectedId = chartTypeRadioGrp.getCheckedRadioButtonId();
        if (selectedId == R.id.all_rd) {
            cahrtType = "all";
        } else if (selectedId == R.id.captured_rd) {
            cahrtType = "CAPTURED";
        } else {
            cahrtType = "NOT CAPTURED";
        }

        // Spinner position 0 is daily with a single day, 1 is weekly and 2 is monthly; these
        // positions must match getDates.
        int loopNo = 1;

        if (reportsSpinner.getSelectedItemPosition() == 1) {
            loopNo = 7;
        }

        if (reportsSpinner.getSelectedItemPosition() == 2) {
            loopNo = 31;
        }

        String rprtDate = rdate1;
        for (int i = 0; i < loopNo; i++) {
            if (i > 0) {
                // Steps one calendar day at a time, so month and year boundaries are handled by
                // Calendar, not by string arithmetic.
                rprtDate = getNextDate(rprtDate);
            }
            // A monthly bucket ends with its calendar month.
            if (loopNo == 31 && !rprtDate.startsWith(rdate1.substring(0, 8))) {
                break;
            }
            for (String[] strArr : reportArr) {
                // Only the date part of CreatedDate, the text before 'T', is compared with the
                // bucket day. Under "all" rows of both Result values pass, and the two checks
                // below route each amount to its index.
                if (strArr[0].substring(0, strArr[0].indexOf("T")).equals(rprtDate) && (strArr[2].equals(cahrtType) || cahrtType == "all")) {
                    if (strArr[2].equals("CAPTURED")) {
                        amntArr[0] += Float.valueOf(strArr[1]);
                    }
                    if (strArr[2].equals("NOT CAPTURED")) {
                        amntArr[1] += Float.valueOf(strArr[1]);
                    }
                }
            }
        }
        return amntArr;
    }

    // Find the date of the day after the given date
    private String getNextDate(String dateString) {

        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = df1.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);
        return df1.format(cal.getTime());
    }

    // Finding the dates between 2 dates
    private List<String> getDates(String dateString1, String dateString2) {
        ArrayList<String> dates = new ArrayList<>();
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");

        Date date1 = null;
        Date date2 = null;

        try {
            date1 = df1.parse(dateString1);
            date2 = df1.parse(dateString2);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        int loopNo = 1;

        if (reportsSpinner.getSelectedItemPosition() == 1) {
            loopNo = 7;
            // Weekly buckets start on the week's first day: DAY_OF_WEEK counts Sunday as 1, so a
            // Wednesday (4) moves back 3 days.
            cal1.add(Calendar.DATE, -(cal1.get(Calendar.DAY_OF_WEEK) - 1));
        }

        if (reportsSpinner.getSelectedItemPosition() == 2) {
            loopNo = 31;
            // Monthly buckets start on day 1: a from-date on day 13 moves back 12 days.
            cal1.add(Calendar.DATE, -(cal1.get(Calendar.DAY_OF_MONTH) - 1));
        }

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        // The loop runs while the cursor is not after the to-date. A daily range of 3 days
        // therefore gives 3 buckets, and a to-date that equals a bucket start still gets its
        // bucket.
        while (!cal1.after(cal2)) {
            // Zero-pads month and day by hand, so month 3 becomes "03" and day 10 stays "10"; this
            // matches the "yyyy-MM-dd" strings that getAmount compares against.
            String dt = String.valueOf(cal1.get(Calendar.YEAR)) + "-" + (cal1.get(Calendar.MONTH) + 1 > 9 ? "" : "0") + String.valueOf(cal1.get(Calendar.MONTH) + 1) + "-" + (cal1.get(Calendar.DAY_OF_MONTH) > 9 ? "" : "0") + String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
            dates.add(dt);
            if (loopNo == 31) {
                // Monthly steps add one calendar month and weekly or daily steps add 7 or 1 days,
                // so every bucket start stays on a boundary.
                cal1.add(Calendar.MONTH, 1);
            } else {
                cal1.add(Calendar.DATE, loopNo);
            }
        }

        return dates;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-syncs the flipper and the floating button with connectivity each time the screen
        // returns to the foreground.
        showNetworkStateChangeAlert(-1, new HttpConnectionHelper(sInstance).isNetworkAvailable());
    }

    /**
     * Validates the date range and then either clears the screen for a reversed range or starts
     * the payment-report request. On success, the callback rebuilds gridList and reportArr from
     * the stored reports.
     */
    private void searchNow() {
        String fromDate = mFromDateTime;
        String toDate = mToDateTime;
        try {
            if (fromDate.isEmpty()) {
                Toast.makeText(DashboardActivity.this, "Please select from date", Toast.LENGTH_SHORT).show();
            } else if (toDate.isEmpty()) {
                Toast.makeText(DashboardActivity.this, "Please select to date", Toast.LENGTH_SHORT).show();
            } else {

                Date d1 = new SimpleDateFormat("yyyy-MM-dd").parse(fromDate);
                Date d2 = new SimpleDateFormat("yyyy-MM-dd").parse(toDate);
                // The messenger ID comes from the stored user-details JSON; a missing key throws
                // JSONException, which the outer catch handles.
                JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
                String messengerId;

                if (userData.getString("ID") == null) {
                    messengerId = "";
                } else {
                    messengerId = userData.getString("ID");
                }

                // A from-date after the to-date is rejected. Both lists are emptied and both views
                // redrawn, the dates reset to their placeholder labels, and the filter buttons
                // disabled until a later fetch returns rows.
                if (d1.after(d2)) {
                    Toast.makeText(DashboardActivity.this, getString(R.string.valid_dateRange_alert), Toast.LENGTH_SHORT).show();
                    if (gridList != null) {
                        gridList.clear();
                    }
                    if (reportArr != null) {
                        reportArr.clear();
                    }
                    updateGridView();
                    updateBarChart();
                    // Clearing the dates after the redraw makes later calls to updateGridView and
                    // updateBarChart do nothing until both dates are picked again.
                    mFromDateTime = "";
                    mToDateTime = "";
                    mEndDateButton.setText(getString(R.string.to_date));
                    mStartDateButton.setText(getString(R.string.from_date));
                    for (int i = 0; i < chartTypeRadioGrp.getChildCount(); i++) {
                        chartTypeRadioGrp.getChildAt(i).setEnabled(false);
                    }
                } else {
                    new NWTransactionTask(DashboardActivity.this, Constants.T_GET_PAYMENT_REPORTS,
                            new Results() {
                                @Override
                                public void onResult(String message, boolean isSuccess) {
                                    if (isSuccess) {
                                        try {
                                            mTotalAmount = 0;
                                            // The reports are read from the stored temp value, not
                                            // from message; message is used only as the error text
                                            // when the request fails.
                                            final JSONArray jsonArray = new JSONArray(mPreferenceData.getTempPaymentReports());
                                            // New list objects replace the old ones, so the "all"
                                            // filter, which reuses gridList, always refers to the
                                            // latest results.
                                            reportArr = new ArrayList<>();
                                            gridList = new ArrayList<>();
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                                // contains, not equals, so both CAPTURED and NOT
                                                // CAPTURED rows are kept, along with any other
                                                // Result that includes that text.
                                                if (jsonObject.getString("Result").contains("CAPTURED")) {
                                                    mTotalAmount = mTotalAmount + Double.parseDouble(jsonObject.optString("Amount"));
                                                    reportArr.add(new String[]{jsonObject.optString("CreatedDate"), jsonObject.optString("Amount"),
                                                            jsonObject.optString("Result")});

                                                    gridList.add(jsonObject);
                                                }
                                            }

                                            updateGridView();
                                            updateBarChart();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The filter buttons are re-enabled only when the
                                                    // response had at least one entry, even if none of
                                                    // them was kept.
                                                    if (jsonArray.length() > 0) {
                                                        for (int i = 0; i < chartTypeRadioGrp.getChildCount(); i++) {
                                                            chartTypeRadioGrp.getChildAt(i).setEnabled(true);
                                                        }
                                                    }
                                                }
                                            });
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Toast.makeText(DashboardActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            },
                            "https://api.payments.example/api/GetPayments?MessangerID=" + messengerId + "&CustomerID=&startDate=" + fromDate + "T00:00:00Z&endDate=" + toDate + "T00:00:00Z",
                            true).execute();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a date picker for the from-date (selectedFor 0) or the to-date (any other value),
     * starting it on that field's current value. If the from-date is empty, the to-date is used as
     * the starting value instead.
     */
    private void dateUtils(final int selectedFor) {
        int year = 0, month = 0, day = 0;

        if (selectedFor == 0 && !mFromDateTime.isEmpty()) {
            String[] temp = mFromDateTime.split("-");
            year = Integer.parseInt(temp[0]);
            month = Integer.parseInt(temp[1]);
            day = Integer.parseInt(temp[2]);
        } else if (!mToDateTime.isEmpty()) {
            String[] temp = mToDateTime.split("-");
            year = Integer.parseInt(temp[0]);
            month = Integer.parseInt(temp[1]);
            day = Integer.parseInt(temp[2]);
        }

        Bundle bundle = new Bundle();
        if (year != 0) {
            bundle.putInt("YEAR", year);
            // Calendar months count from 0, so month 3 in the string is passed as 2. When year
            // stays 0 nothing is passed, and the picker's own default applies.
            bundle.putInt("MONTH", month - 1);
            bundle.putInt("DAY_OF_MONTH", day);
        }

        DatePickerFragment dialogFragment = DatePickerFragment.newInstance(
                new MessageInterface() {
                    @Override
                    public void sendMessage(String msg) {
                        if (selectedFor == 0) {
                            mStartDateButton.setText(msg);
                            mFromDateTime = msg;
                        } else {
                            mEndDateButton.setText(msg);
                            mToDateTime = msg;
                        }
                        // A new search runs only when both ends are set, which is the case after a
                        // reversed range has cleared them and the user has picked both again.
                        if (!mFromDateTime.isEmpty() && !mToDateTime.isEmpty()) {
                            searchNow();
                        }
                    }

                    @Override
                    public void sendError(String msg) {
                    }
                });
        dialogFragment.setArguments(bundle);
        dialogFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_date_btn:
                dateUtils(0);
                break;
            case R.id.end_date_btn:
                dateUtils(1);
                break;

            case R.id.grid_btn:
                // Switching tabs shows one view, hides the other, dims the active tab's label, and
                // rebuilds that view from the current data.
                mIsGridViewEnabled = true;
                chartView.setVisibility(View.INVISIBLE);
                gridView.setVisibility(View.VISIBLE);
                gridBtnTxt.setTextColor(getResources().getColor(R.color.gray_2));
                chartBtnTxt.setTextColor(getResources().getColor(R.color.white));
                updateGridView();
                break;

            case R.id.chart_btn:
                mIsGridViewEnabled = false;
                chartView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.INVISIBLE);
                gridBtnTxt.setTextColor(getResources().getColor(R.color.white));
                chartBtnTxt.setTextColor(getResources().getColor(R.color.gray_2));
                updateBarChart();
                break;

            case R.id.maximize_btn:
                // Same toggle as the floating button for the chart, but it changes this button's
                // background and not the floating button's icon. The shared maximized flag means
                // the two buttons can swap each other's state.
                if (!maximized) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chartView.getLayoutParams();
                    lp.removeRule(RelativeLayout.BELOW);
                    chartView.setLayoutParams(lp);
                    maximizeBtn.setBackground(DrawableUtils.getDrawable(this, R.drawable.minimize));
                    maximized = true;
                } else {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) chartView.getLayoutParams();
                    lp.addRule(RelativeLayout.BELOW, R.id.top_2);
                    chartView.setLayoutParams(lp);
                    maximizeBtn.setBackground(DrawableUtils.getDrawable(this, R.drawable.maximize));
                    maximized = false;
                }
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Hides the entry that would open this same screen; the menu is kept so the settings icon
        // can open action_more.
        menu.findItem(R.id.action_dashboard).setVisible(false);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_account) {
            Intent in = new Intent(DashboardActivity.this, MyAccountActivity.class);
            startActivity(in);
        } else if (id == R.id.action_dashboard) {
            Intent in = new Intent(DashboardActivity.this, DashboardActivity.class);
            startActivity(in);
        } else if (id == R.id.action_order) {
            Intent in = new Intent(DashboardActivity.this, OrdersActivity.class);
            startActivity(in);
        } else if (id == R.id.action_help) {
            Intent in = new Intent(DashboardActivity.this, FAQHelpActivity.class);
            startActivity(in);
        } else if (id == R.id.action_contact_us) {
            Intent in = new Intent(DashboardActivity.this, ContactUsActivity.class);
            startActivity(in);
        } else if (id == R.id.action_settings) {
            WindowsUtils.alertForLanguageChange(sInstance);
        } else if (id == R.id.action_logout) {
            logout();
        }
        // The super call runs for every item, including home after finish().
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        // Stored preferences are cleared before the login screen starts. The flags start it in a
        // new task and clear the existing one, so Back cannot return to screens that belong to the
        // user who logged out.
        mPreferenceData.clearData();
        Intent in = new Intent(this, LoginActivity.class);
        in.putExtra("logout", "YES");
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }

}
