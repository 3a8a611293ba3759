/*
 * Stores favorite places, recorded routes and the current navigation point list in SQLite behind
 * one helper per application. Both creation and version changes run onUpgrade, which creates any
 * missing table. Routes and navigation lists are stored as one row per point, written in one
 * transaction by registraPuntos and read back in insertion order through the autoincrement id. All
 * points of one route share an idRuta.
 */
package com.pe.fakegpsrun.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.android.gms.maps.model.LatLng;
import com.pe.fakegpsrun.entitie.Favorito;
import com.pe.fakegpsrun.entitie.Ruta;

import java.util.ArrayList;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "fakegpsrun.db";
    /**
     * The version is stored in the database file, and raising it makes the next open run onUpgrade
     * with the old value.
     */
    public static final int DATABASE_VERSION = 3;
    private static DBHelper dbHelper;
    private final Context context;

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    // Una sola instancia por aplicacion
    public static synchronized DBHelper GetUtilDb(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the helper, and the old one is closed first so
        // its connection is released.
        if (dbHelper == null || dbHelper.context != application) {
            if (dbHelper != null) {
                dbHelper.close();
            }
            dbHelper = new DBHelper(application);
        }
        return dbHelper;
    }

    public SQLiteDatabase sqliteDatabase() {
        return getWritableDatabase();
    }

    /**
     * Returns the version stored in the opened file, which after the first open equals
     * DATABASE_VERSION, 3.
     */
    public int getOldVersion() {
        return getReadableDatabase().getVersion();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new file is treated as an upgrade from version 0, so table creation lives only in
        // onUpgrade.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    // Crea las tablas que falten; los datos guardados se conservan
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF NOT EXISTS turns each statement into a no-op for a table already present, so running
        // this from any oldVersion is harmless. It never changes the columns of an existing table.
        db.execSQL("CREATE TABLE IF NOT EXISTS Favorito (id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, descripcion TEXT, latitud REAL, longitud REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Ruta (id INTEGER PRIMARY KEY AUTOINCREMENT, idRuta INTEGER, nombre TEXT, descripcion TEXT, latitud REAL, longitud REAL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Navegacion (id INTEGER PRIMARY KEY AUTOINCREMENT, latitud REAL, longitud REAL)");
    }

    public void registraFavorito(Favorito oFavorito) {
        ContentValues values = new ContentValues();
        values.put("nombre", oFavorito.nombre);
        values.put("descripcion", oFavorito.descripcion);
        values.put("latitud", oFavorito.latitud);
        values.put("longitud", oFavorito.longitud);
        getWritableDatabase().insert("Favorito", null, values);
    }

    public List<Favorito> listaFavorito() {
        List<Favorito> lista = new ArrayList<>();
        // Columns are read by position below, so this SELECT order must match the getters.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT nombre, descripcion, latitud, longitud FROM Favorito ORDER BY id", null);
        while (cursor.moveToNext()) {
            Favorito oFavorito = new Favorito();
            oFavorito.nombre = cursor.getString(0);
            oFavorito.descripcion = cursor.getString(1);
            // getFloat narrows the stored REAL to a float with about seven significant digits, so
            // -77.0428 comes back as -77.0428f.
            oFavorito.latitud = cursor.getFloat(2);
            oFavorito.longitud = cursor.getFloat(3);
            lista.add(oFavorito);
        }
        cursor.close();
        return lista;
    }

    public int listaLastRuta() {
        // MAX over an empty table is NULL, which IFNULL turns into 0. With routes 1 and 2 saved,
        // this returns 2.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT IFNULL(MAX(idRuta), 0) FROM Ruta", null);
        // An aggregate without GROUP BY always yields exactly one row, so moveToFirst never lands
        // on an empty cursor.
        cursor.moveToFirst();
        int idRuta = cursor.getInt(0);
        cursor.close();
        return idRuta;
    }

    public void registraRuta(List<LatLng> puntos, int idRuta, String nombre, String descripcion) {
        ContentValues ruta = new ContentValues();
        ruta.put("idRuta", idRuta);
        ruta.put("nombre", nombre);
        ruta.put("descripcion", descripcion);
        registraPuntos("Ruta", puntos, ruta);
    }

    // Una fila por punto, en orden, con los valores comunes
    private void registraPuntos(String tabla, List<LatLng> puntos, ContentValues comunes) {
        SQLiteDatabase db = getWritableDatabase();
        // All rows of one call commit together, and if an insert throws, endTransaction runs
        // without setTransactionSuccessful and rolls back every row written here.
        db.beginTransaction();
        try {
            for (LatLng punto : puntos) {
                // Copying the common values keeps one point's latitude and longitude out of the
                // shared set.
                ContentValues values = new ContentValues(comunes);
                values.put("latitud", punto.latitude);
                values.put("longitud", punto.longitude);
                db.insert(tabla, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Una entrada por ruta, con su primer punto
    public List<Ruta> listaRuta() {
        // MIN(id) picks the earliest row of each idRuta, so each route appears once with its first
        // point, ordered by route id.
        return listaRuta("SELECT idRuta, nombre, descripcion, latitud, longitud FROM Ruta WHERE id IN (SELECT MIN(id) FROM Ruta GROUP BY idRuta) ORDER BY idRuta", null);
    }

    public List<Ruta> listaRutaById(int idRuta) {
        // Ordering by id returns the points in the order registraPuntos inserted them.
        return listaRuta("SELECT idRuta, nombre, descripcion, latitud, longitud FROM Ruta WHERE idRuta = ? ORDER BY id", new String[]{String.valueOf(idRuta)});
    }

    private List<Ruta> listaRuta(String sql, String[] args) {
        List<Ruta> lista = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        while (cursor.moveToNext()) {
            Ruta oRuta = new Ruta();
            oRuta.idRuta = cursor.getInt(0);
            oRuta.nombre = cursor.getString(1);
            oRuta.descripcion = cursor.getString(2);
            oRuta.latitud = cursor.getDouble(3);
            oRuta.longitud = cursor.getDouble(4);
            lista.add(oRuta);
        }
        cursor.close();
        return lista;
    }

    /**
     * registraNavegacion only appends, so clearing first is how a new list replaces the old one.
     */
    public void eliminaNavegacion() {
        getWritableDatabase().delete("Navegacion", null, null);
    }

    public void registraNavegacion(List<LatLng> puntos) {
        registraPuntos("Navegacion", puntos, new ContentValues());
    }

    public List<LatLng> listaNavegacion() {
        List<LatLng> lista = new ArrayList<>();
        Cursor cursor = getReadableDatabase().rawQuery("SELECT latitud, longitud FROM Navegacion ORDER BY id", null);
        while (cursor.moveToNext()) {
            lista.add(new LatLng(cursor.getDouble(0), cursor.getDouble(1)));
        }
        cursor.close();
        return lista;
    }
}
