/*
 * Shows a fixed menu of ways to get credits and routes each tap to another activity or to a
 * fragment slid in over the screen. createViewModel runs on every onResume and configuration
 * change; it rebuilds the public tableviewModel and notifies the GetCreditsAdapter.
 * handleCellClick receives the cell type constants stored in each row. The offers and gift card
 * fragments stay in fields so onBackPressed can slide the visible one out before leaving the
 * activity.
 */
package com.gardetra.android.application;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GetCreditsAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fragment.GiftCardFragment;
import com.gardetra.android.fragment.OffersFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class GetCreditsActivity extends GardetraBaseActivity {
	private static final String TAG = GetCreditsActivity.class.getSimpleName();
	
	GetCreditsAdapter adapter;
	GardetraListView list;
	
	/**
	 * Cell type codes: createViewModel stores them as strings in each row's "type" entry and
	 * handleCellClick switches on them; a value outside 0 to 4 matches no case and does nothing.
	 */
	public static final int LIST_AUCTION=0;
	public static final int BUY_CREDITS=1;
	public static final int VIEW_OFFERS=2;
	public static final int INVITE_FRIENDS=3;
	public static final int REDEEM_GIFT_CODE=4;
	
	public enum TableCellViewType {
		VIEW_TYPE_TOP,
		VIEW_TYPE_CELL
	};
	
	/**
	 * One list row: type picks the header or a menu cell, and model holds the cell's "type",
	 * "text" and "list" strings, while the header row leaves model null.
	 */
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	}

	public ArrayList<TableCellViewItem> tableviewModel;

	OffersFragment mOffersFragment;
	GiftCardFragment mGiftCardFragment;
	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	View view = this.inflateSafely(TAG, R.layout.generic_list_layout,null);
		if(view == null){
			finish();
			return;
		}	    
    	drawer.addView(view,0);
    	
    	
    	tableviewModel = new ArrayList<TableCellViewItem>();
    	adapter = new GetCreditsAdapter(this);
    	
		list = (GardetraListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setDivider(null);

    	
		Bundle extras = getIntent().getExtras();
		// Missing extras and a missing "offer_push" key both count as false, so only a launch that
		// sets the flag opens the offers fragment at once.
		boolean showOffers = extras != null ? extras.getBoolean("offer_push", false) : false;
		
		if(showOffers){
			showOffers();
		}
    }
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent makes later getIntent calls return this newest intent rather
		// than the launch intent.
		setIntent(intent);
	}
    
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding here re-reads the row strings through getString, so they follow the new
		// configuration, such as a changed locale.
		createViewModel();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		createViewModel();
	}
    
    @Override
	protected void onDestroy() {
    	if(list!=null){
    		list.setAdapter(null);
    	}
		super.onDestroy();
	}
    
    @Override
	public void onBackPressed() {
    	// The drawer takes the first back press. When closeDrawer returns false, the offers
    	// fragment is checked before the gift card fragment, and only when neither is showing does
    	// the activity handle back itself.
    	if (!closeDrawer()) {
    		if(mOffersFragment != null && !mOffersFragment.isHidden()){
    			animateFragmentOut(mOffersFragment);
    			// Clearing the field means the next back press no longer sees this fragment and
    			// falls through to the next case.
    			mOffersFragment = null;
    		}else if(mGiftCardFragment != null && !mGiftCardFragment.isHidden()){
    			animateFragmentOut(mGiftCardFragment);
    			mGiftCardFragment = null;
    		}else{
    			super.onBackPressed();
    		}
    	}
	}

	/**
	 * Builds six rows: a header, then five cells in the order of the constants, whose "list"
	 * values run top, middle, middle, middle, bottom. For example, the second cell gets "type" =
	 * "1" from BUY_CREDITS+"". Rows go into a local list that replaces the field only when
	 * complete, so the field never holds a half-built list.
	 */
	public void createViewModel() {
		ArrayList<TableCellViewItem> tableviewModel = new ArrayList<TableCellViewItem>();

		TableCellViewItem modelItem = new TableCellViewItem();
		modelItem.type = TableCellViewType.VIEW_TYPE_TOP;
		tableviewModel.add(modelItem);

		modelItem = new TableCellViewItem();
		modelItem.type = TableCellViewType.VIEW_TYPE_CELL;
		modelItem.model = new HashMap<String, String>();
		String text = getString(R.string.list_more_items);
		modelItem.model.put("type", LIST_AUCTION+"");
		modelItem.model.put("text", text);
		modelItem.model.put("list", "top");
		tableviewModel.add(modelItem);
		
		modelItem = new TableCellViewItem();
		modelItem.type = TableCellViewType.VIEW_TYPE_CELL;
		modelItem.model = new HashMap<String, String>();
		text = getString(R.string.reload_store_credit_instantly);
		modelItem.model.put("type", BUY_CREDITS+"");
		modelItem.model.put("text", text);
		modelItem.model.put("list", "middle");
		tableviewModel.add(modelItem);		
	
		modelItem = new TableCellViewItem();
		modelItem.type = TableCellViewType.VIEW_TYPE_CELL;
		modelItem.model = new HashMap<String, String>();
		text = getString(R.string.earn_free_credits);
		modelItem.model.put("type", VIEW_OFFERS+"");
		modelItem.model.put("text", text);
		modelItem.model.put("list", "middle");
		tableviewModel.add(modelItem);
		
		modelItem = new TableCellViewItem();
		modelItem.type = TableCellViewType.VIEW_TYPE_CELL;
		modelItem.model = new HashMap<String, String>();
		text = getString(R.string.invite_friends);
		modelItem.model.put("type", INVITE_FRIENDS+"");
		modelItem.model.put("text", text);
		modelItem.model.put("list", "middle");
		tableviewModel.add(modelItem);
		
		modelItem = new TableCellViewItem();
		modelItem.type = TableCellViewType.VIEW_TYPE_CELL;
		modelItem.model = new HashMap<String, String>();
		text = getString(R.string.redeem_gift_card_lower_case);
		modelItem.model.put("type", REDEEM_GIFT_CODE+"");
		modelItem.model.put("text", text);
		modelItem.model.put("list", "bottom");
		tableviewModel.add(modelItem);
		
		this.tableviewModel = tableviewModel;
		if(this.adapter!=null){
			this.adapter.notifyDataSetChanged();
		}


	}
	
	public void showOffers(){
		FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Each call makes a new fragment and adds it over R.id.root_view; the field keeps only the
        // newest, which is the one onBackPressed removes.
        mOffersFragment = OffersFragment.newInstance(null);
        ft.setCustomAnimations(R.animator.slide_in_from_right,R.animator.slide_out_from_left, 
        		R.animator.slide_in_from_right, R.animator.slide_out_from_left); 
        ft.add(R.id.root_view, mOffersFragment, OffersFragment.TAG).commit();
	}
	
	public void showGiftCardPage(){
		FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        mGiftCardFragment = GiftCardFragment.newInstance(null);
        ft.setCustomAnimations(R.animator.slide_in_from_right,R.animator.slide_out_from_left, 
        		R.animator.slide_in_from_right, R.animator.slide_out_from_left); 
        ft.add(R.id.root_view, mGiftCardFragment, GiftCardFragment.TAG).commit();
	}
	
	public void showSubscriptionPage(){
		Intent intent = new Intent(this, SubscriptionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	public void dismissTopFragment(){
		getFragmentManager().popBackStack();
	}
	
    public void handleCellClick(int cellType) {
    	Intent intent;
		switch(cellType){
			case LIST_AUCTION:
				intent = new Intent(this, ListActivity.class);
				// CLEAR_TOP with SINGLE_TOP returns to a ListActivity already in the task, closing
				// the activities above it and handing this intent to that instance instead of
				// creating a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				break;
			case BUY_CREDITS:
				intent = new Intent(this, PurchaseCreditsActivity.class);
				startActivity(intent);
				break;
			case VIEW_OFFERS:
				showOffers();
				break;	
			case INVITE_FRIENDS:
				intent = new Intent(this, InviteFriendsActivity.class);
				startActivity(intent);
				break;
			case REDEEM_GIFT_CODE:
				showGiftCardPage();
				break;	
		}
	}
}
