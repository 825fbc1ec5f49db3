package net.dramelix.alkatronic.lite.activities;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.R;

/**
 * Shows the correction-method explanation page of the cloud service, opened from Settings.
 */
public class WebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // Every screen of the app is locked to portrait; rotating would otherwise recreate the
        // activity and reload the page.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        WebView webView = (WebView) findViewById(R.id.webView);
        // Links on the page open in this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Only the path is fixed here, so the page follows whichever domain APIManager returns.
        webView.loadUrl(APIManager.getWebDomain() + "/correction-method");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume and pause are logged so the debug log shows which screen was in front.
        APIManager.addDebugLog("Activity", getLocalClassName() + " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        APIManager.addDebugLog("Activity", getLocalClassName() + " onPause");
    }
}
