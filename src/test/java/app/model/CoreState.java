package app.model;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import java.lang.reflect.Field;

import app.ads.CoordinateFormatter;
import app.ads.SubscriptionManager;
import app.db.RouteDatabase;

/**
 * Robolectric keeps static fields between tests while each test gets a new application and data
 * folder, so the singletons and the stand-ins' state are dropped before each test.
 */
public final class CoreState {

    private CoreState() {
    }

    /**
     * Each class listed keeps its single instance in a static field named "instance"; setting it
     * to null makes the next getInstance build a new one for this test's application.
     */
    public static void reset() throws Exception {
        for (Class<?> singleton : new Class<?>[]{RouteDatabase.class, NavigationManager.class, AppSettings.class,
                SubscriptionManager.class, MarkerIconCache.class, CoordinateFormatter.class}) {
            Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Billing, sign-in and Firestore state are static too, so they are cleared here as well,
        // and no user or purchase carries over to the next test.
        BillingClient.resetForTest();
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.resetForTest();
    }
}
