// Stand-in for the Google Maps SDK's SupportMapFragment (play-services-maps): under Robolectric the
// real one shows Play services' error view and never calls getMapAsync back. This one is a plain
// androidx Fragment whose view is an empty FrameLayout, and it hands out a stand-in GoogleMap on
// that view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapView = new FrameLayout(inflater.getContext());
        map = new GoogleMap(mapView);
        return mapView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<OnMapReadyCallback> ready = new ArrayList<>(waiting);
        waiting.clear();
        for (OnMapReadyCallback callback : ready) {
            callback.onMapReady(map);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map = null;
    }

    /** Calls back at once when the map view exists, else as soon as it is made. */
    public void getMapAsync(OnMapReadyCallback callback) {
        // No main-thread check here; the real getMapAsync throws when called off the main thread.
        if (map != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }
}
