/*
 * Base for Robolectric tests that drive the app's map screen the way a user would. Before each
 * test it runs AsyncTask work inline, grants location and storage permissions and overlay drawing,
 * then builds MenuActivity and keeps its MapActivity fragment and that fragment's map. The static
 * helpers act on the newest AlertDialog, toast or list and then drain the main looper, so posted
 * work has run before the next assertion. ejecuta and devuelve split one startActivityForResult
 * round trip: ejecuta peeks at the intent MenuActivity started and builds that screen, and
 * devuelve consumes the same intent and feeds the screen's result back.
 */
package com.pe.fakegpsrun.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// Abre MenuActivity con los permisos concedidos, como lo haria el usuario, y da acceso al mapa
@RunWith(RobolectricTestRunner.class)
public abstract class MapaTestBase {
    MenuActivity menu;
    MapActivity mapActivity;
    GoogleMap mapa;

    @Before
    public void abreMapa() {
        // AsyncTask background work then runs on the calling thread as soon as a task is executed;
        // only what it posts back waits for the main looper to idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Settings.canDrawOverlays answers true for the whole test.
        ShadowSettings.setCanDrawOverlays(true);
        abre();
    }

    /**
     * Tests may call this again to rebuild the screens after changing what setup reads, as
     * ServidorTest does; each call replaces menu, mapActivity and mapa.
     */
    void abre() {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // The map screen is a fragment placed in the activity's content view, not an activity of
        // its own.
        mapActivity = (MapActivity) menu.getSupportFragmentManager().findFragmentById(android.R.id.content);
        mapa = mapActivity.mapa;
    }

    static AlertDialog dialogo() {
        // Null when no dialog has been shown, which ServidorTest checks for.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void elige(int item) {
        shadowOf(dialogo()).clickOnItem(item);
        idle();
    }

    static void confirma() {
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // La pantalla que MapActivity pidio abrir, ejecutada como lo haria el telefono
    <T extends Activity> T ejecuta(Class<T> pantalla) {
        // peek leaves the request queued so devuelve can take the same one later; the assert fails
        // the test if MapActivity asked for another screen.
        Intent intent = shadowOf(menu).peekNextStartedActivityForResult().intent;
        assertEquals(pantalla.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(pantalla, intent).setup().get();
    }

    // Devuelve a MapActivity el resultado de esa pantalla
    void devuelve(Activity pantalla) {
        // get removes the queued request, so devuelve must follow ejecuta once per screen;
        // receiveResult matches the intent to its request code and delivers the screen's code and
        // data.
        Intent intent = shadowOf(menu).getNextStartedActivityForResult().intent;
        shadowOf(menu).receiveResult(intent, shadowOf(pantalla).getResultCode(), shadowOf(pantalla).getResultIntent());
        idle();
    }

    static void eligeEnLista(ListView lista, int posicion) {
        // performItemClick needs a row view, so one is made from the adapter; the position also
        // serves as the row id.
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    String texto(int id) {
        return menu.getString(id);
    }

    Marker marcador(String titulo) {
        // The map's live list is searched, so markers added after setup are seen; the result is
        // null when no title matches, and a marker with a null title would throw.
        List<Marker> markers = mapa.getMarkers();
        for (Marker marker : markers) {
            if (marker.getTitle().equals(titulo)) {
                return marker;
            }
        }
        return null;
    }
}
