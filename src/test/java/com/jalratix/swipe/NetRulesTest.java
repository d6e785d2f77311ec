/*
 * Checks, under Robolectric, the network layer's shared rules: the text NWUtils gives each error
 * code, the code HttpConnectionHelper records when a request fails, how NWTransactionTask hands
 * each request type to its parser and what that parser stores, and what each auth and payment
 * parser returns and saves. Requests go to a local HttpServer that base() builds once and every
 * test shares. Its handler answers from the BODIES table and records the last HTTP method in
 * sMethod. Host.setUp() runs before each test. Within one test, stored preferences carry over from
 * step to step, so the order of the steps matters.
 */
package com.jalratix.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.net.HttpConnectionHelper;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.parser.AuthoProcessDataParser;
import com.jalratix.swipe.net.parser.PaymentParse;
import com.jalratix.swipe.net.utils.Message;
import com.jalratix.swipe.net.utils.NWUtils;
import com.jalratix.swipe.net.utils.Results;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the network jobs rest on: error texts, the connection helper's codes, dispatch, parsers. */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {

    /**
     * A JSON array whose single object carries the fields the various parsers read, so every
     * request type in eachRequestTypeReachesItsParser can use the same "/all" reply.
     */
    private static final String ALL = "[{\"Status\":\"Success\",\"message\":\"Active\",\"OTP\":\"7\",\"IsPasswordSet\":true,"
            + "\"UserDetails\":{\"ID\":\"v\"},\"result\":\"r\",\"isLocationServiceOn\":\"true\",\"success\":true}]";
    /**
     * Path and reply pairs: each even index is a request path and the odd index after it is the
     * body sent back. The cases are an empty reply, text that is not JSON, malformed JSON, a 500
     * status, and JSON with stray text around it ("/trim", "/arr").
     */
    private static final String[] BODIES = {"/empty", "", "/plain", "hello", "/bad", "{[}]", "/500", "{}",
            "/trim", "x{\"a\":1}\n", "/arr", "x[1,2]y", "/all", ALL};
    /**
     * Base URL of the shared server. It is set on the first base() call and kept for the rest of
     * the JVM.
     */
    private static String sBase;
    /**
     * Method of the most recent request. The server's dispatcher thread writes it and the test
     * thread reads it, hence volatile.
     */
    private static volatile String sMethod;

    private Context mApp;
    private PreferenceData mPrefs;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = Manager.getInstance().getPreferenceData();
    }

    /**
     * Pins the user-facing text for each code. The four codes in the loop share one message, and
     * each other code tested gets its own text as asserted.
     */
    @Test
    public void errorMessages() {
        assertEquals("Network failed!", NWUtils.getMessage(1803));
        assertEquals("Unknown error!", NWUtils.getMessage(18022));
        assertEquals("Network timed out. Please try again.", NWUtils.getMessage(1800));
        assertEquals("Ooooooooooooooops", NWUtils.getMessage(-45));
        assertEquals("Request error!", NWUtils.getMessage(18090));
        for (int code : new int[]{1801, 1802, 1806, 1804}) {
            assertEquals("Server encountered an internal error!", NWUtils.getMessage(code));
        }
    }

    @Test
    public void connectionCodesAndTrimming() throws Exception {
        // Each failure case is tried through the GET (0), POST (1) and array (2) reads. An empty
        // or non-JSON body gives 1804, malformed JSON gives 1801, and a 500 status gives 1802.
        for (int kind = 0; kind < 3; kind++) {
            assertEquals(1804, code(kind, "/empty"));
            assertEquals(1804, code(kind, "/plain"));
            assertEquals(1801, code(kind, "/bad"));
            assertEquals(1802, code(kind, "/500"));
        }
        // The string read (kind 3) is checked only against the 500 case, since it hands a 200 body
        // back as text unchanged, as the "/trim" read at the end shows.
        assertEquals(1802, code(3, "/500"));
        HttpConnectionHelper helper = new HttpConnectionHelper(mApp);
        // The JSON reads cut away text around the object or array: "x{"a":1}\n" yields {"a":1},
        // and "x[1,2]y" yields [1,2].
        assertEquals(1, helper.getConnection(base() + "/trim").getInt("a"));
        // "/echo" sends the request body back, so getting {"a":2} back shows the body was written;
        // sMethod then shows that POST was used.
        assertEquals(2, helper.getConnection(base() + "/echo", new JSONObject().put("a", 2)).getInt("a"));
        assertEquals("POST", sMethod);
        assertEquals("[1,2]", helper.getConnectionArray(base() + "/arr").toString());
        assertEquals("x{\"a\":1}\n", helper.getConnectionResponseString(base() + "/trim"));
    }

    @Test
    public void eachRequestTypeReachesItsParser() throws Exception {
        // Each row is the exact string expected. It gives the request type, the callback status,
        // and the callback object, where an empty object leaves a double space and null prints as
        // "null". Then comes the HTTP method, then the preference keys the parser wrote, in sorted
        // order. For example, row 1 means type 1 reported true with an empty object over GET and
        // stored only temp_OTP.
        String[] rows = {"1 true  GET temp_OTP", "2 true  POST USER_DETAILS login_status pass_set",
                "3 true  POST USER_DETAILS pass_set", "4 true Active POST USER_DETAILS", "5 true null POST kent_Payid_url",
                "6 true null GET payment_status", "7 true null GET", "8 true null GET payment_reports",
                "9 true " + ALL + "\n GET", "10 true  POST USER_DETAILS", "11 true  GET faqs_data",
                "12 true  GET USER_DETAILS", "13 false Active GET", "14 true Active GET", "15 true  POST",
                "16 true true GET", "17 true " + ALL + " GET", "18 true Active POST"};
        String details = "{\"ID\":\"u\"}";
        for (String row : rows) {
            // The request type is the number before the first space.
            int type = Integer.parseInt(row.substring(0, row.indexOf(' ')));
            // Preferences are cleared and reseeded with the same details each round, so keys
            // written for one type cannot show up in the next row.
            mPrefs.clearData();
            mPrefs.setUserDetails(details);
            final StringBuilder got = new StringBuilder().append(type);
            // The callback appends status and object in the order the row expects. Every type is
            // sent to "/all?id=w"; the handler matches on the path only, so the query is ignored
            // when it picks the reply.
            new NWTransactionTask(mApp, type, new Results() {
                @Override
                public void onResult(String obj, boolean status) {
                    got.append(' ').append(status).append(' ').append(obj);
                }
            }, base() + "/all?id=w", false).execute(new JSONObject().put("swapCardId", "s"));
            // The callback's text and sMethod are read only after Host.idle() returns.
            Host.idle();
            got.append(' ').append(sMethod);
            // TreeMap sorts the keys into a fixed order to compare against. For example,
            // USER_DETAILS comes before login_status, since upper case sorts first.
            Map<String, ?> stored = new TreeMap<>(mApp.getSharedPreferences("2Easy2Pay", Context.MODE_PRIVATE).getAll());
            for (Map.Entry<String, ?> e : stored.entrySet()) {
                // Entries still holding the seeded details are skipped. USER_DETAILS is therefore
                // listed only when a parser overwrote it, as with the {"ID":"v"} inside ALL.
                if (!details.equals(e.getValue())) {
                    got.append(' ').append(e.getKey());
                }
            }
            assertEquals(row, got.toString());
        }
    }

    @Test
    public void authoParsers() throws Exception {
        // Logged in first, so the failed OTP reply below can be seen to log the user out.
        mPrefs.setUserLoginStatus(true);
        is(AuthoProcessDataParser.otpRequestDataParser(j("{Status:'Failure',message:'no'}")), false, "no");
        assertFalse(mPrefs.isUserLoggedIn());
        is(AuthoProcessDataParser.otpRequestDataParser(j("{Status:'success',OTP:'1234'}")), true, null);
        assertEquals("1234", mPrefs.getTempOTP());
        is(AuthoProcessDataParser.otpRequestDataParser(j("{}")), false, null);

        is(AuthoProcessDataParser.saveUserData(j("{Status:'Success',IsPasswordSet:true,UserDetails:{ID:'7'}}")), true, null);
        assertTrue(mPrefs.isUserLoggedIn() && mPrefs.isUserSetPassword());
        assertEquals("{\"ID\":\"7\"}", mPrefs.getUserDetails());
        is(AuthoProcessDataParser.saveUserData(j("{Status:'Failure',message:'bad'}")), false, "bad");
        assertFalse(mPrefs.isUserLoggedIn());

        // A successful password save merges the sent swapCardId into the stored details as
        // SwapCardId. The failing S2 call leaves S1 in place, which the check after both calls
        // confirms.
        is(AuthoProcessDataParser.savePasswordSwapIdResponseParse(j("{swapCardId:'S1'}"), j("{Status:'Success'}")), true, null);
        assertTrue(mPrefs.isUserSetPassword());
        is(AuthoProcessDataParser.savePasswordSwapIdResponseParse(j("{swapCardId:'S2'}"), j("{Status:'Failure',message:'pw'}")),
                false, "pw");
        assertFalse(mPrefs.isUserSetPassword());
        assertEquals("{\"ID\":\"7\",\"SwapCardId\":\"S1\"}", mPrefs.getUserDetails());

        String url = "https://api.merchant.example/api/UpdateSwapCard?id=7&swapcardID=";
        // The new swap id is taken from the end of the URL. S3 is stored on success, while S4, on
        // failure, is not.
        is(AuthoProcessDataParser.handleResponseForUpdateSwapID(url + "S3", j("{Status:'Success',message:'saved'}")), true, "saved");
        is(AuthoProcessDataParser.handleResponseForUpdateSwapID(url + "S4", j("{Status:'Failure',message:'no'}")), false, "no");
        assertEquals("{\"ID\":\"7\",\"SwapCardId\":\"S3\"}", mPrefs.getUserDetails());

        is(AuthoProcessDataParser.updateProfile(j("{Status:'Success',message:'ok',UserDetails:{ID:'8'}}")), true, "ok");
        is(AuthoProcessDataParser.updateProfile(j("{Status:'Failure',message:'name'}")), false, "name");
        assertEquals("{\"ID\":\"8\"}", mPrefs.getUserDetails());
        is(AuthoProcessDataParser.saveUserDataOnly(j("{Status:'Success',UserDetails:{ID:'9'}}")), true, null);
        is(AuthoProcessDataParser.saveUserDataOnly(j("{Status:'Failure',message:'gone'}")), false, "gone");
        assertEquals("{\"ID\":\"9\"}", mPrefs.getUserDetails());

        is(AuthoProcessDataParser.checkAuthoStatus(j("{Status:'Success',message:'Active'}")), true, "Active");
        // A successful reply whose message is not "Active" still gives false, and the parser's own
        // text replaces the server's message.
        is(AuthoProcessDataParser.checkAuthoStatus(j("{Status:'Success',message:'Inactive'}")), false, "exit now");
        is(AuthoProcessDataParser.checkAuthoStatus(j("{Status:'Failure',message:'who'}")), false, "who");
        is(AuthoProcessDataParser.parseContactUS(j("{success:true,message:'thanks'}")), true, "thanks");
        is(AuthoProcessDataParser.parseContactUS(j("{success:false,message:'empty'}")), false, "empty");
    }

    @Test
    public void paymentParsers() throws Exception {
        JSONObject gateway = j("{Status:'Success',PaymentID:'P1',URL:'u'}");
        is(PaymentParse.saveTempKentPaymentIdAndURL(gateway), true, null);
        is(PaymentParse.saveTempKentPaymentIdAndURL(j("{Status:'Failure',message:'amount'}")), false, "amount");
        assertEquals(gateway.toString(), mPrefs.getTempKentURLResponse());

        is(PaymentParse.saveTempKentPaymentStatusInfo(j("{result:'null',message:'wait'}")), false, "wait");
        assertEquals("", mPrefs.getTempPaymentStatus());
        JSONObject status = j("{result:'CAPTURED',paymentID:'P1'}");
        is(PaymentParse.saveTempKentPaymentStatusInfo(status), true, null);
        assertEquals(status.toString(), mPrefs.getTempPaymentStatus());

        // As asserted, a cancel reply of "OK" counts as success, while "Success" gives false with
        // the server's message.
        is(PaymentParse.cancelPaymentResponseParse(j("{Status:'OK'}")), true, null);
        is(PaymentParse.cancelPaymentResponseParse(j("{Status:'Success',message:'done'}")), false, "done");
        is(PaymentParse.sendMessageAfterPaymentResponseHandler(j("{Status:'Success'}")), true, null);
        is(PaymentParse.sendMessageAfterPaymentResponseHandler(j("{Status:'Failure',message:'number'}")), false, "number");

        // Reports arrive as an array and are stored as its JSON text.
        JSONArray reports = new JSONArray("[{PaymentID:'P1'}]");
        is(PaymentParse.savePaymentReports(reports), true, null);
        assertEquals(reports.toString(), mPrefs.getTempPaymentReports());
        is(PaymentParse.saveUPDATE_LOCATIONStatus(j("{Status:'Success',message:'Location updated'}")), true, "Location updated");
        is(PaymentParse.saveUPDATE_LOCATIONStatus(j("{Status:'Failure',message:'off'}")), false, "off");
    }

    /**
     * org.json accepts the single quotes and unquoted keys used in these test strings.
     */
    private static JSONObject j(String json) throws Exception {
        return new JSONObject(json);
    }

    /**
     * Compares both fields of a parser's Message. A null text expects the parser to have set no
     * message.
     */
    private static void is(Message message, boolean flag, String text) {
        assertEquals(flag, message.flag);
        assertEquals(text, message.message);
    }

    /** Runs a GET (0), POST (1), array (2) or string (3) request that must fail, and returns its code. */
    private int code(int kind, String path) throws Exception {
        // A new helper for each call, so the code read afterwards comes from this request.
        HttpConnectionHelper h = new HttpConnectionHelper(mApp);
        String url = base() + path;
        // Picks the call by kind. Each call must return null before its code is read.
        assertNull(kind == 0 ? h.getConnection(url) : kind == 1 ? h.getConnection(url, new JSONObject())
                : kind == 2 ? h.getConnectionArray(url) : h.getConnectionResponseString(url));
        return h.getExceptionCode();
    }

    /** This test's own server on a free port, answering the canned BODIES; "/echo" returns the request body. */
    private static synchronized String base() throws Exception {
        // Built only once. The synchronized method keeps two concurrent first calls from starting
        // two servers.
        if (sBase == null) {
            // Port 0 lets the system pick a free port, which is read back below through
            // getAddress().
            final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    sMethod = ex.getRequestMethod();
                    String path = ex.getRequestURI().getPath();
                    // The \\A delimiter makes next() return the whole request body at once. An
                    // empty body has no token, hence the hasNext check.
                    Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
                    String body = in.hasNext() ? in.next() : "";
                    // Unless the path is /echo, a matching pair replaces the body. A path not in
                    // the table keeps the request body and so gets it echoed back.
                    for (int i = 0; i < BODIES.length && !path.equals("/echo"); i += 2) {
                        body = path.equals(BODIES[i]) ? BODIES[i + 1] : body;
                    }
                    byte[] out = body.getBytes("UTF-8");
                    // A length of -1 tells HttpServer there is no body, which the empty case
                    // needs. "/500" gets status 500 but still sends "{}".
                    ex.sendResponseHeaders(path.equals("/500") ? 500 : 200, out.length == 0 ? -1 : out.length);
                    ex.getResponseBody().write(out);
                    ex.close();
                }
            });
            // Started from a daemon thread, so its dispatcher thread never holds the JVM open.
            Thread starter = new Thread() {
                @Override
                public void run() {
                    server.start();
                }
            };
            starter.setDaemon(true);
            starter.start();
            // Waits for start() to return before the URL is handed out and requests are sent.
            starter.join();
            sBase = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return sBase;
    }
}
