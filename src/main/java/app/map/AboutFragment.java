/*
 * Builds the about screen, whose ten help buttons share one listener that opens an intro chosen by
 * the clicked button's tag. Its zoomable WebView shows an HTML asset whose format placeholders are
 * filled from app settings and navigation state. onAttach requires the host to implement
 * AboutListener, and onResume switches to immersive mode and logs a screen-view analytics event.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.ads.AssetLoader;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.telnodor.sailfreegps.R;
import com.telnodor.sailfreegps.Util.AppIntroUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AboutFragment extends BaseFragment {
    private AboutListener listener;
    /**
     * Every help button below uses this one listener, and the tag of the clicked view selects the
     * intro. Each registered button therefore needs a non-null tag, or toString throws a
     * NullPointerException.
     */
    private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppIntroUtil.showIntro(getContext(), v.getTag().toString());
        }
    };

    AppSettings settings;
    NavigationManager state;
    private LinearLayout helpButtonLayout;

    public AboutFragment() {
        // Required empty public constructor
    }

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }
    @Override
    public void refresh() {

    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement AboutListener; any other host makes attaching fail with
        // a RuntimeException.
        if (context instanceof AboutListener) {
            listener = (AboutListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getActivity());
        // The locale is applied before inflating, so the layout and the getString calls below
        // resolve in the configured application language.
        AppUtils.applyLocale(settings.getApplicationLanguage(), getActivity(), false);
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        state = NavigationManager.getInstance(getContext());
        LinearLayout mainLayout = view.findViewById(R.id.about_linearLayout);
        helpButtonLayout= view.findViewById(R.id.aboutHelpButtonLinearLayout);
        view.findViewById(R.id.button00).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button0).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button1).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button2).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button3).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button4).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button5).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button6).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button7).setOnClickListener(buttonClickListener);
        view.findViewById(R.id.button8).setOnClickListener(buttonClickListener);

        WebView mWebView = view.findViewById(R.id.aboutWebView);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);

        AssetLoader.LoadResult result = AssetLoader.loadAsset(getContext(), R.string.about_textFile);
        // The asset is a format string whose placeholders receive, in order, the about info, the
        // translate text and the channel URL. The translate text is an empty string when
        // showTranslateText is false. An asset with more than three argument placeholders makes
        // String.format throw.
        result.html = String.format(result.html, settings.getAboutInfo(), state.showTranslateText?getResources().getString(R.string.about_translateText):"", state.channelUrl);

        mWebView.setBackgroundColor(settings.getBackColor());
        // The HTML is rendered straight from the string with a null base URL and UTF-8 encoding,
        // so nothing is fetched to build the page.
        mWebView.loadDataWithBaseURL(null, result.html, "text/html; charset=utf-8", "UTF-8", null);


        // The theme is applied from the root linear layout after every child view has been looked
        // up and configured.
        AppUtils.applyThemeToViews(getContext(), mainLayout);
        return view;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the activity it was attached to.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        ImmersiveMode.setImmersive(getActivity(), true);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "AboutFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    public interface AboutListener {
    }
}
