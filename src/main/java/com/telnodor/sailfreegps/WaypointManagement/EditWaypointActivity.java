/*
 * A dialog-style form that edits a waypoint's name and position and returns them to the caller as
 * a result. The caller passes NAME, LAT, LONG, EDIT_NAME, ADD_TO_ROUTE and EDIT_CODE. The
 * hemisphere is kept as the sign of the latitude and longitude fields, while the text boxes show
 * only magnitudes, either as decimal degrees or as whole degrees plus decimal minutes.
 * saveWaypoint parses the boxes, reapplies the signs and returns the values with RESULT_OK.
 */
package com.telnodor.sailfreegps.WaypointManagement;

import app.ads.AppUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.telnodor.sailfreegps.R;

import java.util.Locale;

import app.model.AppSettings;
import app.model.NavigationManager;

public class EditWaypointActivity extends AppCompatActivity {
    private NavigationManager appState;

    private EditText nameText;
    /**
     * Signed latitude whose sign is the N/S choice; typing in the boxes does not change it, only
     * the intent, the N/S button and the current-position button do.
     */
    private double latitude;
    private EditText latDegreeText;
    private EditText latMinText;
    private LinearLayout latMinLayout;
    private double longitude;
    private EditText longDegreeText;
    private EditText longMinText;
    private LinearLayout longMinLayout;
    private SwitchCompat addToRouteSwitch;
    private Button nsButton;
    private Button ewButton;
    /**
     * True means decimal degrees, false means degrees and minutes; it starts from the
     * coordinate-format preference and is toggled by the switch button.
     */
    private boolean decimalCoords = true;
    /**
     * Echoed unchanged in the result intent.
     */
    private int editCode;

    /**
     * The boxes are refilled from the stored latitude and longitude, not from what was typed, so
     * switching modes discards unsaved edits to the numbers. Example: latitude -12.5 shows
     * 12.500000 in decimal mode, or 12 degrees and 30.000 minutes in the other mode.
     */
    private void applyCoordinateMode(boolean coordinateDecimal) {
        if(coordinateDecimal){
            latDegreeText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            this.latDegreeText.setText(String.format(Locale.US, "%1.6f", Math.abs(this.latitude)));
            this.longDegreeText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            this.longDegreeText.setText(String.format(Locale.US, "%1.6f", Math.abs(this.longitude)));

            this.latMinLayout.setVisibility(View.GONE);
            this.longMinLayout.setVisibility(View.GONE);
        }
        else{
            latDegreeText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // (int) truncates toward zero, and abs drops the sign, because the N/S button carries
            // it.
            this.latDegreeText.setText(String.format(Locale.US, "%d", Math.abs((int)this.latitude)));
            this.longDegreeText.setInputType(InputType.TYPE_CLASS_NUMBER );
            this.longDegreeText.setText(String.format(Locale.US, "%d", Math.abs((int)this.longitude)));
            this.latMinText.setText(String.format(Locale.US, "%1.3f", Math.abs((this.latitude - (int)this.latitude) * 60)));
            this.longMinText.setText(String.format(Locale.US, "%1.3f", Math.abs((this.longitude - (int)this.longitude) * 60)));

            this.latMinLayout.setVisibility(View.VISIBLE);
            this.longMinLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateNsLabel(double latitude) {
        // The sign bit decides, so a flipped zero (-0.0) counts as South and West.
        if(Math.copySign(1.0, latitude) > 0){
            nsButton.setText(R.string.common_north);
        }
        else{
            nsButton.setText(R.string.common_south);
        }
    }

    private void updateEwLabel(double longitude) {
        // Uses the same sign-bit rule as updateNsLabel, so -0.0 shows West.
        if(Math.copySign(1.0, longitude) > 0){
            ewButton.setText(R.string.common_est);
        }
        else{
            ewButton.setText(R.string.common_west);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        //Call the onCreate parent method with the Bundle object loaded with the most recent data
        // requestWindowFeature must run before setContentView adds any content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        AppSettings preferences = AppSettings.getInstance(this);
        AppUtils.applyLocale(preferences.getApplicationLanguage(), this, false);

        setContentView(R.layout.activity_edit_waypoint);
        setFinishOnTouchOutside(false); // Prevent activity exit when the user click outside the activity;

        appState = NavigationManager.getInstance(getApplicationContext());

        Intent intent = getIntent();

        RelativeLayout layout = findViewById(R.id.mainLayout);

        decimalCoords = (preferences.getCoordinateFormat() == AppSettings.CoordinateFormat.COORD_DD);

        Button buttonSwitch = (Button)findViewById(R.id.editWaypointButtonSwitch);
        buttonSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decimalCoords = !decimalCoords;
                applyCoordinateMode(decimalCoords);
            }
        });


        nameText = (EditText)findViewById(R.id.editWaypointNameText);

        String nameStr = intent.getStringExtra("NAME");
        boolean editName = intent.getBooleanExtra("EDIT_NAME", true);
        editCode = intent.getIntExtra("EDIT_CODE", 0);

        // A missing or empty name falls back to the default waypoint label.
        if(nameStr == null || "".equals(nameStr)){
            nameStr = getResources().getString(R.string.waypointWaypoint);
        }
        nameText.setText(nameStr);
        nameText.setEnabled(editName);

        // A missing extra gives 0.0, which the sign test shows as North; LONG likewise defaults to
        // East.
        latitude = intent.getDoubleExtra("LAT", 0);
        latDegreeText = (EditText)findViewById(R.id.editWaypointLatDegreeText);
        latMinText = (EditText)findViewById(R.id.editWaypointLatMinText);

        latMinLayout = (LinearLayout)findViewById(R.id.editWaypointLatMinLayout);

        longitude = intent.getDoubleExtra("LONG", 0);
        longDegreeText = (EditText)findViewById(R.id.editWaypointLongDegreeText);
        longMinText = (EditText)findViewById(R.id.editWaypointLongMinText);

        longMinLayout = (LinearLayout)findViewById(R.id.editWaypointLongMinLayout);


        addToRouteSwitch = (SwitchCompat)findViewById(R.id.editWaypointAddToRoute);
        addToRouteSwitch.setVisibility(intent.getBooleanExtra("ADD_TO_ROUTE", false) ? View.VISIBLE : View.GONE);

        applyCoordinateMode(decimalCoords);

        Button cancelButton = (Button) findViewById(R.id.editWaypointCancel);
        cancelButton.setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED , getIntent());
            finish(); // close the activity
        });

        Button saveButton = (Button) findViewById(R.id.editWaypointSave);
        saveButton.setOnClickListener(view -> {
            saveWaypoint();
        });


        nsButton = (Button)findViewById(R.id.editWaypointNS);
        updateNsLabel(latitude);
        nsButton.setOnClickListener(view -> {
            // Negating 0.0 gives -0.0, which the sign-bit test reads as South, so the toggle also
            // works at zero.
            latitude = - latitude;
            updateNsLabel(latitude);
        });

        ewButton = (Button)findViewById(R.id.editWaypointEW);
        updateEwLabel(longitude);
        ewButton.setOnClickListener(view -> {
            longitude = - longitude;
            updateEwLabel(longitude);
        });

        Button currentPositionButton = (Button) findViewById(R.id.editWaypointCurrentPosition);
        currentPositionButton.setOnClickListener(view -> {
            // If the gps is enable
            if(appState.navigating){
                latitude = appState.currentPosition.location.getLatitude();
                longitude = appState.currentPosition.location.getLongitude();
                applyCoordinateMode(decimalCoords);
                updateNsLabel(latitude);
                updateEwLabel(longitude);
            }
        });

        AppUtils.applyThemeToViews(this, layout);
    }

    /**
     * Builds the result from the text boxes and uses the latitude and longitude fields only for
     * their signs.
     */
    public void saveWaypoint(){
        Intent intent = getIntent();
        try{
            double lat = Double.parseDouble(latDegreeText.getText().toString());
            double lon = Double.parseDouble(longDegreeText.getText().toString());

            // If the coordinate format is sexagecimal
            if(!decimalCoords){
                double latMin = Double.parseDouble(latMinText.getText().toString());
                double longMin = Double.parseDouble(longMinText.getText().toString());

                // Example: 12 degrees and 30.000 minutes give 12.5 degrees.
                lat += latMin / 60;
                lon += longMin / 60;
            }

            // If the latitude is in south
            if(Math.copySign(1.0, latitude) < 0){
                lat = - lat;
            }

            if(Math.copySign(1.0, longitude) < 0){
                lon = - lon;
            }

            // The extras are written onto the launching intent, so any other extras the caller
            // sent are returned as well.
            intent.putExtra("NAME", nameText.getText().toString());
            intent.putExtra("LAT", lat);
            intent.putExtra("LONG", lon);
            intent.putExtra("ADD_TO_ROUTE", addToRouteSwitch.isChecked());
            intent.putExtra("EDIT_CODE", editCode);

            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        catch (Exception ex){
            // Any parse failure, such as an empty box, keeps the form open and shows this toast
            // instead of returning a result.
            Toast.makeText(getApplicationContext(), R.string.editWaypointInvalidCoordinate, Toast.LENGTH_LONG).show();
        }
    }
}
