/*
 * Opens a WebView filling the screen on an asset page picked by the int "type" extra that start()
 * puts in.
 */
package com.fenlenia.lsplat.bitdog.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows one of the app's pages, web_&lt;type&gt;.html in the assets.
 */
public class WebActivity extends Activity {

    public static void start(Context context, int type) {
        context.startActivity(new Intent(context, WebActivity.class).putExtra("type", type));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // Without the extra the type falls back to 1, loading web_1.html; type 2 loads web_2.html.
        webView.loadUrl("file:///android_asset/web_" + getIntent().getIntExtra("type", 1) + ".html");
    }
}
