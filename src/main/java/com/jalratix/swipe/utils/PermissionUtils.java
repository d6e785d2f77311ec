package com.jalratix.swipe.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static final int PERMISSION_REQUEST = 123;
    public static final int REQUEST_LOCATION = 2;
    /**
     * Requests only permissions not yet granted. Results reach the activity's
     * onRequestPermissionsResult with request code 123.
     */
    public static void verifyPermissions(Activity activity) {
        List<String> temp = getNeedPermissionList(activity);
        // Skipped when empty, since there is nothing to ask for.
        if (!temp.isEmpty()) {
            ActivityCompat.requestPermissions(activity, temp.toArray(new String[temp.size()]), PERMISSION_REQUEST);
            Log.v("Permission Utils", "requestPermissions");
        }
    }

    public static List<String> getNeedPermissionList(Activity activity){

        int permissionCamera = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int permissionSMS = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECEIVE_SMS);
        int permissionStorage = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE );
        int recordAudio = ActivityCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO );
        int phoneState = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE);

        List<String> temp = new ArrayList<String>();

        if (phoneState != PackageManager.PERMISSION_GRANTED) {
            temp.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (permissionCamera != PackageManager.PERMISSION_GRANTED) {
            temp.add(Manifest.permission.CAMERA);
        }

        if (permissionSMS != PackageManager.PERMISSION_GRANTED) {
            temp.add(Manifest.permission.RECEIVE_SMS);
            temp.add(Manifest.permission.READ_SMS);
            temp.add(Manifest.permission.RECEIVE_MMS);
        }

        // Both storage permissions are added when write is missing, even if read is already
        // granted.
        if (permissionStorage != PackageManager.PERMISSION_GRANTED) {
            temp.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            temp.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        if (recordAudio != PackageManager.PERMISSION_GRANTED){
            temp.add(Manifest.permission.RECORD_AUDIO);
        }

        Log.v("Permission Utils", "temp :" + temp);

        return temp;

    }





    /**
     * Same flow with request code 2, so the activity can tell location results apart from the
     * general request.
     */
    public static void verifyLocationPermissions(Activity activity) {
        List<String> temp = getLocationPermissionList(activity);
        if (!temp.isEmpty()) {
            ActivityCompat.requestPermissions(activity, temp.toArray(new String[temp.size()]), REQUEST_LOCATION);
            Log.v("Permission Utils", "requestPermissions");
        }
    }

    public static List<String> getLocationPermissionList(Activity activity) {

        int fineLocation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocation = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);

        List<String> temp = new ArrayList<String>();

        // Each is added separately, so one may be requested while the other is already held.
        if (fineLocation != PackageManager.PERMISSION_GRANTED) {
            temp.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (coarseLocation != PackageManager.PERMISSION_GRANTED) {
            temp.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        Log.v("Permission Utils", "temp :" + temp);

        return temp;
    }


}
