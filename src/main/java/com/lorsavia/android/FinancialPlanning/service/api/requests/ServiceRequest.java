/*
 * Describes one service call: a path with query parameters, a request id that is handed back to
 * the callback, and the answer class that parse builds from the JSON reply.
 */
package com.lorsavia.android.FinancialPlanning.service.api.requests;

import org.json.JSONObject;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.lorsavia.android.FinancialPlanning.LorsaviaApplication;
import com.lorsavia.webreader.view.data.response.WSBase;

public class ServiceRequest {

    private final int requestId;
    private final Class<? extends WSBase> answerClass;
    private final Uri.Builder uri;

    public ServiceRequest(Context context, int requestId, String path, Class<? extends WSBase> answerClass) {
        this.requestId = requestId;
        this.answerClass = answerClass;
        uri = new Uri.Builder().path(path);
        LorsaviaApplication app = (LorsaviaApplication) context.getApplicationContext();
        // Every request carries the subscriber id, when one is set, and the device's ANDROID_ID.
        param("subscriberId", app.getSubscriberId());
        param("device", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public ServiceRequest param(String name, String value) {
        // Null values are dropped, so a logged-out request has no subscriberId parameter.
        if (value != null) {
            uri.appendQueryParameter(name, value);
        }
        return this;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getRelativeUrl() {
        // Gives the path and query only, with no leading slash; a subscriber request with id 1
        // starts "subscriber?subscriberId=1".
        return uri.build().toString();
    }

    public WSBase parse(JSONObject json) throws Exception {
        // The answer class needs a public constructor taking a JSONObject; reflection errors
        // propagate to WebService, which treats them as a failure.
        return answerClass.getConstructor(JSONObject.class).newInstance(json);
    }
}
