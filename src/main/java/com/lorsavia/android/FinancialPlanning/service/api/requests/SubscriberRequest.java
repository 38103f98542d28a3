package com.lorsavia.android.FinancialPlanning.service.api.requests;

import android.content.Context;

import com.lorsavia.android.FinancialPlanning.service.ServiceCallback;
import com.lorsavia.android.FinancialPlanning.service.WebService;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;

/**
 * The subscription status; with the params sku and receipt it records a purchase first.
 */
public class SubscriberRequest extends ServiceRequest {

    private SubscriberRequest(Context context) {
        super(context, 2, "subscriber", CollectionMetadata.class);
    }

    public static SubscriberRequest create(Context context, WebService service, ServiceCallback callback) {
        return new SubscriberRequest(context);
    }
}
