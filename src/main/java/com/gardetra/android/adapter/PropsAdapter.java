/*
 * Fills the props screen list from PropsActivity's tableviewModel; VIEW_TYPE_TOP is the only row
 * kind with content, and every other or out-of-range type falls back to a footer spacer. The top
 * row reads the current user profile from GardetraUserManager, shows the props balance and badge,
 * and loads a benefits page for the user's level into a WebView. Taps on the balance, the badge or
 * the WebView all open BalanceManagementActivity showing props transactions.
 */
package com.gardetra.android.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.BalanceManagementActivity;
import com.gardetra.android.application.PropsActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.api.model.UserProfileData;

public class PropsAdapter extends GardetraBaseAdapter
{
    private static final String TAG = PropsAdapter.class.getSimpleName();

    PropsActivity activity;
    /**
     * The level value goes straight after "level="; the next-level parameter is appended only when
     * a requirement exists.
     */
    private static final String PROPS_INFO_URL_BASE = "https://www.app-host.example/webviews/props_benefits?level=";
    private static final String PROPS_NEXT_LEVEL_PARAM = "&next_level_requirement=";

    public PropsAdapter(PropsActivity activity)
    {
        super(activity);
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        if( activity.tableviewModel == null )
        {
            return 0;
        }
        else
        {
            return activity.tableviewModel.size();
        }
    }

    @Override
    public Object getItem(int position)
    {
        // Only the upper bound is checked; a position past the end gives null.
        if( position < getCount() )
        {
            return activity.tableviewModel.get(position);
        }
        else
        {
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Past the end this gives -1, which getView maps to the spacer.
        if( position < getCount() )
        {
            return activity.tableviewModel.get(position).type.ordinal();
        }
        else
        {
            return -1;
        }
    }

    @Override
    public int getViewTypeCount()
    {
        // The count comes from the activity's enum, the same one whose ordinals getView indexes.
        return PropsActivity.TableCellViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int viewType = getItemViewType(position);
        PropsActivity.TableCellViewType[] values = PropsActivity.TableCellViewType.values();

        // Guards the values[] lookup against -1 and ordinals outside the enum.
        if( viewType >= values.length || viewType < 0 )
        {
            return getViewUnknownType(position, convertView);
        }

        switch( values[viewType] )
        {
            case VIEW_TYPE_TOP:
                return getViewTop(position, convertView);
            default:
                return getViewUnknownType(position, convertView);
        }
    }

    /**
     * Inflates props_top once and caches its three children in a PropsTopHolder on the view's tag;
     * a recycled view reuses that holder.
     */
    View getViewTop(int position, View convertView)
    {
        View view;
        PropsTopHolder holder;

        if( convertView == null )
        {
            view = inflateWithRetry(activity, TAG + ".getViewTop", R.layout.props_top, null);
            
            //set the view holder
            holder = new PropsTopHolder();
            holder.image  =  (ImageView) view.findViewById(R.id.props_badge_image);
            holder.propsAmount = (TextView) view.findViewById(R.id.props_amount);
            holder.webView = (WebView) view.findViewById(R.id.props_webview);
            
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (PropsTopHolder) view.getTag();
        }

        PropsActivity.TableCellViewItem item = (PropsActivity.TableCellViewItem)getItem(position);

        UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
        // With no current profile nothing is bound, and the row keeps its inflated or recycled
        // contents.
        if (userProfile != null)
        {
            // Shown as the amount from getPropsString(false), a space, then the currency.
            holder.propsAmount.setText(userProfile.propsBalance.getPropsString(false) + " " + userProfile.propsBalance.getCurrency());

            // Load the badge at its full size into a transparent default background
            int BADGE_SIZE = activity.getResources().getDimensionPixelSize(R.dimen.props_badge_image_size);
            imageLoader.DisplayImage(userProfile.propsBadgeUrl, holder.image, R.drawable.transparent50x50, null, BADGE_SIZE, BADGE_SIZE);

            // Tapping the badge or the amount of Props opens the props balance screen
            holder.propsAmount.setOnClickListener(mPropsOnClickListener);
            holder.image.setOnClickListener(mPropsOnClickListener);

            // The benefit information gets loaded inside a webview
            holder.webView.setWebViewClient(new WebViewClient());
            WebSettings webSettings = holder.webView.getSettings();
            webSettings.setJavaScriptEnabled(false);
            // Scale the page to the view port width
            webSettings.setUseWideViewPort(true);
            // Start zoomed out so the whole page fits
            webSettings.setLoadWithOverviewMode(true);
            // Hide the built in zoom controls
            webSettings.setBuiltInZoomControls(false);

            // Append the user's props level to the base url to get the benefits for that level
            String propsUrl;
            // E.g. level 2 with a requirement whose getPropsString(false) is "1000" gives the base
            // followed by 2&next_level_requirement=1000; with no requirement only 2 is appended.
            if (userProfile.propsNextLevelRequirement != null)
            {
                propsUrl = PROPS_INFO_URL_BASE + userProfile.propsLevel
                        + PROPS_NEXT_LEVEL_PARAM
                        + userProfile.propsNextLevelRequirement.getPropsString(false);
            }
            else
            {
                propsUrl = PROPS_INFO_URL_BASE + userProfile.propsLevel;
            }
            // The page is loaded again every time the row is bound, recycled views included.
            holder.webView.loadUrl(propsUrl);
            holder.webView.setOnClickListener(mPropsOnClickListener);
        }

        return view;
    }

    /**
     * Shared by the amount, the badge and the WebView; the extra tells the balance screen to list
     * props transactions.
     */
    View.OnClickListener mPropsOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // open the balance screen showing props transactions
            Intent intent = new Intent(activity, BalanceManagementActivity.class);
            intent.putExtra("KEY_TRANSACTION_TYPE_INTENT", "props");
            activity.startActivity(intent);
        }
    };

    View getViewUnknownType(int position, View convertView)
    {
        // A plain spacer with no per-row data, so a recycled view is returned as is.
        return convertView != null ? convertView : inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
    }

    /**
     * Child views of the top row, found once when it is inflated.
     */
    static class PropsTopHolder
    {
        ImageView image;
        TextView propsAmount;
        WebView webView;
    }
}
