package com.jalratix.swipe.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.jalratix.swipe.R;

import java.util.Arrays;
import java.util.List;

public class TelephonyUtils {

    /**
     * Maps the SIM's ISO country to the entry at the same index in CountryCodes, returning an
     * empty string when none matches. The two arrays must stay in the same order.
     */
    public static String getMyCountryCode(Context context) {

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String countryCode = tm.getSimCountryIso();
        List<String> countryISONumberList = Arrays.asList(context.getResources().getStringArray(R.array.CountryCodes));
        List<String> countryISOCodeList = Arrays.asList(context.getResources().getStringArray(R.array.Countrys));

        for (int i = 0; i < countryISOCodeList.size(); i++) {
            if (countryCode.equalsIgnoreCase(countryISOCodeList.get(i))) {
                return countryISONumberList.get(i);
            }
        }
        return "";
    }

}
