/*
 * Collects a country and a mobile number, checks the number's length for the chosen country, asks
 * the user to confirm it, then requests a one-time password and, on success, opens
 * MobileVerifyActivity with the number as "code:number". onCreate loads three country arrays,
 * preselects the device's dialing code, wires the input listeners and sets the length filter.
 * showCountryOptions and setNumberLimit keep the selected code and that filter in step. A static
 * reference to the last created instance lets static callers flip the ViewFlipper by connectivity
 * or show a language alert, and onResume feeds the current connectivity through the same path.
 */
package com.jalratix.swipe;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.i.OnClickNotifier;
import com.jalratix.swipe.net.HttpConnectionHelper;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.utils.PermissionUtils;
import com.jalratix.swipe.utils.TelephonyUtils;
import com.jalratix.swipe.views.utils.CustomConfirmNumberDialog;
import com.jalratix.swipe.views.utils.DrawableUtils;
import com.jalratix.swipe.views.utils.NetworkStatusDialog;
import com.jalratix.swipe.views.utils.WindowsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends AppCompatActivity {
    private EditText mMobileNumberEditText;
    private ImageView mGenerateOTPButton;
    /**
     * Set by loginNow before the confirm dialog and read again inside the OTP callback, so it must
     * not change between those steps.
     */
    private String mNumberEntered = "";

    private TextView mCountryNameButton, mCountryCodeTextView;

    /**
     * These lists are index-aligned: position i in the names and the dialing codes describes the
     * same country, which onCreate and showCountryOptions rely on when mapping between them.
     */
    private List<String> mCountryNameList = new ArrayList<>();
    private List<String> mCountryCodeList = new ArrayList<>();
    private List<String> mCountryISOCodeList = new ArrayList<>();

    /**
     * Dialing code without a leading "+", such as "91". While empty, loginNow refuses to continue
     * and shows the country alert.
     */
    private String mSelectedCountryCode = "";

    private NetworkStatusDialog mNetworkDialog;

    private ViewFlipper mViewFlipper;


    /**
     * Static methods reach the activity through this, so they are meaningful only after onCreate
     * has assigned it.
     */
    private static LoginActivity sInstance;

    public static void showLanguageChangeAlert(){
        WindowsUtils.alertForLanguageChange(sInstance);
    }

    /**
     * When connected, the flipper advances only if it shows child 0; when disconnected, only if it
     * shows child 1. A repeated call with the same state therefore does nothing.
     */
    public static void showNetworkStateChangeAlert(int networkType, boolean isConnected){
        if (isConnected) {
            if(sInstance.mViewFlipper.getDisplayedChild() == 0){
                sInstance.mViewFlipper.showNext();
            }
        } else {
            if(sInstance.mViewFlipper.getDisplayedChild() == 1){
                sInstance.mViewFlipper.showNext();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sInstance = this;

        mNetworkDialog = new NetworkStatusDialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Keeps the keyboard closed on entry so the country choice and the number field start
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Runtime permission checks are needed only from Marshmallow on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            PermissionUtils.verifyPermissions(this);
        }

        mViewFlipper = findViewById(R.id.login_view_flipper);

        mCountryNameList = Arrays.asList(getResources().getStringArray(R.array.Country_names));
        mCountryCodeList = Arrays.asList(getResources().getStringArray(R.array.CountryCodes));
        mCountryISOCodeList = Arrays.asList(getResources().getStringArray(R.array.Countrys));

        // The detected code may be absent from the list; the block near the end of onCreate
        // handles that case.
        mSelectedCountryCode = TelephonyUtils.getMyCountryCode(this);

        Log.v("SwipeApp", "mSelectedCountryCode : " + mSelectedCountryCode);

        mCountryNameButton = findViewById(R.id.country_names_helper_btn);
        mCountryNameButton.setSelected(true);

        mCountryNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WindowsUtils.hideSoftKeyboard(LoginActivity.this);
                showCountryOptions();
            }
        });

        mMobileNumberEditText = findViewById(R.id.input_number);
        mCountryCodeTextView = findViewById(R.id.input_country_code);

        mGenerateOTPButton = findViewById(R.id.generate_otp_img);

        // With the stored language "ar", the action icon is swapped for a left-pointing arrow;
        // Lollipop and later pass the theme to getDrawable.
        if (Manager.getSelectedLanguage(this).equals("ar")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mGenerateOTPButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_24dp, getTheme()));
            } else {
                mGenerateOTPButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_left_24dp));
            }
        }

        mGenerateOTPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginNow();
            }
        });

        mMobileNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The button is enabled only when the trimmed text is non-empty, so input of only
            // spaces keeps it disabled.
            @Override
            public void afterTextChanged(Editable s) {
                String val = s.toString().trim();
                if (val.isEmpty()) {
                    buttonUtils(false);
                } else {
                    buttonUtils(true);
                }
            }
        });

        // The Done key reuses the button's click path, so validation lives only in loginNow. Other
        // actions return false and fall through to default handling.
        mMobileNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WindowsUtils.hideSoftKeyboard(LoginActivity.this);
                    mGenerateOTPButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // Touches elsewhere in the login root hide the keyboard.
        WindowsUtils.setupUIForKeyboardUtils(findViewById(R.id.contain_login_root), new WindowsUtils.OnChangeFocus() {
            @Override
            public void hideKeyboardNow(boolean flag) {
                WindowsUtils.hideSoftKeyboard(LoginActivity.this);
            }
        });

        // Starts disabled because the number field is empty at creation.
        buttonUtils(false);

        // Preselects only when the detected code is in the list; indexOf gives the position whose
        // country name is shown. Otherwise the name and code views keep their layout text while
        // mSelectedCountryCode still holds the detected value.
        if (mSelectedCountryCode != null && !mSelectedCountryCode.isEmpty() && mCountryCodeList.contains(mSelectedCountryCode)) {
            int indexTemp = mCountryCodeList.indexOf(mSelectedCountryCode);
            mCountryNameButton.setText(mCountryNameList.get(indexTemp));
            mCountryCodeTextView.setText("+" + mSelectedCountryCode);
        }

        // Runs after mSelectedCountryCode is known, since the limit depends on it.
        setNumberLimit();
    }

    /**
     * Code "91" allows up to 10 characters, any other code 8. These match the minimums in
     * loginNow, so an accepted number has exactly 10 or 8 characters. setFilters replaces every
     * filter on the field.
     */
    private void setNumberLimit(){
        if(mSelectedCountryCode.equals("91")){
            mMobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        }else{
            mMobileNumberEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
        }
    }

    /**
     * Names are added in list order, so the clicked position indexes mCountryCodeList directly.
     */
    private void showCountryOptions() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(LoginActivity.this);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(LoginActivity.this, R.layout.layout_dialog_list_item);

        for (int i = 0; i < mCountryNameList.size(); i++) {
            arrayAdapter.add(mCountryNameList.get(i));
        }

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String strName = arrayAdapter.getItem(which);

                mCountryNameButton.setText(strName);
                mSelectedCountryCode = mCountryCodeList.get(which);

                mCountryCodeTextView.setText("+" + mSelectedCountryCode);

                // The new limit applies to later edits; text already in the field is not cut back
                // by setting a filter.
                setNumberLimit();
            }
        });
        builderSingle.show();
    }

    /**
     * Switches background and enabled state together so the button's look always matches whether
     * it accepts clicks. setBackground exists only from Jelly Bean, hence the older call below it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void buttonUtils(boolean enableNow) {
        int sdk = Build.VERSION.SDK_INT;

        if (!enableNow) {
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                mGenerateOTPButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_rounded__disableed_btn_bg));

            } else {
                mGenerateOTPButton.setBackground(DrawableUtils.getDrawable(this,R.drawable.default_rounded__disableed_btn_bg));
            }
            mGenerateOTPButton.setEnabled(false);
        } else {
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                mGenerateOTPButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_rounded_btn_bg));
            } else {
                mGenerateOTPButton.setBackground(DrawableUtils.getDrawable(this,R.drawable.default_rounded_btn_bg));
            }
            mGenerateOTPButton.setEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks connectivity on each resume because it may have changed while the activity was
        // paused. -1 is passed as the network type.
        showNetworkStateChangeAlert(-1, new HttpConnectionHelper(sInstance).isNetworkAvailable());
    }

    /**
     * Checks run in order and the first failure shows a toast and stops. Example: code "91" with
     * "98765" has length 5, below 10, so the Indian message shows. Input such as "000" parses to
     * 0, so the field is cleared and treated as empty. Code "44" with "12345678" passes every
     * check.
     */
    private void loginNow() {
        WindowsUtils.hideSoftKeyboard(this);
        mNumberEntered = mMobileNumberEditText.getText().toString().trim();

        if (mSelectedCountryCode.isEmpty()) {
            Toast.makeText(this, getString(R.string.country_empty_alert), Toast.LENGTH_SHORT).show();
        } else if (mNumberEntered.isEmpty()) {
            Toast.makeText(this, getString(R.string.number_empty_alert), Toast.LENGTH_SHORT).show();
        } else if(Long.parseLong(mNumberEntered) == 0){
            mMobileNumberEditText.setText("");
            Toast.makeText(this, getString(R.string.number_empty_alert), Toast.LENGTH_SHORT).show();
        }else if(mSelectedCountryCode.equals("91") && mNumberEntered.length() < 10) {
            Toast.makeText(this, getString(R.string.number_ind_validate_message), Toast.LENGTH_SHORT).show();
        }else if(!mSelectedCountryCode.equals("91") && mNumberEntered.length() < 8) {
            Toast.makeText(this, getString(R.string.number_others_validate_message), Toast.LENGTH_SHORT).show();
        } else {

            // Joined without a separator, for example "91" and "9876543210" give "919876543210".
            // It is used only in the log line.
            final String finalNumber = mSelectedCountryCode + mNumberEntered;

            // Shows the number as "+91 9876543210". Yes sends the request; Edit returns the user
            // to the field.
            CustomConfirmNumberDialog customDialog = new CustomConfirmNumberDialog(LoginActivity.this, getString(R.string.number_confirmation), "+" + mSelectedCountryCode + " " + mNumberEntered, getString(R.string.confirm_mobile_number), getString(R.string.yes), getString(R.string.edit), new OnClickNotifier() {
                @Override
                public void onClickOk(boolean isClicked) {
                    if (isClicked) {
                        Log.v("SwipeApp", "countryCode : " + finalNumber);

                        // Asks for an OTP with the number and code as query parameters. On
                        // success, the same "code:number" value, such as "91:9876543210", is
                        // stored as the temporary number and passed under "mobile". On failure,
                        // the returned message is shown.
                        NWTransactionTask nwTransactionTask = new NWTransactionTask(LoginActivity.this, Constants.T_GET_OTP, new Results() {
                            @Override
                            public void onResult(String message, boolean isSuccess) {
                                if (isSuccess) {
                                    Intent in = new Intent(LoginActivity.this, MobileVerifyActivity.class);
                                    in.putExtra("mobile", mSelectedCountryCode + ":" + mNumberEntered);
                                    Manager.getInstance().getPreferenceData().setTempMobileNumber(mSelectedCountryCode + ":" + mNumberEntered);
                                    startActivity(in);
                                } else {
                                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, "https://api.payments.example/api/getotp?PhoneNumber=" + mNumberEntered + "&CountryCode=" + mSelectedCountryCode, true);
                        nwTransactionTask.execute();
                    } else {
                        // Puts the cursor after the last digit and focuses the field so the user
                        // can correct the number directly.
                        mMobileNumberEditText.setSelection(mMobileNumberEditText.getText().length());
                        mMobileNumberEditText.requestFocus();
                    }
                }
            });

            // No request is sent until the user confirms in this dialog.
            customDialog.show();
        }
    }
}
