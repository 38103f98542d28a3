/*
 * Login answer: the subscriber id and whether the service found an existing subscriber.
 */
package com.lorsavia.webreader.view.data.response;

import org.json.JSONObject;

public class SubscriberMetadata extends WSBase {

    private final String subscriberId;
    private final boolean existingSubscriber;

    public SubscriberMetadata(JSONObject json) {
        super(json);
        // Null when missing, unlike the one-argument optString, which would give an empty string.
        subscriberId = json.optString("subscriberId", null);
        existingSubscriber = json.optBoolean("existingSubscriber");
    }

    public String getSubscriberId() {
        return subscriberId;
    }

    public boolean foundExistingSubscriber() {
        return existingSubscriber;
    }
}
