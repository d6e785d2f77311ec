/*
 * Gathers the app's shared keys and codes. Extending ConstantsLive lets callers reach the live
 * endpoints as Constants members. ConstantsTest declares the same names, so changing the
 * superclass switches every endpoint at once.
 */
package com.jalratix.swipe.data;

public class Constants extends ConstantsLive {

    /**
     * Keys for PreferenceData's files; renaming a value leaves data saved under the old key
     * unreadable. INTRO_SCREEN_STATUS lives in a separate file, so PreferenceData.clearData() does
     * not reset it.
     */
    public static final String INTRO_SCREEN_STATUS="VIEWED_ONCE";
    public static final String PASSWORD_SET_STATUS="pass_set";
    public static final String LOGIN_STATUS="login_status";
    public static final String TEMP_OTP_FROM_API="temp_OTP";
    public static final String TEMP_FAQ_DATA="faqs_data";
    public static final String TEMP_PAYMENT_REPORTS="payment_reports";
    public static final String RESEND_OTP_COUNTER="resend_otp_counter";
    public static final String RESEND_OTP_TIME_STAMP="resend_otp_timestamp";
    public static final String TEMP_MOBILE_NUMBER="temp_mobile";
    public static final String TEMP_PAYMENT_STATUS="payment_status";
    public static final String KENT_TEMP_PAYMENT_ID_URL="kent_Payid_url";
    public static final String USER_DETAILS="USER_DETAILS";
    public static final String LOCATION_DETAILS = "LOCATION_DETAILS";
    public static final String IS_LOCATIONSERVICEON ="IS_LOCATIONSERVICEON";
    public static final String CART_DATA ="cart_info";
    public static final String TEMP_CUSTOMER_MOBILE ="mobile_of_customer";


    public static final String SUCCESS = "Success";
    public static final String FAILURE = "Failure";
    public static final String EXIT = "exit now";

    /**
     * Request type codes, distinct and consecutive from 1 to 18; a new one needs an unused value.
     */
    public static final int T_GET_OTP = 1;
    public static final int T_OTP_VERIFY = 2;
    public static final int T_SAVE_PASSWORD_AND_SWAP_DEVICE_ID = 3;
    public static final int T_UPDATE_PROFILE = 4;
    public static final int T_KENT_GATEWAY_URL_REQUEST = 5;
    public static final int T_GET_PAYMENT_STATUS = 6;
    public static final int T_GET_THANKS_SMS = 7;
    public static final int T_GET_PAYMENT_REPORTS = 8;
    public static final int T_GET_GATEWAY_TYPE = 9;
    public static final int T_UPDATE_SWAP_DEVICE_ID = 10;
    public static final int T_FAQ = 11;
    public static final int T_GET_USER_DETAILS = 12;
    public static final int T_CANCEL_TRANSACTION = 13;
    public static final int T_GET_AUTHO_STATUS = 14;
    public static final int T_UPDATE_LOCATION = 15;
    public static final int T_Is_LocationService_On =16;
    public static final int T_GET_ORDERS_LIST =17;
    public static final int T_CONTACT_US =18;



    /**
     * Error codes, distinct from each other and from the request codes above.
     */
    public static final int EXCEPTION_CODE_FOR_NW_TIMEOUT = 1800;
    public static final int EXCEPTION_CODE_FOR_NW_UNAVAILABLE = 1799;
    public static final int EXCEPTION_CODE_FOR_JSON = 1801;
    public static final int EXCEPTION_CODE_FOR_IO = 1802;
    public static final int EXCEPTION_CODE_FOR_REQUEST_ERROR = 18090;
    public static final int EXCEPTION_CODE_FOR_EOF = 18022;
    public static final int EXCEPTION_CODE_FOR_CLIENT_PROTOCOL = 1803;
    public static final int EXCEPTION_CODE_FOR_UNSUPPORTED_ENCODING = 1804;
    public static final int EXCEPTION_CODE_FOR_NUMBER_FORMAT_EXCEPTION = 1805;
    public static final int EXCEPTION_CODE_FOR_SERVER_DOWN = 1806;
    public static final int EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS = 1807;

    /**
     * Sentinel that Manager.updateLanguage(Context, String) treats like an empty string, falling
     * back to the default locale.
     */
    public static final String DEFAULT_LANG = "default";
    public static final String ARABIC_LANG = "ar";
    /**
     * Log tag; Manager's private TAG has a different value and names its preferences file.
     */
    public static final String TAG = "SwipeApp";

    /**
     * Key in the default shared preferences, read by Manager.updateLanguage(Context) and
     * getSelectedLanguage().
     */
    public static final String LOCALE_SETTINGS_KEY = "locale_settings";

}
