/*
 * Lists the saved favorites by name and returns the tapped one's coordinates with result code 5.
 * The list read from the database stays in a field so a tapped row can be mapped back to its
 * entry.
 */
package com.pe.fakegpsrun.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pe.fakegpsrun.common.DBHelper;
import com.pe.fakegpsrun.entitie.Favorito;

import java.util.ArrayList;
import java.util.List;

public class FavoriteActivity extends ListActivity {
    private static final int FAVORITE_CODE = 5;
    List<Favorito> lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lista = DBHelper.GetUtilDb(this).listaFavorito();
        List<String> nombres = new ArrayList<>();
        // Names are added in the same order as lista, so a row position indexes lista directly.
        for (Favorito oFavorito : lista) {
            nombres.add(oFavorito.nombre);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, nombres));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent data = new Intent();
        // Favorito coordinates are floats, so these are float extras and must be read that way.
        data.putExtra("latitud", lista.get(position).latitud);
        data.putExtra("longitud", lista.get(position).longitud);
        setResult(FAVORITE_CODE, data);
        finish();
    }
}
