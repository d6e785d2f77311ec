/*
 * Static helpers for the screens: a language picker dialog, hiding the soft keyboard, touch
 * listeners that ask to hide it, and checks for Arabic. The language dialog stores the choice,
 * applies it and recreates the activity, and a Manager flag marks the time the dialog is open.
 * setupUIForKeyboardUtils walks the whole view tree, so it is called with a root view once the
 * layout is set.
 */
package com.jalratix.swipe.views.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.jalratix.swipe.R;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;

public class WindowsUtils {

    /**
     * Called with true on each touch of a non-EditText view that setupUIForKeyboardUtils has
     * prepared.
     */
    public interface OnChangeFocus {
        void hideKeyboardNow(boolean flag);
    }

    /**
     * Lets the user pick English or Arabic. The choice is stored under
     * Constants.LOCALE_SETTINGS_KEY, applied, and the screen is shown again in that language.
     */
    public static void alertForLanguageChange(final Activity activity) {
        // True from here until the dialog is dismissed; the dismiss listener sets it back to
        // false.
        Manager.getInstance().mIsOpenedAlertForLanguageChange = true;
        String[] languages = {activity.getString(R.string.english), activity.getString(R.string.arabic)};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.select_language));
        builder.setItems(languages, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 1 is Arabic and item 0 English, in the order of the languages array above.
                String lang = which == 1 ? Constants.ARABIC_LANG : Manager.LOCAL_EN;
                // commit writes at once, so the updateLanguage calls that follow read the new
                // value.
                PreferenceManager.getDefaultSharedPreferences(activity).edit()
                        .putString(Constants.LOCALE_SETTINGS_KEY, lang).commit();
                // Both the application context and the activity get the new locale, so resources
                // loaded through either one use it.
                Manager.updateLanguage(activity.getApplicationContext());
                Manager.updateLanguage(activity);
                // Recreating the activity reloads its layout and strings in the chosen language.
                activity.recreate();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                Manager.getInstance().mIsOpenedAlertForLanguageChange = false;
            }
        });
        builder.show();
    }

    /**
     * Does nothing when no view has focus.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            hideKeyboard(view, activity);
        }
    }

    public static void hideKeyboard(View view, Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A touch on any view below the given one that is not an EditText asks to hide the keyboard.
     */
    public static void setupUIForKeyboardUtils(View view, final OnChangeFocus onChangeFocus) {
        // EditText views get no listener, so tapping a field does not ask to hide the keyboard.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onChangeFocus.hideKeyboardNow(true);
                    // Returning false lets the view handle the touch as usual.
                    return false;
                }
            });
        }
        // Recurses through every descendant, so a single call with the root view covers the whole
        // screen.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setupUIForKeyboardUtils(((ViewGroup) view).getChildAt(i), onChangeFocus);
            }
        }
    }

    /**
     * Returns true as soon as one character is in the Arabic Unicode block, so "abc" gives false
     * and mixed text gives true; an empty string gives false.
     */
    public static boolean isArabicString(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (Character.UnicodeBlock.of(text.charAt(i)) == Character.UnicodeBlock.ARABIC) {
                return true;
            }
        }
        return false;
    }

    public static boolean isArabic(Context context) {
        return Constants.ARABIC_LANG.equals(Manager.getSelectedLanguage(context));
    }
}
