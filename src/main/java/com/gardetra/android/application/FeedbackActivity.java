/*
 * Shows a paged list of auction feedback for one user, switchable between the seller and buyer
 * role through a two-button menu. getFeedbackFromServer picks the current-user or other-user
 * endpoint and the role string, and feedbackHandler stores the paging values, clears feedback when
 * page one arrives, appends the page and calls createViewModel so FeedbackAdapter redraws.
 * absListScrollListener requests the next page near the end of the list and detaches itself until
 * the handler reattaches it. resetFeedback must run before each fresh first-page fetch, and
 * pbCounter keeps spinner shows and hides balanced.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.FeedbackAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fix.GardetraSwipeRefreshLayout;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.AuctionFeedbackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FeedbackActivity extends GardetraBaseActivity {
    private static final String TAG = "FansListActivity";
    
    public enum TableCellViewType {
    	VIEW_TYPE_LOADING,
    	VIEW_TYPE_FEEDBACK_ITEM
    }
    
    /**
     * One row; item rows keep their position in feedback under "index", and the loading row has no
     * model.
     */
    public static class TableCellViewItem {
    	public TableCellViewType type;
    	public Map<String,String> model;
    }
    
    /**
     * Values for feedbackType, sent to the server as the "seller" or "buyer" role.
     */
    public static final int LIST_TYPE_SELLER = 0;
    public static final int LIST_TYPE_BUYER = 1;
    
    int feedbackType = LIST_TYPE_SELLER;
    /**
     * 0 means never fetched, so the first onResume always loads.
     */
    long lastFeedbackRefreshTime = 0;
    
    int userId;    
    /**
     * Grows one page at a time in feedbackHandler and is cleared when a first page arrives.
     */
    public ArrayList<AuctionFeedbackData> feedback = null;
    public ArrayList<TableCellViewItem> tableviewModel;
    FeedbackAdapter adapter;
    
    /**
     * nextTotal counts entries left (0 stops scroll paging), prevTotal is 0 on the first page, and
     * nextHash is the cursor sent back, null for page one.
     */
    int nextTotal;
    int prevTotal;
    JSONObject nextHash;
    // Set when a next-page request fails, so the page is asked again only after a touch scroll.
    boolean pageFailed = false;
    
    GardetraSwipeRefreshLayout mSwipeRefreshLayout;
    GardetraListView list;
    
    public FeedbackActivity() {
    	feedback = new ArrayList<AuctionFeedbackData>();
    }

    int pbCounter = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the list view.
    	View vew = inflateSafely(TAG, R.layout.list_auctions, null);
    	// Without the inflated layout the activity closes before any view lookup.
    	if (vew == null) {
    		finish();
    		return;
    	}
        drawer.addView(vew, 0);
        
        tableviewModel = new ArrayList<TableCellViewItem>();
        adapter = new FeedbackAdapter(this);
        list = (GardetraListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setDividerHeight(0);
        setSwipeRefreshLayout();
        
        // Unlike FansListActivity, no onSaveInstanceState override is shown here, so what
        // restoreInstanceState brings back depends on the base class. The user is not kept in
        // the bundle, so it is read from the intent that started the screen either way.
        Intent intent = getIntent();
        userId = intent.getExtras().getInt("userId");
        if (savedInstanceState != null){
        	restoreInstanceState(savedInstanceState);
		    View noResultView = findViewById(R.id.no_result);
		    if (feedback.size() > 0){
				noResultView.setVisibility(View.GONE);
		    }
        }
        else {
		    View noResultView = findViewById(R.id.no_result);
		    if (noResultView != null){
				noResultView.setVisibility(View.GONE);
		    }
        }

        // Load browsing menu
    	menuItemList = new BrowsingMenuItemHolder[] {
    		new BrowsingMenuButtonHolder(R.id.menu_feedback_seller,true,"Seller",onClickBrowsingMenuItem),
    		new BrowsingMenuButtonHolder(R.id.menu_feedback_buyer,false,"Buyer",onClickBrowsingMenuItem)
    	};
    	// Both role tabs are built for every user, not only for the viewer.
    	buildBrowsingMenu(currHighlightedMenuItemId);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// 1000*60*10 = 600,000 ms; a resume 3 minutes after the last fetch (180,000 ms) keeps the
    	// current list.
    	if (GardetraClockManager.getInstance().currentTimeMillis() - lastFeedbackRefreshTime > 1000*60*10) {
    		// Only refresh and get a new result if over 10 minutes have passed since the last refresh time.
        	resetFeedback();
        	getFeedbackFromServer();
    	}
    }
    void setSwipeRefreshLayout(){
    	mSwipeRefreshLayout = (GardetraSwipeRefreshLayout)findViewById(R.id.container);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.bright_blue),getResources().getColor(R.color.light_orange));
		// After a 500 ms delay the refresh resets paging and loads page one; handleFinish turns
		// the indicator off.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				mSwipeRefreshLayout.setRefreshing(true);
				( new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						resetFeedback();
						getFeedbackFromServer();
					}
				}, 500);
        }});
	}
            
    /**
     * Chooses between the current-user and other-user endpoints in getFeedbackFromServer.
     */
    boolean isSelfFeedback() { return GardetraUserManager.getInstance().UserId()== userId;}
    
    /**
     * Rebuilds all rows from feedback: 8 entries with nextTotal 4 and a cursor give 9 rows, the
     * last a loading row; no loading row is added when feedback is empty.
     */
    private void createViewModel() {
    	if (feedback == null) {
    		tableviewModel = null;
    		if (adapter != null)
    			adapter.notifyDataSetChanged();
    		return;
    	}
    	
    	ArrayList<TableCellViewItem> viewModel = new ArrayList<TableCellViewItem>();
    	for (int i = 0; i < feedback.size(); i++) {
    		TableCellViewItem item = new TableCellViewItem();
    		item.type = TableCellViewType.VIEW_TYPE_FEEDBACK_ITEM;
    		item.model = new HashMap<String,String>();
    		item.model.put("index", Integer.toString(i));
    		viewModel.add(item);
    	}
    	
    	if (nextHash != null && nextTotal != 0 && feedback.size() > 0) {
    		TableCellViewItem item = new TableCellViewItem();
    		item.type = TableCellViewType.VIEW_TYPE_LOADING;
    		viewModel.add(item);
    	}
    		
		tableviewModel = viewModel;
		if (adapter != null)
			adapter.notifyDataSetChanged();
    }
        
    GardetraRestClient.FeedbackResultHandler feedbackHandler = new GardetraRestClient.FeedbackResultHandler() {
    	@Override
		public void handleStart() {
			// Only a first-page load outside pull-to-refresh shows the spinner; later pages rely
			// on the loading row.
			if (prevTotal == 0 && nextHash == null && !mSwipeRefreshLayout.isRefreshing())
				showLoadingSpinner();
		}
		@Override
		public void handleFinish() {
			// Called for every request; hideLoadingSpinner clamps the counter so unmatched hides
			// are harmless.
			mSwipeRefreshLayout.setRefreshing(false);
			hideLoadingSpinner();
		}
		
		@Override
		public void handleFailure(String errorMsg) {
			// The listener was detached for this request, so it is reattached to let a later scroll retry.
			pageFailed = true;
			if (FeedbackActivity.this.list != null)
				FeedbackActivity.this.list.setOnScrollListener(absListScrollListener);
		}
		
		@Override
		public void handleSuccess(AuctionFeedbackData[] feedbackResult, int total, int nextTotal, int prevTotal, JSONObject nextHash) {
			// Paging state is replaced before createViewModel runs, so the loading row reflects
			// the new page.
			pageFailed = false;
			FeedbackActivity.this.prevTotal = prevTotal;
			FeedbackActivity.this.nextTotal = nextTotal;
			FeedbackActivity.this.nextHash = nextHash;
			
			// Only create the list when starting loading the first page
			if (FeedbackActivity.this.prevTotal == 0) {
				FeedbackActivity.this.feedback.clear();
				createViewModel();
		    }
			
		    // An empty page leaves the scroll listener detached, so scrolling stops requesting
		    // until the next reset and fetch.
		    if (feedbackResult.length > 0) {
		    	FeedbackActivity.this.feedback.addAll(new ArrayList<AuctionFeedbackData>(Arrays.asList(feedbackResult)));			   
			   if (FeedbackActivity.this.list != null) {
				   // The scroll listener stays attached so it keeps toggling pull-to-refresh. It
				   // removes itself before each fetch to avoid duplicate page requests.
				   FeedbackActivity.this.list.setOnScrollListener(absListScrollListener);
			   }
			   
			   createViewModel();
		    }
			else {
				createViewModel();
			}
		}
    };
    
    AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        	// A new touch scroll clears pageFailed so the failed page can be asked for again.
        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
        		pageFailed = false;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	
        	// Load more items if reach ending of the list
        	if (firstVisibleItem==0 && visibleItemCount==0 && totalItemCount==0)
        		return;
        	
        	// Pull-to-refresh works only with the first row at the top.
        	if(mSwipeRefreshLayout != null){
    			if(firstVisibleItem==0){
    				mSwipeRefreshLayout.setEnabled(true);
    			}else{
    				mSwipeRefreshLayout.setEnabled(false);
    			}
    		}
        	// Fires within five rows of the end: 9 rows with rows 2 to 4 visible gives 2+3=5 ≥ 4.
        	if (firstVisibleItem+visibleItemCount >= totalItemCount - 5) {
        		if (nextTotal > 0 && !pageFailed) {
        			// Removing the listener prevents repeated requests for the same page while one
        			// is in flight.
        			view.setOnScrollListener(null);
        			if(nextTotal==0){
        				mSwipeRefreshLayout.setEnabled(true);
        			}
        			getFeedbackFromServer();
        		}
        	}
        }
    };
    
    /**
     * Clears the cursor and totals so the next fetch is handled as page one, and detaches the
     * scroll listener so no page request overlaps the reload.
     */
    void resetFeedback() {
    	nextHash = null;
    	nextTotal = 0;
    	prevTotal = 0;
    	View noResultView = findViewById(R.id.no_result);
	    if (noResultView != null){
			    noResultView.setVisibility(View.GONE);
	    }
	    if (pbCounter > 0)
	       --pbCounter;
	    
	    if (list != null) {
	    	list.setOnScrollListener(null);
	    }
    }
    /**
     * Any id other than the buyer button maps to seller; reselecting the current tab sends
     * nothing.
     */
    View.OnClickListener onClickBrowsingMenuItem = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int newListType;
			int viewId = view.getId();
			switch (viewId) {
			    case R.id.menu_feedback_buyer:
				    newListType = LIST_TYPE_BUYER;
				    break;
				default:
			        newListType = LIST_TYPE_SELLER;
			}
			
			if (newListType != feedbackType) {
				feedbackType = newListType;
				highlightMenuItem(viewId);
				
				resetFeedback();
				getFeedbackFromServer();
			}
		}
    };
    
    void getFeedbackFromServer() {
    	// Stamped before sending, so even a failed request delays the next onResume refresh.
    	lastFeedbackRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();
    	
    	if (isSelfFeedback()) {
    		if (feedbackType ==  LIST_TYPE_SELLER) {
    			try {
					GardetraRestClient.getCurrentUserFeedback(this, feedbackHandler, "seller", nextHash);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		else {
    			try {
					GardetraRestClient.getCurrentUserFeedback(this, feedbackHandler, "buyer", nextHash);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    	else {
    		if (feedbackType ==  LIST_TYPE_SELLER) {
    			try {
					GardetraRestClient.getUserFeedback(this, feedbackHandler, userId, "seller", nextHash);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		else {
    			try {
					GardetraRestClient.getUserFeedback(this, feedbackHandler, userId, "buyer", nextHash);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    }

    /**
     * Opens the auction only for a positive id.
     */
    public void viewAuction(int auctionId) {
    	if (auctionId > 0) {
    		Intent intent = new Intent(this, AuctionItemActivity.class);
        	intent.putExtra("auctionId", auctionId);
        	startActivity(intent);
    	}
    }
    
    void showLoadingSpinner(){
        // Each show raises the counter and makes the progress bar visible.
        ++pbCounter;
        if(pbCounter>0){
    	    ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
            if (loading !=null)
                loading.setVisibility(View.VISIBLE);
        }
    }
    void hideLoadingSpinner(){
        // Hides the bar once the counter falls to zero or below, resetting it to zero.
        --pbCounter;
        if(pbCounter<=0){
    	    pbCounter = 0;
    	    ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
            if (loading !=null)
                loading.setVisibility(View.GONE);
        }
    }
}
