/*
 * Robolectric tests that drive library pieces no screen calls: alerts, the cart edit dialog,
 * fragments, a card animation, and the update and HTTPS helpers. PayHost is a bare activity, built
 * fresh in setUp, that hosts the fragments and dialogs and records what HomeMainFragment hands it.
 * mNotifier appends Y or N to mSaid for each OK callback, so a test reads the whole sequence of
 * dialog answers as one string. okToasts and tap click a button and check the toast it raised.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.widget.EditText;
import android.widget.TextView;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.i.OnClickNotifier;
import com.jalratix.swipe.i.PaynowClickedListener;
import com.jalratix.swipe.views.HomeMainFragment;
import com.jalratix.swipe.views.animation.ViewAnimation;
import com.jalratix.swipe.views.utils.CustomAlert;
import com.jalratix.swipe.views.utils.CustomDialogForEdit;
import com.jalratix.swipe.views.utils.NetworkErrorFragment;
import com.symevan.utils.NetUtils;
import com.symevan.utils.VersionUtils;

import java.io.File;
import java.time.Duration;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Library pieces no screen calls, each used by a caller of this test's own. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {

    /** A host that hands itself in as the fragment's PaynowClickedListener. */
    public static class PayHost extends AppCompatActivity implements PaynowClickedListener {
        /**
         * Holds the last number and scan flag as one string, for example 965:12345678 false.
         */
        String mPicked;

        @Override
        public void onSelectForPay(String mobileNumber, boolean isQRCodeScan) {
            mPicked = mobileNumber + " " + isQRCodeScan;
        }
    }

    private PayHost mHost;
    private final StringBuilder mSaid = new StringBuilder();
    /**
     * Shared by every dialog in a test, so mSaid keeps their answers in order.
     */
    private final OnClickNotifier mNotifier = new OnClickNotifier() {
        @Override
        public void onClickOk(boolean isTrue) {
            mSaid.append(isTrue ? 'Y' : 'N');
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        // Built without Host.launch, so there is no manifest check and no running-task entry.
        mHost = Robolectric.buildActivity(PayHost.class).setup().get();
    }

    @Test
    public void customAlertButtonsNotify() {
        CustomAlert.showSimpleAlert(mHost, mNotifier, "Saved");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Saved", shadowOf(dialog).getMessage().toString());
        // Positive on the simple alert notifies true, giving Y.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        CustomAlert.showSimpleAlertCstBtn(mHost, mNotifier, "Sure?", "Yes", "No");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Negative gives N, and the positive button of a third alert gives Y, so the three dialogs
        // produce YNY.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        CustomAlert.showSimpleAlertCstBtn(mHost, mNotifier, "Sure?", "Yes", "No");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("YNY", mSaid.toString());
    }

    @Test
    public void customDialogForEditRewritesCartEntry() throws Exception {
        Locale locale = Locale.getDefault();
        // A locale that writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        // The default locale is restored in finally, so a failed assertion does not carry the
        // German locale into later tests.
        try {
            editCartEntry();
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void editCartEntry() throws Exception {
        PreferenceData prefs = Manager.getInstance().getPreferenceData();
        // Two cart entries; only entry 1 may be rewritten, and entry 2 must stay as is.
        prefs.setCartInfo("[{\"id\":\"1\",\"price\":\"10\",\"qty\":\"2\"},{\"id\":\"2\",\"price\":\"5\",\"qty\":\"1\"}]");
        CustomDialogForEdit dialog = new CustomDialogForEdit(mHost, new JSONObject("{id:'1',price:'10',qty:'2'}"),
                "OK", "Cancel", mNotifier);
        dialog.show();
        EditText quantity = dialog.findViewById(R.id.input_quantity);
        EditText amount = dialog.findViewById(R.id.input_amount);
        TextView total = dialog.findViewById(R.id.total_amount);
        String label = mHost.getString(R.string.total_amount);
        // The unit amount shows as price / qty = 10 / 2 = 5.000 and the total as 2 × 5 = 10.000.
        // Both use points despite the German default.
        assertEquals("5.000", amount.getText().toString());
        assertEquals(label + "10.000", total.getText().toString());
        quantity.setText("3");
        // The total follows the quantity: 3 × 5.000 = 15.000.
        assertEquals(label + "15.000", total.getText().toString());
        quantity.setText("");
        okToasts(dialog, R.string.Please_enter_quantity);
        quantity.setText("0");
        okToasts(dialog, R.string.quantity_should_be_grater_than_zero);
        quantity.setText("3");
        // The amount filter clears a lone point, as on the home screen.
        amount.setText(".");
        assertEquals("", amount.getText().toString());
        okToasts(dialog, R.string.Please_enter_amount);
        amount.setText("0");
        okToasts(dialog, R.string.Amount_should_be_grater_than_zero);
        amount.setText("4");
        // 3 × 4 = 12.000.
        assertEquals(label + "12.000", total.getText().toString());
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals("Y", mSaid.toString());
        assertFalse(dialog.isShowing());
        JSONArray cart = new JSONArray(prefs.getCartInfo());
        // The stored price is the line total, 3 × 4 = 12, with qty 3; the untouched entry keeps
        // its string price 5.
        assertEquals(12.0, cart.getJSONObject(0).getDouble("price"), 0);
        assertEquals(3, cart.getJSONObject(0).getLong("qty"));
        assertEquals("5", cart.getJSONObject(1).getString("price"));
    }

    @Test
    public void homeMainFragmentHandsNumberToHost() {
        // The fragment's check reads the home screen, which runs beneath any host.
        Robolectric.buildActivity(HomeActivity.class).create();
        HomeMainFragment fragment = new HomeMainFragment();
        // commitNow attaches the fragment at once, so its view exists for the clicks.
        mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        EditText number = fragment.getView().findViewById(R.id.input_mobile_number);
        tap(fragment, R.id.amount_btn, R.string.number_empty_alert);
        // An all-zero number is refused as empty, and the field is cleared.
        number.setText("000");
        tap(fragment, R.id.amount_btn, R.string.number_empty_alert);
        assertEquals("", number.getText().toString());
        // Under the default 965 code, seven digits get the other-country message, while eight are
        // handed to the host as code:number with the scan flag.
        number.setText("1234567");
        tap(fragment, R.id.qr_btn, R.string.number_others_validate_message);
        number.setText("12345678");
        fragment.getView().findViewById(R.id.amount_btn).performClick();
        assertEquals("965:12345678 false", mHost.mPicked);
        fragment.getView().findViewById(R.id.qr_btn).performClick();
        assertEquals("965:12345678 true", mHost.mPicked);
        // After the country list's sixth entry is picked, a nine-digit number draws
        // number_ind_validate_message.
        fragment.getView().findViewById(R.id.country_names_helper_btn).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        number.setText("987654321");
        tap(fragment, R.id.amount_btn, R.string.number_ind_validate_message);
    }

    @Test
    public void networkErrorFragmentShowsOfflineView() {
        Fragment fragment = new NetworkErrorFragment();
        mHost.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The offline view's first child is its text.
        TextView text = (TextView) ((android.view.ViewGroup) fragment.getView()).getChildAt(0);
        assertEquals(mHost.getString(R.string.no_internet), text.getText().toString());
    }

    @Test
    public void viewAnimationEntersCard() {
        CardView card = new CardView(mHost);
        mHost.setContentView(card);
        // The card starts 150 px down; after one second of looper time it ends in place and fully
        // opaque.
        ViewAnimation.animateCardDownToTopEnter(card);
        assertEquals(150f, card.getTranslationY(), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, card.getAlpha(), 0);
        assertEquals(0f, card.getTranslationY(), 0);
    }

    @Test
    public void versionUtilsDownloadsUpdate() throws Exception {
        // The stub server serves the version file; the test polls with idleUntil until the update
        // dialog appears.
        VersionUtils.checkForUpdates(mHost, "https://api.merchant.example/apk/version.json");
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New version V1.1", shadowOf(dialog).getTitle().toString());
        // Accepting starts the download; the test waits for the latest dialog to close, which
        // marks its end.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ShadowDialog.getLatestDialog().isShowing();
            }
        });
        File apk = new File(mHost.getExternalFilesDir(null), "swipe.apk");
        // The stub APK body is plain text, read whole with the \A delimiter.
        assertEquals("Swipe 1.1", new Scanner(apk, "UTF-8").useDelimiter("\\A").next());
        Intent install = shadowOf(mHost).getNextStartedActivity();
        // The download ends by starting an install intent typed as a package archive.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void netUtilsGetsOverHttps() throws Exception {
        // Fetches the same version file from the stub server over HTTPS on port 443.
        String json = NetUtils.getString("https", "api.merchant.example", 443, "/apk/version.json");
        assertEquals("1.1", new JSONObject(json).getString("versionName"));
    }

    /**
     * Clicks OK on the edit dialog and checks that the given refusal was toasted.
     */
    private void okToasts(CustomDialogForEdit dialog, int text) {
        dialog.findViewById(R.id.positive_btn).performClick();
        assertEquals(mHost.getString(text), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Clicks the fragment's button and checks that the given toast was raised.
     */
    private void tap(HomeMainFragment fragment, int button, int toast) {
        fragment.getView().findViewById(button).performClick();
        assertEquals(mHost.getString(toast), ShadowToast.getTextOfLatestToast());
    }
}
