package com.jalratix.swipe.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.jalratix.swipe.core.Manager;

import java.util.List;

public class CheckActivityAvailable {

    private Context mContext;
    private List<ActivityManager.RunningTaskInfo> mTaskInfos;
    private ActivityManager mActivityManager;

    public CheckActivityAvailable() {

        mActivityManager = (ActivityManager) Manager.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single top task is fetched. Every method below reads index 0 of this snapshot,
        // taken at construction.
        mTaskInfos = mActivityManager.getRunningTasks(1);
    }

    public String getCurrentRunningApplication() {
        PackageManager packageManager = Manager.getAppContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = packageManager.getApplicationInfo(mTaskInfos.get(0).topActivity.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // Falls back to "(unknown)" when the package is not found.
        return (String) (ai != null ? packageManager.getApplicationLabel(ai) : "(unknown)");
    }

    public String getCurrentForegroundPackageName() {
        return mTaskInfos.get(0).topActivity.getPackageName();
    }

    public Boolean isActivityRunning(Class<?> activityClass) {

        getCurrentRunningApplication();

        // Compares the canonical class name with the top activity's class name, ignoring case.
        return activityClass.getCanonicalName().equalsIgnoreCase(mTaskInfos.get(0).topActivity.getClassName());
    }
}
