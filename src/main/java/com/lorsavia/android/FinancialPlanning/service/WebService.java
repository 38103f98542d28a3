/*
 * Runs each request on its own background thread. The thread fetches the service URL from
 * resources plus the request's relative URL, reads the reply as UTF-8 JSON and parses it into the
 * request's answer class. Exactly one callback follows each request, posted to the main thread.
 */
package com.lorsavia.android.FinancialPlanning.service;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorsavia.android.FinancialPlanning.R;
import com.lorsavia.android.FinancialPlanning.service.api.requests.ServiceRequest;
import com.lorsavia.android.FinancialPlanning.util.Logger;
import com.lorsavia.webreader.view.data.response.WSBase;

public class WebService {

    private static final String TAG = "WebService";

    private final String serviceUrl;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread created this
     * object.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WebService(Context context) {
        // Read once; each relative URL is appended to it with no separator added.
        serviceUrl = context.getString(R.string.service_url);
    }

    /** Sends the request in the background; the callback gets the answer on the main thread. */
    public void submit(final ServiceRequest request, final ServiceCallback callback) {
        // The thread is named after TAG, and the tests detect requests in flight by that name.
        new Thread(new Runnable() {
            @Override
            public void run() {
                WSBase payload = null;
                try (InputStream in = new URL(serviceUrl + request.getRelativeUrl()).openStream()) {
                    payload = request.parse(new JSONObject(new String(in.readAllBytes(), "UTF-8")));
                } catch (Exception e) {
                    Logger.warn(TAG, "request " + request.getRequestId() + " failed: " + e);
                }
                final WSBase answer = payload;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer != null) {
                            callback.didFinishServiceOperation(answer, request.getRequestId());
                        } else {
                            callback.didFailServiceOperation(null, request.getRequestId());
                        }
                    }
                });
            }
        }, TAG).start();
    }
}
