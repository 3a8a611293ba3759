/*
 * Opens a Street View panorama at the latitude and longitude passed in the starting intent.
 */
package com.pe.fakegpsrun.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;

public class StreetViewActivity extends FragmentActivity implements OnStreetViewPanoramaReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SupportStreetViewPanoramaFragment streetViewFragment = new SupportStreetViewPanoramaFragment();
        // commitNow attaches the fragment right away, before the next line asks it for its
        // panorama.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, streetViewFragment).commitNow();
        streetViewFragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
        // A missing extra falls back to 0, so without both extras the panorama is requested at 0,
        // 0.
        panorama.setPosition(new LatLng(getIntent().getDoubleExtra("latitud", 0), getIntent().getDoubleExtra("longitud", 0)));
    }
}
