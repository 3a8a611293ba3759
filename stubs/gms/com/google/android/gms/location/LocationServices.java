// Stand-in for the Google Play services client class of this name, which only talks to the Play services app of a phone.
package com.google.android.gms.location;

public final class LocationServices {
    /**
     * A plain string here, not an Api object.
     */
    public static final Object API = "LocationServices.API";
}
