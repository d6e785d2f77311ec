// Stand-in for the SDK's update check: asks off the main thread and posts the update dialog.
package com.symevan;

import android.content.Context;
import android.os.Handler;

import com.symevan.utils.VersionUtils;

public class UpdateCheckThread extends Thread {
    private final Context mContext;
    private final String mPackageName;
    private final String mUrl;
    private final Handler mHandler;

    public UpdateCheckThread(Context context, String packageName, String url, Handler handler) {
        mContext = context;
        mPackageName = packageName;
        mUrl = url;
        mHandler = handler;
    }

    @Override
    public void run() {
        if (VersionUtils.isUpdateAvailable(mContext, mPackageName, mUrl)) {
            mHandler.post(new Runnable() {
                public void run() {
                    VersionUtils.showUpdateDialog(mContext);
                }
            });
        }
    }
}
