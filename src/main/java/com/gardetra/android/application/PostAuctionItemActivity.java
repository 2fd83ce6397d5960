/*
 * Shows the after-sale screen of a closed auction to its seller or winner as one list, and runs
 * the steps of the sale from it. onCreate takes the auction from the launching intent or from
 * saved state, and fetchPostAuctionData requests the post-auction record. postAuctionHandler
 * stores that record and asks for the other party's profile; profileHandler then calls
 * createViewModel, which rebuilds tableviewModel from item, postAuction and both profiles and
 * resets the adapter. Action methods open dialogs or child activities; child results come back
 * through onAfterActivityResult by request code and become REST calls whose replies return to
 * postAuctionHandler. Payment runs its own chain: payForItem loads cards, then addresses, through
 * the PaymentUtil callbacks before PayActivity starts.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.PostAuctionItemAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fragment.GenericWebViewFragment;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.ActivityData;
import com.gardetra.api.model.ActivityShippingLabelPurchasedData;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.FeedbackData;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.MessageData;
import com.gardetra.api.model.PostAuctionData;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.auctionpurchase.ItemPurchaseInfo;
import com.gardetra.api.model.auctionpurchase.PostAuctionActivities;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONObject;

/**
 * Of the PaymentUtilListener callbacks, only the card, address, failure and finish callbacks do
 * any work here; the others have empty bodies because payForItem only asks for cards and then
 * addresses.
 */
public class PostAuctionItemActivity extends LabelUtilActivity implements PaymentUtil.PaymentUtilListener {
    private final static String TAG = PostAuctionItemActivity.class.getSimpleName();

    /**
     * These strings serve two roles in TableCellViewItem.model. SUB_TEXT_STYLE, MAIN_TEXT_STYLE
     * and BUTTON_STYLE are used as map keys, and TEXT_STYLE_RED, TEXT_STYLE_BOLD,
     * TEXT_STYLE_UNBOLD and BUTTON_STYLE_DISABLED are stored as values under those keys.
     */
    public static final String TEXT_STYLE_RED = "TEXT_STYLE_RED";
    public static final String TEXT_STYLE_BOLD = "TEXT_STYLE_BOLD";
    public static final String TEXT_STYLE_UNBOLD = "TEXT_STYLE_UNBOLD";
    public static final String SUB_TEXT_STYLE = "SUB_TEXT_STYLE";
    public static final String MAIN_TEXT_STYLE = "MAIN_TEXT_STYLE";
    public static final String BUTTON_STYLE = "BUTTON_STYLE";
    public static final String BUTTON_STYLE_DISABLED = "BUTTON_STYLE_DISABLED";

    /**
     * list, adapter and progress are set up in onCreate. The postAuction, auction and message
     * handlers null-check progress before they toggle it.
     */
    GardetraListView list;
    PostAuctionItemAdapter adapter;
    ProgressBar progress;
    /**
     * Replaced whole by each createViewModel call rather than edited in place. It is set to null
     * when item or viewingUserProfile is missing, and it is an empty list between onCreate and the
     * first rebuild.
     */
    public ArrayList<TableCellViewItem> tableviewModel;
    public Typeface mFontAwesome;
    /**
     * item, postAuction, viewingUserProfile and otherUserProfile are the inputs that
     * createViewModel reads. All four are written to the saved-state bundle, so they survive
     * recreation of the activity.
     */
    public AuctionSearchData item;
    public PostAuctionData postAuction;
    public UserProfileData viewingUserProfile;
    public UserProfileData otherUserProfile;
    /**
     * Holds the ids of ActivityData rows the user has expanded. toggleActivity adds ids to it, and
     * createViewModel marks a row "isExpanded" true when its id is in the set. It is carried
     * across recreation as an Integer list.
     */
    public HashSet<Integer> expandedActivities = new HashSet<Integer>();

    /**
     * Set to the clock manager's time when the shipping label activity (request 144) returns OK,
     * and kept in the saved state.
     */
    long lastAuctionRefreshTime = 0;

    /**
     * mPaymentUtil delivers results through this activity's listener methods. mCardsInfo and
     * mItemPurchaseInfo hold the results of the earlier steps of the payment chain until
     * onLoadingAddressesComplete packs them into the PayActivity intent.
     */
    private PaymentUtil mPaymentUtil;
    private CardsInfo mCardsInfo;
    private ItemPurchaseInfo mItemPurchaseInfo;

    /**
     * Each row built by createViewModel gets one of these types. The type decides which model keys
     * the builder methods fill in, for example "button" and "selector" for buttons, or "text" and
     * "subtext" for info rows.
     */
    public enum TableCellViewType {
        VIEW_TYPE_AUCTION_INFO,

        VIEW_TYPE_POSTAUCTION_NEXTSTEP,
        VIEW_TYPE_POSTAUCTION_LASTSTEP,
        VIEW_TYPE_POSTAUCTION_ONE_BUTTON,
        VIEW_TYPE_POSTAUCTION_TWO_BUTTONS,
        VIEW_TYPE_POSTAUCTION_SUBDUED_BUTTON,
        VIEW_TYPE_POSTAUCTION_INFO,
        VIEW_TYPE_POSTAUCTION_FEEDBACK,
        VIEW_TYPE_POSTAUCTION_REFUND,
        VIEW_TYPE_POSTAUCTION_MESSAGE_HEADER,
        VIEW_TYPE_POSTAUCTION_ACTIVITY_SELLER,
        VIEW_TYPE_POSTAUCTION_ACTIVITY_WINNER,
        VIEW_TYPE_POSTAUCTION_NO_OR_DISABLED_MESSAGES,
        VIEW_TYPE_POSTAUCTION_MESSAGE_LOADMORE,
        VIEW_TYPE_POSTAUCTION_MESSAGE_POST,
        VIEW_TYPE_AUCTION_RELIST,
        VIEW_TYPE_POSTAUCTION_TEXT_VIEW,
        VIEW_TYPE_SHIPPING_LABEL_PURCHASED,
        VIEW_TYPE_PLAIN_TEXT
    }

    /**
     * One list row. model maps string keys such as "text", "subtext", "icon", "button", "selector"
     * and "last_item" to values; it stays null for header, load-more and message-post rows until
     * the last-row step adds a map. margins, when set, holds a four-entry int array under
     * "margins".
     */
    public static class TableCellViewItem {
        public TableCellViewType type;
        public Map<String, String> model;
        public Map<String, int[]> margins;
    }

    /**
     * Bundles can store an ArrayList of Integer but not a HashSet, so expandedActivities is copied
     * into a list; restoreInstanceState rebuilds the set from it.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("item", this.item);
        outState.putParcelable("postAuction", this.postAuction);
        outState.putParcelable("viewingUserProfile", this.viewingUserProfile);
        outState.putParcelable("otherUserProfile", this.otherUserProfile);
        outState.putString("trackingConfirmation", this.trackingConfirmation);
        outState.putString("trackingCarrierName", this.trackingCarrierName);
        outState.putString("trackingCarrierValue", this.trackingCarrierValue);
        outState.putLong("lastAuctionRefreshTime", this.lastAuctionRefreshTime);
        // Passing a zero-length array makes toArray allocate an Integer array of the set's exact
        // size.
        Integer[] set = new Integer[]{};
        ArrayList<Integer> intList = new ArrayList<Integer>(Arrays.asList(this.expandedActivities.toArray(set)));
        outState.putIntegerArrayList("expandedActivities", intList);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        this.item = savedInstanceState.getParcelable("item");
        this.postAuction = savedInstanceState.getParcelable("postAuction");
        this.viewingUserProfile = savedInstanceState.getParcelable("viewingUserProfile");
        this.otherUserProfile = savedInstanceState.getParcelable("otherUserProfile");
        this.trackingConfirmation = savedInstanceState.getString("trackingConfirmation");
        this.trackingCarrierName = savedInstanceState.getString("trackingCarrierName");
        this.trackingCarrierValue = savedInstanceState.getString("trackingCarrierValue");
        this.lastAuctionRefreshTime = savedInstanceState.getLong("lastAuctionRefreshTime");

        ArrayList<Integer> savedIntegerList = savedInstanceState.getIntegerArrayList("expandedActivities");
        // A fresh set is built instead of adding to the field's initial set, so ids saved earlier
        // are the only ones present.
        this.expandedActivities = new HashSet<Integer>();
        this.expandedActivities.addAll(savedIntegerList);
    }

    /**
     * The order matters. The layout is inflated first, and the activity finishes if that fails.
     * Next the auction and viewer are chosen from the intent or from saved state. The list,
     * adapter, progress bar, font and payment helper are wired up, and only then is the fetch
     * started, so the handlers find progress and adapter in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View content = this.inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (content == null) {
            finish();
            return;
        }

        // Index 0 puts the screen content before any children the drawer already holds.
        this.drawer.addView(content, 0);

        // A fresh start counts one viewed ended item for the stats manager and reads the auction
        // from the "auction" extra. Recreation skips the stat, so rotating the screen is not
        // counted twice.
        if (savedInstanceState == null) {
            GardetraStatsManager.getInstance().addStatEndedItemsViewed();

            Intent i = getIntent();
            if (i.getExtras() != null) {
                item = i.getExtras().getParcelable("auction");
            }

            // The viewer is the signed-in user. fetchPostAuctionData and createViewModel both stop
            // early if this is null.
            this.viewingUserProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
        } else {
            this.restoreInstanceState(savedInstanceState);
        }

        this.tableviewModel = new ArrayList<TableCellViewItem>();
        this.adapter = new PostAuctionItemAdapter(this);

        this.list = (GardetraListView) this.findViewById(R.id.list);
        // Added as a non-selectable footer with no data object, so tapping it does nothing and it
        // takes no part in the adapter's rows.
        View footer = this.inflateSafely("PostAuctionItemActivity.list", R.layout.space_footer, null);
        if (footer != null) {
            list.addFooterView(footer, null, false);
        }

        list.setAdapter(this.adapter);

        progress = (ProgressBar) findViewById(R.id.loading);
        // Loaded once per activity from the assets folder and kept in a public field.
        mFontAwesome = Typeface.createFromAsset(getAssets(), "fonts/fontawesome-webfont.ttf");

        mPaymentUtil = new PaymentUtil();
        mPaymentUtil.setListener(this);

        // Called both on a fresh start and after recreation, so restored post-auction data is
        // always refreshed from the server.
        this.fetchPostAuctionData();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each time the screen comes back, the action bar is locked and any open soft keyboard is
     * hidden, for example one left open by a dialog before a child activity started.
     */
    @Override
    protected void onResume() {
        super.onResume();

        this.lockActionBar(true);

        this.hideKeyboard();
    }

    private void fetchPostAuctionData() {
        // Fetch the post auction data for a closed listing, but only when the viewer is
        // the seller or the winner.
        if (this.item != null && this.item.isClosed && this.viewingUserProfile != null) {
            String userLogin = this.viewingUserProfile.login;
            // Auction data is only requested for the two parties. A visitor who is neither the
            // seller nor the bidder sees no post-auction rows, and tableviewModel stays empty.
            if ( userLogin.equalsIgnoreCase(this.item.sellerLogin)
                    || userLogin.equalsIgnoreCase(this.item.bidderLogin) ) {
                try {
                    // The reply goes to postAuctionHandler. A thrown exception is only printed,
                    // and the list stays as it is.
                    GardetraRestClient.getPostAuction(this, this.postAuctionHandler, this.item.auctionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The adapter is detached so that the list drops its reference to this activity. The PDF
     * cached under "gardetra_pdf" is deleted so that a downloaded label does not outlive the screen.
     */
    @Override
    protected void onDestroy() {
        if (list != null) {
            list.setAdapter(null);
        }

        GardetraFileManager.deleteDownloadedPdf("gardetra_pdf");

        super.onDestroy();
    }

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 144:
            {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The refresh time is recorded before the refetch, so it is set even when
                        // the request throws.
                        this.lastAuctionRefreshTime = GardetraClockManager.getInstance().currentTimeMillis();
                        GardetraRestClient.getPostAuction(this, this.postAuctionHandler, this.item.auctionId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

            case 171:
            {
                // The tracking values from the editor replace the fields, and markSentWithTracking
                // runs again. With both confirmation and carrier name now set, it shows the
                // confirmation dialog instead of the no-tracking prompt. If the extras are
                // missing, the old values stay and the prompt may appear again.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Add tracking info and try to set to `sent` again
                    Bundle trackingData = data.getExtras();
                    if (trackingData != null) {
                        this.trackingConfirmation = trackingData.getString("trackingConfirmation");
                        this.trackingCarrierName = trackingData.getString("trackingCarrierName");
                        this.trackingCarrierValue = trackingData.getString("trackingCarrierValue");
                    }
                    this.markSentWithTracking();
                }
                break;
            }

            case 145:
                // The refetch runs asynchronously, so the thank-you message appears before the
                // refreshed state reaches the list.
                if (resultCode == Activity.RESULT_OK) {
                    this.fetchPostAuctionData();
                    GardetraUtils.showTitledMessage(this, this.getString(R.string.payment_submitted)
                                                 , this.getString(R.string.thanks_for_payment_confirm_delivery));
                }
                break;

            case 141:
            {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle shippingData = data.getExtras();
                    // The containsKey check matters because getInt would return 0 for a missing
                    // key, which would send shipping id 0 to the server.
                    if (shippingData != null && shippingData.containsKey("selectedShippingId")) {
                        int selectedShippingId = shippingData.getInt("selectedShippingId");
                        try {
                            GardetraRestClient.sendShippingAddress(this, this.postAuctionHandler, this.item.auctionId, selectedShippingId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            }

            // Both pickers return here. Either index can be missing, and -1 marks a missing one.
            // The call goes out if at least one index is non-negative: meetup 2 with no phone
            // sends (2, -1), and with neither present nothing is sent.
            case 151:
            case 161:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle selectMeetupData = data.getExtras();
                    if ( selectMeetupData != null
                      && (selectMeetupData.containsKey("selectedMeetupId") || selectMeetupData.containsKey("selectedPhoneId")) ) {

                        // We might have the meetup index, the phone index, or both.
                        int meetupIndex = selectMeetupData.getInt("selectedMeetupId", -1);
                        int phoneIndex = selectMeetupData.getInt("selectedPhoneId", -1);
                        if (meetupIndex >= 0 || phoneIndex >= 0) {
                            try {
                                GardetraRestClient.sendMeetupAddress(this, postAuctionHandler, this.item.auctionId, meetupIndex, phoneIndex);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

            case 182:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle refundReasonData = data.getExtras();
                    if (refundReasonData != null) {
                        String reason = refundReasonData.getString("reasonId");
                        String reasonText = refundReasonData.getString("comment");
                        // The reason id and the comment must both be non-empty. Otherwise no
                        // request is sent and the user is not told why.
                        if ( reason != null && reason.length() > 0
                                && reasonText != null && reasonText.length() > 0 ) {
                            try {
                                GardetraRestClient.disputeRefundRequest(this, this.postAuctionHandler, this.item.auctionId, reason, reasonText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

            case 181:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Bundle refundReasonData = data.getExtras();
                    if (refundReasonData != null) {
                        String reason = refundReasonData.getString("reasonId");
                        String reasonText = refundReasonData.getString("comment");
                        // Same rule as the dispute case: the refund request is sent only when both
                        // the reason id and the comment are non-empty.
                        if ( reason != null && reason.length() > 0
                                && reasonText != null && reasonText.length() > 0 ) {
                            try {
                                GardetraRestClient.requestRefund(this, this.postAuctionHandler, this.item.auctionId, reason, reasonText);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get default menu options
        boolean foundMenu = super.onPrepareOptionsMenu(menu);

        // When the superclass reports no menu, false is returned and the relist item is left
        // untouched. The relist item is made visible only when the viewer's login matches the
        // seller's, ignoring case.
        if (foundMenu) {
            // Additional options
            if (this.viewingUserProfile.login.equalsIgnoreCase(this.item.sellerLogin)) {
                this.setActionBarItemVisibility(menu, R.id.menu_relist, true);
            }
            return true;
        } else {
            return false;
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case R.id.menu_relist:
            this.relistAuction();
            break;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The second argument is stored under the SUB_TEXT_STYLE key, not as "subtext". Every caller
     * in this class passes null there. The text may carry <b> markup, as in the winning-bid and
     * due-date lines.
     */
    private TableCellViewItem buildTextInfoModel(String textToDisplay, String subText)
    {
        TableCellViewItem v = new TableCellViewItem();
        v.type = TableCellViewType.VIEW_TYPE_PLAIN_TEXT;
        v.model = new HashMap<String, String>();
        v.model.put("text", textToDisplay);
        v.model.put(SUB_TEXT_STYLE, subText);
        return v;
    }

    /**
     * Short form of buildInfoModel with no subtext selector and no button. Only the first optional
     * subIcon is used; the seller shipping row passes a check-mark icon string this way.
     */
    private TableCellViewItem buildInfoModelShort(String mainTextStyle, String subtextStyle, String icon, String text, String subtext, String... subIcon) {
        return buildInfoModel(mainTextStyle, subtextStyle, icon, text, subtext, null, null, null, subIcon);
    }

    /**
     * margins is always a new map, even when layoutParams is null; in that case it is empty rather
     * than null. A null selector, as in the auto-cancel note and the refund explanation, stores a
     * null "selector".
     */
    private TableCellViewItem buildSubdueButtonModel(String buttonText, String selector, int[] layoutParams) {
        TableCellViewItem v = new TableCellViewItem();
        v.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_SUBDUED_BUTTON;
        v.model = new HashMap<String, String>();
        v.model.put("button", buttonText);
        v.model.put("selector", selector);
        v.margins = new HashMap<>();
        if (layoutParams != null) {
            v.margins.put("margins", layoutParams);
        }
        return v;
    }

    /**
     * The optional parts are kept only when their inputs are complete. subtextSelector needs
     * subtext, and button needs selector as well. icon and text are always put, even when null;
     * the tracking-number row passes null for both. Both style keys are always written, possibly
     * with null values.
     */
    private TableCellViewItem buildInfoModel(String mainTextStyle, String subtextStyle, String icon, String text, String subtext, String subtextSelector, String button, String selector, String... subIcon) {
        TableCellViewItem v = new TableCellViewItem();
        v.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_INFO;
        v.model = new HashMap<String, String>();
        v.model.put("icon", icon);
        v.model.put("text", text);
        if (subtext != null) {
            v.model.put("subtext", subtext);
            if (subtextSelector != null) {
                v.model.put("subtextSelector", subtextSelector);
            }
        }
        if (button != null && selector != null) {
            v.model.put("button", button);
            v.model.put("selector", selector);
        }

        if (subIcon != null && subIcon.length > 0) {
            v.model.put("subIcon", subIcon[0]);
        }

        v.model.put(SUB_TEXT_STYLE, subtextStyle);
        v.model.put(MAIN_TEXT_STYLE, mainTextStyle);
        return v;
    }

    /**
     * The text goes under the "button" key, the same layout buildSubdueButtonModel uses; only the
     * row type differs. An empty selector, as in the disabled label state, gives a row whose
     * selector is the empty string.
     */
    private TableCellViewItem buildTextViewModel(String text, String selector, int[] layoutParams) {
        TableCellViewItem v = new TableCellViewItem();
        v.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_TEXT_VIEW;
        v.model = new HashMap<String, String>();
        v.model.put("button", text);
        v.model.put("selector", selector);
        v.margins = new HashMap<>();
        if (layoutParams != null) {
            v.margins.put("margins", layoutParams);
        }
        return v;
    }

    /**
     * BUTTON_STYLE is written only when a state is passed. The disabled label state passes
     * BUTTON_STYLE_DISABLED together with an empty selector.
     */
    private TableCellViewItem buildButtonModel(String button, String selector, String... buttonState) {
        TableCellViewItem v = new TableCellViewItem();
        v.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_ONE_BUTTON;
        v.model = new HashMap<String, String>();
        v.model.put("button", button);
        v.model.put("selector", selector);
        if (buttonState != null && buttonState.length > 0) {
            v.model.put(BUTTON_STYLE, buttonState[0]);
        }
        return v;
    }

    /**
     * The two halves are independent. For example, the delivery choice pairs selectShippingInfo
     * with markPickup, and a refund request pairs refundWinner with disputeRefund.
     */
    private TableCellViewItem buildTwoButtonModel(String button1, String selector1, String button2, String selector2) {
        TableCellViewItem v = new TableCellViewItem();
        v.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_TWO_BUTTONS;
        v.model = new HashMap<String, String>();
        v.model.put("button1", button1);
        v.model.put("selector1", selector1);
        v.model.put("button2", button2);
        v.model.put("selector2", selector2);
        return v;
    }

    /**
     * Requires postAuction.dispute to be non-null; it is called only from the refund and dispute
     * states. It appends one summary row and then up to two message rows, the buyer's message
     * under the bidder's login and the seller's under the seller's login.
     */
    private void buildDisputeModel(ArrayList<TableCellViewItem> tableviewModel) {
        TableCellViewItem v = new TableCellViewItem();
        v.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_INFO;
        v.model = new HashMap<String, String>();
        v.model.put("icon", "refund_request");

        String mainDisputeModel = this.getString(R.string.refund_request);
        // When a buyer reason exists, the status moves to the subtext. For example, reason
        // "damaged" and seller reason "as described" give refund_request, then "reason: damaged"
        // and "dispute: as described" on separate lines, with disputeStatus as subtext. Without a
        // buyer reason, the status is appended to the main text and no subtext is set.
        if (this.postAuction.dispute.buyerReason != null) {
            mainDisputeModel += "\n" + this.getString(R.string.reason) + ": " + this.postAuction.dispute.buyerReason;
            if (this.postAuction.dispute.sellerReason != null) {
                mainDisputeModel += "\n" + this.getString(R.string.dispute) + ": " + this.postAuction.dispute.sellerReason;
            }
        } else {
            mainDisputeModel += "\n" + this.postAuction.dispute.disputeStatus;
        }

        v.model.put("text", mainDisputeModel);
        if (this.postAuction.dispute.buyerReason != null) {
            v.model.put("subtext", this.postAuction.dispute.disputeStatus);
        }
        tableviewModel.add(v);

        if (this.postAuction.dispute.buyerMessage != null) {
            TableCellViewItem a = new TableCellViewItem();
            a.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_INFO;
            a.model = new HashMap<String, String>();
            a.model.put("text", this.item.bidderLogin);
            a.model.put("subtext", this.postAuction.dispute.buyerMessage);
            tableviewModel.add(a);
        }

        if (this.postAuction.dispute.sellerMessage != null) {
            TableCellViewItem a = new TableCellViewItem();
            a.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_INFO;
            a.model = new HashMap<String, String>();
            a.model.put("text", this.item.sellerLogin);
            a.model.put("subtext", this.postAuction.dispute.sellerMessage);
            tableviewModel.add(a);
        }
    }

    /**
     * Rebuilds every row from scratch in a fixed order: auction info; a state banner; a feedback
     * prompt or completion note; feedback cards; the leave-feedback button; refund access; the
     * message section; then the last-row marker. Called from the profile handler, from
     * postAuctionHandler when there is no counterpart id, from toggleActivity, after feedback
     * succeeds, and after a message is sent.
     */
    public void createViewModel()
    {
        // Without an auction or viewer there is nothing to show. The model is nulled and the
        // adapter is still reset so it drops old rows.
        if (this.item == null || this.viewingUserProfile == null) {
            this.tableviewModel = null;
            if (this.adapter != null) {
                this.adapter.resetAuctionDetails();
            }
            return;
        }

        // Any viewer who is not the seller is treated as the winner in the branches below.
        boolean amISeller = this.viewingUserProfile.login.equalsIgnoreCase(this.item.sellerLogin);
        ArrayList<TableCellViewItem> tableviewModel = new ArrayList<TableCellViewItem>();

        // Auction information.
        TableCellViewItem auctionInfo = new TableCellViewItem();
        auctionInfo.type = TableCellViewType.VIEW_TYPE_AUCTION_INFO;
        auctionInfo.model = new HashMap<String, String>();
        // The info row names the other party: the winner's login for a seller, and the seller's
        // login for anyone else.
        if (amISeller) {
            // TODO: Change role if multiple people can win this listing
            auctionInfo.model.put("role", "winner");
            auctionInfo.model.put("login", this.item.bidderLogin);
        } else {
            auctionInfo.model.put("role", "seller");
            auctionInfo.model.put("login", this.item.sellerLogin);
        }
        // Show the other user once payment is no longer pending and their profile is loaded
        if (this.postAuction != null
                && !this.postAuction.state.equals(PostAuctionData.PostAuctionState.PostAuctionStateBuyerPaymentDue)
                && !this.postAuction.state.equals(PostAuctionData.PostAuctionState.PostAuctionStateSellerAwaitingPayment)
                && this.otherUserProfile != null) {
            auctionInfo.model.put("show_user", "true");
        }

        tableviewModel.add(auctionInfo);

        // If we have more info about the actual result of this auction, display a banner showing the
        // relevant information.
        if (this.postAuction != null) {
            PostAuctionData.PostAuctionState state = this.postAuction.state;
            // Each case appends its banner rows. States without a case add nothing here but still
            // get the feedback, refund and message sections below.
            switch (state) {
                // Four rows in order: ended notice, winning amount in bold, the checkout button
                // whose "payForItem" selector matches payForItem, and the due notice filled with
                // the configured due-days constant and the formatted due date.
                case PostAuctionStateBuyerPaymentDue: {
                    tableviewModel.add(buildInfoModelShort(null, null, "price_tag", this.getString(R.string.post_auction_buyer_listing_ended), null));
                    tableviewModel.add(buildTextInfoModel(String.format(this.getString(R.string.post_auction_buyer_winning_bid_message_header),
                            "<b>" + GardetraUtils.moneyToNumberWithCurrencyString(this.item.currentBid) + "</b> "), null));
                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.proceed_to_checkout), "payForItem"));
                    tableviewModel.add(this.buildTextInfoModel(String.format(this.getString(R.string.post_auction_buyer_need_to_pay_main_message),
                            this.gardetraApp.getGardetraStringConstant("post_auction.payment_due_days"),
                            "<b>" + GardetraUtils.formatPaymentDueDate(this.postAuction.getPaymentDueDate()) + "</b>"), null));
                    break;
                }
                case PostAuctionStateBuyerPaymentPastDue: {
                    // Same layout as payment due, but the main text gets TEXT_STYLE_RED and the
                    // closing text has no due date.
                    tableviewModel.add(buildInfoModelShort(TEXT_STYLE_RED, null, "price_tag", this.getString(R.string.post_auction_buyer_payment_past_due), null));
                    tableviewModel.add(buildTextInfoModel(String.format(this.getString(R.string.post_auction_buyer_winning_bid_message_header),
                            "<b>" + GardetraUtils.moneyToNumberWithCurrencyString(this.item.currentBid) + "</b> "), null));
                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.proceed_to_checkout), "payForItem"));
                    tableviewModel.add(this.buildTextInfoModel((this.getString(R.string.post_auction_buyer_past_due)), null));
                    break;
                }
                case PostAuctionStateBuyerRefundRequested: {
                    this.buildDisputeModel(tableviewModel);
                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_buyer_cancel_dispute_button), "cancelRefundRequest"));
                    break;
                }

                case PostAuctionStateBuyerSendInfo: {
                    // The buyer picks the delivery method, or just sends shipping info when
                    // local pickup isn't possible.
                    if (this.postAuction.isCanSelectLocalPickup) {
                        tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_buyer_listing_ended),
                                this.getString(R.string.post_auction_buyer_send_delivery_method_prompt)));
                        tableviewModel.add(buildTwoButtonModel(this.getString(R.string.have_it_shipped), "selectShippingInfo",
                                this.getString(R.string.pick_it_up), "markPickup"));
                        break;
                    }
                    // When pickup is not possible, the prompt is bold and only a single "send
                    // info" button opens the shipping picker.
                    tableviewModel.add(buildInfoModelShort(null, TEXT_STYLE_BOLD, "shipping", this.getString(R.string.post_auction_buyer_listing_ended),
                            this.getString(R.string.post_auction_buyer_send_shipping_prompt)));
                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.send_info), "selectShippingInfo"));
                    break;
                }

                case PostAuctionStateBuyerMeetupRequested: {
                    // The buyer chose local pickup and the seller hasn't sent the meetup info yet.
                    tableviewModel.add(buildInfoModelShort(null, TEXT_STYLE_UNBOLD, "local", this.getString(R.string.post_auction_buyer_pickup_selected)
                                         , this.getString(R.string.post_auction_buyer_request_meetup_prompt)));
                    // The cancel button appears only when the server allows cancelling; otherwise
                    // the buyer just waits for the seller's meetup info.
                    if (this.postAuction.isCanCancelLocalPickup) {
                        tableviewModel.add(this.buildButtonModel(this.getString(R.string.cancel_pickup), "cancelPickup"));
                    }
                    break;
                }

                case PostAuctionStateBuyerAwaitingDelivery: {
                    // The buyer has paid; what's left is for the buyer to confirm that the item
                    // has been received.
                    switch (this.postAuction.deliveryMethod) {
                        // The status line depends on whether the seller has marked the item sent.
                        // Both variants end with the same mark-received button.
                        case DeliveryTypeDigital: {
                            String s;
                            if (this.postAuction.isSellerSent) {
                                s = this.getString(R.string.post_auction_buyer_after_sent_mark_received_prompt);
                                tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_buyer_digital_after_sent_status)
                                        , s));
                            } else {
                                s = this.getString(R.string.post_auction_buyer_digital_mark_received_prompt);
                                tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_buyer_listing_ended)
                                        , s));
                            }
                            tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_buyer_mark_received_button), "markReceived"));
                            break;
                        }

                        case DeliveryTypeLocalPickup: {
                            // The text is built in two parts separated by a blank line. The first
                            // part is the description and address on two lines, or the address
                            // alone, or no_address_needed. The second part is the phone number or
                            // no_phone_number_needed. For example, a description, an address and
                            // an empty phone give
                            // "<description>\n<address>\n\n<no_phone_number_needed>".
                            String s = "";
                            if (this.postAuction.selectedMeetupAddress != null) {
                                if (this.postAuction.selectedMeetupAddress.locationDescription != null
                                        && this.postAuction.selectedMeetupAddress.locationDescription.length() > 0) {
                                    s += String.format("%s\n%s", this.postAuction.selectedMeetupAddress.locationDescription
                                                               , this.postAuction.selectedMeetupAddress.address);
                                } else {
                                    s += this.postAuction.selectedMeetupAddress.address;
                                }
                            } else {
                                s += this.getString(R.string.no_address_needed);
                            }
                            s += "\n\n";
                            if (this.postAuction.selectedMeetupPhoneNumber != null
                                    && this.postAuction.selectedMeetupPhoneNumber.length() > 0) {
                                s += this.postAuction.selectedMeetupPhoneNumber;
                            } else {
                                s += this.getString(R.string.no_phone_number_needed);
                            }
                            // When cancelling is allowed, the cancel action is placed inside the
                            // info row as its button, not as a separate row.
                            if (this.postAuction.isCanCancelLocalPickup) {
                                tableviewModel.add(buildInfoModel(null, null, "local", this.getString(R.string.post_auction_buyer_pickup_selected)
                                        , s, null, this.getString(R.string.cancel), "cancelPickup"));

                            } else {
                                tableviewModel.add(buildInfoModelShort(null, null, "local", this.getString(R.string.post_auction_buyer_meetup_info_sent), s));
                            }
                            tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_buyer_mark_received_button), "markReceived"));
                            break;
                        }

                        case DeliveryTypeShipping: {
                            String s;
                            if (this.postAuction.isSellerSent) {
                                // A tracking row needs both carrier and number. Its subtext opens
                                // the tracking page only when a trackingUrl exists, because
                                // buildInfoModel drops a null subtextSelector.
                                if (this.postAuction.trackingCarrier != null && this.postAuction.trackingNumber != null) {
                                    s = String.format("%s\n%s", this.postAuction.trackingCarrier,
                                            this.postAuction.trackingNumber);

                                    tableviewModel.add(buildInfoModel(null, null, "shipping", this.getString(R.string.post_auction_buyer_tracking_sent)
                                            , s, this.postAuction.trackingUrl != null ? "openTrackingInfo" : null, null, null));

                                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_buyer_mark_received_button), "markReceived"));

                                } else {
                                    s = this.getString(R.string.post_auction_buyer_after_sent_mark_received_prompt);
                                    tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_buyer_sent_without_tracking)
                                            , s));
                                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_buyer_mark_received_button), "markReceived"));
                                }
                            } else {
                                s = "";
                                if (this.postAuction.selectedShippingAddress != null) {
                                    s += String.format("%s\n%s", this.postAuction.selectedShippingAddress.name,
                                                                   this.postAuction.selectedShippingAddress.address);
                                } else {
                                    s += this.getString(R.string.no_address_needed);
                                }
                                // The edit button is written into the model after building,
                                // because buildInfoModelShort has no button parameters.
                                TableCellViewItem c = buildInfoModelShort(null, TEXT_STYLE_UNBOLD, "shipping", this.getString(R.string.post_auction_buyer_shipping_sent_status), s);
                                if (this.postAuction.isCanChangeShipping) {
                                    c.model.put("button", this.getString(R.string.edit));
                                    c.model.put("selector", "selectShippingInfo");
                                }
                                tableviewModel.add(c);
                                tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_buyer_mark_received_button), "markReceived"));
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                case PostAuctionStateBuyerDisputeCompleted: {
                    this.buildDisputeModel(tableviewModel);
                    break;
                }

                case PostAuctionStateBuyerCanceled: {
                    tableviewModel.add(buildInfoModelShort(null, null, "price_tag", this.getString(R.string.post_auction_transaction_cancel_message_header),
                                        this.getString(R.string.post_auction_buyer_transaction_cancel_main_message)));
                    break;
                }

                // The seller sees the bold ended notice and the due text with the same due-days
                // constant and due date the buyer sees.
                case PostAuctionStateSellerAwaitingPayment: {
                    // The buyer hasn't paid yet.
                    tableviewModel.add(buildInfoModelShort(null, TEXT_STYLE_BOLD, "price_tag", this.getString(R.string.post_auction_seller_listing_ended), null));
                    tableviewModel.add(buildTextInfoModel(String.format(this.getString(R.string.post_auction_seller_awaiting_payment_message),
                            this.gardetraApp.getGardetraStringConstant("post_auction.payment_due_days"),
                            "<b>" + GardetraUtils.formatPaymentDueDate(this.postAuction.getPaymentDueDate()) + "</b>"), null));
                    break;
                }

                // The seller can message the buyer or cancel through a text link. A note then says
                // the listing cancels itself after the configured max payment days. In both margin
                // arrays the first and third entries come from the margin resource and the other
                // two are 0.
                case PostAuctionStateSellerPaymentPastDue: {
                    // The buyer didn't pay on time; the seller can contact the buyer or cancel.
                    tableviewModel.add(buildInfoModelShort(null, null, "price_tag", this.getString(R.string.post_auction_seller_payment_past_due_message_header),
                                                String.format(this.getString(R.string.post_auction_seller_payment_past_due_main_message),
                                                this.gardetraApp.getGardetraStringConstant("post_auction.payment_due_days"))));
                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.contact_buyer), "postMessage"));
                    tableviewModel.add(this.buildTextViewModel(this.getString(R.string.cancel_this_transaction),
                            "cancelTransaction", new int[]{getResources().getInteger(R.integer.post_auction_text_view_margin), 0,
                                    getResources().getInteger(R.integer.post_auction_text_view_margin), 0}));

                    String daysForPaymentCancellation = this.gardetraApp.getGardetraStringConstant("post_auction.max_payment_days");
                    tableviewModel.add(this.buildSubdueButtonModel(String.format(this.getString(R.string.post_auction_seller_listing_auto_cancel),daysForPaymentCancellation), null,
                            new int[]{getResources().getInteger(R.integer.post_auction_text_view_margin), 0,
                                    getResources().getInteger(R.integer.post_auction_text_view_margin), 0}));
                    break;
                }

                case PostAuctionStateSellerCanceled: {
                    tableviewModel.add(buildInfoModelShort(null, null, "price_tag", this.getString(R.string.post_auction_transaction_cancel_message_header),
                                                this.getString(R.string.post_auction_seller_transaction_cancel_main_message)));
                    break;
                }

                case PostAuctionStateSellerRequestInfo: {
                    // Shipping-only listings let the seller message the buyer. Otherwise the
                    // seller only sees a prompt saying the buyer must choose a delivery method.
                    if (this.postAuction.isShippingOnly) {
                        tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_seller_listing_ended)
                                , this.getString(R.string.post_auction_seller_request_shipping_info)));
                        tableviewModel.add(this.buildButtonModel(this.getString(R.string.contact_buyer), "postMessage"));
                    } else {
                        tableviewModel.add(buildInfoModelShort(null, null, "price_tag", this.getString(R.string.post_auction_seller_listing_ended),
                                                    this.getString(R.string.post_auction_seller_request_delivery_method_prompt)));
                    }
                    break;
                }

                case PostAuctionStateSellerMeetupRequested: {
                    // The buyer chose local pickup; the seller needs to send the meetup info.
                    tableviewModel.add(buildInfoModelShort(null, null, "local", this.getString(R.string.post_auction_seller_pick_up_selected),
                            this.getString(R.string.post_auction_seller_send_meetup_info_prompt)));
                    // The "selectMeetupInfo" selector matches selectMeetupInfo, which opens the
                    // meetup picker with request code 151.
                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.send_info), "selectMeetupInfo"));
                    break;
                }

                case PostAuctionStateSellerInfoProvided: {
                    // Now we actually have the information needed to send
                    // or physically deliver the item.
                    String s;
                    switch (this.postAuction.deliveryMethod) {
                        case DeliveryTypeDigital: {
                            s = this.getString(R.string.post_auction_seller_digital_mark_sent_prompt);
                            tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_seller_listing_ended), s));
                            tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_seller_mark_sent_button), "markSent"));
                            break;
                        }

                        case DeliveryTypeLocalPickup: {
                            // Builds the same address and phone text as the buyer's pickup branch.
                            // The delivered button uses "markSent", and markSent gives the dialog
                            // a delivered title when the state is SellerInfoProvided with local
                            // pickup.
                            s = "";
                            if (this.postAuction.selectedMeetupAddress != null) {
                                if (this.postAuction.selectedMeetupAddress.locationDescription != null
                                        && this.postAuction.selectedMeetupAddress.locationDescription.length() > 0) {
                                    s += String.format("%s\n%s", this.postAuction.selectedMeetupAddress.locationDescription
                                            , this.postAuction.selectedMeetupAddress.address);
                                } else {
                                    s += this.postAuction.selectedMeetupAddress.address;
                                }
                            } else {
                                s += this.getString(R.string.no_address_needed);
                            }
                            s += "\n\n";
                            if (this.postAuction.selectedMeetupPhoneNumber != null
                                    && this.postAuction.selectedMeetupPhoneNumber.length() > 0) {
                                s += this.postAuction.selectedMeetupPhoneNumber;
                            } else {
                                s += this.getString(R.string.no_phone_number_needed);
                            }
                            if (this.postAuction.isCanChangeMeetupInfo) {
                                tableviewModel.add(buildInfoModel(null, null, "local", this.getString(R.string.post_auction_seller_meetup_provided)
                                        , s, null, this.getString(R.string.edit), "selectMeetupInfo"));
                            } else {
                                tableviewModel.add(buildInfoModelShort(null, null, "local", this.getString(R.string.post_auction_seller_meetup_provided), s));
                            }
                            tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_seller_mark_delivered), "markSent"));
                            break;
                        }

                        case DeliveryTypeShipping: {
                            s = "";
                            if (this.postAuction.selectedShippingAddress != null) {
                                s += String.format("%s\n%s", this.postAuction.selectedShippingAddress.name,
                                        this.postAuction.selectedShippingAddress.address);
                            } else {
                                s += this.getString(R.string.no_address_needed);
                            }
                            // The round check-mark icon string is passed as the optional subIcon,
                            // the only place it is set in this class.
                            tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_seller_shipping_info_provided), s,
                                    GardetraApplication.getInstance().getString(R.string.fa_icon_round_check_mark)));



                            // Action rows depend on the label state string. "available" offers
                            // perks, buying and a text link to mark sent; "unavailable" offers
                            // only mark sent; "disabled" explains why and shows a disabled buy
                            // button. Any other value adds no rows after the address.
                            switch (postAuction.mShippingLabelState) {
                                case "available":
                                {
                                    tableviewModel.add(buildTextViewModel(this.getString(R.string.post_auction_shipping_label_perks_text),
                                            "showPerksWebview", new int[]{getResources().getInteger(R.integer.post_auction_text_view_margin), 0,
                                                    getResources().getInteger(R.integer.post_auction_text_view_margin), 0}));
                                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.buy_shipping_label), "buyShippingLabel"));
                                    // The layoutParams argument is null here, so this text link
                                    // gets an empty margins map instead of the side margins used
                                    // by the perks line.
                                    tableviewModel.add(buildTextViewModel(this.getString(R.string.post_auction_shipping_label_state_available_prompt),
                                            "markSentWithTracking", null));
                                    break;
                                }
                                case "unavailable":
                                {
                                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.mark_sent), "markSentWithTracking"));
                                    break;
                                }
                                case "disabled":
                                {
                                    tableviewModel.add(buildTextViewModel(this.getString(
                                            R.string.post_auction_shipping_label_state_disabled_prompt),
                                            "", new int[]{getResources().getInteger(R.integer.post_auction_text_view_margin), 0,
                                            getResources().getInteger(R.integer.post_auction_text_view_margin), 0}));
                                    tableviewModel.add(this.buildButtonModel(getString(R.string.buy_shipping_label), "", BUTTON_STYLE_DISABLED));
                                    tableviewModel.add(this.buildButtonModel(getString(R.string.mark_sent), "markSentWithTracking"));
                                    break;
                                }
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                // Once the buyer has confirmed receipt, this state adds no banner.
                case PostAuctionStateSellerSent: {
                    // Item has been sent; waiting for the buyer to confirm receipt.
                    if (!postAuction.isBuyerReceived) {
                        if (postAuction.deliveryMethod == PostAuctionData.DeliveryType.DeliveryTypeShipping) {
                            String prompt = this.getString(R.string.post_auction_shipping_label_sent_without_tracking);
                            // The label link is offered only when a label PDF url is known;
                            // otherwise the same prompt is shown with no subtext.
                            if (postAuction.mShippingLabelPdfUrl != null) {
                                tableviewModel.add(buildInfoModel(null, null, "shipping",
                                        prompt, getString(R.string.post_auction_shipping_label_ups_link), "showLabelWebView", null, null));
                            } else {
                                tableviewModel.add(buildInfoModel(null, null, "shipping",
                                        prompt, null, null, null, null));
                            }
                            if (postAuction.trackingNumber != null) {
                                String trackingNumberInfo = String.format("%s\n%s",
                                        postAuction.trackingCarrier + " " + getString(R.string.tracking_number), postAuction.trackingNumber);
                                // This row has no icon or title, only the carrier and tracking
                                // label over the number, e.g. "<carrier>
                                // <tracking_number>\n<number>".
                                tableviewModel.add(buildInfoModel(null, null, null, null, trackingNumberInfo,
                                        postAuction.trackingUrl != null ? "openTrackingInfo" : null, null, null));
                            }

                        } else {
                            tableviewModel.add(buildInfoModelShort(null, null, "shipping", this.getString(R.string.post_auction_seller_sent_without_tracking), null));
                        }
                    }
                    break;
                }

                case PostAuctionStateSellerRefundRequested: {
                    this.buildDisputeModel(tableviewModel);
                    // The seller chooses between refunding and disputing; the selectors match
                    // refundWinner and disputeRefund.
                    tableviewModel.add(buildTwoButtonModel(this.getString(R.string.post_auction_seller_refund_button), "refundWinner",
                            this.getString(R.string.post_auction_seller_dispute_button), "disputeRefund"));
                    break;
                }

                case PostAuctionStateSellerDisputing: {
                    this.buildDisputeModel(tableviewModel);
                    tableviewModel.add(this.buildButtonModel(this.getString(R.string.post_auction_seller_after_disputed_refund_button), "cancelDisputeAndRefundWinner"));
                    break;
                }

                case PostAuctionStateSellerDisputeCompleted: {
                    this.buildDisputeModel(tableviewModel);

                    break;
                }

                default:
                    break;
            }

            // Prompt choice, e.g. for a seller with no dispute and shipping delivery: if the buyer
            // has received the item, the after-received prompt; if not, the can-leave prompt.
            // Other delivery methods get the non-shipping prompt. With a dispute, a prompt appears
            // only if the other side has already left feedback.
            if (this.postAuction.isNeedFeedback) {
                // Prompt the viewer to leave feedback for the other party.
                String feedbackPrompt = null;
                if (amISeller) {
                    if (this.postAuction.dispute == null) {
                        if (this.postAuction.deliveryMethod != PostAuctionData.DeliveryType.DeliveryTypeShipping) {
                            feedbackPrompt = this.getString(R.string.post_auction_seller_non_shipping_feedback_prompt);
                        } else if (this.postAuction.isBuyerReceived) {
                            feedbackPrompt = this.getString(R.string.post_auction_seller_after_received_feedback_prompt);
                        } else {
                            feedbackPrompt = this.getString(R.string.post_auction_seller_can_leave_feedback_prompt);
                        }
                    } else if (this.postAuction.buyerFeedback != null) {
                        feedbackPrompt = this.getString(R.string.post_auction_seller_buyer_left_feedback);
                    }
                } else {
                    if (this.postAuction.dispute == null) {
                        feedbackPrompt = this.getString(R.string.post_auction_buyer_after_received_feedback_prompt);
                    } else if (this.postAuction.sellerFeedback != null) {
                        feedbackPrompt = this.getString(R.string.post_auction_buyer_seller_left_feedback);
                    }
                }
                if (feedbackPrompt != null) {
                    tableviewModel.add(buildInfoModelShort(null, null, "shipping", feedbackPrompt, null));
                }

            } else if ( (amISeller && this.postAuction.sellerFeedback != null)
                     || (!amISeller && this.postAuction.buyerFeedback != null) ) {
                String completionText = this.getString(R.string.post_auction_you_left_feedback);
                tableviewModel.add(buildInfoModelShort(null, null, "post_feedback_complete", completionText, null));
            }

            // buyerFeedback is the winner's rating of the seller, so the row is labelled with
            // bidderLogin. The avatar comes from otherUserProfile for a seller viewer and from the
            // viewer's own profile for a winner viewer. NEGATIVE gets the negative icon, and every
            // other rating gets the positive one.
            if (this.postAuction.buyerFeedback != null) {
                TableCellViewItem a = new TableCellViewItem();
                a.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_FEEDBACK;
                a.model = new HashMap<String, String>();

                if (this.postAuction.buyerFeedback.rating == FeedbackData.FeedbackRating.NEGATIVE) {
                    a.model.put("icon", "negative_feedback");
                } else {
                    a.model.put("icon", "positive_feedback");
                }

                a.model.put("text", amISeller ? this.getString(R.string.winner_left_feedback) : this.getString(R.string.you_left_feedback_for_seller));
                a.model.put("login", this.item.bidderLogin);
                a.model.put("time", DateUtils.getDateTimeString(this.postAuction.buyerFeedback.createdAt));
                a.model.put("rating", this.postAuction.buyerFeedback.rating.getRatingDescription());
                a.model.put("feedback", this.postAuction.buyerFeedback.comment);
                UserProfileData profile = amISeller ? this.otherUserProfile : this.viewingUserProfile;
                if (profile != null && profile.avatar != null) {
                    a.model.put("avatar", profile.avatar);
                }

                tableviewModel.add(a);
            }

            // Mirror of the buyer card. The seller's login and avatar are used, taken from the
            // viewer's own profile when the viewer is the seller.
            if (this.postAuction.sellerFeedback != null) {
                TableCellViewItem a = new TableCellViewItem();
                a.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_FEEDBACK;
                a.model = new HashMap<String, String>();

                if (this.postAuction.sellerFeedback.rating == FeedbackData.FeedbackRating.NEGATIVE) {
                    a.model.put("icon", "negative_feedback");
                } else {
                    a.model.put("icon", "positive_feedback");
                }

                a.model.put("text", amISeller ? this.getString(R.string.you_left_feeback_for_winner) : this.getString(R.string.seller_left_feedback));
                a.model.put("login", this.item.sellerLogin);
                a.model.put("time", DateUtils.getDateTimeString(this.postAuction.sellerFeedback.createdAt));
                a.model.put("rating", this.postAuction.sellerFeedback.rating.getRatingDescription());
                a.model.put("feedback", this.postAuction.sellerFeedback.comment);
                UserProfileData profile = amISeller ? this.viewingUserProfile : this.otherUserProfile;
                if (profile != null && profile.avatar != null) {
                    a.model.put("avatar", profile.avatar);
                }

                tableviewModel.add(a);
            }

            // The leave-feedback button comes after any feedback cards. Its "leaveFeedback"
            // selector matches leaveFeedback.
            if (this.postAuction.isNeedFeedback) {
                TableCellViewItem a = new TableCellViewItem();
                a.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_ONE_BUTTON;
                a.model = new HashMap<String, String>();
                a.model.put("button", this.getString(R.string.leave_feedback));
                a.model.put("selector", "leaveFeedback");
                tableviewModel.add(a);
            }

            // When a refund can be requested now, the subdued row carries the "requestRefund"
            // selector. Otherwise it shows the server's cannotRefundMessage with a null selector.
            if (this.postAuction.isCanRefundState) {
                // Offer the refund request when allowed, otherwise explain why it isn't.
                if (this.postAuction.isCanRefundNow) {
                    tableviewModel.add(this.buildSubdueButtonModel(this.getString(R.string.post_auction_buyer_dispute_prompt)
                                + "\n" + this.getString(R.string.request_refund_here), "requestRefund", null));
                } else {
                    tableviewModel.add(this.buildSubdueButtonModel(this.getString(R.string.post_auction_buyer_dispute_prompt)
                                + "\n" + this.postAuction.cannotRefundMessage, null, null));
                }
            }

        }

        // For anyone who has a PostAuction record, we create a view to show activity and let
        // the participants exchange messages
        if (this.postAuction != null) {
            PostAuctionActivities postAuctionActivities = this.postAuction.getActivities();
            if (postAuctionActivities != null) {

                // Record that the activities for this postAuction have been read
                if (!this.postAuction.isActivitiesRead) {
                    GardetraRestClient.markActivitiesRead(this.markActivitiesReadHandler, this.item.auctionId);
                }

                // Header.
                TableCellViewItem header = new TableCellViewItem();
                header.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_MESSAGE_HEADER;
                tableviewModel.add(header);

                // Activities
                GenericMessageData []genericMessages = postAuctionActivities.getGenericMessageData();
                if (genericMessages.length > 0) {
                    // "index" records each row's position in the fetched array. Messages and
                    // activities go on the seller side only when sellerId is positive and matches
                    // the author; every other author goes on the winner side.
                    for (int i = 0, l = genericMessages.length; i < l; i++) {
                        GenericMessageData genericMessageItem = genericMessages[i];

                        TableCellViewItem activity = new TableCellViewItem();
                        activity.model = new HashMap<String, String>();
                        activity.model.put("index", Integer.toString(i));

                        if (genericMessageItem.object instanceof MessageData) {
                            if (this.item.sellerId > 0 && ((MessageData)genericMessageItem.object).messagerId == this.item.sellerId) {
                                activity.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_ACTIVITY_SELLER;
                            } else {
                                activity.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_ACTIVITY_WINNER;
                            }

                            // Message rows always start collapsed. Only ActivityData rows consult
                            // expandedActivities.
                            activity.model.put("isExpanded", "false");
                        }
                        else if (genericMessageItem.object instanceof ActivityData) {
                            if (this.item.sellerId > 0 && ((ActivityData)genericMessageItem.object).userId == this.item.sellerId) {
                                activity.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_ACTIVITY_SELLER;

                            } else {
                                activity.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_ACTIVITY_WINNER;
                            }

                            if (expandedActivities.contains(((ActivityData) genericMessageItem.object).id) ) {
                                activity.model.put("isExpanded", "true");
                            } else {
                                activity.model.put("isExpanded", "false");
                            }

                        } else if (genericMessageItem.object instanceof ActivityShippingLabelPurchasedData) {
                            activity.type = TableCellViewType.VIEW_TYPE_SHIPPING_LABEL_PURCHASED;
                            // A label-purchase row can expand only when it has a confirmation
                            // number. Its PDF url is copied into the superclass field
                            // mLabelPdfUrl, so when several such rows exist the last one in the
                            // array wins.
                            if (((ActivityShippingLabelPurchasedData)genericMessageItem.object).mConfirmationNumber == null) {
                                activity.model.put("isExpandable", "false");
                            } else {
                                activity.model.put("isExpandable", "true");
                            }

                            mLabelPdfUrl = ((ActivityShippingLabelPurchasedData)genericMessageItem.object).mPdfUrl;
                        }

                        tableviewModel.add(activity);
                    }

                    // Load more button
                    if (postAuctionActivities.getItemsCount() > genericMessages.length) {
                        TableCellViewItem loadMore = new TableCellViewItem();
                        loadMore.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_MESSAGE_LOADMORE;
                        tableviewModel.add(loadMore);
                    }

                } else {
                    TableCellViewItem activity = new TableCellViewItem();
                    activity.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_NO_OR_DISABLED_MESSAGES;
                    activity.model = new HashMap<String, String>();
                    activity.model.put("text", this.getString(R.string.no_messages_yet));
                    tableviewModel.add(activity);
                }

                // Posting a message
                if (this.postAuction.isMessagingEnabled()) {
                    TableCellViewItem postMessage = new TableCellViewItem();
                    postMessage.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_MESSAGE_POST;
                    tableviewModel.add(postMessage);
                } else {
                    TableCellViewItem activity = new TableCellViewItem();
                    activity.type = TableCellViewType.VIEW_TYPE_POSTAUCTION_NO_OR_DISABLED_MESSAGES;
                    activity.model = new HashMap<String, String>();
                    activity.model.put("text", this.getString(R.string.message_currently_disabled));
                    tableviewModel.add(activity);
                }
            }
        }

        // Mark the last one to allow different behavior
        TableCellViewItem lastRow = tableviewModel.get(tableviewModel.size()-1);
        if (lastRow.model == null) {
            lastRow.model = new HashMap<String, String>();
            lastRow.model.put("last_item", "true");
        } else {
            lastRow.model.put("last_item", "true");
        }

        // The new list is published before the adapter reset, so the adapter reads the finished
        // model.
        this.tableviewModel = tableviewModel;
        if (this.adapter != null) {
            this.adapter.resetAuctionDetails();
        }
    }

    /**
     * The id is only added, so calling again for the same activity leaves it expanded. The whole
     * model is rebuilt to apply the change.
     */
    public void toggleActivity(ActivityData activityData) {
        if (this.expandedActivities != null) {
            this.expandedActivities.add(activityData.id);
        }
        createViewModel();
    }

    /**
     * First step of the payment chain. The progress dialog shown here is dismissed in
     * onLoadingAddressesComplete, onLoadingFailure or onLoadingFinish. The purchase info is built
     * now from the checkout data and listing flags, and PayActivity receives it later.
     */
    public void payForItem() {
        showProgressDialog(null);

        mItemPurchaseInfo = new ItemPurchaseInfo(postAuction.getCheckoutData(), item.isDigitalDelivery,
                item.isLocalPickup, item.auctionId);

        String imageSrcUrl=null;
        // A listing with no image array, or an empty one, throws here. The error is printed and
        // the image url stays null.
        try {
            imageSrcUrl=this.item.images[0].imageSrcUrl;
        } catch (Exception e) {
            e.printStackTrace();
        }
        mItemPurchaseInfo.setImageUrl(imageSrcUrl);
        mItemPurchaseInfo.setShippingInfo(this.item.shippings);
        mItemPurchaseInfo.setDescription(this.item.description);

        // Only cards are requested here; addresses follow from onLoadingCardsComplete, so the two
        // loads never overlap.
        mPaymentUtil.loadCards(null);
    }


    /**
     * Filled from the tracking editor's result (request 171) and kept in saved state. The
     * confirmation number and carrier name decide which dialog markSentWithTracking shows, while
     * the carrier value is what goes to the server.
     */
    private String trackingConfirmation;
    private String trackingCarrierName;
    private String trackingCarrierValue;

    /**
     * The yes action of cancelTransaction's dialog; the server's reply goes to postAuctionHandler.
     */
    private DialogInterface.OnClickListener mOnClickCancelTransactionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            GardetraRestClient.cancelAuctionTransaction(PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
        }
    };

    /**
     * Second step of the chain: the cards are kept for the pay intent, and the address request
     * starts.
     */
    @Override
    public void onLoadingCardsComplete(CardsInfo cardsInfo) {
        this.mCardsInfo = cardsInfo;
        mPaymentUtil.loadAddresses(null);
    }

    @Override
    public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) {
    }

    /**
     * Final step. The cards, the addresses and the purchase info prepared by payForItem are each
     * turned into JSON strings for PayActivity. Its result returns with code 145, which triggers a
     * refetch.
     */
    @Override
    public void onLoadingAddressesComplete(AddressesInfo addressesInfo) {
        dismissProgressDialog();

        Intent payIntent = new Intent(this, PayActivity.class);
        payIntent.putExtra("KEY_CARDS_INFO_INTENT", GardetraUtils.getJsonFromObject(this.mCardsInfo));
        payIntent.putExtra("KEY_ADDRESSES_INFO_INTENT", GardetraUtils.getJsonFromObject(addressesInfo));
        payIntent.putExtra("KEY_ITEM_CHECKOUT_INFO_INTENT", GardetraUtils.getJsonFromObject(mItemPurchaseInfo));

        startActivityForResult(payIntent, 145);
    }

    @Override
    public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo) {
    }

    @Override
    public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) {
    }

    @Override
    public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo) {
    }

    @Override
    public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) {
    }

    @Override
    public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo) {
    }

    /**
     * Any failure in the chain closes the progress dialog and shows the error's own title and
     * message; the chain stops there.
     */
    @Override
    public void onLoadingFailure(RequestError error) {
        dismissProgressDialog();
        GardetraUtils.showTitledMessage(this, error.getTitle(), error.getMessage());
    }

    @Override
    public void onLoadingFinish() {
        dismissProgressDialog();
    }

    public void cancelTransaction() {
        // Yes runs mOnClickCancelTransactionListener; no closes the dialog without a request.
        GardetraUtils.showYesNoMessage(PostAuctionItemActivity.this,
                PostAuctionItemActivity.this.getString(R.string.cancel_transaction),
                PostAuctionItemActivity.this.getString(R.string.transaction_cancellation_confirmation),
                PostAuctionItemActivity.this.getString(R.string.yes),
                mOnClickCancelTransactionListener,
                PostAuctionItemActivity.this.getString(R.string.no),
                null, null);
    }

    /**
     * The result comes back as request 144, which refetches the post-auction data when it is OK.
     */
    public void buyShippingLabel() {
        Intent buyShippingLabelIntent = new Intent(this, ShippingLabelActivity.class);
        buyShippingLabelIntent.putExtra("KEY_AUCTION_ID_INTENT", this.item.auctionId);
        this.startActivityForResult(buyShippingLabelIntent, 144);
    }

    public void viewAuctionDetails() {
        Intent i = new Intent(this, AuctionItemActivity.class);
        i.putExtra("auction", this.item);
        // forcedDisplayListing asks the listing screen to show this closed auction rather than
        // redirect elsewhere.
        i.putExtra("forcedDisplayListing", true);
        this.startActivity(i);
    }

    public void viewUserProfile(String otherUserLogin, int otherUserId) {
        // A null or empty login opens nothing.
        if (otherUserLogin != null && otherUserLogin.length() > 0) {
            Intent newUserProfile = new Intent(this, UserProfileActivity.class);
            newUserProfile.putExtra("login", otherUserLogin);
            newUserProfile.putExtra("userId", otherUserId);
            this.startActivity(newUserProfile);
        }
    }

    /**
     * The current shipping choice is preselected when one exists. Without postAuction the picker
     * opens with no extras. The chosen id returns as request 141.
     */
    public void selectShippingInfo() {
        Intent selectShippingInfoIntent = new Intent(this, SelectShippingInfoActivity.class);
        if (this.postAuction != null) {
            if (this.postAuction.selectedShippingAddress != null) {
                selectShippingInfoIntent.putExtra("selectedShippingId", this.postAuction.selectedShippingAddress.shippingId);
            }
            selectShippingInfoIntent.putExtra("shippingAddresses", this.postAuction.availableShippingAddresses);

        }

        this.startActivityForResult(selectShippingInfoIntent, 141);
    }

    public void addTrackingInfo() {
        Intent trackingInfoIntent = new Intent(this, EditTrackingInfoActivity.class);
        // The editor is prefilled only when both the confirmation and the carrier name are known;
        // otherwise it opens empty.
        if (this.trackingConfirmation != null && this.trackingCarrierName != null) {
            trackingInfoIntent.putExtra("trackingConfirmation", this.trackingConfirmation);
            trackingInfoIntent.putExtra("trackingCarrierName", this.trackingCarrierName);
        }

        this.startActivityForResult(trackingInfoIntent, 171);

    }

    public void openTrackingInfo() {
        if (this.postAuction != null && this.postAuction.trackingUrl != null) {

            Intent i = new Intent(this, WebViewActivity.class);
            i.putExtra("url", this.postAuction.trackingUrl);
            this.startActivity(i);
        }
    }

    /**
     * selectMeetupInfo and selectPhoneInfo send the same extras to different pickers, 151 and 161,
     * and both results are handled by the same case.
     */
    public void selectMeetupInfo() {
        Intent selectMeetupInfoIntent = new Intent(this, SelectMeetupInfoActivity.class);
        if (this.postAuction != null) {
            if (this.postAuction.selectedMeetupAddress != null) {
                selectMeetupInfoIntent.putExtra("selectedMeetupId", this.postAuction.selectedMeetupAddress.addressId);
            }
            if (this.postAuction.selectedMeetupPhoneNumber != null) {
                selectMeetupInfoIntent.putExtra("selectedPhoneNumber", this.postAuction.selectedMeetupPhoneNumber);
            }
            selectMeetupInfoIntent.putExtra("meetupAddresses", this.postAuction.availableMeetupAddresses);
            selectMeetupInfoIntent.putExtra("phoneNumbers", this.postAuction.availableMeetupPhoneNumbers);
        }

        this.startActivityForResult(selectMeetupInfoIntent, 151);
    }

    public void selectPhoneInfo() {
        Intent selectPhoneNumberIntent = new Intent(this, SelectPhoneInfoActivity.class);
        if (this.postAuction != null) {
            if (this.postAuction.selectedMeetupAddress != null) {
                selectPhoneNumberIntent.putExtra("selectedMeetupId", this.postAuction.selectedMeetupAddress.addressId);
            }
            if (this.postAuction.selectedMeetupPhoneNumber != null) {
                selectPhoneNumberIntent.putExtra("selectedPhoneNumber", this.postAuction.selectedMeetupPhoneNumber);
            }
            selectPhoneNumberIntent.putExtra("meetupAddresses", this.postAuction.availableMeetupAddresses);
            selectPhoneNumberIntent.putExtra("phoneNumbers", this.postAuction.availableMeetupPhoneNumbers);
        }

        this.startActivityForResult(selectPhoneNumberIntent, 161);
    }

    public void markPickup() {
        try {
            // The server's reply comes back to postAuctionHandler, which refreshes the list.
            GardetraRestClient.requestLocalPickup(this, this.postAuctionHandler, this.item.auctionId);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cancel request is sent only after the user confirms; no leaves everything unchanged.
     */
    public void cancelPickup() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(this.getString(R.string.cancel_pickup));
        dialog.setMessage(this.getString(R.string.cancel_pickup_confirmation));
        dialog.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which){
                try {
                    GardetraRestClient.cancelLocalPickup(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNeutralButton(this.getString(R.string.no), null);
        dialog.create().show();
    }

    public void markSent() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // A local-pickup handover in SellerInfoProvided is worded as delivered. Every other case,
        // including digital delivery, gets the mark-sent wording. The same server call is made
        // either way.
        if (this.postAuction != null
                && this.postAuction.state.equals(PostAuctionData.PostAuctionState.PostAuctionStateSellerInfoProvided)
                && this.postAuction.deliveryMethod.equals(PostAuctionData.DeliveryType.DeliveryTypeLocalPickup)) {
            dialog.setTitle(this.getString(R.string.post_auction_seller_mark_delivered));
            dialog.setMessage(this.getString(R.string.post_auction_seller_item_is_delivered));
        } else {
            dialog.setTitle(this.getString(R.string.mark_sent));
            dialog.setMessage(this.getString(R.string.notify_buyer_you_sent_item));
        }
        dialog.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    GardetraRestClient.markSent(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNeutralButton(this.getString(R.string.cancel), null);
        dialog.create().show();
    }

    public void showPerksWebview() {
        FragmentManager fragmentManager = PostAuctionItemActivity.this.getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // The fragment is created once and reused. Each call adds it again and pushes a back stack
        // entry, unless it is still shown.
        if (mWebViewFragment == null) {
            GardetraApplication gardetraApplication = GardetraApplication.getInstance();
            String url = gardetraApplication.getGardetraStringConstant("shipping_label.feature_benefits_url");
            mWebViewFragment = GenericWebViewFragment.newInstance(url);
        }
        // Running pending transactions first makes isAdded reflect earlier commits, so a quick
        // second tap does not add the fragment twice.
        fragmentManager.executePendingTransactions();
        if (mWebViewFragment.isAdded()) {
            return;
        }
        fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left,
                R.animator.slide_in_from_right, R.animator.slide_out_to_left);
        fragmentTransaction.add(R.id.root_view, mWebViewFragment, GenericWebViewFragment.TAG).addToBackStack(GenericWebViewFragment.TAG).commit();
    }

    public void markSentWithTracking() {
        // Known tracking leads to a confirmation dialog that quotes the confirmation number.
        // Without it, the user can either add tracking, which opens the editor and returns here
        // through request 171, or mark sent without tracking.
        if (this.trackingConfirmation != null && this.trackingCarrierName != null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(this.getString(R.string.confirmation));
            dialog.setMessage(String.format(this.getString(R.string.notify_winner_with_confirmation), this.trackingConfirmation));
            dialog.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // In SellerSent the item is already marked sent, so only tracking is
                        // added; in any other state markSent carries the tracking along.
                        if (postAuction.state == PostAuctionData.PostAuctionState.PostAuctionStateSellerSent) {
                            GardetraRestClient.addTracking(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId, PostAuctionItemActivity.this.trackingConfirmation, PostAuctionItemActivity.this.trackingCarrierValue);
                        } else {
                            GardetraRestClient.markSent(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId, PostAuctionItemActivity.this.trackingConfirmation, PostAuctionItemActivity.this.trackingCarrierValue);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.setNeutralButton(this.getString(R.string.no), null);
            dialog.create().show();
        } else {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(this.getString(R.string.notify_item_sent));
            dialog.setMessage(this.getString(R.string.post_auction_seller_no_tracking_prompt));
            dialog.setPositiveButton(this.getString(R.string.add_tracking), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PostAuctionItemActivity.this.addTrackingInfo();
                }
            });
            dialog.setNeutralButton(this.getString(R.string.no_tracking), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        GardetraRestClient.markSent(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            dialog.create().show();
        }
    }

    /**
     * The receipt is sent only after the user confirms; the reply refreshes the list through
     * postAuctionHandler.
     */
    public void markReceived() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(this.getString(R.string.mark_received));
        dialog.setMessage(this.getString(R.string.notify_seller_you_received_item));
        dialog.setPositiveButton(this.getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    GardetraRestClient.markReceived(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNeutralButton(this.getString(R.string.cancel), null);
        dialog.create().show();
    }

    /**
     * The reason id and comment come back as request 181 and are sent with requestRefund.
     */
    public void requestRefund() {
        Intent requestRefundIntent = new Intent(this, RequestRefundActivity.class);
        this.startActivityForResult(requestRefundIntent, 181);
    }

    public void cancelRefundRequest() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(this.getString(R.string.confirmation));
        dialog.setMessage(this.getString(R.string.cancel_request_for_refund));
        dialog.setPositiveButton(this.getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The event is tracked before the request, so it is counted even if the call
                // throws.
                GardetraUtils.trackEvent(PostAuctionItemActivity.this, "ui_action", "cancel_refund","", 0);
                try {
                    GardetraRestClient.cancelRefundRequest(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.setNeutralButton(this.getString(R.string.no), null);
        dialog.create().show();
    }


    /**
     * The dispute reason returns as request 182 and is sent with disputeRefundRequest.
     */
    public void disputeRefund() {
        Intent disputeIntent = new Intent(this, DisputeActivity.class);
        this.startActivityForResult(disputeIntent, 182);
    }

    /**
     * Both refund listeners make the same refund call; they differ only in the event label,
     * during_reverse or during_dispute.
     */
    DialogInterface.OnClickListener onClickRefundDuringReverse = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            GardetraUtils.trackEvent(PostAuctionItemActivity.this, "ui_action", "refund","during_reverse", 0);
            try {
                GardetraRestClient.refund(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    DialogInterface.OnClickListener onClickRefundDuringDispute = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            GardetraUtils.trackEvent(PostAuctionItemActivity.this, "ui_action", "refund", "during_dispute", 0);
            try {
               GardetraRestClient.refund(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Used in the refund-requested state; cancelDisputeAndRefundWinner is its counterpart in the
     * disputing state, with different wording.
     */
    public void refundWinner() {
        GardetraUtils.showConfirmationMessage(this,
                this.getString(R.string.refund_credits_confirmation),
                this.getString(R.string.refund),
                this.onClickRefundDuringReverse,null);
    }

    public void cancelDisputeAndRefundWinner() {
        GardetraUtils.showConfirmationMessage(this,
                this.getString(R.string.credits_will_be_returned_to_winner),
                this.getString(R.string.refund),
                this.onClickRefundDuringDispute,null);
    }

    public void leaveFeedback() {
        try {
            View clientList = inflateSafely("DialogLeaveFeedback", R.layout.dialog_leave_feedback, null);
            final RadioGroup feedbackRatingGroup = (RadioGroup) clientList.findViewById(R.id.radiogroup_rating);
            final EditText feedbackInput = (EditText) clientList.findViewById(R.id.et_feedback);

            // When negative feedback is not allowed, the negative option stays visible but is
            // disabled and relabelled.
            if (!this.postAuction.isAllowNegativeFeedback) {
                RadioButton negativeButton = (RadioButton) clientList.findViewById(R.id.button_negative);
                negativeButton.setText(getString(R.string.negative_feedback_not_allowed));
                negativeButton.setEnabled(false);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setInverseBackgroundForced(true);
            builder.setTitle(this.getString(R.string.leave_feedback));
            builder.setView(clientList);
            builder.setPositiveButton(this.getString(R.string.submit), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        PostAuctionItemActivity.this.hideKeyboard(feedbackInput);

                        final FeedbackData.FeedbackRating capturedRating;
                        // With no option checked, the error is shown and nothing is sent; an empty
                        // or whitespace-only comment is rejected the same way.
                        switch(feedbackRatingGroup.getCheckedRadioButtonId()) {
                            case R.id.button_positive:
                                capturedRating = FeedbackData.FeedbackRating.POSITIVE;
                                break;
                            case R.id.button_negative:
                                capturedRating = FeedbackData.FeedbackRating.NEGATIVE;
                                break;
                            case R.id.button_neutral:
                                capturedRating = FeedbackData.FeedbackRating.NEUTRAL;
                                break;
                            default:
                                GardetraUtils.showErrorMessage(PostAuctionItemActivity.this, PostAuctionItemActivity.this.getString(R.string.please_select_feedback_rating));
                                return;
                        }

                        final String capturedComment = feedbackInput.getText().toString().trim();
                        if (capturedComment.equals("")) {
                            GardetraUtils.showErrorMessage(PostAuctionItemActivity.this, PostAuctionItemActivity.this.getString(R.string.please_enter_feedback));
                            return;
                        }

                        // Whether the viewer is the seller is decided from the logins at submit
                        // time. It picks which side of postAuction the new feedback is stored on
                        // and which event label is tracked.
                        final boolean isViewerTheSeller = PostAuctionItemActivity.this.viewingUserProfile.login.equalsIgnoreCase(PostAuctionItemActivity.this.item.sellerLogin);
                        GardetraUtils.trackEvent(PostAuctionItemActivity.this, "ui_action", "feedback",
                                (isViewerTheSeller ? "left_by_seller" : "left_by_winner"), 0);
                        GardetraRestClient.postAuctionFeedback(PostAuctionItemActivity.this, new GardetraRestClient.DefaultResponseHandler() {
                            @Override
                            public void handleSuccess() {
                                // On success the feedback is built locally instead of being
                                // refetched. With isNeedFeedback now false, the rebuild drops the
                                // prompt and the button and shows the completion note, because the
                                // viewer's own side now has feedback.
                                FeedbackData feedback = new FeedbackData(new JSONObject());
                                feedback.createdAt = new Date();
                                feedback.rating = capturedRating;
                                feedback.comment = capturedComment;
                                feedback.isOwnComment = true;
                                if (isViewerTheSeller) {
                                    PostAuctionItemActivity.this.postAuction.sellerFeedback = feedback;
                                } else {
                                    PostAuctionItemActivity.this.postAuction.buyerFeedback = feedback;
                                }
                                PostAuctionItemActivity.this.postAuction.isNeedFeedback = false;
                                PostAuctionItemActivity.this.createViewModel();
                            }

                            @Override
                            public void handleFailure(String errorMessage) {
                                GardetraUtils.showErrorMessage(PostAuctionItemActivity.this, errorMessage);
                            }
                        }, PostAuctionItemActivity.this.item.auctionId, capturedRating, capturedComment);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(this.getString(R.string.cancel), null);

            final AlertDialog dialog = builder.create();
            // The keyboard is forced visible only once the comment field gains focus, so opening
            // the dialog alone does not raise it.
            feedbackInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadMoreMessages() {
        GardetraUtils.trackEvent(this, "ui_action", "message", "load_more", 0);
        Intent loadMoreIntent = new Intent(this, MessageItemActivity.class);
        // A positive conversation id opens that thread; otherwise the thread is looked up by
        // auction id. The result uses code 502, which onAfterActivityResult ignores.
        if (this.postAuction.conversationId > 0) {
            loadMoreIntent.putExtra("messageId", this.postAuction.conversationId);
        } else {
            loadMoreIntent.putExtra("auctionId", this.item.auctionId);
        }
        if (this.otherUserProfile != null) {
            loadMoreIntent.putExtra("otherUserId", this.otherUserProfile.userId);
        }
        this.startActivityForResult(loadMoreIntent, 502);
    }

    public void postMessage() {
        try {
            View postMessage = inflateSafely("DialogPostAuctionMessage", R.layout.dialog_edit, null);
            final EditText inputMessage = (EditText) postMessage.findViewById(R.id.et_input);
            inputMessage.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            inputMessage.setHint(this.getString(R.string.write_your_message));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The title and recipient come from otherUserProfile, so this dialog depends on the
            // profile loaded by profileHandler.
            builder.setTitle("To " + this.otherUserProfile.login);
            builder.setView(postMessage);
            builder.setPositiveButton(this.getString(R.string.send), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    PostAuctionItemActivity.this.hideKeyboard(inputMessage);
                    String message = inputMessage.getText().toString().trim();
                    if (message.length() > 0) {
                        try {
                            GardetraUtils.trackEvent(PostAuctionItemActivity.this, "ui_action", "message", "post_auction", 0);
                            // With no conversation yet (id 0), the message is addressed to the
                            // other user's id. Once a conversation exists, the user id is 0 and
                            // the conversation id is used instead.
                            if (PostAuctionItemActivity.this.postAuction.conversationId == 0 ) {
                                GardetraRestClient.sendUserMessage(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postMessageHandler, PostAuctionItemActivity.this.otherUserProfile.userId, message, PostAuctionItemActivity.this.item.auctionId, 0);
                            } else {
                                GardetraRestClient.sendUserMessage(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postMessageHandler, 0, message, PostAuctionItemActivity.this.item.auctionId, PostAuctionItemActivity.this.postAuction.conversationId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        GardetraUtils.showErrorMessage(PostAuctionItemActivity.this, PostAuctionItemActivity.this.getString(R.string.please_enter_message));
                    }

                }
            });
            builder.setNegativeButton(this.getString(R.string.cancel), null);
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh copy of the auction is fetched first; auctionHandler then opens the listing editor
     * with it.
     */
    public void relistAuction() {
        GardetraUtils.trackEvent(this, "ui_action", "relist", "", 0);
        try {
            GardetraRestClient.getAuction(this, auctionHandler, item.auctionId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    GardetraRestClient.AuctionResultHandler auctionHandler = new GardetraRestClient.AuctionResultHandler(){

        @Override
        public void handleStart() {
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            GardetraUtils.showQuickStatus(PostAuctionItemActivity.this, PostAuctionItemActivity.this.getString(R.string.retrieving_auction_data));
        }

        @Override
        public void handleFinish() {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public void handleFailure(String errorMessage) {
            GardetraUtils.showErrorMessage(PostAuctionItemActivity.this, errorMessage);
        }

        @Override
        public void handleSuccess(AuctionSearchData auction, String eventName) {
            if (auction != null) {
                PostAuctionItemActivity.this.item = auction;
                Intent relistAuction = new Intent(PostAuctionItemActivity.this, ListActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing ListActivity in the task,
                // closing the screens above it, instead of stacking a new one.
                relistAuction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                relistAuction.putExtra("new", true);
                relistAuction.putExtra("auction", PostAuctionItemActivity.this.item);
                PostAuctionItemActivity.this.startActivity(relistAuction);
            }
        }
    };

    /**
     * Shared by every post-auction request in this class: fetches, shipping, meetup, pickup, sent,
     * received, refund, dispute and cancel. Each success replaces postAuction and leads to a
     * rebuild.
     */
    GardetraRestClient.PostAuctionResultHandler postAuctionHandler = new GardetraRestClient.PostAuctionResultHandler(){

        @Override
        public void handleStart() {
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void handleFinish() {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public void handleSuccess(PostAuctionData postAuction) {
            if (postAuction != null) {
                PostAuctionItemActivity.this.postAuction = postAuction;

                // For a viewer who is neither party the data is stored but the list is not
                // rebuilt. Otherwise the counterpart's id is chosen: the bidder's id for a seller,
                // the seller's id for a winner.
                String viewingUserLogin = PostAuctionItemActivity.this.viewingUserProfile.login;
                if ( viewingUserLogin.equalsIgnoreCase(PostAuctionItemActivity.this.item.sellerLogin)
                        || viewingUserLogin.equalsIgnoreCase(PostAuctionItemActivity.this.item.bidderLogin) ) {
                    int otherUserId;
                    if (viewingUserLogin.equalsIgnoreCase(PostAuctionItemActivity.this.item.sellerLogin)) {
                        otherUserId = PostAuctionItemActivity.this.item.bidderId;
                    } else {
                        otherUserId = PostAuctionItemActivity.this.item.sellerId;
                    }

                    // A positive id means the rebuild waits for the profile; zero or less rebuilds
                    // now without it, leaving show_user unset.
                    if (otherUserId > 0) {
                        GardetraRestClient.getUserProfile(PostAuctionItemActivity.this, PostAuctionItemActivity.this.profileHandler, otherUserId);

                    } else {
                        PostAuctionItemActivity.this.createViewModel();
                    }
                }
            }
        }
    };

    /**
     * Only success is handled here; it stores the profile for avatars, the message title and
     * show_user, and then rebuilds.
     */
    GardetraRestClient.UserProfileResultHandler profileHandler = new GardetraRestClient.UserProfileResultHandler(){

        @Override
        public void handleSuccess(UserProfileData userProfile, String eventName) {
            PostAuctionItemActivity.this.otherUserProfile = userProfile;
            PostAuctionItemActivity.this.createViewModel();

        }

    };

    GardetraRestClient.MessageResultHandler postMessageHandler = new GardetraRestClient.MessageResultHandler(){

        @Override
        public void handleStart() {
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
            GardetraUtils.showQuickStatus(PostAuctionItemActivity.this, PostAuctionItemActivity.this.getString(R.string.sending_message));
        }

        @Override
        public void handleFinish() {
            if (progress != null) {
                progress.setVisibility(View.GONE);
            }
        }

        @Override
        public void handleFailure(String errorMessage) {
            GardetraUtils.showErrorMessage(PostAuctionItemActivity.this, errorMessage);
        }

        // The list is rebuilt at once from the current data, and again when the refetch reaches
        // postAuctionHandler, so the new message appears only after that second rebuild.
        @Override
        public void handleSuccess(MessageData message) {
            GardetraStatsManager.getInstance().addStatMessageSuccess();
            try {
                GardetraRestClient.getPostAuction(PostAuctionItemActivity.this, PostAuctionItemActivity.this.postAuctionHandler, PostAuctionItemActivity.this.item.auctionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            PostAuctionItemActivity.this.createViewModel();
        }
    };

    /**
     * Only failure is reported to the user; a success count is ignored.
     */
    GardetraRestClient.UnreadMsgHandler markActivitiesReadHandler = new GardetraRestClient.UnreadMsgHandler() {
        @Override
        public void handleFailure(RequestError requestError) {
            GardetraUtils.showErrorMessage(PostAuctionItemActivity.this, requestError.getMessage());
        }

        @Override
        public void handleSuccess(int i) {}
    };

}
