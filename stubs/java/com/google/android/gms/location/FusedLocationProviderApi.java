// Stand-in for Google Play services' fused location provider: hands on to the system's
// LocationManager (gps, network and passive providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER};

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location last = null;
        for (String p : PROVIDERS) {
            Location l = lm.getAllProviders().contains(p) ? lm.getLastKnownLocation(p) : null;
            if (l != null && (last == null || l.getTime() > last.getTime())) {
                last = l;
            }
        }
        return last;
    }

    /** Updates stop once the client is disconnected. Passive is used only when no other provider is on. */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        final LocationManager lm = manager(client);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    lm.removeUpdates(this);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        boolean any = false;
        for (String p : PROVIDERS) {
            if (lm.isProviderEnabled(p) && !(any && LocationManager.PASSIVE_PROVIDER.equals(p))) {
                // Each enabled provider gets its own registration, so the listener can get a
                // location from each, where Play services' fused provider delivers one merged
                // stream.
                lm.requestLocationUpdates(p, request.mInterval, request.mSmallestDisplacement, forward);
                any = true;
            }
        }
    }
}
