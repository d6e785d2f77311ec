/*
 * Shows the signed-in user's past payments as a paged list and opens the details of a tapped
 * payment. onCreate wires the views and ends by calling getOrders, which fetches the whole list
 * over the network into mOrderJsonArray. Rows are then copied into mOrderJsonObjects, the list the
 * adapter shows, a batch at a time, first by the fetch callback and then by the load-more control.
 * mListCount and mNeedToDisplay carry the paging position and the "more remain" flag between those
 * two steps. The static sInstance lets sendSMS reach the current activity.
 */
package com.jalratix.swipe;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.adapter.OrderListAdapter;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.parser.PaymentParse;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.SendSMSOverlay;
import com.jalratix.swipe.views.utils.WindowsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrdersActivity extends AppCompatActivity {

    private ListView mListView;
    private List<JSONObject> mOrderJsonObjects = new ArrayList<>();;
    private OrderListAdapter mOrderListAdapter;
    private PreferenceData mPreferenceData;
    private String mNumberEntered = "";
    private EditText mMobileNumberEditText;
    private TextView mCountryNameButton;
    Dialog dialog;
    private List<String> mCountryNameList = new ArrayList<>();
    private List<String> mCountryCodeList = new ArrayList<>();
    private List<String> mCountryISOCodeList = new ArrayList<>();
    private List<Integer> mCountryFlagList = new ArrayList<>();
    private String mSelectedCountryCode = "";
    private TextView mLoadMoreTextView;
    /**
     * Index of the next row of mOrderJsonArray not yet copied into the shown list.
     */
    private int mListCount = 0;
    /**
     * Holds every row returned by the fetch, while mOrderJsonObjects holds only the rows shown so
     * far.
     */
    private JSONArray mOrderJsonArray = new JSONArray();
    /**
     * Set when a batch stopped early, so the load-more control may appear once the list is
     * scrolled to its end.
     */
    private boolean mNeedToDisplay = false;
    private Menu mMenu;

    /**
     * Assigned in onCreate, so it refers to the most recently created instance and stays null
     * until one exists.
     */
    private static OrdersActivity sInstance;

    /**
     * Depends on sInstance, so calling it before any onCreate has run ends in a
     * NullPointerException.
     */
    public static void sendSMS(JSONObject jsonObject) {
        sInstance.showDialogForSMS(jsonObject);
    }

    private void showDialogForSMS(JSONObject jsonObject) {
        // The bottom sheet gets the row's JSON and is shown through this activity's fragment
        // manager.
        BottomSheetDialogFragment bottomSheetDialogFragment = SendSMSOverlay.getInstance(jsonObject);
        bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Set before the listeners are wired so that static callers and the settings menu branch
        // can reach this instance.
        sInstance = this;
        mPreferenceData = Manager.getInstance().getPreferenceData();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ImageView settingsAction = findViewById(R.id.setting_action);
        // Forwards the toolbar icon to the menu item action_more. mMenu is null until
        // onCreateOptionsMenu runs, so earlier taps do nothing.
        settingsAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mMenu != null)
                    mMenu.performIdentifierAction(R.id.action_more, 0);
            }
        });

        // Country names, dialling codes, ISO codes and flag ids are read from four resource arrays
        // in the same way.
        mCountryNameList = Arrays.asList(getResources().getStringArray(R.array.Country_names));
        mCountryCodeList = Arrays.asList(getResources().getStringArray(R.array.CountryCodes));
        mCountryISOCodeList = Arrays.asList(getResources().getStringArray(R.array.Countrys));
        // Flag drawables come from a typed array of resource ids. A missing entry yields 0, and
        // the array is recycled once it has been read.
        TypedArray flags = getResources().obtainTypedArray(R.array.Country_flags);
        for (int i = 0; i < flags.length(); i++) {
            mCountryFlagList.add(flags.getResourceId(i, 0));
        }
        flags.recycle();

        ImageView backButton = findViewById(android.R.id.home);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 finish();
            }
        });

        // For the "ar" language the back icon is replaced with the forward-arrow drawable. The
        // theme-taking getDrawable overload exists only from Lollipop on.
        if(Manager.getSelectedLanguage(this).equals("ar")){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1,getTheme()));
            else
                backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1));
        }



        mListView = findViewById(R.id.order_list);
        // The empty-view text is shown by the ListView whenever the adapter has no rows, including
        // before the fetch returns.
        mListView.setEmptyView(findViewById(R.id.empty_view_tv));
        mOrderListAdapter = new OrderListAdapter(this, mOrderJsonObjects);
        mListView.setAdapter(mOrderListAdapter);

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The load-more control stays hidden while the list moves and is only considered
                // once scrolling settles.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Header and footer counts are removed from the last visible position before
                    // it is compared with the final adapter index. With 11 rows and no headers,
                    // last position 10 gives 10 >= 10, so the end has been reached.
                    if (mListView.getLastVisiblePosition() - mListView.getHeaderViewsCount() -
                            mListView.getFooterViewsCount() >= mOrderListAdapter.getCount() - 1) {

                        if (mNeedToDisplay) {
                            mLoadMoreTextView.setVisibility(View.VISIBLE);
                        } else {
                            mLoadMoreTextView.setVisibility(View.GONE);
                        }

                    } else {
                        mLoadMoreTextView.setVisibility(View.GONE);
                    }
                } else {
                    mLoadMoreTextView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is cast to JSONObject, so this relies on the adapter returning the row
                // JSON for each position.
                JSONObject selectedJson = (JSONObject) adapterView.getItemAtPosition(i);

                JSONObject paymentInfoJsonObject = null;
                try {
                    // The server's field names are renamed to the keys the payment-details screen
                    // expects. If any field is missing, getString throws, the catch below only
                    // logs it, and nothing opens.
                    paymentInfoJsonObject = new JSONObject();
                    paymentInfoJsonObject.put("OrderID", selectedJson
                            .getString("OrderID"));
                    paymentInfoJsonObject.put("paymentID", selectedJson
                            .getString("PaymentID"));
                    paymentInfoJsonObject.put("result", selectedJson.getString("Result"));
                    paymentInfoJsonObject.put("postdate", selectedJson.getString("CreatedDate"));
                    paymentInfoJsonObject.put("tranid", selectedJson.getString("TranID"));
                    paymentInfoJsonObject.put("auth", selectedJson.getString("Auth"));
                    paymentInfoJsonObject.put("refr", selectedJson.getString("Ref"));
                    paymentInfoJsonObject.put("trackid", selectedJson.getString("TrackID"));
                    paymentInfoJsonObject.put("amount",selectedJson.getString("Amount"));

                    // The mapped info is stored before PaymentActivity starts, and the
                    // INTENT_FROM_ORDER extra makes that activity show details instead of taking a
                    // payment.
                    PaymentParse.saveTempKentPaymentStatusInfo(paymentInfoJsonObject);
                    Intent in = new Intent(OrdersActivity.this, PaymentActivity.class);
                    in.putExtra("INTENT_FROM_ORDER", true);
                    startActivity(in);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
        mLoadMoreTextView = findViewById(R.id.load_more_tv);
        // Hidden until a scroll settles at the list end with more rows pending.
        mLoadMoreTextView.setVisibility(View.GONE);
        mLoadMoreTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mLoadMoreTextView.setVisibility(View.GONE);
                try {
                    // Copies from mListCount on and stops after the row at mListCount + 10. From
                    // mListCount 11 it adds rows 11 to 21, then sets mListCount to 22 and raises
                    // the flag. If the array runs out first, the flag ends false and the control
                    // stays hidden.
                    for (int i = mListCount; i < mOrderJsonArray.length(); i++) {
                        mOrderJsonObjects.add(mOrderJsonArray.getJSONObject(i));
                        mNeedToDisplay = false;
                        if (i == (mListCount + 10)) {
                            mListCount = i + 1;
                            mNeedToDisplay = true;
                            break;

                        }
                    }
                    mOrderListAdapter.refresh(mOrderJsonObjects);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The fetch runs last, after the adapter and load-more view exist, because its callback
        // uses both.
        getOrders();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        MenuItem item = menu.findItem(R.id.action_order);
        // Hides the entry that would open this same screen.
        item.setVisible(false);
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_account) {
            Intent in = new Intent(this, MyAccountActivity.class);
            startActivity(in);
        } else if (id == R.id.action_dashboard) {
            Intent in = new Intent(this, DashboardActivity.class);
            startActivity(in);
        } else if (id == R.id.action_order) {
            Intent in = new Intent(this, OrdersActivity.class);
            startActivity(in);
        } else if (id == R.id.action_help) {
            Intent in = new Intent(this, FAQHelpActivity.class);
            startActivity(in);
        } else if (id == R.id.action_contact_us) {
            Intent in = new Intent(this, ContactUsActivity.class);
            startActivity(in);
        } else if (id == R.id.action_settings) {
            // sInstance is this activity once onCreate has run.
            WindowsUtils.alertForLanguageChange(sInstance);
        } else if (id == R.id.action_logout) {
            logout();
        }
        // Each branch also falls through to the superclass handler, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void logout() {
        // Stored preferences are cleared before the login screen opens. The flags clear the back
        // stack so earlier screens cannot be returned to.
        mPreferenceData.clearData();
        Intent in = new Intent(this, LoginActivity.class);
        in.putExtra("logout", "YES");
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }


    /**
     * The user id is read from the saved user-details JSON. If that JSON does not parse or has no
     * "ID", the exception is logged and no request is made.
     */
    private void getOrders() {
        try {
            JSONObject userData = new JSONObject(Manager.getInstance().getPreferenceData()
                    .getUserDetails());
            new NWTransactionTask(this, Constants.T_GET_ORDERS_LIST,
                    new Results() {
                        @Override
                        public void onResult(String message, boolean isSuccess) {
                            if (isSuccess) {
                                try {
                                    // The callback replaces mOrderJsonArray with the parsed
                                    // response before copying the first batch.
                                    mOrderJsonArray = new JSONArray(message);
                                    for (int i = 0; i < mOrderJsonArray.length(); i++) {
                                        mOrderJsonObjects.add(mOrderJsonArray.getJSONObject(i));
                                        mNeedToDisplay = false;

                                        // The first batch starts at mListCount 0 and takes rows 0
                                        // to 10. At index 10 it sets mListCount to 11 and raises
                                        // the flag. A response of 10 or fewer rows is shown in
                                        // full with the flag false.
                                        if (i == (mListCount + 10)) {
                                            mListCount = i + 1;
                                            mNeedToDisplay = true;
                                            break;

                                        }


                                    }

                                    mOrderListAdapter.refresh(mOrderJsonObjects);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // On failure the callback message is shown as a toast and the list
                                // is left unchanged.
                                Toast.makeText(OrdersActivity.this, message, Toast.LENGTH_SHORT).show();
                            }

                        }

                    }, "https://api.payments.example/api//GetPayments?MessangerID=" + userData.getString("ID"),
                    true).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests the thank-you SMS for a payment. The number and country code are URL-encoded, while
     * paymentID is appended as given.
     */
    public void getThanksMessage(final String paymentID, String number, String countryCode) {

        new NWTransactionTask(OrdersActivity.this, Constants.T_GET_THANKS_SMS,
                new Results() {
                    @Override
                    public void onResult(String message, boolean isSuccess) {
                        if (isSuccess) {

                            // dialog is only dismissed if it has been assigned and is showing.
                            // Otherwise a successful response changes nothing visible.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                        } else {
                            Toast.makeText(OrdersActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    }

                }, "https://api.payments.example/api/GetThanksSMS" + "?" + "phonenumber=" + Uri.encode(number) + "&" +
                "countryCode=" + Uri.encode(countryCode) + "&" + "paymentID=" + paymentID + ""
                , true).execute();

    }


}
