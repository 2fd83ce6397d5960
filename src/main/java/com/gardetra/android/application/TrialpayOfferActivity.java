/*
 * Shows an offer web page inside the drawer layout and keeps it fresh. onCreate builds the WebView
 * with JavaScript enabled and a client that decides where each link opens. onResume reloads the
 * page with the user's id and the device's Android ID once the last load is over an hour old. The
 * back key walks the WebView's history before leaving the screen, and the WebView is destroyed
 * when the window detaches.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardetra.Gardetra.R;
import com.gardetra.android.fix.GardetraWebView;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.UserProfileData;

public class TrialpayOfferActivity extends GardetraBaseActivity {

    private static final String TAG = "TrialpayOfferActivity";
    private static final String TRIALPAY_URL = "https://www.trialpay.com/dispatch/YOUR_TRIALPAY_DISPATCH_ID?sid=";
    GardetraWebView offerWallWebView;
    /**
     * Clock time of the last page load in milliseconds; starting at 0 makes the first onResume
     * always load.
     */
    long lastTrialpayUpdate = 0;


    public TrialpayOfferActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        View view = inflateSafely(TAG, R.layout.webview, null);
        // If the layout can't be inflated, the activity finishes instead of showing an empty
        // screen.
        if (view == null) {
            finish();
            return;
        }

        drawer.addView(view, 0);

        offerWallWebView = (GardetraWebView) findViewById(R.id.webview);
        offerWallWebView.getSettings().setJavaScriptEnabled(true);
        offerWallWebView.getSettings().setUseWideViewPort(true);
        offerWallWebView.getSettings().setLoadWithOverviewMode(true);

        offerWallWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // "tpbowhttp..." links are opened outside the app with the "tpbow" prefix stripped
                if (url.startsWith("tpbowhttp")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url.substring(5)));
                    startActivity(i);

                } else {
                    view.loadUrl(url);
                }

                // Both branches return true, so the WebView never follows a link by itself; in-app
                // links load only through the explicit loadUrl call.
                return true;

            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        long currentTime = GardetraClockManager.getInstance().currentTimeMillis();
        // 3600000 ms is one hour: a resume 30 minutes after the last load keeps the current page,
        // while one after 61 minutes reloads it.
        if (currentTime - lastTrialpayUpdate > 3600000) {
            UserProfileData userProfile =  GardetraUserManager.getInstance().getCurrentUserProfile();
            String url = TRIALPAY_URL;
            // Without a profile, or with a user id of 0 or less, the sid parameter is sent empty.
            if (userProfile != null && userProfile.userId > 0) {
                url += GardetraUtils.urlEncode("" + userProfile.userId);
            } else {
                url += GardetraUtils.urlEncode("");
            }
            String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            if (androidId != null) {
                url += "&androidid=" + GardetraUtils.urlEncode(androidId);
            }

            offerWallWebView.loadUrl(url);
            lastTrialpayUpdate = currentTime;
        }
    }

    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();
        if (offerWallWebView != null) offerWallWebView.destroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken here only while the WebView is visible; other keys, and back while it is
        // hidden, go to the base activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && offerWallWebView.getVisibility() == View.VISIBLE) {
            goBack(keyCode, event);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void goBack(int keyCode, KeyEvent event) {
        // With no page history left, the back press falls through to the base activity's handling
        // and skips this class's override.
        if (offerWallWebView.canGoBack()) {
            offerWallWebView.goBack();
        } else {
            super.onKeyDown(keyCode, event);
        }
    }
}
