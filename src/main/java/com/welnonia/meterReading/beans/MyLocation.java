package com.welnonia.meterReading.beans;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welnonia.meterReading.utils.Constants;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Stores the current location of the device. Get the location for
 * use with new meter readings.
 */

public class MyLocation {
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    public MyLocation() {
    }

    private LocationManager lm;
    private boolean gps_enabled;
    private boolean network_enabled;
    private volatile Location mBestLocation;

    private final LocationListener locationListenerGps = new LocationListener() {
        public void onLocationChanged(Location location) {
            synchronized (MyLocation.this) {
                if (isBetterLocation(location, mBestLocation)) mBestLocation = location;
            }
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    private final LocationListener locationListenerNetwork = new LocationListener() {
        public void onLocationChanged(Location location) {
            synchronized (MyLocation.this) {
                if (isBetterLocation(location, mBestLocation)) mBestLocation = location;
            }
        }

        public void onProviderDisabled(String provider) {}

        public void onProviderEnabled(String provider) {}

        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Resets the last best fix and the provider flags, then listens for up to 20 seconds. Returns
     * false when fine location permission is missing, after asking for it with request code
     * REQUEST_FINE_LOCATION_ACCESS_PERMISSION_SELECT_CAMERA; the caller has to call again once
     * permission is granted.
     */
    public boolean init(Activity context) {
        // The LocationManager is fetched once and reused on later calls.
        if(lm == null) lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        gps_enabled = false;
        network_enabled = false;
        mBestLocation = null;

        // Start locating [will also return location permission status]
        boolean locationPermissionsOK = startLocating(context);

        if (locationPermissionsOK) {
            // Stop retrieving the location just in case its taking too long
            Timer timer = new Timer();
            // Each call starts a new Timer thread that removes both listeners after 20000 ms,
            // takes one last look at each enabled provider's cached fix, then ends.
            timer.schedule(new StopLocating(timer),20000);
        }
        else {
            ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, Constants.REQUEST_FINE_LOCATION_ACCESS_PERMISSION_SELECT_CAMERA);
        }
        return locationPermissionsOK;
    }

    /**
     * Registers both listeners with a zero time and distance filter, so every update is checked.
     * The providers' cached fixes seed mBestLocation until fresh updates arrive.
     */
    public boolean startLocating(Activity context) {
        // Get location permission status
        boolean locationPermissionsOK = false;
        Location net_loc = null;
        Location gps_loc = null;
        int permissionCheckFineLocation = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION );
        if (permissionCheckFineLocation == PackageManager.PERMISSION_GRANTED) {
            locationPermissionsOK = true;
            try {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
                    gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    gps_enabled = true;
                }
            } catch (SecurityException ignored) {
                gps_enabled = false;
                gps_loc = null;
            }
            try {
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
                    net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    network_enabled = true;
                }
            } catch (SecurityException ignored) {
                network_enabled = false;
                net_loc= null;
            }
            // GPS is checked before network, so the network fix replaces it only if
            // isBetterLocation prefers it.
            if (isBetterLocation(gps_loc, mBestLocation)) mBestLocation = gps_loc;
            if (isBetterLocation(net_loc, mBestLocation)) mBestLocation = net_loc;
        }
        return locationPermissionsOK;
    }

    public Location getCurrentLocation() {
        return mBestLocation;
    }

    /**
     * Runs on the Timer thread, not the main thread, so mBestLocation is compared and written
     * under the same lock as in the listeners.
     */
    private class StopLocating extends TimerTask {
        private final Timer mTimer;

        StopLocating(Timer timer) {
            mTimer = timer;
        }

        public void run() {
            mTimer.cancel();
            try {
                lm.removeUpdates(locationListenerGps);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
            try {
                lm.removeUpdates(locationListenerNetwork);
            } catch (SecurityException ex) {
                ex.printStackTrace();
            }
            // Only providers that were enabled at start are checked again.
            if (gps_enabled) {
                try {
                    Location gps_loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    synchronized (MyLocation.this) {
                        if (isBetterLocation(gps_loc, mBestLocation)) mBestLocation = gps_loc;
                    }
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
            if (network_enabled) {
                try {
                    Location net_loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    synchronized (MyLocation.this) {
                        if (isBetterLocation(net_loc, mBestLocation)) mBestLocation = net_loc;
                    }
                } catch (SecurityException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean result;
        // This check comes before the null check on location. So when there is no current best
        // fix, even a null location counts as better, and mBestLocation stays null.
        if (currentBestLocation == null) {
            // A new location is always better than no location
            result = true;
        }
        else if (location == null) {
            // A null location is not a valid location
            result = false;
        }
        else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // The two-minute limit uses fix times, not arrival times. For example, a fix taken 121
            // s after the current one always wins, and one taken 121 s before always loses.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                result =  true;
            }
            else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                result =  false;
            }
            else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Within two minutes, a newer fix that is worse by at most 200 m is taken only
                // from the same provider. For example, a fix 150 m worse from GPS replaces a GPS
                // fix but not a network one.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality
                if (isMoreAccurate) {
                    result = true;
                }
                else if (isNewer && !isLessAccurate) {
                    result = true;
                }
                else result = isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return result;
    }

    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }
}
