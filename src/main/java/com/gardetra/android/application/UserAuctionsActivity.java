/*
 * Lists auctions tied to one user, filtered by a query string sent to the server, under a row of
 * menu buttons for switching filters. onCreate fixes the user and the list type, either from the
 * saved bundle or from the launching intent with the logged-in user as fallback. It derives the
 * starting query from the list type and builds the menu set that matches it. onResume refetches
 * when the last request is over ten minutes old, and each menu tap that changes the query clears
 * the list and fetches again. Fetches use the current-user endpoint when the login matches the
 * logged-in name, and the by-id endpoint otherwise.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;

public class UserAuctionsActivity  extends AuctionListActivity {
	private static final String TAG = "UserAuctionsActivity";

	/**
	 * List types choose both the starting query and which menu set onCreate shows; they arrive as
	 * the "listType" intent extra.
	 */
	public static final int LIST_TYPE_USER_AUCTIONS = 0;
	public static final int LIST_TYPE_SELL = 1;
	public static final int LIST_TYPE_BID = 2;
	public static final int LIST_TYPE_WATCH = 3;
	public static final int LIST_TYPE_FEEDBACK = 4;

    public static final String QUERY_OPEN = "open";
    public static final String QUERY_ENDED = "ended";
    public static final String QUERY_BIDDING = "bidding";
    public static final String QUERY_BIDDING_WON = "bidding_won";
    public static final String QUERY_WATCHING = "watching";
    public static final String QUERY_FEEDBACK = "need_feedback";
	
	String userLogin;
	int userId;
	
	int listType; 
	// e.g. Sell, Bid, Watch
	
	long lastAuctionRefreshTime = 0;

	public UserAuctionsActivity () {
		super();
		this.displayType = 1;
	}
	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here must match those read in restoreInstanceState;
        // lastAuctionRefreshTime is saved, but the restore side resets it.
        outState.putString("userLogin", userLogin);
        outState.putInt("listType", listType);
        outState.putString("queryString", queryString);
        outState.putInt("userId", userId);
        outState.putLong("lastAuctionRefreshTime", lastAuctionRefreshTime);
    } 
        
    @Override
    protected void restoreInstanceState(Bundle inState) {
        super.restoreInstanceState(inState);
        userLogin = inState.getString("userLogin");
        listType = inState.getInt("listType");
        queryString = inState.getString("queryString");
        userId = inState.getInt("userId");
        // The auctions themselves are not kept in the bundle, so onResume fetches them again.
        lastAuctionRefreshTime = 0;
    }
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);
			View noResultView = findViewById(R.id.no_result);
			if (noResultView != null) noResultView.setVisibility(this.auctionItems.size()==0?View.VISIBLE:View.GONE);
		} else {
			Intent intent = getIntent();
			Bundle extras = intent.getExtras();
			if (extras != null) {
				userLogin = extras.getString("login");
				userId = extras.getInt("userId");
			}
	
			if (userLogin == null) {
				// no login given: fall back to the logged-in user
				GardetraUserManager userManager = GardetraUserManager.getInstance();
				// If nobody is logged in, onCreate returns before the list type, query and menu
				// are set.
				if (!userManager.isLoginGardetra()) {
					GardetraUtils.logv(TAG, "Error: no userLogin value for auction list");
					return;
				}
				userLogin = userManager.UserName();
				userId = userManager.UserId();
			}
			// A missing extra defaults to user auctions; both that type and the sell type start on
			// the open query, but they show different menu sets.
			listType = intent.getIntExtra("listType", LIST_TYPE_USER_AUCTIONS);
			switch (listType) {
			case LIST_TYPE_USER_AUCTIONS:
				queryString = QUERY_OPEN;
				break;
			case LIST_TYPE_SELL:
				queryString = QUERY_OPEN;
				break;
			case LIST_TYPE_BID:
				queryString = QUERY_BIDDING;
				break;
			case LIST_TYPE_WATCH:
				queryString = QUERY_WATCHING;
				break;
			case LIST_TYPE_FEEDBACK:
				queryString = QUERY_FEEDBACK;
				break;
			}
			boolean showWonItems = intent.getBooleanExtra("show_won_items", false);
			// The won-items flag overrides the query picked above and highlights the Won button,
			// whatever the list type.
			if (showWonItems) {
				this.currHighlightedMenuItemId = R.id.menu_bid_won; 
				queryString = QUERY_BIDDING_WON;
			}
		}

		//---------- create menuItemList ----------
		BrowsingMenuItemHolder[] auctionsMenu = {
				new BrowsingMenuButtonHolder(R.id.menu_auctions_open, true, "Open", onClickBrowsingMenuItem),
				new BrowsingMenuButtonHolder(R.id.menu_auctions_ended, false, "Ended", onClickBrowsingMenuItem),
		};
		BrowsingMenuItemHolder[] listedMenu = {
				new BrowsingMenuButtonHolder(R.id.menu_listed_open, true, "Open", onClickBrowsingMenuItem),
				new BrowsingMenuButtonHolder(R.id.menu_listed_ended, false, "Ended", onClickBrowsingMenuItem),
		};
		BrowsingMenuItemHolder[] bidMenu = {
				new BrowsingMenuButtonHolder(R.id.menu_bid_won, false, "Won", onClickBrowsingMenuItem),
				new BrowsingMenuButtonHolder(R.id.menu_bid_open, true, "Open", onClickBrowsingMenuItem),
				new BrowsingMenuButtonHolder(R.id.menu_bid_lost, false, "Lost", onClickBrowsingMenuItem)
		};
		BrowsingMenuItemHolder[] watchedMenu = {
				new BrowsingMenuButtonHolder(R.id.menu_watched_open, true, "Open", onClickBrowsingMenuItem),
				new BrowsingMenuButtonHolder(R.id.menu_watched_ended, false, "Ended", onClickBrowsingMenuItem),
		};
		BrowsingMenuItemHolder[] feedbackMenu = {
				new BrowsingMenuButtonHolder(R.id.menu_feedback_need_to_give, true, "Need to Give", onClickBrowsingMenuItem),
		};

		// A list type with no matching case leaves menuItemList as it was.
		switch (listType) {
		case LIST_TYPE_SELL:
			menuItemList = listedMenu;
			break;
		case LIST_TYPE_BID:
			menuItemList = bidMenu;
			break;
		case LIST_TYPE_WATCH:
			menuItemList = watchedMenu;
			break;
		case LIST_TYPE_FEEDBACK:
			menuItemList = feedbackMenu;
			break;
		case LIST_TYPE_USER_AUCTIONS:
			menuItemList = auctionsMenu;
			break;
		}
		
		// The highlight id is the inherited default unless the won-items flag set it above.
		buildBrowsingMenu(this.currHighlightedMenuItemId);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		long currentTime = GardetraClockManager.getInstance().currentTimeMillis();
		// 600000 ms is ten minutes; the restore path zeroes the time so a recreated screen always
		// refetches, and getAuctionsFromServer stamps it again.
		if (currentTime - lastAuctionRefreshTime > 600000L) {
			resetAuctions();
			getAuctionsFromServer();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	View.OnClickListener onClickBrowsingMenuItem = new View.OnClickListener () {

		@Override
		public void onClick(View v) {
			// The pull-to-refresh indicator is stopped first, whether or not the query changes.
			mSwipeRefreshLayout.setRefreshing(false);
            // Starting from the current query means an unmatched button id leaves it unchanged, so
            // the tap does nothing further.
            String newQueryString = queryString;
            int btnId = v.getId();
            switch (btnId) {
            // auctions
            case R.id.menu_auctions_ended:
                newQueryString = QUERY_ENDED;
                break;
            case R.id.menu_auctions_open:
                newQueryString = QUERY_OPEN;
                break;
            // listed
            case R.id.menu_listed_ended:
                newQueryString = QUERY_ENDED;
                break;
            case R.id.menu_listed_ended_no_winner:
                newQueryString = "without_winner";
                break;
            case R.id.menu_listed_open:
                newQueryString = QUERY_OPEN;
                break;
            // watched
            case R.id.menu_watched_open:
                newQueryString = "watching";
                break;
            case R.id.menu_watched_ended:
                newQueryString = "watching_ended";
                break;
            // bid
            case R.id.menu_bid_lost:
                newQueryString = "bidding_lost";
                break;
            case R.id.menu_bid_open:
                newQueryString = QUERY_BIDDING;
                break;
            case R.id.menu_bid_won:
                newQueryString = "bidding_won";
                break;
	    	case R.id.menu_feedback_need_to_give:
	    		newQueryString = QUERY_FEEDBACK;
	    		break;
            }
            // Tapping the filter that is already active does not reload; only a change highlights
            // the button, clears the list and refetches.
            if (newQueryString.equals(queryString) == false) {
            	queryString = newQueryString;
				highlightMenuItem(btnId);
            	resetAuctions();
        		getAuctionsFromServer();
            }
		}
	};
	
	@Override
	void cancelAuctionsRequest() {
		// Cancels the requests that were registered with this activity as their context.
		GardetraRestClient.cancelRequest(this);
	}
	
	@Override
	void getAuctionsFromServer() {
		// The time is stamped before the request is sent, so an onResume within ten minutes won't
		// start a second fetch, even if this one is still running or has failed.
		lastAuctionRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();
		// The comparison ignores case, so a login of "ABC" matches a logged-in name "abc" and
		// takes the own-auctions path.
		boolean isOwn = GardetraUserManager.getInstance().UserName().equalsIgnoreCase(userLogin);
		
		try {
			// Tracking failures are caught separately, so they never stop the fetch below.
			GardetraUtils.trackEvent(this, "ui_action", isOwn?"self_auctions":"user_auctions", queryString, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (isOwn) {
				// The inherited nextHash is passed with both requests; the own path needs no user
				// id, while the other path looks the user up by userId.
				GardetraRestClient.getCurrentUserAuctions(this, this.handler, queryString, this.nextHash);
			} else {
				GardetraRestClient.getUserAuctions(this, this.handler, userId, queryString, this.nextHash);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
