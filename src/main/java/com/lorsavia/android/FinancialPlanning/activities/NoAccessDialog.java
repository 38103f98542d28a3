/*
 * Screen built in code that tells the user the account cannot open a document, naming it by its
 * short title, with a button that closes the screen. Callers use show, which passes the title as
 * an intent extra.
 */
package com.lorsavia.android.FinancialPlanning.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.FinancialPlanning.R;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * A small dialog-like screen saying that the account has no access to a document.
 */
public class NoAccessDialog extends Activity {

    /**
     * Extra key shared by show and onCreate.
     */
    private static final String EXTRA_TITLE = "title";

    public static void show(Activity activity, boolean offerPurchase, DocumentMetadata doc) {
        activity.startActivity(new Intent(activity, NoAccessDialog.class).putExtra(EXTRA_TITLE, doc.getShortTitle()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(this);
        // The no_access string resource receives the title as its format argument.
        message.setText(getString(R.string.no_access, getIntent().getStringExtra(EXTRA_TITLE)));
        layout.addView(message);
        Button close = new Button(this);
        close.setText(R.string.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only finishes this screen; it keeps no state.
                finish();
            }
        });
        layout.addView(close);
        setContentView(layout);
    }
}
