/*
 * Runs the screen that confirms a phone number with a one-time code. The number comes from
 * preferences as "countryCode:number" and is split on the colon wherever it is used. A 17-second
 * countdown locks the code field, the verify button, back, edit and resend; when it ends they come
 * back. An SMS broadcast received while resumed fills in the code and verifies at once. A verify
 * that passes the local check against the stored code is sent to the server; on success the stored
 * values are cleared and the app moves to the home or set-password screen.
 */
package com.jalratix.swipe;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.net.HttpConnectionHelper;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.views.utils.DrawableUtils;
import com.jalratix.swipe.views.utils.NetworkStatusDialog;
import com.jalratix.swipe.views.utils.WindowsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileVerifyActivity extends AppCompatActivity{

    private EditText mMobileNumberEditText, mOTPEditText;
    private EditText mCountryCodeEditText;
    private ImageView mBackImageView;
    private TextView mPleaseWaitTextView, mResendOTPTextView;
    private TextView mOTPResendHintsTextView;
    private Button mVerifyButton;
    private View mCounterProgressView;
    private PreferenceData mPreferenceData;
    private ViewFlipper mViewFlipper;
    private NetworkStatusDialog mNetworkDialog;

    /**
     * Holds "countryCode:number"; every split below reads index 0 and 1, so a value without a
     * colon makes temp[1] throw.
     */
    private String mPhoneNumber = "";
    private LinearLayout mCounterLayout;
    private BroadcastReceiver mIntentReceiver;
    /**
     * Counts countdown ticks since the timer last started and sets the progress bar width;
     * regenerateOTP sets it back to 0 before restarting the timer.
     */
    private int mCounter = 0;
    private String mNumberEntered = "";

    /**
     * True from the first tick until onFinish; onBackPressed ignores back while it is set.
     */
    private boolean mIsProgress;

    private ImageView mEditMobileImageView, mGenerateOTPButton;
    private LinearLayout mResendOTPContainerLinearLayout;

    private TextView mMobileNumberTextView;

    /**
     * Set in onCreate so the static alert methods can reach the live screen; until then it is null
     * and those methods would throw.
     */
    private static  MobileVerifyActivity sInstance;

    /**
     * Number of leading characters taken from an incoming SMS as the code.
     */
    private static final int OTP_LENGTH = 4;



    public static void showLanguageChangeAlert() {
        WindowsUtils.alertForLanguageChange(sInstance);
    }

    /**
     * Flips between the first two flipper children: connected moves away from child 0,
     * disconnected moves away from child 1, and any other shown child is left alone. The reason
     * argument is not read; onResume passes -1.
     */
    public static void showNetworkStateChangeAlert(int reason , boolean isConnected) {

        if(isConnected) {
            if(sInstance.mViewFlipper.getDisplayedChild() == 0) {
                sInstance.mViewFlipper.showNext();
            }
        }else {
            if(sInstance.mViewFlipper.getDisplayedChild() == 1) {
                sInstance.mViewFlipper.showNext();
            }
        }

    }


    @Override
    public void onBackPressed() {
        // Back does nothing while the countdown runs, so the user can't leave mid-wait.
        if (!mIsProgress)
            finish();
    }

    /**
     * Asks the server for a new code for mPhoneNumber. On success it records the send time, adds
     * one to the stored resend count, clears the code field and restarts the countdown; on failure
     * it only shows the returned message.
     */
    private void regenerateOTP() {

        String[] temp = mPhoneNumber.split(":");
        new NWTransactionTask(this, Constants.T_GET_OTP, new Results() {
            @Override
            public void onResult(String message, boolean isSuccess) {
                if (isSuccess) {
                    mPreferenceData.setOTPResendTime(System.currentTimeMillis());
                    mPreferenceData.setOTPResendCounter(mPreferenceData.getOTPResendCounter() + 1);
                    mOTPEditText.setText("");
                    // Restarting from 0 makes the progress bar grow again from an empty width.
                    mCounter = 0;
                    mCountDownTimer.start();
                } else {
                    Toast.makeText(MobileVerifyActivity.this,message, Toast.LENGTH_SHORT).show();
                }
            }
        } , "https://api.mobilepay.example/api/getotp?PhoneNumber=" + temp[1] + "&CountryCode=" + temp[0] , true).execute();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_verify);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mPreferenceData = Manager.getInstance().getPreferenceData();

        sInstance = this;
        mNetworkDialog = new NetworkStatusDialog(MobileVerifyActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

        // The number shown and used until the user edits it; temp is captured here and stays the
        // original value even after mPhoneNumber changes.
        mPhoneNumber = Manager.getInstance().getPreferenceData().getTempMobileNumber();
        final String[]temp = mPhoneNumber.split(":");


        mViewFlipper = findViewById(R.id.verify_view_flipper);

        mMobileNumberEditText = findViewById(R.id.input_number);
        mCountryCodeEditText = findViewById(R.id.input_country_code);

        mCountryCodeEditText.setText("+" + temp[0]);
        mMobileNumberEditText.setText(temp[1]);
        // The number stays locked until the edit icon is tapped.
        mMobileNumberEditText.setEnabled(false);

        mMobileNumberTextView = findViewById(R.id.mobile_number_tv);

        mMobileNumberTextView.setText("+" + temp[0] + " "  + temp[1]);




        mBackImageView = findViewById(R.id.back_action);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // For Arabic the back arrow is swapped for a forward arrow to match right-to-left layout;
        // the themed getDrawable overload needs Lollipop or later.
        if(Manager.getSelectedLanguage(this).equals("ar")){
                 if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                     mBackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1 , getTheme()));
                 else
                     mBackImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrow_forward_24dp1));
        }

        mEditMobileImageView = findViewById(R.id.edit_mobile_img);
        mEditMobileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Views here are hidden and shown by setting width or height to 0 or back to
                // WRAP_CONTENT rather than by visibility.
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mEditMobileImageView.getLayoutParams();
                param.width = 0;
                mEditMobileImageView.setLayoutParams(param);

                // While the number is being edited, resend is hidden so a code can't be sent to
                // the old number.
                otpResendLayoutUtils(true);

                mMobileNumberEditText.setEnabled(true);
                param = (RelativeLayout.LayoutParams) mGenerateOTPButton.getLayoutParams();
                param.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                mGenerateOTPButton.setLayoutParams(param);

            }
        });

        mGenerateOTPButton = findViewById(R.id.generate_otp_img);
        // Attached after setText above, so filling in the stored number did not trigger this
        // watcher.
        mMobileNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = s.toString().trim();

                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mGenerateOTPButton.getLayoutParams();

                // If the typed number equals the original one, generate is hidden and resend
                // shown; e.g. stored "5551234" and typed "5551235" shows generate and hides
                // resend.
                if(val.equals(temp[1])){
                    param.width = 0;
                    mGenerateOTPButton.setLayoutParams(param);
                    otpResendLayoutUtils(false);
                }else{
                    param.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    mGenerateOTPButton.setLayoutParams(param);
                    otpResendLayoutUtils(true);

                }
            }
        });

        mGenerateOTPButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mMobileNumberEditText.getText().toString().trim().isEmpty()){
                    Toast.makeText(MobileVerifyActivity.this,  getString(R.string.number_empty_alert) ,Toast.LENGTH_LONG).show();
                }else {
                    // Only the number part changes; the country code stays the original, and the
                    // new value is kept in memory, not written to preferences here.
                    mPhoneNumber = temp[0] + ":" + mMobileNumberEditText.getText().toString().trim();
                    mMobileNumberEditText.setEnabled(false);
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mEditMobileImageView.getLayoutParams();
                    param.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    mEditMobileImageView.setLayoutParams(param);
                    param = (RelativeLayout.LayoutParams) mGenerateOTPButton.getLayoutParams();
                    param.width = 0;
                    mGenerateOTPButton.setLayoutParams(param);
                    // Requesting a new code also restarts the countdown on success, which hides
                    // the edit icon again every tick.
                    regenerateOTP();
                }
            }
        });


        // Generate starts hidden because the field still holds the original number.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mGenerateOTPButton.getLayoutParams();
                param.width = 0;
        mGenerateOTPButton.setLayoutParams(param);


        mResendOTPContainerLinearLayout = findViewById(R.id.resend_otp_container);

        mResendOTPTextView = findViewById(R.id.resend_otp_tv);
        mResendOTPTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                regenerateOTP();
            }
        });

        mOTPResendHintsTextView = findViewById(R.id.resend_otp_hints_message);


        mCounterProgressView = findViewById(R.id.counter_progress);

        mCounterLayout = findViewById(R.id.counter_view_layout);

        mPleaseWaitTextView = findViewById(R.id.verify_txt_2);

        mVerifyButton = findViewById(R.id.verify_btn);
        mVerifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyOTPNow();
            }
        });
        mOTPEditText = findViewById(R.id.input_otp);

        mOTPEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = s.toString().trim();
                // An empty code field disables verify and swaps in the disabled background.
                if (val.isEmpty()) {
                    buttonUtils(false);
                    mPleaseWaitTextView.setText(getString(R.string.verify_number_text_2));

                } else {
                    buttonUtils(true);
                    mPleaseWaitTextView.setText(getString(R.string.verify_number_text_1));

                }
            }
        });

        mOTPEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The keyboard Done key hides the keyboard and routes through the verify button's
                // click listener.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    WindowsUtils.hideSoftKeyboard(MobileVerifyActivity.this);
                    mVerifyButton.performClick();

                    handled = true;
                }
                return handled;
            }
        });


        WindowsUtils.setupUIForKeyboardUtils(findViewById(R.id.content_mobile_verify_root), new WindowsUtils.OnChangeFocus() {
            @Override
            public void hideKeyboardNow(boolean flag) {
                WindowsUtils.hideSoftKeyboard(MobileVerifyActivity.this);
            }
        });


        // Verify starts disabled since the code field is empty.
        buttonUtils(false);


        // The countdown runs as soon as the screen is created.
        mCountDownTimer.start();
    }

    private void otpResendLayoutUtils(boolean hideNow){

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mResendOTPContainerLinearLayout.getLayoutParams();

        if(hideNow){
            layoutParams.height = 0;

        }else{
            layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }

        mResendOTPContainerLinearLayout.setLayoutParams(layoutParams);
    }

    /**
     * Total 17000 ms with a tick every 1000 ms; the onTick argument is in milliseconds despite its
     * name.
     */
    private CountDownTimer mCountDownTimer = new CountDownTimer(17000, 1000) {
        // 17 sec
        public void onTick(long secondsRemaining) {
            // Each tick reapplies the locked state, so anything a watcher shows or enables in
            // between is undone within a second.
            mIsProgress = true;
            mCounterLayout.setVisibility(View.VISIBLE);

            // getWidth is 0 before the layout has been measured, so an early tick can give a
            // zero-width bar.
            int containerWidth = mCounterLayout.getWidth();
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) mCounterProgressView.getLayoutParams();
            // Integer division sets a fixed step: a 310-pixel container gives 310/15 = 20, so the
            // bar widths go 0, 20, 40 as mCounter rises.
            param.width = (containerWidth / 15) * mCounter;

            mCounterProgressView.setLayoutParams(param);

            mPleaseWaitTextView.setText(getString(R.string.verify_number_text));
            mCounter++;
            mOTPEditText.setEnabled(false);
            mVerifyButton.setEnabled(false);


            otpResendLayoutUtils(true);

            RelativeLayout.LayoutParams param1 = (RelativeLayout.LayoutParams) mEditMobileImageView.getLayoutParams();
            param1.width = 0;
            mEditMobileImageView.setLayoutParams(param1);

        }

        // Unlocks the code field, verify, back, resend and the edit icon, and hides the progress
        // bar.
        public void onFinish() {



            // Only an empty field gets the prompt text; a filled field keeps the text its watcher
            // set.
            if (mOTPEditText.getText().toString().trim().isEmpty()){
                mPleaseWaitTextView.setText(getString(R.string.verify_number_text_2));
            }

            mCounterLayout.setVisibility(View.INVISIBLE);
            mOTPEditText.setEnabled(true);
            mVerifyButton.setEnabled(true);
            mIsProgress = false;

            otpResendLayoutUtils(false);

            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mEditMobileImageView.getLayoutParams();
            param.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            mEditMobileImageView.setLayoutParams(param);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the flipper with the current connection each time the screen comes back.
        showNetworkStateChangeAlert(-1 , new HttpConnectionHelper(sInstance).isNetworkAvailable());

        // Listens for a custom action whose extra "get_msg" carries the SMS text; a new receiver
        // is made on every resume and removed in onPause.
        IntentFilter intentFilter = new IntentFilter("SmsMessage.intent.MAIN");
        mIntentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String msg = intent.getStringExtra("get_msg");
                if (msg == null)
                    return;
                // Newlines are removed before the first OTP_LENGTH characters are cut, so a code
                // split across lines still arrives whole; e.g. "1234 is your code" gives "1234".
                msg = msg.replace("\n", "");
                Log.v("MobilePay" , "onReceive msg :" + msg);
                // Texts shorter than the code are ignored and leave the screen unchanged.
                if (msg.length() < OTP_LENGTH)
                    return;
                String otp = msg.substring(0, OTP_LENGTH).trim();
                mOTPEditText.setText(otp);
                mCounterLayout.setVisibility(View.INVISIBLE);
                // The countdown is ended as if it had run out, so a code that is not accepted
                // leaves the fields, back and resend usable.
                if(mCountDownTimer != null) {
                    mCountDownTimer.cancel();
                    mCountDownTimer.onFinish();
                }
                // Verifies straight away, so the user doesn't need to press verify after the SMS
                // arrives.
                verifyOTPNow();
            }
        };
        // The receiver-flag overload exists from API 33; RECEIVER_NOT_EXPORTED keeps other apps
        // from sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(mIntentReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(mIntentReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each resume adds exactly one receiver that must
        // be removed here.
        unregisterReceiver(mIntentReceiver);
    }

    /**
     * Checks the code in three steps: empty shows a prompt, a mismatch with the stored temporary
     * code shows an error, and only a match is sent to the server with the country code, number,
     * code, device ID and device type.
     */
    private  void verifyOTPNow(){
        WindowsUtils.hideSoftKeyboard(this);
        String enteredOtp = mOTPEditText.getText().toString().trim();

        mPreferenceData.getTempOTP();

        if (enteredOtp.isEmpty()) {
            Toast.makeText(MobileVerifyActivity.this, getString(R.string.otp_empty_alert), Toast.LENGTH_SHORT).show();
        } else if (!enteredOtp.equals(mPreferenceData.getTempOTP())) {
            Toast.makeText(MobileVerifyActivity.this, getString(R.string.otp_mismatch_alert), Toast.LENGTH_SHORT).show();
        } else {
            JSONObject jsonObject = new JSONObject();
            try {
                String [] temp = mPhoneNumber.split(":");
                jsonObject.put("CountryCode" , temp[0]);
                jsonObject.put("PhoneNumber" , temp[1]);
                jsonObject.put("otp", enteredOtp);
                jsonObject.put("deviceID", Manager.getInstance().getDeviceID());
                // Device type comes from a resource flag, so the same build reports "Tablet" or
                // "Android" by screen configuration.
                boolean isTablet = getResources().getBoolean(R.bool.isTablet);
                if (isTablet)
                    jsonObject.put("deviceType", "Tablet");
                else
                    jsonObject.put("deviceType", "Android");
            } catch (JSONException e) {
                // A JSON error only prints the trace, and whatever fields were already put are
                // still sent.
                e.printStackTrace();
            }


            new NWTransactionTask(this, Constants.T_OTP_VERIFY, new Results() {
                @Override
                public void onResult(String message, boolean isSuccess) {
                    if (isSuccess) {
                        // Success clears the temporary number, code and resend tracking so a later
                        // visit starts fresh.
                        mPreferenceData.setTempMobileNumber("");
                        mPreferenceData.setTempOTP("");

                        mPreferenceData.setOTPResendCounter(0);
                        mPreferenceData.setOTPResendTime(0);

                        // The next screen depends on whether a password is already set; the flags
                        // clear the task so back can't return here.
                        Intent in = new Intent(MobileVerifyActivity.this , mPreferenceData.isUserSetPassword() ? HomeActivity.class : SetPasswordActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(in);
                        finish();
                        finish();
                    } else {
                        Toast.makeText(MobileVerifyActivity.this,message, Toast.LENGTH_SHORT).show();
                    }
                }
            } ,  "https://api.mobilepay.example/api/validate" , true).execute(jsonObject);
        }
    }

    /**
     * Sets both the look and enabled state of verify; before Jelly Bean only setBackgroundDrawable
     * exists, so the SDK check picks the call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void buttonUtils(boolean enableNow) {

        int sdk = android.os.Build.VERSION.SDK_INT;

        if (!enableNow) {

            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mVerifyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_rounded__disableed_btn_bg));
            } else {
                mVerifyButton.setBackground(DrawableUtils.getDrawable(this, R.drawable.default_rounded__disableed_btn_bg));
            }


            mVerifyButton.setEnabled(false);

        } else {

            if (sdk < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mVerifyButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_rounded_btn_bg));
            } else {
                mVerifyButton.setBackground(DrawableUtils.getDrawable(this, R.drawable.default_rounded_btn_bg));
            }
            mVerifyButton.setEnabled(true);

        }
    }
}
