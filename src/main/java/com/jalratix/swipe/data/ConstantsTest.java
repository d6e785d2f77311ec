/*
 * Test-server counterpart of ConstantsLive, with the same field names built on a different
 * CONTEXT_URL. Because Constants extends ConstantsLive, these values are used only when named as
 * ConstantsTest members or when Constants is made to extend this class instead.
 */
package com.jalratix.swipe.data;

public class ConstantsTest {

    public static final String CONTEXT_URL = "https://api.merchant.example/test/";
    public static final String OTP_REQUEST_URL = CONTEXT_URL + "getotp?PhoneNumber=";
    public static final String OTP_VERIFY_URL = CONTEXT_URL + "validate";
    public static final String SET_PASSWORD_AND_SWAP_DEVICE_ID_URL = CONTEXT_URL + "setPassword";
    public static final String UPDATE_PROFILE_URL = CONTEXT_URL + "UpdateUser";
    public static final String KNET_REQUEST_FORGET_PAYMENT_URL = CONTEXT_URL + "Gateway";
    public static final String GET_PAYMENT_DETAILS_URL = CONTEXT_URL + "Result?paymentID=";
    public static final String GET_THANKS_SMS_URL = CONTEXT_URL + "GetThanksSMS?phonenumber=";
    public static final String GET_THANKS_SMS2_URL = CONTEXT_URL + "Resend?phonenumber=";
    public static final String GET_PAYMENT_REPORTS_URL = CONTEXT_URL + "GetPayments?MessangerID=";
    /**
     * Holds the same literal as in ConstantsLive, so switching sets leaves this endpoint
     * unchanged.
     */
    public static final String GET_GATEWAY_TYPE_URL = "https://api.merchant.example/api/GatewaySelector/";
    public static final String UPDATE_DEVICE_SWAP_ID = CONTEXT_URL + "UpdateSwapCard?id=";
    public static final String GET_FAQ_HELP_URL = CONTEXT_URL + "faq";
    /**
     * A full literal, so it does not follow CONTEXT_URL.
     */
    public static final String CONTACT_US_URL = "https://api.merchant.example/testwallet/api/Customer/ContactUs ";
    public static final String GET_USER_DETAILS_URL = CONTEXT_URL + "GetUser?phonenumber=";
    public static final String GET_CANCEL_TRANSACTION = CONTEXT_URL + "Cancel?paymentID=";
    public static final String GET_AUTHO_STATUS = CONTEXT_URL + "Isactive?id=";
    public static final String UPDATE_LOCATION_URL = CONTEXT_URL + "UpdateMessengerLocation";
    public static final String  IsLocationServiceOn_URL = CONTEXT_URL + "IsLocationServiceOn?id=";
    public static final String GET_ORDERS_LIST_URL = CONTEXT_URL + "GetPayments?MessangerID=";
    /**
     * These fragments carry no base URL, so the test and live sets share the same values.
     */
    public static final String GET_PAYMENT_REPORTS_URL_1 = "&CustomerID=";
    public static final String GET_PAYMENT_REPORTS_URL_2 = "&startDate=";
    public static final String GET_PAYMENT_REPORTS_URL_3 = "&endDate=";
    public static final String GET_THANKS_SMS_SUB_URL = "&countryCode=";


}
