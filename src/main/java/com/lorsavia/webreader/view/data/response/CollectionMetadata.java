/*
 * The subscriber's collection as the service reports it: the contact and account links, whether
 * subscriptions and single issues can be bought in the app, and the documents in reply order.
 */
package com.lorsavia.webreader.view.data.response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionMetadata extends WSBase {

    private final String contactUs;
    private final String manageAccountUrl;
    private final boolean inAppSubscription;
    private final boolean inAppSingleIssue;
    private final List<DocumentMetadata> documents = new ArrayList<DocumentMetadata>();

    public CollectionMetadata(JSONObject json) {
        super(json);
        // optString gives an empty string for a missing key, and optBoolean gives false.
        contactUs = json.optString("contactUs");
        manageAccountUrl = json.optString("manageAccountUrl");
        inAppSubscription = json.optBoolean("inAppSubscription");
        inAppSingleIssue = json.optBoolean("inAppSingleIssue");
        JSONArray docs = json.optJSONArray("documents");
        // A missing documents array leaves the list empty.
        for (int i = 0; docs != null && i < docs.length(); i++) {
            documents.add(new DocumentMetadata(docs.optJSONObject(i)));
        }
    }

    public String getContactUs() {
        return contactUs;
    }

    public String getManageAccountUrl() {
        return manageAccountUrl;
    }

    public boolean isInAppSubscription() {
        return inAppSubscription;
    }

    public boolean isInAppSingleIssue() {
        return inAppSingleIssue;
    }

    /**
     * Returns the list itself, so the application shares this same list object.
     */
    public List<DocumentMetadata> getDocuments() {
        return documents;
    }
}
