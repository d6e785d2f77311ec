/*
 * Robolectric tests of the KNET payment screen, driven against the stub server. payment() swipes a
 * card through CardReaderTest's helpers on merchant 101's home, then launches the payment screen
 * that the swipe started; lastPayment() reads the newest payment record on the server. The first
 * test plays the browser's part by hand with open(): it posts the card form to the stub gateway
 * and feeds the redirect it returns to the WebView client, then checks the result shown and
 * recorded. The other tests feed an error redirect or press cancel.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KnetPaymentTest {

    /**
     * The card number written into the swiped track; the page script must fill the same number
     * into the form.
     */
    private static final String CARD = "8888881234567890";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Swipes a KNET card on merchant 101's home and opens the payment screen it starts. */
    private static PaymentActivity payment() throws Exception {
        Intent pay = CardReaderTest.swipe(CardReaderTest.plugged(60), "2.75", CardReaderTest.track(CARD));
        CardReaderTest.plug(0);
        return Host.launch(PaymentActivity.class, pay);
    }

    private static JSONObject lastPayment() {
        List<JSONObject> payments = Host.sServer.payments();
        return payments.get(payments.size() - 1);
    }

    /** The browser's part: a GET, or a form POST when form is given; redirects are not followed. */
    private static HttpURLConnection open(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are left unfollowed, so the caller can read the Location header the gateway
        // answers with.
        c.setInstanceFollowRedirects(false);
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        // Reading the response code sends the request and waits for the reply before the
        // connection is returned.
        c.getResponseCode();
        return c;
    }

    @Test
    public void knetPagePaysAndShowsTheResult() throws Exception {
        PaymentActivity screen = payment();
        String id = lastPayment().getString("PaymentID");
        WebView web = screen.findViewById(R.id.kent_payment_container_webview);
        String page = shadowOf(web).getLastLoadedUrl();
        // The loaded page is the gateway page for the payment ID that the server recorded.
        assertEquals("https://api.merchant.example/cgw302/hppaction?paymentid=" + id, page);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The injected script carries the swiped card number and, on the next line, the expiry
        // year from the track.
        assertTrue(js.contains("document.form1.Ecom_Payment_Card_Number.value='" + CARD + "'"));
        assertTrue(js.contains("var dataCardYear = '" + CardReaderTest.EXPIRY.getYear() + "'"));
        assertEquals(200, open(page, null).getResponseCode());
        // Posts the card form as the page would, with the month zero-padded to two digits (for
        // example, 3 becomes 03). Locale.US keeps the digits ASCII, and the redirect target is
        // kept instead of followed.
        String location = open(page, String.format(Locale.US, "Ecom_Payment_Card_Number=%s&Ecom_Payment_Card_ExpDate_Month=%02d"
                + "&Ecom_Payment_Card_ExpDate_Year=%d&Ecom_Payment_Pin=1234", CARD, CardReaderTest.EXPIRY.getMonthValue(),
                CardReaderTest.EXPIRY.getYear())).getHeaderField("Location");
        assertEquals(200, open(location, null).getResponseCode());
        // Hands the redirect to the WebView client as a real WebView would on navigation. The
        // screen's result request is delivered on the next idle.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
        Host.idle();
        assertEquals("CAPTURED", lastPayment().getString("Result"));
        assertEquals(screen.getString(R.string.CAPTURED),
                ((TextView) screen.findViewById(R.id.payment_success_thanks_txt_1)).getText().toString());
        assertEquals(id, ((TextView) screen.findViewById(R.id.payment_id_tv)).getText().toString());
        screen.findViewById(R.id.done_btn).performClick();
        // Done opens the orders screen and finishes this one.
        assertEquals(OrdersActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void errorRedirectIsReadByName() throws Exception {
        PaymentActivity screen = payment();
        String id = lastPayment().getString("PaymentID");
        WebView web = screen.findViewById(R.id.kent_payment_container_webview);
        // The error redirect is fed directly, so the screen must read the result and paymentid
        // from its query parameters without a gateway round trip.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "https://api.merchant.example/knetresponse/error?result=NOT%20CAPTURED&paymentid=" + id);
        Host.idle();
        assertEquals(screen.getString(R.string.NOT_CAPTURED),
                ((TextView) screen.findViewById(R.id.payment_success_thanks_txt_1)).getText().toString());
        assertEquals(id, ((TextView) screen.findViewById(R.id.payment_id_tv)).getText().toString());
        // The redirect carries no track ID, so the screen shows N/A.
        assertEquals("N/A", ((TextView) screen.findViewById(R.id.track_id_tv)).getText().toString());
    }

    @Test
    public void cancelMarksThePaymentCanceled() throws Exception {
        PaymentActivity screen = payment();
        // Cancel reports CANCELED to the server, then toasts and finishes the screen.
        screen.findViewById(R.id.cancel_transaction_process).performClick();
        Host.idle();
        assertEquals("CANCELED", lastPayment().getString("Result"));
        assertEquals(screen.getString(R.string.transaction_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }
}
