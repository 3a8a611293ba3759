/*
 * Covers the screens MapActivity opens: favourites, saved routes, Street View and the ad screen
 * that comes before a service. Each test seeds data or taps through the base helpers, lets the
 * opened screen run, and checks the fake-location marker, the drawn route or the result the screen
 * returns.
 */
package com.pe.fakegpsrun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.pe.fakegpsrun.R;
import com.pe.fakegpsrun.entitie.Favorito;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

public class PantallasTest extends MapaTestBase {

    @Test
    public void elFavoritoElegidoPoneElMarcadorFalso() {
        for (String nombre : new String[]{"Casa", "Trabajo"}) {
            Favorito favorito = new Favorito();
            favorito.nombre = nombre;
            // Latitude is the name's length, so Casa gets 4 and Trabajo 7; choosing row 1 below
            // expects 7, so Trabajo must be listed second.
            favorito.latitud = nombre.length();
            favorito.longitud = -70f;
            mapActivity.dbHelper.registraFavorito(favorito);
        }
        shadowOf(menu).clickMenuItem(R.id.Favorite);
        FavoriteActivity favoritos = ejecuta(FavoriteActivity.class);
        eligeEnLista(favoritos.getListView(), 1);
        devuelve(favoritos);
        // The chosen favourite is shown as the marker titled with msgUbicacionFake.
        Marker marker = marcador(texto(R.string.msgUbicacionFake));
        assertEquals(7, marker.getPosition().latitude, 1e-6);
        assertEquals(-70, marker.getPosition().longitude, 1e-6);
    }

    @Test
    public void laRutaElegidaMuestraSusPuntos() {
        mapActivity.dbHelper.registraRuta(Arrays.asList(new LatLng(1, 1), new LatLng(2, 2)), 1, "Parque", "");
        mapActivity.dbHelper.registraRuta(Arrays.asList(new LatLng(5, 5), new LatLng(6, 6), new LatLng(7, 7)), 2, "Playa", "");
        shadowOf(menu).clickMenuItem(R.id.Ruta);
        RutaActivity rutas = ejecuta(RutaActivity.class);
        assertEquals(2, rutas.getListAdapter().getCount());
        // The checks below expect the two-point route: one marker per point, titled msgPunto plus
        // a 1-based number, so marker 2 sits at latitude 2.
        eligeEnLista(rutas.getListView(), 0);
        devuelve(rutas);
        assertEquals(2, mapa.getMarkers().size());
        assertEquals(2, marcador(texto(R.string.msgPunto) + " 2").getPosition().latitude, 0);
        assertEquals(2, mapa.getCamera().target.longitude, 0);
    }

    @Test
    public void streetViewSeAbreEnElMarcador() {
        // The tap places the fake-location marker; tapping its info window opens a dialog, and
        // option 1 of it opens Street View.
        mapa.tap(new LatLng(-12.0464, -77.0428));
        mapa.tapInfoWindow(marcador(texto(R.string.msgUbicacionFake)));
        elige(1);
        // Street View is started without a result, so its intent is taken with
        // getNextStartedActivity; the panorama must start exactly at the tapped point.
        StreetViewActivity streetView = Robolectric.buildActivity(StreetViewActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        SupportStreetViewPanoramaFragment fragment = (SupportStreetViewPanoramaFragment) streetView.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(-12.0464, fragment.getPanorama().getPosition().latitude, 1e-9);
        assertEquals(-77.0428, fragment.getPanorama().getPosition().longitude, 1e-9);
    }

    @Test
    public void playPasaPorElAnuncioYDevuelveElServicio() {
        mapa.tap(new LatLng(-12.0464, -77.0428));
        mapActivity.getView().findViewById(R.id.imgPlay).performClick();
        // Option 0 of Play, then confirmation, leads to the ad screen.
        elige(0);
        confirma();
        AdsActivity anuncio = ejecuta(AdsActivity.class);
        // The ad screen must finish on its own during setup, returning code 7 and Location in the
        // service extra.
        assertTrue(anuncio.isFinishing());
        assertEquals(7, shadowOf(anuncio).getResultCode());
        assertEquals("Location", shadowOf(anuncio).getResultIntent().getStringExtra("service"));
    }
}
