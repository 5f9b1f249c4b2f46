// Stand-in for Play Billing's BillingClient (com.android.billingclient): the Play Store service it
// talks to can't be had here. It answers unpaid: the connection succeeds, and no product and no
// purchase exist until a test's own call adds them (the *ForTest entry points at the bottom).
// launchBillingFlow buys nothing by itself. Callbacks come on the main thread, as from Play.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface ProductType {
        String SUBS = "subs";
    }

    // What Play knows: the offered products (by id), the purchases owned, the connected clients.
    private static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<BillingClient> connected = new ArrayList<>();

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored here; Play Billing's client uses it to bind to the Play Store
     * service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Checks nothing here; Play Billing's build throws IllegalArgumentException when no
         * listener or no pending-purchases support was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always answers OK and never calls onBillingServiceDisconnected, which Play Billing calls
     * when the service connection drops.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        synchronized (BillingClient.class) {
            connected.add(this);
        }
        post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (QueryProductDetailsParams.Product wanted : params.getProductList()) {
                ProductDetails details = products.get(wanted.getProductId());
                if (details != null && details.getProductType().equals(wanted.getProductType())) {
                    found.add(details);
                }
            }
        }
        post(() -> responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK),
                new QueryProductDetailsResult(found)));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (products.get(purchase.getProducts().get(0)).getProductType().equals(params.getProductType())) {
                    owned.add(purchase);
                }
            }
        }
        post(() -> responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), owned));
    }

    /** Checks the offer and opens nothing: only a test's finishBillingFlowForTest completes a flow. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        synchronized (BillingClient.class) {
            for (BillingFlowParams.ProductDetailsParams item : params.getProductDetailsParamsList()) {
                ProductDetails details = products.get(item.getProductDetails().getProductId());
                if (details == null) {
                    return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
                }
                boolean offerFound = false;
                for (ProductDetails.SubscriptionOfferDetails offer : details.getSubscriptionOfferDetails()) {
                    offerFound |= offer.getOfferToken().equals(item.getOfferToken());
                }
                if (!offerFound) {
                    return new BillingResult(BillingResponseCode.DEVELOPER_ERROR);
                }
            }
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        synchronized (BillingClient.class) {
            for (Purchase purchase : purchases) {
                if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                    purchase.setAcknowledged();
                    code = BillingResponseCode.OK;
                }
            }
        }
        BillingResult result = new BillingResult(code);
        post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Test side only: Play offers this product from now on. */
    public static synchronized void addProductForTest(ProductDetails product) {
        products.put(product.getProductId(), product);
    }

    /**
     * Test side only: the user ends a billing flow in Play with this response code. With OK the
     * purchase (of an offered product) becomes owned; every connected client's
     * PurchasesUpdatedListener gets the code, and the purchase when it is OK.
     */
    public static void finishBillingFlowForTest(int responseCode, Purchase purchase) {
        List<BillingClient> clients;
        synchronized (BillingClient.class) {
            if (responseCode == BillingResponseCode.OK) {
                for (String productId : purchase.getProducts()) {
                    if (!products.containsKey(productId)) {
                        throw new IllegalArgumentException("Play offers no product " + productId);
                    }
                }
                purchases.add(purchase);
            }
            clients = new ArrayList<>(connected);
        }
        List<Purchase> updated = (responseCode == BillingResponseCode.OK) ? List.of(purchase) : null;
        for (BillingClient client : clients) {
            post(() -> client.listener.onPurchasesUpdated(new BillingResult(responseCode), updated));
        }
    }

    /**
     * Test side only: Play forgets every product, purchase and connection, as for a new app process;
     * clients of an earlier one must not get this one's purchases.
     */
    public static synchronized void resetForTest() {
        products.clear();
        purchases.clear();
        connected.clear();
    }
}
