/*
 * Collects a new password and its confirmation from two fields. A shared text watcher copies each
 * field's text into mPassword or mConfirmPassword and enables the submit button only while both
 * are non-empty. Submitting, by the button or the Done key on the confirmation field, checks that
 * the password is non-empty, at least four characters long and equal to its confirmation. It
 * toasts the first rule broken; otherwise it starts HomeActivity with the password in the
 * "password" extra. A static reference to the last created instance lets the static
 * language-change alert reach an activity.
 */
package com.jalratix.swipe;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.views.utils.DrawableUtils;
import com.jalratix.swipe.views.utils.NetworkStatusDialog;
import com.jalratix.swipe.views.utils.WindowsUtils;

/**
 * Activity that lets the user enter and confirm a new password and passes it on to the home screen.
 */

public class SetPasswordActivity extends AppCompatActivity {

    private EditText mNewPasswordEditText, mConfirmNewPasswordEditText;

    private Button mSubmitButton;

    private PreferenceData mPreferenceData;

    /**
     * Set in onCreate so the static showLanguageChangeAlert has an activity to pass on; it is null
     * until the first onCreate and afterwards points at the most recently created instance.
     */
    private static SetPasswordActivity sInstance;

    private NetworkStatusDialog mNetworkDialog;

    /**
     * Copies of the two fields' text, written only by MyTextWatcher.afterTextChanged; starting as
     * empty strings keeps the isEmpty checks in onCreate and setPassword from seeing null.
     */
    private String mPassword = "", mConfirmPassword = "";


    public static void showNetworkStateChangeAlert(int networkType, boolean isConnected) {

    }

    public static void showLanguageChangeAlert() {

        WindowsUtils.alertForLanguageChange(sInstance);

    } 
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);

        // Assigned before any listener is set up, so an alert triggered during setup already finds
        // this instance.
        sInstance = this;
        mNetworkDialog = new NetworkStatusDialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);


        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mPreferenceData = Manager.getInstance().getPreferenceData();

        mSubmitButton = findViewById(R.id.submit_password_btn);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setPassword();

            }
        });

        // Keeps the soft keyboard hidden when the window takes focus, so it does not pop up over
        // the form on entry.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mNewPasswordEditText = findViewById(R.id.input_new_password);
        mNewPasswordEditText.addTextChangedListener(new MyTextWatcher(mNewPasswordEditText));

        mConfirmNewPasswordEditText = findViewById(R.id.input_confirm_password);
        mConfirmNewPasswordEditText.addTextChangedListener(new MyTextWatcher(mConfirmNewPasswordEditText));

        // On creation both strings are still empty, so this chain disables the button; it is the
        // same rule afterTextChanged applies on each edit.
        if (mPassword.isEmpty()) {

            buttonUtils(false);

        } else if (mConfirmPassword.isEmpty()) {

            buttonUtils(false);

        } else {

            buttonUtils(true);
        }

        // Done on the confirmation field hides the keyboard and goes through performClick, so it
        // runs the same validation as a tap; returning false for other actions leaves them to the
        // default handling.
        mConfirmNewPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    WindowsUtils.hideSoftKeyboard(SetPasswordActivity.this);
                    mSubmitButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        // The callback ignores isHidden and always hides the keyboard.
        WindowsUtils.setupUIForKeyboardUtils(findViewById(R.id.content_set_password_root), new WindowsUtils.OnChangeFocus() {
            @Override
            public void hideKeyboardNow(boolean isHidden) {

                WindowsUtils.hideSoftKeyboard(SetPasswordActivity.this);
            }
        });

    }

    /**
     * This will be called to set the user password, confirm password with regular validations for the new and confirm password..
     */

    private void setPassword() {

        WindowsUtils.hideSoftKeyboard(this);

        // Checks run in order and only the first failure is shown: "abc" confirmed as "abc" fails
        // the length rule (3 < 4), while "abcd" confirmed as "abce" passes it and fails the match
        // rule.
        if (mPassword.isEmpty()) {

            Toast.makeText(this, getString(R.string.new_password_empty_alert), Toast.LENGTH_SHORT).show();

        } else if (mPassword.length() < 4) {

            Toast.makeText(this, getString(R.string.password_length_validation_alert), Toast.LENGTH_SHORT).show();

        } else if (mConfirmPassword.isEmpty() || !mPassword.equals(mConfirmPassword)) {

            Toast.makeText(this, getString(R.string.confirm_password_alert), Toast.LENGTH_SHORT).show();

        } else {

            Intent in = new Intent(this, HomeActivity.class);
            in.putExtra("password", mPassword);
            startActivity(in);
        }
    }


    /**
     * Enables or disables the submit button and sets the matching background.
     *
     * @param enableNow, true to enable the button, false to disable it.
     */

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void buttonUtils(boolean enableNow) {

        // Below API 16, setBackground does not exist, so the older setBackgroundDrawable with
        // Resources.getDrawable is used; the TargetApi annotation covers the newer call on the
        // other branch.
        int sdk = Build.VERSION.SDK_INT;

        if (!enableNow) {

            if (sdk < Build.VERSION_CODES.JELLY_BEAN)
                mSubmitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_rounded__disableed_btn_bg));
            else
                mSubmitButton.setBackground(DrawableUtils.getDrawable(this, R.drawable.default_rounded__disableed_btn_bg));

            // Background and enabled state change together, so the button looks disabled exactly
            // while taps are ignored.
            mSubmitButton.setEnabled(false);

        } else {

            if (sdk < Build.VERSION_CODES.JELLY_BEAN)
                mSubmitButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.default_rounded_btn_bg));
            else
                mSubmitButton.setBackground(DrawableUtils.getDrawable(this, R.drawable.default_rounded_btn_bg));

            mSubmitButton.setEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * This class takes charge for all text watchers on the edittexts.
     */

    class MyTextWatcher implements TextWatcher {

        /**
         * The field this watcher is attached to; its id decides which of the two strings
         * afterTextChanged updates.
         */
        EditText editText;

        MyTextWatcher(EditText editText) {

            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            String val = editable.toString();

            // An id matching neither field updates neither string, but the button state below is
            // still re-evaluated.
            if (editText.getId() == R.id.input_new_password)
                mPassword = val;
            else if (editText.getId() == R.id.input_confirm_password)
                mConfirmPassword = val;

            if (mPassword.isEmpty()) {

                buttonUtils(false);

            } else if (mConfirmPassword.isEmpty()) {

                buttonUtils(false);

            } else {

                buttonUtils(true);
            }
        }
    }
}
