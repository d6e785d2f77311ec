// Stands in for the merchant API (api.*.example, http and https) and the bank's KNET page; data in stubs/merchants.json.
// KNET rule: CAPTURED when the card has 16 digits and a KNET prefix of the data file, the PIN 4 digits and the expiry
// month is not past; NOT CAPTURED otherwise. GatewaySelector: a listed prefix is KNET, 4... VISA, 5... MASTER, else UNKNOWN.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {

  private static final String[] DETAILS = {"ID", "FirstName", "LastName", "ContactNumber", "Email", "CivilID",
      "CompanyName", "BranchName", "SwapCardId"};
  // The bank's redirect parameters, in the order KentPaymentFragment reads them, with the payment keys they fill.
  private static final String[] KNET = {"paymentid", "PaymentID", "result", "Result", "postdate", "PostDate",
      "tranid", "TranID", "auth", "Auth", "ref", "Ref", "trackid", "TrackID"};
  private static final String NOT_REGISTERED = "This mobile number is not registered with us";
  private static StubServer sServer;

  private JSONObject mData;
  private final Map<String, JSONObject> mMerchants = new LinkedHashMap<>();
  private final Map<String, String> mOtps = new HashMap<>();
  private final Map<String, JSONObject> mDecisions = new HashMap<>();
  private final List<JSONObject> mPayments = new ArrayList<>(), mLocations = new ArrayList<>(),
      mContacts = new ArrayList<>(), mReceipts = new ArrayList<>();
  private final Random mRandom = new SecureRandom();

  public static synchronized StubServer start() {
    if (sServer == null) {
      final StubServer server = new StubServer();
      final Exception[] error = new Exception[1];
      // Listens from a daemon thread, so the servers' threads, which also run the handler, never hold the JVM open.
      Thread starter = new Thread() {
        @Override
        public void run() {
          try {
            server.listen();
          } catch (Exception e) {
            error[0] = e;
          }
        }
      };
      starter.setDaemon(true);
      starter.start();
      try {
        starter.join();
      } catch (InterruptedException e) {
        error[0] = e;
      }
      if (error[0] != null) {
        throw new IllegalStateException("Stub server did not start", error[0]);
      }
      sServer = server;
    }
    return sServer;
  }

  private void listen() throws Exception {
    mData = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/merchants.json")), "UTF-8"));
    JSONArray merchants = mData.getJSONArray("merchants");
    for (int i = 0; i < merchants.length(); i++) {
      JSONObject m = merchants.getJSONObject(i);
      mMerchants.put(m.getString("ID"), m.put("IsPasswordSet", m.optString("password").length() > 0));
    }
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
    HttpsServer https;
    try {
      https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
    } catch (Exception e) {
      http.stop(0);
      throw e;
    }
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    for (HttpServer server : new HttpServer[]{http, https}) {
      server.createContext("/", this);
      server.start();
    }
  }

  public synchronized String otpOf(String phoneNumber) {
    JSONObject m = byNumber("", phoneNumber);
    return m == null ? null : mOtps.get(m.optString("ContactNumber"));
  }

  public synchronized JSONObject merchant(String phoneNumber) {
    JSONObject m = byNumber("", phoneNumber);
    return m == null ? null : copy(java.util.Collections.singletonList(m)).get(0);
  }

  public synchronized List<JSONObject> payments() {
    return copy(mPayments);
  }

  public synchronized List<JSONObject> locations() {
    return copy(mLocations);
  }

  public synchronized List<JSONObject> contactMessages() {
    return copy(mContacts);
  }

  public synchronized List<JSONObject> receipts() {
    return copy(mReceipts);
  }

  @Override
  public synchronized void handle(HttpExchange ex) {
    try {
      String path = ex.getRequestURI().getRawPath().trim().replaceAll("/+", "/");
      String low = path.toLowerCase(Locale.US);
      Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
      Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
      String raw = in.hasNext() ? in.next().trim() : "";
      JSONObject b = raw.startsWith("{") ? new JSONObject(raw) : new JSONObject();
      q.putAll(parse(raw.startsWith("{") ? null : raw));
      JSONObject v = mData.getJSONObject("version");
      String[] s = path.split("/");
      if (low.startsWith("/cgw302/hppaction")) {
        bankPage(ex, q);
      } else if (low.startsWith("/knetresponse/result")) {
        settle(ex, q);
      } else if (low.endsWith("/customer/contactus")) {
        send(ex, 200, contactUs(b));
      } else if (low.equals("/apk/version.json")) {
        send(ex, 200, v);
      } else if (path.equals("/apk/" + v.getString("apkFile"))) {
        send(ex, 200, "application/vnd.android.package-archive", ("Swipe " + v.getString("versionName")).getBytes("UTF-8"));
      } else {
        Object reply = s.length > 2 ? api(s[2].toLowerCase(Locale.US), s.length > 3 ? s[3] : "", q, b) : null;
        send(ex, reply == null ? 404 : 200, reply == null ? fail("Unknown request " + path) : reply);
      }
    } catch (Exception e) {
      try {
        send(ex, 200, fail("Bad request: " + e.getMessage()).put("success", false));
      } catch (Exception ignored) {
        ex.close();
      }
    }
  }

  private Object api(String name, String arg, Map<String, String> q, JSONObject b) throws Exception {
    JSONObject m = mMerchants.get(arg(q, "id"));
    JSONObject p = payment(arg(q, "paymentID"));
    if (name.equals("getotp")) {
      m = byNumber(arg(q, "CountryCode"), arg(q, "PhoneNumber"));
      if (m == null) {
        return fail(NOT_REGISTERED);
      }
      String otp = String.format(Locale.US, "%04d", mRandom.nextInt(10000));
      mOtps.put(m.getString("ContactNumber"), otp);
      return ok("OTP sent to +" + m.getString("CountryCode") + " " + m.getString("ContactNumber")).put("OTP", otp);
    } else if (name.equals("validate")) {
      m = byNumber(b.optString("CountryCode"), b.optString("PhoneNumber"));
      String otp = m == null ? null : mOtps.get(m.getString("ContactNumber"));
      if (otp == null || !otp.equals(b.optString("otp").trim())) {
        return fail(m == null ? NOT_REGISTERED : "Invalid OTP, please try again");
      }
      mOtps.remove(m.getString("ContactNumber"));
      return ok("Mobile number verified").put("IsPasswordSet", m.getBoolean("IsPasswordSet")).put("UserDetails", details(m));
    } else if (name.equals("setpassword")) {
      m = mMerchants.get(b.optString("ID"));
      if (m == null || (b.optString("ContactNumber").length() > 0 && byNumber("", b.optString("ContactNumber")) != m)) {
        return fail("Unknown merchant");
      } else if (b.optString("password").length() < 4) {
        return fail("The password needs at least 4 characters");
      }
      m.put("password", b.getString("password")).put("IsPasswordSet", true);
      if (b.has("swapCardId")) {
        m.put("SwapCardId", b.getString("swapCardId"));
      }
      return ok("Password saved");
    } else if (name.equals("updateuser")) {
      m = byNumber("", b.optString("ContactNumber"));
      if (m == null || b.optString("FirstName").trim().isEmpty() || b.optString("LastName").trim().isEmpty()) {
        return fail(m == null ? "Unknown merchant" : "First and last name are required");
      }
      for (int i = 1; i < DETAILS.length; i++) {
        if (i != 3 && b.optString(DETAILS[i]).trim().length() > 0) {
          m.put(DETAILS[i], b.getString(DETAILS[i]).trim());
        }
      }
      return ok("Profile updated successfully").put("UserDetails", details(m));
    } else if (name.equals("updateswapcard")) {
      if (m == null || arg(q, "swapcardID").isEmpty()) {
        return fail(m == null ? "Unknown merchant" : "Card reader ID is missing");
      }
      m.put("SwapCardId", arg(q, "swapcardID"));
      return ok("Card reader saved");
    } else if (name.equals("getuser")) {
      m = byNumber("", arg(q, "phonenumber"));
      return m == null ? fail(NOT_REGISTERED)
          : ok("User found").put("IsPasswordSet", m.getBoolean("IsPasswordSet")).put("UserDetails", details(m));
    } else if (name.equals("isactive")) {
      return m == null ? fail("Unknown merchant") : ok(m.getBoolean("active") ? "Active" : "Inactive");
    } else if (name.equals("islocationserviceon")) {
      return m == null ? fail("Unknown merchant") : ok(m.getBoolean("tracking") ? "Tracking on" : "Tracking off")
          .put("isLocationServiceOn", String.valueOf(m.getBoolean("tracking")));
    } else if (name.equals("gateway")) {
      m = mMerchants.get(b.optString("MessangerID"));
      double amount = b.optDouble("Amt");
      if (m == null || !m.getBoolean("active") || !(amount > 0)) {
        return fail(m == null ? "Unknown merchant" : m.getBoolean("active") ? "Invalid amount" : "This merchant is not active");
      }
      String id = System.currentTimeMillis() / 1000 + String.format(Locale.US, "%04d", mPayments.size() + 1);
      String track = digits(8);
      mPayments.add(obj("PaymentID", id, "OrderID", track, "MessangerID", m.getString("ID"),
          "Amount", amount, "Result", "INITIATED", "CreatedDate", now(), "PostDate", now(),
          "TranID", JSONObject.NULL, "Auth", JSONObject.NULL, "Ref", JSONObject.NULL, "TrackID", track));
      return ok("Payment created").put("PaymentID", id).put("URL", "https://api.merchant.example/cgw302/hppaction?paymentid=" + id);
    } else if (name.equals("gatewayselector")) {
      return !arg.matches("\\d{6}") ? fail("Invalid card prefix")
          : knet(arg) ? "KNET" : arg.startsWith("4") ? "VISA" : arg.startsWith("5") ? "MASTER" : "UNKNOWN";
    } else if (name.equals("getpayments")) {
      m = mMerchants.get(arg(q, "MessangerID"));
      String from = day(arg(q, "startDate")), to = day(arg(q, "endDate")), customer = arg(q, "CustomerID");
      if (m == null || from == null || to == null) {
        return fail(m == null ? "Unknown merchant" : "Invalid date");
      }
      JSONArray list = new JSONArray();
      for (int i = mPayments.size() - 1; i >= 0; i--) {
        p = mPayments.get(i);
        String created = p.getString("CreatedDate").substring(0, 10);
        if (p.getString("MessangerID").equals(m.getString("ID")) && created.compareTo(from) >= 0
            && (to.isEmpty() || created.compareTo(to) <= 0) && (customer.isEmpty() || customer.equals(p.optString("CustomerID")))) {
          list.put(p);
        }
      }
      return list;
    } else if (name.equals("cancel")) {
      if (p == null || !p.getString("Result").equals("INITIATED")) {
        return fail(p == null ? "Unknown payment" : "The payment is already " + p.getString("Result"));
      }
      p.put("Result", "CANCELED").put("PostDate", now());
      mDecisions.remove(p.getString("PaymentID"));
      return obj("Status", "OK", "message", "Payment cancelled");
    } else if (name.equals("getthankssms") || name.equals("resend")) {
      String number = arg(q, "phonenumber").replaceAll("\\D", ""), code = arg(q, "countryCode").replaceAll("\\D", "");
      if (p == null || number.length() < 8 || code.isEmpty()) {
        return fail(p == null ? "Unknown payment" : "Invalid mobile number");
      }
      p.put("CustomerID", number);
      mReceipts.add(obj("PaymentID", p.getString("PaymentID"), "PhoneNumber", number,
          "CountryCode", code, "Kind", name, "Time", now(),
          "Text", "Payment " + p.getString("PaymentID") + " of " + p.get("Amount") + " KD: " + p.getString("Result")));
      return ok("Receipt sent to +" + code + " " + number);
    } else if (name.equals("updatemessengerlocation")) {
      m = mMerchants.get(b.optString("MessengerID"));
      if (m == null || !m.getBoolean("tracking") || Double.isNaN(b.optDouble("Latitude") + b.optDouble("Longitude"))) {
        return fail(m == null ? "Unknown merchant" : m.getBoolean("tracking") ? "Invalid location" : "Location tracking is off");
      }
      mLocations.add(obj("MessengerID", m.getString("ID"), "Latitude", b.getDouble("Latitude"),
          "Longitude", b.getDouble("Longitude"), "LocationAddress", b.optString("LocationAddress"), "Time", now()));
      return ok("Location updated");
    } else if (name.equals("faq")) {
      return mData.getJSONArray("faq");
    } else if (name.equals("result")) {
      if (p == null || p.getString("Result").equals("INITIATED")) {
        return obj("result", "null", "message", p == null ? "Unknown payment" : "The payment is not completed");
      }
      JSONObject r = obj("OrderID", p.getString("OrderID"), "amount", String.valueOf(p.get("Amount")));
      for (int i = 0; i < KNET.length; i += 2) {
        r.put(i == 0 ? "paymentID" : i == 10 ? "refr" : KNET[i], p.getString(KNET[i + 1]));
      }
      return r;
    }
    return null;
  }

  private JSONObject contactUs(JSONObject b) throws Exception {
    if (b.optString("Description").trim().isEmpty()) {
      return obj("success", false, "message", "Please write your message");
    }
    mContacts.add(new JSONObject(b.toString()).put("Time", now()));
    return obj("success", true, "message", "Thank you, we will contact you soon");
  }

  private void bankPage(HttpExchange ex, Map<String, String> q) throws Exception {
    JSONObject p = payment(arg(q, "paymentid"));
    if (p == null || !p.getString("Result").equals("INITIATED")) {
      html(ex, p == null ? 404 : 409, p == null ? "Unknown payment" : "This payment is already " + p.getString("Result"));
      return;
    }
    String id = p.getString("PaymentID");
    if (!q.containsKey("Ecom_Payment_Pin")) {
      StringBuilder s = new StringBuilder("<p>" + mMerchants.get(p.getString("MessangerID")).getString("CompanyName") + ": "
          + p.get("Amount") + " KD</p><form name='form1' method='post' action='/cgw302/hppaction?paymentid=" + id
          + "'>Bank <select name='bank'><option value=''>Select</option><option>KNET Bank</option></select><br>"
          + "Card <select name='SelectPrefix'>");
      JSONArray prefixes = mData.getJSONArray("knetPrefixes");
      for (int i = 0; i < prefixes.length(); i++) {
        s.append("<option>").append(prefixes.getString(i)).append("</option>");
      }
      s.append("</select><input name='cardN'><input type='hidden' name='Ecom_Payment_Card_Number'><br>"
          + "Expiry <select name='Ecom_Payment_Card_ExpDate_Month'>");
      for (int i = 1; i <= 12; i++) {
        s.append(String.format(Locale.US, "<option>%02d</option>", i));
      }
      s.append("</select><select name='Ecom_Payment_Card_ExpDate_Year'>");
      for (int i = -5, year = YearMonth.now().getYear(); i <= 10; i++) {
        s.append(i == 0 ? "<option selected>" : "<option>").append(year + i).append("</option>");
      }
      html(ex, 200, s.append("</select><br>PIN <input type='password' name='Ecom_Payment_Pin' id='Ecom_Payment_Pin_id'>"
          + "<br><input type='submit' value='Submit'></form>").toString());
      return;
    }
    String card = arg(q, "Ecom_Payment_Card_Number").replaceAll("\\D", "");
    card = card.isEmpty() ? (arg(q, "SelectPrefix") + arg(q, "cardN")).replaceAll("\\D", "") : card;
    int month = Integer.parseInt("0" + arg(q, "Ecom_Payment_Card_ExpDate_Month").replaceAll("\\D", ""));
    int year = Integer.parseInt("0" + arg(q, "Ecom_Payment_Card_ExpDate_Year").replaceAll("\\D", ""));
    boolean captured = card.matches("\\d{16}") && knet(card.substring(0, 6)) && arg(q, "Ecom_Payment_Pin").matches("\\d{4}")
        && month >= 1 && month <= 12 && !YearMonth.of(year < 100 ? year + 2000 : year, month).isBefore(YearMonth.now());
    JSONObject d = obj("Result", captured ? "CAPTURED" : "NOT CAPTURED", "PostDate", now(),
        "TranID", digits(15), "Auth", captured ? digits(6) : "000000", "Ref", digits(12));
    mDecisions.put(id, d);
    String host = ex.getRequestHeaders().getFirst("Host");
    StringBuilder url = new StringBuilder(ex instanceof HttpsExchange ? "https://" : "http://")
        .append(host == null ? "api.merchant.example" : host).append("/knetresponse/result");
    for (int i = 0; i < KNET.length; i += 2) {
      url.append(i == 0 ? "?" : "&").append(KNET[i]).append("=").append(d.optString(KNET[i + 1], p.getString(KNET[i + 1])));
    }
    ex.getResponseHeaders().set("Location", url.toString().replace(" ", "%20"));
    html(ex, 302, "Redirecting");
  }

  private void settle(HttpExchange ex, Map<String, String> q) throws Exception {
    JSONObject p = payment(arg(q, "paymentid"));
    JSONObject d = p == null ? null : mDecisions.get(p.getString("PaymentID"));
    if (d != null && d.getString("Result").equals(arg(q, "result")) && d.getString("TranID").equals(arg(q, "tranid"))) {
      for (int i = 2; i < 12; i += 2) {
        p.put(KNET[i + 1], d.get(KNET[i + 1]));
      }
      mDecisions.remove(p.getString("PaymentID"));
    }
    if (p == null || !p.optString("TranID").equals(arg(q, "tranid"))) {
      html(ex, 400, "No bank decision for this payment");
    } else {
      html(ex, 200, "Payment " + p.getString("PaymentID") + ": " + p.getString("Result"));
    }
  }

  private JSONObject byNumber(String countryCode, String number) {
    String n = number == null ? "" : number.replaceAll("\\D", ""), c = countryCode.replaceAll("\\D", "");
    for (JSONObject m : mMerchants.values()) {
      String mc = m.optString("CountryCode"), mn = m.optString("ContactNumber");
      if (n.length() > 0 && (c.isEmpty() || c.equals(mc)) && (n.equals(mn) || n.equals(mc + mn))) {
        return m;
      }
    }
    return null;
  }

  private JSONObject payment(String id) throws JSONException {
    for (JSONObject p : mPayments) {
      if (p.getString("PaymentID").equals(id)) {
        return p;
      }
    }
    return null;
  }

  private boolean knet(String prefix) throws JSONException {
    return mData.getJSONArray("knetPrefixes").toString().contains("\"" + prefix + "\"");
  }

  private static String day(String date) {
    Matcher m = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})(\\D.*)?").matcher(date);
    return date.isEmpty() ? "" : !m.matches() ? null
        : String.format(Locale.US, "%s-%02d-%02d", m.group(1), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
  }

  private static String now() {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date());
  }

  private String digits(int count) {
    StringBuilder s = new StringBuilder().append(1 + mRandom.nextInt(9));
    while (s.length() < count) {
      s.append(mRandom.nextInt(10));
    }
    return s.toString();
  }

  private static JSONObject details(JSONObject m) throws JSONException {
    JSONObject d = new JSONObject();
    for (String key : DETAILS) {
      d.put(key, m.optString(key));
    }
    return d;
  }

  private static JSONObject obj(Object... pairs) throws JSONException {
    JSONObject o = new JSONObject();
    for (int i = 0; i < pairs.length; i += 2) {
      o.put((String) pairs[i], pairs[i + 1]);
    }
    return o;
  }

  private static JSONObject ok(String message) throws JSONException {
    return obj("Status", "Success", "message", message);
  }

  private static JSONObject fail(String message) throws JSONException {
    return obj("Status", "Failure", "message", message);
  }

  private static String arg(Map<String, String> q, String key) {
    return q.containsKey(key) ? q.get(key) : "";
  }

  private static Map<String, String> parse(String query) {
    Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    for (String pair : query == null ? new String[0] : query.split("&")) {
      int i = pair.indexOf('=');
      if (i > 0) {
        map.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)).trim());
      }
    }
    return map;
  }

  private static String decode(String s) {
    try {
      return URLDecoder.decode(s, "UTF-8");
    } catch (Exception e) {
      return s;
    }
  }

  private static void html(HttpExchange ex, int code, String body) throws Exception {
    send(ex, code, "text/html; charset=utf-8", ("<html><head><title>KNET Payment</title></head><body>" + body
        + "</body></html>").getBytes("UTF-8"));
  }

  private static void send(HttpExchange ex, int code, Object reply) throws Exception {
    send(ex, code, reply instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
        reply.toString().getBytes("UTF-8"));
  }

  private static void send(HttpExchange ex, int code, String type, byte[] data) throws Exception {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, data.length);
    ex.getResponseBody().write(data);
    ex.close();
  }

  private static List<JSONObject> copy(List<JSONObject> list) {
    List<JSONObject> copies = new ArrayList<>();
    try {
      for (JSONObject o : list) {
        copies.add(new JSONObject(o.toString()));
      }
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
    return copies;
  }
}
