/*
 * Shows the credit purchase screen. Each resume asks PaymentUtil to load credit-buy info, and when
 * it arrives createViewModel rebuilds a list of typed rows for PurchaseCreditsAdapter: an optional
 * Plus past-due notice, a header, a description, an optional Plus promo, one row per package and a
 * custom-amount row. A purchase goes through buyCredits, which stores the amount and price, then
 * loads cards, then addresses, and finally starts a payment activity picked by processor type. The
 * custom-amount dialog checks typed values against the loaded minimum and maximum and prices them
 * from the rate. When launched for bidding, an OK result from the payment screen is passed back to
 * the caller and this activity finishes.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.PurchaseCreditsAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.GardetraCreditRate;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The PaymentUtilListener callbacks drive the asynchronous steps, so the order of work here
 * follows the order in which PaymentUtil reports completion.
 */
public class PurchaseCreditsActivity extends GardetraBaseActivity implements PaymentUtil.PaymentUtilListener {
    private static final String TAG = PurchaseCreditsActivity.class.getSimpleName();

    /**
     * Tags each row in tableviewModel; the custom-amount row must be last for the scroll-to-bottom
     * check in createViewModel to fire.
     */
    public enum TableCellViewType {
        VIEW_TYPE_PURCHASE_CREDIT_HEADER,
        VIEW_TYPE_PURCHASE_CREDIT_OPTION,
        VIEW_TYPE_PURCHASE_CREDIT_AMOUNT,
        VIEW_TYPE_PURCHASE_DESCRIPTION,
        VIEW_TYPE_PLUS_PROMO,
        VIEW_TYPE_PLUS_HOLD_NOTIFICATION
    }

    /**
     * Stays null until onLoadingCreditBuyInfoComplete runs; while null, createViewModel leaves out
     * the promo, package and custom rows, and changeCustomCreditAmount returns early.
     */
    CreditBuyInfo mCreditBuyInfo;
    /**
     * Written by buyCredits and read only later in buyCreditsWithInfo, after the card and address
     * loads finish, so they carry the chosen purchase across the asynchronous chain.
     */
    int mBuyCredits, mBuyCostCents;
    /**
     * Filled by the card and address loads and serialized into the intent only on the vesta path.
     */
    AddressesInfo mAddressesInfo;
    CardsInfo mCardsInfo;
    /**
     * Starts at -1, is reset to 0 when the dialog opens, and is updated only when the typed text
     * parses as an int; unparseable text leaves the previous value.
     */
    int customCredits;
    PurchaseCreditsAdapter adapter;
    public ArrayList<TableCellViewItem> tableviewModel;
    GardetraListView list;

    /**
     * These three are assigned in buyCustomCreditsDialog, and changeCustomCreditAmount uses them
     * without null checks, so it depends on the watcher being attached only there.
     */
    Dialog dialogCustomCredits;
    TextView tvCustomCreditsSubtitle;
    Button btnBuyCustomCredits;

    private PaymentUtil mPaymentUtil;
    /**
     * Read from the launch extras; when true it hides the Plus promo, selects request code 147 and
     * is forwarded to the vesta payment screen.
     */
    private boolean mIsBuyingCreditOnBidding;

    /** Gardetra Plus **/
    TextView mGardetraPlusTv;
    private Boolean mPromotePlus;


    /*****************************
     *          APP STATE        *
     *****************************/

    /**
     * When the activity is first created
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // inflate the view
        View view = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (view == null) {
            finish();
            return;
        }
        drawer.addView(view, 0);
        // initialize
        tableviewModel = new ArrayList<TableCellViewItem>();
        adapter = new PurchaseCreditsAdapter(this);
        // grab the gardetra list
        list = ((GardetraListView)findViewById(R.id.list));
        // add a spacer footer
        View footerView = inflateSafely(TAG + ".list", R.layout.space_footer, null);
        // only add the footer view if it was successfully inflated.
        if (footerView != null) {
            list.addFooterView(footerView, null, false);
        }
        list.setAdapter(adapter);
        list.requestFocus();

        mCreditBuyInfo = null;
        // -1 marks that no custom amount has been entered yet.
        customCredits = -1;

        mPaymentUtil = new PaymentUtil();
        mPaymentUtil.setListener(this);

        // With no extras the flag keeps its default of false, i.e. a regular purchase.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsBuyingCreditOnBidding = extras.getBoolean("KEY_IS_BUYING_CREDITS_ON_BIDDING", false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * On resume
     */
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so rates and packages are fetched again whenever the screen
        // returns, for example after a payment screen closes.
        downloadCreditRates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dismisses any loading dialog so it is not left open after the activity stops.
        dismissProgressDialog();
    }

    /**
     * On destroy
     */
    protected void onDestroy() {
        super.onDestroy();
    }


    /*****************************
     *          NETWORK          *
     *****************************/

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        // 147: buying credits while bidding
        if (requestCode == 147 &&
                resultCode == Activity.RESULT_OK) {
            // Only the bidding request code with RESULT_OK is forwarded; results for code 402 are
            // not acted on here.
            setActivityResult(Activity.RESULT_OK, data);
            finish();

        }
    }

    /**
     * Download the credit rates
     */
    private void downloadCreditRates() {
        // The progress dialog is closed by onLoadingCreditBuyInfoComplete, onLoadingFinish or
        // onLoadingFailure.
        showProgressDialog(getResources().getString(R.string.generic_loading));
        mPaymentUtil.loadCreditBuyInfo();
    }


    /*****************************
     *      VIEW MODEL & DATA    *
     *****************************/

    /**
     * Create the view model
     */
    public void createViewModel() {
        ArrayList<TableCellViewItem> newtableViewModel = new ArrayList<TableCellViewItem>();

        TableCellViewItem item = new TableCellViewItem();
        // The past-due notice needs an active subscription in past-due state and a known purchase
        // rate; without the rate no row is added.
        if (GardetraPlusManager.getInstance().isSubscribed() && GardetraPlusManager.getInstance().isPastDue()) {
            Float purchaseRate = GardetraPlusManager.getInstance().getLatestPlusRate("PURCHASE_PLUS_RATE");
           //if user is in past due mode, add the past due tableview cell
            if (purchaseRate != null) {
                item = new TableCellViewItem();
                item.model = new HashMap<String, String>();
                item.type = TableCellViewType.VIEW_TYPE_PLUS_HOLD_NOTIFICATION;
                //convert rate float to percentage
                String purchaseRatePercentage = ((int) (purchaseRate * 100)) + "%";
                item.model.put("purchase_rate", purchaseRatePercentage);
                newtableViewModel.add(item);
            }
        }

        // header view
        item = new TableCellViewItem();
        item.model = new HashMap<String, String>();
        item.type = TableCellViewType.VIEW_TYPE_PURCHASE_CREDIT_HEADER;
        // The header title switches between store-credit wording and credit wording depending on
        // the app's ink setting.
        if (gardetraApp.isInkEnabled()) {
            item.model.put("title", getString(R.string.reload_store_credit));
        }
        else {
            item.model.put("title", getString(R.string.buy_credits));
        }
        newtableViewModel.add(item);

        // description view
        item = new TableCellViewItem();
        // The description row gets no model map, so its model stays null.
        item.type = TableCellViewType.VIEW_TYPE_PURCHASE_DESCRIPTION;
        newtableViewModel.add(item);

        // Gardetra Plus promo cell, added only if the customer has not yet subscribed
        // and the promotion is turned on
        // and the info for buying credits has loaded.
        if (mCreditBuyInfo != null &&
                (mCreditBuyInfo.getPromotePlus() == null || mCreditBuyInfo.getPromotePlus() == Boolean.TRUE) &&
                !GardetraPlusManager.getInstance().isSubscribed() &&
                !mIsBuyingCreditOnBidding) {
            item = new TableCellViewItem();
            item.type = TableCellViewType.VIEW_TYPE_PLUS_PROMO;
            newtableViewModel.add(item);
        }

        // billing options
        if (mCreditBuyInfo != null && mCreditBuyInfo.packages != null) {
            int packages_count = mCreditBuyInfo.packages.length;
            int packages_index = 0;
            for (GardetraCreditRate package_info : mCreditBuyInfo.packages) {
                item = new TableCellViewItem();
                item.type = TableCellViewType.VIEW_TYPE_PURCHASE_CREDIT_OPTION;
                item.model = new HashMap<String, String>();
                // Numbers are stored as strings because the row model is a Map of String to
                // String.
                item.model.put("credits", "" + package_info.credits);
                item.model.put("cents", "" + package_info.costInCents);
                item.model.put("desc", package_info.desc);

                // The position tag lets each row be drawn as part of a group: three packages give
                // top, middle and bottom, two give top and bottom, and one gives only_row.
                if (packages_count == 1) {
                    item.model.put("list", "only_row");
                }
                else if (packages_index == 0) {
                    item.model.put("list", "top");
                }
                else if (packages_index == packages_count-1) {
                    item.model.put("list", "bottom");
                }
                else {
                    item.model.put("list", "middle");
                }

                packages_index++;
                newtableViewModel.add(item);
            }

            // custom credits option
            item = new TableCellViewItem();
            item.type = TableCellViewType.VIEW_TYPE_PURCHASE_CREDIT_AMOUNT;
            item.model = new HashMap<String, String>();
            // The minimum is passed through for display in the custom-amount row.
            item.model.put("minCustomCredits", ""+mCreditBuyInfo.minCustomCredits);
            newtableViewModel.add(item);
        }

        // The new list replaces the old one in a single assignment before the notify, so the
        // adapter never sees a partly built list.
        tableviewModel = newtableViewModel;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Posting delays the scroll until after the list has handled the data change; it
            // scrolls only when the last row is the custom-amount row.
            list.post(new Runnable() {
                @Override
                public void run() {
                    int lastPos = tableviewModel.size() - 1;
                    if (lastPos >= 0 && tableviewModel.get(lastPos).type == TableCellViewType.VIEW_TYPE_PURCHASE_CREDIT_AMOUNT) {
                        list.smoothScrollToPosition(lastPos);
                    }
                }
            });
        }
    }

    /**
     * Triggered when a keystroke is made to the EditText
     */
    TextWatcher creditAmountWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
        }

        public void afterTextChanged(Editable editable)
        {
           // Every edit sends the full current text to changeCustomCreditAmount.
           changeCustomCreditAmount(editable.toString());
        }
    };


    /**
     * Triggered when a keystroke is made to EditText
     */
    public void changeCustomCreditAmount(String chars){
        // Empty or non-numeric text, or a number too large for an int, throws
        // NumberFormatException, which is caught below, so the dialog views stay as they were.
        try {
            customCredits = Integer.parseInt(chars);
            if (mCreditBuyInfo == null) {
                return;
            }
            // Below the minimum, the buy button is hidden and its listener removed, so it cannot
            // start a purchase; the Plus line is blanked.
            if (customCredits < mCreditBuyInfo.minCustomCredits){
                tvCustomCreditsSubtitle.setText(getResources().getString(R.string.minimum)+" "+
                        GardetraUtils.intToCommasSeparatedCurrencyString(mCreditBuyInfo.minCustomCredits)+
                        " "+getResources().getString(R.string.credits));
                btnBuyCustomCredits.setVisibility(View.INVISIBLE);
                btnBuyCustomCredits.setOnClickListener(null);
                tvCustomCreditsSubtitle.setVisibility(View.VISIBLE);
                if (mGardetraPlusTv != null){
                    buildPlusPlanTextView("  ");
                }
                return;
            }

            // The maximum is handled the same way as the minimum, with the maximum shown in the
            // subtitle.
            if (customCredits > mCreditBuyInfo.maxCustomCredits){
                tvCustomCreditsSubtitle.setText(getResources().getString(R.string.maximum)+" "+
                        GardetraUtils.intToCommasSeparatedCurrencyString(mCreditBuyInfo.maxCustomCredits)+
                        " "+getResources().getString(R.string.credits));
                btnBuyCustomCredits.setVisibility(View.INVISIBLE);
                btnBuyCustomCredits.setOnClickListener(null);
                tvCustomCreditsSubtitle.setVisibility(View.VISIBLE);
                if (mGardetraPlusTv != null){
                    buildPlusPlanTextView("  ");
                }

                return;
            }
            tvCustomCreditsSubtitle.setVisibility(View.INVISIBLE);
            // The price is rounded up to whole cents; for example 10 credits at rate 3 gives
            // 3.333… × 100 = 333.33, ceil 334, so 3.34, and 250 credits at rate 100 gives 2.50.
            double creditsPrice = Math.ceil(((double)customCredits/(double)mCreditBuyInfo.getRate())*100.00) / 100.00;
            String buyButtonText = getResources().getString(R.string.credits_buy_for)+String.format("%.2f", creditsPrice);

            btnBuyCustomCredits.setText(buyButtonText);
            btnBuyCustomCredits.setVisibility(View.VISIBLE);
            btnBuyCustomCredits.setOnClickListener(onClickBuyCustomCredits);

            if (mGardetraPlusTv != null){
                // The bonus comes from the subscription's current plan for the typed amount at the
                // purchase rate and is shown in the Plus text line.
                Integer plusBonus = GardetraPlusManager.getInstance().getSubscription().getCurrentPlan().getBonusAmount(customCredits, "PURCHASE_PLUS_RATE");
                buildPlusPlanTextView("  "+GardetraUtils.intToCommasSeparatedCurrencyString(
                        plusBonus)+" "+
                                getResources().getString(R.string.bonus_credits));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Triggered when click on custom credits button
     */
    View.OnClickListener onClickBuyCustomCredits = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Cents are computed with the same ceil formula as the displayed price, so 10 credits
            // at rate 3 charge 334 cents, matching "3.34".
            buyCredits(customCredits, (int) Math.ceil(((double)customCredits / (double)mCreditBuyInfo.getRate()) * 100));
            dialogCustomCredits.dismiss();
        }
    };

    /**
     * Needs mGardetraPlusTv set; callers check it or set it just before.
     */
    private void buildPlusPlanTextView(String s) {
        // Styles the text through getPlusSpannableString and colors it light green.
        SpannableString spanString = getPlusSpannableString(s);
        mGardetraPlusTv.setText(spanString);
        mGardetraPlusTv.setTextColor(this.getResources().getColor(R.color.light_green));
    }

    public void buyCustomCreditsDialog(){
        dialogCustomCredits = new Dialog(this);
        // Resets the amount so that a value from an earlier dialog is not carried over before
        // anything is typed.
        customCredits = 0;

        View dialogLayoutView = inflateSafely("DialogBuyCustomCredit", R.layout.dialog_edit_button, null);
        dialogCustomCredits.setContentView(dialogLayoutView);
        dialogCustomCredits.setCanceledOnTouchOutside(true);
        dialogCustomCredits.setTitle(getResources().getString(R.string.credits_to_buy));

        mGardetraPlusTv = (TextView) dialogCustomCredits.findViewById(R.id.gardetra_plus_text);
        // The Plus line is shown only when a purchase rate is known; otherwise it is hidden.
        if (GardetraPlusManager.getInstance().getLatestPlusRate("PURCHASE_PLUS_RATE") != null) {
            buildPlusPlanTextView("  ");
        } else {
            mGardetraPlusTv.setVisibility(View.GONE);
        }

        tvCustomCreditsSubtitle = (TextView)dialogCustomCredits.findViewById(R.id.cell_subtitle);
        RelativeLayout rlContentInsideDialogBuyCustomCredit = (RelativeLayout)dialogCustomCredits.findViewById(R.id.content_view);
        EditText etNumberCredits = (EditText) dialogCustomCredits.findViewById(R.id.cell_edit);
        btnBuyCustomCredits = (Button)dialogCustomCredits.findViewById(R.id.cell_button);

        etNumberCredits.setText("");
        etNumberCredits.setInputType(InputType.TYPE_CLASS_NUMBER);
        etNumberCredits.addTextChangedListener(creditAmountWatcher);
        // The soft keyboard is forced visible once the amount field gains focus.
        etNumberCredits.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    dialogCustomCredits.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // Reads mCreditBuyInfo without a null check, so the dialog must be opened only after the
        // credit info has loaded.
        tvCustomCreditsSubtitle.setText(getResources().getString(R.string.minimum)+" "+
                GardetraUtils.intToCommasSeparatedCurrencyString(mCreditBuyInfo.minCustomCredits)+" "+
                getResources().getString(R.string.credits));
        btnBuyCustomCredits.setVisibility(View.INVISIBLE);

        //fix the padding of the enter credit amount section
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources()
                .getDimension(R.dimen.list_cell_padding), getResources().getDisplayMetrics());
        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f,
                getResources().getDisplayMetrics());

        rlContentInsideDialogBuyCustomCredit.setPadding(padding, padding, padding, paddingBottom);

        dialogCustomCredits.show();
    }

    /*****************************
     *          ACTIONS          *
     *****************************/

    /**
     * Open the gardetra credit buy faq in a web view.
     */
    public void openFAQ() {
        // If the constant is not configured, nothing opens.
        String url = gardetraApp.getGardetraStringConstant("credits.faq_url");
        if (url != null) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Buy credits
     */
    public void buyCredits(int numberCredits, int priceCents) {
        mBuyCredits = numberCredits;
        mBuyCostCents = priceCents;

        // Starts the chain: cards, then addresses in onLoadingCardsComplete, then
        // buyCreditsWithInfo in onLoadingAddressesComplete.
        mPaymentUtil.loadCards(null);
        showProgressDialog(getResources().getString(R.string.generic_loading));
    }

    @Override
    public void onLoadingFinish() {
        dismissProgressDialog();
    }

    @Override
    public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) {
        dismissProgressDialog();
        // Stores the info before rebuilding, because createViewModel reads it to decide which rows
        // to add.
        mCreditBuyInfo = creditBuyInfo;
        createViewModel();
    }

    @Override
    public void onLoadingCardsComplete(CardsInfo cardsInfo) {
        mCardsInfo = cardsInfo;
        // The address load runs only after the cards have arrived, which keeps the chain in order.
        mPaymentUtil.loadAddresses(null);
    }

    @Override
    public void onLoadingAddressesComplete(AddressesInfo addressesInfo) {
        mAddressesInfo = addressesInfo;

        // Both card and address data are now stored, so the payment screen can be launched.
        dismissProgressDialog();
        buyCreditsWithInfo();
    }

    /**
     * These callbacks serve other payment flows and do nothing on this screen.
     */
    @Override
    public void onLoadingPlusCardsComplete(CardsInfo creditCards) {
        // nothing here
    }

    @Override
    public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo) {
        // nothing here
    }

    @Override
    public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) {
        // nothing here
    }

    @Override
    public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo) {
        // nothing here
    }

    @Override
    public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo) {
        // nothing here
    }

    @Override
    public void onLoadingFailure(RequestError requestError) {
        // Failure at any step of the chain dismisses the progress dialog and shows the error's
        // title and message.
        dismissProgressDialog();
        GardetraUtils.showTitledMessage(this, requestError.getTitle(), requestError.getMessage());
    }

    public void buyCreditsWithInfo() {
        Intent intent = null;

        // "vesta" sends the buy, card, address and subscription data as JSON, while "stripe" sends
        // the amounts and rate fields; the request code is 147 when bidding, otherwise 402.
        switch (mCreditBuyInfo.getProcessorType()) {
            case "vesta":
                intent = new Intent(this, PayActivity.class);
                intent.putExtra("KEY_CREDIT_AMOUNT_INTENT", mBuyCredits);
                intent.putExtra("KEY_COST_CENTS_INTENT", mBuyCostCents);
                intent.putExtra("KEY_CREDIT_BUY_INTENT", GardetraUtils.getJsonFromObject(mCreditBuyInfo));
                intent.putExtra("KEY_CARDS_INFO_INTENT", GardetraUtils.getJsonFromObject(mCardsInfo));
                intent.putExtra("KEY_ADDRESSES_INFO_INTENT", GardetraUtils.getJsonFromObject(mAddressesInfo));
                intent.putExtra("KEY_SUBSCRIPTION", GardetraUtils.getJsonFromObject(GardetraPlusManager.getInstance().getSubscription()));
                intent.putExtra("KEY_IS_BUYING_CREDITS_ON_BIDDING", mIsBuyingCreditOnBidding);
                break;
            case "stripe":
                intent = new Intent(this, PayForCreditsActivity.class);
                intent.putExtra("credits", mBuyCredits);
                intent.putExtra("cents", mBuyCostCents);
                intent.putExtra("rateTime", mCreditBuyInfo.getRateTime());
                intent.putExtra("rateHash", mCreditBuyInfo.getRateHash());
                intent.putExtra("rate", mCreditBuyInfo.getRate());
                intent.putExtra("KEY_SUBSCRIPTION", GardetraUtils.getJsonFromObject(GardetraPlusManager.getInstance().getSubscription()));
                break;
        }

        // 147: buying credits while bidding, 402: regular credit purchase
        startActivityForResult(intent, mIsBuyingCreditOnBidding ?
                147 :
                402);
    }


    /*****************************
     *      NESTED TYPES         *
     *****************************/

    public static class TableCellViewItem {
        /**
         * model is null for description and promo rows; adapters must check it before reading.
         */
        public TableCellViewType type;
        public Map<String,String> model;
    }
}
