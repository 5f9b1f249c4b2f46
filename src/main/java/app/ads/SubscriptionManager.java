package app.ads;

import app.model.AppSettings;
import app.model.NavigationManager;

import a9.j0_2;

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
import androidx.credentials.exceptions.GetCredentialException;

import b5.i_2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
import com.telnodor.sailfreegps.R;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import p0.q0_2;
import p0.s0_2;
import p0.t0_2;

import xa.r_2;

public class SubscriptionManager {

    public BillingClient billingClient;
    private final Activity activity;
    private final NavigationManager userStore;
    private final AppSettings settings;
    private static SubscriptionManager instance;
    private final com.google.firebase.firestore.b_2 subscriptionsCollection;
    private static final Set publisherScope = Collections.singleton("https://www.googleapis.com/auth/androidpublisher");


    private SubscriptionManager(Activity activity) {
        this.activity = activity;
        userStore = NavigationManager.getInstance(activity);
        settings = AppSettings.getInstance(activity.getApplicationContext());
        userStore.authUser = FirebaseAuth.getInstance().e();

        billingClient = BillingClient.d(activity)
                .b(com.android.billingclient.api.d_2.c()
                        .b()
                        .a())
                .c(purchasesListener)
                .a();

        billingClient.g(new b5.d_2() {
            @Override
            public void onBillingSetupFinished(@NonNull c_2 billingResult) {
                if (billingResult.c() == BillingResponseCode.OK) {
                    userStore.premiumRegistered = true;
                    queryPurchases();
                    if(userStore.authUser != null) {
                        syncFromCloud(userStore.authUser.A0(), false);
                    }
                }
                else {
                    verifySubscriptions();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                userStore.premiumRegistered = false;
            }
        });

        subscriptionsCollection = FirebaseFirestore.f().c("subscription");
    }

    b5.j_2 purchasesListener = new b5.j_2() {
            @Override
            public void a(c_2 billingResult,
                                   @Nullable List<Purchase> purchases) {
                if (billingResult.c() == BillingResponseCode.OK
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

    public static SubscriptionManager getInstance(Activity activity) {
        if (instance == null) {
            synchronized (SubscriptionManager.class) {
                if (instance == null) {
                    instance = new SubscriptionManager(activity);
                }
            }
        }
        return instance;
    }

    Activity getActivity() {
        return activity;
    }

    NavigationManager getUserStore() {
        return userStore;
    }

    private void queryPurchases() {
        billingClient.f(b5.k_2.b().b(BillingClient.ProductType.SUBS).a(),
                new i_2 () {
                    @Override
                    public void a(c_2 billingResult,
                                          List<Purchase> purchasesList) {
                        if (billingResult.c() ==  BillingResponseCode.OK) {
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

    public void deleteAccount() {
        if (userStore.authUser != null) {
            userStore.authUser.z0().addOnCompleteListener( task -> {
                if (task.isSuccessful()) {
                   userStore.authUser = null;
                   userStore.updatePremiumText();
                }
            });
        }
    }

    public void deleteUserDoc() {
        if (userStore.authUser != null) {
            subscriptionsCollection.x(userStore.authUser.A0()).c();
        }
    }

    public void deleteAccountData() {
        deleteUserDoc();
        deleteAccount();
    }

    public void verifySubscriptions() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    com.google.firebase.functions.b_2 functions = com.google.firebase.functions.b_2.q();
                    Map<String, Object> data = new HashMap<>();
                    data.put("m_token", settings.getMonthToken()); // Subscription 1
                    data.put("y_token", settings.getYearToken()); // Subscription 2
                    functions
                            .p("verifySubscription")
                            .a(data)
                            .continueWith(new Continuation<r_2, String>() {
                                public String then(Task<r_2> then) throws JSONException {
                                     JSONObject map = new JSONObject((Map) then.getResult().a());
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
                    userStore.updatePremiumText();
                } catch (Exception e) {
                    return;
                }
            }
        }).start();
    }

    public void queryProductDetails(Context context) {
        j0_2 productList = j0_2.w(
                f_2.b_2.a().b("com.example.sailfreegps.month").c("subs").a(),
                f_2.b_2.a().b("com.example.sailfreegps.year").c("subs").a());
        f_2 queryProductDetailsParams =
                f_2
                        .a()
                        .b(productList)
                        .a();
        billingClient.e(queryProductDetailsParams, new ProductDetailsListener(this, context));
    }

    void handlePurchase(Purchase purchase) {
        if (purchase.c()  == Purchase.PurchaseState.PURCHASED) {
             if (!purchase.g()) {
                b5.a_2 acknowledgePurchaseParams =
                        b5.a_2.b()
                                .b(purchase.e())
                                .a();
                billingClient.a(acknowledgePurchaseParams, new b5.b_2() {
                    @Override
                    public void a(c_2 billingResult) {
                        if (billingResult.c() ==  BillingResponseCode.OK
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

    private void grantEntitlement(Purchase purchase) {
        if (purchase.b().contains("com.example.sailfreegps.month")) {
            settings.setMonthToken(purchase.e());
            settings.setMonthEndTime(purchase.d() + TimeUnit.DAYS.toMillis(28));
            com.google.firebase.auth.k_2 newUser = userStore.authUser;
            if (newUser != null) {
                saveMonthToken(newUser.A0(), purchase.e());
            }
        }
        else if (purchase.b().contains("com.example.sailfreegps.year")) {
            settings.setYearToken(purchase.e());
            settings.setYearEndTime(purchase.d() + TimeUnit.DAYS.toMillis(364));
            com.google.firebase.auth.k_2 newUser = userStore.authUser;
            if (newUser != null) {
                saveYearToken(newUser.A0(), purchase.e());
            }
        }
        userStore.updatePremiumText();

        verifySubscriptions();
    }

    private void signInWithToken(String idToken) {
        try {
            com.google.firebase.auth.g_2 firebaseCredential = com.google.firebase.auth.p_2.a(idToken, null);
            FirebaseAuth.getInstance().j(firebaseCredential)
                    .addOnCompleteListener(activity, task -> {
                        if (task.isSuccessful()) {
                            userStore.authUser = FirebaseAuth.getInstance().e();
                            userStore.updatePremiumText();
                            saveEmail(userStore.authUser.A0());
                            if (userStore.lifetimeProduct != null) {
                                launchBillingFlow();
                            } else {
                                syncFromCloud(userStore.authUser.A0(), true);
                            }
                        } else {
                            Toast.makeText(activity, R.string.premium_connectionFailed, Toast.LENGTH_LONG).show();
                        }
                    });
        } catch (Exception e) {
            return;
        }
    }

    public void handleCredential(t0_2 result) {
        p0.l_2 credential = result.a();

        if (credential instanceof q0_2) {
            q0_2 customCredential = (q0_2) credential;
            if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(customCredential.b())) {
                b8.b_2 googleIdTokenCredential = b8.b_2.c(customCredential.a());
                String idToken = googleIdTokenCredential.d();
                signInWithToken(idToken);
            }
        }
    }

    public void saveUserData(Map<String, Object> userData) {
        subscriptionsCollection.x((String) userData.get("EMAIL"))
                .h(userData, com.google.firebase.firestore.i0_2.c())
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

    public void syncFromCloud(String email, boolean force) {
        // Skip the lookup while the cached data is still fresh and premium is active, unless forced.
        if (settings.getRefreshTime() + userStore.storeRefreshDelay >= System.currentTimeMillis() && !force) {
             if (userStore.isPremium()) {
                 return;
             }
         }

        subscriptionsCollection
            .w("EMAIL", email).j()
            .addOnCompleteListener(new OnCompleteListener<com.google.firebase.firestore.g0_2>() {
                @Override
                public void onComplete(@NonNull Task<com.google.firebase.firestore.g0_2> task) {
                    if (task.isSuccessful()) {
                        boolean hasMonth = false;
                        boolean hasYear = false;
                        for (com.google.firebase.firestore.f0_2 document : task.getResult()) {
                            boolean hasEndDate = false;
                            for (String key: document.a().keySet()) {
                                if ("M_TKN".equals(key)) {
                                    settings.setMonthToken((String) document.a().get("M_TKN"));
                                    hasMonth = true;
                                }
                                if ("Y_TKN".equals(key)) {
                                    settings.setYearToken((String) document.a().get("Y_TKN"));
                                    hasYear = true;
                                }
                                if ("END_DATE".equals(key)) {
                                    settings.setFreeEndTime(((com.google.firebase.o_2) document.a().get("END_DATE")).d() * 1000);
                                    hasEndDate = true;
                                }

                            };
                            if (!hasEndDate) {
                                settings.setFreeEndTime(0);
                            }

                        }
                        if (!hasMonth && !"".equals(settings.getMonthToken())) {
                            saveMonthToken(userStore.authUser.A0(), settings.getMonthToken());
                        }
                        if (!hasYear && !"".equals(settings.getYearToken())) {
                            saveYearToken(userStore.authUser.A0(), settings.getYearToken());
                        }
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

    public void bindPurchaseButton(Button button, e_2 product, Context context) {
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

    public void signOut(Context context) {
        FirebaseAuth.getInstance().k();
        userStore.authUser = null;
        p0.m_2.a(context).a(new p0.a_2(), new CancellationSignal(),
                Executors.newSingleThreadExecutor(),
                new p0.o_2() {
                    @Override
                    public void onResult(Object result) {
                        userStore.authUser = null;
                        userStore.updatePremiumText();
                    }
                    @Override
                    public void a(Object e) {
                        return;
                    }
                });
    }

    public void launchSignIn(e_2 product) {
        userStore.lifetimeProduct = product;
        b8.a_2 googleIdOption = new b8.a_2.a_3()
            .b(false)
            .c(activity.getString(R.string.default_web_client_id))
            .a();

        s0_2 request = new s0_2.a_2()
            .a(googleIdOption)
            .b();

        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {

            }
        });

        p0.m_2.a(activity).b(
                activity,
                request,
                cancellationSignal,
                Runnable::run,
                new p0.o_2<t0_2, GetCredentialException>() {
                    @Override
                    public void a(@NonNull GetCredentialException e) {
                            Toast.makeText(activity, R.string.premium_connectionFailed, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onResult(t0_2 result) {
                        handleCredential(result);
                    }
                }
        );
    }

    public void launchBillingFlow() {
        j0_2 productDetailsParamsList = j0_2.v(
            com.android.billingclient.api.b_2.b_3.b()
                .c(userStore.lifetimeProduct)
                .b(userStore.lifetimeProduct.e().get(0).a())
                .a()
        );
        com.android.billingclient.api.b_2 billingFlowParams = com.android.billingclient.api.b_2.b()
            .b(productDetailsParamsList)
            .a();
        billingClient.c(activity, billingFlowParams);
    }

}
