/*
 * Lists the saved routes by name and returns the tapped route's idRuta with result code 6.
 */
package com.pe.fakegpsrun.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pe.fakegpsrun.common.DBHelper;
import com.pe.fakegpsrun.entitie.Ruta;

import java.util.ArrayList;
import java.util.List;

public class RutaActivity extends ListActivity {
    private static final int RUTA_CODE = 6;
    List<Ruta> lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // listaRuta yields one entry per route, its first point, so each row is a whole route and
        // its position indexes lista directly.
        lista = DBHelper.GetUtilDb(this).listaRuta();
        List<String> nombres = new ArrayList<>();
        for (Ruta oRuta : lista) {
            nombres.add(oRuta.nombre);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nombres));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // Only the id goes back, so the points have to be loaded again by id, for example with
        // listaRutaById.
        data.putExtra("idRuta", lista.get(position).idRuta);
        setResult(RUTA_CODE, data);
        finish();
    }
}
