/*
 * Base for screens that talk to the web service. It creates a WebService in onCreate and calls the
 * subclass hooks serviceConnected on every onStart and serviceDisconnected on every onStop, so a
 * subclass that submits in serviceConnected reloads each time it becomes visible. Helpers reach
 * the application's shared state and open the reader or the browser; configureViews must run
 * before setLoading.
 */
package com.lorsavia.android.FinancialPlanning.auth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorsavia.android.FinancialPlanning.LorsaviaApplication;
import com.lorsavia.android.FinancialPlanning.activities.BrowserActivity;
import com.lorsavia.android.FinancialPlanning.activities.ReplicaActivity;
import com.lorsavia.android.FinancialPlanning.service.ServiceCallback;
import com.lorsavia.android.FinancialPlanning.service.WebService;
import com.lorsavia.android.FinancialPlanning.service.api.requests.ServiceRequest;
import com.lorsavia.android.FinancialPlanning.util.Strings;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

public abstract class LoginActivity extends Activity implements ServiceCallback {

    protected WebService service;
    /**
     * String resource id for the progress message; set it before configureViews reads it.
     */
    protected int loadingMessageId;
    protected DocumentMetadata document;

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        service = new WebService(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        serviceConnected();
    }

    @Override
    public void onStop() {
        super.onStop();
        serviceDisconnected();
    }

    protected LorsaviaApplication app() {
        return (LorsaviaApplication) getApplication();
    }

    protected boolean hasCredentials() {
        // Needs both the logged-in flag and a non-empty subscriber id.
        return app().isLoggedIn() && !Strings.isEmpty(app().getSubscriberId());
    }

    protected void authenticate() {
        // Request id 12, answered as a plain WSBase; the ServiceRequest constructor adds the
        // subscriber id and device id.
        service.submit(new ServiceRequest(this, 12, "authenticate", WSBase.class), this);
    }

    protected void openDocument(DocumentMetadata doc) {
        // Set first because the reader reads the current document in its onCreate.
        app().setDocument(doc);
        startActivity(new Intent(this, ReplicaActivity.class));
    }

    protected void openUrl(String url) {
        startActivity(new Intent(this, BrowserActivity.class).setData(Uri.parse(url)));
    }

    protected void refreshDocument() {
        document = app().getDocument();
    }

    protected void configureViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(loadingMessageId));
    }

    protected void setLoading(boolean loading) {
        if (loading) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }
}
