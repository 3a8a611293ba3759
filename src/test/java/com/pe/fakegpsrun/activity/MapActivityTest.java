/*
 * Tests the map screen with Robolectric, through members inherited from MapaTestBase that are used
 * here as the map (mapa), the fragment (mapActivity), the host activity (menu), and actions such
 * as abre, elige, confirma and dialogo. The tests cover startup, the GPS and permission prompts,
 * markers from taps and long presses, favorites and routes saved through dialogs that stay open on
 * bad input, deleting points, the flight dialog's checks, and data surviving a reopen.
 */
package com.pe.fakegpsrun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pe.fakegpsrun.R;
import com.pe.fakegpsrun.common.DBHelper;
import com.pe.fakegpsrun.entitie.Favorito;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class MapActivityTest extends MapaTestBase {

    @Test
    public void abreElMapaConSusBotonesYElAnuncio() {
        assertNotNull(mapa);
        assertTrue(mapa.isMyLocationEnabled());
        assertTrue(mapa.getUiSettings().isZoomControlsEnabled());
        assertTrue(mapa.getUiSettings().isCompassEnabled());
        View view = mapActivity.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgPlay).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgPlayRoute).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.imgStop).getVisibility());
        AdView adView = view.findViewById(R.id.adView);
        assertNotNull(adView.getRequest());
        // The stored file version must match DBHelper.DATABASE_VERSION.
        assertEquals(3, mapActivity.dbHelper.getOldVersion());
    }

    @Test
    public void sinGpsPideActivarLaUbicacion() {
        LocationManager locationManager = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        // GPS is turned off before abre(), so the screen opens seeing no GPS provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        abre();
        assertEquals(texto(R.string.msgActivarServiciosUbicacion), shadowOf(dialogo()).getMessage());
        confirma();
        // Confirming the prompt must launch the system location source settings screen.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(menu).getNextStartedActivity().getAction());
    }

    @Test
    public void permisoDeUbicacionDenegadoNoSePideOtraVezYConcedidoCargaElMapa() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        abre();
        ShadowActivity.PermissionsRequest pedido = shadowOf(menu).getLastRequestedPermission();
        // Feeds the denial back as if the user had answered the system prompt.
        menu.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // The same request object shows that no second request was made after the denial.
        assertSame(pedido, shadowOf(menu).getLastRequestedPermission());
        assertNull(mapActivity.mapa);
        // Reopening asks again, and granting this time makes the map load.
        abre();
        pedido = shadowOf(menu).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(mapActivity.mapa);
    }

    @Test
    public void tocarElMapaDejaUnSoloMarcadorFalsoYGuardaSuPosicion() {
        mapa.tap(new LatLng(-12.05, -77.04));
        // The second tap moves the single fake marker instead of adding one.
        mapa.tap(new LatLng(-12.0464, -77.0428));
        assertEquals(1, mapa.getMarkers().size());
        Marker marker = marcador(texto(R.string.msgUbicacionFake));
        assertEquals(-12.0464, marker.getPosition().latitude, 1e-9);
        assertEquals("-12.0464, -77.0428", ((TextView) mapa.getInfoWindow().findViewById(R.id.snippet)).getText().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menu);
        // The values are stored as strings under the same keys that ServiceLocation.posicion
        // parses.
        assertEquals("-12.0464", prefs.getString(MapActivity.KEY_PREFS_LATITUDE, null));
        assertEquals("-77.0428", prefs.getString(MapActivity.KEY_PREFS_LONGITUDE, null));
    }

    @Test
    public void pulsacionesLargasMarcanPuntosNumerados() {
        for (int i = 0; i < 3; i++) {
            // Points at -12.0, -12.001 and -12.002 become markers numbered 1, 2 and 3 in press
            // order.
            mapa.longPress(new LatLng(-12.0 - i * 0.001, -77.0));
        }
        assertEquals(3, mapa.getMarkers().size());
        for (int i = 1; i <= 3; i++) {
            assertNotNull(marcador(texto(R.string.msgPunto) + " " + i));
        }
    }

    @Test
    public void agregaFavoritoSoloConNombre() {
        mapa.tap(new LatLng(-12.0464, -77.0428));
        mapa.tapInfoWindow(marcador(texto(R.string.msgUbicacionFake)));
        elige(0);
        assertEquals("-12.0464", ((EditText) dialogo().findViewById(R.id.txtLatitud)).getText().toString());
        // With no name the dialog stays open and a toast explains why, and it closes only once a
        // name is given, which relies on CustomAlertDialogBuilder.
        confirma();
        assertEquals(texto(R.string.msgNombreRequerido), toast());
        assertTrue(dialogo().isShowing());
        ((EditText) dialogo().findViewById(R.id.txtNombre)).setText("Casa");
        confirma();
        assertFalse(dialogo().isShowing());
        Favorito favorito = DBHelper.GetUtilDb(menu).listaFavorito().get(0);
        assertEquals("Casa", favorito.nombre);
        // Favorito.longitud is a float read with getFloat, so a float literal with zero tolerance
        // is expected.
        assertEquals(-77.0428f, favorito.longitud, 0);
    }

    @Test
    public void grabaRutasConDosPuntosComoMinimo() {
        mapa.longPress(new LatLng(-12.0, -77.0));
        mapa.tapInfoWindow(marcador(texto(R.string.msgPunto) + " 1"));
        elige(0);
        // A single point is refused with the two-point minimum message.
        assertEquals(texto(R.string.msgPuntosMinPatrular), toast());
        mapa.longPress(new LatLng(-12.001, -77.0));
        mapa.longPress(new LatLng(-12.002, -77.0));
        // Saving the same three points twice gives route ids 1 and then 2, each with all three
        // points.
        for (int idRuta = 1; idRuta <= 2; idRuta++) {
            mapa.tapInfoWindow(marcador(texto(R.string.msgPunto) + " 1"));
            elige(0);
            ((EditText) dialogo().findViewById(R.id.txtNombre)).setText("Ruta " + idRuta);
            confirma();
            assertEquals(3, mapActivity.dbHelper.listaRutaById(idRuta).size());
        }
        assertEquals(2, mapActivity.dbHelper.listaLastRuta());
    }

    @Test
    public void eliminaLosPuntosTrasConfirmar() {
        mapa.longPress(new LatLng(-12.0, -77.0));
        mapa.longPress(new LatLng(-12.001, -77.0));
        mapa.tapInfoWindow(marcador(texto(R.string.msgPunto) + " 2"));
        // The second option, once confirmed, removes every point from both the map and
        // listaMarker.
        elige(1);
        confirma();
        assertTrue(mapa.getMarkers().isEmpty());
        assertTrue(mapActivity.listaMarker.isEmpty());
    }

    @Test
    public void vueloValidaLasCoordenadas() {
        shadowOf(menu).clickMenuItem(R.id.Flight);
        EditText txtLatitud = dialogo().findViewById(R.id.txtLatitud);
        EditText txtLongitud = dialogo().findViewById(R.id.txtLongitud);
        // The checks run in order: missing latitude, then missing longitude, then the range check.
        confirma();
        assertEquals(texto(R.string.msgLatitudRequerido), toast());
        txtLatitud.setText("95");
        confirma();
        assertEquals(texto(R.string.msgLongitudRequerido), toast());
        txtLongitud.setText("10");
        confirma();
        // 95 is past the ±90 latitude limit, so once the longitude is filled the range check
        // fails.
        assertEquals(texto(R.string.msgCoordenadasInvalidas), toast());
        assertTrue(dialogo().isShowing());
        txtLatitud.setText("48.8584");
        txtLongitud.setText("2.2945");
        confirma();
        assertFalse(dialogo().isShowing());
        assertEquals(2.2945, marcador(texto(R.string.msgUbicacionFake)).getPosition().longitude, 1e-9);
        // A valid flight moves both the fake marker and the camera to the new point.
        assertEquals(48.8584, mapa.getCamera().target.latitude, 1e-9);
    }

    @Test
    public void reabrirLaPantallaConservaLosFavoritos() {
        Favorito favorito = new Favorito();
        favorito.nombre = "Plaza";
        mapActivity.dbHelper.registraFavorito(favorito);
        // The database lives in a file, so reopening the screen finds the favorite again.
        abre();
        assertEquals("Plaza", mapActivity.dbHelper.listaFavorito().get(0).nombre);
    }
}
