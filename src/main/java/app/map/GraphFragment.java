/*
 * Shows a polar graph and a linear graph drawn from shared NavigationManager state, plus a
 * settings panel with two seek bars, a direct-measure switch and a reset button. The history bar's
 * progress is an index into pointCounts, which gives both graphs the number of points to display.
 * The average bar sets an averaging window of progress plus one. Pinch gestures step the same
 * history index, double tap toggles the settings panel for premium users, and horizontal swipes
 * are passed to the host through GraphListener. Choices made here are written back to
 * NavigationManager fields so they come back when the view is recreated or resumed.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.ads.GestureTouchListener;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telnodor.sailfreegps.Graph.FredLinearGraph;
import com.telnodor.sailfreegps.Graph.FredPolarGraph;
import com.telnodor.sailfreegps.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class GraphFragment extends BaseFragment {
    private GraphListener listener;
    private FrameLayout mainLayout;
    private LinearLayout graphLayout;
    private LinearLayout settingLayout;

    public FredPolarGraph polarGraph;
    public FredLinearGraph linearGraph;
    private TextView averageLabel;
    private TextView historyDepthLabel;
    private SeekBar historyBar;
    private SeekBar averageBar;
    private SwitchCompat directMeasureSwitch;
    private Button resetButton;

    public NavigationManager prefs;

    /**
     * These are the point counts the history bar can select, and the bar's progress and
     * prefs.windowSize are indexes into this array, so they must stay within 0..length-1. With 42
     * entries the bar max is 41; index 0 shows 10 points, index 6 shows 60 and index 41 shows
     * 21600.
     */
    final private int[] pointCounts = {10, 15, 20, 25, 30, 45, 60, 90, 120, 150, 180, 240, 300, 450, 600, 750, 900,
            1200, 1800, 2700, 3600, 3600, 4500, 5400, 6300, 7200, 8100, 9000, 9900, 10800, 11700, 12600, 13500,
            14400, 15300, 16200, 17100, 18000, 18900, 19800, 20700, 21600};

    private AppSettings settings;
    public GraphFragment() {
        // Required empty public constructor
    }

    public static GraphFragment newInstance() {
        return new GraphFragment();
    }
    @Override
    public void refresh() {
        // Both graphs are looked up in the same onCreateView, so a non-null linear graph means the
        // view has been created.
        if (linearGraph != null) {
            polarGraph.invalidate();
            linearGraph.invalidate();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof GraphListener) {
            listener = (GraphListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // onCreate runs before onCreateView, which reads prefs at once; the null check keeps an
        // instance that is already set.
        if(prefs==null)
            prefs = NavigationManager.getInstance(getContext());
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getContext());
        AppUtils.applyLocale(settings.getApplicationLanguage(), getActivity(), false);
        View view = inflater.inflate(R.layout.fragment_graphical, container, false);
        mainLayout = view.findViewById(R.id.mainLayout);
        polarGraph = view.findViewById(R.id.fredPolarGraph);
        linearGraph = view.findViewById(R.id.fredLinearGraph);
        graphLayout = view.findViewById(R.id.graphLayout);
        settingLayout = view.findViewById(R.id.graphicalSettingLayout);
        averageLabel = view.findViewById(R.id.averageNbValueLabel);
        historyDepthLabel = view.findViewById(R.id.historyDeep);
        averageBar = view.findViewById(R.id.averageBar);
        historyBar = view.findViewById(R.id.historyBar);
        directMeasureSwitch = view.findViewById(R.id.displayDirectMesureGraph);
        resetButton = view.findViewById(R.id.resetButton);

        // The average bar is zero-based and the real window is progress + 1, so progress 0 means a
        // window of one value.
        averageBar.setProgress(prefs.initialAverage);

        historyBar.setProgress(prefs.windowSize);
        // The max is the last valid index of pointCounts, so any progress the user picks can index
        // the array.
        historyBar.setMax(this.pointCounts.length - 1);
        // The panel's visibility is restored from the flag that the double-tap handler saves.
        if (prefs.showGraphSettings) {
            settingLayout.setVisibility(View.VISIBLE);
        } else {
            settingLayout.setVisibility(View.GONE);
        }

        AppUtils.applyThemeToViews(getContext(), mainLayout);
        // Pushes the restored average window into prefs before the graphs draw; for example,
        // progress 4 gives a window of 5.
        prefs.setAverageWindow(averageBar.getProgress() + 1);
        this.linearGraph.setTitle(requireActivity().getResources().getString(R.string.pos_sogLabel) + " " + settings.getSpeedLabel());
        this.linearGraph.setLabelSog(requireActivity().getResources().getString(R.string.graph_directMesure));
        this.linearGraph.setLabelAverageSog(requireActivity().getResources().getString(R.string.graph_averageMesure));
        // Both graphs start with the same point count from the restored history index; for
        // example, progress 8 gives 120 points.
        this.linearGraph.setNbPointToDisplay(this.pointCounts[historyBar.getProgress()]);
        this.polarGraph.setTitle(requireActivity().getResources().getString(R.string.pos_cogLabel));
        this.polarGraph.setNbPointToDisplay(this.pointCounts[historyBar.getProgress()]);


        // One gesture listener is shared by both graphs, so a gesture on either graph has the same
        // effect. Its local name shadows the fragment's listener field, which is why the swipe
        // handlers use GraphFragment.this.listener.
        GestureTouchListener listener = new GestureTouchListener(getContext()) {
            @Override
            public void onSingleTap() {
                super.onSingleTap();
            }

            @Override
            public void onDoubleTap() {
                super.onDoubleTap();
                // Non-premium users cannot toggle the panel. The flag on prefs is updated together
                // with the visibility so the choice survives view recreation.
                if (prefs.isPremium()) {
                    if (prefs.showGraphSettings) {
                        settingLayout.setVisibility(View.GONE);
                        prefs.showGraphSettings = false;
                    } else {
                        settingLayout.setVisibility(View.VISIBLE);
                        prefs.showGraphSettings = true;
                    }
                }
            }

            @Override
            public void onSwipeLeft()
            {
                super.onSwipeLeft();
                // The host receives page index 1 together with the swipe direction.
                GraphFragment.this.listener.onSwipe(1, true);
            }

            @Override
            public void onSwipeRight()
            {
                super.onSwipeRight();
                GraphFragment.this.listener.onSwipe(1, false);
            }
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                float change = 0.01f;
                // A pinch must leave the 1% dead band (a factor above 1.01 or below 0.99) to
                // change anything, and each handled event moves the history index by at most one
                // step. Spreading the fingers lengthens the history; for example, index 6 becomes
                // 7 and the graphs go from 60 to 90 points.
                if (factor > (1 + change)) {
                    // The check against the bar keeps windowSize a valid pointCounts index.
                    // setProgress also fires the history bar's listener, which writes the same
                    // index again.
                    if (historyBar.getProgress() < historyBar.getMax()) {
                        prefs.windowSize++;
                        historyBar.setProgress(prefs.windowSize);
                        polarGraph.setNbPointToDisplay(pointCounts[prefs.windowSize]);
                        linearGraph.setNbPointToDisplay(pointCounts[prefs.windowSize]);
                    }
                } else {
                    if (factor < (1 - change)) {
                        // Pinching the fingers together shortens the history one step at a time
                        // and stops at index 0, which shows 10 points.
                        if ((historyBar.getProgress() > 0)) {
                            prefs.windowSize--;
                            historyBar.setProgress(prefs.windowSize);
                            polarGraph.setNbPointToDisplay(pointCounts[prefs.windowSize]);
                            linearGraph.setNbPointToDisplay(pointCounts[prefs.windowSize]);
                        }
                    }
                }
                // Returning true marks the event as handled, so the next scale factor is measured
                // from this event instead of being accumulated.
                return true;
            }
        };
        polarGraph.setOnTouchListener(listener);
        linearGraph.setOnTouchListener(listener);

        averageBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This also runs when the progress is set from code. The window is progress + 1,
                // while initialAverage keeps the raw progress so that onCreateView can restore the
                // bar.
                prefs.setAverageWindowAndRefresh(progress + 1);
                prefs.initialAverage = progress;
                polarGraph.invalidate();
                linearGraph.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        historyBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // windowSize stores the raw index, and the graphs receive the point count that
                // this index selects.
                prefs.windowSize = progress;
                polarGraph.setNbPointToDisplay(pointCounts[progress]);
                linearGraph.setNbPointToDisplay(pointCounts[progress]);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        directMeasureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                linearGraph.setDirectMeasureDisplayed(b);
                polarGraph.setDirectMeasureDisplayed(b);
                // The switch state is kept on the navigation manager, and onResume reads this
                // flag back to restore the switch.
                prefs.directMeasureDisplayed = b;
                polarGraph.invalidate();
                linearGraph.invalidate();
            }
        });
        polarGraph.invalidate();
        linearGraph.invalidate();
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The track is reset only after Yes, and both graphs are then invalidated so they
                // redraw from the new state. Immersive mode is set again after the dialog is shown
                // and after either answer.
                new AlertDialog.Builder(getActivity())
                        .setMessage(requireActivity().getResources().getString(R.string.wantToResetData))
                        .setCancelable(true)
                        .setPositiveButton(requireActivity().getResources().getString(R.string.common_yes), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                prefs.resetTrack();
                                linearGraph.invalidate();
                                polarGraph.invalidate();
                                ImmersiveMode.setImmersive(getActivity(),true);
                            }
                        })
                        .setNegativeButton(requireActivity().getResources().getString(R.string.common_no), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                ImmersiveMode.setImmersive(getActivity(),true);
                            }
                        })
                        .create().show();
                ImmersiveMode.setImmersive(getActivity(),true);
            }
        });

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
        // The saved direct-measure flag goes to both graphs and to the switch. setChecked fires
        // the switch listener when the value changes, which repeats the same writes and
        // invalidates the graphs.
        this.linearGraph.setDirectMeasureDisplayed(prefs.directMeasureDisplayed);
        this.polarGraph.setDirectMeasureDisplayed(prefs.directMeasureDisplayed);
        directMeasureSwitch.setChecked(prefs.directMeasureDisplayed);
        ImmersiveMode.setImmersive(getActivity(), true);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "GraphFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    /**
     * The host callback for horizontal swipes passes a page index (1 from this fragment) and
     * whether the swipe went left.
     */
    public interface GraphListener {
        void onSwipe(int page, boolean left);
    }
}
