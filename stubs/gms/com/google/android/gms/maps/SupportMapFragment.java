// Stand-in for the Google Play services client class of this name, which only talks to the Play services app of a phone.
// It draws no map: it keeps one GoogleMap stand-in and hands it to whoever asks.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        // Calls back before returning; the real one waits for its map.
        callback.onMapReady(map);
    }
}
