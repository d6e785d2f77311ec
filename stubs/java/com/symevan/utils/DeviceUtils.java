// Stand-in for the SDK's device helper: the platform's SDK level.
package com.symevan.utils;

import android.os.Build;

public final class DeviceUtils {
    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
