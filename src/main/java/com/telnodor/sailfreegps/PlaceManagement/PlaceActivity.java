package com.telnodor.sailfreegps.PlaceManagement;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLngBounds;
import com.telnodor.sailfreegps.R;

import java.io.IOException;
import java.util.List;

import app.model.NavigationManager;

/**
 * Looks a place up by name with the platform's Geocoder: from API 33 with its listener, before that
 * first within the map's visible region stored by the map page (model.bounds), then anywhere.
 * Returns RESULT_OK with the double extras "LAT" and "LONG" of the first place found; a toast tells
 * when nothing is found.
 */
public class PlaceActivity extends AppCompatActivity {

    private Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        geocoder = new Geocoder(this);
        EditText nameField = findViewById(R.id.placeName);
        findViewById(R.id.placeSearch).setOnClickListener(v -> search(nameField.getText().toString()));
    }

    // The look-up may wait for the network: the listener answers later, the older calls run off the
    // main thread.
    private void search(String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only one result is asked for, because show uses just the first place.
            geocoder.getFromLocationName(name, 1, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(List<Address> places) {
                    runOnUiThread(() -> show(places));
                }

                @Override
                public void onError(String message) {
                    // A failed look-up is shown the same way as an empty one, with the not-found
                    // toast.
                    runOnUiThread(() -> show(null));
                }
            });
            return;
        }
        // The bounds are read on the main thread before the worker starts; null means the map page
        // stored none, and the search then covers anywhere.
        LatLngBounds bounds = NavigationManager.getInstance(this).bounds;
        new Thread(() -> {
            List<Address> found = null;
            try {
                if (bounds != null) {
                    found = geocoder.getFromLocationName(name, 1, bounds.southwest.latitude, bounds.southwest.longitude,
                            bounds.northeast.latitude, bounds.northeast.longitude);
                }
                // An empty answer inside the visible region falls back to a search without bounds.
                if (found == null || found.isEmpty()) {
                    found = geocoder.getFromLocationName(name, 1);
                }
            } catch (IOException e) {
                found = null;
            }
            // The lambda needs an effectively final copy of the result.
            List<Address> places = found;
            runOnUiThread(() -> show(places));
        }).start();
    }

    /**
     * Runs on the UI thread. When nothing is found the screen stays open, so another name can be
     * tried.
     */
    private void show(List<Address> places) {
        if (places == null || places.isEmpty()) {
            Toast.makeText(this, R.string.place_notFound, Toast.LENGTH_LONG).show();
            return;
        }
        Intent result = new Intent();
        result.putExtra("LAT", places.get(0).getLatitude());
        result.putExtra("LONG", places.get(0).getLongitude());
        setResult(RESULT_OK, result);
        finish();
    }
}
