/*
 * Runs the premium page in Robolectric from the app's start, with Play billing, Firebase Auth and
 * Firestore driven through their ForTest hooks and the platform Credential Manager shadowed.
 * Purchases flow from the buy buttons through BillingClient.finishBillingFlowForTest into
 * AppSettings end times, NavigationManager's premium flag and the user's Firestore document, which
 * the tests read back. The tests also check that sign-in failure, account deletion and the status
 * long-press behave as the page promises. NavigationManager and AppSettings are read as singletons
 * through getInstance(null), so each assertion sees the state the page left behind.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.telnodor.sailfreegps.AppRun;
import com.telnodor.sailfreegps.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import app.model.AppSettings;
import app.model.NavigationManager;

@RunWith(RobolectricTestRunner.class)
public class PremiumPageTest {
    /**
     * Product ids the tests offer and buy; MONTH and YEAR select which end time (month or year) a
     * purchase sets in AppSettings.
     */
    static final String MONTH = "com.example.sailfreegps.month";
    static final String YEAR = "com.example.sailfreegps.year";
    /**
     * The e-mail both signed in through FirebaseAuth and matched against the EMAIL field of the
     * subscription collection.
     */
    static final String USER = "skipper@example.org";

    /** Starts the app with a user already signed in on the phone, as Firebase keeps it across starts. */
    static AppRun startSignedIn() {
        // The callback is registered on the Application, so it fires for whichever activity
        // AppRun.start creates.
        Application app = RuntimeEnvironment.getApplication();
        Application.ActivityLifecycleCallbacks signIn = new Application.ActivityLifecycleCallbacks() {
            // Signing in before onCreate means the page already finds a current user when it first
            // builds its views, as after a restart.
            @Override public void onActivityPreCreated(Activity activity, Bundle state) { FirebaseAuth.signInForTest(USER); }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        };
        app.registerActivityLifecycleCallbacks(signIn);
        try {
            return AppRun.start();
        } finally {
            // Unregistered in finally, even if start throws, so activities started later in the
            // test are not signed in again behind its back.
            app.unregisterActivityLifecycleCallbacks(signIn);
        }
    }

    /** Play offers the month and the year subscriptions. */
    static void offerSubscriptions() {
        // Both products get the same price, 2.99 € given as 2_990_000 micros, so the page shows
        // 2.99 € on both rows.
        for (String product : new String[]{MONTH, YEAR}) {
            BillingClient.addProductForTest(new ProductDetails(product, "subs", product + ".offer",
                    new ProductDetails.PricingPhase("2.99 €", 2_990_000)));
        }
    }

    /** The user taps a buy button of the premium page on screen and Play completes the flow. */
    static void buy(AppRun run, String product, int button, long purchaseTime) {
        // The click starts the billing flow; finishBillingFlowForTest then delivers Play's answer
        // to the app's purchases listener.
        run.activity.findViewById(button).performClick();
        BillingClient.finishBillingFlowForTest(BillingClient.BillingResponseCode.OK,
                new Purchase(product, product + ".token", purchaseTime, Purchase.PurchaseState.PURCHASED));
        // Runs the main looper so the purchase handling, its dialog and the Firestore write are
        // done before the caller checks them.
        AppRun.idle();
    }

    /** The fields of the user's Firestore document, null when there is none. */
    private static Map<String, Object> cloudDocument() {
        // Looks up by the EMAIL field rather than by document id, so any document holding the
        // user's address counts.
        for (QueryDocumentSnapshot document : FirebaseFirestore.getInstance().collection("subscription")
                .whereEqualTo("EMAIL", USER).get().getResult()) {
            // Only the first match is returned.
            return document.getData();
        }
        // No matching document, as after the account was deleted.
        return null;
    }

    /**
     * Picks list entry item in the dialog opened by the zoom page's first choice button; in the
     * premium test entry 5 is refused without premium and then sets TRN.
     */
    private static void chooseOnZoomPage(AppRun run, int item) {
        run.openPage(R.id.nav_zoom);
        run.activity.findViewById(R.id.choiceOne).performClick();
        // Lets the choice dialog show before the latest dialog is fetched and its entry clicked.
        AppRun.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        AppRun.idle();
    }

    /** The phone has no account to sign in with: the platform's Credential Manager answers so. */
    @Implements(android.credentials.CredentialManager.class)
    public static class NoAccount {
        /**
         * Answers every credential request with TYPE_NO_CREDENTIAL through the caller's executor
         * and callback, as a phone without an account would.
         */
        @Implementation
        protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
            executor.execute(() -> callback.onError(new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL)));
        }
    }

    @Test
    @Config(shadows = NoAccount.class)
    public void thePremiumPageListsNoProductBuysNothingByItselfAndSignInFails() {
        // Started without startSignedIn, so no user is signed in and the sign-in button is on
        // screen.
        AppRun run = AppRun.start();
        run.openPage(R.id.nav_premium);
        String screen = run.screen();
        // With no product offered the rows show bare titles, without the " - price" suffix seen
        // once products exist.
        assertTrue(screen, screen.contains("\n1 month\nSubscribe\n1 year\nSubscribe\nSign in"));
        WebView info = run.activity.findViewById(R.id.premiumWebView);
        assertTrue(shadowOf(info).getLastLoadDataWithBaseURL().data.contains("up to 1000 waypoints"));

        // Buy taps with no ProductDetails loaded must start nothing; the assertions below find no
        // premium state.
        run.activity.findViewById(R.id.oneMonthButton).performClick();
        run.activity.findViewById(R.id.oneYearButton).performClick();
        run.activity.findViewById(R.id.connection).performClick();
        AppRun.idle();
        // The NoAccount shadow makes the sign-in attempt end in this toast.
        assertEquals("Connection failed", ShadowToast.getTextOfLatestToast());
        NavigationManager state = NavigationManager.getInstance(null);
        assertNull(state.authUser);
        assertFalse(state.isPremium());
        // The progress bar is hidden again after the failed sign-in.
        assertEquals(View.GONE, run.activity.findViewById(R.id.infoProgressBar).getVisibility());
    }

    @Test
    public void aPurchaseGivenByPlayIsAcknowledgedAndUnlocksTheZoomPagesPremiumChoices() {
        AppRun run = startSignedIn();
        AppSettings settings = AppSettings.getInstance(null);
        // Before any purchase entry 5 is refused with a toast and the first zoom choice keeps its
        // SOG value.
        chooseOnZoomPage(run, 5);
        assertEquals("Available in the premium version", ShadowToast.getTextOfLatestToast());
        assertEquals(AppSettings.ZoomChoice.SOG, settings.getZoomChoice1());

        offerSubscriptions();
        run.openPage(R.id.nav_premium);
        // Prices appear only once Play has answered with the product details.
        assertTrue(run.screen().contains("\n1 month - 2.99 €\nSubscribe\n1 year - 2.99 €\n"));
        run.activity.findViewById(R.id.oneMonthButton).performClick();
        AppRun.idle();
        // The click alone only opens the Play flow; premium waits for Play's purchase.
        assertFalse(NavigationManager.getInstance(null).isPremium());
        // Play reports a PURCHASED month subscription with token month-token, bought now.
        BillingClient.finishBillingFlowForTest(BillingClient.BillingResponseCode.OK,
                new Purchase(MONTH, "month-token", System.currentTimeMillis(), Purchase.PurchaseState.PURCHASED));
        AppRun.idle();
        AlertDialog thanks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thank you! Your subscription is active.", shadowOf(thanks).getMessage().toString());
        // tapOk presses OK on the thank-you dialog and returns true only when there was one to
        // press.
        assertTrue(AppRun.tapOk());
        assertTrue(NavigationManager.getInstance(null).isPremium());
        // Once premium, the month row shows a ": " status suffix.
        assertTrue(run.screen().contains("\n1 month : "));
        // The purchase token is stored under M_TKN in the user's Firestore document.
        assertEquals("month-token", cloudDocument().get("M_TKN"));

        chooseOnZoomPage(run, 5);
        // With premium, the same entry 5 is accepted and sets TRN.
        assertEquals(AppSettings.ZoomChoice.TRN, settings.getZoomChoice1());
    }

    @Test
    public void deleteAccountRemovesTheSignedInUsersDocumentAndSignsOut() {
        AppRun run = startSignedIn();
        // Merges into the document whose id is the user's e-mail, with the EMAIL field that
        // cloudDocument queries on.
        FirebaseFirestore.getInstance().collection("subscription").document(USER)
                .set(Map.of("EMAIL", USER, "M_TKN", "old-token"), com.google.firebase.firestore.SetOptions.merge());
        run.openPage(R.id.nav_premium);
        // The sign-in button is hidden while a user is signed in.
        assertEquals(View.GONE, run.activity.findViewById(R.id.connection).getVisibility());

        // Delete asks for confirmation; nothing is removed until OK is tapped below.
        run.activity.findViewById(R.id.delete).performClick();
        AppRun.idle();
        assertTrue(AppRun.tapOk());
        assertNull(cloudDocument());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(NavigationManager.getInstance(null).authUser);
        // After sign-out the page swaps back: sign-in shown, delete hidden.
        assertEquals(View.VISIBLE, run.activity.findViewById(R.id.connection).getVisibility());
        assertEquals(View.GONE, run.activity.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void everyThirdLongPressOnTheStatusMailsTheDebugInformation() {
        AppRun run = startSignedIn();
        offerSubscriptions();
        run.openPage(R.id.nav_premium);
        // A year purchase makes the year token and end time appear in the debug text checked
        // below.
        buy(run, YEAR, R.id.oneYearButton, System.currentTimeMillis());
        AppRun.tapOk();
        // Drains every activity started so far, so the null check below sees only starts caused by
        // the long presses.
        while (shadowOf(run.activity).getNextStartedActivity() != null) { }
        View status = run.activity.findViewById(R.id.subscriptionStatus);
        status.performLongClick();
        status.performLongClick();
        // The first two long presses start nothing.
        assertNull(shadowOf(run.activity).getNextStartedActivity());
        status.performLongClick();
        // The third press starts an activity whose EXTRA_INTENT holds the mail intent.
        Intent mail = shadowOf(run.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The text carries the user, the year token built by buy as product + ".token" and the
        // year end time held in AppSettings.
        assertTrue(text, text.contains("User : " + USER) && text.contains("Year_tkn : " + YEAR + ".token")
                && text.contains("Year_end : " + AppSettings.getInstance(null).getYearEndTime()));
    }

    /** The licence server refuses every check here, so a purchase counts from Play's purchase time only. */
    @Test
    public void premiumLastsFromThePurchaseForItsPeriodAndAnExpiredPurchaseIsNotPremium() {
        AppRun run = startSignedIn();
        AppSettings settings = AppSettings.getInstance(null);
        NavigationManager state = NavigationManager.getInstance(null);
        offerSubscriptions();
        run.openPage(R.id.nav_premium);
        // Bought 29 days ago, a 28-day month ended one day ago.
        long longAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29);
        buy(run, MONTH, R.id.oneMonthButton, longAgo);
        // The month end is the purchase time plus 28 days.
        assertEquals(longAgo + TimeUnit.DAYS.toMillis(28), settings.getMonthEndTime());
        assertFalse(state.isPremium());
        // An expired purchase leaves the premium status text empty.
        assertEquals("", state.premiumStatus.toString());

        // Bought 363 days ago, a 364-day year still has one day left.
        long yearBought = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(363);
        buy(run, YEAR, R.id.oneYearButton, yearBought);
        // The year end is the purchase time plus 364 days, which is still ahead, so premium is on.
        assertEquals(yearBought + TimeUnit.DAYS.toMillis(364), settings.getYearEndTime());
        assertTrue(state.isPremium());
    }
}
