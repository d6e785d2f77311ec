package com.jalratix.swipe.utils;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.logs.Logger;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sticky service that connects to the fused location API. It posts the last known location on each
 * connection, and later updates are only logged.
 */
public class LocationService extends Service implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final String BROADCAST_ACTION = "com.flatworld.locationChange";
    private static String TAG = LocationService.class.getSimpleName();
    Intent intent;
    double latitude;
    double longitude;

    private GoogleApiClient mGoogleApiClient;
    private boolean mInProgress;
    private LocationRequest mLocationRequest;

    private PreferenceData mPreferenceData;
    @Override
    public void onCreate() {
        super.onCreate();
        intent = new Intent(BROADCAST_ACTION);
        mInProgress = false;
        mPreferenceData=Manager.getInstance().getPreferenceData();
        // Checked once at creation. Without Play services, onStartCommand never connects and
        // onDestroy skips teardown.
        servicesAvailable = servicesConnected();
        Logger.addRecordToLog("servicesAvailable: " + servicesAvailable);
        // The client must exist before onStartCommand, which reads its state first.
        setUpLocationClientIfNeeded();

    }

    /**
     * Registers this service for both connection callbacks and failures, and adds only the
     * location API.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (ConnectionResult.SUCCESS == resultCode)
            return true;
        else
            return false;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A suspended connection dropped the client, so it is built again first.
        setUpLocationClientIfNeeded();
        Logger.addRecordToLog("onStartCommand: " + servicesAvailable + " : " + mGoogleApiClient.isConnected() + " : " + mInProgress);

        // mInProgress blocks a second connect while one is pending. It is cleared on failure,
        // suspension and destroy.
        if (servicesAvailable && !mGoogleApiClient.isConnected() && !mInProgress) {
            setUpLocationClientIfNeeded();
            if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting() && !mInProgress) {
                mInProgress = true;
                mGoogleApiClient.connect();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, and this method only passes it to super.
        return START_STICKY;
    }

    private void setUpLocationClientIfNeeded() {
        if (mGoogleApiClient == null)
            buildGoogleApiClient();
    }

    @Override
    public void onLocationChanged(Location loc) {
        Log.i("Location", "Location changed: " + loc.getAccuracy());
        Logger.addRecordToLog("Tracking: " + "Location changed " + loc.getLatitude() + " : " + loc.getLongitude());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public void onDestroy() {
        Logger.addRecordToLog("Location Service onDestroy");
        mInProgress = false;
        // Unregistering before disconnect keeps callbacks from reaching this destroyed service.
        if (servicesAvailable && mGoogleApiClient != null) {
            mGoogleApiClient.unregisterConnectionCallbacks(this);
            mGoogleApiClient.unregisterConnectionFailedListener(this);
            mGoogleApiClient.disconnect();
            // Destroy the current location client
            mGoogleApiClient = null;
        }

        super.onDestroy();

    }

    @Override
    public void onConnected(Bundle bundle) {

        Logger.addRecordToLog("Location Services Connected to Client");
        Log.v("TAG","Location Services Connected to Client");
        // Updates come at most every 5 s, and only after a move of at least 5 m.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setSmallestDisplacement(5.0f);

        // From API 23, permissions are granted at run time, so updates are requested only if fine
        // or coarse location is held. Otherwise nothing is requested and no location is sent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            // Check Permissions Now
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    ) {
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        mGoogleApiClient, mLocationRequest, this);
                Logger.addRecordToLog("FusedLocationApi requestLocationUpdates");
                // The last known location, if any, is posted at once instead of waiting for the
                // first update.
                Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (loc != null) {
                    updateLocation(loc);
                }

            }


        } else {
            //pre-Marshmallow
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
            Logger.addRecordToLog("FusedLocationApi requestLocationUpdates");
            Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (loc != null) {
                updateLocation(loc);
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Logger.addRecordToLog("Connection Suspended");
        // Cleared so that a later connect attempt is not blocked.
        mInProgress = false;

        /*
         *  Destroy the current location client
		 */
        mGoogleApiClient = null;

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.addRecordToLog("Connection Failed");
        mInProgress = false;

        if (connectionResult.hasResolution()) {
        }

    }

    /**
     * Uses the latitude and longitude fields set by updateLocation, and the location argument is
     * only checked for null. Returns null on a null location or an I/O failure.
     */
    public List<Address> getGeocoderAddress(Context context, Location location) {

        if (location != null) {
            // The English locale keeps address text in one language regardless of the device
            // setting.
            Geocoder geocoder = new Geocoder(context, Locale.ENGLISH);
            try {

                return geocoder.getFromLocation(latitude, longitude, geocoderMaxResults);


            } catch (IOException ioException) {
                // Catch network or other I/O problems.
                Log.e("Location", "Impossible to connect to Geocoder", ioException);
            }
        }

        return null;
    }

    private Boolean servicesAvailable = false;
    int geocoderMaxResults = 1;

    private void updateLocation(Location loc) {
        String addressStng = "";
        // These fields must be set before the geocoder call, which reads them.
        latitude = loc.getLatitude();
        longitude = loc.getLongitude();
        List<Address> addresses = getGeocoderAddress(getBaseContext(), loc);
        if (addresses != null && addresses.size() > 0) {
            String address = addresses.get(0).getAddressLine(0);
            String city = addresses.get(0).getLocality();
            String state = addresses.get(0).getAdminArea();
            String country = addresses.get(0).getCountryName();
            String postalCode = addresses.get(0).getPostalCode();
            String subLocality = addresses.get(0).getSubLocality();
            // The order is address, sub-locality, an empty field, city, state, country and postal
            // code. Missing parts appear as "null", and the string stays empty when no address is
            // found.
            addressStng = address + "," + subLocality + ",," + city + "," + state + "," + country + "," + postalCode;
        }

        JSONObject locationJsonObject = new JSONObject();
        try {
            // If the stored details are not JSON or lack ID, the remaining puts are skipped and
            // the posted object may be empty or partial.
            JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
            locationJsonObject.put("MessengerID", userData.getString("ID"));
            locationJsonObject.put("Latitude", latitude);
            locationJsonObject.put("Longitude", longitude);
            locationJsonObject.put("LocationAddress", addressStng);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "locationJsonObject : " + locationJsonObject.toString());
        // Stored locally before the request, so it is kept even if the upload fails.
        Manager.getInstance().getPreferenceData().setLocation(locationJsonObject.toString());
        // The outcome is only logged, and a failed upload is not retried.
        new NWTransactionTask(getBaseContext(), Constants.T_UPDATE_LOCATION, new Results() {
            @Override
            public void onResult(String str, boolean status) {
                if (status) {
                    Log.d(TAG, "Updated Successfully");
                } else {
                    Log.d(TAG, "Error in Location update");
                }
            }
        }, "https://api.service.example/api/UpdateMessengerLocation", false).execute(locationJsonObject);
    }

    IBinder mBinder = new LocalBinder();


    /**
     * Lets bound clients in the same process call this service directly.
     */
    public class LocalBinder extends Binder {
        public LocationService getServerInstance() {
            return LocationService.this;
        }
    }
}
