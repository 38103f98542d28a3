/*
 * Lists the titles of the documents in the subscriber's collection and reloads the collection each
 * time the screen starts, because LoginActivity.onStart calls serviceConnected. A tapped document
 * opens in the reader when it has access; otherwise it becomes the application's current document
 * and the purchase screen opens. Each reload's answer is stored in the application, and if the
 * purchase screen was opened for a document that now has access, that document opens.
 */
package com.lorsavia.android.FinancialPlanning.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorsavia.android.FinancialPlanning.R;
import com.lorsavia.android.FinancialPlanning.auth.AccessChecker;
import com.lorsavia.android.FinancialPlanning.auth.LoginActivity;
import com.lorsavia.android.FinancialPlanning.service.api.requests.SubscriberRequest;
import com.lorsavia.android.FinancialPlanning.util.Logger;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

/**
 * The launcher: the documents that the service sends.
 */
public class LibraryActivity extends LoginActivity {

    private static final String TAG = "LibraryActivity";

    private ArrayAdapter<String> titles;
    /** Set while the purchase screen is open: a document that gains access there opens. */
    private boolean purchaseOpened = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Titles are added in the same order as the application's document list, so a row position
        // indexes that list directly.
        titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(titles);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DocumentMetadata doc = app().getDocuments().get(position);
                if (AccessChecker.hasAccess(doc)) {
                    openDocument(doc);
                } else {
                    app().setDocument(doc);
                    openPurchaseScreen(false);
                }
            }
        });
        setContentView(list);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.account);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item opens the account screen; onCreateOptionsMenu adds only one.
        openPurchaseScreen(true);
        return true;
    }

    private void openPurchaseScreen(boolean account) {
        app().setReturnActivity(this);
        // Only the document path arms the automatic open after returning; opening the account
        // screen clears it.
        purchaseOpened = !account;
        startActivity(new Intent(this, InAppPurchaseActivity.class)
                .putExtra(InAppPurchaseActivity.EXTRA_ACCOUNT, account));
    }

    @Override
    public void serviceConnected() {
        service.submit(SubscriberRequest.create(this, service, this), this);
    }

    @Override
    public void serviceDisconnected() {
    }

    @Override
    public void didFinishServiceOperation(WSBase payload, int requestId) {
        // The subscriber request is the only one this screen submits, and its answer class is
        // CollectionMetadata.
        CollectionMetadata cmd = (CollectionMetadata) payload;
        app().setCollection(cmd);
        app().setDocuments(cmd.getDocuments());
        // Keeps a document chosen earlier, for example before the purchase screen opened; only
        // when none is set does the first one become current, and an empty collection leaves it
        // null.
        if (app().getDocument() == null && !cmd.getDocuments().isEmpty()) {
            app().setDocument(cmd.getDocuments().get(0));
        }
        titles.clear();
        for (DocumentMetadata doc : cmd.getDocuments()) {
            titles.add(doc.getShortTitle());
        }
        // The flag is cleared after every answer, so the automatic open happens at most once per
        // visit to the purchase screen.
        if (purchaseOpened && AccessChecker.hasAccess(app().getDocument())) {
            openDocument(app().getDocument());
        }
        purchaseOpened = false;
    }

    @Override
    public void didFailServiceOperation(WSBase payload, int requestId) {
        Logger.warn(TAG, "request " + requestId + " failed");
    }
}
