/*
 * Shows the result of a credit purchase or gift code redemption as a short list of follow-up
 * actions. The outcome and message come from intent extras on a fresh start, createViewModel turns
 * them, the last viewed auction and the watched-auction count into typed cells, and
 * handleCellClick maps a cell's action code to the next screen. The support action fetches a help
 * URL from the server and opens it in WebViewActivity, with a progress dialog shown while it
 * loads.
 */
package com.gardetra.android.application;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.CreditsConfirmationAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.UserProfileData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CreditsConfirmationActivity extends GardetraBaseActivity {
	public static final String TAG = CreditsConfirmationActivity.class.getSimpleName();
	public static final String KEY_MESSAGE_INTENT = "message";
	public static final String KEY_IS_SUCCESS_INTENT = "isSuccess";
	public static final String KEY_IS_FROM_GIFT_CODE_REDEMPTION_INTENT = "KEY_IS_FROM_GIFT_CODE_REDEMPTION_INTENT";
	
	/**
	 * Action codes written as decimal strings under a cell's "type" key; the same values are the
	 * cases of handleCellClick.
	 */
	public static final int LAST_VIEWED_AUCTION = 0;
	public static final int SUCCESS_WATCHLIST = 1;
	public static final int SUCCESS_POPULAR = 2;
	public static final int FAILURE_CREDIT = 3;
	public static final int FAILURE_SUPPORT = 4;
	public static final int SUCCESS_REDEEM_MORE = 5;
	public static final int SUCCESS_VIEW_CREDIT_HISTORY = 6;
	public enum TableCellViewType {
		VIEW_TYPE_TOP,
    VIEW_TYPE_CELL,
    VIEW_TYPE_PLAIN_TEXT,
	};
	
	static public class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	};
	
	/**
	 * Defaults to true, so with no extras the success actions are shown.
	 */
	public boolean mIsSuccess = true;
	public String message;
	public ArrayList<TableCellViewItem> tableviewModel;
	
	GardetraListView list;
	CreditsConfirmationAdapter adapter;
	
	private boolean mIsFromGiftCodeRedemption;
	
	/**
	 * Opens the returned help URL in a web view; an exception from showing or dismissing the
	 * dialog is ignored so it does not stop the request.
	 */
	GardetraRestClient.StatusResponseHandler helpUrlHandler = new GardetraRestClient.StatusResponseHandler() {
		
		@Override
		public void handleSuccess(String url) {
			Intent intent = new Intent(CreditsConfirmationActivity.this, WebViewActivity.class);
        intent.putExtra("url", url);
        startActivity(intent);
			
		}
		
		@Override
		public void handleStart() {
			try{
        pd = ProgressDialog.show(CreditsConfirmationActivity.this, "", "Loading support page...");
      }catch(Exception e){}
		}
		
		@Override
		public void handleFinish() {
			try{
        if(pd != null) pd.dismiss();
      }catch(Exception e){}
		}
	};
	
	public CreditsConfirmationActivity() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  View rootView = inflateSafely(TAG, R.layout.generic_list_layout, null);
 	  if (rootView == null) {
 		  finish();
     	return;
 	  }

 	  drawer.addView(rootView, 0);

 	  tableviewModel = new ArrayList<TableCellViewItem>();
 	  adapter = new CreditsConfirmationAdapter(this);
 	  list = (GardetraListView)findViewById(R.id.list);
 	  list.setAdapter(adapter);
 	  list.setDivider(null);

	  // Extras are read only on a fresh start; a restored activity does not read them again.
	  if (savedInstanceState != null) {
	 		restoreInstanceState(savedInstanceState);
 	  } else {
 	 	  Bundle extras = getIntent().getExtras();
 	 	  if (extras != null) {
 	 		  // A missing success flag counts as success and a missing redemption flag as false.
 	 		  mIsSuccess = extras.getBoolean(KEY_IS_SUCCESS_INTENT, true);
 	 		  message = extras.getString(KEY_MESSAGE_INTENT);
 	 		  mIsFromGiftCodeRedemption = extras.getBoolean(KEY_IS_FROM_GIFT_CODE_REDEMPTION_INTENT);
 	 	  }
 	  }
	}

	/**
	 * Cell texts come from getString, and resources can change with the configuration, so the rows
	 * are rebuilt.
	 */
	public void onConfigurationChanged(Configuration config) {		
		super.onConfigurationChanged(config);
		  
		createViewModel();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		createViewModel();
	}
	
	@Override
	protected void onDestroy() {
	  if (list != null) {
	  	list.setAdapter(null);
	  }
	  
	  super.onDestroy();
	}

	public void createViewModel() {
		ArrayList<TableCellViewItem> tableviewModelNew = new ArrayList<TableCellViewItem>();
 	  TableCellViewItem viewItem_NEW;
 	  
 	  viewItem_NEW = new TableCellViewItem();
 	  viewItem_NEW.type = TableCellViewType.VIEW_TYPE_TOP;
 	  tableviewModelNew.add(viewItem_NEW);

 	  // The last viewed auction is offered only when a title is stored and the screen was not
 	  // reached from a gift code redemption.
 	  boolean hasLastAuction = (gardetraApp.getLastAuctionTitle().length() > 0 && !mIsFromGiftCodeRedemption);
   	
   	if (mIsSuccess) {
   		
   		// Redemption adds "redeem another" and "credit history" cells plus a plain text row ahead
   		// of the usual success cells.
   		if(mIsFromGiftCodeRedemption) {
			  TableCellViewItem redeemMoreCell = new TableCellViewItem();
			  redeemMoreCell.type = TableCellViewType.VIEW_TYPE_CELL;
			  redeemMoreCell.model = new HashMap<String, String>();
			  redeemMoreCell.model.put("type", "" + SUCCESS_REDEEM_MORE);
			  redeemMoreCell.model.put("text", getString(R.string.redeem_another));
			  redeemMoreCell.model.put("list", "top");
			  tableviewModelNew.add(redeemMoreCell);
			  
			  redeemMoreCell = new TableCellViewItem();
			  redeemMoreCell.type = TableCellViewType.VIEW_TYPE_CELL;
			  redeemMoreCell.model = new HashMap<String, String>();
			  redeemMoreCell.model.put("type", "" + SUCCESS_VIEW_CREDIT_HISTORY);
			  redeemMoreCell.model.put("text", getString(R.string.see_credit_activity_history));
			  redeemMoreCell.model.put("list", "bottom");
			  tableviewModelNew.add(redeemMoreCell);
	
			  redeemMoreCell = new TableCellViewItem();
			  redeemMoreCell.type = TableCellViewType.VIEW_TYPE_PLAIN_TEXT;
			  tableviewModelNew.add(redeemMoreCell);
			}
   		
   		// Read on each rebuild, so the watch list cell tracks the current profile.
   		int numAuctionsWatching = GardetraUserManager.getInstance().getCurrentUserProfile().auctionWatchingCount;
	 	  
	 	  if (numAuctionsWatching > 0) {
			  TableCellViewItem viewItem = new TableCellViewItem();
			  viewItem.type = TableCellViewType.VIEW_TYPE_CELL;
			  viewItem.model = new HashMap<String, String>();
			  viewItem.model.put("type", "" + SUCCESS_WATCHLIST);
			  viewItem.model.put("text", getString(R.string.go_to_watch_list));
			  if (hasLastAuction) {
				  viewItem.model.put("list", "middle");
   			} else {
				  viewItem.model.put("list", "top");
			  }
			  tableviewModelNew.add(viewItem);
			}

      TableCellViewItem viewItem = new TableCellViewItem();
		  viewItem.type = TableCellViewType.VIEW_TYPE_CELL;
		  viewItem.model = new HashMap<String, String>();
		  viewItem.model.put("type", "" + SUCCESS_POPULAR);
		  viewItem.model.put("text", getString(R.string.check_popular_listings));

      // Example: watching 2 auctions gives watch list then popular as "bottom"; watching none
      // leaves popular alone as "only_one_row".
      if (numAuctionsWatching > 0) {
			  viewItem.model.put("list", "bottom");
			} else {
				viewItem.model.put("list", "only_one_row");
			}
			tableviewModelNew.add(viewItem);
	  	
			// Inserted at index 1, right after the top row, so it leads the group. Example:
			// watching 2 with a last auction gives TOP, last auction ("top"), watch list
			// ("middle"), popular ("bottom").
			if (hasLastAuction) {
				viewItem = new TableCellViewItem();
				viewItem.type = TableCellViewType.VIEW_TYPE_CELL;
				viewItem.model = new HashMap<String, String>();
				viewItem.model.put("type", "" + LAST_VIEWED_AUCTION);
				viewItem.model.put("text", getString(R.string.go_back_to));
				viewItem.model.put("list", "top");
				tableviewModelNew.add(1, viewItem);
			}	
	 } else {
    	// A failed purchase offers only a retry and a support contact cell.
    	TableCellViewItem viewItem = new TableCellViewItem();
			viewItem.type = TableCellViewType.VIEW_TYPE_CELL;
			viewItem.model = new HashMap<String, String>();
			viewItem.model.put("type", "" + FAILURE_CREDIT);
			viewItem.model.put("text", getString(R.string.retry_credits_purchase));
			viewItem.model.put("list", "top");			
			tableviewModelNew.add(viewItem);
	 		
	 	  viewItem = new TableCellViewItem();
	 		viewItem.type = TableCellViewType.VIEW_TYPE_CELL;
	 		viewItem.model = new HashMap<String, String>();
			viewItem.model.put("type", "" + FAILURE_SUPPORT);
			viewItem.model.put("text", getString(R.string.contact_support));
			viewItem.model.put("list", "bottom");			
		  tableviewModelNew.add(viewItem);
   }
   	
   // The new list replaces the old one before the adapter is told to redraw.
   tableviewModel = tableviewModelNew;
   if(adapter != null)
	  adapter.notifyDataSetChanged();
	}
	
	// Click handling for the cells
	public void handleCellClick(int selection) {      
   // selection is a cell's action code, not its row position.
   switch(selection) {
	   case LAST_VIEWED_AUCTION: {
	     Intent detailIntent = new Intent(this, AuctionItemActivity.class);
	     detailIntent.putExtra("auctionId", gardetraApp.getLastAuctionId());
		   startActivity(detailIntent);		   
		   break;
     }
	   
	   case SUCCESS_WATCHLIST: {
	     Intent detailIntent = new Intent(this, UserAuctionsActivity.class);
	     detailIntent.putExtra("listType", 3);
		   startActivity(detailIntent);
		   break;
     }
	   
	   case SUCCESS_POPULAR: {
		   Intent intent = new Intent(this, BrowseActivity.class);
		   intent.putExtra("browseType", BrowseActivity.BrowseType.POPULAR);
		   startActivity(intent);
		   break;
     }
	   
     case FAILURE_CREDIT: {
       Intent intent = new Intent(this, PurchaseCreditsActivity.class);
       // FLAG_ACTIVITY_CLEAR_TOP brings back an existing purchase screen in the task and closes
       // the activities above it instead of stacking a new one.
       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
       startActivity(intent);     
       break;
     }
	   
     case FAILURE_SUPPORT: {
    	 loadCustomerSupport();
       break;
     }
     case SUCCESS_REDEEM_MORE: {
    	 Intent redeemMoreIntent = new Intent(CreditsConfirmationActivity.this, WalletActivity.class);
    	 startActivity(redeemMoreIntent);
    	 break;
     }
     case SUCCESS_VIEW_CREDIT_HISTORY: {
    	 // Profiles with cashAvailable set are sent to balance management instead of the credit
    	 // history screen.
    	 UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
   	  	Intent redeemMoreIntent = new Intent(CreditsConfirmationActivity.this, CreditHistoryActivity.class);
   	  
   	  	if (userProfile != null && userProfile.cashAvailable != null) {
            redeemMoreIntent = new Intent(CreditsConfirmationActivity.this, BalanceManagementActivity.class);
   	  	}
       
          startActivity(redeemMoreIntent);
          break;
     }        
   }
	}
	
	/**
	 * The dialog and the web view come from helpUrlHandler; if the request cannot start, the error
	 * is only printed and nothing opens.
	 */
	public void loadCustomerSupport(){
		try{
          GardetraRestClient.getHelpUrl(this, helpUrlHandler);
      }catch(Exception e){
          e.printStackTrace();
      }
	}
}
