package com.pritetec.cipclient;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of one inserzione, loading the URL given in the extra "urlget".
 */
public class WebviewAct extends Activity {
    /**
     * Package-visible: MainCipTest reads the URL this view last loaded.
     */
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        webView = findViewById(R.id.webview);
        webView.loadUrl(getIntent().getStringExtra("urlget"));
    }
}
