/*
 * Shows help in one of two modes chosen in onCreate. When the launching Intent carries a "url"
 * extra, it shows an embedded web view whose address comes from a help-URL request to
 * GardetraRestClient. Otherwise it shows a list of help and legal rows backed by HelpAdapter.
 * onResume rebuilds tableviewModel on every resume and notifies the adapter. viewLink either opens
 * a legal page in WebViewActivity from a stored constant, or asks the server for a URL.
 * helpUrlHandler wraps that request in a progress dialog and routes the result to the embedded
 * view or to WebViewActivity.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.HelpAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fix.GardetraWebView;
import com.gardetra.api.GardetraRestClient;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HelpActivity extends GardetraBaseActivity
{
    private static final String TAG = HelpActivity.class.getSimpleName();
    public static final String KEY_HELP_URL_LINK = "url";
    
    public static class TableCellViewItem
    {
        public TableCellViewType type;
        public Map<String, String> model;
    }
    
    public static enum TableCellViewType
    {
        VIEW_TYPE_HELP_TITLE,
        VIEW_TYPE_HELP
    }

    /**
     * Rebuilt and replaced as a whole by createViewModel; stays populated in web mode too, though
     * nothing is bound to it there.
     */
    public ArrayList<TableCellViewItem> tableviewModel;
    /**
     * Null in web mode, which is why onConfigurationChanged and createViewModel check it before
     * notifying.
     */
    HelpAdapter adapter;
    GardetraListView list;

    /**
     * True only between the embedded view's setup and its first successful help-URL response;
     * handleSuccess reads it to decide where the URL goes.
     */
    private boolean mDoLoadOwnWebview;
    private GardetraWebView mWebView;

    @Override
    public void onCreate(Bundle _savedInstanceState)
    {
        super.onCreate(_savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            final String url = extras.getString(KEY_HELP_URL_LINK, null);
            if (url != null)
            {
                View contentView = inflateSafely(TAG, R.layout.webview, null);
                if (contentView == null)
                {
                    finish();
                    return;
                }
                // Inserted at index 0, so it comes before any children the base class already put
                // in drawer.
                drawer.addView(contentView, 0);

                mWebView = (GardetraWebView) findViewById(R.id.webview);
                mWebView.setWebViewClient(new WebViewClient());
                WebSettings settings = mWebView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setUseWideViewPort(true);
                settings.setLoadWithOverviewMode(true);
                settings.setBuiltInZoomControls(true);
                // Appends the app's own user agent to the WebView default, separated by a space,
                // so requests from the page carry both.
                settings.setUserAgentString(String.format("%s %s", settings.getUserAgentString(),
                        GardetraRestClient.getAppUserAgent()));

                // The raw extra is sent to the server as the "url" parameter (or as the
                // no-parameter request if it equals "Member Support"). The page is loaded only
                // when helpUrlHandler succeeds.
                viewLink(url, null);
                // Set after viewLink returns; handleSuccess must see it true to load into mWebView
                // instead of starting a new activity.
                mDoLoadOwnWebview = true;
                return;
            }
        }

        View contentView = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (contentView == null)
        {
            finish();
            return;
        }
        drawer.addView(contentView, 0);
        adapter = new HelpAdapter(HelpActivity.this);
        list = (GardetraListView) findViewById(R.id.list);
        // The footer is optional: if inflation fails, the list is shown without it. It is added as
        // non-selectable with no data object.
        View footer = inflateSafely("HelpActivity.list", R.layout.space_footer, null);
        if (footer != null)
        {
            list.addFooterView(footer, null, false);
        }
        list.setAdapter(adapter);

        // A transparent selector hides the default highlight when a row is touched.
        list.setSelector(R.color.transparent);
    }

    @Override
 	public void onConfigurationChanged(Configuration newConfig)
 	 {
 	   super.onConfigurationChanged(newConfig);
 	   // The adapter exists only in list mode; in web mode a configuration change needs no refresh
 	   // here.
 	   if (adapter != null) 
       {
 		 adapter.notifyDataSetChanged();
       }
 	 }
    
    @Override
    protected void onResume()
    {
        super.onResume();

        // Runs on every resume in both modes; in web mode the model is built but nothing is
        // notified.
        createViewModel();
    }
    
    /**
     * Builds five rows in display order: a title row, then four help rows whose "list" value is
     * top, middle, middle, bottom, marking each row's place in the group. Only the three legal
     * rows carry a "key". The new list is filled completely before being assigned, so
     * tableviewModel never holds a partial list.
     */
    public void createViewModel()
    {
        ArrayList<TableCellViewItem> newModel = new ArrayList<HelpActivity.TableCellViewItem>();

        TableCellViewItem titleItem = new TableCellViewItem();
        titleItem.type = TableCellViewType.VIEW_TYPE_HELP_TITLE;
        titleItem.model = new HashMap<String, String>();
        titleItem.model.put("title", getString(R.string.account));
        newModel.add(titleItem);
        
        TableCellViewItem topItem = new TableCellViewItem();
        topItem.type = TableCellViewType.VIEW_TYPE_HELP;
        topItem.model = new HashMap<String, String>();
        topItem.model.put("text", getString(R.string.member_support));
        topItem.model.put("list", "top");
        newModel.add(topItem);        
        
        TableCellViewItem item1 = new TableCellViewItem();
        item1.type = TableCellViewType.VIEW_TYPE_HELP;
        item1.model = new HashMap<String, String>();
        item1.model.put("text", getString(R.string.policies));
        item1.model.put("key", "rules_url");
        item1.model.put("list", "middle");
        newModel.add(item1);
        
        TableCellViewItem item2 = new TableCellViewItem();
        item2.type = TableCellViewType.VIEW_TYPE_HELP;
        item2.model = new HashMap<String, String>();
        item2.model.put("text", getString(R.string.privacy));
        item2.model.put("key", "privacy_policy_url");
        item2.model.put("list", "middle");
        newModel.add(item2);
        
        TableCellViewItem item3 = new TableCellViewItem();
        item3.type = TableCellViewType.VIEW_TYPE_HELP;
        item3.model = new HashMap<String, String>();
        item3.model.put("text", getString(R.string.site_terms));
        item3.model.put("key", "terms_of_service_url");
        item3.model.put("list", "bottom");
        newModel.add(item3);
        tableviewModel = newModel;
        
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Three paths. With url "Member Support", it requests the help URL with no parameters. With a
     * non-null legalKey such as "privacy_policy_url", it reads the app constant
     * "legal.privacy_policy_url" and opens it in WebViewActivity without any server call. With
     * anything else, it sends url as the "url" request parameter. Exceptions thrown while starting
     * a request are printed and swallowed.
     */
    public void viewLink(final String url, final String legalKey)
    {
        if (url.equals("Member Support"))
        {
            try
            {
                GardetraRestClient.getHelpUrl(this, helpUrlHandler);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else if (legalKey != null)
        {
            String url2 =gardetraApp.getGardetraStringConstant("legal."+legalKey);

            Intent intent = new Intent(HelpActivity.this, WebViewActivity.class);
            intent.putExtra("url", url2);
            startActivity(intent);
        }
        else
        {
            RequestParams params = new RequestParams();
            params.put("url", url);
            try
            {
                GardetraRestClient.getHelpUrl(this, helpUrlHandler, params);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * handleStart and handleFinish show and dismiss the shared progress dialog around each
     * help-URL request.
     */
    GardetraRestClient.StatusResponseHandler helpUrlHandler = new GardetraRestClient.StatusResponseHandler()
    {
        @Override
        public void handleStart()
        {
            showProgressDialog(HelpActivity.this.getString(R.string.generic_loading));
        }
        
        @Override
        public void handleFinish()
        {
            dismissProgressDialog();
        }

        @Override
        public void handleSuccess(String url)
        {

            // The first success in web mode loads into the embedded view and clears the flag.
            // Every later success, and every success in list mode, opens WebViewActivity instead.
            if (mDoLoadOwnWebview)
            {
                mWebView.loadUrl(url);
                mDoLoadOwnWebview = false;
            }
            else
            {
                Intent intent = new Intent(HelpActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
        }
    };
}
