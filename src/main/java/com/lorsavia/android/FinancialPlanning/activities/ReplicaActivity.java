/*
 * Reader screen that shows the short title of the application's current document.
 */
package com.lorsavia.android.FinancialPlanning.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.lorsavia.android.FinancialPlanning.LorsaviaApplication;

/**
 * The reader: shows the open document.
 */
public class ReplicaActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView title = new TextView(this);
        // A current document must be set before this starts; openDocument sets it right before
        // starting this screen.
        title.setText(((LorsaviaApplication) getApplication()).getDocument().getShortTitle());
        setContentView(title);
    }
}
