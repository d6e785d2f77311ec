package com.jalratix.swipe.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;

import com.jalratix.swipe.DashboardActivity;
import com.jalratix.swipe.FAQHelpActivity;
import com.jalratix.swipe.HomeActivity;
import com.jalratix.swipe.LoginActivity;
import com.jalratix.swipe.MobileVerifyActivity;
import com.jalratix.swipe.utils.CheckActivityAvailable;

import java.net.InetAddress;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private int networkType;

    @Override
    public void onReceive(Context context, Intent intent) {

        networkType = intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, -1);
        boolean isConnected = !(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
        // The lookup below does network I/O, so it runs on a background thread rather than in
        // onReceive.
        new CheckConnectivityTask().execute(isConnected);

    }

    class CheckConnectivityTask extends AsyncTask<Boolean, Void, Boolean> {

        private boolean isConnected;

        protected Boolean doInBackground(Boolean... status) {

            isConnected = status[0];
            boolean success = false;
            try {

                InetAddress ipAddr = InetAddress.getByName("google.com");
                System.out.println("ipAddr: " + ipAddr.equals(""));
                success = !ipAddr.equals("");

            } catch (Exception e) {
                success = false;
                e.printStackTrace();
            }

            // Resolving the host without an exception yields true, and any exception yields false.
            return success;

        }

        protected void onPostExecute(Boolean result) {
            // The lookup result replaces the broadcast's connectivity flag, so the alert reflects
            // the lookup rather than the intent extra.
            isConnected = result;

            CheckActivityAvailable checkActivityAvailable = new CheckActivityAvailable();

            // Only the top activity is checked, in this order, and the first match gets the alert.
            // HomeActivity matches but gets no alert.
            if (checkActivityAvailable.isActivityRunning(DashboardActivity.class)) {

                DashboardActivity.showNetworkStateChangeAlert(networkType, isConnected);

            } else if (checkActivityAvailable.isActivityRunning(HomeActivity.class)) {

            } else if (checkActivityAvailable.isActivityRunning(LoginActivity.class)) {

                LoginActivity.showNetworkStateChangeAlert(networkType, isConnected);

            } else if (checkActivityAvailable.isActivityRunning(MobileVerifyActivity.class)) {

                MobileVerifyActivity.showNetworkStateChangeAlert(networkType, isConnected);

            } else if (checkActivityAvailable.isActivityRunning(FAQHelpActivity.class)) {
                FAQHelpActivity.showNetworkStateChangeAlert(networkType, isConnected);
            }

        }
    }

}
