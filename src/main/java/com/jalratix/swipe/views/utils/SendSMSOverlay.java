/*
 * Bottom sheet that sends a payment receipt by SMS. getInstance stores the payment JSON in the
 * arguments. setupDialog builds the view, loads country names, dialing codes and flag ids from
 * resources as lists that share indexes, and wires the buttons. The user picks a country, which
 * sets the dialing code and the number length limit, then types a number; the send button checks
 * it and calls getThanksMessage with the stored PaymentID. The first success turns the button into
 * a resend button, and a resend that succeeds closes the sheet, as do the cancel icon and swiping
 * the sheet hidden.
 */
package com.jalratix.swipe.views.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.R;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SendSMSOverlay extends BottomSheetDialogFragment {
    /**
     * Points at the most recently constructed sheet; getInstance relies on this to reach the
     * instance it has just created.
     */
    private static SendSMSOverlay sInstance;
    private String mNumberEntered = "";
    private TextView mCountryNameButton;
    private Button mSMSButton;
    private EditText mMobileNumberEditText;
    /**
     * Parallel lists: entry i of the names, codes, ISO codes and flags all describe the same
     * country, which showCountryOptions depends on.
     */
    private List<String> mCountryNameList = new ArrayList<>();
    private List<String> mCountryCodeList = new ArrayList<>();
    private List<String> mCountryISOCodeList = new ArrayList<>();
    private List<Integer> mCountryFlagList = new ArrayList<>();
    /**
     * Dialing code sent with the request; it also sets the digit limit in setNumberLimit and the
     * length check on send.
     */
    private String mSelectedCountryCode = "";
    JSONObject jsonObject;

    public static SendSMSOverlay getInstance(JSONObject jsonObject) {
        SendSMSOverlay sendSMSOverlayBottomSheet = new SendSMSOverlay();
        sInstance.jsonObject = jsonObject;
        // Kept in the arguments too, so that a sheet that the system restores still has it.
        Bundle args = new Bundle();
        args.putString("payment", jsonObject.toString());
        sendSMSOverlayBottomSheet.setArguments(args);
        return sendSMSOverlayBottomSheet;
    }


    public SendSMSOverlay() {
        sInstance = this;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View contentView = View.inflate(getContext(), R.layout.send_sms_layout_new, null);
        dialog.setContentView(contentView);

        mCountryNameList = Arrays.asList(getResources().getStringArray(R.array.Country_names));
        mCountryCodeList = Arrays.asList(getResources().getStringArray(R.array.CountryCodes));
        mCountryISOCodeList = Arrays.asList(getResources().getStringArray(R.array.Countrys));

        TypedArray flagsArray = getResources().obtainTypedArray(R.array.Country_flags);
        // An entry in the flag array that is not a resource yields 0.
        for (int i = 0; i < flagsArray.length(); i++) {
            int id = flagsArray.getResourceId(i, 0);
            mCountryFlagList.add(id);
        }
        // A TypedArray must be recycled once its values have been read.
        flagsArray.recycle();

        // The parent of the inflated view is the sheet container inside a CoordinatorLayout. If
        // its behaviour is a BottomSheetBehavior, the callback lets a swipe to hidden dismiss the
        // fragment.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            ((BottomSheetBehavior) behavior).setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }

        ImageView cancelBTN = contentView.findViewById(R.id.cancel_window_iv);
        cancelBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mCountryNameButton = contentView.findViewById(R.id.country_names_helper_btn);
        // Starts with this code, which falls under the 8-digit limit in setNumberLimit.
        mSelectedCountryCode = "965";
        mCountryNameButton.setSelected(true);
        mCountryNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCountryOptions();
            }
        });
        mMobileNumberEditText = contentView.findViewById(R.id.input_mobile_number);
        // Focusing the number field and asking for a visible soft input opens the keyboard as the
        // sheet appears.
        mMobileNumberEditText.requestFocus();
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        setNumberLimit();
        mSMSButton = contentView.findViewById(R.id.sms_btn);
        mSMSButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileNumber = mMobileNumberEditText.getText().toString().trim();
                // Checks run in order: empty input, then all zeros such as "000" (the field is
                // cleared), then length: at least 10 digits for code "91" and at least 8 for any
                // other code.
                if (mobileNumber.isEmpty()) {
                    Toast.makeText(getActivity(), getString(R.string.client_number_empty_alert), Toast.LENGTH_SHORT).show();
                } else if (Long.parseLong(mobileNumber) == 0) {
                    mMobileNumberEditText.setText("");
                    Toast.makeText(getActivity(), getString(R.string.number_empty_alert), Toast.LENGTH_SHORT).show();
                } else if (mSelectedCountryCode.equals("91") && mobileNumber.length() < 10) {
                    Toast.makeText(getActivity(), getString(R.string.number_ind_validate_message), Toast.LENGTH_SHORT).show();
                } else if (!mSelectedCountryCode.equals("91") && mobileNumber.length() < 8) {
                    Toast.makeText(getActivity(), getString(R.string.number_others_validate_message), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // The payment is read again from the arguments, so a sheet that the system
                        // restored still has it here.
                        jsonObject = new JSONObject(getArguments().getString("payment"));
                        // The button's label picks the endpoint: once a first send has succeeded
                        // it reads as resend and the Resend endpoint is called; otherwise the
                        // first-send endpoint is called.
                        if (mSMSButton.getText().toString().equals(getResources().getString(R.string.resend_receipt))) {
                            getThanksMessage("https://api.payments.example/api/Resend?phonenumber=",
                                    jsonObject.getString("PaymentID"),mobileNumber,
                                    mSelectedCountryCode);
                        } else {
                            getThanksMessage("https://api.payments.example/api/GetThanksSMS?phonenumber=",
                                    jsonObject.getString("PaymentID"),mobileNumber,
                                    mSelectedCountryCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    private void setNumberLimit() {
        // Replaces any earlier filter, so switching country changes the limit: 10 characters for
        // "91", 8 otherwise.
        if (mSelectedCountryCode.equals("91")) {
            mMobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        } else {
            mMobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        }
    }

    /*OnCountry Flag Button clicked*/
    private void showCountryOptions() {

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());

        // List rows follow the order of mCountryNameList, so the clicked position also indexes the
        // code and flag lists.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                R.layout.layout_dialog_list_item);
        for (int i = 0; i < mCountryNameList.size(); i++) {
            arrayAdapter.add(mCountryNameList.get(i));
        }

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        mCountryNameButton.setText(strName);
                        mSelectedCountryCode = mCountryCodeList.get(which);
                        // The flag index comes from indexOf on the code, so if two countries
                        // shared a code, the flag of the first one would show.
                        mCountryNameButton.setCompoundDrawablesWithIntrinsicBounds(mCountryFlagList.get(mCountryCodeList.indexOf(mSelectedCountryCode)), 0, 0, 0);
                        setNumberLimit();
                    }
                });
        builderSingle.show();
    }


    public void getThanksMessage(String url, String paymentID, String mobileNumber, String countryCode) {
        // The request URL is the base followed by the number, "&countryCode=" with the code, and
        // "&paymentID=" with the id. The Results callback receives the response text and a success
        // flag.
        NWTransactionTask nwTask = new NWTransactionTask(getActivity(), Constants.T_GET_THANKS_SMS, new Results() {
            @Override
            public void onResult(String result, boolean isSuccess) {
                if (isSuccess) {
                    // A first success only relabels the button so the receipt can be sent again; a
                    // success while the button reads as resend closes the sheet. On failure the
                    // response text itself is shown in the toast.
                    if (mSMSButton.getText().toString().equals(getResources().getString(R.string.send_receipt))) {
                        mSMSButton.setText(getResources().getString(R.string.resend_receipt));
                    } else {
                        dismiss();
                    }

                    Toast.makeText(getActivity(), getResources().getString(R.string.receipt_sent_success), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(),
                            result, Toast.LENGTH_SHORT).show();
                }
            }
        }, url + mobileNumber + "&countryCode=" + countryCode + "&paymentID=" + paymentID, true);
        nwTask.execute();
    }

    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            // Dismissing on STATE_HIDDEN removes the fragment when the sheet is swiped away,
            // instead of leaving it with a hidden view.
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };
}
