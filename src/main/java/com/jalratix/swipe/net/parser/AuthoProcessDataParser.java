/*
 * Static parsers that read a server JSON reply, copy parts of it into the shared preference store
 * reached through Manager, and return a Message. The Message flag says whether the call succeeded;
 * its text is the server's "message" where one is read. Most check a "Status" field against
 * "Success" ignoring case; parseContactUS reads a boolean "success" instead. A JSONException from
 * a missing or mistyped field sets the flag false, leaves the text as last assigned, and keeps any
 * writes made before the failure.
 */
package com.jalratix.swipe.net.parser;

import android.util.Log;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.net.utils.Message;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthoProcessDataParser {

  /**
   * On success, stores the "OTP" value from the reply in the preferences; a refused request also
   * marks the user as logged out.
   */
  public static Message otpRequestDataParser(JSONObject jsonObject) {
    Message message = new Message();

    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
        Manager.getInstance().getPreferenceData().setUserLoginStatus(false);
      } else {
        String otp = jsonObject.getString("OTP");
        Manager.getInstance().getPreferenceData().setTempOTP(otp);
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  /**
   * Success writes three preferences in order: login status true, the IsPasswordSet boolean, then
   * UserDetails as a JSON string. If IsPasswordSet is missing, login status is already true when
   * the flag comes back false.
   */
  public static Message saveUserData(JSONObject jsonObject) {
    Message message = new Message();

    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
        Manager.getInstance().getPreferenceData().setUserLoginStatus(false);
      } else {
        Manager.getInstance().getPreferenceData().setUserLoginStatus(true);
        Manager.getInstance().getPreferenceData().setUserSetPasswordStatus(jsonObject.getBoolean("IsPasswordSet"));
        Manager.getInstance().getPreferenceData().setUserDetails(jsonObject.getJSONObject("UserDetails").toString());
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  /**
   * The new device id comes from the request's "swapCardId" and is merged into the stored user
   * details under "SwapCardId". The stored details must parse as a JSON object, otherwise the
   * result is false with nothing saved.
   */
  public static Message savePasswordSwapIdResponseParse(JSONObject requestJSONObject, JSONObject responseJSONObject) {
    Message message = new Message();

    try {
      if (!responseJSONObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = responseJSONObject.getString("message");
        message.flag = false;
        // A refused reply also records the password as not set.
        Manager.getInstance().getPreferenceData().setUserSetPasswordStatus(false);
      } else {
        String deviceID = requestJSONObject.getString("swapCardId");

        JSONObject userData = new JSONObject(Manager.getInstance().getPreferenceData().getUserDetails());
        userData.put("SwapCardId", deviceID);

        Manager.getInstance().getPreferenceData().setUserDetails(userData.toString());
        Manager.getInstance().getPreferenceData().setUserSetPasswordStatus(true);
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  public static Message updateProfile(JSONObject jsonObject) {
    Message message = new Message();

    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        Manager.getInstance().getPreferenceData().setUserDetails(jsonObject.getJSONObject("UserDetails").toString());
        message.message = jsonObject.getString("message");
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  /**
   * Reads the new device id from the request URL rather than the reply and merges it into the
   * stored user details under "SwapCardId".
   */
  public static Message handleResponseForUpdateSwapID(String url, JSONObject jsonObject) {
    Message message = new Message();

    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        JSONObject userData = new JSONObject(Manager.getInstance().getPreferenceData().getUserDetails());
        // Takes everything after the last '='; for a URL ending "a=1&id=ABC12" this gives "ABC12".
        // With no '=', lastIndexOf returns -1 and the whole URL is stored.
        String deviceID = url.substring(url.lastIndexOf("=") + 1);
        userData.put("SwapCardId", deviceID);
        Manager.getInstance().getPreferenceData().setUserDetails(userData.toString());
        Log.v("TAG", "User Data : " + Manager.getInstance().getPreferenceData().getUserDetails());
        message.message = jsonObject.getString("message");
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  /**
   * Same success and failure checks as saveUserData, but only UserDetails is written; login and
   * password-set status are left unchanged.
   */
  public static Message saveUserDataOnly(JSONObject jsonObject) {
    Message message = new Message();

    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        Manager.getInstance().getPreferenceData().setUserDetails(jsonObject.getJSONObject("UserDetails").toString());
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  /**
   * Success needs both Status "Success" and a message equal to "Active" ignoring case. Any other
   * message with a successful Status is replaced by "exit now", which the caller receives as its
   * text.
   */
  public static Message checkAuthoStatus(JSONObject jsonObject) {
    Message message = new Message();

    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        message.message = jsonObject.getString("message");
        if (message.message.equalsIgnoreCase("Active")) {
          message.flag = true;
        } else {
          message.flag = false;
          message.message = "exit now";
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  public static Message parseContactUS(JSONObject jsonObject) {
    Message message = new Message();

    try {
      // Reads a boolean "success" rather than the "Status" string the other parsers use; a missing
      // key or a non-boolean value fails through the catch.
      if (!jsonObject.getBoolean("success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        message.message = jsonObject.getString("message");
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }
}
