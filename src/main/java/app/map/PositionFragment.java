/*
 * Shows the premium subscription screen. It inflates the layout, hands the status text, the two
 * product texts and their buttons to the shared NavigationManager so code there can fill them, and
 * loads an HTML description into a WebView. The connect and delete-account buttons swap visibility
 * depending on whether a user is signed in, and are re-evaluated on refresh and on resume.
 * onResume asks SubscriptionManager for product details only when premium is registered; otherwise
 * it hides the shared progress bar.
 */
package app.map;

import app.ads.ImmersiveMode;
import app.ads.AppUtils;
import app.ads.AssetLoader;
import app.ads.SubscriptionManager;
import app.model.AppSettings;
import app.model.NavigationManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telnodor.sailfreegps.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class PositionFragment extends BaseFragment {
    private Button connectButton;
    private Button deleteButton;
    /**
     * Held only between attach and detach; FragmentListener declares no methods, so it serves only
     * as a type check on the host.
     */
    private FragmentListener listener;
    private NavigationManager state;
    private SubscriptionManager billing;
    private AppSettings settings;
    /**
     * Counts long presses on the status text and wraps back to 0 on the third.
     */
    private int tapCount = 0;

    public PositionFragment() {
        super();
    }

    public static PositionFragment newInstance() {
        return new PositionFragment();
    }

    /**
     * A refresh only re-evaluates the sign-in buttons.
     */
    @Override
    public void refresh() {
        updateButtons();
    }

    /**
     * When signed in (authUser set), delete is shown and connect hidden; when signed out, connect
     * is shown and delete hidden.
     */
    void updateButtons() {
        if (state.authUser != null) {
            connectButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            connectButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
        }
        connectButton.setVisibility((state.authUser != null) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentListener) {
            listener = (FragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained once here and used by the sign-in, delete and product-query paths.
        billing = SubscriptionManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settings = AppSettings.getInstance(getActivity());
        AppUtils.applyLocale(settings.getApplicationLanguage(), getActivity(), false);
        final View layout = inflater.inflate(R.layout.fragment_premium, container, false);

        // These views are stored on the shared state, so they point at this fragment's most
        // recently inflated layout.
        state = NavigationManager.getInstance(getContext());
        final FrameLayout topView = layout.findViewById(R.id.mainLayout);
        state.premiumTextView = (TextView) layout.findViewById(R.id.subscriptionStatus);

        state.nameTextView = (TextView) layout.findViewById(R.id.oneMonthText);
        state.subscribeButton = (Button) layout.findViewById(R.id.oneMonthButton);

        state.valueTextView = (TextView) layout.findViewById(R.id.oneYearText);
        state.restoreButton = (Button) layout.findViewById(R.id.oneYearButton);

        connectButton = layout.findViewById(R.id.connection);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts sign-in through SubscriptionManager, passing a null argument.
                billing.launchSignIn(null);
            }
        });
        deleteButton = layout.findViewById(R.id.delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state.authUser != null) {
                    // The dialog is built only when someone is signed in.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext()).setMessage(R.string.premium_deleteAccountLooseSubscription).setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Order: delete account data, sign out, then rebuild the status text.
                            // onResume is called directly to re-query products and refresh the
                            // buttons, which also logs another screen view.
                            billing.deleteAccountData();
                            billing.signOut(getContext());
                            state.updatePremiumText();
                            onResume();
                            ImmersiveMode.setImmersive(getActivity(), true);
                        }
                    });
                    builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ImmersiveMode.setImmersive(getActivity(), true);
                        }
                    });
                    // A back press or a tap outside cancels the dialog without choosing a button,
                    // so this path also restores immersive mode.
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            ImmersiveMode.setImmersive(getActivity(), true);
                        }
                    });
                    builder.show();
                }
            }
        });

        // Every third long press on the status opens a debug e-mail
        state.premiumTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // For example, the first two long presses do nothing, and the third composes the
                // mail and resets the count.
                tapCount += 1;
                if (tapCount == 3) {
                    tapCount = 0;
                    // Both end times are formatted with %d, so their getters must return integer
                    // types; when no user is signed in, the user field is empty.
                    String debugInfo = String.format(Locale.US, "%s\n\nUser : %s\n\nMonth_tkn : %s\nMonth_end : %d\n\nYear_tkn : %s\nYear_end : %d\n", requireActivity().getResources().getString(R.string.debug_message), ((state.authUser != null) ? state.authUser.getEmail() : ""), settings.getMonthToken(), settings.getMonthEndTime(), settings.getYearToken(), settings.getYearEndTime());
                    Intent sharingIntent = new Intent();
                    // ACTION_SENDTO with a bare mailto: URI limits the chooser to e-mail apps, and
                    // the recipient comes from EXTRA_EMAIL.
                    sharingIntent.setAction(Intent.ACTION_SENDTO);
                    sharingIntent.setData(Uri.parse("mailto:"));
                    sharingIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example"});
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, debugInfo);
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, requireActivity().getResources().getString(R.string.debug_eMailTitle));

                    Intent openInChooser = Intent.createChooser(sharingIntent, requireActivity().getResources().getString(R.string.debug_message));
                    startActivity(openInChooser);
                }
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // The shared progress bar shows while product data loads; onResume or onPause hides it.
        state.progressBar.setVisibility(View.VISIBLE);
        state.updatePremiumText();
        WebView premiumInfo = (WebView) layout.findViewById(R.id.premiumWebView);
        AssetLoader.LoadResult result = AssetLoader.loadAsset(getContext(), R.string.premium_textFile);
        // The asset text is itself the format string: the first argument is the info colour in hex
        // and the second is the premium waypoint limit, so any literal percent sign in the asset
        // must be written as %%.
        result.html = String.format(result.html, settings.getInfoColorHex(), getResources().getInteger(R.integer.maxPremiumWaypoint));

        premiumInfo.setBackgroundColor(settings.getBackColor());
        // No base URL or history URL is given; the formatted HTML is passed with UTF-8 encoding.
        premiumInfo.loadDataWithBaseURL(
                null,
                result.html,
                "text/html; charset=utf-8",
                "UTF-8",
                null
        );

        // Theme colours are applied to the whole view tree under the main layout once it is built.
        AppUtils.applyThemeToViews(getContext(), topView);
        return layout;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the shared progress bar so it does not stay visible after the screen is left.
        state.progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Products are queried only when premium is registered; otherwise nothing will load, so
        // the progress bar is hidden at once.
        if (state.premiumRegistered) {
            billing.queryProductDetails(getContext());
        } else {
            state.progressBar.setVisibility(View.GONE);
        }

        updateButtons();
        // Shows the last premium status string kept in shared state.
        state.premiumTextView.setText(state.premiumStatus);
        ImmersiveMode.setImmersive(getActivity(), true);

        Bundle params = new Bundle();
        // Logged under a fixed screen name on every resume, including the direct call after
        // account deletion.
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "PremiumFragment");
        FirebaseAnalytics.getInstance(requireActivity()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public interface FragmentListener {
    }
}
