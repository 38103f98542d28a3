/*
 * Base of every service answer; status and message default to empty strings when the reply lacks
 * them.
 */
package com.lorsavia.webreader.view.data.response;

import org.json.JSONObject;

public class WSBase {

    private final String status;
    private final String message;

    public WSBase(JSONObject json) {
        status = json.optString("status");
        message = json.optString("message");
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
