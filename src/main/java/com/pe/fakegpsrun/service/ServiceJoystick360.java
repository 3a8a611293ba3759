/*
 * Adds an on-screen joystick, drawn over other apps, to the mock location loop. The touch listener
 * turns a push into a compass angle and stores it in shared preferences. On each tick, mover reads
 * that angle and, if one is set, steps the stored position with getDestination before the base
 * class sends it.
 */
package com.pe.fakegpsrun.service;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.pe.fakegpsrun.R;
import com.pe.fakegpsrun.activity.MapActivity;
import com.pe.fakegpsrun.common.Utiles;

// Un joystick sobre las demas aplicaciones: mientras se empuja, la posicion falsa camina 2 m por paso hacia donde se empuja
public class ServiceJoystick360 extends ServiceLocation {
    WindowManager windowManager;
    ImageView joystick;

    @Override
    public void onCreate() {
        // This has to run first, because it creates prefs, which this method reads below, and
        // posts the first tick.
        super.onCreate();
        joystick = new ImageView(this);
        joystick.setImageResource(R.drawable.ic_joystick);
        joystick.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                String direccion = "";
                // Lifting or cancelling the touch stores an empty direction, so mover stops
                // moving.
                if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
                    double x = event.getX() - v.getWidth() / 2.0;
                    double y = event.getY() - v.getHeight() / 2.0;
                    // Screen y grows downward, so -y points up: straight up gives 0 and right
                    // gives 90. For x = -10, y = -10, atan2(-10, 10) = -45, which becomes 315.
                    direccion = String.valueOf((Math.toDegrees(Math.atan2(x, -y)) + 360) % 360);
                }
                prefs.edit().putString(MapActivity.KEY_PREFS_DIRECTION, direccion).commit();
                // Returning true keeps the rest of the gesture's MOVE events coming to this view.
                return true;
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // With bottom-end gravity, x and y are offsets in from that corner.
        params.gravity = Gravity.BOTTOM | Gravity.END;
        params.x = prefs.getInt(MapActivity.KEY_POSITION_X, 0);
        params.y = prefs.getInt(MapActivity.KEY_POSITION_Y, 0);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.addView(joystick, params);
    }

    @Override
    public void onDestroy() {
        windowManager.removeView(joystick);
        super.onDestroy();
    }

    @Override
    void mover() {
        String direccion = prefs.getString(MapActivity.KEY_PREFS_DIRECTION, "");
        if (!direccion.isEmpty()) {
            LatLng posicion = posicion();
            float bearing = Float.parseFloat(direccion);
            // At 0.002 km per 1000 ms tick, holding the stick moves about 2 m per second.
            guardaPosicion(Utiles.getDestination(posicion.latitude, posicion.longitude, 0.002, bearing), bearing);
        }
    }
}
