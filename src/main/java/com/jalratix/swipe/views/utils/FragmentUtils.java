/*
 * Reads the name of the newest entry on an activity's support back stack, and falls back to an
 * empty string when that lookup throws.
 */
package com.jalratix.swipe.views.utils;

import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

public class FragmentUtils {

    public static String getCurrentFragmentName(AppCompatActivity context) {
        String currentFragmentName = "";
        try {
            // The newest entry sits at count − 1; its name is whatever was passed to
            // addToBackStack, which may be null.
            FragmentManager.BackStackEntry backEntry = context.getSupportFragmentManager().getBackStackEntryAt(context.getSupportFragmentManager().getBackStackEntryCount() - 1);
            currentFragmentName = backEntry.getName();
        } catch (NullPointerException | ArrayIndexOutOfBoundsException exception) {
            // empty back stack: fall back to an empty name
        }

        return currentFragmentName;
    }
}
