package app.ads;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import b5.h_2;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.g_2;
import com.telnodor.sailfreegps.R;

import java.util.List;

class ProductDetailsListener implements h_2 {

    final SubscriptionManager manager;
    final Context context;

    ProductDetailsListener(SubscriptionManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void a(@NonNull c_2 billingResult, @NonNull g_2 productDetailsResult)
    {
        List<e_2> productDetailsList = productDetailsResult.a();
        TextView nameTextView = manager.getUserStore().nameTextView;
        Button button = manager.getUserStore().subscribeButton;
        String name = "";

        if (billingResult.c() == BillingResponseCode.OK
                && productDetailsList != null) {
            for (e_2 details : productDetailsList) {
                if ("com.example.sailfreegps.month".equals(details.c())) {
                    nameTextView = manager.getUserStore().nameTextView;
                    button = manager.getUserStore().subscribeButton;

                    name = manager.getActivity().getResources().getString(R.string.premium_oneMonth);

                    manager.getUserStore().monthlyProduct = details;
                    e_2.c_2 pricingPhase = details.e().get(0).b().a().get(0);
                    name = name + " - " + pricingPhase.a();
                }
                else if ("com.example.sailfreegps.year".equals(details.c())) {
                    nameTextView = manager.getUserStore().valueTextView;
                    button = manager.getUserStore().restoreButton;

                    e_2.c_2 pricingPhase = details.e().get(0).b().a().get(0);

                    // A zero-priced first phase means the offer starts with a free trial
                    if (pricingPhase.b() == 0) {
                        name = manager.getActivity().getResources().getString(R.string.premium_3daysFreeTrial);
                    }
                    else {
                        name ="";
                    }
                    name = name + manager.getActivity().getResources().getString(R.string.premium_oneYear);

                    manager.getUserStore().yearlyProduct = details;
                    e_2.c_2 offerDetails = details.e().get(0).b().a().get(details.e().get(0).b().a().size() - 1);
                    name = name + " - " + offerDetails.a();
                }
                else {
                    name = "";
                }

                if (nameTextView != null) {
                    TextView finalNameTextView = nameTextView;
                    String finalName = name;
                    Button finalButton = button;
                    AppUtils.mainHandler().post(() ->  {
                            finalNameTextView.setText(finalName);
                            manager.bindPurchaseButton(finalButton, details, context);
                    });
                }
            }
        }
        AppUtils.mainHandler().post(() ->  manager.getUserStore().progressBar.setVisibility(View.GONE));

    }
}
