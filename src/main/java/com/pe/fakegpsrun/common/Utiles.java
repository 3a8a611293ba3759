/*
 * Holds static helpers shared by the activities and services: toasts, device-state checks,
 * geodesic math on LatLng values, drawing text on marker bitmaps, running-service checks, and the
 * mock GPS provider calls that the location services make on every tick. Those mock calls need
 * this app to be allowed to mock locations, which isMockLocation reports.
 */
package com.pe.fakegpsrun.common;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.pe.fakegpsrun.service.ServiceJoystick360;
import com.pe.fakegpsrun.service.ServiceLocation;
import com.pe.fakegpsrun.service.ServiceNotificacion;
import com.pe.fakegpsrun.service.ServicePatrol;

public class Utiles {
    /**
     * Mean Earth radius, which getDestination uses to turn kilometers into an angle.
     */
    private static final double RADIO_TIERRA_KM = 6371.0;
    private static final String PLACES_URL = "https://maps.googleapis.com/maps/api/place/";
    // Clave del servicio web de Google Places: cada instalacion pone la suya
    private static final String PLACES_KEY = "";

    public static void ToastShort(Context context, String mensaje) {
        Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
    }

    public static void ToastLong(Context context, String mensaje) {
        Toast.makeText(context, mensaje, Toast.LENGTH_LONG).show();
    }

    public static boolean isGps(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean canDrawOverlayViews(Context context) {
        // Below Android M no runtime check exists, so only M and later consult
        // Settings.canDrawOverlays.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Both values must parse as numbers within |lat| ≤ 90 and |lng| ≤ 180. "95" with "10" gives
     * false, and so does any non-numeric text.
     */
    public static boolean isCoordinates(String latitud, String longitud) {
        try {
            return Math.abs(Double.parseDouble(latitud)) <= 90 && Math.abs(Double.parseDouble(longitud)) <= 180;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Distancia en metros
    public static double getDistance(LatLng a, LatLng b) {
        // distanceBetween writes the distance in meters into results[0] as a float.
        float[] results = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, results);
        return results[0];
    }

    // Rumbo en grados enteros desde "origen" hacia "destino"
    public static int getBearing(LatLng destino, LatLng origen) {
        double lat1 = Math.toRadians(origen.latitude);
        double lat2 = Math.toRadians(destino.latitude);
        double dLng = Math.toRadians(destino.longitude - origen.longitude);
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return (int) Math.round((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    // El punto a "km" kilometros de (latitud, longitud) con rumbo "bearing"
    public static LatLng getDestination(double latitud, double longitud, double km, double bearing) {
        // This is the angular distance in radians, and 0.002 km gives about 3.14e-7.
        double d = km / RADIO_TIERRA_KM;
        double rumbo = Math.toRadians(bearing);
        double lat1 = Math.toRadians(latitud);
        double lng1 = Math.toRadians(longitud);
        // From (0, 0) with bearing 90, lat2 stays 0 and lng2 ≈ d, which is about 1.8e-5 degrees
        // east for 2 m.
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(rumbo));
        double lng2 = lng1 + Math.atan2(Math.sin(rumbo) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }

    public static Bitmap drawTextToBitmap(Context context, int idDrawable, String texto) {
        // Resource bitmaps decode as immutable, and the mutable ARGB_8888 copy is what lets the
        // Canvas draw on it.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), idDrawable).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(bitmap.getHeight() / 2f);
        Rect bounds = new Rect();
        paint.getTextBounds(texto, 0, texto.length(), bounds);
        // Centers the text bounds: on a 100×100 image with 30×40 bounds, x = 35 and the baseline y
        // = 70.
        canvas.drawText(texto, (bitmap.getWidth() - bounds.width()) / 2f, (bitmap.getHeight() + bounds.height()) / 2f, paint);
        return bitmap;
    }

    public static boolean ServiceLocationRunning(Context context) {
        return isServiceRunning(context, ServiceLocation.class);
    }

    public static boolean ServicePatrolRunning(Context context) {
        return isServiceRunning(context, ServicePatrol.class);
    }

    public static boolean ServiceJoyStick360Running(Context context) {
        return isServiceRunning(context, ServiceJoystick360.class);
    }

    public static boolean ServiceNotificacionRunning(Context context) {
        return isServiceRunning(context, ServiceNotificacion.class);
    }

    private static boolean isServiceRunning(Context context, Class<?> servicio) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches fully qualified class names against the services the system reports as running,
        // and Integer.MAX_VALUE asks for all of them.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (servicio.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Si esta aplicacion puede simular ubicaciones (opciones de desarrollador)
    public static boolean isMockLocation(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before M a global setting decides, and any value other than "0", including a missing
            // one, counts as allowed.
            return !"0".equals(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION));
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // From M on this is an app-op, checked for this app's uid and package.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    // Pone la ubicacion del telefono en el proveedor GPS de prueba
    public static void setMockLocation(Context context, double latitud, double longitud, float accuracy, double altitude, float bearing) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Registers a test provider under the real GPS provider's name, so anything listening
            // to GPS receives the values set below.
            locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, false, false, false, true, true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        } catch (IllegalArgumentException e) {
            // en versiones antiguas de Android un proveedor de prueba ya agregado no se vuelve a agregar
        }
        locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitud);
        location.setLongitude(longitud);
        location.setAccuracy(accuracy);
        location.setAltitude(altitude);
        location.setBearing(bearing);
        // Both times are filled because the location manager rejects a test location that lacks
        // them.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, location);
    }

    public static void removeMockLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
        } catch (IllegalArgumentException e) {
            // el proveedor de prueba ya no estaba
        }
    }

    public static String getAutoCompleteUrl(String input) {
        return PLACES_URL + "autocomplete/json?input=" + input + "&key=" + PLACES_KEY;
    }

    public static String getPlaceDetailsUrl(String reference) {
        return PLACES_URL + "details/json?reference=" + reference + "&key=" + PLACES_KEY;
    }
}
