/*
 * Runs one server request off the main thread and reports its outcome through a Results callback.
 * The constructor fixes the request kind, the URL and whether a progress dialog is shown.
 * onPreExecute shows the dialog. doInBackground picks a branch by transaction type and calls
 * HttpConnectionHelper, with or without the JSON body given to execute. It then hands the reply to
 * a parser in AuthoProcessDataParser or PaymentParse, which stores data in the preferences and
 * returns a Message. onPostExecute dismisses the dialog and passes the collected text and the
 * boolean result to Results.onResult.
 */
package com.jalratix.swipe.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.net.parser.AuthoProcessDataParser;
import com.jalratix.swipe.net.parser.PaymentParse;
import com.jalratix.swipe.net.utils.Message;
import com.jalratix.swipe.net.utils.NWUtils;
import com.jalratix.swipe.net.utils.Results;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NWTransactionTask extends AsyncTask<JSONObject, Void, Boolean> {

  private Context mContext;
  /**
   * Selects the branch in doInBackground; a value matching none of the checked Constants types
   * makes the task report false with whatever mErroMessage holds, normally the empty initial
   * string.
   */
  private int mTransactionType;
  private Results mResults;
  private HttpConnectionHelper mHttpConnectionHelper;
  private ProgressDialog mProgressDialog;
  private boolean mShouldDisplayLoading = false;
  /**
   * Holds the text given to Results.onResult on both outcomes. This is an error text, a server
   * message, or, for the orders list, gateway type and location-service types, the response
   * payload itself. It starts empty, so branches that set nothing on success report an empty
   * string.
   */
  private String mErroMessage = "", mUrl;

  public NWTransactionTask(
          Context context,
          int transectionType,
          Results results, String url, boolean shouldDisplayLoading) {
    mContext = context;
    mTransactionType = transectionType;
    mHttpConnectionHelper = new HttpConnectionHelper(mContext);
    mResults = results;
    // The dialog is built for every task even when shouldDisplayLoading is false; only
    // onPreExecute shows it, and onPostExecute dismisses it only if it is showing.
    mProgressDialog = new ProgressDialog(mContext);
    mShouldDisplayLoading = shouldDisplayLoading;
    mUrl = url;
  }

  @Override
  protected Boolean doInBackground(JSONObject... params) {
    if (mTransactionType == Constants.T_GET_USER_DETAILS) {
      // Uses the single-argument call, so any JSONObject passed to execute is ignored for this
      // type.
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl);
      if (resJsonObject != null) {
        Message message = AuthoProcessDataParser.saveUserDataOnly(resJsonObject);
        if (message.flag)
          return true;
        else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_GET_OTP) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl);
      if (resJsonObject != null) {
        Message message = AuthoProcessDataParser.otpRequestDataParser(resJsonObject);
        if (message.flag)
          return true;
        else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_OTP_VERIFY) {
      // params[0] is read here and in the other body-carrying branches, so execute must be given
      // at least one JSONObject for these types; with none the array is empty and this access
      // throws.
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl, params[0]);
      if (resJsonObject != null) {
        Message message = AuthoProcessDataParser.saveUserData(resJsonObject);
        if (message.flag)
          return true;
        else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_SAVE_PASSWORD_AND_SWAP_DEVICE_ID) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl, params[0]);
      if (resJsonObject != null) {
        // The request object is passed to the parser as well, because the stored swap card id is
        // taken from what was sent, not from the reply.
        Message message = AuthoProcessDataParser.savePasswordSwapIdResponseParse(params[0], resJsonObject);
        if (message.flag)
          return true;
        else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_UPDATE_PROFILE) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl, params[0]);
      if (resJsonObject != null) {
        Message message = AuthoProcessDataParser.updateProfile(resJsonObject);
        if (message.flag) {
          // Unlike the first four branches, the success path also keeps the server's message so
          // the caller can show it.
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_KENT_GATEWAY_URL_REQUEST) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl, params[0]);
      if (resJsonObject != null) {
        Message message = PaymentParse.saveTempKentPaymentIdAndURL(resJsonObject);
        if (message.flag) {
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_CONTACT_US) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl, params[0]);
      if (resJsonObject != null) {
        Message message = AuthoProcessDataParser.parseContactUS(resJsonObject);
        if (message.flag) {
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_GET_PAYMENT_STATUS) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl);
      if (resJsonObject != null) {
        Message message = PaymentParse.saveTempKentPaymentStatusInfo(resJsonObject);
        if (message.flag) {
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_CANCEL_TRANSACTION) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl);
      if (resJsonObject != null) {
        Message message = PaymentParse.cancelPaymentResponseParse(resJsonObject);
        if (message.flag) {
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_GET_THANKS_SMS) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl);
      if (resJsonObject != null) {
        Message message = PaymentParse.sendMessageAfterPaymentResponseHandler(resJsonObject);
        if (message.flag) {
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_GET_AUTHO_STATUS) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl);
      if (resJsonObject != null) {
        Message message = AuthoProcessDataParser.checkAuthoStatus(resJsonObject);
        if (message.flag) {
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_GET_PAYMENT_REPORTS) {
      // savePaymentReports always returns a true flag, so this branch fails only when the array
      // reply is null.
      JSONArray resJsonArray = mHttpConnectionHelper.getConnectionArray(mUrl);
      if (resJsonArray != null) {
        Message message = PaymentParse.savePaymentReports(resJsonArray);
        if (message.flag) {
          mErroMessage = message.message;
          return true;
        } else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_GET_ORDERS_LIST) {
      JSONArray resJsonArray = mHttpConnectionHelper.getConnectionArray(mUrl);
      if (resJsonArray != null) {
        // No parser runs; the raw array text is handed to the caller as the message, leaving the
        // caller to parse it.
        mErroMessage = resJsonArray.toString();
        return true;
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_GET_GATEWAY_TYPE) {
      // The reply is read as plain text and passed through unchanged as the message.
      String result = mHttpConnectionHelper.getConnectionResponseString(mUrl);
      if (result != null) {
        mErroMessage = result;
        return true;
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_UPDATE_SWAP_DEVICE_ID) {
      // No body is sent; the parser takes the new device id from the part of mUrl after its last
      // '='.
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl, null);
      if (resJsonObject != null) {
        Message message = AuthoProcessDataParser.handleResponseForUpdateSwapID(mUrl, resJsonObject);
        if (message.flag)
          return true;
        else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_FAQ) {
      JSONArray responseArray = mHttpConnectionHelper.getConnectionArray(mUrl);
      if (responseArray != null) {
        // FAQs are stored directly without a parser, and success leaves the message empty.
        Manager.getInstance().getPreferenceData().setTempFAQs(responseArray.toString());
        return true;
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_UPDATE_LOCATION) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl, params[0]);
      if (resJsonObject != null) {
        Message message = PaymentParse.saveUPDATE_LOCATIONStatus(resJsonObject);
        if (message.flag)
          return true;
        else {
          mErroMessage = message.message;
          return false;
        }
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    } else if (mTransactionType == Constants.T_Is_LocationService_On) {
      JSONObject resJsonObject = mHttpConnectionHelper.getConnection(mUrl);
      if (resJsonObject != null) {
        // Reuses the update-location parser only for its Status check. The message is then
        // replaced with the isLocationServiceOn value. If that key is missing, the exception is
        // printed and mErroMessage keeps its earlier value, normally empty. On a false flag, the
        // caller still gets this value rather than the server's message.
        Message message = PaymentParse.saveUPDATE_LOCATIONStatus(resJsonObject);
        try {
          mErroMessage = resJsonObject.getString("isLocationServiceOn");
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (message.flag)
          return true;
        else
          return false;
      } else {
        mErroMessage = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
        return false;
      }
    }
    return false;
  }

  @Override
  protected void onPreExecute() {
    if (mShouldDisplayLoading) {
      // Runs on the main thread before doInBackground starts, so the dialog is visible for the
      // whole request.
      mProgressDialog.setMessage(mContext.getResources().getString(R.string.please_wait));
      mProgressDialog.show();
    }
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Boolean aBoolean) {
    super.onPostExecute(aBoolean);
    // The catch keeps an exception from dismissing the dialog or from the callback from escaping
    // onto the main thread; it is only printed.
    try {
      if (mProgressDialog != null && mProgressDialog.isShowing())
        mProgressDialog.dismiss();

      // This check runs after the request and overrides the message on both outcomes. For example,
      // a successful reply followed by loss of connectivity still reports true but with this
      // network text.
      if (!mHttpConnectionHelper.isNetworkAvailable())
        mErroMessage = "Network failed! Please check your internet connection.";

      mResults.onResult(mErroMessage, aBoolean);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
