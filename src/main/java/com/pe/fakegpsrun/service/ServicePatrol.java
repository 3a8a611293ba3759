/*
 * Supplies a mover that walks the stored navigation list.
 */
package com.pe.fakegpsrun.service;

import com.google.android.gms.maps.model.LatLng;
import com.pe.fakegpsrun.common.DBHelper;
import com.pe.fakegpsrun.common.Utiles;

import java.util.List;

// Recorre los puntos de navegacion guardados por MapActivity, un punto por paso, y vuelve a empezar al final
public class ServicePatrol extends ServiceLocation {
    List<LatLng> puntos;
    int indice = 0;

    @Override
    public void onCreate() {
        // The list is read once, before the base class posts its first tick, so later changes to
        // Navegacion show only after a restart.
        puntos = DBHelper.GetUtilDb(this).listaNavegacion();
        super.onCreate();
    }

    @Override
    void mover() {
        if (!puntos.isEmpty()) {
            LatLng punto = puntos.get(indice);
            // The bearing runs from the current stored position to the next point and is computed
            // before guardaPosicion overwrites that position.
            guardaPosicion(punto, Utiles.getBearing(punto, posicion()));
            // With three points the index runs 0, 1, 2, 0, and an empty list leaves the position
            // untouched.
            indice = (indice + 1) % puntos.size();
        }
    }
}
