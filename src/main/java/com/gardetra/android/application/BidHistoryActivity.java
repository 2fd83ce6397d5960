/*
 * Shows one auction's bid history as a paged list. The auction comes from the launching intent or
 * a restored bundle, and onResume asks the server for the first page at most once per ten minutes.
 * bidHistoryHandler stores each reply's paging state (prevTotal, nextTotal, nextHash), appends the
 * bids and rebuilds tableviewModel through createViewModel. The scroll listener asks for the next
 * page near the end of the list and detaches itself while that request runs. pbCounter balances
 * the spinner shown for a first-page load against each finished request.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.BidHistoryAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.BidData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BidHistoryActivity extends GardetraBaseActivity
{
	private static final String TAG = "BidHistoryActivity";

	public AuctionSearchData auction;
    /**
     * Holds every bid loaded so far, in server order. A row's "index" model value points into this
     * list.
     */
    public ArrayList<BidData> bids = null;
    /**
     * Rebuilt by createViewModel as one auction row, then one row per bid, then an optional
     * loading row.
     */
    public ArrayList<TableCellViewItem> tableviewModel;
    
    public enum TableCellViewType
    {
        VIEW_TYPE_AUCTION,
        VIEW_TYPE_SEPARATOR,
        VIEW_TYPE_LOADING,
        VIEW_TYPE_BID_ITEM
    }
    
    public static class TableCellViewItem
    {
        public TableCellViewType type;
        public Map<String, String> model;
    }
    
    BidHistoryAdapter adapter;
    GardetraListView list;
    ProgressBar progress;
    
    /**
     * Paging state from the last reply. prevTotal of 0 with a null nextHash marks a first-page
     * request, and nextTotal above 0 means more bids remain.
     */
    JSONObject nextHash;
    int prevTotal;
    int nextTotal;
    
    long lastBidHistoryRefreshTime = 0;
    
    /**
     * Counts spinner requests; hideLoadingSpinner clamps it at zero.
     */
    int pbCounter = 0;
    // Set after a next-page request fails, so the page is asked again only once the user scrolls.
    boolean pageFailed = false;
    /**
     * Set only by handleSuccess, so handleFinish can tell whether the request ended without an
     * answer.
     */
    boolean pageAnswered = false;

	public BidHistoryActivity()
	{
		super();
        bids = new ArrayList<BidData>();
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A failed inflation closes the activity, because every later step needs the list views.
		View v = inflateSafely(TAG, R.layout.generic_list_layout, null);
		if(null == v)
		{
			finish();
			return;
		}

		drawer.addView(v, 0);

        tableviewModel = new ArrayList<TableCellViewItem>();
        
		adapter = new BidHistoryAdapter(this);
		list = (GardetraListView) findViewById(R.id.list);
		list.setAdapter(adapter);
        list.setDivider(null);

		progress = (ProgressBar) findViewById(R.id.loading);
        
        // A restored bundle takes precedence over the intent extras for the auction.
        if(null != savedInstanceState)
            restoreInstanceState(savedInstanceState);
        else
        {
            Bundle extras = getIntent().getExtras();
            if(null != extras)
                auction = (AuctionSearchData) extras.get("auction");
        }
	}
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putParcelable("auction", auction);
        outState.putInt("prevTotal", prevTotal);
        outState.putInt("nextTotal", nextTotal);
        // The hash is saved as text; a null hash is saved as an empty string.
        outState.putString("nextHash",  nextHash != null ? nextHash.toString() : "");
        outState.putLong("lastBidHistoryRefreshTime", lastBidHistoryRefreshTime);
    }
    
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState)
    {
        super.restoreInstanceState(savedInstanceState);
        auction = (AuctionSearchData) savedInstanceState.getParcelable("auction");
        prevTotal = savedInstanceState.getInt("prevTotal");
        nextTotal = savedInstanceState.getInt("nextTotal");
        try
        {
            // A string that fails to parse leaves nextHash null, the same state as a first-page
            // request.
            nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
        }
        catch(JSONException e)
        {
            e.printStackTrace();
            nextHash = null;
        }
        // The bids themselves are not kept in the bundle, so onResume fetches them again.
        lastBidHistoryRefreshTime = 0;
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        View rootView = findViewById(R.id.root_view);
        if(null != rootView)
        {
            rootView.setBackgroundResource(0);
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }
    }
    
	@Override
	protected void onResume()
	{
		super.onResume();
        
        // Runs on every resume, so the list is rebuilt from the bids kept in memory even when no
        // reload is due.
        createViewModel();
		
		// Only reload bids from the server every 10 minutes
		long now = GardetraClockManager.getInstance().currentTimeMillis();
		// The timestamp is stored before the request is sent, so a failed load is not retried
		// until the 10 minute window (600000 ms) passes. Recreation resets it, since the bids are
		// not saved.
		if(now - lastBidHistoryRefreshTime > 10 * 60 * 1000)
		{
            lastBidHistoryRefreshTime = now;
            nextHash = null; // reload from the first page
            prevTotal = 0;
            
			getBidsFromServer();
		}
    }

    @Override
    protected void onDestroy()
    {
        // Cancels the requests started with this activity, so handler callbacks do not touch the
        // list after it is torn down.
        GardetraRestClient.cancelRequest(this);

        if(null != list)
            list.setAdapter(null);

        super.onDestroy();
    }

	private void createViewModel()
	{
		// With no bid list, the adapter is told the model is gone.
		if(null == bids)
        {
			tableviewModel = null;
            if(null != adapter)
                adapter.notifyDataSetChanged();
			return;
		}

		ArrayList<TableCellViewItem> tv = new ArrayList<TableCellViewItem>();

		// Setup the auction item
		TableCellViewItem tvItem = new TableCellViewItem();
		tvItem.type = TableCellViewType.VIEW_TYPE_AUCTION;
		tv.add(tvItem);

		// Setup the bid history
		if (bids.size() > 0)
        {
			BidData firstItem = bids.get(0);
			// Every bid row gets the same text, taken from the first bid's flags in this order:
			// GIN, then winner, then high bidder, else empty.
			String initialText = firstItem.isGIN ? "GIN" : (firstItem.isWinningBid ? "winner" : (firstItem.isHighestBid ? "high\nbidder" : ""));

			for(int i = 0; i < bids.size(); i++)
			{
				tvItem = new TableCellViewItem();
				tvItem.type = TableCellViewType.VIEW_TYPE_BID_ITEM;
				tvItem.model = new HashMap<String, String>();
				// Stores the position in bids rather than the row position, which is offset by the
				// auction row.
				tvItem.model.put("index", Integer.toString(i));
				tvItem.model.put("text", initialText);
				tv.add(tvItem);	
			}
		}

		// Setup the loading row, only when more bids remain and some were loaded
        if(null != nextHash && nextTotal != 0 && bids.size() > 0)
		{
			tvItem = new TableCellViewItem();
			tvItem.type = TableCellViewType.VIEW_TYPE_LOADING;
			tv.add(tvItem);
		}

		// Set the bids model and refresh the list
		tableviewModel = tv;
        if(null != adapter)
            adapter.notifyDataSetChanged();
	}

	void getBidsFromServer()
	{
		if(auction != null)
        {
			try
			{
				GardetraRestClient.getBidHistory(this, bidHistoryHandler, auction.auctionId, nextHash);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void viewUserProfile(int whichListItem)
	{
		// whichListItem must be an index into bids, such as a row's "index" value, not a list
		// position.
		BidData bid = bids.get(whichListItem);

		// Nav to the member view
		Intent memberIntent = new Intent(this, UserProfileActivity.class);
        memberIntent.putExtra("login", bid.bidderLogin);
		memberIntent.putExtra("userId", bid.bidderId);
		this.startActivity(memberIntent);
	}

	AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener()
    {
		public void onScrollStateChanged(AbsListView view, int scrollState)
        {
			pageFailed = false;
		}

		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
        {
			// Skips the callback reported before the list has any rows.
			if (firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)
                return;

			// After a failed request, wait for the user to scroll before asking again
			if (pageFailed)
				return;

			// Loads the next page within five rows of the end; for example, 10 + 6 + 5 = 21 >= 20
			// rows triggers it, while 8 + 6 + 5 = 19 does not.
			if (firstVisibleItem + visibleItemCount + 5 >= totalItemCount && nextTotal > 0)
            {
				// Detach first so the scroll events that keep arriving while the request runs
				// cannot start duplicate page loads. handleSuccess re-attaches the listener only
				// when more bids remain, and handleFinish after a failed page.
				view.setOnScrollListener(null);
				
				getBidsFromServer();
			}
		}
	};

    GardetraRestClient.BidHistoryResultHandler bidHistoryHandler = new GardetraRestClient.BidHistoryResultHandler()
    {
        public void handleStart()
        {
            pageAnswered = false;
            // The spinner is shown only for a first-page load; later pages rely on the loading row
            // instead.
            if (prevTotal == 0 && nextHash == null)
                showLoadingSpinner();
        }

        public void handleFinish()
        {
            hideLoadingSpinner();
            // The client reports a failed page only by finishing without an answer.
            if(!pageAnswered && null != list && null != nextHash && nextTotal > 0)
            {
                // Blocks onScroll until onScrollStateChanged clears this flag on the user's next
                // scroll.
                pageFailed = true;
                list.setOnScrollListener(absListScrollListener);
            }
        }

        public void handleSuccess(BidData[] newBids, int nextStart, int newNextTotal, int newPrevTotal, JSONObject newNextHash)
        {
            pageAnswered = true;
            pageFailed = false;
            prevTotal = newPrevTotal;
            nextTotal = newNextTotal;
            nextHash = newNextHash;

            // A reply with prevTotal 0 is a first page, so earlier bids are dropped before the new
            // ones are appended.
            if(prevTotal == 0)
            {
                bids.clear();
                createViewModel();
            }

            if(newBids.length == 0)
            {
                createViewModel();
            }
            else
            {
                ArrayList<BidData> am = new ArrayList<BidData>(Arrays.asList(newBids));
                bids.addAll(am);
                
                if(null != list)
                    list.setOnScrollListener(nextTotal > 0 ? absListScrollListener : null);

                createViewModel();
            }
        }
    };

    void showLoadingSpinner()
    {
        ++pbCounter;
        
        // Each call adds one to the counter, so the check after it only fails if the counter was
        // already below zero.
        if(pbCounter > 0)
        {
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if(null != pb)
                pb.setVisibility(View.VISIBLE);
        }
    }

    void hideLoadingSpinner()
    {
        --pbCounter;
        
        if(pbCounter <= 0)
        {
            // Clamping keeps finishes for requests that never showed the spinner, such as later
            // pages, from driving the counter negative.
            pbCounter = 0;
            
            ProgressBar pb = (ProgressBar) findViewById(R.id.loading);
            if(null != pb)
                pb.setVisibility(View.GONE);
        }
    }
}
