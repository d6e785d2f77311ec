package com.jalratix.swipe.views.utils;

import android.app.Dialog;
import android.content.Context;

import com.jalratix.swipe.R;

/**
 * Full-screen dialog that tells the user the network is gone.
 */
public class NetworkStatusDialog extends Dialog {

    public NetworkStatusDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.netwok_state_display);
    }
}
