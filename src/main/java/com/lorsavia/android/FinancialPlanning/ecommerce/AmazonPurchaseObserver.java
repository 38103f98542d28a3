/*
 * Receives Amazon purchase results. A result without a receipt is only logged. A result with a
 * receipt shows the success toast on the purchase screen and is sent to the service through
 * PurchaseManager.sendReceipt, whose answer goes back to that screen.
 */
package com.lorsavia.android.FinancialPlanning.ecommerce;

import com.amazon.inapp.purchasing.PurchasingManager.PurchasingObserver;
import com.lorsavia.android.FinancialPlanning.activities.InAppPurchaseActivity;
import com.lorsavia.android.FinancialPlanning.service.WebService;
import com.lorsavia.android.FinancialPlanning.util.Logger;

/**
 * Sends the receipt of each paid Amazon purchase to the service.
 */
public class AmazonPurchaseObserver implements PurchasingObserver {

    private static final String TAG = "AmazonPurchaseObserver";

    private final InAppPurchaseActivity activity;
    private WebService service;
    private String userId;

    public AmazonPurchaseObserver(InAppPurchaseActivity activity, WebService service) {
        this.activity = activity;
        this.service = service;
    }

    /**
     * Replaces the service that later receipts are sent with.
     */
    public void setService(WebService service) {
        this.service = service;
    }

    @Override
    public void onGetUserIdResponse(String userId) {
        Logger.debug(TAG, "user id " + userId);
        this.userId = userId;
    }

    @Override
    public void onPurchaseResponse(String sku, String receipt) {
        // A null receipt means nothing was bought, so no toast is shown and no request is sent.
        if (receipt == null) {
            Logger.warn(TAG, "not purchased: " + sku);
            return;
        }
        activity.showPurchaseSuccessToast();
        PurchaseManager.sendReceipt(activity, service, sku, receipt);
    }
}
