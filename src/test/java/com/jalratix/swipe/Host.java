package com.jalratix.swipe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.net.HttpConnectionHelper;
import com.jalratix.swipe.net.parser.AuthoProcessDataParser;

import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/**
 * The host's part of a run: the stub server, the granted permissions, a SIM country, the running
 * task that CheckActivityAvailable reads, and waiting on the main looper and on AsyncTasks.
 */
public class Host {

    static StubServer sServer;

    static void setUp() throws Exception {
        sServer = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("kw");
        // Each AsyncTask's background part runs at execute(); its result waits on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
    }

    /** Signs the merchant in as the login and verify screens do, through the stub server. */
    static void signIn(String countryCode, String number) throws Exception {
        HttpConnectionHelper helper = new HttpConnectionHelper(RuntimeEnvironment.getApplication());
        AuthoProcessDataParser.otpRequestDataParser(helper.getConnection(
                "https://api.payments.example/api/getotp?PhoneNumber=" + number + "&CountryCode=" + countryCode));
        JSONObject body = new JSONObject().put("CountryCode", countryCode).put("PhoneNumber", number)
                .put("otp", sServer.otpOf(number)).put("deviceID", "").put("deviceType", "Android");
        AuthoProcessDataParser.saveUserData(helper.getConnection("http://api.mobilepay.example/api/validate", body));
        Manager.getInstance().getPreferenceData().setIntroViewedStatus(true);
    }

    /** Launches the activity as the system does, so it must be declared in the manifest. */
    static <T extends Activity> T launch(Class<T> activityClass, Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        if (app.getPackageManager().resolveActivity(new Intent(app, activityClass), 0) == null)
            throw new IllegalStateException(activityClass.getName() + " is not in the manifest");
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        onTop(activity);
        idle();
        return activity;
    }

    /** Launches the activity that the app started last. */
    @SuppressWarnings("unchecked")
    static Activity next() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    static void onTop(Activity activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf(activity.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for 10 s at most. */
    static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static void png(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
