/*
 * Shows the stored routes in a RecyclerView whose adapter owns the filtering, sorting and row
 * checking, while this activity wires the controls around it. The selection and the chosen sort
 * order live in the NavigationManager singleton, so they outlast this screen: onCreate reads both
 * back, and each way out empties the selection first. Share opens the export dialog, and a chosen
 * file comes back through exportLauncher to exportRoutes. Delete asks for confirmation, then
 * removes every checked route and reloads the list. The list height is set once, after the first
 * layout pass, from the measured heights of the views around it.
 */
package com.telnodor.sailfreegps.RouteManagement;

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

import java.util.ArrayList;

import app.model.AppSettings;
import app.model.NavigationManager;
import app.route.list.RouteListAdapter;

/**
 * Lists the stored routes with a filter field and a sort by name or by distance to the first
 * waypoint. The checked routes (NavigationManager.checkedRoutes) can be shared or deleted; the
 * selection is cleared when the screen is left.
 */
public class RouteListActivity extends AppCompatActivity implements View.OnClickListener  {

    private AppSettings theme;
    private ConstraintLayout mainLayout;
    private View dividerBottom;
    private EditText filterField;

    private RadioButton sortNameButton, sortDistanceButton;
    private RecyclerView recyclerView;
    private TextView labelView;
    private RouteListAdapter routeAdapter;
    /**
     * Handed to the adapter in onCreate; the activity itself never reads or fills it.
     */
    private ArrayList routes = new ArrayList<>();
    private NavigationManager navigation;
    private ImageButton shareButton, deleteButton;
    private Button exitButton;
    /**
     * Assigned in registerResultLaunchers at the end of onCreate, so it is null before then; its
     * result carries the chosen file to exportRoutes.
     */
    public ActivityResultLauncher<Intent> exportLauncher;

    /**
     * Deletes each checked id, then empties the set only after the loop ends, so the for-each
     * never runs over a set that is changing. Reloading the adapter afterwards keeps the deleted
     * routes from staying on screen.
     */
    private void removeSelectedRoutes(){
        for(Long id : navigation.checkedRoutes) {
            navigation.deleteRouteById(id);
        }
        navigation.checkedRoutes.clear();
        routeAdapter.reloadRoutes();
        routeAdapter.notifyDataSetChanged();
        // With nothing checked, share and delete have nothing to act on.
        shareButton.setVisibility(View.GONE);
        deleteButton.setVisibility(View.GONE);
    }

    /**
     * The selection lives in the singleton, so without this clear the checked routes would still
     * be checked, and share and delete still visible, when the screen next opens.
     */
    private void clearSelectionAndFinish(){
        navigation.checkedRoutes.clear();
        finish();
    }


    private void registerResultLaunchers(){
        // Result of the export dialog: the file chosen for the checked routes.
        exportLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // A cancelled export or a result without data does nothing; only RESULT_OK with an
            // Intent carries a file Uri.
            if (result.getResultCode() == Activity.RESULT_OK) {
                if(result.getData() != null)
                    exportRoutes(result.getData().getData());
            }
        });
    }

    private void applyThemeColors(){
        mainLayout.setBackgroundColor(theme.getBackColor());
        filterField.setTextColor(theme.getInfoColor());
        // An alpha of 80 out of 255 shows the hint at about 31% opacity of the info color.
        filterField.setHintTextColor(ColorUtils.setAlphaComponent(theme.getInfoColor(), 80));
        // Tinting the field's background with the screen's own back color makes its underline
        // blend into the page.
        filterField.setBackgroundTintList(ColorStateList.valueOf(theme.getBackColor()));
        labelView.setTextColor(theme.getInfoColor());
        sortNameButton.setTextColor(theme.getInfoColor());
        sortDistanceButton.setTextColor(theme.getInfoColor());
        dividerBottom.setBackgroundColor(theme.getInfoColor());

        // The first state set that matches is used: the negated state_checked matches unchecked
        // buttons, which get the distance color, and checked buttons get the info color.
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
        // SRC_ATOP paints the theme color only where the background drawable is opaque, so the
        // button keeps its shape.
        exitButton.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.getButtonColor(), BlendModeCompat.SRC_ATOP));
    }


    private void exportRoutes(Uri fileUri) {
        // The exporter gets a new list copied from the checked ids, so later changes to the
        // selection don't reach it.
        GpxKmlExporter.exportWithOptions(this, true, fileUri, null, new ArrayList<Long>(navigation.checkedRoutes), false, null);
    }


    /**
     * Both radio buttons route here. Example: while not navigating, tapping distance checks name
     * again and shows a toast, so sortRoutesByName ends up true and the list stays sorted by name.
     */
    @Override
    public void onClick(View v) {
        // Distance sorting needs a current position, which only exists while navigating.
        if(v.getId() == R.id.routeListSortDistance && !navigation.navigating) {
                sortNameButton.setChecked(true);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.waypointItem_positionNotAvailable), Toast.LENGTH_LONG).show();
        }
        // sortRoutesByName stores whether name sort is chosen, so the choice is read back in onCreate
        // when the screen reopens.
        navigation.sortRoutesByName = sortNameButton.isChecked();
        // The sort flag is stored just above, before sortRoutes is called.
        routeAdapter.sortRoutes();
        routeAdapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The locale is applied before setContentView, so it is set before the layout is inflated.
        super.onCreate(savedInstanceState);
        // Gets settings reference
        theme = AppSettings.getInstance(this);
        // Set language following setting parameter
        AppUtils.applyLocale(theme.getApplicationLanguage(), this, false);

        setContentView(R.layout.activity_route_list);

        navigation = NavigationManager.getInstance(getApplicationContext());

        filterField = (EditText) findViewById(R.id.routeListFilterField);
        shareButton = (ImageButton) findViewById(R.id.routeListShareRoute);
        deleteButton = (ImageButton) findViewById(R.id.routeListDeleteRoute);
        exitButton = (Button) findViewById(R.id.routeListExitActivity);

        // The adapter gets the share and delete buttons so it can show or hide them as routes are
        // checked.
        routeAdapter = new RouteListAdapter(routes, getApplicationContext(), filterField.getText().toString(),
                shareButton, deleteButton, this);

        mainLayout = (ConstraintLayout) findViewById(R.id.mainLayout);
        labelView = (TextView) findViewById(R.id.routeListLabel);

        sortNameButton = (RadioButton) findViewById(R.id.routeListSortName);
        sortDistanceButton = (RadioButton) findViewById(R.id.routeListSortDistance);
        sortNameButton.setOnClickListener(RouteListActivity.this);
        sortDistanceButton.setOnClickListener(RouteListActivity.this);
        // Restores the sort chosen the last time the screen was used; exactly one of the two
        // buttons ends up checked.
        sortNameButton.setChecked(navigation.sortRoutesByName);
        sortDistanceButton.setChecked(!navigation.sortRoutesByName);

        // Put a listener on the EditText field to retrieve text modifications
        filterField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count){
                // Runs on every keystroke: the adapter gets the new filter text, reloads the
                // routes and redraws all rows.
                routeAdapter.setFilter(filterField.getText().toString());
                routeAdapter.reloadRoutes();
                routeAdapter.notifyDataSetChanged();
            }

            @Override
            public void afterTextChanged(Editable s){
            }

        });

        // Shown from the start only if the shared selection already holds routes.
        shareButton.setVisibility( (navigation.checkedRoutes.isEmpty()) ? View.GONE : View.VISIBLE );
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets a file name prefix made of the app name and the route title,
                // each followed by an underscore.
                GpxKmlExporter.showExportDialog(RouteListActivity.this, getResources().getString(R.string.app_name) + "_" + getResources().getString(R.string.title_route) + "_",  true, 5);
            }
        });

        deleteButton.setVisibility( (navigation.checkedRoutes.isEmpty()) ? View.GONE : View.VISIBLE );
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Yes, no and cancel each turn immersive mode back on, because the dialog can
                // bring the system bars back.
                new AlertDialog.Builder(RouteListActivity.this)
                        .setMessage(R.string.routeList_deleteRoute)
                        .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                removeSelectedRoutes();
                                ImmersiveMode.setImmersive(RouteListActivity.this, true);
                            }
                        })
                        .setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ImmersiveMode.setImmersive(RouteListActivity.this, true);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                ImmersiveMode.setImmersive(RouteListActivity.this, true);
                            }
                        })
                        .show();
            }
        });

        // The exit button and the back callback both leave through clearSelectionAndFinish, so no
        // path out keeps the selection.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelectionAndFinish();
            }
        });

        dividerBottom = findViewById(R.id.routeListDividerBottom);

        recyclerView = (RecyclerView) findViewById(R.id.routeListRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(routeAdapter);

        routeAdapter.reloadRoutes();
        applyThemeColors();

        // Measured heights exist only after a layout pass, so the list height is set from this
        // listener.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on its first call, so the height is computed once and isn't
                        // reset by later layout passes.
                        mainLayout.getViewTreeObserver()
                                .removeOnGlobalLayoutListener(this);
                        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
                        // The list gets the room left below the header views and above the exit
                        // button. Example: a 1920 px screen, a 160 px exit button and a 300 px
                        // upper block give a 1460 px list.
                        layoutParams.height =
                                mainLayout.getMeasuredHeight() - exitButton.getMeasuredHeight() - findViewById(R.id.routeList_aboveLiner).getMeasuredHeight();
                        recyclerView.setLayoutParams(layoutParams);
                    }
                });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                clearSelectionAndFinish();
            }});

        // registerForActivityResult must be called before the activity is started, and onCreate
        // comes before that.
        registerResultLaunchers();

    }

    @Override
    public void onResume(){
        super.onResume();
        // Reapplied on every resume, since leaving for a dialog can bring the system bars back.
        ImmersiveMode.setImmersive(this, true);
    }

}
