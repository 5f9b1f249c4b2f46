/*
 * Shows the stored waypoints in a filterable, sortable list and lets the user add, edit, delete or
 * export them. onCreate finds the views, builds a WaypointListAdapter over the waypoints list and
 * wires the controls. The filter field, the sort radio buttons and every edit result reload or
 * re-sort the adapter and then notify it. The NavigationManager instance holds the shared state:
 * the selected ids in checkedWaypoints, the sort choice, whether navigation is running and the
 * current position. The selection is emptied on exit, on back and after a delete, and export works
 * on that selection.
 */
package com.telnodor.sailfreegps.WaypointManagement;

import app.ads.AppUtils;
import app.ads.GpxKmlExporter;
import app.ads.ImmersiveMode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telnodor.sailfreegps.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Waypoint;
import daldetor.WaypointListAdapter;

/**
 * The activity is the click listener for the two sort radio buttons only; the other buttons get
 * their own anonymous listeners in onCreate.
 */
public class WaypointListActivity extends AppCompatActivity implements View.OnClickListener  {

    private AppSettings theme;
    private ConstraintLayout mainLayout;
    private View dividerBottom;
    private EditText filterField;

    private RadioButton sortNameButton, sortDistanceButton;
    private RecyclerView recyclerView;
    private TextView labelView;
    private WaypointListAdapter waypointAdapter;
    /**
     * The same list object is handed to the adapter in onCreate, and edit results index into it by
     * list position.
     */
    private ArrayList waypoints = new ArrayList<>();
    private NavigationManager navigation;
    private ImageButton addButton, shareButton, deleteButton;
    private Button exitButton;
    /**
     * Both launchers are created in registerResultLaunchers, which runs from onCreate; they must
     * not be launched before that.
     */
    public ActivityResultLauncher<Intent> editLauncher;
    public ActivityResultLauncher<Intent> exportLauncher;

    /**
     * Deletes every selected waypoint, adds the freed slots back to the adapter, then refreshes
     * the list. For example, three selected ids give three removals and raise freeSlots by 3.
     */
    private void removeSelectedWaypoints(){
        // checkedWaypoints holds the ids currently selected in the list; each one is removed from
        // storage before the selection is emptied.
        for(int i = 0; i < navigation.checkedWaypoints.size(); i++) {
            navigation.removeWaypointById(navigation.checkedWaypoints.get(i));
        }
        // The selection is cleared only after every id has been removed, because the loop reads it
        // by index. Each removal frees one slot, as a single delete does.
        waypointAdapter.freeSlots += navigation.checkedWaypoints.size();
        navigation.checkedWaypoints.clear();
        waypointAdapter.reloadWaypoints();
        waypointAdapter.notifyDataSetChanged();
        // With the selection now empty, share and delete have nothing to act on, so both are
        // hidden, as onCreate does for an empty selection.
        shareButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * Used by both the exit button and the back callback, so leaving the screen either way drops
     * the selection before finishing.
     */
    private void clearSelectionAndFinish(){
        navigation.checkedWaypoints.clear();
        finish();
    }


    /**
     * Registers the two result handlers; any result that is not RESULT_OK, or has no data, is
     * ignored.
     */
    private void registerResultLaunchers(){
        editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if(result.getData() != null) {
                    // EDIT_CODE picks the action; a missing extra reads as 0, which matches
                    // neither case, so nothing changes.
                    switch(result.getData().getIntExtra("EDIT_CODE", 0)) {
                        // Code 6 is what the add button sends: a new waypoint is built from the
                        // returned name and coordinates and inserted.
                        case 6:
                            Waypoint newWaypoint = new Waypoint();
                            newWaypoint.configure(0L, result.getData().getStringExtra("NAME"),
                                    new LatLng(result.getData().getDoubleExtra("LAT", 0.0), result.getData().getDoubleExtra("LONG", 0.0)),
                                    true, 1, false);
                            // The value returned by insertWaypoint becomes the waypoint's id,
                            // replacing the 0L passed to configure.
                            newWaypoint.setId(navigation.insertWaypoint(newWaypoint));
                            // One slot is used up per insert; the add button checks freeSlots
                            // before opening the editor, which keeps the count at or under the
                            // limit.
                            waypointAdapter.freeSlots--;
                            waypointAdapter.reloadWaypoints();
                            waypointAdapter.notifyDataSetChanged();
                            break;
                        // Code 7 changes an existing row in place at LIST_POSITION; the -1 default
                        // means no position came back, and then nothing is changed.
                        case 7:
                            int position = result.getData().getIntExtra("LIST_POSITION", -1);
                            if(position != -1) {
                                ((Waypoint) waypoints.get(position)).setName(result.getData().getStringExtra("NAME"));
                                ((Waypoint) waypoints.get(position)).setLatLng(new LatLng(result.getData().getDoubleExtra("LAT", 0.0), result.getData().getDoubleExtra("LONG", 0.0)));
                                // The edited object is written to storage and only that row is
                                // redrawn, with no full reload.
                                navigation.updateWaypointInDb(((Waypoint) waypoints.get(position)));
                                waypointAdapter.notifyItemChanged(position);
                            }
                            break;
                    }
                }
            }
        });

        // The Uri returned by the picker is passed on as the export target.
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if(result.getData() != null)
                    exportWaypoints(result.getData().getData());
            }
        });
    }

    /**
     * Applies the colors from AppSettings to the screen's views; it needs every view field to be
     * set first, so onCreate calls it after all lookups.
     */
    private void applyThemeColors(){
        mainLayout.setBackgroundColor(theme.getBackColor());
        filterField.setTextColor(theme.getInfoColor());
        // The hint uses the info color at alpha 80 of 255, so it looks fainter than typed text.
        filterField.setHintTextColor(ColorUtils.setAlphaComponent(theme.getInfoColor(), 80));
        filterField.setBackgroundTintList(ColorStateList.valueOf(theme.getBackColor()));
        labelView.setTextColor(theme.getInfoColor());
        sortNameButton.setTextColor(theme.getInfoColor());
        sortDistanceButton.setTextColor(theme.getInfoColor());
        dividerBottom.setBackgroundColor(theme.getInfoColor());

        // The radio buttons are tinted by state: unchecked ones use the distance color and checked
        // ones use the info color.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked},
                        new int[]{android.R.attr.state_checked},
                },
                new int[]{
                        theme.getDistanceColor(),
                        theme.getInfoColor(),
                });
        sortNameButton.setButtonTintList(colorStateList);
        sortDistanceButton.setButtonTintList(colorStateList);
        // SRC_ATOP paints the button color over the background drawable's own shape.
        exitButton.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.getButtonColor(), BlendModeCompat.SRC_ATOP));
    }


    /**
     * Exports the ids in checkedWaypoints to the chosen file.
     */
    private void exportWaypoints(Uri fileUri) {
        GpxKmlExporter.exportWithOptions(this, true, fileUri, this.navigation.checkedWaypoints, null, false, null);

    }


    @Override
    public void onClick(View v) {
        // Distance sort needs a current position. If navigation is not running, the name button is
        // checked again and a toast explains why, so the line below stores true.
        if(v.getId() == R.id.waypointListSortDistance && !navigation.navigating) {
                sortNameButton.setChecked(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.waypointItem_positionNotAvailable), Toast.LENGTH_LONG).show();
        }
        // sortWaypointsByName stores whether name sort is chosen, so the choice is read back in onCreate when
        // the screen reopens.
        navigation.sortWaypointsByName = sortNameButton.isChecked();
        // The adapter is re-sorted first and then told to redraw, so rows appear in the new order.
        waypointAdapter.sortWaypoints();
        waypointAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gets settings reference
        theme = AppSettings.getInstance(this);
        // Set language following setting parameter
        AppUtils.applyLocale(theme.getApplicationLanguage(), this, false);

        setContentView(R.layout.activity_waypoint_list);

        // The application context is passed in, so the manager is not tied to this activity.
        navigation = NavigationManager.getInstance(getApplicationContext());

        filterField = (EditText) findViewById(R.id.waypointListFilterField);
        shareButton = (ImageButton) findViewById(R.id.waypointListShareWaypoint);
        deleteButton = (ImageButton) findViewById(R.id.waypointListDeleteWaypoint);
        exitButton = (Button) findViewById(R.id.waypointListExitActivity);

        // The adapter starts with whatever text the filter field holds at this point and receives
        // the share and delete buttons and this activity.
        waypointAdapter = new WaypointListAdapter(waypoints, getApplicationContext(), filterField.getText().toString(),
                shareButton, deleteButton, this);

        mainLayout = (ConstraintLayout) findViewById(R.id.mainLayout);
        labelView = (TextView) findViewById(R.id.waypointListLabel);

        sortNameButton = (RadioButton) findViewById(R.id.waypointListSortName);
        sortDistanceButton = (RadioButton) findViewById(R.id.waypointListSortDistance);
        sortNameButton.setOnClickListener(WaypointListActivity.this);
        sortDistanceButton.setOnClickListener(WaypointListActivity.this);
        // The two buttons are set as opposites, so exactly one is checked when the screen opens.
        sortNameButton.setChecked(navigation.sortWaypointsByName);
        sortDistanceButton.setChecked(!navigation.sortWaypointsByName);

        // Put a listener on the EditText field to retrieve text modifications
        filterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // The filter is set before the reload, so each keystroke rebuilds the list with
                // the new text.
                waypointAdapter.setFilter(filterField.getText().toString());
                waypointAdapter.reloadWaypoints();
                waypointAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s){
            }

        });


        addButton = (ImageButton) findViewById(R.id.waypointListAddWaypoint);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adding is allowed only while freeSlots is positive; otherwise a snackbar shows
                // the limit from maxWaypoints.
                if(waypointAdapter.freeSlots > 0) {
                    Intent editIntent = new Intent(view.getContext(), EditWaypointActivity.class);
                    // The editor starts at the current position while navigating; otherwise
                    // latitude and longitude are both 0.0.
                    editIntent.putExtra("LAT", ((navigation.navigating) ? navigation.currentPosition.location.getLatitude() : 0.0));
                    editIntent.putExtra("LONG", ((navigation.navigating) ? navigation.currentPosition.location.getLongitude() : 0.0));
                    editIntent.putExtra("EDIT_CODE", 6);
                    editLauncher.launch(editIntent);
                }else{
                    Snackbar.make(addButton, String.format(getResources().getString(R.string.daldeTor_maxReached), navigation.maxWaypoints), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        // The share and delete buttons start visible only if the manager already holds a selection
        // when the screen is built.
        shareButton.setVisibility( (navigation.checkedWaypoints.isEmpty()) ? View.GONE : View.VISIBLE );
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GpxKmlExporter.showExportDialog(WaypointListActivity.this, getResources().getString(R.string.app_name) + "_" + getResources().getString(R.string.waypointWaypoint) + "_",  true, 5);
            }
        });

        deleteButton.setVisibility( (navigation.checkedWaypoints.isEmpty()) ? View.GONE : View.VISIBLE );
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(WaypointListActivity.this)
                        .setMessage(R.string.waypointList_deleteWaypoint)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeSelectedWaypoints();
                                // Immersive mode is applied again after each way out of the
                                // dialog: yes, no or cancel.
                                ImmersiveMode.setImmersive(WaypointListActivity.this, true);
                            }
                        })
                        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ImmersiveMode.setImmersive(WaypointListActivity.this, true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ImmersiveMode.setImmersive(WaypointListActivity.this, true);
                            }
                        })
                        .show();
            }
        });

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelectionAndFinish();
            }
        });

        dividerBottom = findViewById(R.id.waypointListDividerBottom);

        recyclerView = (RecyclerView) findViewById(R.id.waypointListRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(waypointAdapter);

        waypointAdapter.reloadWaypoints();
        applyThemeColors();

        // Once the first layout has measured the views, the list height is set to the layout
        // height minus the exit button and the above-liner view. For example, 1800 − 150 − 300
        // gives 1350 pixels.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself, so the height is set only once.
                        mainLayout.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                        layoutParams.height =
                                mainLayout.getMeasuredHeight() - exitButton.getMeasuredHeight() - findViewById(R.id.waypointList_aboveLiner).getMeasuredHeight();
                        recyclerView.setLayoutParams(layoutParams);
                    }
                });

        // Back behaves like the exit button, clearing the selection before finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                clearSelectionAndFinish();
            }});

        // AndroidX requires registerForActivityResult before the activity is started, so it runs
        // here in onCreate rather than in the click handlers.
        registerResultLaunchers();

    }

    @Override
    public void onResume(){
        super.onResume();
        // Immersive mode is applied again each time the screen comes back, for example after the
        // editor closes.
        ImmersiveMode.setImmersive(this, true);
    }

}
