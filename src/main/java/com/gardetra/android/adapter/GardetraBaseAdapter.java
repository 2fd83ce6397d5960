package com.gardetra.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fedorvlasov.lazylist.ImageLoader;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.GardetraUtils;

/**
 * Base for list adapters. It holds its own inflater and the shared image loader, and an inflate that retries
 * once after freeing image memory.
 */
public abstract class GardetraBaseAdapter extends BaseAdapter
{
    /**
     * Per instance, taken from the adapter's own activity.
     */
    LayoutInflater inflater;
    ImageLoader imageLoader;

    public GardetraBaseAdapter(Activity a) {
        inflater = (LayoutInflater)a.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        );
        imageLoader = GardetraApplication.getImageLoader();
    }

    /**
     * Records the low-memory event with the caller's name, then empties the in-memory image cache
     * so a retry has room.
     */
    protected void baseOutOfMemoryHandler(GardetraBaseActivity activity, String funcName) {
        GardetraStatsManager.getInstance().addStatLowMemory();
        GardetraUtils.trackEvent(activity, "error", "out_of_memory", funcName, activity.gardetraApp.getMaxMemory());
        // Try to remove all of the pictures in the memory cache
        GardetraUtils.logd("GardetraBaseAdapter", "clearMemoryCache");
        imageLoader.clearMemoryCache();
    }

    public View inflateWithRetry(GardetraBaseActivity activity, String preFunctionName, int resource, ViewGroup root, boolean attachToRoot) {
        try {
            // First attempt. On OutOfMemoryError, report with suffix ".1", clear the cache and try
            // exactly once more.
            return inflater.inflate(resource, root, attachToRoot);
        } catch(OutOfMemoryError e) {
            baseOutOfMemoryHandler(activity, preFunctionName + ".1");
            try {
                return inflater.inflate(resource, root, attachToRoot);
            } catch(OutOfMemoryError e2) {
                baseOutOfMemoryHandler(activity, preFunctionName + ".2");
                // A second failure is reported with suffix ".2" and rethrown to the caller.
                throw e2;
            }
        }
    }

    /**
     * Same retry sequence, using the two-argument inflate, which attaches to root whenever root is
     * non-null.
     */
    public View inflateWithRetry(GardetraBaseActivity activity, String preFunctionName, int resource, ViewGroup root) {
        try {
            return inflater.inflate(resource, root);
        } catch(OutOfMemoryError e) {
            baseOutOfMemoryHandler(activity, preFunctionName + ".1");
            try {
                return inflater.inflate(resource, root);
            } catch(OutOfMemoryError e2) {
                baseOutOfMemoryHandler(activity, preFunctionName + ".2");
                throw e2;
            }
        }
    }

    /**
     * "top", "middle" and "bottom" pick the grouped background; any other value draws a single-row
     * background. Padding is set after the background, which would otherwise replace it.
     */
    protected void setGroupedBackground(View convertView, View contentView, String list) {
        Resources res = convertView.getResources();
        convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
                0,
                res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
                0);

        if ("top".equals(list))
            contentView.setBackgroundResource(R.drawable.bg_list_top);
        else if ("bottom".equals(list))
            contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        else if ("middle".equals(list))
            contentView.setBackgroundResource(R.drawable.bg_list_middle);
        else
            contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);

        int padding = res.getDimensionPixelSize(R.dimen.list_cell_padding);
        contentView.setPadding(padding, padding, padding, padding);
    }

    /**
     * A tap hides the keyboard and calls the activity's public no-argument method named by the
     * row's "selector". Set on every bind, so a recycled row runs the selector of the row it now
     * shows.
     */
    protected void setSelectorClick(View view, final GardetraBaseActivity activity, final String selector) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.hideKeyboard(v);
                try {
                    activity.getClass().getMethod(selector).invoke(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
