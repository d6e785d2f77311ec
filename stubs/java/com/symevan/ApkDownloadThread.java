// Stand-in for the SDK's APK download: fetches the update into the app's files, showing progress,
// then hands the file to the installer.
package com.symevan;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.symevan.utils.VersionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class ApkDownloadThread extends Thread {
    private final ProgressDialog mDialog;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public ApkDownloadThread(ProgressDialog dialog, Context context) {
        mDialog = dialog;
        mContext = context;
    }

    @Override
    public void run() {
        File dir = mContext.getExternalFilesDir(null);
        final File file = new File(dir != null ? dir : mContext.getFilesDir(), VersionUtils.getApkFile());
        boolean ok = false;
        try {
            URLConnection conn = new URL(VersionUtils.getApkUrl()).openConnection();
            int total = conn.getContentLength();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n, done = 0, shown = -1;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    final int percent = total > 0 ? (int) (done * 100L / total) : 0;
                    if (percent != shown) {
                        shown = percent;
                        mHandler.post(new Runnable() {
                            public void run() {
                                mDialog.setProgress(percent);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            ok = true;
        } catch (IOException e) {
            Log.e("ApkDownloadThread", "download failed", e);
        }
        final boolean downloaded = ok;
        mHandler.post(new Runnable() {
            public void run() {
                mDialog.dismiss();
                if (downloaded) {
                    VersionUtils.installApk(mContext, file);
                }
            }
        });
    }
}
