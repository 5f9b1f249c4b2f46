package com.telnodor.sailfreegps.PlaceManagement;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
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
 * Looks a place up by name with the platform's Geocoder, first within the map's visible region
 * stored by the map page (model.bounds), then anywhere. Returns RESULT_OK with the double extras
 * "LAT" and "LONG" of the first place found; a toast tells when nothing is found.
 */
public class PlaceActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place);
        EditText nameField = findViewById(R.id.placeName);
        findViewById(R.id.placeSearch).setOnClickListener(v -> search(nameField.getText().toString()));
    }

    // The look-up may wait for the network, so it runs off the main thread.
    private void search(String name) {
        LatLngBounds bounds = NavigationManager.getInstance(this).bounds;
        Geocoder geocoder = new Geocoder(this);
        new Thread(() -> {
            List<Address> found = null;
            try {
                if (bounds != null) {
                    found = geocoder.getFromLocationName(name, 1, bounds.southwest.latitude, bounds.southwest.longitude,
                            bounds.northeast.latitude, bounds.northeast.longitude);
                }
                if (found == null || found.isEmpty()) {
                    found = geocoder.getFromLocationName(name, 1);
                }
            } catch (IOException e) {
                found = null;
            }
            List<Address> places = found;
            runOnUiThread(() -> {
                if (places == null || places.isEmpty()) {
                    Toast.makeText(this, R.string.place_notFound, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent result = new Intent();
                result.putExtra("LAT", places.get(0).getLatitude());
                result.putExtra("LONG", places.get(0).getLongitude());
                setResult(RESULT_OK, result);
                finish();
            });
        }).start();
    }
}
