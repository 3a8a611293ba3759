// Stand-in for the Google Play services client class of this name, which only talks to the Play services app of a phone.
// It shows no imagery: it keeps the place it was set to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class StreetViewPanorama {
    private LatLng position;

    public void setPosition(LatLng latLng) {
        position = latLng;
    }

    public LatLng getPosition() {
        return position;
    }
}
