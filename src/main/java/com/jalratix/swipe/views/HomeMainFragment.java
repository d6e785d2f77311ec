/*
 * Home screen where the user enters a country code and mobile number and picks a payment mode. The
 * number is validated, then handed to the host activity through PaynowClickedListener as
 * "code:number", with true for the QR button and false for the amount button. The country code
 * starts from TelephonyUtils, can be changed through a dialog, and sets the field's length limit.
 * The stored user-details JSON supplies the logo and display name. The static updateUI refills the
 * number field from preferences through the last created instance, so it has no effect until
 * onCreateView has bound the views.
 */
package com.jalratix.swipe.views;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.jalratix.swipe.HomeActivity;
import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.i.PaynowClickedListener;
import com.jalratix.swipe.utils.TelephonyUtils;
import com.jalratix.swipe.views.utils.WindowsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeMainFragment extends Fragment {
    private PreferenceData mPreferenceData;
    private RelativeLayout mImageHolderRelativeLayout,mPaymentOptionRelativeLayout,mAccountImageHolderRelativeLayout;
    private LinearLayout mHomPanelLinearLayout;
    private ImageView mAccountImageView,mBackFromPaymentOptionImageView;
    private TextView mNameTextView, mCountryNameButton,mCountryCodeTextView;
    /**
     * Set in onCreate to the most recently created fragment; it gives the static updateUI access
     * to that fragment's views and preferences.
     */
    private static HomeMainFragment sInstance;
    private Button mQRCodeEnterButton,mEnterAmountButton;
    private EditText mMobileNumberEditText;
    private PaynowClickedListener mPaynowClickedListener;
    private JSONObject mUserDetailsJsonObject;
    /**
     * This list and the code list below are parallel: index i of the name list and index i of the
     * code list describe the same country, and both the dialog and the prefill depend on that
     * alignment.
     */
    private List<String> mCountryNameList = new ArrayList<>();
    private List<String> mCountryCodeList = new ArrayList<>();
    /**
     * Dialing digits without the plus sign, for example "91"; an empty value means no country is
     * chosen and blocks both payment buttons.
     */
    private String mSelectedCountryCode = "";

    /**
     * Logo loading starts after a 500 ms delay, caches in memory and on disk, and downsamples by
     * powers of two.
     */
    private DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(0)
            .resetViewBeforeLoading(false)
            .delayBeforeLoading(500)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .displayer(new SimpleBitmapDisplayer())
            .handler(new Handler())
            .build();

    /**
     * A stored value such as "91:9876543210" shows as "9876543210", since only the part after the
     * first colon is kept. A value without a colon is shown whole. mPreferenceData and the edit
     * text are both assigned in onCreateView, so the null check on the field covers both. Any
     * exception is printed and swallowed.
     */
    public static void updateUI(){
        try {
            if(sInstance != null && sInstance.mMobileNumberEditText != null){
                String temp  = sInstance.mPreferenceData.getTempCustomerNumber();
                if(temp.contains(":")) {
                    sInstance.mMobileNumberEditText.setText(temp.split(":")[1]);
                } else {
                    sInstance.mMobileNumberEditText.setText(temp);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement PaynowClickedListener, or this cast throws
        // ClassCastException.
        mPaynowClickedListener = (PaynowClickedListener) getActivity();
        sInstance = this;
        // Arrays.asList returns fixed-size lists backed by the resource arrays, replacing the
        // empty lists from the field initialisers.
        mCountryNameList = Arrays.asList(getResources().getStringArray(R.array.Country_names));
        mCountryCodeList = Arrays.asList(getResources().getStringArray(R.array.CountryCodes));
        // If this comes back empty, both payment buttons stop at the country alert until a country
        // is picked from the dialog.
        mSelectedCountryCode = TelephonyUtils.getMyCountryCode(getActivity());
        Log.v("2Easy2Pay","mSelectedCountryCode : "+mSelectedCountryCode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_home_main, container, false);
        mAccountImageView = view.findViewById(R.id.account_image);
        mImageHolderRelativeLayout = view.findViewById(R.id.account_image_holder);
        mHomPanelLinearLayout = view.findViewById(R.id.panel_1);
        mPaymentOptionRelativeLayout = view.findViewById(R.id.panel_2);
        // The first panel always starts visible and the second hidden; the back image restores
        // this same state.
        mHomPanelLinearLayout.setVisibility(View.VISIBLE);
        mPaymentOptionRelativeLayout.setVisibility(View.GONE);
        mMobileNumberEditText = view.findViewById(R.id.input_mobile_number);
        mBackFromPaymentOptionImageView = view.findViewById(R.id.back__image);
        mBackFromPaymentOptionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHomPanelLinearLayout.setVisibility(View.VISIBLE);
                mPaymentOptionRelativeLayout.setVisibility(View.GONE);
            }
        });
        mQRCodeEnterButton = view.findViewById(R.id.qr_btn);
        mEnterAmountButton = view.findViewById(R.id.amount_btn);
        // Checks run in a fixed order: country set, number non-empty, number not all zeros, then
        // length. For example, "0000" parses to 0, so the field is cleared. For "91" at least 10
        // digits are needed, otherwise 8. With the filters from setNumberLimit, this means exactly
        // 10 or 8 digits. A number that passes goes out as "91:9876543210" with true.
        mQRCodeEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowsUtils.hideKeyboard(view, getActivity());
                mImageHolderRelativeLayout.setVisibility(View.VISIBLE);
                String number = mMobileNumberEditText.getText().toString().trim();
                if (mSelectedCountryCode.isEmpty()){
                    Toast.makeText(getActivity(), getString(R.string.country_empty_alert), Toast.LENGTH_SHORT).show();
                } else if (number.isEmpty()){
                    Toast.makeText(getActivity(), getString(R.string.number_empty_alert), Toast.LENGTH_SHORT).show();
                } else if(Long.parseLong(number) == 0) {
                    mMobileNumberEditText.setText("");
                    Toast.makeText(getActivity(), getString(R.string.number_empty_alert), Toast.LENGTH_SHORT).show();
                } else if(mSelectedCountryCode.equals("91") && number.length() < 10){
                    Toast.makeText(getActivity(), getString(R.string.number_ind_validate_message), Toast.LENGTH_SHORT).show();
                } else if (!mSelectedCountryCode.equals("91") && number.length() < 8) {
                    Toast.makeText(getActivity(), getString(R.string.number_others_validate_message), Toast.LENGTH_SHORT).show();
                } else {
                    // Called before every handoff; its return value is not used here.
                    HomeActivity.isValidAuthoIHave();
                    mPaynowClickedListener.onSelectForPay(mSelectedCountryCode + ":" + number, true);
                }
            }
        });
        // Applies the same validation as the QR button; the only difference is the false flag
        // passed to onSelectForPay.
        mEnterAmountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowsUtils.hideKeyboard(view,getActivity());
                mImageHolderRelativeLayout.setVisibility(View.VISIBLE);
                String number = mMobileNumberEditText.getText().toString().trim();
                if (mSelectedCountryCode.isEmpty()){
                    Toast.makeText(getActivity(), getString(R.string.country_empty_alert), Toast.LENGTH_SHORT).show();
                } else if (number.isEmpty()){
                    Toast.makeText(getActivity(), getString(R.string.number_empty_alert), Toast.LENGTH_SHORT).show();
                } else if(Long.parseLong(number) == 0) {
                    mMobileNumberEditText.setText("");
                    Toast.makeText(getActivity(), getString(R.string.number_empty_alert), Toast.LENGTH_SHORT).show();
                } else if(mSelectedCountryCode.equals("91") && number.length() < 10){
                    Toast.makeText(getActivity(), getString(R.string.number_ind_validate_message), Toast.LENGTH_SHORT).show();
                } else if (!mSelectedCountryCode.equals("91") && number.length() < 8) {
                    Toast.makeText(getActivity(), getString(R.string.number_others_validate_message), Toast.LENGTH_SHORT).show();
                } else {
                    HomeActivity.isValidAuthoIHave();
                    mPaynowClickedListener.onSelectForPay(mSelectedCountryCode + ":" + number, false);
                }
            }
        });
        mNameTextView = view.findViewById(R.id.name_tv);
        mPreferenceData = Manager.getInstance().getPreferenceData();
        try {
            // Stored details that are empty are parsed as "{}", so parsing succeeds and neither
            // the logo nor the name block runs.
            mUserDetailsJsonObject = new JSONObject(mPreferenceData.getUserDetails().isEmpty() ? "{}" : mPreferenceData.getUserDetails());
            if(mUserDetailsJsonObject != null) {
                if(mUserDetailsJsonObject.has("CompanyLogo")){
                    // ImageLoader fetches the logo asynchronously into the account image, using
                    // the options defined above.
                    ImageLoader.getInstance().displayImage(mUserDetailsJsonObject.getString("CompanyLogo"), mAccountImageView, displayImageOptions);
                }
                if(mUserDetailsJsonObject.has("FirstName")){
                    // A JSON null LastName reads back as the string "null" and is dropped, leaving
                    // "First " with a trailing space. A missing LastName reads as empty, likewise.
                    String name = mUserDetailsJsonObject.getString("FirstName") + " " + ((mUserDetailsJsonObject.optString("LastName") != null && !mUserDetailsJsonObject.optString("LastName").equalsIgnoreCase("null")) ? mUserDetailsJsonObject.optString("LastName") : "");
                    mNameTextView.setText(name);
                    // A name that is not Arabic text is aligned to END when WindowsUtils.isArabic
                    // reports true for the activity; in every other case it is aligned to START.
                    if (!WindowsUtils.isArabicString(name) && WindowsUtils.isArabic(getActivity())) {
                        mNameTextView.setGravity(Gravity.END);
                    } else {
                        mNameTextView.setGravity(Gravity.START);
                    }
                }
            }
        } catch (JSONException e) {}
        // A touch outside the input hides the keyboard. Like every other input path here, it also
        // makes the account image holder visible again.
        WindowsUtils.setupUIForKeyboardUtils(view.findViewById(R.id.fragment_home_main_root),
                new WindowsUtils.OnChangeFocus() {
                    @Override
                    public void hideKeyboardNow(boolean keyboardNeeded) {
                        WindowsUtils.hideSoftKeyboard(getActivity());
                        mImageHolderRelativeLayout.setVisibility(View.VISIBLE);
                    }
                });

        mMobileNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is handled and consumed; other actions fall through to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WindowsUtils.hideKeyboard(view,getActivity());
                    mImageHolderRelativeLayout.setVisibility(View.VISIBLE);
                    return true; // consume.
                }
                return false; // pass on to other listeners.
            }
        });
        mCountryNameButton = view.findViewById(R.id.country_names_helper_btn);
        mCountryNameButton.setSelected(true);
        mCountryNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WindowsUtils.hideSoftKeyboard(getActivity());
                mImageHolderRelativeLayout.setVisibility(View.VISIBLE);
                showCountryOptions();
            }
        });
        mCountryCodeTextView = view.findViewById(R.id.input_country_code);
        // The name and "+code" are prefilled only when the device code appears in the code list.
        // The index found there selects the matching name.
        if(mSelectedCountryCode != null && !mSelectedCountryCode.isEmpty() && mCountryCodeList.contains(mSelectedCountryCode)){
            int indexTemp = mCountryCodeList.indexOf(mSelectedCountryCode);
            mCountryNameButton.setText(mCountryNameList.get(indexTemp));
            mCountryCodeTextView.setText("+"+mSelectedCountryCode);
        }
        // Runs after mSelectedCountryCode is settled, so the initial filter matches the prefilled
        // country.
        setNumberLimit();
        return view;
    }

    /**
     * Replaces any existing filters with one length cap: 10 characters for "91", 8 for every other
     * code.
     */
    private void setNumberLimit() {
        if (mSelectedCountryCode.equals("91")) {
            mMobileNumberEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10)});
        } else {
            mMobileNumberEditText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(8) });
        }
    }

    /**
     * Names are added in list order, so the tapped position indexes the code list directly. A
     * choice updates the country label, the "+code" text and the length filter together.
     */
    private void showCountryOptions() {
        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.layout_dialog_list_item);
        for(int i=0; i<mCountryNameList.size(); i++) {
            arrayAdapter.add(mCountryNameList.get(i));
        }

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String strName = arrayAdapter.getItem(which);
                        mCountryNameButton.setText(strName);
                        mSelectedCountryCode = mCountryCodeList.get(which);
                        mCountryCodeTextView.setText("+"+mSelectedCountryCode);
                        setNumberLimit();
                    }
                });
        builderSingle.show();
    }

    private void showOptions(final String number) {

        final AlertDialog.Builder builderSingle = new AlertDialog.Builder(
                getActivity());

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.layout_dialog_list_item);
        arrayAdapter.add("QR Code Scan");
        arrayAdapter.add("Enter Amount");

        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String strName = arrayAdapter.getItem(which);
                        if (strName.equals("QR Code Scan")){
                            mPaynowClickedListener.onSelectForPay(number, true);
                        } else{
                            mPaynowClickedListener.onSelectForPay(number, false);
                        }
                    }
                });
        builderSingle.show();

    }
}
