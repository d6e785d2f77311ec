/*
 * Wraps the app's private SharedPreferences so screens can save and read login flags, OTP
 * bookkeeping and cached server strings by key. The constructor fetches the Manager singleton, so
 * it must run after Manager.onCreate has set that instance. Each setter writes one key through a
 * single shared Editor and commits synchronously. Each getter returns "", false or 0 when the key
 * is absent. The intro-screen flag is kept in a second file, which clearData() leaves alone.
 */
package com.jalratix.swipe.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalratix.swipe.core.Manager;

public class PreferenceData {

    private Manager mManager;
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;

    /**
     * Manager.getInstance() is null before Manager.onCreate, and the next line would then throw a
     * NullPointerException.
     */
    public PreferenceData() {
        mManager = Manager.getInstance();
        mContext = mManager.getApplicationContext();
        mSharedPreferences = mContext.getSharedPreferences("2Easy2Pay", Context.MODE_PRIVATE);
        // One Editor is kept for the object's lifetime and reused by every setter; each commit()
        // writes whatever edits are pending on it.
        mEditor = mSharedPreferences.edit();
    }

    /**
     * Removes every key in the main file, including login, password and OTP data; the intro flag
     * survives because it sits in a separate file.
     */
    public void clearData(){
        mEditor.clear().commit();
    }

    public void setUserLoginStatus(boolean status) {
        mEditor.putBoolean(Constants.LOGIN_STATUS, status);
        mEditor.commit();
    }

    /**
     * Returns false both when the key was never written and after clearData().
     */
    public boolean isUserLoggedIn() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getBoolean(Constants.LOGIN_STATUS, false);
        else
            return false;
    }

    /**
     * Opens the second file on each call instead of using the shared Editor, so these commits
     * never carry pending edits for the main file.
     */
    public void setIntroViewedStatus(boolean status) {
        SharedPreferences preferences = mContext.getSharedPreferences("2Easy2Pay_APP", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor  = preferences.edit();
        editor.putBoolean(Constants.INTRO_SCREEN_STATUS,status);
        editor.commit();
    }

    public boolean isIntroViewed(){
        SharedPreferences preferences = mContext.getSharedPreferences("2Easy2Pay_APP", Context.MODE_PRIVATE);
        if( preferences !=null)
            return  preferences.getBoolean(Constants.INTRO_SCREEN_STATUS, false);
            else
            return false;
    }

    public String getTempOTP() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.TEMP_OTP_FROM_API, "");
        else
            return "";
    }

    public void setTempOTP(String data) {
        mEditor.putString(Constants.TEMP_OTP_FROM_API, data);
        mEditor.commit();
    }

    /**
     * 0 when never set; the setter stores whatever count it is given, with no bounds check.
     */
    public int getOTPResendCounter(){
        if (mSharedPreferences != null)
            return mSharedPreferences.getInt(Constants.RESEND_OTP_COUNTER, 0);
        else
            return 0;
    }

    public void setOTPResendCounter(int count) {
        mEditor.putInt(Constants.RESEND_OTP_COUNTER,count);
        mEditor.commit();
    }

    /**
     * Returns the long last passed to setOTPResendTime, or 0 if none was.
     */
    public long getOTPResendTime(){
        if (mSharedPreferences != null)
            return mSharedPreferences.getLong(Constants.RESEND_OTP_TIME_STAMP, 0);
        else
            return 0;
    }

    public void setOTPResendTime(long timeInMilliSec) {
        mEditor.putLong(Constants.RESEND_OTP_TIME_STAMP,timeInMilliSec);
        mEditor.commit();
    }

    public String getTempMobileNumber() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.TEMP_MOBILE_NUMBER, "");
        else
            return "";
    }

    public void setTempMobileNumber(String data) {
        mEditor.putString(Constants.TEMP_MOBILE_NUMBER, data);
        mEditor.commit();
    }

    /**
     * Strings are stored and returned verbatim; any structure inside them, such as the list
     * strings in the report and FAQ setters, is encoded and parsed by callers.
     */
    public String getUserDetails() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString( Constants.USER_DETAILS, "");
        else
            return "";
    }

    public void setUserDetails(String data) {
        mEditor.putString( Constants.USER_DETAILS, data);
        mEditor.commit();
    }

    public String getLocation(){
        if (mSharedPreferences != null)
            return mSharedPreferences.getString( Constants.LOCATION_DETAILS, "");
        else
            return "";
    }

    public void setLocation(String locationData){
        mEditor.putString( Constants.LOCATION_DETAILS,locationData);
        mEditor.commit();
    }

    public void setUserSetPasswordStatus(boolean status) {
        mEditor.putBoolean(Constants.PASSWORD_SET_STATUS, status);
        mEditor.commit();
    }

    public boolean isUserSetPassword() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getBoolean(Constants.PASSWORD_SET_STATUS, false);
        else
            return false;
    }

    public String getCartInfo() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.CART_DATA, "");
        else
            return "";
    }

    public void setCartInfo(String data) {
        mEditor.putString(Constants.CART_DATA, data);
        mEditor.commit();
    }



    /**
     * "" until setTempKentURLResponse has stored a value, and again after clearData().
     */
    public String getTempKentURLResponse() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.KENT_TEMP_PAYMENT_ID_URL, "");
        else
            return "";
    }

    public void setTempKentURLResponse(String data) {
        mEditor.putString(Constants.KENT_TEMP_PAYMENT_ID_URL, data);
        mEditor.commit();
    }

    public String getTempCustomerNumber() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.TEMP_CUSTOMER_MOBILE, "");
        else
            return "";
    }

    public void setTempCustomerNumber(String data) {
        mEditor.putString(Constants.TEMP_CUSTOMER_MOBILE, data);
        mEditor.commit();
    }


    public String getTempPaymentStatus() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.TEMP_PAYMENT_STATUS, "");
        else
            return "";
    }

    public void setTempPaymentStatus(String data) {
        mEditor.putString(Constants.TEMP_PAYMENT_STATUS, data);
        mEditor.commit();
    }

    public String getTempPaymentReports() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.TEMP_PAYMENT_REPORTS, "");
        else
            return "";
    }

    public void setTempPaymentReports(String arrayString) {
        mEditor.putString(Constants.TEMP_PAYMENT_REPORTS, arrayString);
        mEditor.commit();
    }

    public String getTempFAQs() {
        if (mSharedPreferences != null)
            return mSharedPreferences.getString(Constants.TEMP_FAQ_DATA, "");
        else
            return "";
    }

    public void setTempFAQs(String arrayString) {
        mEditor.putString(Constants.TEMP_FAQ_DATA, arrayString);
        mEditor.commit();
    }
}
