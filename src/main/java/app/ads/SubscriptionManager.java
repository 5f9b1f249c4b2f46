/*
 * Process-wide singleton that ties Google Play Billing subscriptions to Firebase sign-in and to a
 * Firestore "subscription" collection keyed by email. Construction connects the BillingClient. On
 * success it reloads owned subscriptions and, for a signed-in user, syncs tokens from the cloud;
 * otherwise it asks the verifySubscription cloud function for expiry times. New and reloaded
 * purchases go through handlePurchase and grantEntitlement, which store tokens and end times in
 * AppSettings, mirror them to Firestore and trigger server verification. Buying starts at
 * bindPurchaseButton, signing the user in first if needed, with state shared through
 * NavigationManager fields.
 */
package app.ads;

import app.model.AppSettings;
import app.model.NavigationManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CancellationSignal;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.GetCredentialException;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.telnodor.sailfreegps.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.google.common.collect.ImmutableList;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionManager {

    public BillingClient billingClient;
    /**
     * Replaced on every getInstance call, so dialogs, sign-in and the billing flow use the most
     * recently supplied activity.
     */
    private Activity activity;
    /**
     * Shared holder for authUser, premiumRegistered, lifetimeProduct, the store views and the
     * premium text; most callbacks here read or write it.
     */
    private final NavigationManager userStore;
    private final AppSettings settings;
    private static SubscriptionManager instance;
    /**
     * Documents hold EMAIL, and optionally M_TKN, Y_TKN and END_DATE. Writes name the document by
     * the email, while syncFromCloud finds documents by querying the EMAIL field.
     */
    private final com.google.firebase.firestore.CollectionReference subscriptionsCollection;
    private static final Set publisherScope = Collections.singleton("https://www.googleapis.com/auth/androidpublisher");


    /**
     * authUser is seeded from FirebaseAuth before connecting because the setup callback reads it
     * to decide whether to sync from the cloud.
     */
    private SubscriptionManager(Activity activity) {
        this.activity = activity;
        userStore = NavigationManager.getInstance(activity);
        settings = AppSettings.getInstance(activity.getApplicationContext());
        userStore.authUser = FirebaseAuth.getInstance().getCurrentUser();

        billingClient = BillingClient.newBuilder(activity)
                .enablePendingPurchases(com.android.billingclient.api.PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build())
                .setListener(purchasesListener)
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // premiumRegistered marks billing as usable. For any other setup result,
                // verification falls back to the tokens already stored in AppSettings.
                if (billingResult.getResponseCode() == BillingResponseCode.OK) {
                    userStore.premiumRegistered = true;
                    queryPurchases();
                    if(userStore.authUser != null) {
                        syncFromCloud(userStore.authUser.getEmail(), false);
                    }
                }
                else {
                    verifySubscriptions();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; the connection is not restarted here.
                userStore.premiumRegistered = false;
            }
        });

        subscriptionsCollection = FirebaseFirestore.getInstance().collection("subscription");
    }

    /**
     * Receives the results of launchBillingFlow. Every purchase in an OK result goes through
     * handlePurchase. Any other response code, including a user cancellation, or a null list shows
     * the failure dialog.
     */
    PurchasesUpdatedListener purchasesListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult,
                                   @Nullable List<Purchase> purchases) {
                if (billingResult.getResponseCode() == BillingResponseCode.OK
                        && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                }
                else {
                    new AlertDialog.Builder(activity)
                            .setMessage(R.string.premium_subscriptionFailed)
                            .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Both the OK button and cancelling the dialog re-apply
                                    // full-screen immersive mode.
                                    ImmersiveMode.setImmersive(activity, true);
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    ImmersiveMode.setImmersive(activity, true);
                                }
                            })
                            .create().show();
                }
            }
        };

    /**
     * Builds the singleton on first use. Later calls reuse it but swap in the given activity. The
     * BillingClient, settings and NavigationManager stay bound to whatever was obtained from the
     * first activity.
     */
    public static SubscriptionManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    instance = new SubscriptionManager(activity);
                }
            }
        }
        instance.activity = activity;
        return instance;
    }

    Activity getActivity() {
        return activity;
    }

    NavigationManager getUserStore() {
        return userStore;
    }

    /**
     * Reloads subscriptions the account already owns. Each one passes through handlePurchase,
     * which acknowledges any still unacknowledged. On a non-OK result only the premium text is
     * refreshed.
     */
    private void queryPurchases() {
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                new PurchasesResponseListener () {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult,
                                          List<Purchase> purchasesList) {
                        if (billingResult.getResponseCode() ==  BillingResponseCode.OK) {
                            for (Purchase purchase: purchasesList) {
                                handlePurchase(purchase);
                            }
                        }
                        else {
                            userStore.updatePremiumText();
                        }
                    }
                }
        );

    }

    /**
     * authUser is cleared only when the Firebase deletion succeeds. A failed deletion leaves the
     * user in place.
     */
    public void deleteAccount() {
        if (userStore.authUser != null) {
            userStore.authUser.delete().addOnCompleteListener( task -> {
                if (task.isSuccessful()) {
                   userStore.authUser = null;
                   userStore.updatePremiumText();
                }
            });
        }
    }

    public void deleteUserDoc() {
        if (userStore.authUser != null) {
            subscriptionsCollection.document(userStore.authUser.getEmail()).delete();
        }
    }

    /**
     * The document is deleted first, while authUser still supplies the email used as its key.
     * deleteAccount may then null authUser, after which deleteUserDoc would do nothing.
     */
    public void deleteAccountData() {
        deleteUserDoc();
        deleteAccount();
    }

    /**
     * Sends the stored monthly and yearly tokens to the verifySubscription callable from a new
     * thread. The reply is read as data.month and data.year, each holding ok and
     * data.expiryTimeMillis. Each entry whose ok is true overwrites the matching end time.
     * updatePremiumText runs once as soon as the call is issued, and again once the reply is
     * parsed.
     */
    public void verifySubscriptions() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    com.google.firebase.functions.FirebaseFunctions functions = com.google.firebase.functions.FirebaseFunctions.getInstance();
                    Map<String, Object> data = new HashMap<>();
                    data.put("m_token", settings.getMonthToken()); // Subscription 1
                    data.put("y_token", settings.getYearToken()); // Subscription 2
                    functions
                            .getHttpsCallable("verifySubscription")
                            .call(data)
                            .continueWith(new Continuation<HttpsCallableResult, String>() {
                                public String then(Task<HttpsCallableResult> then) throws JSONException {
                                     // getResult rethrows the call's failure here. With
                                     // continueWith, such exceptions and any JSONException end up
                                     // in the returned Task rather than in the catch below.
                                     JSONObject map = new JSONObject((Map) then.getResult().getData());
                                    JSONObject data = map.getJSONObject ("data");

                                    JSONObject monthObject = data.getJSONObject ("month");
                                    if (monthObject.getBoolean( "ok")) {
                                        JSONObject resultObject = monthObject.getJSONObject( "data");
                                        settings.setMonthEndTime(resultObject.getLong("expiryTimeMillis"));
                                    }

                                    JSONObject yearObject = data.getJSONObject ("year");
                                    if (yearObject.getBoolean( "ok")) {
                                        JSONObject resultObject = yearObject.getJSONObject( "data");
                                        settings.setYearEndTime(resultObject.getLong ("expiryTimeMillis"));
                                    }

                                    userStore.updatePremiumText();
                                    return "";
                                }
                            });
                    // Runs before the reply arrives, so it reflects the end times stored before
                    // this verification.
                    userStore.updatePremiumText();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    /**
     * Requests both subscription products in one query. ProductDetailsListener fills the labels
     * and binds the buttons from the reply. This needs billingClient to be connected.
     */
    public void queryProductDetails(Context context) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder().setProductId("com.example.sailfreegps.month").setProductType("subs").build(),
                QueryProductDetailsParams.Product.newBuilder().setProductId("com.example.sailfreegps.year").setProductType("subs").build());
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams
                        .newBuilder()
                        .setProductList(productList)
                        .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsListener(this, context));
    }

    /**
     * Only PURCHASED purchases are handled; pending and other states are ignored. An
     * unacknowledged purchase is granted, with a success dialog, only after acknowledgement
     * returns OK. An already acknowledged purchase, such as one reloaded by queryPurchases, is
     * granted silently.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState()  == Purchase.PurchaseState.PURCHASED) {
             if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        if (billingResult.getResponseCode() ==  BillingResponseCode.OK
                        ) {
                            grantEntitlement(purchase);
                            new AlertDialog.Builder(activity)
                                    .setMessage(R.string.premium_subscriptionSucceeded)
                                    .setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            ImmersiveMode.setImmersive(activity, true);
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            ImmersiveMode.setImmersive(activity, true);
                                        }
                                    })
                                    .create().show();
                        }
                    }
             });
            }
            else {
                grantEntitlement(purchase);
            }
        }
    }

    /**
     * The month id is tested first, so a purchase listing both products is treated as monthly. End
     * times are provisional: the purchase time plus 28 days (2,419,200,000 ms) or 364 days
     * (31,449,600,000 ms). verifySubscriptions may then replace them with server expiry times.
     * Tokens reach Firestore only when a user is signed in.
     */
    private void grantEntitlement(Purchase purchase) {
        if (purchase.getProducts().contains("com.example.sailfreegps.month")) {
            settings.setMonthToken(purchase.getPurchaseToken());
            settings.setMonthEndTime(purchase.getPurchaseTime() + TimeUnit.DAYS.toMillis(28));
            com.google.firebase.auth.FirebaseUser newUser = userStore.authUser;
            if (newUser != null) {
                saveMonthToken(newUser.getEmail(), purchase.getPurchaseToken());
            }
        }
        else if (purchase.getProducts().contains("com.example.sailfreegps.year")) {
            settings.setYearToken(purchase.getPurchaseToken());
            settings.setYearEndTime(purchase.getPurchaseTime() + TimeUnit.DAYS.toMillis(364));
            com.google.firebase.auth.FirebaseUser newUser = userStore.authUser;
            if (newUser != null) {
                saveYearToken(newUser.getEmail(), purchase.getPurchaseToken());
            }
        }
        // The text is refreshed even when neither product id matched.
        userStore.updatePremiumText();

        verifySubscriptions();
    }

    /**
     * Exchanges a Google ID token for a Firebase credential. On success it records the user and
     * saves their email. If launchSignIn left a product in lifetimeProduct, the billing flow
     * resumes; otherwise a forced cloud sync runs. A failed sign-in shows a connection toast, and
     * exceptions thrown while starting the sign-in are swallowed.
     */
    private void signInWithToken(String idToken) {
        try {
            com.google.firebase.auth.AuthCredential firebaseCredential = com.google.firebase.auth.GoogleAuthProvider.getCredential(idToken, null);
            FirebaseAuth.getInstance().signInWithCredential(firebaseCredential)
                    .addOnCompleteListener(activity, task -> {
                        if (task.isSuccessful()) {
                            userStore.authUser = FirebaseAuth.getInstance().getCurrentUser();
                            userStore.updatePremiumText();
                            saveEmail(userStore.authUser.getEmail());
                            if (userStore.lifetimeProduct != null) {
                                launchBillingFlow();
                            } else {
                                syncFromCloud(userStore.authUser.getEmail(), true);
                            }
                        } else {
                            Toast.makeText(activity, R.string.premium_connectionFailed, Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Exception e) {
            return;
        }
    }

    public void handleCredential(GetCredentialResponse result) {
        Credential credential = result.getCredential();

        // Only a custom credential of the Google ID token type leads to sign-in; any other
        // credential is ignored without feedback.
        if (credential instanceof CustomCredential) {
            CustomCredential customCredential = (CustomCredential) credential;
            if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(customCredential.getType())) {
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(customCredential.getData());
                String idToken = googleIdTokenCredential.getIdToken();
                signInWithToken(idToken);
            }
        }
    }

    /**
     * The document id is the EMAIL value. Merge mode keeps fields missing from userData, so
     * saveMonthToken writes EMAIL and M_TKN without erasing an existing Y_TKN. The completion and
     * failure callbacks ignore the result.
     */
    public void saveUserData(Map<String, Object> userData) {
        subscriptionsCollection.document((String) userData.get("EMAIL"))
                .set(userData, com.google.firebase.firestore.SetOptions.merge())
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {}
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {}
                });;
    }

    public void saveEmail(String email) {
        Map<String, Object> user = new HashMap<>();
        user.put("EMAIL", email);
        saveUserData(user);
    }

    public void saveMonthToken(String email, String token) {
        Map<String, Object> user = new HashMap<>();
        user.put("EMAIL", email);
        user.put("M_TKN", token);
        saveUserData(user);
    }

    public void saveYearToken(String email, String token) {
        Map<String, Object> user = new HashMap<>();
        user.put("EMAIL", email);
        user.put("Y_TKN", token);
        saveUserData(user);
    }

    /**
     * Pulls tokens and the free end time from documents whose EMAIL field matches. force is true
     * after a fresh sign-in and false from billing setup.
     */
    public void syncFromCloud(String email, boolean force) {
        // Skip the lookup while the cached data is still fresh and premium is active, unless forced.
        if (settings.getRefreshTime() + userStore.storeRefreshDelay >= System.currentTimeMillis() && !force) {
             if (userStore.isPremium()) {
                 return;
             }
         }

        subscriptionsCollection
            .whereEqualTo("EMAIL", email).get()
            .addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<com.google.firebase.firestore.QuerySnapshot> task) {
                    if (task.isSuccessful()) {
                        boolean hasMonth = false;
                        boolean hasYear = false;
                        // For each matching document, the tokens it contains are copied into
                        // settings. END_DATE seconds become milliseconds, for example 90 s gives
                        // 90,000 ms. Without END_DATE the free end time is reset to 0, so with
                        // several documents the last one decides it.
                        for (com.google.firebase.firestore.QueryDocumentSnapshot document : task.getResult()) {
                            boolean hasEndDate = false;
                            for (String key: document.getData().keySet()) {
                                if ("M_TKN".equals(key)) {
                                    settings.setMonthToken((String) document.getData().get("M_TKN"));
                                    hasMonth = true;
                                }
                                if ("Y_TKN".equals(key)) {
                                    settings.setYearToken((String) document.getData().get("Y_TKN"));
                                    hasYear = true;
                                }
                                if ("END_DATE".equals(key)) {
                                    settings.setFreeEndTime(((com.google.firebase.Timestamp) document.getData().get("END_DATE")).getSeconds() * 1000);
                                    hasEndDate = true;
                                }

                            };
                            if (!hasEndDate) {
                                settings.setFreeEndTime(0);
                            }

                        }
                        // An empty string means no local token. A token held locally but absent
                        // from every matching document is uploaded under the signed-in user's
                        // email, not the email parameter.
                        if (!hasMonth && !"".equals(settings.getMonthToken())) {
                            saveMonthToken(userStore.authUser.getEmail(), settings.getMonthToken());
                        }
                        if (!hasYear && !"".equals(settings.getYearToken())) {
                            saveYearToken(userStore.authUser.getEmail(), settings.getYearToken());
                        }
                        // The refresh time is recorded only after a successful query, which
                        // restarts the freshness window checked at the top. The server check then
                        // updates the expiry times from the synced tokens.
                        settings.setRefreshTime(System.currentTimeMillis());
                        verifySubscriptions();
                }
                }
            })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {}
                });;
    }

    /**
     * Decides at click time rather than at bind time. A signed-in user goes straight to billing
     * with this product. Otherwise sign-in starts, and signInWithToken resumes the purchase
     * through lifetimeProduct.
     */
    public void bindPurchaseButton(Button button, ProductDetails product, Context context) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (userStore.authUser != null) {
                    userStore.lifetimeProduct = product;
                    launchBillingFlow();
                } else {
                    launchSignIn(product);
                }
            }
        });
    }

    /**
     * Firebase sign-out and clearing authUser happen immediately. The premium text is refreshed
     * only when Credential Manager clears its state successfully, and that callback runs on a
     * newly created single-thread executor. Errors are ignored.
     */
    public void signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        userStore.authUser = null;
        CredentialManager.create(context).clearCredentialStateAsync(new ClearCredentialStateRequest(), new CancellationSignal(),
                Executors.newSingleThreadExecutor(),
                new CredentialManagerCallback() {
                    @Override
                    public void onResult(Object result) {
                        userStore.authUser = null;
                        userStore.updatePremiumText();
                    }
                    @Override
                    public void onError(Object e) {
                        return;
                    }
                });
    }

    /**
     * Stores the product first so that a successful sign-in can resume billing with it.
     * setFilterByAuthorizedAccounts(false) offers every Google account on the device, not only
     * those that signed in before. Runnable::run delivers the callbacks on whichever thread
     * completes the request.
     */
    public void launchSignIn(ProductDetails product) {
        userStore.lifetimeProduct = product;
        GetGoogleIdOption googleIdOption = new GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(activity.getString(R.string.default_web_client_id))
            .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build();

        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });

        CredentialManager.create(activity).getCredentialAsync(
                activity,
                request,
                cancellationSignal,
                Runnable::run,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onError(@NonNull GetCredentialException e) {
                            Toast.makeText(activity, R.string.premium_connectionFailed, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResult(GetCredentialResponse result) {
                        handleCredential(result);
                    }
                }
        );
    }

    /**
     * lifetimeProduct must already be set, and the first subscription offer's token is the one
     * bought. The outcome arrives in purchasesListener, not here.
     */
    public void launchBillingFlow() {
        ImmutableList<com.android.billingclient.api.BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
            com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(userStore.lifetimeProduct)
                .setOfferToken(userStore.lifetimeProduct.getSubscriptionOfferDetails().get(0).getOfferToken())
                .build()
        );
        com.android.billingclient.api.BillingFlowParams billingFlowParams = com.android.billingclient.api.BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

}
