/*
 * Loads a drawable by resource id, through ContextCompat from Lollipop on and through
 * Resources.getDrawable on older releases.
 */
package com.jalratix.swipe.views.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;

public class DrawableUtils {
    public static final Drawable getDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }
}
