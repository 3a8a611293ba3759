// Stand-in for the Google Play services client class of this name, which only talks to the Play services app of a phone.
// Here the stand-ins are always there, so it answers available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
