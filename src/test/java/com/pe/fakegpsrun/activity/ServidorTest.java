/*
 * Tests the update check and the place search against ServidorStub, a local server started before
 * each test that serves files from a temporary folder and places from a CSV file. The base class
 * builds the menu before this server starts, so tests of the update check call abre() again after
 * writing the version file. The stored version is set to 1 first, so a served version of 2 counts
 * as newer and 1 does not.
 */
package com.pe.fakegpsrun.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;
import com.pe.fakegpsrun.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stub.ServidorStub;

// La actualizacion y la busqueda de lugares, contra el servidor de stubs/server en este equipo
public class ServidorTest extends MapaTestBase {
    ServidorStub servidor;
    Path descargas;
    SharedPreferences prefs;

    @Before
    public void iniciaServidor() throws Exception {
        descargas = Files.createTempDirectory("descargas");
        // Port 443 with a PKCS12 keystore; the paths are relative to the working directory the
        // tests run from.
        servidor = new ServidorStub(descargas, Paths.get("stubs/server/lugares.csv"), Paths.get("target/stub.p12"), "changeit", 443);
        prefs = PreferenceManager.getDefaultSharedPreferences(menu);
        // commit, not apply, so the value is written before abre() reads it.
        prefs.edit().putInt("KEY_PREFS_VERSION", 1).commit();
    }

    @After
    public void detieneServidor() {
        servidor.stop();
    }

    @Test
    public void descargaLaVersionNueva() throws Exception {
        byte[] apk = new byte[5000];
        // 5000 bytes with a non-zero last byte, so a download that is cut short or left empty
        // fails the array comparison.
        apk[4999] = 7;
        Files.write(descargas.resolve("FakeGPSRun.txt"), "2".getBytes());
        Files.write(descargas.resolve("FakeGPSRun.apk"), apk);
        abre();
        assertEquals(texto(R.string.msgNuevaVersion), shadowOf(dialogo()).getMessage());
        confirma();
        File descargado = new File(menu.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "FakeGPSRun.apk");
        // The file must land in the app's own external Downloads folder, not in the shared
        // Download folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/FakeGPSRun.apk").exists());
        assertArrayEquals(apk, Files.readAllBytes(descargado.toPath()));
        Intent instalar = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(descargado.getPath(), instalar.getData().getPath());
        // The install screen is opened for the downloaded file, and the stored version moves to
        // the served 2.
        assertEquals(2, prefs.getInt("KEY_PREFS_VERSION", 0));
    }

    @Test
    public void sinVersionNuevaNoPregunta() throws Exception {
        Files.write(descargas.resolve("FakeGPSRun.txt"), "1".getBytes());
        abre();
        assertNull(dialogo());
        // A reply that is not a number, such as an error page, must be ignored just like an equal
        // version.
        Files.write(descargas.resolve("FakeGPSRun.txt"), "<html>Error</html>".getBytes());
        abre();
        assertNull(dialogo());
    }

    @Test
    public void buscaLugaresYVuelaAlElegido() {
        shadowOf(menu).clickMenuItem(R.id.GooglePlace);
        confirma();
        // Confirming with an empty field only shows the msgLugarRequerido toast.
        assertEquals(texto(R.string.msgLugarRequerido), toast());
        ((EditText) dialogo().findViewById(R.id.txtGooglePlaces)).setText("PLAZA");
        confirma();
        assertTrue(dialogo().isShowing());
        ListView lista = dialogo().findViewById(R.id.listViewGooglePlaces);
        // Searching PLAZA keeps the dialog open with two matches from lugares.csv.
        assertEquals(2, lista.getAdapter().getCount());
        eligeEnLista(lista, 1);
        servidor.stop();
        // With the server stopped, choosing row 0 still places the marker at its coordinates, so
        // they come from the results already loaded, not from a new request.
        eligeEnLista(lista, 0);
        LatLng lugar = marcador(texto(R.string.msgUbicacionFake)).getPosition();
        assertEquals(-12.0517, lugar.latitude, 1e-9);
        assertEquals(-77.0346, lugar.longitude, 1e-9);
    }
}
