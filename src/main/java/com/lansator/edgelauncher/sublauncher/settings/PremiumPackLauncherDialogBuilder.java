/*
 * Builds a subscription dialog for a premium pack on top of Play Billing. The constructor inflates
 * the layout, hides the purchase views and opens a billing connection, with this object as both
 * the connection listener and the purchase listener. When setup succeeds, onBillingSetupFinished
 * queries owned subscriptions and then calls querySkuDetails. querySkuDetails loads pricing
 * through the product details API, or the older SKU API when that is unsupported, and shows either
 * the buy views or the manage views on the UI thread. A completed purchase is acknowledged, and
 * purchasesUpdated reconnects after one second so the whole query chain runs again. Closing the
 * dialog ends the connection.
 */
package com.lansator.edgelauncher.sublauncher.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.common.collect.ImmutableList;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lansator.edgelauncher.LauncherJNI;
import com.lansator.edgelauncher.NativeLoader;
import com.lansator.edgelauncher.NotificationService;
import com.lansator.edgelauncher.R;
import com.lansator.edgelauncher.Logger;

import java.util.ArrayList;
import java.util.List;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import java.time.Period;

public class PremiumPackLauncherDialogBuilder extends AlertDialog.Builder implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Stays null until setDialog is called with the AlertDialog built from this builder. Until
     * then, the acknowledgement callback and the failed-purchase path in onPurchasesUpdated skip
     * dismissal and the thank-you toast.
     */
    AlertDialog dialog = null;
    View contentView = null;
    /**
     * Holds this builder so that anonymous listeners can hand the builder itself to launcherJni
     * and to startConnection by a short name.
     */
    PremiumPackLauncherDialogBuilder self = null;
    LinearLayout buyLayout;
    TextView priceText;
    TextView subscriptionText;
    TextView manageText;
    LinearLayout subscription2Layout;
    TextView subscription2Text;

    /**
     * Set only by querySkuDetails when the product details query returns the current productId.
     * While it is non-null, a tap on the buy row takes the ProductDetails flow and skuDetails is
     * ignored.
     */
    ProductDetails productDetails = null;

    /**
     * Reset to false before each owned-purchase query and set to true when an owned subscription
     * with a product id is found. The pricing callbacks reveal the buy and trial views only while
     * it is false, so an owner keeps the manage view.
     */
    boolean isSubscribed = false;
    /**
     * Starts as the constructor argument. onBillingSetupFinished replaces it with the stored
     * "premium_idddd" string, defaulting to empty, and then with the id of each owned purchase in
     * turn. The product queries and the manage link use whatever value it holds at that moment.
     */
    String productId = "";
    /**
     * Read from "ad_off". It decides whether a tap on the buy row starts a purchase (false) or
     * opens the subscription management page (true). It is read again after each launcherJni call
     * in the purchase callback.
     */
    boolean adOff = false;
    private FirebaseAnalytics analytics = null;
    Context context;
    Activity activity;

    LauncherJNI launcherJni = new LauncherJNI();
    /**
     * Filled only by the FEATURE_NOT_SUPPORTED fallback in querySkuDetails. It is used by the buy
     * row only when productDetails is still null.
     */
    SkuDetails skuDetails = null;

    // Loads the native libraries used by LauncherJNI
    static {
        NativeLoader.loadLibraries();
    }

    /**
     * Reads ad_off before billing is connected, so the first behavior of the buy row comes from
     * the stored value. Each time a builder is constructed it also sets
     * edgelauncher_db_updated_flag to true.
     */
    public PremiumPackLauncherDialogBuilder(Context context, Activity activity, String product) {
        super(context);
        productId = product;
        self = this;
        this.activity = activity;
        this.context = context;

        contentView = LayoutInflater.from(this.getContext()).inflate(R.layout.premium_pack_launcher_layout, null);
        Logger.logCaller(Log.ERROR, "PremiumPackLauncherDialogBuilder" + " : " + "called");
        SharedPreferences prefs = context.getSharedPreferences(
                "pref_file_launcher",
                Service.MODE_PRIVATE);
        adOff = prefs.getBoolean("ad_off", false);
        SharedPreferences.Editor editPrefs = prefs.edit();
        editPrefs.putBoolean("edgelauncher_db_updated_flag", true);
        editPrefs.apply();

        // The billing listener set here receives onPurchasesUpdated. startConnection returns at
        // once, and onBillingSetupFinished or onBillingServiceDisconnected is called later.
        billingClient = BillingClient.newBuilder(this.getContext()).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);

        // Collection follows the "analytics" preference, which defaults to true. The buy handler
        // syncs it again on every tap.
        analytics = FirebaseAnalytics.getInstance(this.activity);
        if (analytics != null) {
            if (prefs.getBoolean("analytics", true)) {
                analytics.setAnalyticsCollectionEnabled(true);
            } else {
                analytics.setAnalyticsCollectionEnabled(false);
            }
        }

        // The buy row starts hidden and is shown only by a purchase or pricing callback, so it
        // cannot be tapped before any product data has been requested.
        buyLayout = (LinearLayout) contentView.findViewById(R.id.LayoutBuy);
        buyLayout.setVisibility(View.GONE);

        buyLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (adOff == false) {
                    if (productDetails != null) {
                        // A subscription flow built from ProductDetails needs an offer token, and
                        // the first listed offer is always the one used here.
                        String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();

                        BillingFlowParams.ProductDetailsParams productParams =
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(productDetails)
                                        .setOfferToken(offerToken)
                                        .build();
                        ImmutableList<BillingFlowParams.ProductDetailsParams> pv = ImmutableList.of(productParams);
                        BillingFlowParams.Builder parm_builder = BillingFlowParams.newBuilder();
                        BillingFlowParams params = parm_builder.setProductDetailsParamsList(pv).build();
                        billingClient.launchBillingFlow(activity, params);
                    } else {
                        // With neither details object loaded, the tap only shows a toast. On API
                        // 25 (N_MR1) the toast is skipped, and any Throwable from it is swallowed.
                        if (skuDetails == null) {
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                                try {
                                    Toast.makeText(context.getApplicationContext(), "Item not found...", Toast.LENGTH_LONG).show();
                                } catch (Throwable e) {
                                }
                            }
                        } else {
                            // Legacy path: the flow is built from the SkuDetails that the
                            // FEATURE_NOT_SUPPORTED fallback stored.
                            BillingFlowParams.Builder parm_builder = BillingFlowParams.newBuilder();
                            BillingFlowParams params = parm_builder.setSkuDetails(skuDetails).build();
                            billingClient.launchBillingFlow(activity, params);
                        }
                    }
                    // This event is logged on every tap in the purchase branch, whether or not a
                    // billing flow was launched. The collection flag is set again from the current
                    // preference value.
                    if (prefs.getBoolean("analytics", true)) {
                        if (analytics != null) {
                            analytics.setAnalyticsCollectionEnabled(true);
                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Premium_Pack_Launcher");
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Premium_Pack_Launcher");
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Show_Purchase_Launcher");
                            analytics.logEvent("Premium_Pack_Launcher", bundle);
                        }
                    } else {
                        if (analytics != null) {
                            analytics.setAnalyticsCollectionEnabled(false);
                        }

                    }
                } else {
                    try {
                        // Opens the Play Store subscriptions page with productId and this app's
                        // package name as query parameters. If no activity handles the VIEW
                        // intent, a toast is shown instead, again skipped on API 25.
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + productId + "&package=" + PremiumPackLauncherDialogBuilder.this.getContext().getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1 && Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                            try {
                                Toast.makeText(context.getApplicationContext(), "Cannot open the browser", Toast.LENGTH_LONG).show();
                            } catch (Throwable ex) {
                            }
                        }
                        e.printStackTrace();
                    }
                }

            }
        });
        priceText = (TextView) contentView.findViewById(R.id.textViewPremiumPackPrice);
        subscriptionText = (TextView) contentView.findViewById(R.id.textViewSubscription);
        manageText = (TextView) contentView.findViewById(R.id.textViewSubscriptionManage);
        subscription2Layout = (LinearLayout) contentView.findViewById(R.id.LinearLayoutSubscription2);
        subscription2Text = (android.widget.TextView) contentView.findViewById(R.id.textViewSubscription2);

        // The subscription, manage and trial views start hidden. The billing callbacks decide
        // which of them become visible.
        subscriptionText.setVisibility(View.GONE);
        manageText.setVisibility(View.GONE);
        subscription2Layout.setVisibility(View.GONE);
        this.setView(contentView);
        // The close button only dismisses the dialog. The dismiss listener below then ends the
        // billing connection.
        setPositiveButton(this.getContext().getString(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs on every dismissal, including the ones triggered by the acknowledgement
                // callback and by a failed purchase, so no billing callback reaches this client's
                // connection afterwards unless purchasesUpdated has already scheduled a reconnect.
                billingClient.endConnection();
            }
        });
    }

    /**
     * Acts only on purchases in the PURCHASED state that are not yet acknowledged. Pending or
     * already acknowledged purchases are left untouched and produce no dismissal or toast.
     */
    void acknowledgePurchase(Purchase purchase) {

        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.isAcknowledged() != true) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        // Whatever the response code, the callback dismisses the dialog if
                        // setDialog supplied one and shows a thank-you toast (skipped on API 25).
                        // With no dialog set it only logs.
                        Log.d("subs-a", "AcknowledgePurchaseResponse Code:" + billingResult.getResponseCode());
                        Dialog dialog_ = dialog;
                        if (dialog_ != null) {
                            dialog.dismiss();
                            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.N_MR1) {
                                try {
                                    Toast.makeText(context.getApplicationContext(), "Thank you!", Toast.LENGTH_LONG).show();
                                } catch (Throwable e) {
                                }
                            }
                        }
                    }
                };
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);

            }
        }
    }

    /**
     * No reconnect is attempted here. The only reconnection in this class is the delayed one in
     * purchasesUpdated.
     */
    @Override
    public void onBillingServiceDisconnected() {

    }


    /**
     * Runs after each connection attempt, including the one scheduled by purchasesUpdated, so a
     * new purchase is reflected in the views once the reconnect finishes. Any result other than OK
     * stops here and leaves the purchase views hidden.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        Logger.logCaller(Log.ERROR, "onBillingSetupFinished : called");

        // Called on every setup result, before the response code is checked and before the
        // preferences below are read.
        launcherJni.kakinSetKey(self);

        SharedPreferences prefs = context.getSharedPreferences(
                "pref_file_launcher",
                Service.MODE_PRIVATE);

        // Both values are reloaded from preferences on every setup, so the product argument given
        // to the constructor is replaced by the stored "premium_idddd" value.
        this.productId = prefs.getString("premium_idddd", "");
        this.adOff = prefs.getBoolean("ad_off", false);

        // 0 is BillingResponseCode.OK.
        if (billingResult.getResponseCode() == 0) {
            if (billingClient != null) {
                Logger.logCaller(Log.ERROR, "querySkuDetailsAsyncNotif2 : call" + productId);
                // Cleared before the query so that a subscription lost since the last connection
                // no longer hides the buy views.
                isSubscribed = false;
                // "subs" is the same value as BillingClient.ProductType.SUBS, so only
                // subscriptions are listed, not one-time products.
                QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder().setProductType("subs").build();
                PurchasesResponseListener queryPurchasesResponseListener = new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchasesList) {
                        Logger.logCaller(Log.ERROR, "onQueryPurchasesResponse : called");
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // launcherJni is first called with null, then called again for each
                            // owned product id. adOff is re-read from preferences after each pair
                            // of calls.
                            launcherJni.kakin_aidi_kakunin(null);
                            launcherJni.kakinCheckDlg(self);
                            adOff = prefs.getBoolean("ad_off", false);
                            if (purchasesList != null && !purchasesList.isEmpty()) {

                                // For two owned subscriptions, productId ends as the second one's
                                // id, because each iteration overwrites it. That final value is
                                // the one querySkuDetails then queries.
                                for (Purchase purchase : purchasesList) {
                                    // The first entry of getProducts() is taken as the purchased product id.
                                    // A null or empty list skips this purchase entirely.
                                    List<String> skuList = purchase.getProducts();
                                    if (skuList != null && skuList.size() > 0) {
                                        String getProductId = skuList.get(0);
                                        if (getProductId != null) {
                                            productId = getProductId;
                                            launcherJni.kakin_aidi_kakunin(productId);
                                            launcherJni.kakinCheckDlg(self);
                                            adOff = prefs.getBoolean("ad_off", false);

                                            Logger.logCaller(Log.ERROR, "onQueryPurchasesResponse : purchasesList:" + productId);
                                            // The purchase listener is not assumed to be on the
                                            // main thread, so the manage state is posted to the
                                            // activity's UI thread. The buy row is shown here so
                                            // the manage tap path is reachable.
                                            activity.runOnUiThread(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            subscriptionText.setVisibility(View.GONE);
                                                            manageText.setVisibility(View.VISIBLE);
                                                            subscription2Layout.setVisibility(View.GONE);
                                                            buyLayout.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                            );
                                            isSubscribed = true;

                                            // The notification service is pinged only when
                                            // service_launcher_start is true. On API 26 (O) and
                                            // above it is started as a foreground service.
                                            if (prefs.getBoolean("service_launcher_start", false)) {
                                                Intent intent = new Intent(getContext(), NotificationService.class);
                                                intent.setAction("confirm_subs");
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                                    getContext().startService(intent);
                                                } else {
                                                    getContext().startForegroundService(intent);
                                                }
                                            }

                                            // Acknowledges an owned subscription found at setup.
                                            // Unlike acknowledgePurchase, the callback here only
                                            // logs and does not dismiss the dialog.
                                            if (purchase.isAcknowledged() != true) {
                                                Log.d("subs-a", "Not Acknowledged");
                                                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

                                                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                                                    @Override
                                                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                                        Log.d("subs-a", "AcknowledgePurchaseResponse Code:" + billingResult.getResponseCode());

                                                    }
                                                };
                                                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Called whatever the purchase query returned, so pricing still loads when
                        // that query fails. It runs after the loop, so it uses the last owned
                        // product id.
                        querySkuDetails();
                    }
                };
                billingClient.queryPurchasesAsync(queryPurchasesParams, queryPurchasesResponseListener);
            }
        }
    }
    private BillingClient billingClient;

    /**
     * Requests one subscription product, the current productId, and updates the price, trial text
     * and view visibility from the answer. When the product details feature is unsupported, it
     * repeats the request through the SKU details API.
     */
    void querySkuDetails() {

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                ImmutableList.of(
                                        QueryProductDetailsParams.Product.newBuilder()
                                                .setProductId(productId)
                                                .setProductType(BillingClient.ProductType.SUBS)
                                                .build()))
                        .build();

        ProductDetailsResponseListener productDetailsResponseListener = new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                Logger.logCaller(Log.ERROR, "onSkuDetailsResponseNotif : called");

                int responseCode = billingResult.getResponseCode();
                // Results are ignored unless the code is OK and a returned product's id equals
                // productId exactly. Entries with other ids are skipped.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    if (list != null) {
                        for (ProductDetails productDetails : list) {
                            if (productDetails.getProductId().equals(productId)) {
                                // Stored as soon as the id matches, even if it has no offers, so a
                                // later tap still reads its first offer.
                                PremiumPackLauncherDialogBuilder.this.productDetails = productDetails;
                                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetailsList = productDetails.getSubscriptionOfferDetails();
                                if (subscriptionOfferDetailsList != null && !subscriptionOfferDetailsList.isEmpty()) {
                                    ProductDetails.PricingPhases subscriptionOfferDetails = subscriptionOfferDetailsList.get(0).getPricingPhases();
                                    if (subscriptionOfferDetails != null) {
                                        List<ProductDetails.PricingPhase> pricingPhaseList = subscriptionOfferDetails.getPricingPhaseList();
                                        if (pricingPhaseList != null && !pricingPhaseList.isEmpty()) {

                                            // The last pricing phase is shown as the price. For
                                            // phases [free 7-day trial, 4.99 monthly], priceText
                                            // becomes "4.99 / " plus the billing_month string.
                                            ProductDetails.PricingPhase pricingPhase = pricingPhaseList.get(pricingPhaseList.size() - 1);
                                            if (pricingPhase != null) {
                                                String price = pricingPhase.getFormattedPrice() + " / " + getContext().getString(R.string.billing_month);
                                                activity.runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                priceText.setText(price);
                                                            }
                                                        }
                                                );
                                            }
                                            ProductDetails.PricingPhase pricingPhase2 = pricingPhaseList.get(0);
                                            if (pricingPhase2 != null) {
                                                // A free first phase is the trial period
                                                if (pricingPhase2.getPriceAmountMicros() == 0) {
                                                    // The billing period is parsed as an ISO-8601 period
                                                    // and only its day field is shown. "P7D" and "P1W"
                                                    // both give 7, but "P1M" gives 0, because months are
                                                    // not converted to days.
                                                    Period period = Period.parse(pricingPhase2.getBillingPeriod());
                                                    String text = String.format(context.getString(R.string.billing_buy_subscription_trial), period.getDays());
                                                    activity.runOnUiThread(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    subscription2Text.setText(text);
                                                                    // Only a non-subscriber sees the trial line and the
                                                                    // subscribe views. Subscribers keep the manage state
                                                                    // set in onBillingSetupFinished.
                                                                    if (isSubscribed == false) {

                                                                        subscription2Layout.setVisibility(View.VISIBLE);
                                                                        subscriptionText.setVisibility(View.VISIBLE);
                                                                        manageText.setVisibility(View.GONE);
                                                                        buyLayout.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                            }
                                                    );
                                                } else {
                                                    // With a paid first phase the trial row stays
                                                    // hidden, and only the subscribe text and buy row
                                                    // are shown to non-subscribers.
                                                    activity.runOnUiThread(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    if (isSubscribed == false) {

                                                                        subscription2Layout.setVisibility(View.GONE);
                                                                        subscriptionText.setVisibility(View.VISIBLE);
                                                                        manageText.setVisibility(View.GONE);
                                                                        buyLayout.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                            }
                                                    );
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Fall back to the SKU details query when product details are not supported
                if (responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                    // The fallback asks for a single SKU, the current productId, with the same
                    // subscription type string.
                    List<String> skuList = new ArrayList<> ();
                    skuList.add(productId);
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.ProductType.SUBS);
                    billingClient.querySkuDetailsAsync(
                            params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    Logger.logCaller(Log.ERROR, "onSkuDetailsResponseNotif : called");
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        if (skuDetailsList != null) {

                                            for (SkuDetails skuDetails1 : skuDetailsList) {
                                                if (skuDetails1.getSku().equals(productId)) {
                                                    // Stored in the field so that a later tap on the buy
                                                    // row launches the SKU-based flow.
                                                    skuDetails = skuDetails1;
                                                    String price = skuDetails.getPrice() + " / " + getContext().getString(R.string.billing_month);
                                                    // This branch always fills and shows the trial line
                                                    // for a matching SKU, while the product details
                                                    // branch shows it only when the first phase is free.
                                                    // Only the day field of the parsed period is used.
                                                    Period period = Period.parse(skuDetails.getFreeTrialPeriod());
                                                    String text =  String.format(context.getString(R.string.billing_buy_subscription_trial), period.getDays());

                                                    activity.runOnUiThread(
                                                            new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    priceText.setText(price);

                                                                    subscription2Text.setText(text);
                                                                    if (isSubscribed == false) {

                                                                        subscription2Layout.setVisibility(View.VISIBLE);
                                                                        subscriptionText.setVisibility(View.VISIBLE);
                                                                        manageText.setVisibility(View.GONE);
                                                                        buyLayout.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                            }
                                                    );


                                                }
                                            }
                                        }
                                    }
                                }
                            });
                }
            }
        };
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, productDetailsResponseListener);
    }

    /**
     * The billing client calls this after a billing flow. With an OK code and a non-null list,
     * each purchase is passed to acknowledgePurchase. A cancellation or any other outcome
     * dismisses the dialog, if one was set.
     */
    @Override
    public void onPurchasesUpdated(final BillingResult billingResult,
                                   final List<Purchase> purchases) {
        boolean isPurchases = false;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (final Purchase purchase : purchases) {

                acknowledgePurchase(purchase);
                // Set once any purchase is in the list. An OK result with an empty list therefore
                // takes the dismiss path.
                isPurchases = true;
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
        } else {
        }

        if (isPurchases) {
            // The dialog stays open on this path and is closed by the acknowledgement callback.
            purchasesUpdated();
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

    }
    /**
     * Pings the notification service when service_launcher_start is set, then tears down and
     * rebuilds the billing connection so onBillingSetupFinished reruns and moves the views to the
     * manage state.
     */
    public void purchasesUpdated() {
        SharedPreferences prefs = context.getSharedPreferences(
                "pref_file_launcher",
                Service.MODE_PRIVATE);
        if (prefs.getBoolean("service_launcher_start", false)) {
            Intent intent = new Intent(getContext(), NotificationService.class);
            intent.setAction("confirm_subs");
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                getContext().startService(intent);
            } else {
                getContext().startForegroundService(intent);
            }
        }
        billingClient.endConnection();
        // The Handler is bound to the calling thread's looper and reconnects 1000 ms after the
        // connection is ended. The restart reuses the same client and listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                billingClient.startConnection(self);
            }
        }, 1000);
    }

    /**
     * Must be called with the AlertDialog built from this builder, or the billing callbacks cannot
     * dismiss it.
     */
    public void setDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Writes a boolean into "pref_file_launcher", the same file from which ad_off, analytics and
     * service_launcher_start are read. Those values take effect the next time they are read, for
     * example when onBillingSetupFinished runs.
     */
    public void taisaku_ki_wo_kakikomu_b(String key, boolean col) {
        SharedPreferences prefs = getContext().getSharedPreferences(
                "pref_file_launcher",
                Service.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putBoolean(key, col).apply();
        }
    }
    /**
     * String variant of the same write. A value stored under "premium_idddd" becomes productId at
     * the next onBillingSetupFinished.
     */
    public void taisaku_ki_wo_kakikomu_s(String key, String col) {
        SharedPreferences prefs = getContext().getSharedPreferences(
                "pref_file_launcher",
                Service.MODE_PRIVATE);
        if (prefs != null) {
            prefs.edit().putString(key, col).apply();
        }
    }
}
