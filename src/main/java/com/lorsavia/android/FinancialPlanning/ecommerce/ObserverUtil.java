/*
 * Process-wide registry of purchase listeners; notifications run synchronously on the caller's
 * thread, in registration order.
 */
package com.lorsavia.android.FinancialPlanning.ecommerce;

import java.util.ArrayList;
import java.util.List;

public class ObserverUtil {

    private static final List<PurchaseListener> listeners = new ArrayList<PurchaseListener>();

    public static void register(PurchaseListener listener) {
        // Ignores null and any listener already present, as judged by equals.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(PurchaseListener listener) {
        listeners.remove(listener);
    }

    public static void notifyPurchaseStateChange(String sku, boolean purchased) {
        // The live list is iterated, so a listener must not register or unregister from inside a
        // callback, or ArrayList throws ConcurrentModificationException.
        for (PurchaseListener listener : listeners) {
            listener.onPurchaseStateChange(sku, purchased);
        }
    }

    public static void notifyRestoreFinished() {
        for (PurchaseListener listener : listeners) {
            listener.onRestoreFinished();
        }
    }
}
