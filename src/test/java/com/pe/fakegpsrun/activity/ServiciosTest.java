/*
 * Drives the Play, patrol, stop and navigation buttons and checks which services the app starts or
 * stops and where the reported location ends up. The phone's answers are set through Robolectric
 * shadows: the app-op mode for mock location, the list of running services, and a LocationManager
 * shadow that turns a test provider's location into the last known one. Robolectric does not run
 * started services, so iniciado builds each one from its queued intent, in the order the app
 * started them. play walks the whole chain of button, option, confirmation and ad screen.
 */
package com.pe.fakegpsrun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pe.fakegpsrun.R;
import com.pe.fakegpsrun.common.Utiles;
import com.pe.fakegpsrun.service.ServiceJoystick360;
import com.pe.fakegpsrun.service.ServiceLocation;
import com.pe.fakegpsrun.service.ServiceNotificacion;
import com.pe.fakegpsrun.service.ServicePatrol;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shadow lets ubicacion() read back what a service set as a test provider location.
 */
@Config(shadows = ShadowLocationManagerDePrueba.class)
public class ServiciosTest extends MapaTestBase {
    static final LatLng FALSA = new LatLng(-12.0464, -77.0428);

    // Lo que el telefono responde: si esta app puede simular ubicaciones
    void permiteUbicacionSimulada(boolean permitida) {
        AppOpsManager appOps = (AppOpsManager) menu.getSystemService(Context.APP_OPS_SERVICE);
        // Keyed by this app's uid and package; anything but allowed is set as MODE_ERRORED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), menu.getPackageName(),
                permitida ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // Lo que el telefono responde: los servicios de esta app que corren
    void corriendo(Class<?> servicio) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(menu, servicio);
        ActivityManager activityManager = (ActivityManager) menu.getSystemService(Context.ACTIVITY_SERVICE);
        // Replaces the whole list, so only one service appears to be running at a time.
        shadowOf(activityManager).setServices(Collections.singletonList(info));
    }

    void clic(int id) {
        mapActivity.getView().findViewById(id).performClick();
    }

    // Play, la opcion elegida, confirmar, y el anuncio devuelve el servicio
    void play(int opcion) {
        clic(R.id.imgPlay);
        elige(opcion);
        confirma();
        // The ad screen finishes with its result during setup, and devuelve hands that result to
        // MapActivity.
        devuelve(ejecuta(AdsActivity.class));
    }

    // El servicio que la app inicio, creado como lo haria el telefono
    <T extends Service> T iniciado(Class<T> servicio) {
        // Started services come out oldest first, so callers must ask in start order, as the first
        // test does with ServiceLocation before ServiceNotificacion.
        Intent intent = shadowOf(menu).getNextStartedService();
        assertEquals(servicio.getName(), intent.getComponent().getClassName());
        // No flags and start id 1; the idle then runs whatever onStartCommand posted.
        T service = Robolectric.buildService(servicio, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    Location ubicacion() {
        // Null until some location has been reported for the GPS provider, so tests read it only
        // after a service has run.
        return ((LocationManager) menu.getSystemService(Context.LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    @Test
    public void playFingeLaUbicacionEnElMarcador() {
        clic(R.id.imgPlay);
        // With no marker placed yet, Play only warns with a toast.
        assertEquals(texto(R.string.msgSeleccionaUbicacionFalsa), toast());
        permiteUbicacionSimulada(true);
        mapa.tap(FALSA);
        play(0);
        iniciado(ServiceLocation.class);
        Notification notificacion = shadowOf(iniciado(ServiceNotificacion.class)).getLastForegroundNotification();
        // The notification service must run in the foreground with an ongoing notification.
        assertTrue((notificacion.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(FALSA.latitude, ubicacion().getLatitude(), 1e-6);
        assertEquals(FALSA.longitude, ubicacion().getLongitude(), 1e-6);
    }

    @Test
    public void sinUbicacionSimuladaPermitidaNoIniciaNada() {
        permiteUbicacionSimulada(false);
        mapa.tap(FALSA);
        play(0);
        // With mock locations refused, the chain ends in this dialog and no service is queued.
        assertEquals(texto(R.string.msgActivarUbicacionFalsa), shadowOf(dialogo()).getMessage());
        assertNull(shadowOf(menu).getNextStartedService());
    }

    @Test
    public void conUnServicioCorriendoNoIniciaOtro() {
        corriendo(ServiceJoystick360.class);
        mapa.tap(FALSA);
        clic(R.id.imgPlay);
        // A running joystick service makes Play refuse with a toast before any dialog appears.
        assertEquals(texto(R.string.msgServicioYaIniciado), toast());
    }

    @Test
    public void elJoystickEmpujadoAlEsteMueveLaPosicionAlEste() {
        permiteUbicacionSimulada(true);
        mapa.tap(FALSA);
        play(1);
        ServiceJoystick360 servicio = iniciado(ServiceJoystick360.class);
        ShadowWindowManagerImpl windowManager = Shadow.extract(servicio.getSystemService(Context.WINDOW_SERVICE));
        // The joystick is a view the service added to the window manager; the most recently added
        // one is taken.
        View joystick = windowManager.getViews().get(windowManager.getViews().size() - 1);
        // Touch 50 px right of the centre, a push due east, then held for three seconds of
        // main-looper time.
        joystick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, joystick.getWidth() / 2f + 50, joystick.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(FALSA.latitude, ubicacion().getLatitude(), 1e-6);
        // Longitude must grow by more than 0.00003 degrees, about 3.3 m at latitude -12, while
        // latitude stays put.
        assertTrue(ubicacion().getLongitude() > FALSA.longitude + 0.00003);
        joystick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // After release the position must freeze: three more seconds leave the longitude exactly
        // as it was.
        double soltado = ubicacion().getLongitude();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(soltado, ubicacion().getLongitude(), 0);
    }

    @Test
    public void patrullaRecorreLosPuntosGuardados() {
        clic(R.id.imgPlayRoute);
        // Patrol needs saved points: none gives msgNoHayPatrulla, and a single point is still too
        // few.
        assertEquals(texto(R.string.msgNoHayPatrulla), toast());
        mapa.longPress(new LatLng(-12.0, -77.0));
        clic(R.id.imgPlayRoute);
        assertEquals(texto(R.string.msgPuntosMinPatrular), toast());
        // The three long presses form an L: about 100 m south (0.0009 degrees of latitude), then
        // about 98 m east at this latitude.
        LatLng ultimo = new LatLng(-12.0009, -76.9991);
        mapa.longPress(new LatLng(-12.0009, -77.0));
        mapa.longPress(ultimo);
        clic(R.id.imgPlayRoute);
        confirma();
        List<LatLng> navegacion = mapActivity.dbHelper.listaNavegacion();
        assertEquals(navegacion.size(), mapa.getPolylines().get(0).getPoints().size());
        // The confirmed patrol stores a navigation path, drawn point for point as the first
        // polyline, whose end must lie within 3 of the last pressed point by Utiles.getDistance.
        assertTrue(Utiles.getDistance(navegacion.get(navegacion.size() - 1), ultimo) < 3);
        permiteUbicacionSimulada(true);
        devuelve(ejecuta(AdsActivity.class));
        iniciado(ServicePatrol.class);
        assertEquals(navegacion.get(0).latitude, ubicacion().getLatitude(), 1e-9);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The patrol starts at the first navigation point and has reached the second after one
        // second of looper time.
        assertEquals(navegacion.get(1).latitude, ubicacion().getLatitude(), 1e-9);
    }

    @Test
    public void stopDetieneLosCuatroServicios() {
        clic(R.id.imgStop);
        // With nothing running, Stop only warns.
        assertEquals(texto(R.string.msgServicioYaDetenido), toast());
        corriendo(ServicePatrol.class);
        mapa.tap(FALSA);
        clic(R.id.imgStop);
        confirma();
        // One running service is enough for Stop to go ahead; after confirming, the markers are
        // gone and a stop is requested for all four services, not only the running one.
        assertTrue(mapa.getMarkers().isEmpty());
        List<String> detenidos = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(menu).getNextStoppedService()) != null; ) {
            detenidos.add(intent.getComponent().getClassName());
        }
        // Sorting makes the check independent of the order in which the app stops them.
        Collections.sort(detenidos);
        assertEquals(List.of(ServiceJoystick360.class.getName(), ServiceLocation.class.getName(),
                ServiceNotificacion.class.getName(), ServicePatrol.class.getName()), detenidos);
    }

    @Test
    public void navegarHastaUnMarcadorGuardaElCamino() {
        Location aqui = new Location(LocationManager.GPS_PROVIDER);
        aqui.setLatitude(-12.0);
        aqui.setLongitude(-77.0);
        // The map only passes my location on when its my-location layer is enabled, so this relies
        // on MapActivity having enabled it.
        mapa.changeMyLocation(aqui);
        Marker destino = mapa.addMarker(new MarkerOptions().position(new LatLng(-12.0005, -76.999)).title("Destino"));
        mapActivity.routeMap(destino);
        List<LatLng> navegacion = mapActivity.dbHelper.listaNavegacion();
        assertTrue(Utiles.getDistance(navegacion.get(navegacion.size() - 1), destino.getPosition()) < 3);
        // routeMap must store a path ending within 3 of the marker and ask for the ad screen with
        // Navigation as the service.
        assertEquals("Navigation", shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("service"));
    }
}
