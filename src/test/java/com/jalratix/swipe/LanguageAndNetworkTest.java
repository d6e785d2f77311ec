/*
 * Robolectric tests of switching to Arabic, by the home screen's settings menu and by shaking the
 * login screen, and of the verify and login screens coming online on a connectivity broadcast. The
 * language tests keep the ActivityController from the local launch(), because after the switch the
 * controller holds the recreated activity; text and drawables are then checked in that new
 * instance. OnboardingTest supplies app(), text(), pick() and the sign-in steps.
 */
package com.jalratix.swipe;

import static com.jalratix.swipe.OnboardingTest.app;
import static com.jalratix.swipe.OnboardingTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.jalratix.swipe.core.Manager;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Language change by menu and by shake, network state. */
@RunWith(RobolectricTestRunner.class)
public class LanguageAndNetworkTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void settingsMenuShowsHomeAgainInArabic() throws Exception {
        Host.signIn("965", "55501234");
        // The local launch is used so that home.get() returns the recreated activity after the
        // language change.
        ActivityController<HomeActivity> home = launch(HomeActivity.class);
        shadowOf(home.get()).clickMenuItem(R.id.action_settings);
        // Picks the second entry of the language dialog.
        OnboardingTest.pick(1);
        assertEquals("ar", Manager.getSelectedLanguage(app()));
        // The title is read from the recreated activity and must be the Arabic string.
        assertEquals("الرئيسية", home.get().getSupportActionBar().getTitle());
        // The battery container's background switches to the left-rounded drawable.
        assertEquals(R.drawable.left_rounded_bg,
                shadowOf(home.get().findViewById(R.id.battery_container).getBackground()).getCreatedFromResId());
    }

    @Test
    public void shakeShowsLoginAgainInArabic() throws Exception {
        ActivityController<LoginActivity> login = launch(LoginActivity.class);
        final ShadowSensorManager sensors = shadowOf(app().getSystemService(SensorManager.class));
        final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Each round raises the reading by 20 on all three axes, so readings grow until one counts
        // as a shake.
        final float[] force = {0};
        // Manager reads the wall clock and skips readings less than 200 ms apart, so shake until it reacts.
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                force[0] += 20;
                sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                        .setValues(new float[]{force[0], force[0], force[0]}).build());
                // The loop stops once the shake has opened the language dialog; idleUntil gives up
                // after 500 rounds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        OnboardingTest.pick(1);
        // The country button now shows the Arabic country name, and the OTP arrow uses the
        // left-pointing drawable.
        assertEquals("الكويت", text(login.get(), R.id.country_names_helper_btn));
        assertEquals(R.drawable.ic_keyboard_arrow_left_24dp,
                shadowOf(((ImageView) login.get().findViewById(R.id.generate_otp_img)).getDrawable()).getCreatedFromResId());
        // The verify screen opened from here also uses the mirrored back arrow.
        Activity verify = OnboardingTest.verifyScreen("55501234");
        assertEquals(R.drawable.ic_arrow_forward_24dp1,
                shadowOf(((ImageView) verify.findViewById(R.id.back_action)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void connectivityChangeBringsVerifyAndLoginOnline() throws Exception {
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        OnboardingTest.requestOtp("55501234");
        // With no active network, the verify screen opens on its offline child, index 0.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity verify = Host.next();
        assertEquals(0, flipper(verify, R.id.verify_view_flipper));
        // A connectivity broadcast flips the screen to its online child, index 1.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(1, flipper(verify, R.id.verify_view_flipper));
        // The login screen is launched the same way and behaves the same way on the broadcast.
        Activity login = Host.launch(LoginActivity.class, null);
        assertEquals(0, flipper(login, R.id.login_view_flipper));
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.idle();
        assertEquals(1, flipper(login, R.id.login_view_flipper));
    }

    /**
     * Returns the index of the flipper's shown child.
     */
    private static int flipper(Activity screen, int id) {
        return ((ViewFlipper) screen.findViewById(id)).getDisplayedChild();
    }

    /** Launches as Host.launch does, keeping the controller that a recreate() replaces the activity in. */
    private static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        // Unlike Host.launch, this skips the manifest check.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        Host.onTop(controller.get());
        Host.idle();
        return controller;
    }
}
