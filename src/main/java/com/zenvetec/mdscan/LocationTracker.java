/*
 * Keeps the device's last known location in one shared instance. requestLastLocation asks the
 * fused location provider for it, and the answer arrives later through a listener. Until then
 * getLastLocation returns the previous value, or null.
 */
package com.zenvetec.mdscan;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public class LocationTracker {

    private static final LocationTracker INSTANCE = new LocationTracker();

    private FusedLocationProviderClient locationClient;
    private Location lastLocation = null;

    private LocationTracker() {}

    public static LocationTracker getInstance() {
        return INSTANCE;
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void requestLastLocation(Activity activity) {
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        // Needs at least one of fine or coarse location permission; with neither it returns and
        // keeps any earlier value.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Unless Preferences.isUnsupported returns true, the stored location is cleared and
        // nothing is requested.
        if (!Preferences.isUnsupported(activity)) {
            lastLocation = null;
            return;
        }

        // The listener is tied to the activity, so it is dropped if the activity stops before the
        // answer comes.
        locationClient.getLastLocation().addOnSuccessListener(activity, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // A null answer keeps the earlier location.
                if (location != null) {
                    lastLocation = location;
                }
            }
        });
    }
}
