/*
 * Purchase listener for the purchase screen that forwards each event to it through the given
 * Handler, so the screen's methods run on that handler's thread rather than the caller's.
 */
package com.lorsavia.android.FinancialPlanning.ecommerce;

import android.os.Handler;

import com.lorsavia.android.FinancialPlanning.activities.InAppPurchaseActivity;

public class BillingObserver implements PurchaseListener {

    private final InAppPurchaseActivity activity;
    private final Handler handler;

    public BillingObserver(InAppPurchaseActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    @Override
    public void onPurchaseStateChange(String sku, boolean purchased) {
        // Failed purchases are ignored; only a completed one shows the toast.
        if (purchased) {
            handler.post(new Runnable() {
                public void run() {
                    activity.showPurchaseSuccessToast();
                }
            });
        }
    }

    @Override
    public void onRestoreFinished() {
        handler.post(new Runnable() {
            public void run() {
                activity.hideRestoreDialog();
            }
        });
    }
}
