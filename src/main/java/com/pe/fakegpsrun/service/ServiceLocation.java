/*
 * Runs a handler loop every 1000 ms that lets mover update the stored position and then pushes it
 * to the mock GPS provider, along with accuracy, altitude and bearing from the default shared
 * preferences. Everything is kept there as strings, and subclasses change the position only
 * through guardaPosicion.
 */
package com.pe.fakegpsrun.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.pe.fakegpsrun.activity.MapActivity;
import com.pe.fakegpsrun.common.Utiles;

// Mientras corre, cada segundo pone la ubicacion del telefono en la posicion falsa guardada por MapActivity
public class ServiceLocation extends Service {
    private static final long INTERVALO = 1000;
    /**
     * The main looper puts ticks on the UI thread, alongside the touch handling that writes the
     * same preferences.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    SharedPreferences prefs;

    private final Runnable tarea = new Runnable() {
        @Override
        public void run() {
            // Moving first means each fix sent already includes this tick's step.
            mover();
            LatLng posicion = posicion();
            // A missing key falls back to "0", while non-numeric text would throw
            // NumberFormatException out of the tick.
            Utiles.setMockLocation(ServiceLocation.this, posicion.latitude, posicion.longitude,
                    Float.parseFloat(prefs.getString(MapActivity.KEY_PREFS_ACCURACY, "0")),
                    Double.parseDouble(prefs.getString(MapActivity.KEY_PREFS_ALTITUDE, "0")),
                    Float.parseFloat(prefs.getString(MapActivity.KEY_PREFS_BEARING, "0")));
            handler.postDelayed(this, INTERVALO);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The first tick is only posted, so it runs after onCreate, including a subclass's, has
        // returned.
        handler.post(tarea);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The start intent is never read, so a sticky restart with a null intent is harmless.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stopping the loop before removing the provider keeps a later tick from adding it back.
        handler.removeCallbacks(tarea);
        Utiles.removeMockLocation(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Los servicios que mueven la posicion falsa lo hacen aqui, antes de cada envio
    void mover() {
    }

    LatLng posicion() {
        return new LatLng(Double.parseDouble(prefs.getString(MapActivity.KEY_PREFS_LATITUDE, "0")),
                Double.parseDouble(prefs.getString(MapActivity.KEY_PREFS_LONGITUDE, "0")));
    }

    void guardaPosicion(LatLng posicion, float bearing) {
        prefs.edit()
                .putString(MapActivity.KEY_PREFS_LATITUDE, String.valueOf(posicion.latitude))
                .putString(MapActivity.KEY_PREFS_LONGITUDE, String.valueOf(posicion.longitude))
                .putString(MapActivity.KEY_PREFS_BEARING, String.valueOf(bearing))
                .commit();
    }
}
