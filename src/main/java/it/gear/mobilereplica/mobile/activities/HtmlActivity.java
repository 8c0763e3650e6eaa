package it.gear.mobilereplica.mobile.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows an information page (extra ContentUrl, usually one of the app's own pages) under the title in extra Title.
 */
public class HtmlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra("Title");
        if (title != null) setTitle(title);
        WebView web = new WebView(this);
        web.setWebViewClient(new WebViewClient());
        web.loadUrl(getIntent().getStringExtra("ContentUrl"));
        setContentView(web);
    }
}
