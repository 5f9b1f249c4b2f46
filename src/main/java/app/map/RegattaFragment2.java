/*
 * Shows one or two large readouts of navigation values, each picked by the user from eight choices
 * and saved in the app settings. onCreateView fetches the settings and navigation singletons,
 * wires a one-or-two toggle and a choice dialog shared by both readouts, and sets the initial
 * visibility. onResume and every accepted choice call refresh, which runs bindGraph on both graphs
 * to push titles, units and the live texts from the navigation store. The host activity must
 * implement PositionFragment.FragmentListener.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.telnodor.sailfreegps.Graph.FredGenericWithTitleAndUnitGraph;
import com.telnodor.sailfreegps.R;
import com.google.firebase.analytics.FirebaseAnalytics;

public class RegattaFragment2 extends BaseFragment {

    /**
     * Navigation singleton supplying the display texts; it is assigned in onCreateView, so refresh
     * and bindGraph need that to have run first.
     */
    NavigationManager store;
    AppSettings settings;

    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private PositionFragment.FragmentListener listener;
    FredGenericWithTitleAndUnitGraph graph1;
    FredGenericWithTitleAndUnitGraph graph2;
    /**
     * Container of the second readout; the one-or-two toggle switches its visibility, not
     * graph2's.
     */
    FrameLayout zoom2Layout;
    public RegattaFragment2() {
        // Required empty public constructor
    }

    /**
     * Builds the fragment with no arguments bundle; its state comes from the settings and
     * navigation singletons.
     */
    public static RegattaFragment2 newInstance() {
        RegattaFragment2 fragment = new RegattaFragment2();
        return fragment;
    }

    @Override
    public void refresh() {
        // Rebinds both readouts even when the second is hidden, so it is already current when the
        // toggle shows it.
        bindGraph(graph1, settings.getZoomChoice1());
        bindGraph(graph2, settings.getZoomChoice2());
    }

    public void updateVisibility() {
        // Only a stored count of exactly 2 shows the second readout; 1 or any other value hides
        // it.
        zoom2Layout.setVisibility(settings.getNumberOfValuesInZoom() == 2 ? View.VISIBLE : View.GONE);


    }
    /**
     * Fills one readout for the given choice: titles and units through setTitlesAndUnits, and the
     * current value with its placeholder through setTexts. Destination-based choices build their
     * title from the label string, then "->", then the destination name, or "???" when the
     * destination has no location. A choice not covered by the switch leaves the readout as it
     * was.
     */
    void bindGraph(FredGenericWithTitleAndUnitGraph graph, AppSettings.ZoomChoice choice) {
        switch (choice) {
            case SOG:
                graph.setTitlesAndUnits(getContext().getResources().getString(R.string.pos_sogLabel),
                        getContext().getResources().getString(R.string.pos_sogLabel),
                        settings.getSpeedLabel(), settings.getSpeedLabel());
                graph.setTexts(store.speedDisplay.value, store.speedDisplay.placeholder);
                break;
            case COG:
                graph.setTitlesAndUnits(getContext().getResources().getString(R.string.pos_cogLabel),
                        getContext().getResources().getString(R.string.pos_cogLabel),
                        "°", "0");

                // Course comes as a plain text with a fixed 999 placeholder, not as a
                // value/placeholder pair like speed.
                graph.setTexts(store.courseText, "999");
                break;
            case VMC:
                String label = getContext().getResources().getString(R.string.mob_vmc) + "->" + (store.destination.hasLocation() ? (store.destination.getName()) : "???");

                graph.setTexts(store.vmcDisplay.value, store.vmcDisplay.placeholder);
                graph.setTitlesAndUnits(label, label, settings.getSpeedLabel(), settings.getSpeedLabel());
                break;
            case ETA:

                String label2 = getContext().getResources().getString(R.string.mob_eta) + "->" + (store.destination.hasLocation() ? (store.destination.getName()) : "???");
                graph.setTexts(store.etaDisplay.value, store.etaDisplay.placeholder);
                // ETA is given an empty unit string.
                graph.setTitlesAndUnits(label2, label2, "", "0");
                break;

            case BRG:
                String label3 = getContext().getResources().getString(R.string.waypoint_bearing) + "->" + (store.destination.hasLocation() ? store.destination.getName() : "???");
                graph.setTexts(store.bearingText, "999°");
                graph.setTitlesAndUnits(label3, label3, "°", "0");
                break;
            case TRN:
                String label4 = getContext().getResources().getString(R.string.waypoint_turnDefinition) + "->" + (store.destination.hasLocation() ? store.destination.getName() : "???");
                graph.setTexts(store.relativeBearingText, "999°");
                graph.setTitlesAndUnits(label4, label4, "°", "0");
                break;
            case VMC_REGATTA:
                // The regatta variant inserts the regatta title in parentheses between the VMC
                // label and the arrow.
                String label5 = getContext().getResources().getString(R.string.mob_vmc) + "(" + getContext().getResources().getString(R.string.title_regatta) + ")->" + (store.destination.hasLocation() ? (store.destination.getName()) : "???");
                graph.setTexts(store.vmcRegattaDisplay.value, store.vmcRegattaDisplay.placeholder);
                graph.setTitlesAndUnits(label5, label5, settings.getSpeedLabel(), settings.getSpeedLabel());
                break;
            case ETA_REGATTA:
                String label6 = getContext().getResources().getString(R.string.mob_eta) + "(" + getContext().getResources().getString(R.string.title_regatta) + ")->" + (store.destination.hasLocation() ? store.destination.getName() : "???");
                graph.setTexts(store.etaRegattaDisplay.value, store.etaRegattaDisplay.placeholder);
                graph.setTitlesAndUnits(label6, label6, "", "0");
                break;
        }

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener fails at once with a
        // RuntimeException.
        if (context instanceof PositionFragment.FragmentListener) {
            listener = (PositionFragment.FragmentListener) context;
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
        // Settings and store are fetched here rather than in onCreate, and every other method that
        // reads them relies on this having run.
        settings = AppSettings.getInstance(getActivity());
        AppUtils.applyLocale(settings.getApplicationLanguage(), getActivity(), false);

        View view =  inflater.inflate(R.layout.fragment_zoom, container, false);
        store = NavigationManager.getInstance(getContext());
        graph1 = view.findViewById(R.id.zoom1);
        graph2 = view.findViewById(R.id.zoom2);
        zoom2Layout = view.findViewById(R.id.zoom2layout);
        // Flips the stored count: 1 becomes 2, and any other value becomes 1, then visibility is
        // reapplied.
        view.findViewById(R.id.oneOrTwo).setOnClickListener(v-> {
            if (settings.getNumberOfValuesInZoom() == 1) {
                settings.setNumberOfValuesInZoom(2);
            } else
                settings.setNumberOfValuesInZoom(1);
            updateVisibility();
        });
        // One listener serves both choice buttons; the clicked view's id decides whether the first
        // or second setting is read and written.
        final View.OnClickListener choiceListener = new View.OnClickListener(){

            @Override
            public void onClick(final View clickedView) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.zoom_chooseElemToDisplay);
                // The eight labels must stay in the same order as AppSettings.ZoomChoice, because
                // the current choice's ordinal picks the checked row and the tapped row index is
                // turned back into a choice with values()[which].
                builder.setSingleChoiceItems(  new String[]{
                                getContext().getResources().getString(R.string.pos_sogLabel),
                                getContext().getResources().getString(R.string.pos_cogLabel),
                                getContext().getResources().getString(R.string.mob_vmc),
                                getContext().getResources().getString(R.string.mob_eta),
                                getContext().getResources().getString(R.string.waypoint_bearing),
                                getContext().getResources().getString(R.string.waypoint_turnDefinition),
                                getContext().getResources().getString(R.string.mob_vmc) + "(" + getContext().getResources().getString(R.string.title_regatta) + ")",
                                getContext().getResources().getString(R.string.mob_eta) + "(" + getContext().getResources().getString(R.string.title_regatta) + ")",
                        },
                        ( clickedView.getId() == R.id.choiceOne ? settings.getZoomChoice1() : settings.getZoomChoice2()).ordinal(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, int which) {

                                // Rows 5 and above (turn, regatta VMC and regatta ETA) need
                                // premium; without it the list's new check is undone and the saved
                                // choice re-checked, so the dialog stays open and the settings
                                // stay unchanged.
                                if (!store.isPremium() && which >= 5) {
                                    Toast.makeText(RegattaFragment2.this.getActivity(), R.string.common_availableInPremium, Toast.LENGTH_LONG).show();
                                    AlertDialog alert = (AlertDialog) dialog;
                                    alert.getListView().setItemChecked(which, false);
                                    alert.getListView().setItemChecked(( clickedView.getId() == R.id.choiceOne ? settings.getZoomChoice1() : settings.getZoomChoice2()).ordinal(),true);
                                    return;
                                }
                                if (clickedView.getId() == R.id.choiceOne)
                                    settings.setZoomChoice1(AppSettings.ZoomChoice.values()[which]);
                                else
                                    settings.setZoomChoice2(AppSettings.ZoomChoice.values()[which]);
                                // The new choice is saved first, so refresh binds it before the
                                // dialog closes.
                                refresh();
                                dialog.dismiss();
                            }

                        }
                );
                builder.setCancelable(true);
                // Cancel, or tapping outside since the dialog is cancelable, closes it without
                // touching the settings.
                builder.setNegativeButton(R.string.common_cancel, null);

                AlertDialog alert = builder.create();

                alert.show();
            }
        };
        view.findViewById(R.id.choiceOne).setOnClickListener(choiceListener);
        view.findViewById(R.id.choiceTwo).setOnClickListener(choiceListener);
        // Applies the saved one-or-two count before the view is returned.
        updateVisibility();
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
        // Each resume re-enters immersive mode, rebinds both readouts from the current store
        // values and logs a screen_view analytics event named ZoomFragment.
        ImmersiveMode.setImmersive(getActivity(), true);
        refresh();
        Bundle bundle = new Bundle();
        bundle.putString(
                FirebaseAnalytics.Param.SCREEN_NAME,"ZoomFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(
                "screen_view",bundle);
    }
}
