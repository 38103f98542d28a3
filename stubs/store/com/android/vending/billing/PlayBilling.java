package com.android.vending.billing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Google Play billing service, which is not rebuilt here. It answers unpaid
 * (a null receipt); only a test's own call to setPaid(true) lets a purchase go through.
 */
public class PlayBilling {

    private static final Map<String, String> owned = new LinkedHashMap<String, String>();
    private static boolean paid;

    public static void setPaid(boolean paid) {
        PlayBilling.paid = paid;
    }

    public static synchronized String purchase(String sku, String type, String payload) {
        if (!paid || sku == null) {
            return null;
        }
        String receipt = type + ":" + payload + ":" + UUID.randomUUID();
        owned.put(sku, receipt);
        return receipt;
    }

    /** The receipts of the skus owned, by sku. */
    public static synchronized Map<String, String> getOwnedPurchases() {
        return new LinkedHashMap<String, String>(owned);
    }
}
