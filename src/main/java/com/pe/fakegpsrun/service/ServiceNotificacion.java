/*
 * Keeps an ongoing notification shown while this foreground service runs, and tapping it opens
 * MenuActivity. Each start command rebuilds the notification and calls startForeground.
 */
package com.pe.fakegpsrun.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.pe.fakegpsrun.R;
import com.pe.fakegpsrun.activity.MenuActivity;

// Notificacion fija mientras la ubicacion falsa esta activa; al tocarla abre la aplicacion
public class ServiceNotificacion extends Service {
    /**
     * startForeground needs a non-zero id, and reusing 1 makes every start replace the same
     * notification.
     */
    private static final int ID_NOTIFICACION = 1;
    private static final String CANAL = "FakeGPSRun";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MenuActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // From Android O a notification must name a channel, and creating one that already
            // exists leaves it as it is, so repeating this on each start is harmless.
            manager.createNotificationChannel(new NotificationChannel(CANAL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CANAL);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.msgServicioIniciado))
                .setOngoing(true)
                .setContentIntent(pendingIntent);
        startForeground(ID_NOTIFICACION, builder.build());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
