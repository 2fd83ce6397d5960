/*
 * Shows the gift cards that can be bought with points and opens a redeem screen for the chosen
 * one. Each resume starts a request through GardetraRestClient, and the shared handler stores the
 * result and calls createViewModel. createViewModel rebuilds the public tableviewModel (header,
 * description, then one option row per card) and notifies the adapter. redeemGiftCard finds the
 * card whose value matches the given cents and pushes a RedeemGiftCardFragment onto the fragment
 * back stack. onBackPressed pops that stack before it leaves the activity.
 */
package com.gardetra.android.application;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.RedeemGiftCardAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fragment.GiftCardFragment;
import com.gardetra.android.fragment.RedeemGiftCardFragment;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.GiftCard;
import com.gardetra.api.model.GiftCardInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RedeemGiftCardActivity extends GardetraBaseActivity {
    GardetraListView list;

    RedeemGiftCardFragment mGiftCardFragment;
    public static final String KEY_GIFT_CARD_INTENT = "KEY_GIFT_CARD_INTENT";

    private static final String TAG = RedeemGiftCardActivity.class.getSimpleName();

    /**
     * Row kinds for the list; createViewModel always emits the header first, then the description,
     * then any option rows.
     */
    public enum TableCellViewType {
        VIEW_TYPE_REDEEM_GC_HEADER,
        VIEW_TYPE_REDEEM_GC_OPTION,
        VIEW_TYPE_REDEEM_DESCRIPTION
    }

    /**
     * One list row: type selects the row kind and model holds its string values under keys such as
     * "title", "balance", "xnk", "cents" and "list".
     */
    public static class TableCellViewItem {
        public TableCellViewType type;
        public Map<String, String> model;
    }

    RedeemGiftCardAdapter adapter;
    /**
     * Replaced as a whole by createViewModel rather than edited in place, so the old list stays
     * unchanged until the adapter is notified.
     */
    public ArrayList<TableCellViewItem> tableviewModel;
    /**
     * Null until the first successful download; a later failure keeps the previous value, so the
     * rebuild after that failure still shows the earlier cards.
     */
    GiftCardInfo mGiftCardInfo;
    /**
     * Holds the last amount passed to redeemGiftCard, whether or not any card matched it.
     */
    Integer mGiftCardAmount;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the layout cannot be inflated, the activity finishes and returns before any field
        // below is set.
        View v = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (v != null) {
            drawer.addView(v, 0);
        } else {
            finish();
            return;
        }

        tableviewModel = new ArrayList<>();

        adapter = new RedeemGiftCardAdapter(this);

        list = (GardetraListView) findViewById(R.id.list);
        // The footer is added before setAdapter, which older Android versions require; passing
        // false keeps the spacer row from being selectable.
        v = inflateSafely(TAG + ".list", R.layout.space_footer, null);
        if (v != null) {
            list.addFooterView(v, null, false);
        }

        list.setAdapter(adapter);
        list.requestFocus();

        mGiftCardInfo = null;
        getIntent().getExtras();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the balance and cards are fetched again each time the screen
        // comes back to the front.
        downloadGiftCards();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the loading dialog if the screen leaves the foreground before the response
        // arrives.
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void downloadGiftCards() {
        showProgressDialog(getResources().getString(R.string.generic_loading));
        // An exception while starting the request is only printed; the loading dialog then stays
        // up until onStop.
        try {
            GardetraRestClient.getGiftCardInfo(giftCardDataHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paths close the dialog and rebuild the list, so even after a failure the header and
     * description rows appear before the error message is shown.
     */
    GardetraRestClient.GiftCardDataHandler giftCardDataHandler = new GardetraRestClient.GiftCardDataHandler() {

        @Override
        public void handleSuccess(GiftCardInfo giftCardInfo) {
            dismissProgressDialog();
            mGiftCardInfo = giftCardInfo;
            createViewModel();
        }

        @Override
        public void handleFailure(RequestError error) {
            dismissProgressDialog();
            createViewModel();
            GardetraUtils.showTitledMessage(RedeemGiftCardActivity.this, error.getTitle(), error.getMessage());
        }
    };

    /**
     * Three cards give the rows header, description, then options tagged top, middle and bottom;
     * one card gives a single only_row option; no info or no cards gives just the two fixed rows.
     */
    public void createViewModel() {
        ArrayList<TableCellViewItem> newtableviewModel = new ArrayList<>();

        TableCellViewItem model = new TableCellViewItem();

        TableCellViewItem VIEW_TYPE_REDEEM_GC_HEADER = new TableCellViewItem();
        VIEW_TYPE_REDEEM_GC_HEADER.model = new HashMap<>();
        VIEW_TYPE_REDEEM_GC_HEADER.type = TableCellViewType.VIEW_TYPE_REDEEM_GC_HEADER;
        VIEW_TYPE_REDEEM_GC_HEADER.model.put("title", "Redeem Points for a Gift Card");
        newtableviewModel.add(VIEW_TYPE_REDEEM_GC_HEADER);

        TableCellViewItem VIEW_TYPE_REDEEM_DESCRIPTION = new TableCellViewItem();
        VIEW_TYPE_REDEEM_DESCRIPTION.model = new HashMap<>();
        VIEW_TYPE_REDEEM_DESCRIPTION.type = TableCellViewType.VIEW_TYPE_REDEEM_DESCRIPTION;
        // the info is still null when loading failed
        if (mGiftCardInfo != null)
            VIEW_TYPE_REDEEM_DESCRIPTION.model.put("balance", mGiftCardInfo.getBalance().getXNKString());

        newtableviewModel.add(VIEW_TYPE_REDEEM_DESCRIPTION);

        if (mGiftCardInfo != null && mGiftCardInfo.getGiftCards() != null) {
            int size = mGiftCardInfo.getGiftCards().length;
            for (int i = 0; i < size; i++) {
                GiftCard giftCardInfo = mGiftCardInfo.getGiftCards()[i];
                TableCellViewItem VIEW_TYPE_REDEEM_GC_OPTION = new TableCellViewItem();
                VIEW_TYPE_REDEEM_GC_OPTION.type = TableCellViewType.VIEW_TYPE_REDEEM_GC_OPTION;
                VIEW_TYPE_REDEEM_GC_OPTION.model = new HashMap<>();
                // redeemGiftCard later matches its argument against this same getFractionalInt
                // value stored under "cents".
                VIEW_TYPE_REDEEM_GC_OPTION.model.put("xnk", giftCardInfo.getAmount().getXNKString());
                VIEW_TYPE_REDEEM_GC_OPTION.model.put("cents", giftCardInfo.getCardValue().getFractionalInt() + "");
                VIEW_TYPE_REDEEM_GC_OPTION.model.put("balance", "" + mGiftCardInfo.getBalance().getXNKString());


                // The "list" tag marks where the row sits in the group of options, so it can be
                // drawn as the only, first, inner or last row.
                if (size == 1)
                    VIEW_TYPE_REDEEM_GC_OPTION.model.put("list", "only_row");
                else if (i == 0)
                    VIEW_TYPE_REDEEM_GC_OPTION.model.put("list", "top");
                else
                if (i == (size - 1))
                    VIEW_TYPE_REDEEM_GC_OPTION.model.put("list", "bottom");

                else
                    VIEW_TYPE_REDEEM_GC_OPTION.model.put("list", "middle");
                newtableviewModel.add(VIEW_TYPE_REDEEM_GC_OPTION);
            }
        }

        tableviewModel = newtableviewModel;

        // adapter is null when onCreate returned early after a failed inflate.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onBackPressed() {
        // An open drawer takes the back press first and closes.
        if (closeDrawer()) return;

        // Redeem fragments are on the back stack, so back removes the top one before the activity
        // itself is closed.
        if (0 == getFragmentManager().getBackStackEntryCount()) {
            super.onBackPressed();
        } else {
            getFragmentManager().popBackStack();
        }
    }


    /**
     * Does nothing while no gift card info is loaded. Every card whose value in cents equals the
     * argument gets its own fragment, holding that card as a parcelable argument, added over
     * root_view with slide animations and a back stack entry.
     */
    public void redeemGiftCard(Integer cents) {
        mGiftCardAmount = cents;
        if (mGiftCardInfo != null && mGiftCardInfo.getGiftCards() != null) {
            int size = mGiftCardInfo.getGiftCards().length;

            for (int i = 0; i < size; i++) {
                GiftCard giftCard = mGiftCardInfo.getGiftCards()[i];
                if (giftCard.getCardValue().getFractionalInt() == cents) {
                    Bundle arguments = new Bundle();
                    arguments.putParcelable(KEY_GIFT_CARD_INTENT, giftCard);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    mGiftCardFragment = RedeemGiftCardFragment.newInstance(arguments);
                    transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left, R.animator.slide_in_from_right, R.animator.slide_out_from_left);
                    transaction.add(R.id.root_view, mGiftCardFragment, GiftCardFragment.TAG);
                    transaction.addToBackStack(RedeemGiftCardFragment.TAG);
                    transaction.commit();
                }
            }
        }

    }

    /**
     * Opens the FAQ page from the app constant "credits.faq_url" in WebViewActivity; when no URL
     * is configured the call does nothing.
     */
    public void openFAQ() {
        String url = gardetraApp.getGardetraStringConstant("credits.faq_url");
        if (url != null) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

}
