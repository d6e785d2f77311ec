/*
 * Robolectric tests of the account screen against the test server in Host. The first test writes
 * new details straight to the server, opens the screen to check that it shows them, then edits the
 * first name in the "Edit" dialog and checks both the server and the screen. The second test
 * connects a fake card reader through a headset plug broadcast, reaches the account screen from
 * the home menu and saves the reader's ID to the merchant's record.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.net.HttpConnectionHelper;
import com.symevan.SwipeHandler;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        // Host.setUp runs before the sign-in, so every test starts from a fresh test setup and
        // signed in as this merchant.
        Host.setUp();
        Host.signIn("91", "9876543210");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsRefreshAndEditProfile() throws Exception {
        // nanoTime makes the email unique, so the screen can only show it if it fetched the
        // details after this update.
        String email = "ravi" + System.nanoTime() + "@shop.example";
        // Updates the server before the screen opens, so the values checked below come from the
        // screen's own fetch.
        new HttpConnectionHelper(RuntimeEnvironment.getApplication()).getConnection("http://api.swipeportal.example/api/UpdateUser",
                new JSONObject().put("ContactNumber", "9876543210").put("FirstName", "Ravi").put("LastName", "Kumar").put("Email", email));
        MyAccountActivity account = Host.launch(MyAccountActivity.class, null);
        assertEquals(email, text(account, R.id.email_tv));
        assertEquals("9876543210", text(account, R.id.contact_number_tv));
        // The company name is not part of the update, so this value comes from the server's record
        // for the merchant.
        assertEquals("Kumar Deliveries", text(account, R.id.company_name_tv));
        assertEquals("Ravi Kumar", text(account, R.id.user_name_tv));

        account.findViewById(R.id.edit_now_iv).performClick();
        Host.idle();
        // The edit dialog is a DialogFragment found by its "Edit" tag.
        Dialog edit = ((DialogFragment) account.getSupportFragmentManager().findFragmentByTag("Edit")).getDialog();
        ((EditText) edit.findViewById(R.id.f_name_etv)).setText("Ravindra");
        edit.findViewById(R.id.update_btn).performClick();
        Host.idle();
        // The server and the screen header must both show the new first name after the update.
        assertEquals("Ravindra", Host.sServer.merchant("9876543210").getString("FirstName"));
        assertEquals("Ravindra Kumar", text(account, R.id.user_name_tv));
    }

    @Test
    public void updateReaderId() throws Exception {
        // The fake reader reports the ID "SR-7777" and an 80% battery.
        SwipeHandler.setReader("SR-7777", 80);
        // The plug broadcast with state 1 attaches the reader; it is sticky, so a receiver
        // registered later still gets it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        HomeActivity home = Host.launch(HomeActivity.class, null);
        // Waits until the app marks the reader connected, which must happen before the account
        // screen can save its ID.
        Host.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Manager.getInstance().isDeviceConnected();
            }
        });
        shadowOf(home).clickMenuItem(R.id.action_account);
        Activity account = Host.next();
        account.findViewById(R.id.update_device_id_btn).performClick();
        Host.idle();
        // Confirms the save in the dialog that the button opened.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        Host.idle();
        assertEquals("SR-7777", Host.sServer.merchant("9876543210").getString("SwapCardId"));
        assertEquals(account.getString(R.string.device_id_save_successfully), ShadowToast.getTextOfLatestToast());
        // Unplugs the reader, replacing the sticky plugged state so it does not carry into later
        // tests.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.idle();
    }
}
