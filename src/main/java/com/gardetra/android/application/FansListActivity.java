/*
 * Shows a paged list of user profiles: the viewer's own fans or the users the viewer is a fan of
 * (when userId is the viewer or isFromPush is set), or else the fans of another user.
 * getFansFromServer sends a request carrying the nextHash cursor, and fansHandler stores the
 * paging values it gets back, clears fans when page one arrives, appends the new profiles and
 * calls createViewModel to rebuild the rows FansListAdapter reads. absListScrollListener asks for
 * the next page near the end of the list and detaches itself until the handler reattaches it.
 * resetFans must run before any fresh first-page fetch, whether from onResume, pull-to-refresh or
 * the menu.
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
import com.gardetra.android.adapter.FansListAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fix.GardetraSwipeRefreshLayout;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.UserProfileData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FansListActivity extends GardetraBaseActivity {
    private static final String TAG = "FansListActivity";
    
    public enum TableCellViewType {
    	VIEW_TYPE_LOADING,
    	VIEW_TYPE_FAN_ITEM
    }
    
    /**
     * One row of the list; for item rows model holds only an "index" key into fans, and for the
     * loading row model stays null.
     */
    public static class TableCellViewItem {
    	public TableCellViewType type;
    	public Map<String,String> model;
    }
    
    /**
     * Values for fanType; it only matters on the viewer's own lists, since another user's list
     * always asks for that user's fans.
     */
    public static final int LIST_TYPE_FANS = 0;
    public static final int LIST_TYPE_FAN_OF = 1;
    
    int fanType = LIST_TYPE_FANS;
    /**
     * Clock time of the last request; 0 means never, so the first onResume always fetches.
     */
    long lastFansRefreshTime = 0;
    
    // When isFromPush is set or userId is the current user, the current user's fans / fan-of lists are shown;
    // otherwise the fans of user "userId" are shown
    int userId;
    boolean isFromPush;
    /**
     * Sort key sent with every request; the intent extra can replace this default.
     */
    String sortType = "last_login.desc";
    
    public ArrayList<UserProfileData> fans = null;
    public ArrayList<TableCellViewItem> tableviewModel;
    FansListAdapter adapter;
    
    /**
     * Paging state from the last successful response: nextTotal counts what is left (0 stops
     * scroll paging), prevTotal is 0 for the first page, and nextHash is sent back as the cursor,
     * null for page one.
     */
    int nextTotal;
    int prevTotal;
    JSONObject nextHash;
    // Set when a next-page request fails, so the page is asked again only after a touch scroll.
    boolean pageFailed = false;
    
    GardetraSwipeRefreshLayout mSwipeRefreshLayout;
    GardetraListView list;
    
    public FansListActivity() {
    	fans = new ArrayList<UserProfileData>();
    }

    /**
     * Balances showLoadingSpinner against hideLoadingSpinner so the spinner hides only when the
     * count reaches zero.
     */
    int pbCounter = 0;
    /* Save state */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the query and paging state are written; nextHash goes in as its JSON text, or an
        // empty string when there is none.
        outState.putInt("userId", userId);
        outState.putInt("fanType", fanType);
        outState.putLong("lastFansRefreshTime", lastFansRefreshTime);
        outState.putInt("nextTotal", nextTotal);
        outState.putInt("prevTotal", prevTotal);
        outState.putString("nextHash", nextHash!=null ? nextHash.toString() : "");
        outState.putBoolean("isFromPush", isFromPush);
        outState.putString("sortType", sortType);
    }
    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
    	super.restoreInstanceState(savedInstanceState);
    	userId = savedInstanceState.getInt("userId");
        fanType = savedInstanceState.getInt("fanType");
        // fans is not kept in the bundle, so onResume fetches it again.
        lastFansRefreshTime = 0;
        prevTotal = savedInstanceState.getInt("prevTotal", prevTotal);
    	nextTotal = savedInstanceState.getInt("nextTotal", nextTotal);
    	// When the stored text cannot be parsed, nextHash falls back to null, so the next request
    	// starts at page one.
    	try {
			nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
		} catch (JSONException e) {
			e.printStackTrace();
			nextHash = null;
		}
    	isFromPush = savedInstanceState.getBoolean("isFromPush");
    	sortType = savedInstanceState.getString("sortType");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

        // Set up the list view.
    	View vew = inflateSafely(TAG, R.layout.list_auctions, null);
    	// If the layout cannot be inflated the activity closes before the view lookups below could
    	// fail.
    	if (vew == null) {
    		finish();
    		return;
    	}
        drawer.addView(vew, 0);
        
        tableviewModel = new ArrayList<TableCellViewItem>();
        adapter = new FansListAdapter(this);
        list = (GardetraListView) findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setDividerHeight(0);
        
        setSwipeRefreshLayout();
        
        // On recreation the query comes from the bundle; on a fresh start it comes from the intent
        // extras, which must then be present.
        if (savedInstanceState != null){
        	restoreInstanceState(savedInstanceState);
		    View noResultView = findViewById(R.id.no_result);
		    if (fans.size() > 0){
				noResultView.setVisibility(View.GONE);
		    }
        }
        else {
		    View noResultView = findViewById(R.id.no_result);
		    if (noResultView != null){
				noResultView.setVisibility(View.GONE);
		    }
		    
		    Intent intent = getIntent();
	        userId = intent.getExtras().getInt("userId");
	        isFromPush = intent.getExtras().getBoolean("isFromPush");
	        sortType = intent.getExtras().getString("sortType", "last_login.desc");
        }
        
        // The Fans / Fan Of menu is built only for the viewer's own lists, the only case where
        // fanType changes the request.
        if (isSelfFans() || isFromPush) {
        	// Load browsing menu
        	menuItemList = new BrowsingMenuItemHolder[] {
        		new BrowsingMenuButtonHolder(R.id.menu_fans,true,"Fans",onClickBrowsingMenuItem),
        		new BrowsingMenuButtonHolder(R.id.menu_fan_of,false,"Fan Of",onClickBrowsingMenuItem)
        	};
        	buildBrowsingMenu(currHighlightedMenuItemId);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// 1000*60*10 is 600,000 ms; resumed 5 minutes after a fetch, the difference of 300,000 is
    	// not greater, so the current list is kept.
    	if (GardetraClockManager.getInstance().currentTimeMillis() - lastFansRefreshTime > 1000*60*10) {
    		// Only refresh and get a new result if over 10 minutes have passed since the last refresh time.
        	resetFans();
        	getFansFromServer();
    	}
    }
    void setSwipeRefreshLayout(){
    	mSwipeRefreshLayout = (GardetraSwipeRefreshLayout)findViewById(R.id.container);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.bright_blue),getResources().getColor(R.color.light_orange));
		// Pull-to-refresh waits 500 ms on a handler bound to the calling thread, then resets
		// paging and fetches page one; handleFinish clears the indicator.
		mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
			@Override
			public void onRefresh(){
				mSwipeRefreshLayout.setRefreshing(true);
				( new Handler()).postDelayed(new Runnable() {
					@Override
					public void run() {
						resetFans();
						getFansFromServer();
					}
				}, 500);
        }});
	}
        
    boolean isSelfFans() { return GardetraUserManager.getInstance().UserId()== userId;}
    
    /**
     * Rebuilds every row from fans and notifies the adapter. Example: 20 fans with nextTotal 15
     * and a cursor give 21 rows, the last a loading row; an empty list never gets a loading row.
     */
    private void createViewModel() {
    	if (fans == null) {
    		tableviewModel = null;
    		if (adapter != null)
    			adapter.notifyDataSetChanged();
    		return;
    	}
    	
    	ArrayList<TableCellViewItem> viewModel = new ArrayList<TableCellViewItem>();
    	for (int i = 0; i < fans.size(); i++) {
    		TableCellViewItem item = new TableCellViewItem();
    		item.type = TableCellViewType.VIEW_TYPE_FAN_ITEM;
    		item.model = new HashMap<String,String>();
    		item.model.put("index", Integer.toString(i));
    		viewModel.add(item);
    	}
    	
    	if (nextHash != null && nextTotal != 0 && fans.size() > 0) {
    		TableCellViewItem item = new TableCellViewItem();
    		item.type = TableCellViewType.VIEW_TYPE_LOADING;
    		viewModel.add(item);
    	}
    		
		tableviewModel = viewModel;
		if (adapter != null)
			adapter.notifyDataSetChanged();
    }
    
    /**
     * Opens the profile only when a login name is present; uid is passed along unchecked.
     */
    public void viewUserProfile(String name, int uid) {
    	if (name != null && name.length() > 0) {
    		 Intent intent = new Intent(this, UserProfileActivity.class);
    		 intent.putExtra("login", name);
    		 intent.putExtra("userId", uid);
    		 startActivity(intent);
    	}
    }

    /**
     * Sends a fan or unfan request for fans[index] according to its current flag, so index must be
     * valid. On success the flag flips locally; on failure the rows are rebuilt from the unchanged
     * data. An exception while sending is only printed.
     */
    public void handleFanClick(final int index) {
    	GardetraRestClient.DefaultResponseHandler handler = new GardetraRestClient.DefaultResponseHandler() {
			
			@Override
			public void handleSuccess() {
				fans.get(index).isFannedByViewer = !fans.get(index).isFannedByViewer;
			}
			
			@Override
			public void handleFailure(String err) {
				createViewModel();
			}
		};
		
    	if (fans.get(index).isFannedByViewer) {
    		try {
				GardetraRestClient.unfanUser(this, handler, fans.get(index).userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    	else {
    		try {
				GardetraRestClient.fanUser(this, handler, fans.get(index).userId);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    GardetraRestClient.FansResultHandler fansHandler = new GardetraRestClient.FansResultHandler() {
    	@Override
		public void handleStart() {
			// The spinner shows only for a first-page load not started by pull-to-refresh, which
			// has its own indicator.
			if (prevTotal == 0 && nextHash == null && !mSwipeRefreshLayout.isRefreshing())
				showLoadingSpinner();
		}
		@Override
		public void handleFinish() {
			// Runs for every request, so the counter drops even when handleStart did not raise it;
			// hideLoadingSpinner clamps it at zero.
			mSwipeRefreshLayout.setRefreshing(false);
			hideLoadingSpinner();
		}
		
		@Override
		public void handleFailure(String errorMsg) {
			// The listener was detached for this request, so it is reattached to let a later scroll retry.
			pageFailed = true;
			if (FansListActivity.this.list != null)
				FansListActivity.this.list.setOnScrollListener(absListScrollListener);
		}
		
		@Override
		public void handleSuccess(UserProfileData[] fansResult, int total, int nextTotal, int prevTotal, JSONObject nextHash) {
			pageFailed = false;
			// Server values replace the paging state first, so the createViewModel calls below see
			// the new nextTotal and nextHash.
			FansListActivity.this.prevTotal = prevTotal;
			FansListActivity.this.nextTotal = nextTotal;
			FansListActivity.this.nextHash = nextHash;
			
			// Only create the list when starting loading the first page
			if (FansListActivity.this.prevTotal == 0) {
			   	FansListActivity.this.fans.clear();
			   	createViewModel();
		    }
			
		    // When a page comes back empty the scroll listener is not reattached, so scrolling
		    // requests nothing more until a reset and fetch.
		    if (fansResult.length > 0) {
			   FansListActivity.this.fans.addAll(new ArrayList<UserProfileData>(Arrays.asList(fansResult)));
			   
			   if (FansListActivity.this.list != null) {
			       // The scroll listener stays attached so it keeps toggling pull-to-refresh. It
			       // detaches itself before each page request, so one request is issued per page.
			       FansListActivity.this.list.setOnScrollListener(absListScrollListener);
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
        	// A fresh touch scroll clears pageFailed, letting the next onScroll retry the failed
        	// page.
        	if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL)
        		pageFailed = false;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	
        	// Load more items if reach ending of the list
        	if (firstVisibleItem==0 && visibleItemCount==0 && totalItemCount==0)
        		return;
        	
        	// Pull-to-refresh is enabled only while the first row is at the top, so dragging
        	// mid-list scrolls instead of refreshing.
        	if(mSwipeRefreshLayout != null){
    			if(firstVisibleItem==0){
    				mSwipeRefreshLayout.setEnabled(true);
    			}else{
    				mSwipeRefreshLayout.setEnabled(false);
    			}
    		}
        	// Loads more once the last visible row is within five of the end: with 21 rows and
        	// rows 10 to 15 visible, 10+6=16 ≥ 21-5, so a request goes out.
        	if (firstVisibleItem+visibleItemCount >= totalItemCount - 5) {
        		if (nextTotal > 0 && !pageFailed) {
        			// Detaching stops further onScroll calls from requesting the same page before
        			// fansHandler reattaches the listener.
        			view.setOnScrollListener(null);
        			if(nextTotal==0){
        				mSwipeRefreshLayout.setEnabled(true);
        			}
        			getFansFromServer();
        		}
        	}
        }
    };
    
    /**
     * Clearing cursor and totals makes the next request and handleSuccess treat it as page one;
     * fans itself is cleared only when that response arrives.
     */
    void resetFans() {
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
     * Any view other than the Fan Of button selects the fans list; tapping the tab already
     * selected does nothing.
     */
    View.OnClickListener onClickBrowsingMenuItem = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int newListType;
			int viewId = view.getId();
			switch (viewId) {
				case R.id.menu_fan_of:
				   newListType = LIST_TYPE_FAN_OF;
				   break;
				default:
			       newListType = LIST_TYPE_FANS;
			}
			
			if (newListType != fanType) {
				fanType = newListType;
				highlightMenuItem(viewId);
				
				resetFans();
				getFansFromServer();
			}
		}
    };
    
    void getFansFromServer() {
    	// The time is stamped before sending, so a failed request also holds off the next onResume
    	// refresh for ten minutes.
    	lastFansRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();
    	
    	// Each call passes nextHash as the page cursor and fansHandler as the callback; exceptions
    	// while sending are printed and swallowed.
    	if (isSelfFans() || isFromPush) {
    		if (fanType ==  LIST_TYPE_FANS) {
    			try {
					GardetraRestClient.getCurrentUserFans(this, fansHandler, nextHash, sortType);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    		else {
    			try {
					GardetraRestClient.getCurrentUserFanned(this, fansHandler, nextHash, sortType);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}
    	}
    	else {
    		try {
				GardetraRestClient.getUserFans(this, fansHandler, userId, nextHash, sortType);
			} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    void showLoadingSpinner(){
        // Each show raises the count and makes the progress bar visible.
        ++pbCounter;
        if(pbCounter>0){
    	    ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
            if (loading !=null)
                loading.setVisibility(View.VISIBLE);
        }
    }
    void hideLoadingSpinner(){
        // The bar hides only once every show is matched; the clamp keeps extra hides from pushing
        // the count below zero.
        --pbCounter;
        if(pbCounter<=0){
    	    pbCounter = 0;
    	    ProgressBar loading = (ProgressBar) findViewById(R.id.loading);
            if (loading !=null)
                loading.setVisibility(View.GONE);
        }
    }
}
