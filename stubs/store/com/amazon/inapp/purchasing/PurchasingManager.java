package com.amazon.inapp.purchasing;

import java.util.UUID;

/**
 * Stand-in for the Amazon in-app purchasing service, which is not rebuilt here. It answers
 * unpaid; only a test's own call to setPaid(true) lets a purchase go through.
 */
public class PurchasingManager {

    /** What the service calls back; the receipt is null when a purchase is not paid. */
    public interface PurchasingObserver {

        void onGetUserIdResponse(String userId);

        void onPurchaseResponse(String sku, String receipt);
    }

    private static final String USER_ID = UUID.randomUUID().toString();

    private static PurchasingObserver observer;
    private static boolean paid;

    public static void setPaid(boolean paid) {
        PurchasingManager.paid = paid;
    }

    public static void registerObserver(PurchasingObserver observer) {
        PurchasingManager.observer = observer;
    }

    public static void initiateGetUserIdRequest() {
        observer.onGetUserIdResponse(USER_ID);
    }

    public static void initiatePurchaseRequest(String sku) {
        observer.onPurchaseResponse(sku, paid && sku != null ? UUID.randomUUID().toString() : null);
    }
}
