/*
 * Shows a splash layout and, three seconds later, opens the intro screen if it has not been
 * viewed, otherwise login if no user is logged in, otherwise home, then finishes. onCreate posts
 * the routing runnable on a Handler and onDestroy removes it. The routing reads its flags from the
 * shared PreferenceData obtained through Manager.
 */
package com.jalratix.swipe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.views.utils.WindowsUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity shows the splash screen and then moves to the intro, login or home screen depending on the saved state.
 */

public class SplashScreenActivity extends Activity {

    private Handler mSplashHandler;

    private PreferenceData mPreferenceData;

    private static SplashScreenActivity sInstance;


    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            try {

                // Stored user details are parsed first, with an empty string replaced by "{}";
                // malformed details throw JSONException, which jumps past all navigation and
                // finish(), so the splash stays on screen.
                JSONObject userObject = new JSONObject(mPreferenceData.getUserDetails().isEmpty() ? "{}" : mPreferenceData.getUserDetails());

                if (!mPreferenceData.isIntroViewed()) {

                    Intent in = new Intent(SplashScreenActivity.this, IntroScreenActivity.class);
                    startActivity(in);

                } else if (!mPreferenceData.isUserLoggedIn()) {

                    Intent in = new Intent(SplashScreenActivity.this, LoginActivity.class);
                    startActivity(in);

                } else {

                    Intent in = new Intent(SplashScreenActivity.this, HomeActivity.class);
                    startActivity(in);
                }

                // Finishing removes the splash from the back stack, so Back from the next screen
                // does not return here.
                finish();

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    };

    public static void showLanguageChangeAlert() {

        WindowsUtils.alertForLanguageChange(sInstance);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        // A Handler built without a Looper binds to the calling thread's looper, here the main
        // thread, so the runnable runs on the UI thread.
        mSplashHandler = new Handler();

        mPreferenceData = Manager.getInstance().getPreferenceData();


        // Delay is in milliseconds: three seconds.
        mSplashHandler.postDelayed(mRunnable, 3000);

        sInstance = this;


        Date today = new Date();
        // Month-day-year with a 12-hour hour field and no AM/PM marker; the value is only written
        // to the debug log.
        String mFromDateTime = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss").format(today);
        Log.d("PayApp", "mFromDateTime: " + mFromDateTime);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A splash closed before its delay opens no screen after it.
        mSplashHandler.removeCallbacks(mRunnable);
    }


}
