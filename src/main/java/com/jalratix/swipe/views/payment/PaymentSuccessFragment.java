/*
 * Shows the outcome of a payment from a JSON status string kept in preference data, and lets the
 * user leave the screen or ask for a thanks SMS. onAttach loads the preference data and the two
 * country resource arrays, clears the manager's in-progress flag, and stores itself in sInstance
 * so the static getters can read the order and payment IDs on screen. onCreateView binds the views
 * and fills them from the JSON, showing "N/A" where a value reads as the text "null". The SMS
 * request builds a query with encoded number, country code and payment ID, and a counter of
 * successful sends disables the send button once it passes two.
 */
package com.jalratix.swipe.views.payment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.OrdersActivity;
import com.jalratix.swipe.PaymentActivity;
import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.DrawableUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentSuccessFragment extends Fragment {
    /**
     * Overwritten in onAttach by each newly attached instance; the static getters read views
     * through it, so a fragment must have been attached before they are called.
     */
    public static PaymentSuccessFragment sInstance;
    /**
     * Refreshed from the stored response's "PaymentID" on every SMS request; keeps its previous
     * value, initially empty, when that JSON cannot be read.
     */
    String tempPaymentID = "";
    private TextView mPaymentIdTextView;
    private TextView mOrderDateTextView;
    private TextView mReferenceIDTextView;
    private TextView mAmountTextView;
    private ImageView mTopImageView;
    private TextView mTrackIDTextView;
    private TextView mTransactionIDTextView;
    private TextView mPaymentStatusTextView;
    private PreferenceData mPreferenceData;
    private Button mDoneMessageButton;
    private Button mSendMessageButton;
    /**
     * Rises only on a successful SMS request; after the third success (value 3) the button is
     * disabled and later calls stop before starting a request.
     */
    private int mSMSSentCounter = 0;
    /**
     * Written by the country picker and used as the country code only for numbers without a
     * "code:" prefix; holds whatever was last picked.
     */
    private String mSelectedCountryCode = "";
    /**
     * Always three decimals, e.g. an amount of "12.5" is shown as "12.500" before the currency
     * label is appended.
     */
    private static DecimalFormat df2 = new DecimalFormat("0.000");

    /**
     * Parallel lists: position i in the names list belongs to position i in the codes list, which
     * is how a tapped dialog row becomes a code; both are replaced from resource arrays in
     * onAttach.
     */
    private List<String> mCountryNameList = new ArrayList<>();
    private List<String> mCountryCodeList = new ArrayList<>();

    /**
     * Get the order id shown on screen
     */
    public static String getOrderID() {
        // Returns empty text while the view is not yet bound; otherwise the value onCreateView
        // wrote, i.e. OrderID, refr or "N/A".
        return sInstance.mReferenceIDTextView == null ? "" : sInstance.mReferenceIDTextView.getText().toString();
    }

    /**
     * Get the payment id shown on screen
     */
    public static String getPaymentID() {
        return sInstance.mPaymentIdTextView == null ? "" : sInstance.mPaymentIdTextView.getText().toString();
    }

    /**
     * Shows a custom dialog for option selection
     */
    private void showCountryOptions() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        // Rows are added in list order so the tapped position "which" indexes mCountryCodeList
        // directly, relying on both resource arrays having the same length and order.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_dialog_list_item);
        for (int i = 0; i < mCountryNameList.size(); i++) {
            arrayAdapter.add(mCountryNameList.get(i));
        }
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking a row only records the code; no request is sent from here.
                        mSelectedCountryCode = mCountryCodeList.get(which);
                    }
                });
        builderSingle.show();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPreferenceData = Manager.getInstance().getPreferenceData();
        mCountryNameList = Arrays.asList(getResources().getStringArray(R.array.Country_names));
        mCountryCodeList = Arrays.asList(getResources().getStringArray(R.array.CountryCodes));
        // Cleared as soon as the result screen attaches, since the payment has finished by the
        // time this fragment is shown.
        Manager.getInstance().mIsPaymentInProgress = false;
        sInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_success, container, false);
        mTopImageView = view.findViewById(R.id.payment_success_thanks_top_image);
        mPaymentIdTextView = view.findViewById(R.id.payment_id_tv);
        mOrderDateTextView = view.findViewById(R.id.order_date_tv);
        mPaymentStatusTextView = view.findViewById(R.id.payment_success_thanks_txt_1);
        mPaymentStatusTextView.setSelected(true);
        mTransactionIDTextView = view.findViewById(R.id.transaction_id_tv);
        mTransactionIDTextView.setSelected(true);
        mReferenceIDTextView = view.findViewById(R.id.orderNo_tv);
        mReferenceIDTextView.setSelected(true);
        mTrackIDTextView = view.findViewById(R.id.track_id_tv);
        mTrackIDTextView.setSelected(true);
        mAmountTextView = view.findViewById(R.id.amount_1_tv);
        mAmountTextView.setSelected(true);
        try {
            // getString throws JSONException for any missing key (paymentID, result, tranid,
            // trackid, amount, and refr when OrderID is absent); the catch below then leaves every
            // later view as it was.
            JSONObject jsonObject = new JSONObject(mPreferenceData.getTempPaymentStatus());

            String postDate;
            if (jsonObject.has("postdate")) {
                postDate = jsonObject.getString("postdate");
            } else {
                postDate = "";
            }
            Calendar now = Calendar.getInstance();
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat displayFormat = new SimpleDateFormat("d MMM yyyy, hh:mm aaa");
            String displayDate = "";
            // A missing or empty postdate shows the current time; a postdate that fails to parse
            // leaves the date text empty. The input form is yyyy-MM-dd'T'HH:mm:ss and the output
            // is day, short month, year and 12-hour time with an AM/PM marker.
            if (postDate != null && !postDate.isEmpty()) {
                try {
                    Date date = inputFormat.parse(postDate);
                    displayDate = displayFormat.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                displayDate = displayFormat.format(now.getTime());
            }

            mOrderDateTextView.setText(displayDate);
            mPaymentIdTextView.setText(jsonObject.getString("paymentID").equalsIgnoreCase("null") ? "N/A" : jsonObject.getString("paymentID"));
            String result = jsonObject.getString("result");
            // Only these three exact, case-sensitive codes are swapped for localized text; any
            // other result is shown as received.
            if ("CAPTURED".equals(result)) {
                result = getString(R.string.CAPTURED);
            } else if ("NOT CAPTURED".equals(result)) {
                result = getString(R.string.NOT_CAPTURED);
            } else if ("TIME OUT".equals(result)) {
                result = getString(R.string.TIME_OUT);
            }
            mPaymentStatusTextView.setText(result);
            mTransactionIDTextView.setText(jsonObject.getString("tranid").equalsIgnoreCase("null") ? "N/A" : jsonObject.getString("tranid"));
            // OrderID, when present, is shown as is, without the "null" to "N/A" check used for
            // refr.
            if (jsonObject.has("OrderID")) {
                mReferenceIDTextView.setText(jsonObject.getString("OrderID"));
            } else {
                mReferenceIDTextView.setText(jsonObject.getString("refr").equalsIgnoreCase("null") ? "N/A" : jsonObject.getString("refr"));
            }
            mTrackIDTextView.setText(jsonObject.getString("trackid").equalsIgnoreCase("null") ? "N/A" : jsonObject.getString("trackid"));
            // The amount string is parsed as a double, so "5" is displayed as "5.000" followed by
            // the KD label.
            mAmountTextView.setText(df2.format(Double.parseDouble(jsonObject.getString("amount"))) + getString(R.string.KD));
            // The colour and icon choice compares the raw result ignoring case, so "captured" is
            // green here although the label above keeps it unchanged.
            if ("CAPTURED".equalsIgnoreCase(jsonObject.getString("result"))) {
                mTopImageView.setImageDrawable(getResources().getDrawable(R.drawable.transaction_successfull_icon));
                mPaymentStatusTextView.setTextColor(getResources().getColor(R.color.colorGreen));
            } else {
                mPaymentStatusTextView.setTextColor(getResources().getColor(R.color.red));
                mTopImageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_paymnet_cancel));
            }
        } catch (JSONException e) {
            e.printStackTrace();

        }

        mSendMessageButton = view.findViewById(R.id.send_message_btn);
        mDoneMessageButton = view.findViewById(R.id.done_btn);
        // The send button starts with the enabled background; the disabled one is set only by the
        // counter checks in getThanksMessage.
        mSendMessageButton.setBackground(DrawableUtils.getDrawable(getActivity(), R.drawable.default_rounded_btn_bg));
        mDoneMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done clears the in-progress flag and the stored customer number, opens the
                // orders list unless the activity was started with the INTENT_FROM_ORDER extra,
                // and finishes the activity in both cases.
                Manager.getInstance().mIsPaymentInProgress = false;
                mPreferenceData.setTempCustomerNumber("");
                if (!getActivity().getIntent().hasExtra("INTENT_FROM_ORDER")) {
                    Intent in = new Intent(getActivity(), OrdersActivity.class);
                    startActivity(in);
                }
                getActivity().finish();
            }
        });
        PaymentActivity.showMenu();
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Request the thanks SMS (or a resend when requestType is 2)
     *
     * @param number      phone number, optionally as "countryCode:number"
     * @param requestType 2 for resend, otherwise first send
     */
    private void getThanksMessage(String number, int requestType) {
        String urlString = "https://api.payments.example/api/GetThanksSMS?phonenumber=";
        // Any requestType other than 2 uses the first-send endpoint.
        if (requestType == 2) {
            urlString = "https://api.payments.example/api/Resend?phonenumber=";
        }

        try {
            tempPaymentID = new JSONObject(mPreferenceData.getTempKentURLResponse()).getString("PaymentID");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // A prefixed number such as "965:12345678" splits into countryCode "965" and mobileNumber
        // "12345678"; parts after a second colon are ignored.
        if (number.contains(":")) {
            String countryCode = number.split(":")[0];
            String mobileNumber = number.split(":")[1];

            // Checked before sending so no request is started once three sends have succeeded;
            // only the button state is updated.
            if (mSMSSentCounter > 2) {
                mSendMessageButton.setEnabled(false);
                mSendMessageButton.setBackground(DrawableUtils.getDrawable(getActivity(), R.drawable.default_rounded__disableed_btn_bg));
            } else {
                new NWTransactionTask(getActivity(), Constants.T_GET_THANKS_SMS, new Results() {
                    @Override
                    public void onResult(String message, boolean isSuccess) {
                        if (isSuccess) {
                            // Failures show the returned message as a toast and do not count
                            // toward the limit.
                            mSMSSentCounter = mSMSSentCounter + 1;
                            if (mSMSSentCounter > 2) {
                                mSendMessageButton.setEnabled(false);
                                mSendMessageButton.setBackground(DrawableUtils.getDrawable(getActivity(), R.drawable.default_rounded__disableed_btn_bg));
                            }
                        } else {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, urlString + encodeQueryValue(mobileNumber) + "&countryCode=" + encodeQueryValue(countryCode) + "&paymentID=" + encodeQueryValue(tempPaymentID), true).execute();
            }
        } else {


            // Without a prefix the country code comes from mSelectedCountryCode as it stands at
            // call time.
            if (mSMSSentCounter > 2) {
                mSendMessageButton.setEnabled(false);
                mSendMessageButton.setBackground(DrawableUtils.getDrawable(getActivity(), R.drawable.default_rounded__disableed_btn_bg));

            } else {


                new NWTransactionTask(getActivity(), Constants.T_GET_THANKS_SMS, new Results() {
                    @Override
                    public void onResult(String message, boolean isSuccess) {
                        if (isSuccess) {
                            mSMSSentCounter = mSMSSentCounter + 1;
                            if (mSMSSentCounter > 2) {
                                mSendMessageButton.setEnabled(false);
                                mSendMessageButton.setBackground(DrawableUtils.getDrawable(getActivity(), R.drawable.default_rounded__disableed_btn_bg));
                            }
                        } else {
                            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                }, urlString + encodeQueryValue(number) + "&countryCode=" + encodeQueryValue(mSelectedCountryCode) + "&paymentID=" + encodeQueryValue(tempPaymentID), true).execute();
            }

        }
    }

    /**
     * String.valueOf turns a null argument into the text "null" before encoding; values are
     * form-encoded, so "+965" becomes "%2B965" and spaces become "+". UTF-8 is a charset every
     * Java platform must support, so the checked exception is rethrown unchecked.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
