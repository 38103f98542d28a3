/*
 * Full-screen WebView that loads the URL carried as the intent's data, which openUrl in
 * LoginActivity sets.
 */
package com.lorsavia.android.FinancialPlanning.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page at the intent's URL.
 */
public class BrowserActivity extends Activity {

    /**
     * Joins by plain concatenation, so ("u", "t") gives <a href="u">t</a>.
     */
    public static String buildLink(String url, String text) {
        return "<a href=\"" + url + "\">" + text + "</a>";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getDataString());
    }
}
