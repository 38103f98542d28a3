/*
 * Login request: request id 8 to the "login" path with email and type parameters, answered as
 * SubscriberMetadata.
 */
package com.lorsavia.android.FinancialPlanning.service.api.requests;

import android.content.Context;

import com.lorsavia.android.FinancialPlanning.service.ServiceCallback;
import com.lorsavia.android.FinancialPlanning.service.WebService;
import com.lorsavia.webreader.view.data.response.SubscriberMetadata;

public class LoginRequest extends ServiceRequest {

    private LoginRequest(Context context) {
        super(context, 8, "login", SubscriberMetadata.class);
    }

    public static LoginRequest create(Context context, WebService service, ServiceCallback callback,
            String email, String loginType) {
        LoginRequest request = new LoginRequest(context);
        // param skips null values, so a missing email or type is simply left out of the URL.
        request.param("email", email).param("type", loginType);
        return request;
    }
}
