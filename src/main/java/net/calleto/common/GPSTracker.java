/*
 * Starts location updates from every enabled provider, GPS and network, as soon as it is built,
 * and hands the first fix from any of them to the game's cb_getGpsPosition as latitude and
 * longitude. canGetLocation tells the caller, right after construction, whether any request was
 * made at all. When it is false, no callback will ever come.
 */
package net.calleto.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import net.calleto.handgame.myacts.guagua;

// Asks the GPS and network providers for the location and hands the first fix to the game.
public class GPSTracker implements LocationListener {
    public boolean canGetLocation = false;
    private final LocationManager locationManager;
    private final guagua game;

    public GPSTracker(Context context, guagua game) {
        this.game = game;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                canGetLocation = true;
                locationManager.requestLocationUpdates(provider, 0, 0, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removed before the callback, so only the first fix is handed on and the listener stops
        // drawing power.
        locationManager.removeUpdates(this);
        game.cb_getGpsPosition(location.getLatitude(), location.getLongitude());
    }
}
