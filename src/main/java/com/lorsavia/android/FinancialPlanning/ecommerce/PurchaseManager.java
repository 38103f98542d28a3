/*
 * Process-wide singleton that buys products and reports their receipts. connect supplies the
 * screen, its service and a listener that is registered with ObserverUtil; purchase picks Amazon
 * when the manufacturer is Amazon and Google Play otherwise. A Play purchase returns its receipt
 * at once; the receipt is sent with the subscriber request and then announced to the listeners. An
 * Amazon purchase is only started here. Product ids come from document data that a caller must
 * store with setDocumentData after loadProducts.
 */
package com.lorsavia.android.FinancialPlanning.ecommerce;

import java.util.Map;

import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.PlayBilling;
import com.lorsavia.android.FinancialPlanning.LorsaviaApplication;
import com.lorsavia.android.FinancialPlanning.activities.InAppPurchaseActivity;
import com.lorsavia.android.FinancialPlanning.service.ServiceCallback;
import com.lorsavia.android.FinancialPlanning.service.WebService;
import com.lorsavia.android.FinancialPlanning.service.api.requests.ServiceRequest;
import com.lorsavia.android.FinancialPlanning.service.api.requests.SubscriberRequest;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.InAppProductsMetadata;

/**
 * Buys on the device's store; the answer to each receipt goes to the screen given to connect.
 */
public class PurchaseManager {

    private static PurchaseManager instance;

    private PurchaseListener listener;
    private InAppPurchaseActivity activity;
    private WebService service;
    private JSONObject documentData;
    private String nonce;

    public static synchronized PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    public PurchaseManager connect(PurchaseListener listener, Handler handler,
            InAppPurchaseActivity activity, Context context, WebService service) {
        // The listener stays registered until release is called.
        ObserverUtil.register(listener);
        this.listener = listener;
        this.activity = activity;
        this.service = service;
        return this;
    }

    /**
     * The service, product data and nonce stay set.
     */
    public void release() {
        ObserverUtil.unregister(listener);
        listener = null;
        activity = null;
    }

    public void requestPurchase(String sku, String itemType, String payload) {
        // With no payload, the nonce stored by setNonce is sent instead; a null receipt means
        // nothing was bought.
        String receipt = PlayBilling.purchase(sku, itemType, payload != null ? payload : nonce);
        if (receipt != null) {
            sendReceipt(activity, service, sku, receipt);
        }
        // Listeners are notified of failures too, with purchased false, and only after the receipt
        // request has been submitted.
        ObserverUtil.notifyPurchaseStateChange(sku, receipt != null);
    }

    public void restorePurchases() {
        // Submits one subscriber request per owned purchase, taking the sku from the key and the
        // receipt from the value.
        for (Map.Entry<String, String> purchase : PlayBilling.getOwnedPurchases().entrySet()) {
            sendReceipt(activity, service, purchase.getKey(), purchase.getValue());
        }
        // Fires as soon as the requests are submitted, not when their answers arrive, because
        // submit returns at once.
        ObserverUtil.notifyRestoreFinished();
    }

    /** Records the purchase with the service; the screen gets the collection that answers it. */
    static void sendReceipt(InAppPurchaseActivity activity, WebService service, String sku, String receipt) {
        // Package-private and static so that AmazonPurchaseObserver can use it too.
        service.submit(SubscriberRequest.create(activity, service, activity)
                .param("sku", sku).param("receipt", receipt), activity);
    }

    public void initiateAmazonPurchase(String sku) {
        PurchasingManager.initiatePurchaseRequest(sku);
    }

    public void purchase(InAppPurchaseActivity activity, DocumentMetadata doc, String type) {
        String sku = getProductId(doc, type);
        if (LorsaviaApplication.isAmazon()) {
            initiateAmazonPurchase(sku);
        } else {
            this.activity = activity;
            // The type "subscription" maps to the Play item type "subs"; any other type, including
            // null, maps to "inapp". Only this path replaces the stored screen.
            requestPurchase(sku, "subscription".equals(type) ? "subs" : "inapp", null);
        }
    }

    public String getProductId(DocumentMetadata doc, String type) {
        // documentData maps a document id, as a string, to an object of type-to-sku entries. For
        // id 1 and type "single_issue" the result is documentData["1"]["single_issue"], and a
        // missing level at any step gives null.
        JSONObject skus = documentData == null ? null
                : documentData.optJSONObject(String.valueOf(doc.getDocumentId()));
        return skus == null ? null : skus.optString(type, null);
    }

    public void loadProducts(WebService service, ServiceCallback callback, Context context) {
        // Request id 11; the answer goes only to the callback and is not stored here.
        service.submit(new ServiceRequest(context, 11, "products", InAppProductsMetadata.class), callback);
    }

    public void setService(WebService service) {
        this.service = service;
    }

    public void setDocumentData(JSONObject documentData) {
        this.documentData = documentData;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
