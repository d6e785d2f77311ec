/*
 * Robolectric tests of the card reader on the home screen. A fake reader is set up, and the
 * headset plug broadcast attaches or detaches it. Helpers wait for the connected header, build a
 * magnetic track with a given card number, and swipe a card with an amount, returning the activity
 * that the swipe started. The tests cover the header and battery display, which card numbers lead
 * to payment, an alert or a toast, and malformed tracks that must be ignored. Each test that plugs
 * the reader in unplugs it at the end.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.views.utils.SimpleCustomDialog;
import com.symevan.SwipeHandler;

import java.time.Duration;
import java.time.YearMonth;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    /**
     * Two years ahead, so the generated cards are never expired.
     */
    static final YearMonth EXPIRY = YearMonth.now().plusYears(2);

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /**
     * State 1 plugs the reader in and 0 unplugs it; idling lets the app handle the broadcast
     * before the caller checks anything.
     */
    static void plug(int state) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        Host.idle();
    }

    /** Merchant 101's home with its reader plugged in and powered on. */
    static HomeActivity plugged(int battery) throws Exception {
        // Signs in as a merchant and opens the home screen before the reader is attached.
        final HomeActivity home = HomeTest.home("965", "55501234");
        SwipeHandler.setReader("SR-000101", battery);
        plug(1);
        // Polls until the header shows the connected text, so the reader's ID and battery are
        // known before the test runs.
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return home.getString(R.string.device_connected).equals(header(home));
            }
        });
        return home;
    }

    static String track(String number) {
        // Builds "B" + number + "^KUMAR/RAVI^" + two-digit year + two-digit month + "1010000?";
        // month 3 is written "03" because of %02d.
        return String.format(Locale.US, "B%s^KUMAR/RAVI^%02d%02d1010000?", number, EXPIRY.getYear() % 100, EXPIRY.getMonthValue());
    }

    /** Types the amount and swipes the card; returns what the app started. */
    static Intent swipe(HomeActivity home, String amount, String track) {
        ((EditText) home.findViewById(R.id.amount_etv)).setText(amount);
        // The fake reader delivers the track as if the card had been swiped.
        SwipeHandler.swipeCard(track);
        Host.idle();
        // Null when the swipe started no activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String header(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.device_connected_status_tv)).getText().toString();
    }

    private static int headerColour(HomeActivity home) {
        return ((ColorDrawable) home.findViewById(R.id.top_banner).getBackground()).getColor();
    }

    @Test
    public void plugAndUnplugChangeTheHeader() throws Exception {
        // Plugging in turns the header green, shows the battery opener and records the reader's
        // ID.
        HomeActivity home = plugged(60);
        assertEquals(home.getResources().getColor(R.color.colorGreen), headerColour(home));
        assertEquals(View.VISIBLE, home.findViewById(R.id.get_battery_info_status_tv).getVisibility());
        assertEquals("SR-000101", Manager.sCardSwipeDeviceID);
        plug(0);
        assertEquals(home.getString(R.string.device_disconnected), header(home));
        assertEquals(home.getResources().getColor(R.color.red), headerColour(home));
        assertEquals(View.GONE, home.findViewById(R.id.get_battery_info_status_tv).getVisibility());
        // Unplugging resets the stored reader ID to an empty string.
        assertEquals("", Manager.sCardSwipeDeviceID);
    }

    @Test
    public void batteryStripShowsLevelWithBandIcon() throws Exception {
        HomeActivity home = plugged(0);
        View opener = home.findViewById(R.id.get_battery_info_status_tv);
        View strip = home.findViewById(R.id.battery_status_strip);
        ImageView icon = home.findViewById(R.id.battery_img_view);
        // Each pair of levels sits on a band edge: 25 and 26, 44 and 45, 74 and 75, so the icon
        // band is checked on both sides of each limit.
        int[] levels = {1, 26, 25, 45, 44, 75, 74, 100};
        int[] bands = {R.drawable.battery_0_to_25, R.drawable.battery_26_to_44, R.drawable.battery_0_to_25,
                R.drawable.battery_45_to_74, R.drawable.battery_26_to_44, R.drawable.battery_75_to_100,
                R.drawable.battery_45_to_74, R.drawable.battery_75_to_100};
        for (int i = 0; i < levels.length; i++) {
            SwipeHandler.setReader("SR-000101", levels[i]);
            opener.performClick();
            assertEquals(View.VISIBLE, strip.getVisibility());
            assertEquals(levels[i] + "%", ((TextView) home.findViewById(R.id.batter_percentage_tv)).getText().toString());
            assertEquals(bands[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            // After 4 seconds the strip has closed and the opener is back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            assertEquals(View.GONE, strip.getVisibility());
            assertEquals(View.VISIBLE, opener.getVisibility());
        }
        // A level of 0 does not open the strip, and the icon keeps the drawable from the last
        // level shown.
        SwipeHandler.setReader("SR-000101", 0);
        opener.performClick();
        assertEquals(View.GONE, strip.getVisibility());
        assertEquals(R.drawable.battery_75_to_100, shadowOf(icon.getDrawable()).getCreatedFromResId());
        plug(0);
    }

    @Test
    public void swipePaysKnetAndAlertsOtherCards() throws Exception {
        HomeActivity home = plugged(60);
        // A number starting with 888888 opens PaymentActivity with the card number, a four-digit
        // year, a two-digit month and the amount as typed.
        Intent pay = swipe(home, "3.5", track("8888881234567890"));
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("8888881234567890", pay.getStringExtra("cardNumber"));
        assertEquals(String.valueOf(EXPIRY.getYear()), pay.getStringExtra("expYear"));
        assertEquals(String.format(Locale.US, "%02d", EXPIRY.getMonthValue()), pay.getStringExtra("expMonth"));
        assertEquals("3.5", pay.getStringExtra("amount"));
        // A number starting with 4 starts nothing and shows the Visa/Master alert dialog.
        assertNull(swipe(home, "3.5", track("4111111111111111")));
        TextView alert = ShadowDialog.getLatestDialog().findViewById(R.id.content_tv);
        assertEquals("Visa/Master card service not available now!", alert.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A five-digit number gives the "No card details found!" toast.
        assertNull(swipe(home, "3.5", track("12345")));
        assertEquals("No card details found!", ShadowToast.getTextOfLatestToast());
        plug(0);
    }

    @Test
    public void tracksWithoutTheFormatGiveNoCard() throws Exception {
        HomeActivity home = plugged(60);
        String good = track("8888881234567890");
        assertEquals(PaymentActivity.class.getName(), swipe(home, "3.5", good).getComponent().getClassName());
        // The payment count is taken after the valid swipe, so any payment made by a bad track
        // would raise it.
        int payments = Host.sServer.payments().size();
        // Malformed variants: a wrong first letter, "=" in place of "^", no closing "?", and no
        // expiry field.
        String[] bad = {"A" + good.substring(1), good.replace("^", "="), good.replace("?", ""),
                good.substring(0, good.lastIndexOf('^')) + "?"};
        for (String t : bad) {
            assertNull(swipe(home, "3.5", t));
        }
        // A bad track shows no alert dialog, no toast and makes no payment.
        assertFalse(ShadowDialog.getLatestDialog() instanceof SimpleCustomDialog);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(payments, Host.sServer.payments().size());
        plug(0);
    }
}
