/*
 * Shows the wallet screen: a list whose rows come from tableviewModel, rebuilt by createViewModel
 * on each resume and each configuration change, and drawn by WalletAdapter. A tap on a row reaches
 * handleCellClick as one of the int codes. Each code either starts another activity or slides an
 * offers or gift-card fragment over root_view. Those fragments are not put on the back stack, so
 * onBackPressed and dismissTopFragment remove them by hand and clear the matching field. An
 * "offer_push" extra in the launching intent opens the offers fragment straight away.
 */
package com.gardetra.android.application;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.WalletAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fragment.GiftCardFragment;
import com.gardetra.android.fragment.OffersFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class WalletActivity extends GardetraBaseActivity {
    private static final String TAG = WalletActivity.class.getSimpleName();
    WalletAdapter adapter;
    GardetraListView list;

    /**
     * These are the codes handleCellClick accepts. The first four equal the numbers stored in the
     * "type" string of the rows built in createViewModel; for example, the invite-friends row
     * carries "2", which matches INVITE_FRIENDS.
     */
    public static final int RELOAD_POINTS           = 0;
    public static final int VIEW_OFFERS             = 1;
    public static final int INVITE_FRIENDS          = 2;
    public static final int REDEEM_GIFT_CODE        = 3;
    public static final int PLUS_PROMO              = 4;
    
    /**
     * VIEW_TYPE_TOP marks the single header row, which has no model map. VIEW_TYPE_CELL rows carry
     * a map with "type", "text" and "list" keys.
     */
    public enum TableCellViewType {VIEW_TYPE_TOP, VIEW_TYPE_CELL};
    public ArrayList<TableCellViewItem> tableviewModel;
    public static class TableCellViewItem{
        public TableCellViewType type;
        public Map<String, String> model;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflation can fail and return null. The activity then closes at once, before list,
        // adapter or tableviewModel are set.
        View v = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if(v == null){
            finish();
            return;
        }

        // Index 0 puts the list first among the drawer's children, ahead of any views already
        // there.
        drawer.addView(v, 0);

        tableviewModel = new ArrayList<>();
        adapter = new WalletAdapter(this);

        list = (GardetraListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setDivider(null);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle and a missing key both give false, so the offers fragment opens
        // only when "offer_push" is explicitly true.
        boolean openOffer = extras != null ? extras.getBoolean("offer_push") : false;
        
        if(openOffer){
        	showOffers();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest intent rather
        // than the one that created the activity.
        this.setIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding here reads the localized strings again under the new configuration.
        createViewModel();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Rebuilding on each resume reads isInkEnabled again, so the second row's label follows
        // any change made while another screen was in front.
        createViewModel();
    }

    @Override
    protected void onDestroy() {
        // list is null when onCreate returned early. Detaching the adapter drops the list's hold
        // on it before teardown.
        if(list != null)
            list.setAdapter(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        // Back closes one thing per press, in this order: the drawer, then the offers fragment,
        // then the gift-card fragment. A fragment that is already hidden is skipped, and the
        // activity handles back normally only when none of them applies.
        if(closeDrawer()){
            return;
        } else if(mOffersFragment != null && !mOffersFragment.isHidden()){
            animateFragmentOut(mOffersFragment);
            mOffersFragment = null;
        } else if(mGiftCardFragment != null && !mGiftCardFragment.isHidden()){
            animateFragmentOut(mGiftCardFragment);
            mGiftCardFragment = null;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds five rows: the header, then the reload, earn, invite and redeem cells. Their "list"
     * values run top, middle, middle, bottom to mark each cell's place in the group.
     */
    public void createViewModel(){
        ArrayList<TableCellViewItem> newTableviewModel = new ArrayList<>();

        TableCellViewItem cellItem = new TableCellViewItem();
        cellItem.type = TableCellViewType.VIEW_TYPE_TOP;
        newTableviewModel.add(cellItem);

        cellItem = new TableCellViewItem();
        cellItem.type =  TableCellViewType.VIEW_TYPE_CELL;
        cellItem.model = new HashMap<>();
        cellItem.model.put("type", "0");
        cellItem.model.put("text", this.getString(R.string.reload_store_credit));
        cellItem.model.put("list", "top");

        newTableviewModel.add(cellItem);
        cellItem = new TableCellViewItem();
        cellItem.type =  TableCellViewType.VIEW_TYPE_CELL;
        cellItem.model = new HashMap<>();
        cellItem.model.put("type", "1");
        
        // Use out ink api to decide if we should display 'Earn Store Credit'
        // or 'Earn Free Credits'
        if(gardetraApp.isInkEnabled())
            cellItem.model.put("text", this.getString(R.string.earn_store_credit));
        else
            cellItem.model.put("text", this.getString(R.string.earn_free_credits));
        
        cellItem.model.put("list", "middle");
        newTableviewModel.add(cellItem);
        
        cellItem = new TableCellViewItem();
        cellItem.type =  TableCellViewType.VIEW_TYPE_CELL;
        cellItem.model = new HashMap<>();
        cellItem.model.put("type", "2");
        cellItem.model.put("text", this.getString(R.string.invite_friends));
        cellItem.model.put("list", "middle");
        newTableviewModel.add(cellItem);

        cellItem = new TableCellViewItem();
        cellItem.type =  TableCellViewType.VIEW_TYPE_CELL;
        cellItem.model = new HashMap<>();
        cellItem.model.put("type", "3");
        cellItem.model.put("text", this.getString(R.string.redeem_gift_card_lower_case));
        cellItem.model.put("list", "bottom");
        newTableviewModel.add(cellItem);
        // The whole list is built first and swapped in with one assignment, so tableviewModel goes
        // from one complete list to the next rather than filling in place. The adapter is null
        // when onCreate ended early.
        tableviewModel = newTableviewModel;
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    public void showReload(){
        Intent intent = new Intent(this, ReloadWalletActivity.class);
        // Started for a result, tagged with request code 401.
        startActivityForResult(intent, 401);
    }

    OffersFragment mOffersFragment;
    public void showOffers(){
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        // Each call creates and adds a new fragment and overwrites mOffersFragment, so only the
        // latest one is tracked for dismissal. The four animations cover enter, exit, pop-enter
        // and pop-exit, and the transaction is not added to the back stack.
        mOffersFragment = OffersFragment.newInstance(null);

        fTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
                R.animator.slide_in_from_right, R.animator.slide_out_from_left);
        fTransaction.add(R.id.root_view, mOffersFragment, OffersFragment.TAG).commit();
    }

    GiftCardFragment mGiftCardFragment;
    public void showGiftCardPage(){
        FragmentTransaction fTransaction = getFragmentManager().beginTransaction();
        // Works like showOffers: a new fragment on each call, with only the latest kept in
        // mGiftCardFragment.
        mGiftCardFragment = GiftCardFragment.newInstance(null);

        fTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
                R.animator.slide_in_from_right, R.animator.slide_out_from_left);
        fTransaction.add(R.id.root_view, mGiftCardFragment, GiftCardFragment.TAG).commit();
    }

    public void showSubscriptionPage(){
        // Show Subscription Page
        Intent intent = new Intent(this,SubscriptionActivity.class);
        // REORDER_TO_FRONT brings an existing SubscriptionActivity forward instead of stacking a
        // second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Unlike onBackPressed, this closes both the offers and the gift-card fragment in one call
     * when both are showing.
     */
    public void dismissTopFragment(){
        if(mOffersFragment != null && !mOffersFragment.isHidden()){
            animateFragmentOut(mOffersFragment);
            mOffersFragment = null;
        }

        if(mGiftCardFragment != null && !mGiftCardFragment.isHidden()){
            animateFragmentOut(mGiftCardFragment);
            mGiftCardFragment = null;
        }
    }

    /**
     * Codes other than the five constants fall through and do nothing.
     */
    public void handleCellClick(int code){
        switch(code){
        case RELOAD_POINTS:
            showReload();
            break;
        case VIEW_OFFERS:
            showOffers();
            break;
        case INVITE_FRIENDS:
            startActivity(new Intent(this, InviteFriendsActivity.class));
            break;
        case REDEEM_GIFT_CODE:
            showGiftCardPage();
            break;
        case PLUS_PROMO:
            showSubscriptionPage();
            break;
        }
    }
}
