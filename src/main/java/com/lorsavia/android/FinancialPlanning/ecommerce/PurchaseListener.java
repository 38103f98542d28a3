/*
 * Events that ObserverUtil passes to every registered purchase listener.
 */
package com.lorsavia.android.FinancialPlanning.ecommerce;

public interface PurchaseListener {

    void onPurchaseStateChange(String sku, boolean purchased);

    void onRestoreFinished();
}
