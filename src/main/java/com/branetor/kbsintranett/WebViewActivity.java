/*
 * Sets up a toolbar and a WebView from the two intent extras and loads the page. The toolbar arrow
 * and the Back key leave it in different ways.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows "extra_url" inside the app, under the title "extra_title".
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("extra_title"));
        // The arrow closes the activity at once, skipping the page history.
        toolbar.setNavigationOnClickListener(v -> finish());

        webView = findViewById(R.id.webview);
        // Scripts and DOM storage are turned on, so pages that need them can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());

        String url = getIntent().getStringExtra("extra_url");
        // Without an address, the view stays blank.
        if (url != null) webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back steps through visited pages first and only then closes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
