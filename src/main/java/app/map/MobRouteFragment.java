/*
 * Route-navigation screen that shows speed, course, distance and bearing to the waypoint around a
 * route graph, plus lateral distance and VMC for premium users. It also lets the user step the
 * route selection, reverse it, stop it or open the route list. onCreateView builds the graphs and
 * buttons from the layout and reads the shared AppSettings and NavigationManager instances.
 * refresh copies the manager's current display strings into the graphs, and updateButtonVisibility
 * shows or hides controls from the active route and premium state. Every button goes through one
 * click handler that acts on the manager and then re-reads values, visibility and graphs; onResume
 * repeats that sync and logs a screen view.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.map.PositionFragment.FragmentListener;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.telnodor.sailfreegps.Graph.FredGenericWithTitleAndUnitGraph;
import com.telnodor.sailfreegps.Graph.FredRouteGraph;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.RouteManagement.RouteListActivity;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

public class MobRouteFragment extends BaseFragment{
    AppSettings settings;
    NavigationManager navigation;
    private LinearLayout mainLayout;
    FredRouteGraph routeGraph;
    FredGenericWithTitleAndUnitGraph sogGraph;
    FredGenericWithTitleAndUnitGraph cogGraph;
    FredGenericWithTitleAndUnitGraph gotoDistanceGraph;
    FredGenericWithTitleAndUnitGraph brgGraph;
    FredGenericWithTitleAndUnitGraph lateralDistanceGraph;
    FredGenericWithTitleAndUnitGraph vmcGraph;
    FloatingActionButton backwardButton;
    FloatingActionButton forwardButton;
    FloatingActionButton reverseButton;
    Button routeListButton;
    Button stopButton;
    ConstraintLayout routeLayout;
    LinearLayout premiumLayout;
    /**
     * Longest of the label strings, filled in onCreateView and passed to every graph's
     * setTitlesAndUnits; it starts empty, so the first non-empty label always replaces it.
     */
    String longestLabel = "";
    /**
     * Host callback, set in onAttach and cleared in onDetach; the click handler built in
     * onCreateView is a separate local variable with the same name.
     */
    private FragmentListener listener;


    public static MobRouteFragment newInstance() {
        return new MobRouteFragment();
    }

    /**
     * Pushes the manager's current text values into each graph and redraws the route graph. It
     * reads the graph fields, so it only works after onCreateView has assigned them. Premium
     * values are written only when isPremium is true; otherwise the lateral and VMC graphs keep
     * their last text, and updateButtonVisibility hides them.
     */
    @Override
    public void refresh(){
        sogGraph.setTexts(navigation.speedDisplay.value, navigation.speedDisplay.placeholder);
        cogGraph.setTexts(navigation.courseText, "999");
        // The distance unit is read from settings on every refresh and replaces the empty unit set
        // at creation, so a changed distance unit shows on the next refresh.
        gotoDistanceGraph.setUnits(settings.getDistanceLabel(), settings.getDistanceLabel());
        gotoDistanceGraph.setText(navigation.distanceDisplay.value);
        brgGraph.setText(navigation.bearingText);
        if ( navigation.isPremium() ) {
            lateralDistanceGraph.setText(navigation.relationDisplay.value);
            lateralDistanceGraph.setUnits("m", "MM");
            vmcGraph.setText(navigation.vmcDisplay.value);
        }

        routeGraph.invalidate();
    }

    /**
     * Shows the step, stop and reverse buttons only while the active route has an id. It picks the
     * reverse icon from the route direction: reverse_stop while reversed, reverse otherwise. The
     * route-list button is not touched here, so it stays visible with or without a route. The
     * premium views are switched together, so non-premium users see neither the lateral-distance
     * graph, the VMC graph nor premiumLayout.
     */
    public void updateButtonVisibility() {
        if (navigation.activeRoute.hasId() ) {
            backwardButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            reverseButton.setVisibility(View.VISIBLE);
            if ( navigation.activeRoute.isReverse() ) {
                reverseButton.setImageResource(R.drawable.reverse_stop);
            } else {
                reverseButton.setImageResource(R.drawable.reverse);
            }
        } else {
            backwardButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
            stopButton.setVisibility(View.GONE);
            reverseButton.setVisibility(View.GONE);
        }
        if(navigation.isPremium()) {
            lateralDistanceGraph.setVisibility(View.VISIBLE);
            vmcGraph.setVisibility(View.VISIBLE);
            premiumLayout.setVisibility(View.VISIBLE);
        } else {
            lateralDistanceGraph.setVisibility(View.GONE);
            vmcGraph.setVisibility(View.GONE);
            premiumLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Requires the host to implement FragmentListener; any other host fails at attach time with a
     * RuntimeException whose message names the listener interface.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize app settings
        settings = AppSettings.getInstance( getActivity() );
        String languageCode = settings.getApplicationLanguage();
        // The locale is applied before the layout is inflated and before any getString call below.
        AppUtils.applyLocale( languageCode, getActivity(), false );
        View view = inflater.inflate(R.layout.fragment_route, container, false);
        // Shared NavigationManager instance; the click handler, refresh and updateButtonVisibility
        // all act on this object.
        navigation = NavigationManager.getInstance( getContext() );

        // identify longest label text so that all TextViews are equal length
        String[] labels = new String[] {
                getString(R.string.pos_sogLabel),
                getString(R.string.pos_cogLabel),
                getString(R.string.route_distanceToWaypoint),
                getString(R.string.waypoint_bearing)
        };
        // Keeps only a strictly longer label, so on a tie the earlier one wins; with lengths 3, 3,
        // 17 and 7, for example, the third label would be kept.
        for ( String label : Arrays.asList(labels) ) {
            if ( label.length() > longestLabel.length() ) {
                longestLabel = label;
            }
        }
        // The two premium labels join the comparison only for premium users, the only case in
        // which the lateral-distance and VMC graphs are shown.
        if ( navigation.isPremium() ) {
            labels = new String[] {
                    getString(R.string.mob_vmc),
                    getString(R.string.route_lateralDistance)
            };
            for ( String label : Arrays.asList(labels) ) {
                if ( label.length() > longestLabel.length() ) {
                    longestLabel = label;
                }
            }
        }

        mainLayout = view.findViewById(R.id.mainLayout);
        sogGraph = (FredGenericWithTitleAndUnitGraph) view.findViewById(R.id.sogRoute);
        sogGraph.setTitlesAndUnits(getString(R.string.pos_sogLabel), longestLabel, settings.getSpeedLabel(), settings.getSpeedLabel());
        cogGraph = (FredGenericWithTitleAndUnitGraph) view.findViewById(R.id.cogRoute);
        cogGraph.setTitlesAndUnits(getString(R.string.pos_cogLabel), longestLabel, "\u00b0", "0"); // °
        gotoDistanceGraph = (FredGenericWithTitleAndUnitGraph) view.findViewById(R.id.gotoDistanceRoute);
        // The distance unit starts empty; refresh fills it in from settings.
        gotoDistanceGraph.setTitlesAndUnits(getString(R.string.route_distanceToWaypoint), longestLabel, "", "0");
        brgGraph = (FredGenericWithTitleAndUnitGraph) view.findViewById(R.id.brgRoute);
        brgGraph.setTitlesAndUnits(getString(R.string.waypoint_bearing), longestLabel, "\u00b0", "0");
        lateralDistanceGraph = (FredGenericWithTitleAndUnitGraph) view.findViewById(R.id.lateralDistanceRoute);
        lateralDistanceGraph.setTitlesAndUnits(getString(R.string.route_lateralDistance), longestLabel, "m", "m");
        vmcGraph = (FredGenericWithTitleAndUnitGraph) view.findViewById(R.id.vmcRoute);
        vmcGraph.setTitlesAndUnits(getString(R.string.mob_vmc), longestLabel, settings.getSpeedLabel(), settings.getSpeedLabel());

        routeGraph = view.findViewById(R.id.fredRouteGraph);

        backwardButton = view.findViewById(R.id.backwardButton);
        forwardButton = view.findViewById(R.id.forwardButton);
        reverseButton = view.findViewById(R.id.routeReverse);
        routeListButton = view.findViewById(R.id.routeButtonList);
        stopButton = view.findViewById(R.id.routeStopSelected);
        // One listener serves all five buttons by switching on the clicked view's id. Whichever
        // branch ran, the three calls after the switch re-read display values, button visibility
        // and graph texts, so a step, reversal or stop shows without waiting for an outside
        // refresh.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch ( view.getId() ) {
                    case R.id.backwardButton:
                        // false steps the selection backward; the forward button passes true.
                        navigation.moveRouteSelection(false);
                        break;
                    case R.id.forwardButton:
                        navigation.moveRouteSelection(true);
                        break;
                    case R.id.routeReverse:
                        navigation.toggleRouteDirection();
                        break;
                    case R.id.routeButtonList:
                        Intent listIntent = new Intent(getContext(), RouteListActivity.class);
                        // requireActivity throws IllegalStateException if the fragment is no
                        // longer attached to an activity.
                        requireActivity().startActivity(listIntent);
                        break;
                    case R.id.routeStopSelected:
                        // show returns at once, so the route is still active when the code after
                        // the switch runs; the stop happens only in the positive handler.
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.route_stopRoute)
                                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming calls stopActiveRoute and then updates the
                                        // buttons again, because the outer refresh at the end of
                                        // the click already ran while the dialog was showing.
                                        navigation.stopActiveRoute();
                                        updateButtonVisibility();
                                        // Every way out of the dialog (yes, cancel or dismissal)
                                        // ends with setImmersive(true).
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        ImmersiveMode.setImmersive(getActivity(), true);
                                    }
                                })
                                .show();
                        break;
                }
                navigation.updateDisplayValues();
                updateButtonVisibility();
                refresh();
            }
        };
        backwardButton.setOnClickListener(listener);
        forwardButton.setOnClickListener(listener);
        reverseButton.setOnClickListener(listener);
        routeListButton.setOnClickListener(listener);
        stopButton.setOnClickListener(listener);
        routeLayout = view.findViewById(R.id.routeConstraintLayout);
        premiumLayout = view.findViewById(R.id.premiumView);
        // Initial visibility is set before the view is returned, so the controls match the route
        // and premium state on first display.
        updateButtonVisibility();
        AppUtils.applyThemeToViews( getContext(), mainLayout );
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment holds none after detach.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Visibility is derived again before refresh, because the route or premium state can
        // differ from what it was at view creation.
        updateButtonVisibility();
        ImmersiveMode.setImmersive(getActivity(), true);
        refresh();

        // log screen view
        Bundle bundle = new Bundle();
        // The screen is logged under the name RouteFragment.
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "RouteFragment");
        FirebaseAnalytics.getInstance( requireActivity() ).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

}
