/*
 * Reads a GPX stream named by the "URI" extra, shows its waypoints and routes in a DaldeTorAdapter
 * list, and imports the entries the user ticked. onCreate parses the stream into parsedWaypoints
 * and parsedLegacy, wraps each entry in an ImportItem with waypoints first, then sets up the list,
 * theme, list height and back handling. The import button makes two passes over importItems: the
 * first counts selected routes, and the second imports each selected entry and gathers its name
 * for a summary toast. The route database stays open for the whole import pass and is closed after
 * the selection is cleared.
 */
package com.telnodor.sailfreegps.WaypointManagement;

import app.ads.AppUtils;
import app.ads.GpxImporter;
import app.ads.ImmersiveMode;
import app.ads.WaypointImporter;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import daldetor.DaldeTorAdapter;

import com.telnodor.sailfreegps.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import app.db.RouteDatabase;
import app.model.AppSettings;
import app.model.ImportItem;
import app.model.NavigationManager;
import app.model.RouteEntry;
import app.model.Waypoint;

/**
 * Lists the waypoints and legacy routes parsed from a GPX URI and imports the ones selected.
 * Selection is tracked by IDs in the shared appState.checkedImports, which this screen clears on exit.
 */
public class DaldeTorActivity extends AppCompatActivity {

    private AppSettings prefs;
    private ConstraintLayout rootLayout;
    private NavigationManager appState;
    private RecyclerView recyclerView;
    private Button importButton;
    private TextView statusText;
    private Button exitButton;

    private DaldeTorAdapter adapter;
    /**
     * GpxImporter fills this list, and each entry is then copied into importItems as a waypoint
     * item.
     */
    private ArrayList parsedWaypoints = new ArrayList();
    /**
     * The adapter receives this list before onCreate fills it; the import loop reads it by index
     * and casts each entry to ImportItem.
     */
    private ArrayList importItems = new ArrayList();
    private ArrayList parsedLegacy = new ArrayList();
    private long nextId = 1;

    private void exitActivity(){
        // checkedImports is shared state used here as the selection set, so it must be emptied before
        // leaving.
        appState.checkedImports.clear();
        // closes the activity
        finish();
    }

    private void applyTheme(){
        rootLayout.setBackgroundColor(prefs.getBackColor());
        statusText.setTextColor(prefs.getInfoColor());

        // SRC_ATOP tints only the drawable's existing pixels, so the button shape is kept while
        // its color changes.
        importButton.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(prefs.getButtonColor(), BlendModeCompat.SRC_ATOP));
        exitButton.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(prefs.getButtonColor(), BlendModeCompat.SRC_ATOP));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = AppSettings.getInstance(this);
        // The locale is applied before setContentView so the inflated layout uses the chosen
        // language.
        AppUtils.applyLocale(prefs.getApplicationLanguage(), this, false);

        setContentView(R.layout.activity_waypoint_import);

        appState = NavigationManager.getInstance(getApplicationContext());

        // VIEW INIT
        rootLayout = findViewById(R.id.mainLayout);

        recyclerView = (RecyclerView)findViewById(R.id.daldeTorRecyclerView);
        importButton = findViewById(R.id.daldeTorButton);
        statusText = findViewById(R.id.daldeTorText);
        adapter = new DaldeTorAdapter(importItems, getApplicationContext(), "", importButton);
        exitButton = (Button) findViewById(R.id.daldeTorExitActivity);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RouteDatabase db = RouteDatabase.getInstance(getApplicationContext());
                db.openDatabase();

                // This count decides the last argument to importGroup in the next pass.
                Integer selectedRoutes = 0;

                // Count the number of routes selected
                for(int i = 0; i < importItems.size(); i++){
                    // If the importItem is legacy route, and is selected
                    if(!((ImportItem)importItems.get(i)).isWaypoint && appState.checkedImports.contains(((ImportItem)importItems.get(i)).route.id)){
                        selectedRoutes++;
                    }
                }

                // Each name list starts with an empty separator that becomes ", " after the first
                // name, so names A then B give "A, B".
                String waypointString = "";
                String routeString = "";

                String waypointSeparator = "";
                String routeSeparator = "";

                for(int i = 0; i < importItems.size(); i++) {


                    if (((ImportItem)importItems.get(i)).isWaypoint) {
                        if (appState.checkedImports.contains(((ImportItem)importItems.get(i)).waypoint.getId())) {
                            Waypoint waypointToInsert = new Waypoint(((ImportItem)importItems.get(i)).waypoint);
                            WaypointImporter.importWaypoint(v.getContext(), waypointToInsert, false);

                            waypointString += waypointSeparator + ((ImportItem)importItems.get(i)).waypoint.getName();
                            waypointSeparator = ", ";
                        }
                    }
                    else {
                        if (appState.checkedImports.contains(((ImportItem)importItems.get(i)).route.id)) {
                            // The last argument is true only when exactly one route is selected;
                            // with two or more routes selected it is false for each of them.
                            WaypointImporter.importGroup(v.getContext(), ((ImportItem) importItems.get(i)).route, false, selectedRoutes == 1);

                            routeString += routeSeparator + ((ImportItem)importItems.get(i)).route.name;
                            routeSeparator = ", ";
                        }
                    }
                }

                // If at least one item is selected
                if(appState.checkedImports.size() != 0){
                    // Example: waypoints "A, B" and route "R" give "A, B, R: " followed by the
                    // success string; the comma between the two lists is added only when both are
                    // non-empty.
                    String text = waypointString + ((waypointString.isEmpty() || routeString.isEmpty()) ? "" : ", ") + routeString +": " + getResources().getString(R.string.daldeTor_daldeTorSuccessful);
                    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
                }

                // After the selection is cleared, pressing import again imports nothing until
                // items are ticked again.
                appState.checkedImports.clear();
                adapter.notifyDataSetChanged();
                db.closeDatabase();
            }
        });

        Intent intent = getIntent();

        String uriString = intent.getStringExtra("URI");
        // When the URI extra is missing, the list adapter, theme, height listener and back
        // callback are all left unset.
        if(uriString != null){
            Uri uri = Uri.parse(uriString);

            if(uri != null){
                String uriScheme = uri.getScheme();
                // The content resolver opens both file and content URIs.
                if("file".equals(uriScheme) || "content".equals(uriScheme)) {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inputStream;

                    try {
                        // openInputStream can throw FileNotFoundException, which is an
                        // IOException, so the catch below reports it too.
                        inputStream = contentResolver.openInputStream(uri);
                        // The parser fills both lists in place; they start empty because they are
                        // created with the activity.
                        GpxImporter.importWaypointsAndRoutes(this, inputStream, parsedWaypoints, parsedLegacy);
                        inputStream.close();

                        // Create a array of importItems with individual Waypoints and Legacy routes
                        for (int i = 0; i < parsedWaypoints.size(); i++){
                            importItems.add(new ImportItem(true, (Waypoint)parsedWaypoints.get(i),null));
                        }

                        for (int i = 0; i < parsedLegacy.size(); i++){
                            importItems.add(new ImportItem(false,null, (RouteEntry)parsedLegacy.get(i)));
                        }

                    } catch (IOException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(this, R.string.daldeTor_impossibleToOpenFile, Toast.LENGTH_LONG).show();
                    }
                }

                // This branch is also reached after a read failure or an unsupported scheme. Both
                // leave importItems empty, because items are added only after a successful parse
                // and close, so the not-found text is shown.
                if(importItems.size() == 0){
                    statusText.setText(R.string.daldeTor_noWaypointFoundText);
                }
                else{
                    statusText.setText(R.string.daldeTor_waypointFoundText);
                }

                // VIEW INIT
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());

                recyclerView.setLayoutManager(linearLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(adapter);
                adapter.sortItems();
                applyTheme();

                // The listener runs on every layout pass and sizes the list to fill the height
                // left below the header and above the exit button. The height is set only when it
                // changes, because setting it starts another layout pass.
                rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
                    @Override
                    public void onGlobalLayout() {
                        ViewGroup.LayoutParams layoutParamsTab = recyclerView.getLayoutParams();
                        // Example: a 2000 px root, a 150 px exit button and a 300 px header give
                        // the list 1550 px.
                        int height = rootLayout.getMeasuredHeight() - exitButton.getMeasuredHeight() - findViewById(R.id.daldeTor_aboveLayout).getMeasuredHeight();
                        if (layoutParamsTab.height != height) {
                            layoutParamsTab.height = height;
                            recyclerView.setLayoutParams(layoutParamsTab);
                        }
                    }
                });


                // The back gesture goes through exitActivity, as the exit button does, so the
                // shared selection is cleared either way.
                getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        exitActivity();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive mode is applied again on every resume, not only when the activity is first
        // created.
        ImmersiveMode.setImmersive(this, true);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);        //Call the onSaveInstanceState parent method
    }

}
