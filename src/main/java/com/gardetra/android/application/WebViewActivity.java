/*
 * Hosts a WebView that loads the URL passed under KEY_URL_INTENT, with JavaScript, a wide viewport
 * and zoom turned on, and with the app's agent string appended to the browser's. Both the first
 * URL and every link the page follows pass through handleSpecialUrl, which tries four scheme
 * checks in turn. A match launches another activity or app and finishes this one; no match lets
 * the WebView load the page. The back key walks back through the page history before leaving.
 */
package com.gardetra.android.application;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gardetra.Gardetra.R;
import com.gardetra.android.fix.GardetraWebView;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;

public class WebViewActivity extends GardetraBaseActivity {
    private static final String TAG = WebViewActivity.class.getSimpleName();
    public static final String KEY_URL_INTENT = "url";
    GardetraWebView webView;

    @SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        View v = inflateSafely(TAG, R.layout.webview, null);
        if(v == null){
            finish();
            return;
        }
        
        drawer.addView(v, 0);

        Bundle extras = getIntent().getExtras();
        String url = extras != null ? extras.getString(KEY_URL_INTENT) : null;

        webView = (GardetraWebView)findViewById(R.id.webview);

        webView.setWebViewClient(new WebViewClient(){
        	// Returning true stops the WebView from loading the link because the activity has
        	// dealt with it; false lets the page load normally.
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
        		return handleSpecialUrl(view, url);
        	}
        });

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        // The default agent is kept and the app agent is appended after a space, so the server
        // receives both.
        settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(),
        		GardetraRestClient.getAppUserAgent() ));

        // Forward page console output to logcat
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("WebView", cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId() );
                return super.onConsoleMessage(cm);
            }
        });

        // Remote inspection of page contents is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        // The initial URL goes through the same special-case checks as links clicked in the page,
        // and is loaded here only when none of them matches.
        if(!handleSpecialUrl(webView, url))
        	webView.loadUrl(url);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(webView != null){
            // Frees the WebView's native resources once the window goes away. The null check
            // covers an onCreate that finished before the view was found.
            webView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is taken over only while the WebView is visible. It is then always consumed here,
        // whether it moves back a page or falls through inside goBack.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.getVisibility() == View.VISIBLE) {
            goBack(keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack(int keyCode, KeyEvent event){
        if(webView.canGoBack()) {
            webView.goBack();
        } else {
            // With no page history left, this calls the base class's key handling directly,
            // skipping this class's onKeyDown so the visibility check is not repeated.
            super.onKeyDown(keyCode, event);
        }
    }
    
    /**
     * The checks run in a fixed order and the first match wins. Each handler that matches also
     * finishes this activity.
     */
    private boolean handleSpecialUrl(WebView view, String url) {
    	Uri uri = Uri.parse(url);
    	
    	if(handleTrailPayUrl(view, uri))
    		return true;
    	
    	if(handleGooglePlayMarketUrl(view, uri))
    		return true;
    	
    	if(handleTwitterOauthUrl(view, uri))
    		return true;
    	
        if(handleGardetraDeepLinkUrl(view, uri))
            return true;

    	return false;
    }
    
    private boolean handleTrailPayUrl(WebView view, Uri uri) {
    	if(uri.getScheme().startsWith("tpbowhttp")) {
    		// Strip the "tpbow" prefix and open the plain http(s) link externally
    		startActivity(new Intent(Intent.ACTION_VIEW, uri.buildUpon().scheme(uri.getScheme().substring(5)).build()));
    		finish();
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean handleGooglePlayMarketUrl(WebView view, Uri uri) {
    	// Play Store links are handed to GardetraUtils instead of being loaded in the page.
    	if(uri.getScheme().equals("market")) {
    		GardetraUtils.openLinkInGooglePlay(this, uri.toString());
    		finish();
    		return true;
    	}
    	
    	return false;
    }
    
    private boolean handleTwitterOauthUrl(WebView view, Uri uri) {
    	// Both the scheme "oauth" and the host "badgeDetails" must match. The whole URI is passed
    	// on as the intent data for BadgeDetailsActivity.
    	if(uri.getScheme().equals("oauth") && uri.getHost().equals("badgeDetails")) {
    		Intent intent = new Intent(this, BadgeDetailsActivity.class);
    		intent.setData(uri);
    		startActivity(intent);
    		finish();
    		return true;
    	}
    	
    	return false;
    }

    private boolean handleGardetraDeepLinkUrl(WebView view, Uri uri) {
        // Even an unrecognised deep link leaves this screen: when no intent can be built, it falls
        // back to BrowseActivity.
        if(uri.getScheme().equals("gardetra")) {
            Intent intent = DeepLinkUtils.buildIntentFromDeepLink(this, uri.toString());

            if(intent != null)
                startActivity(intent);
            else
                startActivity(new Intent(this, BrowseActivity.class));

            finish();
            return true;
        }

        return false;
    }
}
