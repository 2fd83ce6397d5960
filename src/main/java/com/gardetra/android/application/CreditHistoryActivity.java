/*
 * Shows the user's credit totals and a paged list of credit transactions fetched from the server.
 * onResume rebuilds the rows from the current fields and, when the last first-page fetch is over
 * ten minutes old, resets the paging cursor and requests page one. transactionsHandler stores the
 * totals and cursor (nextHash, nextTotal, prevTotal), appends the fetched transactions and calls
 * createViewModel, which flattens everything into typed rows that the adapter reads.
 * absListScrollListener asks for the next page near the end of the list and is detached while that
 * request runs. Totals and cursor survive in the saved bundle; the transactions do not.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.CreditHistoryAdapter;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.CreditTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditHistoryActivity extends GardetraBaseActivity {
	private static final String TAG = "CreditHistoryActivity";
	
	/**
	 * Kinds of row the adapter draws; createViewModel picks one for each entry it adds to
	 * tableviewModel.
	 */
	public enum TableCellViewType {
		VIEW_TYPE_TOTAL_CREDITS_HEADER,
		VIEW_TYPE_TOTAL_CREDITS,
		VIEW_TYPE_CREDITS_HEADER,
		VIEW_TYPE_TRANSACTION,
		VIEW_TYPE_LOADING,
		VIEW_TYPE_SEPARATOR,
		VIEW_GET_MORE_CREDITS,
		VIEW_TYPE_CREDITS_AVAIL,
	};
	
	/**
	 * One list row: its kind plus string values; rows that carry no data, such as separators, the
	 * credits header and the loading row, leave model null.
	 */
	static public class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	};
	
	/**
	 * Transactions in the order pages arrive, accumulated across pages; TRANSACTION rows point
	 * into it by position, so entries are only appended or cleared all at once.
	 */
	public ArrayList<CreditTransaction> transactions;
	/**
	 * Replaced by a freshly built list on every createViewModel call rather than edited in place.
	 */
	public ArrayList<TableCellViewItem> tableviewModel;
	
	GardetraBaseAdapter adapter;
		
	/**
	 * Paging cursor passed with the next request; null asks for the first page, and handleStart
	 * treats null with prevTotal 0 as a fresh load.
	 */
	JSONObject nextHash;
	int prevTotal;
	/**
	 * Above zero while the server reports more pages; it gates both the scroll fetch and the
	 * trailing loading row.
	 */
	int nextTotal;
	int creditsBalance;
	int creditsOnBid;
	int creditsPending;
	int creditsAvailable;
	int winningAuctionsCount;
	/**
	 * Clock time of the last first-page fetch; 0 makes the next onResume fetch again.
	 */
	long lastTransactionsRefreshTime = 0;
	GardetraListView list;
	ProgressBar progress;
	/**
	 * Nesting count of spinner requests; the spinner hides only when it falls back to zero.
	 */
	int pbCounter = 0;
	// Set after a next-page request fails, so the page is asked again only once the user scrolls.
	boolean pageFailed = false;
	/**
	 * Cleared in handleStart and set in handleSuccess, so handleFinish can tell a request that
	 * ended without a successful answer.
	 */
	boolean pageAnswered = false;
	
	/**
	 * Any change of scroll state clears pageFailed, so a new scroll gesture lets a failed page be
	 * requested again.
	 */
	AbsListView.OnScrollListener absListScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) { pageFailed = false; }
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if ((firstVisibleItem == 0 && visibleItemCount == 0 && totalItemCount == 0)) {
				return; // empty list?
			}
			else if (pageFailed) {
				return; // after a failed request, wait for the user to scroll before asking again
			}
			else if (firstVisibleItem + visibleItemCount >= (totalItemCount - 5)) { 
				// pre-load the next set of items if we're 5 spaces away from the end of the list
				if (nextTotal > 0) {
					// The listener is detached before the request so further scroll events cannot
					// start a second fetch for the same page; handleSuccess reattaches it only
					// while nextTotal stays above zero, and handleFinish after a failed page.
					view.setOnScrollListener(null);
					getTransactionsFromServer();
				}
			}
		}
	};
			    
	/**
	 * Receives each transactions request; handleStart and handleFinish bracket the request, with
	 * handleSuccess between them only when the server answered.
	 */
	GardetraRestClient.TransactionsResultHandler transactionsHandler = new GardetraRestClient.TransactionsResultHandler() {
		
		@Override
		public void handleSuccess(int creditsAvailable, int creditsBalance, int creditsPending, int creditsOnBid,
				int winningAuctionsCount, CreditTransaction[] fetchedTransactions, int currentTotal, int nextTotal,
				int prevTotal, JSONObject nextHash) {
			
			pageAnswered = true;
			pageFailed = false;
			CreditHistoryActivity.this.creditsAvailable = creditsAvailable;
			CreditHistoryActivity.this.creditsBalance = creditsBalance;
			CreditHistoryActivity.this.creditsOnBid = creditsOnBid;
			CreditHistoryActivity.this.creditsPending = creditsPending;
			CreditHistoryActivity.this.winningAuctionsCount = winningAuctionsCount;
			CreditHistoryActivity.this.prevTotal = prevTotal;
			CreditHistoryActivity.this.nextTotal = nextTotal;
			CreditHistoryActivity.this.nextHash = nextHash;
			
			// prevTotal 0 marks the first page, so earlier pages are dropped before this one is
			// appended; rebuilding here shows the new totals even before the rows below are added.
			if (CreditHistoryActivity.this.prevTotal == 0) {
				CreditHistoryActivity.this.transactions.clear();  // refreshing model from scratch
				createViewModel();
			}
			if (fetchedTransactions.length == 0) {
				// not truly an error, just rebuild the model
				createViewModel();
			}
			else {
				// Appending keeps existing positions unchanged, so "index" values in rows already
				// built still point at the same transactions.
				ArrayList<CreditTransaction> newBids = new ArrayList<CreditTransaction>(Arrays.asList(fetchedTransactions));
				CreditHistoryActivity.this.transactions.addAll(newBids);
				// To ensure the list exists
				if (CreditHistoryActivity.this.list != null) {
					// Reattached only while more pages remain; with nextTotal 0 the listener stays
					// off and scrolling fetches nothing more.
					CreditHistoryActivity.this.list.setOnScrollListener(CreditHistoryActivity.this.nextTotal > 0 ? absListScrollListener : null);
				}
		
				createViewModel();
			}
			
		}
		
		@Override
		public void handleStart() {
			pageAnswered = false;
			// if we're refreshing from scratch, then show the spinner
			if (prevTotal == 0 && nextHash == null) {
				showLoadingSpinner();
			}
		}
		
		@Override
		public void handleFinish() {
			// Called for every request, including page requests that never showed the spinner;
			// hideLoadingSpinner clamps the counter at zero, so it never goes negative.
			hideLoadingSpinner();
			// The client reports a failed page only by finishing without an answer.
			if (!pageAnswered && list != null && nextHash != null && nextTotal > 0) {
				pageFailed = true;
				list.setOnScrollListener(absListScrollListener);
			}
		}
	};
			
	/**
	 * Created here so that transactions is non-null before onCreate or any handler callback runs.
	 */
	public CreditHistoryActivity() {
		transactions = new ArrayList<CreditTransaction>();
	}
	
	@Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  // If the layout cannot be inflated the activity finishes before list and adapter are set,
	  // which is why later methods check them for null.
	  View rootView = inflateSafely("CreditHistoryActivity", R.layout.generic_list_layout, null);
 	  if (rootView == null) {
 		  finish();
     	  return;
 	  }

 	  drawer.addView(rootView, 0);
 	  tableviewModel = new ArrayList<TableCellViewItem>();
 	  adapter = new CreditHistoryAdapter(this);
 	  list = (GardetraListView)findViewById(R.id.list);		  
 	  list.setAdapter(adapter);
    list.setDivider(null);
 	  progress = (ProgressBar)findViewById(R.id.loading);
      	  
    // Only totals and the paging cursor come back from the bundle; the row model is rebuilt in
    // onResume.
    if (savedInstanceState != null) {
    	restoreInstanceState(savedInstanceState);
    }
  }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putInt("prevTotal", prevTotal);
		outState.putInt("nextTotal", nextTotal);
		// A null cursor is written as an empty string; on restore that string fails to parse and
		// the catch sets nextHash back to null.
		outState.putString("nextHash", nextHash != null ? nextHash.toString() : "");
		outState.putInt("creditsAvailable", creditsAvailable);
		outState.putInt("creditsBalance", creditsBalance);
		outState.putInt("creditsPending", creditsPending);
		outState.putInt("creditsOnBid", creditsOnBid);
		outState.putInt("winningAuctionsCount", winningAuctionsCount);
		outState.putLong("lastTransactionsRefreshTime", lastTransactionsRefreshTime);
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		
		// Bundle getters return 0 for absent keys, so a bundle missing these values restores
		// zeroed totals.
		prevTotal = savedInstanceState.getInt("prevTotal");
		nextTotal = savedInstanceState.getInt("nextTotal");
		try {
			nextHash = new JSONObject(savedInstanceState.getString("nextHash"));
		} catch (JSONException e) {
			nextHash = null;
			e.printStackTrace();
		}
		creditsAvailable = savedInstanceState.getInt("creditsAvailable");;
		creditsBalance = savedInstanceState.getInt("creditsBalance");;
		creditsPending = savedInstanceState.getInt("creditsPending");;
		creditsOnBid = savedInstanceState.getInt("creditsOnBid");;
		winningAuctionsCount = savedInstanceState.getInt("winningAuctionsCount");;
		// The transactions themselves are not kept in the bundle, so onResume fetches them again.
		lastTransactionsRefreshTime = 0;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Rebuilt first from whatever totals are held, restored or stale, so the header shows
		// before any fetch answers.
		createViewModel();

		long currentTime = GardetraClockManager.getInstance().currentTimeMillis();
		// 600000 ms is ten minutes; with lastTransactionsRefreshTime at 0, as after a restore, the
		// difference is far larger and a fetch always starts.
		if ((currentTime - this.lastTransactionsRefreshTime) > 600000) { // latest set of transactions > 10 minutes old?
			this.lastTransactionsRefreshTime = currentTime;
			this.nextHash = null; // reload from the first page
			// With nextHash null and prevTotal 0, handleStart shows the spinner and handleSuccess
			// clears the old transactions.
			this.prevTotal = 0;
			getTransactionsFromServer();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pending requests made with this activity are cancelled before the adapter is detached
		// from the list.
		GardetraRestClient.cancelRequest(this);
		
	  if (list != null) {
	  	list.setAdapter(null);
	  }
	  
	  super.onDestroy();
	}
		
	/**
	 * Builds rows in a fixed order: get-more-credits, separator, totals header, available credits,
	 * then a header block and one row per transaction, then a loading row. Example: 3 transactions
	 * with a cursor and nextTotal 5 give 4 + 3 + 3 + 1 = 11 rows.
	 */
	public void createViewModel() {
		if (transactions == null) {
			tableviewModel = null;
			if(adapter != null)
				adapter.notifyDataSetChanged();
			return;
		}
		
		// update the UI model
		ArrayList<TableCellViewItem> tableviewModelNew = new ArrayList<TableCellViewItem>();

    TableCellViewItem viewItem_NEW;

    viewItem_NEW = new TableCellViewItem();
    viewItem_NEW.type = TableCellViewType.VIEW_GET_MORE_CREDITS;
    tableviewModelNew.add(viewItem_NEW);

    viewItem_NEW = new TableCellViewItem();
    viewItem_NEW.type = TableCellViewType.VIEW_TYPE_SEPARATOR;
    tableviewModelNew.add(viewItem_NEW);

		viewItem_NEW = new TableCellViewItem();
		viewItem_NEW.model = new HashMap<String, String>();		
		viewItem_NEW.type = TableCellViewType.VIEW_TYPE_TOTAL_CREDITS_HEADER;
		// Values are stored as decimal strings because the row model holds only strings.
		viewItem_NEW.model.put("credits_balance", "" + creditsBalance);
		viewItem_NEW.model.put("credits_pending", "" + creditsPending);
		viewItem_NEW.model.put("credits_on_bid", "" + creditsOnBid);
		viewItem_NEW.model.put("winning_auctions", "" + winningAuctionsCount);
		tableviewModelNew.add(viewItem_NEW);
 		
		viewItem_NEW = new TableCellViewItem();
		viewItem_NEW.type = TableCellViewType.VIEW_TYPE_TOTAL_CREDITS;
		viewItem_NEW.model = new HashMap<String, String>();		
		viewItem_NEW.model.put("credits_available", "" + creditsAvailable);
		tableviewModelNew.add(viewItem_NEW);

 		// The credits header and its two separators appear only when at least one transaction is
 		// held.
 		if (transactions.size() > 0) {
			
      viewItem_NEW = new TableCellViewItem();
		  viewItem_NEW.type = TableCellViewType.VIEW_TYPE_SEPARATOR;
		  tableviewModelNew.add(viewItem_NEW);
 	 		 
		  viewItem_NEW = new TableCellViewItem();
		  viewItem_NEW.type = TableCellViewType.VIEW_TYPE_CREDITS_HEADER;
		  tableviewModelNew.add(viewItem_NEW);

      viewItem_NEW = new TableCellViewItem();
      viewItem_NEW.type = TableCellViewType.VIEW_TYPE_SEPARATOR;
      tableviewModelNew.add(viewItem_NEW);
	  }
 	 	 	
		for (int row = 0; row < transactions.size(); row++) {
			viewItem_NEW = new TableCellViewItem();
			viewItem_NEW.type = TableCellViewType.VIEW_TYPE_TRANSACTION;
			viewItem_NEW.model = new HashMap<String, String>();		
			// Stores the position in transactions, the same form viewTransaction takes, rather
			// than the transaction itself.
			viewItem_NEW.model.put("index", Integer.toString(row));
			tableviewModelNew.add(viewItem_NEW);
		}
		
		// The loading row is added last, only while a cursor exists, more pages remain and at
		// least one transaction is already shown.
		if(nextHash != null && nextTotal != 0 && transactions.size() > 0){
    	viewItem_NEW = new TableCellViewItem();
			viewItem_NEW.type = TableCellViewType.VIEW_TYPE_LOADING;
			tableviewModelNew.add(viewItem_NEW);
		}
		
		tableviewModel = tableviewModelNew;
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
 
	/**
	 * Reads nextHash at call time, so callers set or clear the cursor first; an exception while
	 * starting the request is only printed.
	 */
	void getTransactionsFromServer() {
    try {
      GardetraRestClient.getCreditTransactions(this, transactionsHandler, nextHash);
    } catch (Exception e) {
      e.printStackTrace();
    }
	}
	
	/**
	 * rowNumber must be a valid position in transactions; the first deep link the app supports
	 * among the transaction's resources is opened, and nothing happens if none is found.
	 */
	public void viewTransaction(int rowNumber) {
		CreditTransaction transaction = transactions.get(rowNumber);
		
		if (transaction.resources != null && transaction.resources.length > 0 ) {
			Intent intent = DeepLinkUtils.getFirstSupportedDeepLink(this, transaction.resources);
			if (intent != null) {
				startActivity(intent);
			}
		}
	}
	
	public void viewAuctionList() {
		Intent detailIntent = new Intent(this, UserAuctionsActivity.class);
		
		detailIntent.putExtra("listType", 2);
		startActivity(detailIntent);
	}
	
	/**
	 * Counting lets overlapping requests keep the spinner visible until the last of them finishes.
	 */
	void showLoadingSpinner(){
		pbCounter +=1;
		if(pbCounter > 0){
		  ProgressBar pb = (ProgressBar)findViewById(R.id.loading);		
		  if (pb != null) {
		  	pb.setVisibility(View.VISIBLE);		
		  }
		}
	}
	
	void hideLoadingSpinner(){
		pbCounter -= 1;
	  
	  // Resets a negative count to zero so that a later show makes the spinner visible again.
	  if(pbCounter <= 0){
		  pbCounter = 0;
		  ProgressBar pb = (ProgressBar)findViewById(R.id.loading);		
		  if (pb != null) {
		  	pb.setVisibility(View.GONE);
		  }
    }
	}
}
