/*
 * Static parsers for payment and location replies, following the same Message contract as the auth
 * parsers. The flag is true on success and carries the server's "message" text on failure; it is
 * false with no new text when a field is missing. Replies that need keeping are stored as whole
 * JSON strings in the preferences through Manager. The success test differs per method.
 */
package com.jalratix.swipe.net.parser;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.net.utils.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentParse {

  public static Message saveTempKentPaymentIdAndURL(JSONObject jsonObject) {
    Message message = new Message();

    try {
      // The whole reply is stored, not a single field, so later readers get every key the server
      // sent.
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        Manager.getInstance().getPreferenceData().setTempKentURLResponse(jsonObject.toString());
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  public static Message saveTempKentPaymentStatusInfo(JSONObject jsonObject) {
    Message message = new Message();
    try {
      // Fails when "result" reads as the text "null" ignoring case, which covers both a JSON null
      // and the string "null"; a missing key throws and also fails.
      if (jsonObject.getString("result").equalsIgnoreCase("null")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        Manager.getInstance().getPreferenceData().setTempPaymentStatus(jsonObject.toString());
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  public static Message cancelPaymentResponseParse(JSONObject jsonObject) {
    Message message = new Message();

    try {
      // This reply signals success with Status "OK" rather than "Success".
      if (!jsonObject.getString("Status").equalsIgnoreCase("OK")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  public static Message sendMessageAfterPaymentResponseHandler(JSONObject jsonObject) {
    Message message = new Message();

    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
        message.message = jsonObject.getString("message");
        message.flag = false;
      } else {
        message.flag = true;
      }
    } catch (JSONException e) {
      e.printStackTrace();
      message.flag = false;
    }
    return message;
  }

  /**
   * Performs no check and always returns true; the array must be non-null, which the calling task
   * guarantees before calling.
   */
  public static Message savePaymentReports(JSONArray jsonArray) {
    Message message = new Message();

    Manager.getInstance().getPreferenceData().setTempPaymentReports(jsonArray.toString());
    message.flag = true;

    return message;
  }

  /**
   * Shared by the location-update and location-service checks; the message is kept on both
   * outcomes.
   */
  public static Message saveUPDATE_LOCATIONStatus(JSONObject jsonObject) {
    Message message = new Message();
    try {
      if (!jsonObject.getString("Status").equalsIgnoreCase("Success")) {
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
