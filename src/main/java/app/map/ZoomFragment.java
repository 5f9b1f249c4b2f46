/*
 * Waypoint screen that shows the current go-to waypoint on a target info graph and a polar graph.
 * It adds a button to stop the go-to, a waypoint list button, an import button and an auto-align
 * switch for the polar graph. onCreate fetches the shared NavigationManager, onCreateView wires
 * the views and handlers, and onResume syncs the display mode and the go-to button again. The
 * static accessors let the anonymous handlers reach private fields through ZoomFragment.this.
 * Gestures on both graphs toggle premium display flags in the manager or pass horizontal swipes to
 * the host through OnWaypointActionListener.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.ads.SwipeGestureListener;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.telnodor.sailfreegps.Graph.FredTargetInfoGraph;
import com.telnodor.sailfreegps.Graph.FredTargetPolarGraph;
import com.telnodor.sailfreegps.InfoActivity;
import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.WaypointManagement.WaypointListActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

public class ZoomFragment extends BaseFragment {
    private LinearLayout mainLayout;
    private LinearLayout departureLayout;
    private LinearLayout waypointSettingLayout;
    private FredTargetInfoGraph targetInfoGraph;
    private FredTargetPolarGraph targetPolarGraph;
    private Button goToButton;
    private Button listButton;
    private ImageButton importButton;
    private SwitchCompat autoAlignSwitch;
    private NavigationManager navigation;
    private AppSettings settings;
    /**
     * Host callback for swipes, taken from the context in onAttach.
     */
    private OnWaypointActionListener listener;

    /**
     * The anonymous listeners below call these static accessors with ZoomFragment.this to read the
     * private fields.
     */
    static FredTargetInfoGraph getTargetInfoGraph(ZoomFragment fragment) {
        return fragment.targetInfoGraph;
    }

    static FredTargetPolarGraph getTargetPolarGraph(ZoomFragment fragment) {
        return fragment.targetPolarGraph;
    }

    static NavigationManager getNavigation(ZoomFragment fragment) {
        return fragment.navigation;
    }

    static OnWaypointActionListener getListener(ZoomFragment fragment) {
        return fragment.listener;
    }

    static SwitchCompat getAutoAlignSwitch(ZoomFragment fragment) {
        return fragment.autoAlignSwitch;
    }

    /**
     * Applies the showCourse-driven visibility of the settings layout again; the polar graph's
     * double tap uses it.
     */
    static void refreshSettingVisibility(ZoomFragment fragment) {
        fragment.applySettingVisibility();
    }

    public static ZoomFragment newInstance() {
        return new ZoomFragment();
    }

    /**
     * Redraws both graphs. The null check covers calls made before onCreateView has assigned the
     * graphs; only the info graph is checked, since both are assigned one after the other.
     */
    @Override
    public void refresh() {
        if ( targetInfoGraph != null ) {
            targetInfoGraph.invalidate();
            targetPolarGraph.invalidate();
        }
    }

    /**
     * The host must implement OnWaypointActionListener, or attaching throws a RuntimeException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnWaypointActionListener) {
            listener = (OnWaypointActionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Fetches the NavigationManager once; onCreate runs before onCreateView, which reads
     * navigation.navigating and gotoWaypoint right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( navigation == null ) {
            navigation = NavigationManager.getInstance(getContext());
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initialize app settings
        settings = AppSettings.getInstance( getActivity() );
        String languageCode = settings.getApplicationLanguage();
        AppUtils.applyLocale( languageCode, getActivity(), false );
        View view = inflater.inflate(R.layout.fragment_waypoint, container, false);
        mainLayout = view.findViewById(R.id.mainLayout);
        departureLayout = view.findViewById(R.id.departureWaypointLayoutLeft);
        waypointSettingLayout = view.findViewById(R.id.waypointSetting);
        targetInfoGraph = view.findViewById(R.id.fredWaypointInfoGraph);
        targetPolarGraph = view.findViewById(R.id.fredWaypointPolarGraph);
        // Both graphs are set up for waypoint mode, and the polar graph uses the waypoint_location
        // marker.
        targetInfoGraph.setIsWaypoint(true);
        targetPolarGraph.setOptions(R.drawable.waypoint_location, true);
        goToButton = view.findViewById(R.id.waypointEndGoTo);
        listButton = view.findViewById(R.id.waypointButtonList);
        autoAlignSwitch = view.findViewById(R.id.waypointSwitch);
        importButton = view.findViewById(R.id.daldeTor);

        // Redraws at once while navigating instead of waiting for the host's next refresh.
        if ( navigation.navigating ) {
            refresh();
        }
        // The stop button appears only while a go-to waypoint is selected; onResume computes this
        // again.
        if ( navigation.gotoWaypoint.isSelected() ) {
            goToButton.setVisibility(View.VISIBLE);
        } else {
            goToButton.setVisibility(View.GONE);
        }
        goToButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The selection is checked again at click time, so a click after the waypoint was
                // cleared does nothing.
                if ( getNavigation(ZoomFragment.this).gotoWaypoint.isSelected() ) {
                    // check whether active route
                    if ( getNavigation(ZoomFragment.this).activeRoute.hasId() ) {
                        Toast.makeText(view.getContext(), R.string.route_stopRouteFirst, Toast.LENGTH_LONG ).show();
                        return;
                    };
                    new AlertDialog.Builder(getActivity())
                            .setMessage(requireActivity().getResources().getString(R.string.waypoint_confirmStopWaypoint))
                            .setCancelable(true)
                            .setPositiveButton( requireActivity().getResources().getString(R.string.common_yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Yes clears the waypoint through clearWaypoint, which
                                            // also hides this button.
                                            clearWaypoint();
                                            ImmersiveMode.setImmersive(getActivity(), true);
                                        }
                                    })
                            .setNegativeButton( requireActivity().getResources().getString(R.string.common_no),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ImmersiveMode.setImmersive(getActivity(), true);
                                        }
                                    })
                            .create()
                            .show();
                    // Runs right after show while the dialog is still open; each dialog button
                    // calls it again when the dialog closes.
                    ImmersiveMode.setImmersive(getActivity(), true);
                }
            }
        });

        listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WaypointListActivity.class );
                requireActivity().startActivity(intent);
            }
        });

        autoAlignSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean enabled) {
                // Reads the switch state rather than the enabled argument; both hold the new
                // checked value.
                getTargetPolarGraph(ZoomFragment.this).setAutoAlignTarget( getAutoAlignSwitch(ZoomFragment.this).isChecked() );
            }
        });

        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setMessage(R.string.daldeTor_selectFile)
                        .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK opens a system picker for a file of any MIME type through the
                                // host's daldeTorLauncher. The cast requires the host activity to
                                // be an InfoActivity; any other host throws ClassCastException.
                                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                intent.setType("*/*");
                                ((InfoActivity) requireActivity()).daldeTorLauncher.launch(intent);
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ImmersiveMode.setImmersive(getActivity(), true);
                            }
                        })
                        .show();
            }
        });


        // The change listener fires only on later toggles, so the polar graph is synced once here
        // with the switch's current state.
        targetPolarGraph.setAutoAlignTarget(autoAlignSwitch.isChecked());
        // The settings layout starts visible or hidden from navigation.showCourse.
        applySettingVisibility();
        // Info graph gestures: double tap toggles ETA (premium), long press opens the waypoint
        // list (premium), and horizontal swipes go to the host through onSwipe.
        SwipeGestureListener infoGraphListener = new SwipeGestureListener(getContext()) {
            @Override
            public void onTapUp() {
                // do nothing
                super.onTapUp();
            }

            // Premium only: flips showEta (false to true, for example), has the manager recompute
            // its display mode, then redraws both graphs so the change shows at once.
            @Override
            public void onDoubleTapped() {
                super.onDoubleTapped();
                // toggle ETA display
                if ( getNavigation(ZoomFragment.this).isPremium() ) {
                    getNavigation(ZoomFragment.this).showEta = !getNavigation(ZoomFragment.this).showEta;
                    getNavigation(ZoomFragment.this).updateDisplayMode();
                    getTargetInfoGraph(ZoomFragment.this).invalidate();
                    getTargetPolarGraph(ZoomFragment.this).invalidate();
                }
            }

            // Premium only: opens the waypoint list; for other users a long press does nothing.
            @Override
            public void onLongPressed() {
                super.onLongPressed();
                if (getNavigation(ZoomFragment.this).isPremium() ) {
                    // open waypoint list
                    Intent intent = new Intent(getContext(), WaypointListActivity.class);
                    requireActivity().startActivity(intent);
                }
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
            }

            // A left swipe sends page 5 with left = true to the host, and a right swipe sends page
            // 5 with left = false.
            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                getListener(ZoomFragment.this).onSwipe(5, true);
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                getListener(ZoomFragment.this).onSwipe(5, false);
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }
        };
        targetInfoGraph.setOnTouchListener(infoGraphListener);

        // Handles swipes the same way as the info graph, but here a double tap toggles course
        // display and a long press does nothing.
        SwipeGestureListener polarGraphListener = new SwipeGestureListener(getContext()) {
            @Override
            public void onTapUp() {
                // do nothing
                super.onTapUp();
            }

            // Premium only: flips showCourse and applies it, so the settings layout appears when
            // the flag turns true and hides when it turns false.
            @Override
            public void onDoubleTapped() {
                super.onDoubleTapped();
                // only available to premium users
                if ( getNavigation(ZoomFragment.this).isPremium() ) {
                    getNavigation(ZoomFragment.this).showCourse = !getNavigation(ZoomFragment.this).showCourse;
                    refreshSettingVisibility(ZoomFragment.this);
                }
            }

            @Override
            public void onLongPressed() {
                super.onLongPressed();
                // do nothing
            }

            @Override
            public void onSwipeDown() {
                super.onSwipeDown();
            }

            @Override
            public void onSwipeLeft() {
                super.onSwipeLeft();
                getListener(ZoomFragment.this).onSwipe(5, true);
            }

            @Override
            public void onSwipeRight() {
                super.onSwipeRight();
                getListener(ZoomFragment.this).onSwipe(5, false);
            }

            @Override
            public void onSwipeUp() {
                super.onSwipeUp();
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return super.onTouch(v, event);
            }
        };
        targetPolarGraph.setOnTouchListener(polarGraphListener);
        AppUtils.applyThemeToViews( getContext(), mainLayout );
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach getListener returns null, and the swipe handlers call onSwipe on it.
        listener = null;
    }

    /**
     * Each resume turns immersive mode back on, logs the screen as WaypointFragment, refreshes the
     * display mode and computes the go-to button from the current selection. The button's
     * visibility is therefore not fixed at view creation.
     */
    @Override
    public void onResume() {
        super.onResume();
        ImmersiveMode.setImmersive(getActivity(), true);
        // log screen view
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "WaypointFragment");
        FirebaseAnalytics.getInstance( requireActivity() ).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
        navigation.updateDisplayMode();
        goToButton.setVisibility( navigation.gotoWaypoint.isSelected() ? View.VISIBLE : View.GONE );

    }

    /**
     * Ends the current go-to. The waypoint is deselected, written to the database and has its role
     * cleared before clear empties the object, so both calls get the waypoint's data with selected
     * already false. Both graphs are then redrawn without it. The view must already be created,
     * since goToButton and the graphs are used.
     */
    public void clearWaypoint() {
        goToButton.setVisibility(View.GONE);
        navigation.gotoWaypoint.setSelected(false );
        navigation.updateWaypointInDb( navigation.gotoWaypoint );
        navigation.clearWaypointRole( navigation.gotoWaypoint );
        navigation.gotoWaypoint.clear();
        targetPolarGraph.invalidate();
        targetInfoGraph.invalidate();
    }

    /**
     * The settings layout follows navigation.showCourse: visible when true, gone when false.
     */
    private void applySettingVisibility() {
        waypointSettingLayout.setVisibility(navigation.showCourse ? View.VISIBLE : View.GONE);
    }

    /**
     * Implemented by the host activity. onSwipe receives the page and whether the swipe went left.
     */
    public interface OnWaypointActionListener {
        void onSwipe( int page, boolean left );
    }
}
