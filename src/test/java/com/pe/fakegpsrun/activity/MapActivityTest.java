package com.pe.fakegpsrun.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.pe.fakegpsrun.R;

import org.junit.Test;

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
        assertEquals(3, mapActivity.dbHelper.getOldVersion());
    }

    @Test
    public void sinGpsPideActivarLaUbicacion() {
        LocationManager locationManager = (LocationManager) menu.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        abre();
        assertEquals(texto(R.string.msgActivarServiciosUbicacion), shadowOf(dialogo()).getMessage());
        confirma();
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(menu).getNextStartedActivity().getAction());
    }
}
