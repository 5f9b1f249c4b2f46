/*
 * Drives a man-overboard point kept in NavigationManager. The main button either starts a point
 * or, after confirmation, removes it, and its text tracks three states: start, waiting and stop.
 * When navigation is not running, a start request only sets mobPending, and the next refresh call
 * inserts the waypoint at the current position. refresh also redraws the target info graph and the
 * polar graph. For premium users, double tap shows or hides the MOB button and auto-align switch,
 * while swipes are passed to the host.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.ads.SwipeGestureListener;
import app.model.AppSettings;
import app.model.NavigationManager;
import app.model.Waypoint;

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
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SwitchCompat;

import com.telnodor.sailfreegps.Graph.FredTargetInfoGraph;
import com.telnodor.sailfreegps.Graph.FredTargetPolarGraph;
import com.telnodor.sailfreegps.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Man-overboard screen: starts a MOB point at the current position, shows bearing and distance to
 * it, and lets the position be shared; the host must implement MobListener.
 */
public class MobFragment extends BaseFragment {

    private FrameLayout mainLayout;
    private LinearLayout mobLayout;

    private FredTargetInfoGraph infoGraph;
    private FredTargetPolarGraph polarGraph;
    private Button mobButton;
    private FloatingActionButton shareButton;

    private SwitchCompat autoAlignSwitch;
    private AppSettings settings;
    private NavigationManager prefs = NavigationManager.getInstance(getContext());
    /**
     * Set while a start request made without navigation is waiting; the next refresh with an
     * activity and a view clears it.
     */
    private boolean mobPending = false;
    private MobListener listener;

    public MobFragment() {
        // Required empty public constructor
    }

    /**
     * The MOB button and the auto-align switch both follow prefs.showDistance, which the premium
     * double-tap handler flips.
     */
    private void updateVisibility() {
        this.mobButton.setVisibility(prefs.showDistance ? View.VISIBLE : View.GONE);
        this.autoAlignSwitch.setVisibility(prefs.showDistance ? View.VISIBLE : View.GONE);
    }

    public static MobFragment newInstance() {
        MobFragment fragment = new MobFragment();
        return fragment;
    }

    /**
     * Opens a chooser for apps that accept plain text; the subject joins the app name and the MOB
     * label.
     */
    private void shareText(String textToShare) {
        Intent msg = new Intent();
        msg.setAction(Intent.ACTION_SEND);
        msg.putExtra(Intent.EXTRA_TEXT, textToShare);
        msg.putExtra(Intent.EXTRA_SUBJECT, requireActivity().getResources().getString(R.string.app_name) + " " + requireActivity().getResources().getString(R.string.mob_mobLabel));
        CharSequence sharingString = requireActivity().getResources().getString(R.string.common_shareQuestion);
        msg.putExtra(Intent.EXTRA_TITLE, sharingString);
        msg.setType("text/plain");
        startActivity(Intent.createChooser(msg, null));

    }

    @Override
    public void refresh() {
        // The null checks let refresh be called before onCreateView has looked up the views.
        if (infoGraph != null) {
            infoGraph.invalidate();
        }
        if (polarGraph != null) {
            polarGraph.invalidate();
        }
        // A pending request is completed here: the waypoint is inserted at the current position,
        // the button switches to stop and sharing becomes visible. getActivity() is checked first
        // because requireActivity throws when the fragment is detached.
        if (mobPending && (mobButton != null) && (getActivity() != null)) {
            String buttonText = requireActivity().getResources().getString(R.string.mob_stopMob);
            mobButton.setText(buttonText);
            shareButton.setVisibility(View.VISIBLE);
            insertMobWaypoint(getContext().getResources().getString(R.string.mob_mobLabel));
            mobPending = false;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof MobListener) {
            listener = (MobListener) context;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getActivity());
        AppUtils.applyLocale(settings.getApplicationLanguage(), getActivity(), false);
        View view = inflater.inflate(R.layout.fragment_mob, container, false);
        mainLayout = view.findViewById(R.id.mainLayout);
        mobLayout = view.findViewById(R.id.mobLayout);
        infoGraph = view.findViewById(R.id.fredMobInfoGraph);
        polarGraph = view.findViewById(R.id.fredMobPolarGraph);
        polarGraph.setOptions(R.drawable.keep_lifesaver, false);
        mobButton = view.findViewById(R.id.mobButton);
        autoAlignSwitch = view.findViewById(R.id.mobSwitch);
        shareButton = view.findViewById(R.id.shareMobButton);
        // An active MOB point takes precedence over a waiting request when picking the button
        // text.
        if (prefs.mobPoint.hasLocation()) {
            String buttonText = requireActivity().getResources().getString(R.string.mob_stopMob);
            mobButton.setText(buttonText);
        } else {
            if (mobPending) {
                String buttonText = requireActivity().getResources().getString(R.string.waypoint_waitMob);
                mobButton.setText(buttonText);
            }
        }
        // Sharing is offered only while a MOB point has a location.
        shareButton.setVisibility(prefs.mobPoint.hasLocation() ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.US formats the coordinates with a decimal point whatever the app
                // language. The arguments fill the format in the order name, description, share
                // URL, latitude, longitude.
                String textToShare = String.format(Locale.US, requireActivity().getResources().getString(R.string.mob_SMS_PositionText),
                        prefs.currentPosition.name,
                        prefs.currentPosition.description,
                        prefs.shareUrl,
                        prefs.currentPosition.location.getLatitude(),
                        prefs.currentPosition.location.getLongitude());
                shareText(textToShare);
            }
        });
        mobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When a point is active the press asks to stop it; otherwise it starts a new
                // point.
                if (prefs.mobPoint.hasLocation()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(requireActivity().getResources().getString(R.string.mob_confirmStopMob))
                            .setCancelable(true)
                            .setPositiveButton(requireActivity().getResources().getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    stopMob();
                                    ImmersiveMode.setImmersive(getActivity(), true);
                                }
                            })
                            .setNegativeButton(requireActivity().getResources().getString(R.string.common_no), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    ImmersiveMode.setImmersive(getActivity(), true);
                                }
                            })
                            .create().show();
                    ImmersiveMode.setImmersive(getActivity(), true);
                } else {
                    startMob(getResources().getString(R.string.mob_mobLabel));
                }
            }
        });
        autoAlignSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                polarGraph.setAutoAlignTarget(autoAlignSwitch.isChecked());
            }
        });
        // Applies the switch's current state once, since the listener only fires on later changes.
        this.polarGraph.setAutoAlignTarget(this.autoAlignSwitch.isChecked());
        updateVisibility();

        // Gestures are attached only for premium users, so other users get neither double tap nor
        // swipe paging.
        if (prefs.isPremium()) {
            SwipeGestureListener listener = new SwipeGestureListener(getContext()) {
                @Override
                public void onTapUp() {
                    super.onTapUp();
                }

                @Override
                public void onDoubleTapped() {
                    super.onDoubleTapped();
                    // Flipping the shared flag and calling updateVisibility shows or hides the
                    // button and switch together.
                    prefs.showDistance = !prefs.showDistance;
                    updateVisibility();
                }

                @Override
                public void onLongPressed() {
                    super.onLongPressed();
                }

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return super.onTouch(v, event);
                }

                @Override
                public void onSwipeDown() {
                    super.onSwipeDown();
                }

                @Override
                public void onSwipeLeft() {
                    super.onSwipeLeft();
                    // The host receives page index 2 together with the swipe direction.
                    MobFragment.this.listener.onSwipe(2, true);
                }

                @Override
                public void onSwipeRight() {
                    super.onSwipeRight();
                    MobFragment.this.listener.onSwipe(2, false);
                }

                @Override
                public void onSwipeUp() {
                    super.onSwipeUp();
                }
            };
            polarGraph.setOnTouchListener(listener);
            infoGraph.setOnTouchListener(listener);
        }
        AppUtils.applyThemeToViews(getContext(), mainLayout);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ImmersiveMode.setImmersive(getActivity(), true);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "MobFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * Needs an attached fragment with its view created, since it calls requireActivity and uses
     * the button, share button and graphs set in onCreateView. Both graphs are invalidated after
     * the point is removed.
     */
    public void stopMob() {
        String buttonText = requireActivity().getResources().getString(R.string.mob_startMob);
        this.mobButton.setText(buttonText);
        shareButton.setVisibility(View.GONE);
        prefs.removeMobPoint();
        polarGraph.invalidate();
        infoGraph.invalidate();
    }

    public void startMob(String label) {
        // Ignored when a MOB point is active or already pending, so repeated presses create no
        // duplicate waypoints. Without navigation the waypoint is made later in refresh.
        if (!prefs.mobPoint.hasLocation() && !mobPending) {
            // While navigating, the waypoint is inserted at once; otherwise only the pending flag
            // is set for refresh to finish.
            if (prefs.navigating) {
                this.insertMobWaypoint(label);
            } else {
                mobPending = true;
            }
        }
        if (getActivity() == null) {
            return;
        } // Ne pasfaire le refresh
        // The button shows the wait text while the request is pending and the stop text once a
        // point exists. This also holds when a point already existed before the call.
        if (mobPending) {
            String buttonText = requireActivity().getResources().getString(R.string.waypoint_waitMob);
            mobButton.setText(buttonText);
        } else {
            String buttonText = requireActivity().getResources().getString(R.string.mob_stopMob);
            mobButton.setText(buttonText);
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    public void insertMobWaypoint(String label) {
        // Needs prefs.currentPosition.location to be non-null. The waypoint is built with id 0,
        // which is then replaced by the id returned from insertWaypoint.
        Waypoint mob = new Waypoint(0L, label, new LatLng(prefs.currentPosition.location.getLatitude(), prefs.currentPosition.location.getLongitude()), true, 2, false);
        long idx = prefs.insertWaypoint(mob);
        mob.setId(idx);
    }

    /**
     * The host callback for horizontal swipes passes a page index (2 from this fragment) and
     * whether the swipe went left.
     */
    public interface MobListener {
        void onSwipe(int page, boolean left);
    }

}
