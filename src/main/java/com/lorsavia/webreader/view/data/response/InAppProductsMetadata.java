/*
 * Products answer carrying the nonce and per-document product data that PurchaseManager's setNonce
 * and setDocumentData take.
 */
package com.lorsavia.webreader.view.data.response;

import org.json.JSONObject;

public class InAppProductsMetadata extends WSBase {

    private final String androidNonce;
    private final JSONObject documentData;

    public InAppProductsMetadata(JSONObject json) {
        super(json);
        // The explicit null default makes a missing nonce null rather than an empty string; a
        // missing documentData is null too.
        androidNonce = json.optString("androidNonce", null);
        documentData = json.optJSONObject("documentData");
    }

    public String getAndroidNonce() {
        return androidNonce;
    }

    public JSONObject getDocumentData() {
        return documentData;
    }
}
