/*
 * Extends Robolectric's LocationManager shadow so that a location set for a test provider is
 * simulated as that provider's own, which getLastKnownLocation then returns.
 */
package com.pe.fakegpsrun.activity;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

// Robolectric's LocationManager keeps no test providers; a phone reports a test provider's location as its own
@Implements(LocationManager.class)
public class ShadowLocationManagerDePrueba extends ShadowLocationManager {
    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        simulateLocation(provider, location);
    }
}
