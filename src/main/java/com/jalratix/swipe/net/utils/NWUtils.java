package com.jalratix.swipe.net.utils;

import com.jalratix.swipe.data.Constants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see Network utilities
 * Network utility function are set of functions which are helpful in some process of internet related functions.
 *
 */

public class NWUtils {

    /**
     * @param jsonString
     * @return JSONObject, or null if the string is not valid JSON
     * @see function to convert string data to json object
     */
    public static JSONObject convertToJsonObject(String jsonString) {
        // Stays null when parsing throws, so callers must check for null before using the result.
        JSONObject object = null;
        try {
            object = new JSONObject(jsonString);
        } catch (JSONException err) {

        }
        return object;
    }

    /**
     * @param excepOrErrorCode
     * @return String
     * @see function to get re-defined string for each type of exception
     */

    public static String getMessage(int excepOrErrorCode) {
        // Codes not listed fall to the default server error text. 1801, 1802 and 1806 map to that
        // same text too.
        switch (excepOrErrorCode) {
            case Constants.EXCEPTION_CODE_FOR_CLIENT_PROTOCOL:
                return "Network failed!";
            case Constants.EXCEPTION_CODE_FOR_EOF:
                return "Unknown error!";
            case Constants.EXCEPTION_CODE_FOR_IO:
                return "Server encountered an internal error!";
            case Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT:
                return "Network timed out. Please try again.";
            case Constants.EXCEPTION_CODE_FOR_JSON:
                return "Server encountered an internal error!";
            case Constants.EXCEPTION_CODE_FOR_SERVER_DOWN:
                return "Server encountered an internal error!";
            case -45:
                return "Ooooooooooooooops";
            case Constants.EXCEPTION_CODE_FOR_REQUEST_ERROR:
                return "Request error!";
            default:
                return "Server encountered an internal error!";
        }
    }
}
