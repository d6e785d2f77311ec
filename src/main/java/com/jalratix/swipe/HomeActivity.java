/*
 * Runs the home screen of a card-reader payment app. The merchant types an amount and then either
 * taps pay or swipes a card on the attached reader. The amount, merchant ID, reader ID and stored
 * location go to a gateway endpoint, and PaymentActivity opens on success. init starts the reader
 * helper, checks that the account is still active and asks the server whether location tracking
 * should run, then starts or stops LocationService to match; it runs when no permissions are
 * missing at creation, or when the start-up permission request is granted. Reader callbacks are
 * moved onto the UI thread, where they update the connection banner, battery strip and stored card
 * fields.
 */
package com.jalratix.swipe;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalratix.swipe.core.Manager;
import com.jalratix.swipe.data.Constants;
import com.jalratix.swipe.data.PreferenceData;
import com.jalratix.swipe.i.OnCardDetailsFoundListener;
import com.jalratix.swipe.i.OnClickNotifier;
import com.jalratix.swipe.logs.Logger;
import com.jalratix.swipe.net.NWTransactionTask;
import com.jalratix.swipe.net.utils.Results;
import com.jalratix.swipe.utils.LocationService;
import com.jalratix.swipe.utils.PermissionUtils;
import com.jalratix.swipe.utils.cardswipe.CardSwipeUtils;
import com.jalratix.swipe.utils.cardswipe.SmartCardUtils;
import com.jalratix.swipe.views.utils.CustomDialog;
import com.jalratix.swipe.views.utils.SimpleCustomDialog;
import com.jalratix.swipe.views.utils.WindowsUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the reader callbacks through OnCardDetailsFoundListener, and each callback with a body
 * re-posts its work with runOnUiThread so views are only touched on the UI thread.
 */
public class HomeActivity extends AppCompatActivity implements OnCardDetailsFoundListener
{
    /**
     * Holds the most recently created instance, set in onCreate; the static helpers below
     * dereference it, so they work only after some HomeActivity has run onCreate.
     */
    private static HomeActivity sInstance;
    private CardSwipeUtils mCardSwipeUtils;
    private EditText mAmountEditText;
    private String mNameOnCard = "";
    /**
     * Card number and expiry parts are filled by onFoundCardDetails and passed as extras to
     * PaymentActivity; an empty string means no card has been read since the last clear.
     */
    private String mCardNumber = "";
    private TextView mBatteryStatusOpenerTextView, mBatteryLevelTextView;
    private String mExpirationDate = "";
    private String mExpMonth = "";
    private String mExpYear = "";
    private boolean isReaderConnected = false;
    /**
     * Set once the server reports tracking on while LocationService is not running; from then on
     * onResume tries to start the service again each time it finds it stopped.
     */
    private boolean locationServiceOn = false;
    private TextView mPayNowButton;
    private PreferenceData mPreferenceData;
    /**
     * Cleared by HeadSetReceiver when an unplug broadcast arrives.
     */
    private boolean mIsDeviceConnected = true;
    /**
     * logout unregisters this receiver only when it is non-null, then drops the reference so it is
     * not unregistered twice.
     */
    private HeadSetReceiver mHeadSetReceiver = null;
    /**
     * Dialog shown when the card-type lookup rejects a card; the next card read dismisses it if it
     * is still open.
     */
    private SimpleCustomDialog mCardAlertSimpleCustomDialog;
    private TextView mConnectionStatusTextView;

    private RelativeLayout mTopHeaderRelativeLayout, mBatteryStatusStripRelativeLayout;
    private ImageView mBatteryImageView, mTopImageView;
    /**
     * True after a connected or started callback reports success, false after one reports failure.
     */
    private boolean mIsDeviceIsReady = false;
    /**
     * While this dialog is showing, startLocationService does nothing, so repeated calls from
     * onResume or the server callback never stack a second dialog.
     */
    private CustomDialog mLocationAlertCustomDialog;
    /**
     * Stored by onCreateOptionsMenu; the settings icon's click handler uses it to open the
     * overflow, so that handler relies on the menu having been created first.
     */
    private Menu mMenu;
    /**
     * True between onResume and onPause; card reads that arrive while it is false only dismiss the
     * card dialog and are otherwise dropped.
     */
    private boolean mIsShowingActivity = false;
    private boolean mCanSpeak = false;
    /**
     * Created in init, so it stays null until the start-up permissions are granted;
     * updateBatteryStatus and onDestroy check for null before using it.
     */
    private SmartCardUtils mSmartCardUtils;
    private LinearLayout mBatteryContainer;
    /**
     * Set when a positive battery level is read, cleared on pause and on disconnect.
     */
    private boolean mIsBatteryLevelFound = false;

    /**
     * Shows the language dialog on the current instance, for callers that hold no reference to the
     * activity.
     */
    public static void showLanguageChangeAlert()
    {
        WindowsUtils.alertForLanguageChange(sInstance);
    }

    /**
     * Reads the merchant ID from the stored user-details JSON and asks the server whether that ID
     * and this device ID are still active. Only a failed result whose text is exactly "exit now"
     * forces a logout; any other failure and every success are ignored. If the stored details are
     * not JSON or lack "ID", the JSONException is printed and no request is sent.
     */
    public static void isValidAuthoIHave()
    {
        try
        {
            JSONObject userDetails = new JSONObject(sInstance.mPreferenceData.getUserDetails());
            String messangerID = userDetails.getString("ID");

            // The merchant ID and the device ID from Manager are appended to the query string as
            // they stand; the final false argument is passed on to NWTransactionTask unchanged.
            NWTransactionTask isActiveTask = new NWTransactionTask(sInstance, Constants.T_GET_AUTHO_STATUS, new Results()
            {
                @Override
                public void onResult(String aResultsString, boolean aIsSuccess)
                {
                    if (!aIsSuccess)
                    {
                        if ("exit now".equals(aResultsString))
                        {
                            Toast.makeText(sInstance, sInstance.getString(R.string.unauthorized_access), Toast.LENGTH_LONG).show();
                            // logout clears the stored preferences and sends the user back to
                            // LoginActivity with a fresh task.
                            sInstance.logout();
                        }
                    }
                }
            }, "https://api.cardpay.example/api/Isactive?id=" + messangerID + "&deviceID=" + Manager.getInstance().getDeviceID(), false);

            isActiveTask.execute();
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Must be set before init runs at the end of onCreate, because isValidAuthoIHave reads the
        // merchant details through sInstance.
        sInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Check Permissions Now
            PermissionUtils.verifyPermissions(this);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.home_title));
        // Has to be assigned before savePassword below, which reads the user details through this
        // field.
        mPreferenceData = Manager.getInstance().getPreferenceData();
        // Set by SetPasswordActivity when a new merchant has just chosen a password.
        if (getIntent().hasExtra("password"))
        {
            // Sends the password from the extra along with the merchant's ID, number and the
            // current reader ID.
            savePassword(getIntent().getStringExtra("password"));
        }

        ImageView setting = findViewById(R.id.setting_action);
        setting.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Opens the overflow menu item from the custom settings icon, relying on mMenu
                // having been stored by onCreateOptionsMenu.
                mMenu.performIdentifierAction(R.id.action_more, 0);
            }
        });

        // The progress bar stays hidden until a battery read is requested.
        findViewById(R.id.battery_loading_progressbar).setVisibility(View.GONE);

        mBatteryStatusOpenerTextView = findViewById(R.id.get_battery_info_status_tv);
        mBatteryStatusOpenerTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disables the opener first so a second tap cannot start another read; the delayed
                // task posted by updateBatteryStatus enables it and shows it again after the strip
                // hides.
                mBatteryStatusOpenerTextView.setEnabled(false);
                findViewById(R.id.battery_loading_progressbar).setVisibility(View.VISIBLE);
                updateBatteryStatus();
                mBatteryStatusOpenerTextView.setVisibility(View.GONE);
            }
        });

        // The opener stays hidden until a reader reports connected or started.
        mBatteryStatusOpenerTextView.setVisibility(View.GONE);
        mBatteryContainer = findViewById(R.id.battery_container);
        // When the selected language code is "ar", the battery container gets the left-rounded
        // background instead of the one set by its layout.
        if (Manager.getSelectedLanguage(HomeActivity.this).equals("ar"))
        {
            // The two-argument getDrawable that takes a Theme exists only from API 21, so older
            // versions use the one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            {
                mBatteryContainer.setBackground(getResources().getDrawable(R.drawable.left_rounded_bg, getTheme()));
            } else
            {
                mBatteryContainer.setBackground(getResources().getDrawable(R.drawable.left_rounded_bg));
            }
        }

        mTopHeaderRelativeLayout = findViewById(R.id.top_banner);
        mBatteryStatusStripRelativeLayout = findViewById(R.id.battery_status_strip);
        mBatteryLevelTextView = findViewById(R.id.batter_percentage_tv);
        mBatteryImageView = findViewById(R.id.battery_img_view);
        mTopImageView = findViewById(R.id.home_top_image);
        mConnectionStatusTextView = findViewById(R.id.device_connected_status_tv);
        // The banner starts as disconnected and changes only when a reader callback arrives.
        mConnectionStatusTextView.setText(getString(R.string.device_disconnected));

        mAmountEditText = findViewById(R.id.amount_etv);

        mAmountEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {

                // Every rule below that rewrites the text calls setText, which runs this watcher
                // again on the new text, so each return ends the current pass and the next pass
                // checks the result. For example, typing "1.2345" leaves a fraction "2345" of
                // length four, and the text is cut to substring(0, 1 + 4), which is "1.234".
                String resultAmount = s.toString().trim();
                Log.d("CardPay", "resultAmount :" + resultAmount);
                if (!resultAmount.isEmpty())
                {
                    // A lone decimal point is cleared, so the amount can never start as just ".".
                    if (resultAmount.equals("."))
                    {
                        mAmountEditText.setText("");
                        return;
                    }

                    // Allow at most three digits after the decimal point
                    if (resultAmount.contains("."))
                    {
                        String sourceAmount = resultAmount.substring(resultAmount.indexOf(".") + 1);
                        if (sourceAmount.length() > 3)
                        {
                            mAmountEditText.setText(resultAmount.substring(0, resultAmount.indexOf(".") + 4));
                            return;
                        }
                    }
                    // Non-positive values are cleared only once the text is longer than four
                    // characters. "0.00" is kept so the user can go on to "0.001", which is
                    // positive and stays, while "0.000" has length five and value zero and is
                    // wiped.
                    if (resultAmount.length() > 4)
                    {
                        if (Double.parseDouble(resultAmount) <= 0)
                        {
                            mAmountEditText.setText("");
                            return;
                        }
                    }

                    // Moves the cursor to the end, so typing continues after the last character.
                    mAmountEditText.setSelection(resultAmount.length());
                }


            }
        });

        mPayNowButton = findViewById(R.id.pay_btn);
        mPayNowButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty amount and a non-positive amount each show a toast and stop; only a
                // positive amount goes on to the gateway request.
                String amount = mAmountEditText.getText().toString().trim();
                if (amount.isEmpty())
                {
                    Toast.makeText(HomeActivity.this, getString(R.string.Please_enter_amount), Toast.LENGTH_SHORT).show();
                } else if (Float.parseFloat(amount) <= 0)
                {
                    Toast.makeText(HomeActivity.this, getString(R.string.Amount_should_be_grater_than_zero), Toast.LENGTH_SHORT).show();
                } else
                {
                    // Whatever card fields are stored at this moment, empty ones included, are
                    // sent to PaymentActivity if the request succeeds.
                    getKentPaymentGatewayURL(amount);
                }
            }
        });

        // When any permission is still missing, init waits for onRequestPermissionsResult to
        // report that the start-up request was granted.
        if (PermissionUtils.getNeedPermissionList(this).size() == 0)
        {
            init();
        }
    }

    /**
     * Builds the reader helper with this activity as its listener, then runs the account check and
     * the tracking check; both read the merchant ID from the stored user details.
     */
    private void init()
    {
        mSmartCardUtils = new SmartCardUtils(this, this);

        isValidAuthoIHave();
        checkTrackingEnabled();
    }

    /**
     * Builds the gateway request body from the stored user and location JSON. MessangerID and all
     * five Udf fields carry the same merchant ID, and ContactNumber, Email and PaymentType hold
     * fixed strings. If parsing fails partway, the exception is printed and the partly filled
     * object is still sent.
     */
    private void getKentPaymentGatewayURL(String aAmount)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
            // The location JSON comes from stored preferences; setDefaultLocation writes zero
            // coordinates and an empty address there.
            JSONObject locationData = new JSONObject(mPreferenceData.getLocation());

            jsonObject.put("ContactNumber", "Android");
            jsonObject.put("Amt", aAmount);
            jsonObject.put("Email", "Swipe");
            jsonObject.put("MessangerID", userData.getString("ID"));
            jsonObject.put("PaymentType", "knet");
            // Manager.sCardSwipeDeviceID is cleared to an empty string whenever the reader reports
            // disconnected or not started, so a payment made then sends an empty SwapCardID.
            jsonObject.put("SwapCardID", Manager.sCardSwipeDeviceID);

            jsonObject.put("Udf1", userData.getString("ID"));
            jsonObject.put("Udf2", userData.getString("ID"));
            jsonObject.put("Udf3", userData.getString("ID"));
            jsonObject.put("Udf4", userData.getString("ID"));
            jsonObject.put("Udf5", userData.getString("ID"));
            jsonObject.put("Latitude", locationData.getDouble("Latitude"));
            jsonObject.put("Longitude", locationData.getDouble("Longitude"));
            jsonObject.put("LocationAddress", locationData.getString("LocationAddress"));

            // A latitude of exactly 0.0 is read as location being off, which is what
            // setDefaultLocation stores; any other latitude, even a tiny nonzero one, reports
            // location as on.
            if (locationData.getDouble("Latitude") == 0.0)
            {
                jsonObject.put("IsLocationServiceOn", false);
            } else
            {
                jsonObject.put("IsLocationServiceOn", true);
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // On success this opens PaymentActivity with the amount and the stored card fields, always
        // with an empty name, and then clears the card fields so a later payment does not reuse
        // them. On failure it shows the server's text as a toast.
        NWTransactionTask getGatewayURLTask = new NWTransactionTask(HomeActivity.this, Constants.T_KENT_GATEWAY_URL_REQUEST, new Results()
        {
            @Override
            public void onResult(String aResultsString, boolean aIsSuccess)
            {
                if (aIsSuccess)
                {
                    Intent in = new Intent(HomeActivity.this, PaymentActivity.class);
                    in.putExtra("nameOnCard", "");
                    in.putExtra("cardNumber", mCardNumber);
                    in.putExtra("expMonth", mExpMonth);
                    in.putExtra("expYear", mExpYear);
                    in.putExtra("amount", aAmount);
                    startActivity(in);
                    mCardNumber = "";
                    mExpMonth = "";
                    mExpYear = "";
                } else
                {
                    Toast.makeText(HomeActivity.this, aResultsString, Toast.LENGTH_SHORT).show();
                }
            }
        }, "https://api.cardpay.example/api/Gateway", true);
        // The body built above is passed to execute; unlike the GET-style tasks in this class,
        // this task is sent with a JSON payload.
        getGatewayURLTask.execute(jsonObject);
    }

    /**
     * Sends the new password (task 3) with the merchant's ID, number and the reader ID in use.
     */
    private void savePassword(String aPassword)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            JSONObject userData = new JSONObject(mPreferenceData.getUserDetails());
            jsonObject.put("ID", userData.getString("ID"));
            jsonObject.put("ContactNumber", userData.getString("ContactNumber"));
            jsonObject.put("password", aPassword);
            jsonObject.put("swapCardId", Manager.sCardSwipeDeviceID);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Only failures are reported, as a toast with the server's text; a success gives no
        // feedback. If the user details cannot be parsed, the partly filled body is still sent.
        new NWTransactionTask(this, Constants.T_SAVE_PASSWORD_AND_SWAP_DEVICE_ID, new Results()
        {
            @Override
            public void onResult(String aResultsString, boolean aIsSuccess)
            {
                if (!aIsSuccess)
                {
                    Toast.makeText(HomeActivity.this, aResultsString, Toast.LENGTH_SHORT).show();
                }
            }
        }, Constants.SET_PASSWORD_AND_SWAP_DEVICE_ID_URL, false).execute(jsonObject);
    }

    /**
     * Writes a zero default location before asking the server, so any payment made before a
     * location fix reports location as off. The response must be exactly "true" to start tracking;
     * any other successful text resets the stored location and stops a running service. A failed
     * request is only logged.
     */
    private void checkTrackingEnabled()
    {
        String messengerId = "";
        setDefaultLocation();

        try
        {
            // If the ID cannot be read, messengerId stays empty and the request still goes out
            // with an empty id parameter.
            messengerId = new JSONObject(mPreferenceData.getUserDetails()).getString("ID");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        NWTransactionTask trackingTask = new NWTransactionTask(this, Constants.T_Is_LocationService_On, new Results()
        {
            @Override
            public void onResult(String aResultsString, boolean aIsSuccess)
            {
                if (aIsSuccess)
                {
                    Logger.addRecordToLog("Tracking: "+aResultsString);
                    Log.v("TAG", "" + aResultsString);
                    if ("true".equals(aResultsString))
                    {
                        Log.v("TAG", "isMyServiceRunning: " + isMyServiceRunning(LocationService.class));
                        Logger.addRecordToLog("isMyServiceRunning: " + isMyServiceRunning(LocationService.class));
                        if (!isMyServiceRunning(LocationService.class))
                        {
                            // Setting this flag lets onResume retry the start later, for example
                            // after the user returns from the location settings screen.
                            locationServiceOn = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            {
                                Logger.addRecordToLog(" Permission Check ");
                                // Check Permissions Now
                                if ((ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                                {
                                    PermissionUtils.verifyLocationPermissions(HomeActivity.this);
                                } else
                                {
                                    startLocationService();
                                }
                            } else
                            {
                                startLocationService();
                            }
                        } else
                        {
                            Logger.addRecordToLog("Location Servcice is Running");
                        }
                    } else
                    {
                        // Rewrites the zero default, discarding any stored fix from an earlier
                        // tracking session.
                        setDefaultLocation();
                        if (isMyServiceRunning(LocationService.class))
                        {
                            stopLocationService();
                        }
                    }
                } else
                {
                    Log.d("CardPay", "Error in Location update");
                    Logger.addRecordToLog("Tracking: Error ");
                }
            }
        }, "https://api.cardpay.example/api/IsLocationServiceOn?id=" + messengerId, true);
        trackingTask.execute();
    }

    /**
     * Stores a location record with the merchant ID, zero coordinates and an empty address. It
     * writes through Manager.getInstance().getPreferenceData(), the same accessor onCreate used to
     * fill mPreferenceData.
     */
    private void setDefaultLocation()
    {
        JSONObject locationJsonObject = new JSONObject();
        try
        {
            locationJsonObject.put("MessengerID", new JSONObject(mPreferenceData.getUserDetails()).getString("ID"));
            locationJsonObject.put("Latitude", 0.0);
            locationJsonObject.put("Longitude", 0.0);
            locationJsonObject.put("LocationAddress", "");
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        Manager.getInstance().getPreferenceData().setLocation(locationJsonObject.toString());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Only the first result of the location request and of the start-up request is
        // checked.
        if (requestCode == PermissionUtils.REQUEST_LOCATION)
        {
            // A granted location permission starts the service, which still checks whether any
            // location provider is on.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startLocationService();
            } else
            {
                Toast.makeText(this, "Location Permissions have not been granted, cannot track location", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PermissionUtils.PERMISSION_REQUEST)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // init runs only here or at the end of onCreate, so the reader helper and the
                // server checks wait until the start-up permissions are granted.
                init();
            } else
            {
                // A denial asks again right away, so init keeps waiting until the user grants the
                // request.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                {
                    // Check Permissions Now
                    PermissionUtils.verifyPermissions(this);
                }
            }
        } else
        {
            // Request codes this class does not own go to the superclass.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Compares the fully qualified class name against each running service. Passing
     * Integer.MAX_VALUE lists every service the system returns; from Android 8.0 that list holds
     * only the caller's own services, which still includes LocationService.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
            {
                return true;
            }
        }
        return false;
    }

    private void startLocationService()
    {
        // Does nothing while the enable-location dialog is showing, so callers can invoke this
        // repeatedly.
        if (mLocationAlertCustomDialog == null || !mLocationAlertCustomDialog.isShowing())
        {
            Log.v("TAG", "Tracking: Location Servcice Started");
            Logger.addRecordToLog("Tracking: Location Servcice Started");

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = false;
            boolean network_enabled = false;

            try
            {
                // A provider check that throws is treated as that provider being disabled.
                gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex)
            {
            }

            try
            {
                network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex)
            {
            }

            Logger.addRecordToLog("Tracking: gps_enabled " + gps_enabled + " network_enabled " + network_enabled);
            Log.v("TAG", "Tracking: gps_enabled " + gps_enabled + " network_enabled " + network_enabled);
            // When both providers are off, the service is not started; the user is asked to open
            // the system location settings, and starting is retried on a later onResume.
            if (!gps_enabled && !network_enabled)
            {
                mLocationAlertCustomDialog = new CustomDialog(HomeActivity.this, getString(R.string.enable_gps), getString(R.string.yes), getString(R.string.no), new OnClickNotifier()
                {
                    @Override
                    public void onClickOk(boolean aIsClicked)
                    {
                        if (aIsClicked)
                        {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(myIntent);
                        }
                    }
                });
                mLocationAlertCustomDialog.show();
                // The dialog cannot be dismissed by back or by an outside touch, so the user must
                // answer yes or no.
                mLocationAlertCustomDialog.setCancelable(false);
                mLocationAlertCustomDialog.setCanceledOnTouchOutside(false);

            } else
            {
                Logger.addRecordToLog("Tracking: gps_enabled " + gps_enabled + " network_enabled " + network_enabled);
                // Reached only when at least one provider is enabled, for example GPS off but the
                // network provider on.
                startService(new Intent(getBaseContext(), LocationService.class));
            }
        }
    }

    private void stopLocationService()
    {
        stopService(new Intent(getBaseContext(), LocationService.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_home, menu);
        // Keeps the menu so the custom settings icon can open the overflow through it.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each item opens its screen, settings shows the language dialog, and logout ends the
        // session; the result of the superclass call is always returned.
        int id = item.getItemId();
        if (id == R.id.action_account)
        {
            Intent in = new Intent(this, MyAccountActivity.class);
            startActivity(in);
        } else if (id == R.id.action_dashboard)
        {
            Intent in = new Intent(this, DashboardActivity.class);
            startActivity(in);
        } else if (id == R.id.action_order)
        {
            Intent in = new Intent(this, OrdersActivity.class);
            startActivity(in);
        } else if (id == R.id.action_help)
        {
            Intent in = new Intent(this, FAQHelpActivity.class);
            startActivity(in);

        } else if (id == R.id.action_contact_us)
        {
            Intent in = new Intent(this, ContactUsActivity.class);
            startActivity(in);
        } else if (id == R.id.action_settings)
        {
            WindowsUtils.alertForLanguageChange(sInstance);
        } else if (id == R.id.action_logout)
        {
            logout();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears stored preferences, unregisters the headset receiver if one is held, and opens
     * LoginActivity with the extra "logout" set to "YES". The flags start it in a new task and
     * clear the existing one, so back cannot return to this screen, and finish closes this
     * instance.
     */
    private void logout()
    {
        mPreferenceData.clearData();
        if (mHeadSetReceiver != null)
        {
            Log.d("CardPay", "unregisterReceiver: ");
            unregisterReceiver(mHeadSetReceiver);
            mHeadSetReceiver = null;
        }
        Intent in = new Intent(this, LoginActivity.class);
        in.putExtra("logout", "YES");
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }

    /**
     * Shows an exit confirmation instead of calling the superclass, so back alone never closes the
     * screen; only a yes answer calls finish.
     */
    @Override
    public void onBackPressed()
    {
        CustomDialog customDialog = new CustomDialog(HomeActivity.this, getString(R.string.app_exit), getString(R.string.yes), getString(R.string.no), new OnClickNotifier()
        {
            @Override
            public void onClickOk(boolean aIsClicked)
            {
                if (aIsClicked)
                {
                    finish();
                }
            }
        });
        customDialog.show();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        System.out.println("onPause");
        // With this false, card reads that arrive while another screen is in front are ignored.
        mIsShowingActivity = false;
        mIsBatteryLevelFound = false;
    }

    @Override
    public void onResume()
    {
        // Clears the amount and the card fields, so returning from PaymentActivity or another
        // screen always starts a fresh entry.
        mIsShowingActivity = true;
        mAmountEditText.setText("");
        mCardNumber = "";
        mExpMonth = "";
        mExpYear = "";
        // After the server has turned tracking on, each resume starts LocationService again if it
        // stopped, requesting location permission first on API 23 and above when both location
        // permissions are denied.
        if (locationServiceOn)
        {
            if (!isMyServiceRunning(LocationService.class))
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    if ((ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
                    {
                        PermissionUtils.verifyLocationPermissions(this);
                    } else
                    {
                        startLocationService();
                    }
                } else
                {
                    startLocationService();
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        Logger.addRecordToLog("onDestroy");
        Log.v("CardPay", "onDestroy : ");

        // Null while init() waits for the start-up permissions.
        if (mSmartCardUtils != null)
        {
            // Stops the reader helper when the activity is destroyed.
            mSmartCardUtils.onStop();
        }
        super.onDestroy();
    }

    /**
     * Returns true only when the reader serial from Manager equals the "SwapCardId" in the stored
     * user details; unparsable details or a missing key give false.
     */
    public boolean isValidDeviceConnected()
    {
        boolean isVaildDevice = false;
        JSONObject userData = null;
        try
        {
            userData = new JSONObject(mPreferenceData.getUserDetails());
            if (Manager.getInstance().getSwapDeviceSerialNumber().equals(userData.getString("SwapCardId")))
            {
                isVaildDevice = true;
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return isVaildDevice;
    }

    /**
     * Switches to the UI thread, dismisses any open card-rejection dialog and, if the screen is in
     * front, vibrates for 100 ms, stores the card fields, hides the keyboard and starts the
     * card-type lookup; the success flag is not consulted.
     */
    @Override
    public void onFoundCardDetails(boolean aIsSuccess, final String cardNumber, final String nameOnCard, final String expYYYY, final String expMM)
    {

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Only the last four digits of the card number go to the logs
                String maskedCardNumber = (cardNumber == null || cardNumber.length() < 4) ? "****" : "****" + cardNumber.substring(cardNumber.length() - 4);
                // A 16-digit number ending in 3456 is logged as "****3456"; a null number or one
                // shorter than four characters is logged as "****".
                Log.v("TAG", "cardNumber :" + maskedCardNumber + "  Exp Date :" + expYYYY + "  Exp MOnth :" + expMM);
                if (mCardAlertSimpleCustomDialog != null && mCardAlertSimpleCustomDialog.isShowing())
                {
                    mCardAlertSimpleCustomDialog.dismiss();
                }
                if (mIsShowingActivity)
                {
                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    v.vibrate(100);

                    mCardNumber = cardNumber;
                    mExpYear = expYYYY;
                    mExpMonth = expMM;

                    Logger.addRecordToLog("cardNumber :" + maskedCardNumber + "  Exp Date :" + expYYYY + "  Exp Month :" + expMM);
                    WindowsUtils.hideSoftKeyboard(HomeActivity.this);

                    // The lookup uses mCardNumber, so the fields must be stored before this call.
                    getPaymentGatewayType();
                }

            }
        });
    }

    @Override
    public void onDeviceConnected(boolean aIsConnected)
    {
        // Connected marks the reader ready, shows the green banner and the battery opener, and
        // requests the version ID. Disconnected clears the global reader ID and the battery flag
        // and shows the red banner. Both cases then set the music stream to its maximum volume.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.v("TAG", "isConnected :" + aIsConnected);
                if (aIsConnected)
                {
                    mIsDeviceIsReady = true;
                    mTopImageView.setImageDrawable(getResources().getDrawable(R.drawable.connected_device_icon));
                    mConnectionStatusTextView.setText(getString(R.string.device_connected));
                    mTopHeaderRelativeLayout.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                    mBatteryStatusOpenerTextView.setVisibility(View.VISIBLE);
                    mSmartCardUtils.getVersionID();
                } else
                {
                    // The gateway request and savePassword read this ID, so clearing it here makes
                    // them send an empty reader ID until a reader connects again.
                    Manager.sCardSwipeDeviceID = "";
                    mIsDeviceIsReady = false;
                    mIsBatteryLevelFound = false;
                    mTopImageView.setImageDrawable(getResources().getDrawable(R.drawable.divece_not_connected));
                    mConnectionStatusTextView.setText(getString(R.string.device_disconnected));
                    mTopHeaderRelativeLayout.setBackgroundColor(getResources().getColor(R.color.red));
                    mBatteryStatusOpenerTextView.setVisibility(View.GONE);
                }
                AudioManager am =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // A flags value of 0 changes the volume without showing the system volume UI or
                // playing a sound.
                am.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        0);
            }
        });
    }

    /**
     * Reads the battery level on the UI thread, shows it in the strip with a matching icon, and
     * posts a task that hides the strip after four seconds. When the helper is null, no level is
     * read, but the strip is still shown and the reset still posted.
     */
    private void updateBatteryStatus()
    {
        Log.v("TAG", "mIsBatteryLevelFound : " + mIsBatteryLevelFound);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (mSmartCardUtils != null)
                {
                    mBatteryLevelTextView.setText("0%");
                    findViewById(R.id.battery_loading_progressbar).setVisibility(View.VISIBLE);
                    final int level = mSmartCardUtils.getBatteryStatus();
                    findViewById(R.id.battery_loading_progressbar).setVisibility(View.GONE);
                    Log.v("TAG", "level : " + level);
                    // A level of zero or less ends this pass here, before the text, icon or strip
                    // are updated.
                    if (level <= 0)
                    {
                        return;
                    }
                    mIsBatteryLevelFound = true;
                    mBatteryLevelTextView.setText(level + "%");

                    // Levels map to four icons: 1 to 25, 26 to 44, 45 to 74 and 75 to 100. A level
                    // of 30 picks the 26 to 44 icon, and a level above 100 keeps whatever icon was
                    // shown before.
                    if (level > 0 && level <= 25)
                    {
                        mBatteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_0_to_25));
                    } else if (level > 25 && level <= 44)
                    {
                        mBatteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_26_to_44));
                    } else if (level > 44 && level <= 74)
                    {
                        mBatteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_45_to_74));
                    } else if (level > 74 && level <= 100)
                    {
                        mBatteryImageView.setImageDrawable(getResources().getDrawable(R.drawable.battery_75_to_100));
                    }
                }
                mBatteryStatusStripRelativeLayout.setVisibility(View.VISIBLE);
                // Hide the battery strip again after a few seconds
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // After 4000 ms the strip hides and the opener is shown and enabled again,
                        // ready for another read.
                        mBatteryStatusStripRelativeLayout.setVisibility(View.GONE);
                        mBatteryStatusOpenerTextView.setVisibility(View.VISIBLE);
                        mBatteryStatusOpenerTextView.setEnabled(true);
                        findViewById(R.id.battery_loading_progressbar).setVisibility(View.GONE);
                    }
                }, 4000);

            }
        });
    }

    @Override
    public void onDeviceStarted(boolean aIsStarted)
    {
        // Handles the started event like the connected event, and on success also re-enables the
        // battery opener, which may still be disabled from an earlier read.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Log.v("TAG", "isStarted :" + aIsStarted);
                if (aIsStarted)
                {
                    mIsDeviceIsReady = true;
                    mTopImageView.setImageDrawable(getResources().getDrawable(R.drawable.connected_device_icon));
                    mConnectionStatusTextView.setText(getString(R.string.device_connected));
                    mTopHeaderRelativeLayout.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                    mBatteryStatusOpenerTextView.setVisibility(View.VISIBLE);
                    mBatteryStatusOpenerTextView.setEnabled(true);
                    mSmartCardUtils.getVersionID();
                } else
                {
                    Manager.sCardSwipeDeviceID = "";
                    mIsDeviceIsReady = false;
                    mIsBatteryLevelFound = false;
                    mTopImageView.setImageDrawable(getResources().getDrawable(R.drawable.divece_not_connected));
                    mConnectionStatusTextView.setText(getString(R.string.device_disconnected));
                    mTopHeaderRelativeLayout.setBackgroundColor(getResources().getColor(R.color.red));
                    mBatteryStatusOpenerTextView.setVisibility(View.GONE);
                }

                AudioManager am =
                        (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                am.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        0);
            }
        });
    }

    /**
     * Chip-card insertion events are ignored.
     */
    @Override
    public void onEMVCardInserted(boolean aIsEMVInsrted)
    {

    }

    /**
     * Needs at least six characters of card number; only the first six are sent, so a number
     * starting "123456" looks up path segment "123456". If the successful response contains the
     * gateway name the code checks for, the pay button is clicked, which repeats the amount checks
     * and sends the gateway request. Any other successful response, and any failure, clears the
     * card fields so a rejected card cannot be paid with later.
     */
    private void getPaymentGatewayType()
    {
        if (mCardNumber == null || mCardNumber.length() < 6)
        {
            Toast.makeText(HomeActivity.this, "No card details found!", Toast.LENGTH_SHORT).show();
            return;
        }
        NWTransactionTask paymentTypeTask = new NWTransactionTask(HomeActivity.this, Constants.T_GET_GATEWAY_TYPE, new Results()
        {
            @Override
            public void onResult(String aResultsString, boolean aIsSuccess)
            {
                if (aIsSuccess)
                {
                    Log.v("CardPay", "CardTYpe : " + aResultsString);
                    if (aResultsString != null && aResultsString.contains("KNET"))
                    {
                        // If the amount is still empty, the click shows only the enter-amount
                        // toast, and the card fields stay set until the next onResume or card
                        // read.
                        mPayNowButton.performClick();
                    } else
                    {
                        mCardNumber = "";
                        mExpMonth = "";
                        mExpYear = "";
                        mCardAlertSimpleCustomDialog = new SimpleCustomDialog(HomeActivity.this, "Visa/Master card service not available now!", getString(R.string.ok), new OnClickNotifier()
                        {
                            @Override
                            public void onClickOk(boolean aIsClicked)
                            {
                            }
                        });
                        mCardAlertSimpleCustomDialog.show();


                    }


                } else
                {
                    mCardNumber = "";
                    mExpMonth = "";
                    mExpYear = "";
                    Toast.makeText(HomeActivity.this, aResultsString, Toast.LENGTH_SHORT).show();
                }
            }
        }, "https://api.cardpay.example/api/GatewaySelector/" + mCardNumber.substring(0, 6), true);
        paymentTypeTask.execute();
    }

    /**
     * Listens for headset plug broadcasts; a state of 0 means unplugged and clears
     * mIsDeviceConnected, while any other state, including the -1 used when the extra is missing,
     * leaves the flag as it is.
     */
    private class HeadSetReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG))
            {
                int state = intent.getIntExtra("state", -1);
                switch (state)
                {
                    case 0:
                        Log.d("CardPay", "Device unplugged");
                        mIsDeviceConnected = false;
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
