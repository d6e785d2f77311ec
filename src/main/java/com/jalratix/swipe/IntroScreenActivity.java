/*
 * Shows the intro screen with a privacy-notice link and an agree button. Agreeing records that the
 * intro was seen, opens LoginActivity and closes this screen. On API 23 and above, onCreate also
 * runs PermissionUtils.verifyPermissions. A static reference to the latest instance lets
 * showLanguageChangeAlert raise an alert from outside the activity. Three private animation steps
 * are chained through MyAnimationListener: the end of each step starts the next one and clears the
 * finished view's animation.
 */
package com.jalratix.swipe;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.utils.PermissionUtils;
import com.jalratix.swipe.views.utils.NetworkStatusDialog;
import com.jalratix.swipe.views.utils.WindowsUtils;

public class IntroScreenActivity extends Activity {
    /**
     * Set in each onCreate, so it holds the most recently created instance;
     * showLanguageChangeAlert passes it to WindowsUtils.alertForLanguageChange.
     */
    private static IntroScreenActivity sInstance;
    private TextView mAgreementTextView;
    private ImageView mCenterImage;
    private RelativeLayout mRelativeLayout;
    private TextView mAgreeTextView;
    private LinearLayout mCentralLinearLayout;
    private TextView mTermsAndConditionsTextView;
    private NetworkStatusDialog mNetworkDialog;

    public static void showNetworkStateChangeAlert(int networkType, boolean isConnected) {
    }

    public static void showLanguageChangeAlert() {
        WindowsUtils.alertForLanguageChange(sInstance);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_screen);
        sInstance = this;
        mNetworkDialog = new NetworkStatusDialog(IntroScreenActivity.this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        mAgreementTextView = findViewById(R.id.terms_and_conditions_tv);
        mAgreementTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.walletservice.example/en/privacy-notice"));
                startActivity(browserIntent);
            }
        });
        mCenterImage = findViewById(R.id.center_logo);
        mRelativeLayout = findViewById(R.id.layout_container_intro);
        mAgreeTextView = findViewById(R.id.agree_tv);
        mCentralLinearLayout = findViewById(R.id.central_view);
        // This field and mAgreementTextView look up the same view id, and a view keeps only one
        // click listener. This listener therefore replaces the one set above, and both open the
        // same page through ACTION_VIEW.
        mTermsAndConditionsTextView = findViewById(R.id.terms_and_conditions_tv);
        mTermsAndConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.walletservice.example/en/privacy-notice"));
                startActivity(browserIntent);
            }
        });

        mAgreeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intro-viewed flag is stored before LoginActivity starts. finish then closes
                // this screen, so Back from the login screen does not return here.
                Manager.getInstance().getPreferenceData().setIntroViewedStatus(true);
                Intent in = new Intent(IntroScreenActivity.this, LoginActivity.class);
                startActivity(in);
                finish();
            }
        });
        // Runtime permission requests exist only from API 23, so older versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionUtils.verifyPermissions(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * function is used to animate the 3rd screen.
     */

    private void animateScreen3() {
        mCenterImage.setVisibility(View.VISIBLE);
        // TranslateAnimation takes from-X, to-X, from-Y and to-Y in pixels. Here the logo starts
        // 800 px above its place and slides down over 4000 ms, and setFillAfter holds it at the
        // end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, -800.0f, 0.0f);
        translateAnimation.setDuration(4000);
        translateAnimation.setFillAfter(true);
        mCenterImage.startAnimation(translateAnimation);
        // Setting the listener after startAnimation still works, because startAnimation only
        // schedules the animation for the next draw. Step 3's end only clears the animation, which
        // ends the chain.
        translateAnimation.setAnimationListener(new MyAnimationListener(3));
    }

    /**
     * function is used to animate the 2nd screen.
     */

    private void animateScreen2() {
        mCentralLinearLayout.setVisibility(View.VISIBLE);
        // The central layout starts 700 px to the left and slides right into place over 4000 ms;
        // its end starts step 3.
        TranslateAnimation translateAnimation = new TranslateAnimation(-700.0f, 0.0f, 0.0f, 0.0f);
        translateAnimation.setDuration(4000);
        translateAnimation.setFillAfter(true);
        mCentralLinearLayout.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new MyAnimationListener(2));
    }

    /**
     * function is used to animate the 1st screen.
     */

    private void animateScreen1() {
        // Step 1 hides the logo and the central layout first, because steps 2 and 3 only make them
        // visible as each begins. The agree text then drops in from 400 px above.
        mCentralLinearLayout.setVisibility(View.GONE);
        mCenterImage.setVisibility(View.GONE);
        mAgreeTextView.setVisibility(View.VISIBLE);
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, -400.0f, 0.0f);
        translateAnimation.setDuration(4000);
        translateAnimation.setFillAfter(true);
        mAgreeTextView.startAnimation(translateAnimation);
        translateAnimation.setAnimationListener(new MyAnimationListener(1));
    }

    private class MyAnimationListener implements Animation.AnimationListener {
        int seenNumber = -1;

        MyAnimationListener(int seenNumber) {
            this.seenNumber = seenNumber;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // chain the screens: 1 -> 2 -> 3
            switch (seenNumber) {
                case 1:
                    animateScreen2();
                    // The next step starts before this view's animation is cleared. Clearing drops
                    // the held end transform, and the view is drawn at its layout position, which
                    // is where the slide ended anyway.
                    mAgreeTextView.clearAnimation();
                    break;
                case 2:
                    animateScreen3();
                    mCentralLinearLayout.clearAnimation();
                    break;
                case 3:
                    mCenterImage.clearAnimation();
                    break;
                default:
                    break;
            }


        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }
}
