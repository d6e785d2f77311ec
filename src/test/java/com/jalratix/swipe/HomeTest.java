/*
 * Robolectric tests of the home screen: paying, the amount input rules, the merchant status check,
 * location tracking, the SMS permission request, the menu and the exit dialog. Each test signs in
 * through home(), which goes through the stub server and launches HomeActivity with Host.launch,
 * so the screen's startup requests have run and been delivered before any assertion. Started
 * activities and services are read from the ShadowApplication queues, which hand out each entry
 * once in order. A null therefore means nothing new was started since the last read.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.utils.LocationService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set after Host.setUp in each test; app() wraps it in its shadow to read started activities
     * and services.
     */
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        mApp = RuntimeEnvironment.getApplication();
    }

    /**
     * Different numbers select different stub merchants, so a test may call this again to relaunch
     * the screen as another merchant.
     */
    static HomeActivity home(String countryCode, String number) throws Exception {
        Host.signIn(countryCode, number);
        return Host.launch(HomeActivity.class, new Intent());
    }

    private ShadowApplication app() {
        return shadowOf(mApp);
    }

    @Test
    public void payRequestsGatewayAndOpensPaymentScreen() throws Exception {
        HomeActivity home = home("965", "55501234");
        ((EditText) home.findViewById(R.id.amount_etv)).setText("12.5");
        home.findViewById(R.id.pay_btn).performClick();
        // The gateway request runs at execute(), and its reply is delivered on this idle before
        // the payment screen is started.
        Host.idle();
        List<JSONObject> payments = Host.sServer.payments();
        JSONObject p = payments.get(payments.size() - 1);
        // The request names the merchant by its stub ID, 101, not by the phone number.
        assertEquals("101", p.getString("MessangerID"));
        assertEquals(12.5, p.getDouble("Amount"), 0);
        Intent next = app().getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        // The amount is passed on as the typed text, not as a reformatted number.
        assertEquals("12.5", next.getStringExtra("amount"));
    }

    @Test
    public void amountRules() throws Exception {
        HomeActivity home = home("965", "55501234");
        EditText amount = home.findViewById(R.id.amount_etv);
        // Each pair is typed text and what the field keeps. A lone point is cleared, digits after
        // the third decimal are dropped (12.34567 keeps 12.345), 0.000 is cleared, while 0.0 and
        // 7.25 stay.
        String[][] typed = {{".", ""}, {"12.34567", "12.345"}, {"0.000", ""}, {"0.0", "0.0"}, {"7.25", "7.25"}};
        for (String[] t : typed) {
            amount.setText(t[0]);
            assertEquals(t[1], amount.getText().toString());
        }
        amount.setText("");
        home.findViewById(R.id.pay_btn).performClick();
        assertEquals(home.getString(R.string.Please_enter_amount), ShadowToast.getTextOfLatestToast());
        // 0.0 passes the input filter but is refused at the click for not being above zero.
        amount.setText("0.0");
        home.findViewById(R.id.pay_btn).performClick();
        assertEquals(home.getString(R.string.Amount_should_be_grater_than_zero), ShadowToast.getTextOfLatestToast());
        // Neither refused click started an activity.
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void inactiveMerchantIsLoggedOut() throws Exception {
        // The stub server reports this number's merchant as inactive, so the startup status check
        // shows the toast and sends the screen back to login with the logout flag.
        HomeActivity home = home("965", "99903456");
        assertEquals(home.getString(R.string.unauthorized_access), ShadowToast.getTextOfLatestToast());
        Intent next = app().getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("YES", next.getStringExtra("logout"));
        assertTrue(home.isFinishing());
        // The saved user details no longer hold the number, so the logout cleared them.
        assertFalse(Manager.getInstance().getPreferenceData().getUserDetails().contains("99903456"));
    }

    @Test
    public void onlyExitNowLogsOut() throws Exception {
        assertFalse(home("965", "55501234").isFinishing());
        // Rewrites the saved ID to one the stub server does not know. The relaunched screen must
        // stay open and start nothing, so an unknown merchant does not log out.
        Manager.getInstance().getPreferenceData().setUserDetails(new JSONObject(
                Manager.getInstance().getPreferenceData().getUserDetails()).put("ID", "999").toString());
        HomeActivity unknown = Host.launch(HomeActivity.class, new Intent());
        assertFalse(unknown.isFinishing());
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void trackingCheckBranches() throws Exception {
        // Reports LocationService as already running, so the first launch's tracking check sees a
        // live service.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(mApp, LocationService.class);
        shadowOf(mApp.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        home("965", "55501234");
        // For the 965 merchant, the running service is stopped.
        assertEquals(LocationService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        home("91", "9876543210");
        // For the 91 merchant, with the service already running, none is started again.
        assertNull(app().getNextStartedService());
        // With no service running and both location providers off, the check shows the enable-GPS
        // dialog instead of starting the service.
        shadowOf(mApp.getSystemService(ActivityManager.class)).setServices(
                Collections.<ActivityManager.RunningServiceInfo>emptyList());
        LocationManager lm = mApp.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        HomeActivity home = home("91", "9876543210");
        assertNull(app().getNextStartedService());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.content_tv);
        assertEquals(home.getString(R.string.enable_gps), message.getText().toString());
    }

    @Test
    public void locationServiceUploadsLastLocation() throws Exception {
        LocationManager lm = mApp.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(9.9312);
        fix.setLongitude(76.2673);
        fix.setTime(System.currentTimeMillis());
        // Gives the GPS provider a last known fix stamped now; the service is expected to upload
        // this fix.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        home("91", "9876543210");
        Intent started = app().getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // getServiceInfo throws NameNotFoundException for a service missing from the manifest, so
        // this line checks that LocationService is declared.
        mApp.getPackageManager().getServiceInfo(started.getComponent(), 0);
        // The started intent is replayed into a service controller, since Robolectric only records
        // the start and does not run the service.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        Host.idle();
        List<JSONObject> locations = Host.sServer.locations();
        JSONObject last = locations.get(locations.size() - 1);
        // The upload names the signed-in 91 merchant by its stub ID, together with the fix's
        // coordinates.
        assertEquals("104", last.getString("MessengerID"));
        assertEquals(9.9312, last.getDouble("Latitude"), 1e-9);
        assertEquals(76.2673, last.getDouble("Longitude"), 1e-9);
        int uploads = Host.sServer.locations().size();
        // After a suspended connection, a second start command must still upload one more
        // location.
        service.get().onConnectionSuspended(1);
        service.startCommand(0, 2);
        Host.idle();
        assertEquals(uploads + 1, Host.sServer.locations().size());
    }

    @Test
    public void startAsksForTheSmsPermission() throws Exception {
        Host.signIn("965", "55501234");
        // Host.setUp granted every requested permission; denying only RECEIVE_SMS leaves that one
        // for the screen to request.
        app().denyPermissions(Manifest.permission.RECEIVE_SMS);
        // Built directly rather than through Host.launch, so the controller can pause, stop and
        // destroy the activity at the end.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        assertTrue(Arrays.asList(shadowOf(home.get()).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.RECEIVE_SMS));
        home.pause().stop().destroy();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        HomeActivity home = home("965", "55501234");
        // items and screens are parallel arrays: the nth menu item must start the nth screen.
        int[] items = {R.id.action_account, R.id.action_dashboard, R.id.action_order, R.id.action_help, R.id.action_contact_us};
        Class<?>[] screens = {MyAccountActivity.class, DashboardActivity.class, OrdersActivity.class,
                FAQHelpActivity.class, ContactUsActivity.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(home).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), app().getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        HomeActivity home = home("965", "55501234");
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(home.getString(R.string.app_exit),
                ((TextView) dialog.findViewById(R.id.content_tv)).getText().toString());
        // The negative button leaves the screen open.
        dialog.findViewById(R.id.negative_btn).performClick();
        assertFalse(home.isFinishing());
        // A second back press shows a fresh dialog whose positive button finishes the screen.
        home.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        assertTrue(home.isFinishing());
    }
}
