/*
 * Shows the user's verification badges as a list and opens the matching follow-up screen when one
 * is tapped. Each onResume requests the badges; the success handler reorders them and rebuilds the
 * row model, then the list adapter is notified. The row model has one header row followed by one
 * row per badge, and each badge row carries its index and its position in the group. A counter
 * shared by the request start and finish callbacks keeps the loading spinner visible while any
 * request is in flight.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.VerificationAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.VerificationBadgeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class VerificationActivity extends GardetraBaseActivity {
    private static final String TAG = "VerificationActivity";
    
    public enum TableCellViewType {
        VIEW_TYPE_VERIFICATION_TOP,
        VIEW_TYPE_VERIFICATION_CELL,
    }
    
    /**
     * One list row: type picks the header or a badge cell, and model holds the badge index and
     * position only for cell rows, staying null for the header.
     */
    public static class TableCellViewItem {
        public TableCellViewItem (){}
        public TableCellViewType type; 
        public Map<String, String> model;
    }
    
    VerificationAdapter adapter;
    GardetraListView list;
    ProgressBar progress;
    
    public ArrayList<TableCellViewItem> tableviewModel;
    /**
     * Badges in display order, ungranted first; the row indexes and onClickVerification both index
     * into this array.
     */
    public VerificationBadgeData[] verifications;
    /**
     * The same badges with the granted ones first; both arrays keep the server's order within each
     * group.
     */
    public VerificationBadgeData[] verificationsTop;
    public String blurb;
    boolean isExhaustedAttempts;
    /**
     * Number of loads that have started but not finished; it never goes below 0.
     */
    int pbCounter = 0;
    
    
    public VerificationActivity () { 
        super();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        View view = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (view == null) {
            finish();
            return;
        }

        drawer.addView(view,0);

        tableviewModel = new ArrayList<VerificationActivity.TableCellViewItem>();
        adapter = new VerificationAdapter(this);
        list = (GardetraListView)findViewById(R.id.list);
        
        View footer = inflateSafely("BadgeDetailsActivity.list", R.layout.space_footer, null);
        if (footer != null) {
            list.addFooterView(footer, null, false);
        }
        
        list.setAdapter(adapter);
        list.setSelector(R.color.transparent);
        progress = (ProgressBar)findViewById(R.id.loading);
        // Runs before any data arrives, so the first model is empty and only the list and footer
        // show.
        createViewModel();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the rows from the arrays already held; no new request is made here.
        createViewModel();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Badges are requested on every resume, so changes made on the screens this one opens
        // appear on return.
        getVerificationsFromServer();
    }
    

    public void createViewModel() {
        ArrayList<TableCellViewItem> model = new ArrayList<VerificationActivity.TableCellViewItem>();
        
        // With no badges yet, the model stays empty, and not even the header row is added.
        if (verifications != null) {
            TableCellViewItem tableCell = new TableCellViewItem();
            tableCell.type = TableCellViewType.VIEW_TYPE_VERIFICATION_TOP;
            model.add(tableCell);
            
            final int length = verifications.length;
            for (int i = 0; i < length; i++) {
                tableCell = new TableCellViewItem();
                tableCell.type = TableCellViewType.VIEW_TYPE_VERIFICATION_CELL;
                tableCell.model = new HashMap<String, String>();
                tableCell.model.put("index", "" + i);
                // Position tags for 3 badges come out top, middle, bottom; a lone badge gets
                // single, and 2 badges get top and bottom.
                if (length == 1) {
                    tableCell.model.put("list", "single");
                } else if (i == 0) {
                    tableCell.model.put("list", "top");
                } else if (i == length - 1) {
                    tableCell.model.put("list", "bottom");
                } else {
                    tableCell.model.put("list", "middle");
                }
                model.add(tableCell);
            }
        }
        
        
        // The whole list is swapped for a new one rather than edited in place, and the adapter is
        // notified only after the swap.
        this.tableviewModel = model;
        if (adapter != null) adapter.notifyDataSetChanged();
        
    }
    
    GardetraRestClient.VerificationsHandler verificationHandler = new GardetraRestClient.VerificationsHandler() {
        
        @Override
        public void handleSuccess(String blurb, VerificationBadgeData[] v, boolean isExhaustedAttempts) {
            VerificationActivity.this.blurb = blurb;

            // Example: server order [A granted, B not, C granted] gives verifications [B, A, C],
            // with ungrantedCount 1 and grantedCount 2.
            VerificationBadgeData[] newVerifications = new VerificationBadgeData[v.length];
            VerificationBadgeData[] newVerificationsTop = new VerificationBadgeData[v.length];


            // sort verifications by granted: ungranted first
            int ungrantedCount = 0;
            for (int i = 0; i < v.length; i++) {
                if (!v[i].isGranted) {
                    newVerifications[ungrantedCount++] = v[i];
                }
            }

            // then the granted ones
            int grantedCount = v.length - ungrantedCount;
            for (int i = 0,g=ungrantedCount; i < v.length; i++) {
                if (v[i].isGranted) {
                    newVerifications[g++] = v[i];
                }
            }

            // verificationsTop holds the granted ones first
            for (int i=0; i<ungrantedCount; i++) {
                // Ungranted badges move behind the granted block: B lands at index grantedCount +
                // 0 = 2, so verificationsTop becomes [A, C, B].
                newVerificationsTop[grantedCount+i] = newVerifications[i];
            }
            for (int i=0; i<grantedCount; i++) {
                newVerificationsTop[i] = newVerifications[i+ungrantedCount];
            }
            // end of sorting

            VerificationActivity.this.verifications = newVerifications;
            VerificationActivity.this.verificationsTop = newVerificationsTop;
            VerificationActivity.this.isExhaustedAttempts = isExhaustedAttempts;

            // The arrays are replaced before the model is rebuilt, since createViewModel reads
            // verifications.
            createViewModel();
            
        }
        
        @Override
        public void handleStart() {
            showLoadingSpinner();
        }
        
        @Override
        public void handleFinish() {
            hideLoadingSpinner();
        }
    };
    
    void getVerificationsFromServer() {
        try {
            GardetraRestClient.getVerifications(VerificationActivity.this, verificationHandler);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    void showLoadingSpinner() {
        pbCounter ++;
        // Two overlapping requests raise the counter to 2; the first finish drops it to 1, and the
        // spinner stays until the second finishes.
        if (pbCounter > 0) {
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if (pb != null) pb.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingSpinner() {
        --pbCounter;
        if (pbCounter <= 0) {
            // Clamping to 0 keeps an extra finish call from leaving the spinner hidden on a later
            // start.
            pbCounter = 0;
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if (pb != null) pb.setVisibility(View.GONE);
        }
    }
    public void onClickVerification(int index) {
        // index is a position in verifications, the ungranted-first order the rows were built
        // from.
        VerificationBadgeData data = verifications[index];
        if (!data.isGranted) {
            // allow user to complete the verification process (press and go)
            if (data.action != null) {
                // Payment and phone actions open their own screens, and the two connect actions
                // open badge details with the action attached; any other or null action falls
                // through to plain badge details below.
                if (data.action.equals("payment_verification")){
                    Intent intent = new Intent(VerificationActivity.this, VerificationPaymentActivity.class);
                    intent.putExtra("badge", data.badge);
                    startActivity(intent);
                    return;
                }else if (data.action.equals("fb_connect")) {
                    Intent intent = new Intent(VerificationActivity.this, BadgeDetailsActivity.class);
                    intent.putExtra("granted", data.isGranted);
                    intent.putExtra("badge", data.badge);
                    intent.putExtra("action", data.action);
                    startActivity(intent);
                    return;
                } else if (data.action.equals("twitter_connect")) {
                    Intent intent = new Intent(VerificationActivity.this, BadgeDetailsActivity.class);
                    intent.putExtra("granted", data.isGranted);
                    intent.putExtra("badge", data.badge);
                    intent.putExtra("action", data.action);
                    startActivity(intent);
                    return;
                } else if (data.action.equals("phone_verification")){
                    Intent intent = new Intent(VerificationActivity.this, VerificationPhoneActivity.class);
                    intent.putExtra("badge", data.badge);
                    // The phone screen also gets the exhausted-attempts flag from the last
                    // successful load.
                    intent.putExtra("isExhaustedAttempts", isExhaustedAttempts);
                    startActivity(intent);
                    return;
                }
            }
            Intent intent = new Intent(VerificationActivity.this, BadgeDetailsActivity.class);
            intent.putExtra("granted", data.isGranted);
            intent.putExtra("badge", data.badge);
            startActivity(intent);
        } else {
            Intent intent = new Intent(VerificationActivity.this, BadgeDetailsActivity.class);
            intent.putExtra("granted", data.isGranted);
            intent.putExtra("badge", data.badge);
            // Granted badges always open details, and carry the action only for the two connect
            // types.
            if (data.action != null && (data.action.equals("twitter_connect") || data.action.equals("fb_connect"))) {
            	intent.putExtra("action", data.action);
            }
            startActivity(intent);
        }
    }
}
