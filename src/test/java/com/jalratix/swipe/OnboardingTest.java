/*
 * Drives the onboarding screens end to end under Robolectric: the launcher splash, the intro,
 * login with country choice and number checks, OTP verification by typing or by SMS, setting a
 * password, and logout. Screens are launched through Host, and the fake server at Host.sServer
 * supplies the OTPs and merchant records the assertions compare against. Time moves by idling the
 * main looper, either for fixed spans (pass, splash) or through Host.idle() after dialog clicks
 * and requests. Started activities are read from the application's queue: a peek leaves the intent
 * in the queue, while next() removes it, so a peek can be followed by next().
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.views.utils.CustomConfirmNumberDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Splash, intro, login, OTP verification, set password, logout. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * Toast text the tests expect when the server has no merchant for the number.
     */
    private static final String NOT_REGISTERED = "This mobile number is not registered with us";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    @Test
    public void splashRoutesToIntroLoginOrHomeAfterThreeSeconds() throws Exception {
        assertEquals(IntroScreenActivity.class.getName(), splash());
        prefs().setIntroViewedStatus(true);
        assertEquals(LoginActivity.class.getName(), splash());
        Host.signIn("965", "55501234");
        assertEquals(HomeActivity.class.getName(), splash());
        // A splash torn down before three seconds pass must start nothing, so leaving the screen
        // drops its pending route.
        Robolectric.buildActivity(SplashScreenActivity.class).setup().pause().stop().destroy();
        pass(3);
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void introTermsOpenPrivacyPageAndAgreeOpensLogin() {
        IntroScreenActivity intro = Host.launch(IntroScreenActivity.class, null);
        // The terms link opens the privacy page in a browser but does not mark the intro as seen.
        // Only agree does that, and it then finishes the intro.
        intro.findViewById(R.id.terms_and_conditions_tv).performClick();
        Intent browser = shadowOf(intro).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.walletservice.example/en/privacy-notice", browser.getDataString());
        assertFalse(prefs().isIntroViewed());
        intro.findViewById(R.id.agree_tv).performClick();
        assertTrue(prefs().isIntroViewed());
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void loginPicksCountryConfirmsAndRequestsOtp() throws Exception {
        LoginActivity login = Host.launch(LoginActivity.class, null);
        assertEquals(1, ((ViewFlipper) login.findViewById(R.id.login_view_flipper)).getDisplayedChild());
        assertEquals("Kuwait", text(login, R.id.country_names_helper_btn));
        String[] names = login.getResources().getStringArray(R.array.Country_names);
        String[] codes = login.getResources().getStringArray(R.array.CountryCodes);
        // Countries are picked from last to first, so the loop ends on index 0, whose code the
        // confirm dialog below shows as +965.
        for (int i = names.length - 1; i >= 0; i--) {
            login.findViewById(R.id.country_names_helper_btn).performClick();
            pick(i);
            assertEquals(names[i], text(login, R.id.country_names_helper_btn));
            assertEquals("+" + codes[i], text(login, R.id.input_country_code));
        }
        EditText number = login.findViewById(R.id.input_number);
        number.setText("55501234");
        login.findViewById(R.id.generate_otp_img).performClick();
        assertEquals("+965 55501234", text(ShadowDialog.getLatestDialog(), R.id.body_1_tv));
        // Pressing no on the confirm dialog returns focus to the number and starts nothing.
        // Pressing yes then requests the OTP and opens verification, with the number passed as
        // "code:number".
        click(R.id.negative_btn);
        assertTrue(number.isFocused());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        login.findViewById(R.id.generate_otp_img).performClick();
        click(R.id.positive_btn);
        assertEquals("965:55501234", shadowOf(app()).peekNextStartedActivity().getStringExtra("mobile"));
        // The OTP the server issued is stored as the temp OTP.
        assertEquals(Host.sServer.otpOf("55501234"), prefs().getTempOTP());
        assertEquals("+965 55501234", text(Host.next(), R.id.mobile_number_tv));
    }

    @Test
    public void loginNumberRules() {
        LoginActivity login = Host.launch(LoginActivity.class, null);
        EditText number = login.findViewById(R.id.input_number);
        // An empty field and an all-zero number both give the empty alert, and the zeros are
        // cleared from the field.
        assertEquals(login.getString(R.string.number_empty_alert), done(number));
        number.setText("00000000");
        assertEquals(login.getString(R.string.number_empty_alert), done(number));
        assertEquals("", number.getText().toString());
        // Seven digits fail the rule for other countries.
        number.setText("5550123");
        assertEquals(login.getString(R.string.number_others_validate_message), done(number));
        login.findViewById(R.id.country_names_helper_btn).performClick();
        // Index 5 is a country with its own rule. Nine digits are rejected and no confirm dialog
        // opens, while eleven digits reach the dialog as the first ten under +91.
        pick(5);
        number.setText("900000001");
        assertEquals(login.getString(R.string.number_ind_validate_message), done(number));
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomConfirmNumberDialog);
        number.setText("90000000012");
        done(number);
        assertEquals("+91 9000000001", text(ShadowDialog.getLatestDialog(), R.id.body_1_tv));
    }

    @Test
    public void verifyCountsDownResendsAndStoresTheUser() throws Exception {
        Activity verify = verifyScreen("55501234");
        EditText otp = verify.findViewById(R.id.input_otp);
        // The OTP field stays disabled for the first 16 seconds and is enabled by 17.
        pass(16);
        assertFalse(otp.isEnabled());
        pass(1);
        assertTrue(otp.isEnabled());
        // Resend counts once and disables the field again, so another 17 seconds must pass before
        // typing.
        verify.findViewById(R.id.resend_otp_tv).performClick();
        Host.idle();
        assertEquals(1, prefs().getOTPResendCounter());
        assertFalse(otp.isEnabled());
        pass(17);
        otp.setText(Host.sServer.otpOf("55501234"));
        verify.findViewById(R.id.verify_btn).performClick();
        Host.idle();
        assertEquals(HomeActivity.class.getName(), next());
        assertTrue(prefs().isUserLoggedIn());
        // The stored details are the ones the fake server holds for this merchant.
        assertEquals("101", new JSONObject(prefs().getUserDetails()).getString("ID"));
    }

    @Test
    public void smsWithTheOtpFillsItInAndVerifies() throws Exception {
        Activity verify = verifyScreen("55501234");
        String code = Host.sServer.otpOf("55501234");
        // A code sure to differ from the real one: "0000", unless that is the real code, in which
        // case "1111".
        sms(code.equals("0000") ? "1111" : "0000");
        assertEquals(verify.getString(R.string.otp_mismatch_alert), ShadowToast.getTextOfLatestToast());
        // After a mismatch the field and button stay usable. The right SMS then fills the field
        // and verifies without a click.
        assertTrue(verify.findViewById(R.id.input_otp).isEnabled());
        assertTrue(verify.findViewById(R.id.verify_btn).isEnabled());
        sms(code);
        assertEquals(code, text(verify, R.id.input_otp));
        assertEquals(HomeActivity.class.getName(), next());
        assertTrue(prefs().isUserLoggedIn());
    }

    @Test
    public void serverMessagesForUnregisteredNumberWrongOtpAndEditedNumber() throws Exception {
        // The unregistered number shows the server's message and opens no verification screen.
        requestOtp("55500000");
        assertEquals(NOT_REGISTERED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedActivity());
        Activity verify = verifyScreen("55501234");
        // Waits out the 17 seconds so the field is enabled.
        pass(17);
        String code = Host.sServer.otpOf("55501234");
        ((EditText) verify.findViewById(R.id.input_otp)).setText(code.equals("0000") ? "1111" : "0000");
        verify.findViewById(R.id.verify_btn).performClick();
        Host.idle();
        assertEquals(verify.getString(R.string.otp_mismatch_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().isUserLoggedIn());
        // Editing the number on the verification screen and asking again gives the same refusal
        // and still starts nothing.
        verify.findViewById(R.id.edit_mobile_img).performClick();
        ((EditText) verify.findViewById(R.id.input_number)).setText("55500000");
        verify.findViewById(R.id.generate_otp_img).performClick();
        Host.idle();
        assertEquals(NOT_REGISTERED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void newMerchantSetsPasswordThatHomeSavesOnServer() throws Exception {
        // This number signs in without a password set, so verification leads to
        // SetPasswordActivity.
        Activity verify = verifyScreen("66602345");
        pass(17);
        ((EditText) verify.findViewById(R.id.input_otp)).setText(Host.sServer.otpOf("66602345"));
        verify.findViewById(R.id.verify_btn).performClick();
        Host.idle();
        Activity set = Host.next();
        assertTrue(set instanceof SetPasswordActivity);
        ((EditText) set.findViewById(R.id.input_new_password)).setText("5678");
        ((EditText) set.findViewById(R.id.input_confirm_password)).setText("5678");
        set.findViewById(R.id.submit_password_btn).performClick();
        // The password travels to Home as an extra, and Home sends it on to the server record
        // checked last.
        assertEquals("5678", shadowOf(app()).peekNextStartedActivity().getStringExtra("password"));
        assertTrue(Host.next() instanceof HomeActivity);
        assertEquals("5678", Host.sServer.merchant("66602345").getString("password"));
    }

    @Test
    public void setPasswordRules() {
        SetPasswordActivity set = Host.launch(SetPasswordActivity.class, null);
        EditText password = set.findViewById(R.id.input_new_password);
        EditText confirm = set.findViewById(R.id.input_confirm_password);
        // The rules are checked in turn by pressing done in the confirm field: empty, shorter than
        // four, and a mismatch. None of these starts an activity.
        assertEquals(set.getString(R.string.new_password_empty_alert), done(confirm));
        password.setText("abc");
        confirm.setText("abc");
        assertEquals(set.getString(R.string.password_length_validation_alert), done(confirm));
        password.setText("abcd");
        confirm.setText("abce");
        assertEquals(set.getString(R.string.confirm_password_alert), done(confirm));
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void logoutFromHomeMenuClearsTheUserAndOpensLogin() throws Exception {
        Host.signIn("965", "55501234");
        HomeActivity home = Host.launch(HomeActivity.class, null);
        // Logout clears the login state and details, then starts Login with
        // FLAG_ACTIVITY_CLEAR_TASK so earlier screens are dropped.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        assertFalse(prefs().isUserLoggedIn());
        assertEquals("", prefs().getUserDetails());
        Intent login = shadowOf(app()).peekNextStartedActivity();
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals(LoginActivity.class.getName(), next());
        assertTrue(home.isFinishing());
    }

    /** Types the number on a new login screen and confirms it with "yes". */
    static void requestOtp(String number) {
        LoginActivity login = Host.launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.input_number)).setText(number);
        login.findViewById(R.id.generate_otp_img).performClick();
        click(R.id.positive_btn);
    }

    /**
     * Requests an OTP for the number and returns the verification screen it opened. The number
     * must be one the server accepts, or no screen is started.
     */
    static Activity verifyScreen(String number) throws Exception {
        requestOtp(number);
        return Host.next();
    }

    static void pick(int item) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        Host.idle();
    }

    private static void click(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        Host.idle();
    }

    /**
     * Sends IME done to the field, which runs its checks, and returns the latest toast. If a check
     * shows no toast, whatever toast came before is returned.
     */
    private static String done(EditText field) {
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Starts whatever activity the manifest names as launcher, so the test follows the real entry
     * point.
     */
    private static String splash() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Host.launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        // Nothing has started at 2.9 seconds. After the last 100 ms, three seconds in total, the
        // splash has finished and started its target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(app()).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return next();
    }

    private static void sms(String code) {
        // Broadcasts SMS_RECEIVED with one PDU in "pdus" and the "3gpp" format, the extras
        // Android's SMS parsing reads.
        app().sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{deliverPdu(code + " is your verification code")}).putExtra("format", "3gpp"));
        Host.idle();
    }

    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A GSM SMS-DELIVER PDU from +12345 with a 7-bit body. */
    private static byte[] deliverPdu(String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        byte[] head = {0, 4, 5, (byte) 0x91, 0x21, 0x43, (byte) 0xF5, 0, 0, 0x52, 0x10, 0x10, 0x21, 0x43, 0x65, 0};
        pdu.write(head, 0, head.length);
        // The length byte counts characters (septets), not packed bytes.
        pdu.write(body.length());
        // Packs each char as 7 bits, low bits first. bits holds how many bits are waiting in
        // septets, and whenever eight or more are held the low byte is written and shifted out.
        // For example, eight chars make 56 bits: the first char writes nothing, each of the next
        // seven writes one byte, and bits ends at 0.
        int bits = 0, septets = 0;
        for (char c : body.toCharArray()) {
            septets |= c << bits;
            for (bits += 7; bits >= 8; bits -= 8, septets >>>= 8) {
                pdu.write(septets & 0xFF);
            }
        }
        // Leftover bits short of a full byte go out as one final byte; write keeps only its low
        // eight bits.
        if (bits > 0) {
            pdu.write(septets);
        }
        return pdu.toByteArray();
    }

    /**
     * Removes the next started intent and returns its activity class name, so a started activity
     * must be waiting in the queue.
     */
    static String next() {
        return shadowOf(app()).getNextStartedActivity().getComponent().getClassName();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static PreferenceData prefs() {
        return Manager.getInstance().getPreferenceData();
    }
}
