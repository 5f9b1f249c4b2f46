/*
 * Receives the subscription product-details result requested by
 * SubscriptionManager.queryProductDetails. For each of the two known products it builds a label
 * with its price, stores the ProductDetails on the shared NavigationManager and binds a purchase
 * button to it. View changes are posted to the main handler so they run on the UI thread. The
 * progress bar is hidden after the loop whether or not the query succeeded.
 */
package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.telnodor.sailfreegps.R;

import java.util.List;

class ProductDetailsListener implements ProductDetailsResponseListener {

    /**
     * Gives access to the shared NavigationManager views and to the activity used for string
     * resources.
     */
    final SubscriptionManager manager;
    final Context context;

    ProductDetailsListener(SubscriptionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult productDetailsResult)
    {
        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();
        // These start as the monthly pair. Each recognised product overwrites them, while any
        // other product id gets an empty label and reuses the pair chosen by the previous
        // iteration.
        TextView nameTextView = manager.getUserStore().nameTextView;
        Button button = manager.getUserStore().subscribeButton;
        String name = "";

        if (billingResult.getResponseCode() == BillingResponseCode.OK
                && productDetailsList != null) {
            for (ProductDetails details : productDetailsList) {
                if ("com.example.sailfreegps.month".equals(details.getProductId())) {
                    nameTextView = manager.getUserStore().nameTextView;
                    button = manager.getUserStore().subscribeButton;

                    name = manager.getActivity().getResources().getString(R.string.premium_oneMonth);

                    manager.getUserStore().monthlyProduct = details;
                    // The monthly label uses the price of the first pricing phase of the first
                    // offer.
                    ProductDetails.PricingPhase pricingPhase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    name = name + " - " + pricingPhase.getFormattedPrice();
                }
                else if ("com.example.sailfreegps.year".equals(details.getProductId())) {
                    // The yearly product is shown in the value text view and bound to the restore
                    // button rather than the subscribe button.
                    nameTextView = manager.getUserStore().valueTextView;
                    button = manager.getUserStore().restoreButton;

                    ProductDetails.PricingPhase pricingPhase = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);

                    // A zero-priced first phase means the offer starts with a free trial
                    if (pricingPhase.getPriceAmountMicros() == 0) {
                        name = manager.getActivity().getResources().getString(R.string.premium_3daysFreeTrial);
                    }
                    else {
                        name ="";
                    }
                    // The trial text and the one-year text are joined without a separator. When
                    // the first phase costs 0, the label reads trial text, then year text, then "
                    // - " and the price.
                    name = name + manager.getActivity().getResources().getString(R.string.premium_oneYear);

                    manager.getUserStore().yearlyProduct = details;
                    // The last pricing phase holds the recurring price. With phases [free, paid],
                    // the paid price is shown even though the first phase was free.
                    ProductDetails.PricingPhase offerDetails = details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() - 1);
                    name = name + " - " + offerDetails.getFormattedPrice();
                }
                else {
                    name = "";
                }

                if (nameTextView != null) {
                    // Copies into effectively final locals so the posted lambda can capture them;
                    // details is already a per-iteration loop variable.
                    TextView finalNameTextView = nameTextView;
                    String finalName = name;
                    Button finalButton = button;
                    AppUtils.mainHandler().post(() ->  {
                            finalNameTextView.setText(finalName);
                            // Binding happens on the main thread together with the label, so the
                            // button's click action matches the label shown beside it.
                            manager.bindPurchaseButton(finalButton, details, context);
                    });
                }
            }
        }
        // Runs even when the response code is not OK or the list is null, so the spinner never
        // stays visible after a response.
        AppUtils.mainHandler().post(() ->  manager.getUserStore().progressBar.setVisibility(View.GONE));

    }
}
