package com.evverex.hire.localguide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evverex.hire.localguide.businessLogic.LoginManager;
import com.evverex.hire.localguide.library.MyLogcat;

/**
 * In-app web page: shows the "url" extra in a WebView under the "title" extra. With
 * "addPostLogin" the page gets the session as the provider and access_token query parameters,
 * as the recharge and visit URLs carry them.
 */
public class Browser extends BaseActivity {

    private static final String TAG = "Browser";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        setTitle(title != null ? title : "");

        // The callers start this screen for a result and refresh on return (credits after a
        // recharge), so a result is always set.
        setResult(RESULT_OK);

        String url = intent.getStringExtra("url");
        if (url == null) {
            finish();
            return;
        }
        if (intent.getBooleanExtra("addPostLogin", false)) {
            url += (url.contains("?") ? "&" : "?") + "provider=" + LoginManager.getInstance().getLoginTypeString()
                    + "&access_token=" + LoginManager.getInstance().getAccessToken();
        }

        final ProgressBar progress = findViewById(R.id.browserProgress);
        webView = findViewById(R.id.browserWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Web pages stay in this screen; other schemes (mailto:, tel:, market:, …) go to
                // the app that handles them.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    MyLogcat.e(TAG, e.getMessage(), e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progress.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
