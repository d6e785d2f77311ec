/*
 * Runs as the app's Application object and holds state shared across the process. onCreate stores
 * the instance and application context in statics, builds PreferenceData, opens a private
 * preferences file, starts the image loader, applies the saved locale and registers for
 * accelerometer events. onSensorChanged turns a hard shake into a vibration, but only while this
 * app is in front, and then asks the first running screen in a fixed list to show its
 * language-change alert. Language is stored in two places: LOCALE_SETTINGS_KEY in the default
 * preferences and a "language" key in the private file.
 */
package com.jalratix.swipe.core;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.jalratix.swipe.DashboardActivity;
import com.jalratix.swipe.FAQHelpActivity;
import com.jalratix.swipe.HomeActivity;
import com.jalratix.swipe.IntroScreenActivity;
import com.jalratix.swipe.LoginActivity;
import com.jalratix.swipe.MobileVerifyActivity;
import com.jalratix.swipe.SetPasswordActivity;
import com.jalratix.swipe.SplashScreenActivity;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.utils.CheckActivityAvailable;

import java.util.Locale;

public class Manager extends Application implements SensorEventListener {
    /**
     * Name of the preferences file holding the chosen language
     */
    private static final String TAG = "Swipe_symeVanApp";
    /**
     * Compared against the speed figure from onSensorChanged; a higher value needs a sharper shake
     * before the alert fires.
     */
    private static final int SHAKE_THRESHOLD = 700;

    private static Manager sManager;
    private static Context sContext;

    public static final String LOCAL_EN = "en";
    public static final String LOCAL_CN = "zh";
    /**
     * While true, the shake path in updateLanguage() returns at once, with no vibration and no
     * alert.
     */
    public boolean mIsOpenedAlertForLanguageChange = false;
    public boolean mIsPaymentInProgress = false;

    private boolean mSensorFlag = false;
    private SensorManager mSensorManager;

    /**
     * Previous accelerometer reading. mLastUpdate starts at 0, so on the first strong event the
     * elapsed time is the whole clock value and the computed speed comes out near zero.
     */
    private float mLastX = -1.0f, mLastY = -1.0f, mLastZ = -1.0f;

    private long mLastUpdate;
    public PreferenceData preferenceData;
    private Sensor mShakeSensor;

    public static Manager getInstance() {
        return sManager;
    }

    public static Context getAppContext() {
        return sContext;
    }


    /**
     * Reads LOCALE_SETTINGS_KEY from the default shared preferences, not the private file that
     * setLanguage() writes, so a value saved there is not seen here.
     */
    public static void updateLanguage(Context ctx) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lang = sharedPreference.getString(Constants.LOCALE_SETTINGS_KEY, "");
        updateLanguage(ctx, lang);
    }

    public static String getSelectedLanguage(Context ctx) {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(ctx);
        String lang = sharedPreference.getString(Constants.LOCALE_SETTINGS_KEY, "");
        Log.v(Constants.TAG,"getSelectedLanguage : lang :"+lang);
        return lang;
    }

    /**
     * The new Configuration carries only the locale and is applied with no display metrics. An
     * empty value or DEFAULT_LANG falls back to Locale.getDefault(), so after setLanguage("zh")
     * has changed the default, "default" yields simplified Chinese.
     */
    public static void updateLanguage(Context ctx, String lang) {
        Configuration cfg = new Configuration();
        if (!TextUtils.isEmpty(lang) && !lang.equals(Constants.DEFAULT_LANG))
            cfg.locale = new Locale(lang);
        else
            cfg.locale = Locale.getDefault();
        ctx.getResources().updateConfiguration(cfg, null);
    }

    /**
     * Needs onCreate to have run, since it reads getInstance() and sContext.
     */
    public static void updateLanguage() {
        if (getInstance().mIsOpenedAlertForLanguageChange)
            return;
        Vibrator v = (Vibrator) sContext.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 100 milliseconds
        v.vibrate(100);

        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Screens are tested in this fixed order and only the first one found running
                // shows its alert; if none is running, nothing happens.
                CheckActivityAvailable checkActivityAvailable = new CheckActivityAvailable();
                if(checkActivityAvailable.isActivityRunning(DashboardActivity.class)){
                    DashboardActivity.showLanguageChangeAlert();
                } else if(checkActivityAvailable.isActivityRunning(HomeActivity.class)){
                    HomeActivity.showLanguageChangeAlert();
                } else if(checkActivityAvailable.isActivityRunning(IntroScreenActivity.class)){
                    IntroScreenActivity.showLanguageChangeAlert();
                } else if(checkActivityAvailable.isActivityRunning(LoginActivity.class)){
                    LoginActivity.showLanguageChangeAlert();
                } else if(checkActivityAvailable.isActivityRunning(MobileVerifyActivity.class)){
                    MobileVerifyActivity.showLanguageChangeAlert();
                } else if(checkActivityAvailable.isActivityRunning(SetPasswordActivity.class)){
                    SetPasswordActivity.showLanguageChangeAlert();
                }else if(checkActivityAvailable.isActivityRunning(SplashScreenActivity.class)){
                    SplashScreenActivity.showLanguageChangeAlert();
                }else if(checkActivityAvailable.isActivityRunning(FAQHelpActivity.class)){
                    FAQHelpActivity.showLanguageChangeAlert();
                }

            }
        }, 500);
    }

    /**
     *  symeVan
     */
    public static String sCardSwipeDeviceID = "";
    /**
     * Held only in memory, starting empty or false, so these reset whenever the process restarts.
     */
    private String swapDeviceSerialNumber = "" ;
    private boolean isInKentPage = false;
    private boolean isDeviceConnected = false;

    @Override
    public void onCreate() {
        Log.v(Constants.TAG,"Application Start now !!! onCreate");
        // Both statics must be set before PreferenceData is built, because its constructor calls
        // Manager.getInstance().getApplicationContext().
        sManager = this;
        sContext = getApplicationContext();
        preferenceData = new PreferenceData();
        // get() and set() use this file and would throw a NullPointerException if called before
        // this assignment.
        _preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                getApplicationContext())
                .build();
        ImageLoader.getInstance().init(config);
        updateLanguage(sContext);
        mSensorFlag = false;
        mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
        mShakeSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mSensorManager.registerListener(this, mShakeSensor, SensorManager.SENSOR_DELAY_UI);

        super.onCreate();
    }

    public PreferenceData getPreferenceData() {
        if (preferenceData == null) {
            preferenceData = new PreferenceData();
        }
        return preferenceData;
    }

    /**
     * Android ID of the device, empty without the phone state permission
     * @return deviceID
     */
    public String getDeviceID() {
        // Stays "" unless READ_PHONE_STATE has been granted; otherwise the Settings.Secure
        // ANDROID_ID string is returned.
        String deviceId = "";
        if ((ContextCompat.checkSelfPermission(sContext,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        float x = values[0];
        float y = values[1];
        float z = values[2];

        // Movement
        float accelationSquareRoot = (x * x + y * y + z * z)
                / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);

        long actualTime = System.currentTimeMillis();

        // The value is the squared magnitude divided by g squared, so a phone at rest gives about
        // 1, and 2 needs about 1.41 g, roughly 13.9 m/s². Weaker events skip this block but are
        // still stored below.
        if (accelationSquareRoot >= 2) {
            // Strong events within 200 ms of the last stored one return here without saving their
            // reading, so the next comparison is against older values.
            if (actualTime - mLastUpdate < 200) {
                return;
            }
            // Change in x+y+z per elapsed millisecond, times 10000. A change of 15 over 200 ms
            // gives 750, above 700, so the alert path runs; over 250 ms it gives 600 and does not.
            float speed = Math.abs(x + y + z - mLastX - mLastY - mLastZ)
                    / (actualTime - mLastUpdate) * 10000;
            Log.v("TAG", "speed:" + speed);
            if (speed > SHAKE_THRESHOLD) {
                Log.v(Constants.TAG, "App package :"+ new CheckActivityAvailable().getCurrentForegroundPackageName());
                Log.v(Constants.TAG, "getPackageName() :"+ getApplicationContext().getPackageName());
                String myAppPackage = getApplicationContext().getPackageName();
                // Shakes while another app's package is in the foreground are ignored.
                if(myAppPackage.equals(new CheckActivityAvailable().getCurrentForegroundPackageName())){
                    updateLanguage();
                }
            }

        }
        mLastX = x;
        mLastY = y;
        mLastZ = z;
        mLastUpdate = actualTime;

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public String getSwapDeviceSerialNumber() {
        return swapDeviceSerialNumber;
    }

    public void setSwapDeviceSerialNumber(String swapDeviceSerialNumber) {
        this.swapDeviceSerialNumber = swapDeviceSerialNumber;
    }

    public boolean isDeviceConnected() {
        return isDeviceConnected;
    }

    public void setDeviceConnected(boolean deviceConnected) {
        isDeviceConnected = deviceConnected;
    }

    public boolean isInKentPage() {
        return isInKentPage;
    }

    public void setIsInKentPage(boolean inKentPage) {
        isInKentPage = inKentPage;
    }

    private SharedPreferences _preferences = null;
    public TextToSpeech tts = null;
    public boolean canSpeak = false;

    /**
     * Falls back to the current default locale's language code, such as "en", when nothing is
     * saved.
     */
    public String getLanguage() {
        return get("language", Locale.getDefault().getLanguage());
    }

    /**
     * Anything other than "zh", ignoring case, sets English, so "ar" gives English. The default
     * locale and the resources' own Configuration are both changed, and the raw argument is saved
     * unchanged.
     */
    public void setLanguage(String language) {
        if (LOCAL_CN.equalsIgnoreCase(language)) {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        } else {

            Locale.setDefault(Locale.ENGLISH);
        }
        Configuration config = getResources().getConfiguration();
        config.locale = Locale.getDefault();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        getResources().updateConfiguration(config, dm);
        set("language", language);
    }


    private String get(String key, String defaultValue) {
        return _preferences.getString(key, defaultValue);
    }

    private void set(String key, String value) {
        commit(key, value);
    }

    /**
     * commit() writes synchronously before returning; its boolean result is not checked.
     */
    private void commit(String key, String value) {
        SharedPreferences.Editor editor = _preferences.edit();
        editor.putString(key, value);
        editor.commit();
    }




}
