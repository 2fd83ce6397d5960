/*
 * Shows auction lists by mode: explore, featured, popular, ending soon, nearest, rewards or a
 * chosen category, with a horizontal menubar for switching. A mode is chosen by a menu click, the
 * intent's "browseType" extra, a category result or a reward-category dialog. Each path records
 * browseType, calls resetAuctions and then getAuctionsFromServer, which picks the request from
 * browseType and passes the inherited handler and nextHash. The lastAuctionRefreshTime field
 * drives a 30 minute reload in onResume. The setBrowseItem flag lets an intent reload the mode
 * already on screen.
 */
package com.gardetra.android.application;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fedorvlasov.lazylist.ImageLoader;
import com.gardetra.Gardetra.R;
import com.gardetra.android.fragment.ExploreFragment;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.FindLocation;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.GardetraCategory;
import com.gardetra.api.model.GardetraRewardCategory;

import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class BrowseActivity extends AuctionListActivity {
	private static final String TAG = "BrowseActivity";
	
	/**
	 * Saved state stores ordinal(), so reordering these constants changes which mode a restored
	 * activity opens in.
	 */
	public enum BrowseType { CATEGORIES, EXPLORE, FEATURED, POPULAR, REWARDS, NEAREST, ENDING_SOON }
	
	/**
	 * Current mode; null until an intent, restored state or startNewBrowseExplore sets it, and
	 * onResume skips its refresh while it is null.
	 */
	BrowseType browseType;
	/**
	 * Source of latitude/longitude for NEAREST. Started by findLocation and stopped in onPause.
	 */
	FindLocation currentLocation;
	/**
	 * Set once the first location fix arrives. After that NEAREST reuses the stored coordinates,
	 * and nothing shown here clears it.
	 */
	boolean isFoundLocation = false;
	
	ImageLoader imageLoader;
	/**
	 * Category sent with CATEGORIES requests; set by the quick-action picker, the spinner,
	 * setBrowseCategory(int) or the result of request 201.
	 */
	int selectedCategoryId;
	/**
	 * Key sent with REWARDS requests; stays null until the user picks a reward category that is
	 * not sold out.
	 */
	String selectedRewardCategoryKey;
	/**
	 * Clock time of the last auction or reward-category request; 0 forces onResume to reload.
	 */
	long lastAuctionRefreshTime = 0;
	QuickAction quickAction;
	
	/**
	 * True while a mode requested by an intent is being applied, so the setBrowse methods skip
	 * their early return for the mode already shown.
	 */
	boolean setBrowseItem = false;
	
	public BrowseActivity() {
		// displayType is inherited and set before onCreate runs.
		displayType = 0; 
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// A missing mode is saved as EXPLORE, so a restore always gets a valid ordinal.
		if (browseType != null) {
			savedInstanceState.putInt("browseType", browseType.ordinal());
		}
		else {
			savedInstanceState.putInt("browseType", BrowseType.EXPLORE.ordinal());
		}
		savedInstanceState.putInt("selectedCategoryId", selectedCategoryId);
		savedInstanceState.putParcelableArray("rewardCategories", rewardCategories);
		savedInstanceState.putLong("lastAuctionRefreshTime", lastAuctionRefreshTime);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		
		// Indexes values() with the saved ordinal. Bundles written by onSaveInstanceState always
		// hold a value, and EXPLORE is the default otherwise.
		browseType = BrowseType.values()[savedInstanceState.getInt("browseType", BrowseType.EXPLORE.ordinal())];
		selectedCategoryId = savedInstanceState.getInt("selectedCategoryId", selectedCategoryId);
		// Reward categories are cached in the bundle so setBrowseRewards can reopen its dialog
		// without another request.
		rewardCategories = GardetraUtils.castParcelableArray(savedInstanceState.getParcelableArray("rewardCategories"), GardetraRewardCategory.class);
		// The auctions themselves are not kept in the bundle, so onResume fetches them again.
		lastAuctionRefreshTime = 0;
	}	
	
	/**
	 * Sets up the menubar, then picks the starting mode. Saved state wins over intent extras, and
	 * without either the activity falls back to Explore.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		imageLoader = GardetraApplication.getImageLoader();
		
		// Setup GPS				
		currentLocation = new FindLocation();
		
		HorizontalScrollView mBrowsingMenubar = (HorizontalScrollView) findViewById(R.id.browsing_menubar);
		RelativeLayout mSearchbar = (RelativeLayout) findViewById(R.id.searchbar);
		// The menubar replaces the search bar on this screen.
		mBrowsingMenubar.setVisibility(View.VISIBLE);
		mSearchbar.setVisibility(View.GONE);

		int buildAndroidVersion = Build.VERSION.SDK_INT;
		// Both branches build the same six buttons with Explore flagged true. Only the
		// older-platform branch also builds the quick-action category picker.
		if (buildAndroidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			GardetraCategory[] categories =  gardetraApp.getGardetraCategories();
			List<String> spinner_label = new ArrayList<String>();
    		int categoriesCounts = categories.length;
    		for (int i=0; i< categoriesCounts;i++) {
    			spinner_label.add(categories[i].categoryName);
    		}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinner_label);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			
			// Disable the category dropdown list
		    menuItemList = new BrowsingMenuItemHolder[] { new BrowsingMenuButtonHolder(R.id.menu_categories, false, "Categories", onClickBrowsingMenuItem),
								new BrowsingMenuButtonHolder(R.id.menu_explore, 	true, "Explore", 	onClickBrowsingMenuItem),
								new BrowsingMenuButtonHolder(R.id.menu_featured, 	false, "Featured", 	onClickBrowsingMenuItem),
								new BrowsingMenuButtonHolder(R.id.menu_popular, 	false, "Popular", 	onClickBrowsingMenuItem),
								new BrowsingMenuButtonHolder(R.id.menu_ending_soon, false, "Ending Soon", onClickBrowsingMenuItem),
								new BrowsingMenuButtonHolder(R.id.menu_rewards, 	false, "Rewards", 	onClickBrowsingMenuItem)};
		} 		
		else {
			// Disable the category dropdown list
			menuItemList = new BrowsingMenuItemHolder[] { new BrowsingMenuButtonHolder(R.id.menu_categories, false, "Categories", onClickBrowsingMenuItem),
					new BrowsingMenuButtonHolder(R.id.menu_explore, 	true, "Explore", 	onClickBrowsingMenuItem),
					new BrowsingMenuButtonHolder(R.id.menu_featured, 	false, "Featured", 	onClickBrowsingMenuItem),
					new BrowsingMenuButtonHolder(R.id.menu_popular, 	false, "Popular", 	onClickBrowsingMenuItem),
					new BrowsingMenuButtonHolder(R.id.menu_ending_soon, false, "Ending Soon", onClickBrowsingMenuItem),
					new BrowsingMenuButtonHolder(R.id.menu_rewards, 	false, "Rewards", 	onClickBrowsingMenuItem)};
			
			// Build the category picker
			buildCategoryPicker();
		}

		if (savedInstanceState != null) {
			restoreInstanceState(savedInstanceState);			
			
			View v = findViewById(R.id.no_result);
			
			if (v != null) {
				// Auctions are not restored, so this shows the no-result view when the inherited
				// list is empty.
				v.setVisibility(auctionItems.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}
		else {
			Bundle bundle = this.getIntent().getExtras();
			if (bundle != null) {
				browseType = (BrowseType) bundle.getSerializable("browseType");
				// Forces the matching setBrowse method to reload even if that mode matches the
				// current one.
				setBrowseItem = true;
			}
		}
		
		// Built after restore so the saved highlighted item, not the default, is drawn as
		// selected.
		buildBrowsingMenu(currHighlightedMenuItemId);

		if (browseType == null) {
			startNewBrowseExplore();
		}
		else {
			// Browse new item			
			setBrowseItem();
		}		
	}
	
	/**
	 * Polling timer for startNewBrowseExplore; kept as a field so onDestroy and the tick itself
	 * can cancel it.
	 */
	private CountDownTimer mTimerTick;
	/**
	 * Loads Explore once "lastSystemAttributesDownload" in the default preferences is non-zero.
	 * When it is already set, the load happens at once.
	 */
	private void startNewBrowseExplore() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GardetraApplication.getAppContext());
		long lastSysAttrDownload 	= prefs.getLong("lastSystemAttributesDownload", 0);
		
		if (lastSysAttrDownload == 0) {
			// Poll until the system attributes have been downloaded
			final int countingCount = 40;
			// Checks every 250 ms for up to 40 ticks, which is 10000 ms. If the value never
			// appears in that time, onFinish only logs and no list is loaded.
			mTimerTick  = new CountDownTimer(countingCount*250, 250) { 
			     public void onTick(long millisUntilFinished) {
			    	 GardetraUtils.logd (TAG, "startNewBrowseExplore tick");
			    	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GardetraApplication.getAppContext());
			 		 long lastSysAttrDownload 	= prefs.getLong("lastSystemAttributesDownload", 0);
			 		 
			 		 if (lastSysAttrDownload != 0) {
			 		     setBrowseExplore();
			 		     // Cancelling on success stops later ticks from calling setBrowseExplore
			 		     // again.
			 		     mTimerTick.cancel();
			 		 }
			     }

			     public void onFinish() {
			    	GardetraUtils.logd (TAG, "startNewBrowseExplore finished");		    	
			     }
			  }.start();
		}
		else {
			setBrowseExplore();
		}		
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new extras.
		setIntent (intent);
		
		browseType = null;
		setBrowseItem = false;		
		Bundle extras = intent.getExtras();
		if(extras != null) {			
			browseType = (BrowseType) extras.getSerializable("browseType");
			setBrowseItem = true;
		}
		
		if (browseType == null) {
			startNewBrowseExplore();
		}
		else { // Browse new item
			setBrowseItem();
		}
	}
	
	/**
	 * Builds a vertical quick-action popup holding one item per category, with the category id as
	 * the item id. Picking an item loads that category at once.
	 */
	private void buildCategoryPickerWithRisk() {
		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int categoryId) {
				selectedCategoryId = categoryId;
				// resetAuctions runs before the fetch so the new category's results do not mix
				// with the previous list.
				resetAuctions();
				getAuctionsFromServer();
			}			
		});
		
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores the highlight that was active before the popup opened.
				highlightMenuItem(prevHighlightedMenuItemId);
			}			
		});
		
		GardetraCategory[] categories = gardetraApp.getGardetraCategories();
        // With null or no categories the popup is created with no items.
        if (categories != null && categories.length > 0) {
    		int i;
    		int categoriesCounts = categories.length;

    		for (i = 0; i< categoriesCounts; i++) {
    			ActionItem item = new ActionItem(categories[i].categoryId, categories[i].categoryName);
    			quickAction.addActionItem(item);
    		}
        }		
	}

	/**
	 * Any Throwable from building the picker is reported as an out_of_memory event with suffix
	 * ".1". The image memory cache is then cleared and the build tried once more, and a second
	 * failure is reported with ".2" and swallowed.
	 */
	public void buildCategoryPicker() {
		try {
			buildCategoryPickerWithRisk();
		} catch (Throwable t) {
			GardetraUtils.trackEvent(this, "error", "out_of_memory", "BrowseActivity.buildCategoryPicker."+t.getClass().getSimpleName() + ".1", gardetraApp.getMaxMemory());
			GardetraApplication.getImageLoader().clearMemoryCache();
			
			try {
				buildCategoryPickerWithRisk();
			} catch (Throwable t2) {
				GardetraUtils.trackEvent(this, "error", "out_of_memory", "BrowseActivity.buildCategoryPicker."+t.getClass().getSimpleName() + ".2", gardetraApp.getMaxMemory());
				GardetraApplication.getImageLoader().clearMemoryCache();
			}
		}
	}
	
	/**
	 * Handles the category-selection result from setBrowseCategory(); the request code 201 must
	 * match the one used there.
	 */
	@Override
	public void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 201:																
			if (resultCode == RESULT_OK && data != null) {
				Bundle extras = data.getExtras();					
				if (extras != null) {
					int[] selectedIds = extras.getIntArray("selectedIds");
					if (selectedIds != null) {
						// Takes the last id in the returned array as the category to browse, so a
						// non-null array must hold at least one id.
						selectedCategoryId = selectedIds[selectedIds.length - 1];
					}
					// Reload runs whenever extras are present, even with no ids, and then uses the
					// previous selectedCategoryId.
					resetAuctions();
					getAuctionsFromServer();
				}					
	        }				
			break;
		}
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The popup is dismissed before the picker is rebuilt, because buildCategoryPicker
        // replaces quickAction with a new instance.
        if (quickAction != null) {
        	quickAction.dismiss();
        }
        buildCategoryPicker();
    }	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Check we need to refresh the auction items.
		// Refresh the listview item in 30min.
		if ((GardetraClockManager.getInstance().currentTimeMillis() - lastAuctionRefreshTime > 1800000) && browseType != null) {	
			resetAuctions();
			getAuctionsFromServer();
		}			
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mTimerTick != null) {
            mTimerTick.cancel();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop location updates while paused
		currentLocation.stopLocation();
		
		if (imageLoader != null) {
			// Clearing loaded bitmaps frees memory while the screen is hidden; visible rows reload
			// their images through the loader.
			imageLoader.clearMemoryCache();
		}

	}
	
	/**
	 * Cancel any outstanding requests.
	 */
	@Override
	void cancelAuctionsRequest() {
		// Auction requests below are issued with this activity as their context, which is what
		// this cancellation is keyed on.
		GardetraRestClient.cancelRequest(this);
	}

	@Override
	void getAuctionsFromServer() {
		// Stamped before the request is sent, so onResume measures 30 minutes from the attempt,
		// not from its completion.
		lastAuctionRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();
		
		try {
			// A null browseType makes this switch throw, and the outer catch prints the exception.
			// A request then goes out only for a mode that is set.
			switch (browseType) {			
			case CATEGORIES:
				GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_category", 0);
				GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_category_" + selectedCategoryId, 0);
				// nextHash is passed in every request and comes from the inherited list state.
				GardetraRestClient.getAuctionsSearchCategory(this, handler, selectedCategoryId, nextHash);				
				break;
			case EXPLORE:
				GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_explore", 0);
				GardetraRestClient.getAuctionsBrowseFeed(this, handler, "explore", nextHash);
				break;
			case FEATURED:
				GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_featured", 0);
				GardetraRestClient.getAuctionsBrowseFeed(this, handler, "featured", nextHash);
				break;
			case POPULAR:
				GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_popular", 0);
				GardetraRestClient.getAuctionsBrowseFeed(this, handler, "popular", nextHash);
				break;
			case REWARDS:
				// With no reward category chosen yet, REWARDS sends no request.
				if (selectedRewardCategoryKey != null) {
					GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_rewards", 0);
					GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_rewards_" + selectedRewardCategoryKey, 0);
					GardetraRestClient.getAuctionsRewards(this, handler, selectedRewardCategoryKey, nextHash);
				}
				break;
			case ENDING_SOON:
				GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_ending_soon", 0);
				GardetraRestClient.getAuctionsEndingSoon(this, handler, nextHash);				
				break;
			case NEAREST:				
				GardetraUtils.trackEvent(this, "ui_action", "browse", "browse_nearest", 0);
				// First use shows a spinner and waits for a fix; the handler then hides the
				// spinner and requests nearby auctions with the new coordinates.
				if (!isFoundLocation) {
					showLoadingSpinner();
					GardetraUtils.showQuickStatus (this, "Locating...");
					currentLocation.findLocation(this, new Handler() {
				        @Override
				        public void handleMessage(Message msg)
				        {
				        	hideLoadingSpinner();
				            isFoundLocation = true;
				            GardetraUtils.logv(TAG, "latitude: " + currentLocation.latitude);
				            GardetraUtils.logv(TAG, "longitude: " + currentLocation.longitude);
				            
				            try {
								GardetraRestClient.getAuctionsSearchNearby(BrowseActivity.this, handler, currentLocation.latitude, currentLocation.longitude, nextHash);
							} catch (Exception e) {
								e.printStackTrace();
							}	
				        }
				    }, false);
				}
				else {				
					// Later calls reuse the stored coordinates without a new location lookup.
					GardetraRestClient.getAuctionsSearchNearby(BrowseActivity.this, handler, currentLocation.latitude, currentLocation.longitude, nextHash);
				}				
				break;				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dispatches an intent-requested mode to its setter, then clears setBrowseItem so later menu
	 * clicks get the normal early return again.
	 */
	void setBrowseItem() {
		switch (browseType) {
		case EXPLORE:
			setBrowseExplore();
			break;
		case FEATURED:
			setBrowseFeatured();
			break;
		case POPULAR:
			setBrowsePopular();
			break;
		case ENDING_SOON:
			setEndingSoon();
			break;
		case NEAREST:
			setBrowseNearest();
			break;
		case REWARDS:
			setBrowseRewards();
			break;						
		case CATEGORIES:
			setBrowseCategory();
			break;
		}		
		setBrowseItem = false;
	}
	
	/**
	 * Opens SelectCategoryActivity for request 201, which allows non-leaf picks and hides "select
	 * all"; loading waits for onAfterActivityResult.
	 */
	public void setBrowseCategory() {
		highlightMenuItem(R.id.menu_categories);
		browseType = BrowseType.CATEGORIES;
		dismissAlternateExplore();
		
		Intent intent = new Intent(this, SelectCategoryActivity.class);
		intent.putExtra("requiredLeafSelection", false);
		intent.putExtra("includeSelectAll", false);
		startActivityForResult(intent, 201);
	}
	
	/**
	 * Switches straight to the given category and loads it, without the picker screen.
	 */
	public void setBrowseCategory(int selectedCategoryId) {			
		try {
			highlightMenuItem(R.id.menu_categories);
			browseType = BrowseType.CATEGORIES;
			dismissAlternateExplore();
			
			this.selectedCategoryId = selectedCategoryId;		
			resetAuctions();
			getAuctionsFromServer();
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	
	
	void setBrowseExplore() {
		// A repeat tap on Explore does nothing unless an intent forced the reload.
		if (browseType == BrowseType.EXPLORE && !setBrowseItem) {
			return;
		}
		
		try {
			// This setter does not call dismissAlternateExplore; the menu click listener already
			// does so before calling it.
			highlightMenuItem(R.id.menu_explore);
			browseType = BrowseType.EXPLORE;
			
			resetAuctions();
			getAuctionsFromServer();				
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	
	public void setBrowseFeatured() {
		if (browseType == BrowseType.FEATURED && !setBrowseItem) {
			return;
		}
		
		try {
			highlightMenuItem(R.id.menu_featured);
			browseType = BrowseType.FEATURED;
			dismissAlternateExplore();
			
			resetAuctions();
			getAuctionsFromServer();				
		} catch (Exception e) {			
			e.printStackTrace();
		}
	}	
	
	/**
	 * Unlike the other setters, this one has no early return, so every call reloads the list.
	 */
	void setEndingSoon() {
		try {
			highlightMenuItem(R.id.menu_ending_soon);
			browseType = BrowseType.ENDING_SOON;
			dismissAlternateExplore();
			
			resetAuctions();
			getAuctionsFromServer();				
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	public void setBrowsePopular() {
		if (browseType == BrowseType.POPULAR && !setBrowseItem) {
			return;
		}
		
		try {
			highlightMenuItem(R.id.menu_popular);
			browseType = BrowseType.POPULAR;
			dismissAlternateExplore();
			
			resetAuctions();
			getAuctionsFromServer();				
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	void setBrowseNearest() {
		if (browseType == BrowseType.NEAREST && !setBrowseItem) {
			return;
		}
		
		try {
			highlightMenuItem(R.id.menu_nearest);
			browseType = BrowseType.NEAREST;		
			dismissAlternateExplore();
			
			resetAuctions();
			getAuctionsFromServer();				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	GardetraRewardCategory[] rewardCategories;
	/**
	 * Highlights Rewards but leaves browseType unchanged until a category is picked in the dialog.
	 * Uses the cached categories when present; otherwise it fetches them first.
	 */
	void setBrowseRewards() {
		try {
			highlightMenuItem(R.id.menu_rewards);
			dismissAlternateExplore();
			
			if (rewardCategories != null) {
				showRewardCategories();
			} else {			
				GardetraRestClient.RewardCategoriesHandler rewardCategoriesHandler = new GardetraRestClient.RewardCategoriesHandler() {
		    			
					@Override
					public void handleSuccess(GardetraRewardCategory[] results) {		        				
						// A null result leaves the cache empty and shows no dialog, so the next
						// call requests the categories again.
						if (results != null){
							rewardCategories = results;
							showRewardCategories();
						}	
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
				// Stamping the time here means an onResume within 30 minutes does not reload the
				// list under the dialog.
				lastAuctionRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();
				GardetraRestClient.getRewardCategories(this, rewardCategoriesHandler);
			}
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	}

	
	/**
	 * Shows reward categories in a dialog. On HONEYCOMB and later each row gets an icon and a
	 * strip of item thumbnails; older platforms get a plain text list.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("InlinedApi")
	void showRewardCategories() {
		ArrayAdapter<GardetraRewardCategory> adapter;
		int buildVer = Build.VERSION.SDK_INT;
		if (buildVer >= Build.VERSION_CODES.HONEYCOMB) {
			final int thumbSize = getResources().getDimensionPixelSize(R.dimen.reward_thumb_size);
			final int listCellPadding = getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			
			// maxCellThumbs is the largest item count over all categories and caps how many
			// thumbnail slots a row computes.
			int maxThumbsAvailable = 0;
			GardetraRewardCategory[] categories = rewardCategories;
			for (int i=0;i<categories.length;i++) {
				if (categories[i].items != null) {
					maxThumbsAvailable = Math.max(maxThumbsAvailable, categories[i].items.length);
				}
			}
			
			final int maxCellThumbs = maxThumbsAvailable;
			
			adapter = new ArrayAdapter<GardetraRewardCategory>(this, R.layout.cell_reward_category, R.id.cell_text, categories) {
				
				class ViewHolder {
					ImageView iconView;
					TextView titleView;
					LinearLayout imageContainer;
				}
				
				@Override
				public View getView (int position, View convertView, ViewGroup parent) {
					View rowView;
					ViewHolder holder;
					
					// Standard view-holder reuse: child views are found once per new row and kept
					// in its tag.
					if (convertView == null) {
						rowView = super.getView(position, convertView, parent);
						holder = new ViewHolder();
						holder.iconView = (ImageView) rowView.findViewById(R.id.cell_icon);						
						holder.titleView = (TextView) rowView.findViewById(R.id.cell_text);
						holder.imageContainer = (LinearLayout) rowView.findViewById(R.id.cell_images);
						rowView.setTag(holder);
					} else {
						rowView = convertView;
						holder = (ViewHolder) convertView.getTag();
					}
					
					// Recycled rows may still show the previous category's icon or thumbnails, so
					// both are hidden before this row is filled in.
					holder.iconView.setVisibility(View.GONE);
					holder.imageContainer.setVisibility(View.GONE);
					
					GardetraRewardCategory category = rewardCategories[position];
					
					holder.titleView.setText(category.name);
					
					if (category.icon != null && category.icon.length() > 0) {
						try {
							imageLoader.DisplayImage(GardetraUtils.get75x75ceUrl(category.icon), holder.iconView);
							holder.iconView.setVisibility(View.VISIBLE);														
						}
						catch (Throwable t) {
							// Only OutOfMemoryError is recorded and clears the image cache; other
							// throwables are dropped and the row shows no icon.
							if (t instanceof OutOfMemoryError) {
								GardetraStatsManager.getInstance().addStatLowMemory();
								GardetraUtils.trackEvent(BrowseActivity.this, "error", "out_of_memory", "BrowseActivity.createRewardCategoryIcon", gardetraApp.getMaxMemory());
								imageLoader.clearMemoryCache();
							}
						}
					}
					
					if (category.items != null && category.items.length > 0) {
                        // Old thumbnails are removed from a recycled row before new ones are
                        // added.
                        holder.imageContainer.removeAllViews();

                        holder.imageContainer.setVisibility(View.VISIBLE);                            
                        
                        // Example: a 500 px list with 20 px padding gives 460 px; 100 px thumbs
                        // give 460/100 = 4 slots, and with a largest category of 6 items, 4 thumbs
                        // are planned.
                        int availableWidth = parent.getWidth() - (2 * listCellPadding);

                        // figure out how many full thumbs fit
						int spaceAvailableForThumbs = availableWidth/thumbSize;
						int thumbsToCreate = Math.min(spaceAvailableForThumbs, maxCellThumbs);
						
						int thumbSpacing;
						if (thumbsToCreate == 1) {
							thumbSpacing = 0;
						}
						else {
							thumbSpacing = thumbSize;
							
							// Spread the remaining width over the gaps between the thumbs,
							// but limit the spacing to half the image size
							thumbSpacing = Math.min(thumbSpacing/2, (availableWidth - (thumbSpacing*thumbsToCreate))/(thumbsToCreate-1));
						}
						
						// limit to at least 1/5 the icon size							
						thumbSpacing = Math.max(thumbSpacing, thumbSize/5);
						
						GardetraUtils.logv(TAG, "availableWidth: " + availableWidth);
						
						// create the thumbnails
						int numThumbs = Math.min(thumbsToCreate, category.items.length);

						for (int i=0; i<numThumbs; i++)	{
							try {
								ImageView imageView;
								View newView;
								
								// Sold-out categories wrap each image in an inflated layout; the
								// image view is found inside it, and the wrapper is what gets
								// added to the row.
								if (category.isSoldOut) {
									newView = inflateSafely("BrowseActivity.soldOut", R.layout.soldout_imageview, null);
									imageView = (ImageView) newView.findViewById(R.id.auction_image);
								}
								else {
									imageView = new ImageView(BrowseActivity.this);
									newView = imageView;
								}
								
                				
                                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                                // Only thumbs after the first get a left margin, so spacing
                                // appears between images and not before the first.
                                params.setMargins(i>0 ? thumbSpacing : 0, 0, 0, 0);
                                newView.setLayoutParams(params);
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                                // An empty URL leaves the image view without a requested picture.
                                if (category.items[i].photo.imageSrcUrl.length() > 0)
                                {
                                    imageLoader.DisplayImage(GardetraUtils.get100x100eUrl(category.items[i].photo.imageSrcUrl), imageView, R.drawable.default_auction_no_pic, null, thumbSize, thumbSize);
                                }

                                holder.imageContainer.addView(newView);                                
							}
                            catch (Throwable t) {
                    			if (t instanceof OutOfMemoryError) {
                    				GardetraStatsManager.getInstance().addStatLowMemory();
                    				GardetraUtils.trackEvent(BrowseActivity.this, "error", "out_of_memory", "BrowseActivity.createCategoryThumb" + i, gardetraApp.getMaxMemory());
                    				imageLoader.clearMemoryCache();
                    			}
                            }
						}
					}
					
					return rowView;
				}
			};
		} else {
			// This adapter's rows show each category's toString text.
			adapter = new ArrayAdapter<GardetraRewardCategory>(this,
	                android.R.layout.select_dialog_item, rewardCategories);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);		
		builder.setTitle("Select a Category");

		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sold-out categories only show a message; mode and list stay unchanged.
				if (rewardCategories[which].isSoldOut) {
					GardetraUtils.showTitledMessage(BrowseActivity.this, "Sold Out",  String.format("The %s category in Rewards Store has been sold out.", rewardCategories[which].name));
				}
				else {
					highlightMenuItem(R.id.menu_rewards);
					browseType = BrowseType.REWARDS;
					dismissAlternateExplore();
					
					// The chosen key is stored before the fetch, because getAuctionsFromServer
					// reads it for REWARDS.
					selectedRewardCategoryKey = rewardCategories[which].key;
					
					resetAuctions();
					getAuctionsFromServer();
				}
			}
		});		
		builder.create().show();		
	}
	
	ExploreFragment exploreFragment;
	/**
	 * Any existing fragment is dismissed first, so at most one ExploreFragment sits in grid_root.
	 */
	public void showAlternateExplore() {
		dismissAlternateExplore();
		exploreFragment = ExploreFragment.newInstance(null);	
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.grid_root, exploreFragment, ExploreFragment.TAG);
		ft.commit();		
	} 

	/**
	 * Detaches and removes the fragment in one transaction, then drops the reference so repeated
	 * calls do nothing.
	 */
	public void dismissAlternateExplore() {
		if (exploreFragment != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.detach(exploreFragment);
			ft.remove(exploreFragment);
			ft.commit();
			exploreFragment = null;
		}		
	}
	
	/**
	 * Writes the category to a Parcel, reads it back and compares item counts, logging an error
	 * line or the thumb count. Items must be non-null on both sides.
	 */
	public void testRewardCategoryWithParcel(GardetraRewardCategory category) throws Exception {
		Parcel parcel = Parcel.obtain();
		category.writeToParcel(parcel, 0);
	
		// Rewinds to the start so the creator reads what was just written.
		parcel.setDataPosition(0);
		
		GardetraRewardCategory parsedCategory = GardetraRewardCategory.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		
		if (parsedCategory.items.length != category.items.length) {
			GardetraUtils.logd(TAG, "*** Parcelable GardetraRewardCategory ERROR ***");
		}
		else {
			GardetraUtils.logd(TAG, "*** thumbs: " + parsedCategory.items.length);
		}
	}
	
    //----- OnClick for menu items -----
    View.OnClickListener onClickBrowsingMenuItem = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stops any pull-to-refresh indicator and removes the alternate explore view before
			// switching mode.
			mSwipeRefreshLayout.setRefreshing(false);
			dismissAlternateExplore();
			switch (v.getId()) {
			case R.id.menu_categories:
				setBrowseCategory();
				break;
			case R.id.menu_explore:
				setBrowseExplore();
				break;
			case R.id.menu_featured:
				setBrowseFeatured();
				break;
			case R.id.menu_ending_soon:
				setEndingSoon();
				break;
			case R.id.menu_popular:
				setBrowsePopular();
				break;
			case R.id.menu_nearest:
				setBrowseNearest();
				break;
			case R.id.menu_rewards:
				setBrowseRewards();
				break;
			}			
		}
	};    
	
	/**
     * Selection listener for the categories spinner.
     */
	AdapterView.OnItemSelectedListener onSelectBrowsingCategory = new AdapterView.OnItemSelectedListener() {	    
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Scans the menu holders for the categories entry and treats it as a spinner
				// holder.
				BrowsingMenuItemHolder[] _menuItemList = menuItemList;
				
				for (BrowsingMenuItemHolder element : _menuItemList) {
					if (element.id != R.id.menu_categories) {
						continue;
					}

					// check valid spinner
					BrowsingMenuSpinnerHolder menuItem = (BrowsingMenuSpinnerHolder) element;
                    GardetraCategory[] cat = gardetraApp.getGardetraCategories();					
		            // The first callback only sets isAndroidInitialized, because the spinner
		            // reports an initial selection when it is set up; later picks within the
		            // category range load that category.
		            if (menuItem.isAndroidInitialized && pos < cat.length && pos >=0) {
		            	menuItem.selectedPos = pos;
		            	
					    highlightMenuItem (R.id.menu_categories);
	    				browseType = BrowseType.CATEGORIES;	    				
	    				selectedCategoryId = cat[pos].categoryId;
	    				resetAuctions();
	    				getAuctionsFromServer();					
						
	    			} else {
	    			     menuItem.isAndroidInitialized = true;	    			    
	    			}
	    			
	    			// The selected spinner text is colored as highlighted only while Categories is
	    			// the highlighted menu item.
	    			TextView count = (TextView) view;
	    			if (null != count) {
	    				if (currHighlightedMenuItemId == R.id.menu_categories) {
	    					count.setTextColor(getResources().getColor(R.color.menu_text_highlight));
	    				} else {
	    					count.setTextColor(getResources().getColor(R.color.menu_text));
	    				}
	            	}
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
		
}
