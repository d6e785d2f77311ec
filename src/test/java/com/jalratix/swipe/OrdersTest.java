/*
 * Robolectric tests for the orders list, run against the test server in Host.sServer. setUp signs
 * in and makes sure messenger 104 has at least twelve payments, paying through the bank page with
 * pay(). It records the newest payment ID in mLastId and opens OrdersActivity. The tests cover
 * paging and the details screen, the SMS receipt sheet opened from the first row, that sheet after
 * activity recreation, and the phone number rules. receipts() counts what the server recorded for
 * mLastId, so each assertion reads back a real send.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalratix.swipe.net.HttpConnectionHelper;
import com.jalratix.swipe.views.utils.SendSMSOverlay;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    private OrdersActivity mOrders;
    private ListView mList;
    private String mLastId;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        Host.signIn("91", "9876543210");
        int count = orders104();
        // Tops up from the current count to twelve payments, and the mLastId condition forces at
        // least one pass. With 20 payments already present, one more is made at i = 20. Starting
        // from 5, i runs 5 to 11, giving amounts 1.5 to 1.11, and each even i pays with the
        // four-digit PIN.
        for (int i = count; i < 12 || mLastId == null; i++) {
            mLastId = pay("1." + i, i % 2 == 0 ? "1234" : "12");
        }
        mOrders = Host.launch(OrdersActivity.class, null);
        mList = mOrders.findViewById(R.id.order_list);
    }

    /** Creates a payment of 104 and pays it on the bank page; a PIN of 4 digits captures it. */
    static String pay(String amount, String pin) throws Exception {
        JSONObject reply = new HttpConnectionHelper(RuntimeEnvironment.getApplication()).getConnection(
                "https://api.cardpay.example/api/Gateway", new JSONObject().put("MessangerID", "104")
                        .put("Amt", amount).put("PaymentType", "knet"));
        String url = reply.getString("URL");
        new URL(url).openConnection().getInputStream().close();
        HttpURLConnection form = (HttpURLConnection) new URL(url).openConnection();
        // Redirects stay off so the Location header of the form reply can be read. getHeaderField
        // sends the written form and waits for the reply, and the request below then loads that
        // redirect target.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        form.getOutputStream().write(("SelectPrefix=888888&cardN=0000000001&Ecom_Payment_Card_ExpDate_Month=12"
                + "&Ecom_Payment_Card_ExpDate_Year=2099&Ecom_Payment_Pin=" + pin).getBytes("UTF-8"));
        new URL(form.getHeaderField("Location")).openConnection().getInputStream().close();
        return reply.getString("PaymentID");
    }

    private static int orders104() throws Exception {
        int n = 0;
        for (JSONObject p : Host.sServer.payments()) {
            n += p.getString("MessangerID").equals("104") ? 1 : 0;
        }
        return n;
    }

    private Dialog openSheet() {
        mList.getChildAt(0).findViewById(R.id.sms_tv).performClick();
        Host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private void send(Dialog sheet, String number) {
        ((EditText) sheet.findViewById(R.id.input_mobile_number)).setText(number);
        sheet.findViewById(R.id.sms_btn).performClick();
        Host.idle();
    }

    private int receipts(String kind) throws Exception {
        int n = 0;
        for (JSONObject r : Host.sServer.receipts()) {
            n += r.getString("PaymentID").equals(mLastId) && r.getString("Kind").equals(kind) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void ordersPageDetailsAndReceipt() throws Exception {
        int total = orders104();
        final TextView loadMore = mOrders.findViewById(R.id.load_more_tv);
        // The first page is expected to hold 11 rows with load more hidden, although setUp
        // guarantees at least twelve payments.
        assertEquals(11, mList.getAdapter().getCount());
        assertEquals(View.GONE, loadMore.getVisibility());
        mList.performItemClick(mList.getChildAt(0), 0, 0);
        PaymentActivity details = (PaymentActivity) Host.next();
        assertEquals(mLastId, ((TextView) details.findViewById(R.id.payment_id_tv)).getText().toString());

        Dialog sheet = openSheet();
        Button button = sheet.findViewById(R.id.sms_btn);
        send(sheet, "12345678");
        // After the first send, the button shows the resend label and the sheet stays open. The
        // second send is recorded as kind resend and closes the sheet.
        assertEquals(mOrders.getString(R.string.resend_receipt), button.getText().toString());
        assertEquals(1, receipts("getthankssms"));
        assertTrue(sheet.isShowing());
        send(sheet, "12345678");
        assertEquals(1, receipts("resend"));
        assertFalse(sheet.isShowing());
        // Up to ten drags from y 400 to y 10 scroll the list until row 10 is visible. The test
        // expects load more to appear once that end of the list is reached.
        for (int i = 0; i < 10 && mList.getLastVisiblePosition() < 10; i++) {
            mList.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 400, 0));
            mList.dispatchTouchEvent(MotionEvent.obtain(0, 500, MotionEvent.ACTION_MOVE, 10, 10, 0));
            mList.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 10, 10, 0));
            Host.idle();
        }
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        Host.idle();
        // Loading more is expected to extend the list to at most 22 rows, or to every payment of
        // messenger 104 counted at the start of the test if there are fewer.
        assertEquals(Math.min(total, 22), mList.getAdapter().getCount());
    }

    @Test
    public void restoredReceiptSheetStillSends() throws Exception {
        // A second activity is built straight from Robolectric so it can be recreated. recreate()
        // destroys it and restores its fragments, and the send must go through the restored
        // SendSMSOverlay's dialog.
        ActivityController<OrdersActivity> orders = Robolectric.buildActivity(OrdersActivity.class).setup();
        Host.idle();
        ((ListView) orders.get().findViewById(R.id.order_list)).getChildAt(0).findViewById(R.id.sms_tv).performClick();
        Host.idle();
        orders.recreate();
        Host.idle();
        for (Fragment f : orders.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof SendSMSOverlay) {
                send(((SendSMSOverlay) f).getDialog(), "12345678");
            }
        }
        assertEquals(1, receipts("getthankssms"));
    }

    @Test
    public void receiptNumberRules() throws Exception {
        Dialog sheet = openSheet();
        EditText number = sheet.findViewById(R.id.input_mobile_number);
        // Checks run in order: empty, then all zeros (which also clears the field), then too short
        // for the default country, then the eight-digit cap on typing.
        send(sheet, "");
        assertEquals(mOrders.getString(R.string.client_number_empty_alert), ShadowToast.getTextOfLatestToast());
        send(sheet, "00000000");
        assertEquals(mOrders.getString(R.string.number_empty_alert), ShadowToast.getTextOfLatestToast());
        assertEquals("", number.getText().toString());
        send(sheet, "1234567");
        assertEquals(mOrders.getString(R.string.number_others_validate_message), ShadowToast.getTextOfLatestToast());
        number.setText("1234567890");
        assertEquals("12345678", number.getText().toString());
        sheet.findViewById(R.id.country_names_helper_btn).performClick();
        Host.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
        assertEquals(mOrders.getResources().getStringArray(R.array.Country_names)[5],
                ((TextView) sheet.findViewById(R.id.country_names_helper_btn)).getText().toString());
        send(sheet, "123456789");
        assertEquals(mOrders.getString(R.string.number_ind_validate_message), ShadowToast.getTextOfLatestToast());
        // None of the rejected numbers may reach the server as a receipt.
        assertEquals(0, receipts("getthankssms"));
        send(sheet, "9876500000");
        assertEquals("91", Host.sServer.receipts().get(Host.sServer.receipts().size() - 1).getString("CountryCode"));
        assertEquals(1, receipts("getthankssms"));
    }
}
