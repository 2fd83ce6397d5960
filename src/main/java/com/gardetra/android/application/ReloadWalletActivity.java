/*
 * Lists point bundles for purchase and hands the chosen one to PayActivity. All loading goes
 * through PaymentUtil, with this activity as its listener: each resume requests point purchase
 * info, and onLoadingPointPurchaseInfoComplete stores it and rebuilds tableviewModel. buyXNK
 * starts a chain in which cards load first, onLoadingCardsComplete then requests addresses, and
 * onLoadingAddressesComplete launches PayActivity with all loaded data serialized to JSON. The
 * activity's result handling can forward a successful payment result to the caller and close this
 * screen.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.ReloadWalletAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.stripe.SuggestedAmount;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReloadWalletActivity extends GardetraBaseActivity implements PaymentUtil.PaymentUtilListener {
    GardetraListView list;
    Dialog dialogCustomXNK;
    Button btnBuyCustomXNK;
    TextView tvCustomXNKSubtitle;
    TextView mGardetraPlusTv;
    BigInteger customXNK;

    /**
     * Null until the first point purchase info load completes; it is also serialized into the
     * PayActivity launch.
     */
    PointPurchaseInfo mPointPurchaseInfo;
    /**
     * mBuyXNK and mBuyCostCents are set by buyXNK and read by buyCreditsWithInfo only after the
     * card and address loads finish; a second buyXNK before then overwrites both.
     */
    BigInteger mBuyXNK;
    int mBuyCostCents;

    CardsInfo mCardsInfo;
    AddressesInfo mAddressesInfo;
    private Boolean mPromotePlus;

    private static final String TAG = ReloadWalletActivity.class.getSimpleName();

    /**
     * Row kinds for the list; createViewModel always emits the header, description and bonus rows
     * before any purchase options.
     */
    public enum TableCellViewType {
        VIEW_TYPE_PURCHASE_CREDIT_HEADER,
        VIEW_TYPE_PURCHASE_CREDIT_OPTION,
        VIEW_TYPE_PURCHASE_CREDIT_AMOUNT,
        VIEW_TYPE_PURCHASE_DESCRIPTION,
        VIEW_TYPE_PROPS_BONUS,
        VIEW_TYPE_PLUS_PROMO,
        VIEW_TYPE_PLUS_HOLD_NOTIFICATION
    }

    /**
     * One list row: type selects the row kind and model holds its string values, which is null for
     * the description and bonus rows.
     */
    public static class TableCellViewItem {
        public TableCellViewType type;
        public Map<String, String> model;
    }

    ReloadWalletAdapter adapter;
    public ArrayList<TableCellViewItem> tableviewModel;
    /**
     * Read from the launch extras; it chooses request code 147 instead of 402 for PayActivity and
     * is forwarded there as well.
     */
    private boolean mIsBuyingXNKOnBidding;
    /** Set by VerificationPaymentActivity: the purchase verifies a payment method. */
    private boolean mIsForVerification;
    private PaymentUtil mPaymentUtil;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflateSafely(TAG, R.layout.generic_list_layout, null);
        if (v != null) {
            drawer.addView(v, 0);
        } else {
            finish();
            return;
        }

        tableviewModel = new ArrayList<>();

        adapter = new ReloadWalletAdapter(this);

        list = (GardetraListView) findViewById(R.id.list);
        v = inflateSafely(TAG + ".list", R.layout.space_footer, null);
        if (v != null) {
            list.addFooterView(v, null, false);
        }

        list.setAdapter(adapter);
        list.requestFocus();

        mPointPurchaseInfo = null;
        customXNK = BigInteger.valueOf(-1);

        mPaymentUtil = new PaymentUtil();
        // The listener is registered before any load starts, so every PaymentUtil callback reaches
        // this activity.
        mPaymentUtil.setListener(this);

        // Without extras both flags stay false, so a purchase uses request code 402 and is not
        // treated as a verification.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mIsBuyingXNKOnBidding = extras.getBoolean("KEY_IS_BUYING_CREDITS_ON_BIDDING", false);
            mIsForVerification = extras.getBoolean("KEY_IS_FOR_VERIFICATION_INTENT", false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        downloadXNKRates();
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful purchase of the bidding flow (147) or of a verification (402) passes its
        // result back and closes this screen; other 402 results end in the confirmation screen.
        if ((requestCode == 147 || mIsForVerification) && resultCode == Activity.RESULT_OK) {
            // Any other combination, such as a cancelled payment, leaves this screen open so
            // another amount can be chosen.
            setActivityResult(Activity.RESULT_OK, data);
            finish();
        }
    }


    /**
     * The dialog shown here is closed by onLoadingPointPurchaseInfoComplete, onLoadingFailure,
     * onLoadingFinish or onStop.
     */
    private void downloadXNKRates() {
        showProgressDialog(getResources().getString(R.string.generic_loading));
        mPaymentUtil.loadPointPurchaseInfo();
    }


    /**
     * With four suggested amounts the list holds the three fixed rows followed by four options
     * tagged top, middle, middle and bottom; with no info only the three fixed rows appear.
     */
    public void createViewModel() {
        ArrayList<TableCellViewItem> newtableviewModel = new ArrayList<>();

        TableCellViewItem model = new TableCellViewItem();

        TableCellViewItem VIEW_TYPE_PURCHASE_CREDIT_HEADER = new TableCellViewItem();
        VIEW_TYPE_PURCHASE_CREDIT_HEADER.model = new HashMap<>();
        VIEW_TYPE_PURCHASE_CREDIT_HEADER.type = TableCellViewType.VIEW_TYPE_PURCHASE_CREDIT_HEADER;
        VIEW_TYPE_PURCHASE_CREDIT_HEADER.model.put("title", "Reload Points");
        newtableviewModel.add(VIEW_TYPE_PURCHASE_CREDIT_HEADER);

        TableCellViewItem VIEW_TYPE_PURCHASE_DESCRIPTION = new TableCellViewItem();
        // No model map is created for this row or the bonus row, so code reading a row's model
        // must allow for null.
        VIEW_TYPE_PURCHASE_DESCRIPTION.type = TableCellViewType.VIEW_TYPE_PURCHASE_DESCRIPTION;
        newtableviewModel.add(VIEW_TYPE_PURCHASE_DESCRIPTION);


        TableCellViewItem VIEW_TYPE_PROPS_BONUS = new TableCellViewItem();
        VIEW_TYPE_PROPS_BONUS.type = TableCellViewType.VIEW_TYPE_PROPS_BONUS;
        newtableviewModel.add(VIEW_TYPE_PROPS_BONUS);

        if (mPointPurchaseInfo != null && mPointPurchaseInfo.getSuggestedAmounts() != null) {
            int size = mPointPurchaseInfo.getSuggestedAmounts().length;
            for (int i = 0; i < size; i++) {
                SuggestedAmount amount = mPointPurchaseInfo.getSuggestedAmounts()[i];
                TableCellViewItem VIEW_TYPE_PURCHASE_CREDIT_OPTION = new TableCellViewItem();
                VIEW_TYPE_PURCHASE_CREDIT_OPTION.type = TableCellViewType.VIEW_TYPE_PURCHASE_CREDIT_OPTION;
                VIEW_TYPE_PURCHASE_CREDIT_OPTION.model = new HashMap<>();
                // Each option stores its points under "xnk", its price in cents under "cents" and
                // an empty "desc".
                VIEW_TYPE_PURCHASE_CREDIT_OPTION.model.put("xnk", amount.getPoints().getXNKString());
                VIEW_TYPE_PURCHASE_CREDIT_OPTION.model.put("cents", amount.getAmount().getFractionalInt() + "");
                VIEW_TYPE_PURCHASE_CREDIT_OPTION.model.put("desc", "");

                if (size == 1)
                    VIEW_TYPE_PURCHASE_CREDIT_OPTION.model.put("list", "only_row");
                else if (i == 0)
                    VIEW_TYPE_PURCHASE_CREDIT_OPTION.model.put("list", "top");
                else
                if (i == (size - 1))
                    VIEW_TYPE_PURCHASE_CREDIT_OPTION.model.put("list", "bottom");

                else
                    VIEW_TYPE_PURCHASE_CREDIT_OPTION.model.put("list", "middle");
                newtableviewModel.add(VIEW_TYPE_PURCHASE_CREDIT_OPTION);
            }
        }

        tableviewModel = newtableviewModel;

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Posting defers the check until the list has handled the data change; the runnable
            // reads tableviewModel when it runs, so it sees whatever list is current then.
            list.post(new Runnable() {
                @Override
                public void run() {
                    int last = tableviewModel.size();
                    if (last > 0 && tableviewModel.get(last - 1).type == TableCellViewType.VIEW_TYPE_PURCHASE_CREDIT_AMOUNT) {

                        list.smoothScrollToPosition(last - 1);
                    }
                }
            });
        }
    }

    /**
     * mGardetraPlusTv must be assigned before this is called, since it is used without a null
     * check.
     */
    private void buildPlusPlanTextView(String plusPromoText) {
        SpannableString spannableString = getPlusSpannableString(plusPromoText);
        mGardetraPlusTv.setText(spannableString);
        mGardetraPlusTv.setTextColor(getResources().getColor(R.color.light_green));
    }

    public void changeCustomCreditAmount(String xnkText) {
    }

    /**
     * Forwards the full text to changeCustomCreditAmount after each edit.
     */
    TextWatcher creditAmountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            changeCustomCreditAmount(editable.toString());
        }
    };

    View.OnClickListener onClickBuyCustomCredits = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }

    };

    public void buyCustomCreditsDialog() {
    }

    /**
     * Step one of the purchase chain: the values are stored for buyCreditsWithInfo, then cards are
     * requested. The dialog stays up across the card and address loads and is closed in
     * onLoadingAddressesComplete or onLoadingFailure.
     */
    public void buyXNK(BigInteger amount, int costCents) {
        mBuyXNK = amount;
        mBuyCostCents = costCents;
        mPaymentUtil.loadCards(null);
        showProgressDialog(getResources().getString(R.string.generic_loading));
    }

    @Override
    public void onLoadingFinish() {
        dismissProgressDialog();
    }

    @Override
    public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo info) {
        dismissProgressDialog();
        mPointPurchaseInfo = info;
        createViewModel();
    }

    @Override
    public void onLoadingCardsComplete(CardsInfo cardsInfo) {
        // Step two: with the cards stored, addresses are requested next.
        mCardsInfo = cardsInfo;
        mPaymentUtil.loadAddresses(null);
    }

    @Override
    public void onLoadingAddressesComplete(AddressesInfo addressesInfo) {
        // Last step: both lookups are stored, so the payment screen can be started.
        mAddressesInfo = addressesInfo;
        dismissProgressDialog();
        buyCreditsWithInfo();
    }

    @Override
    public void onLoadingFailure(RequestError error) {
        dismissProgressDialog();
        GardetraUtils.showTitledMessage(this, error.getTitle(), error.getMessage());
    }

    @Override
    public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) {

    }

    @Override
    public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) {

    }

    @Override
    public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo) {

    }

    @Override
    public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo) {

    }

    @Override
    public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) {

    }

    /**
     * mBuyXNK must be non-null here because toString is called on it. The 147 or 402 request code
     * chosen here is what onAfterActivityResult checks when PayActivity returns.
     */
    public void buyCreditsWithInfo() {
        Intent payIntent = new Intent(this, PayActivity.class);
        payIntent.putExtra("KEY_CREDIT_AMOUNT_INTENT", mBuyXNK.toString());
        payIntent.putExtra("KEY_COST_CENTS_INTENT", mBuyCostCents);
        payIntent.putExtra("KEY_XNK_BUY_INTENT", GardetraUtils.getJsonFromObject(mPointPurchaseInfo));
        payIntent.putExtra("KEY_CARDS_INFO_INTENT", GardetraUtils.getJsonFromObject(mCardsInfo));
        payIntent.putExtra("KEY_ADDRESSES_INFO_INTENT", GardetraUtils.getJsonFromObject(mAddressesInfo));
        // The current subscription from the GardetraPlusManager singleton is passed along as JSON
        // with the other loaded data.
        payIntent.putExtra("KEY_SUBSCRIPTION", GardetraUtils.getJsonFromObject(GardetraPlusManager.getInstance().getSubscription()));
        payIntent.putExtra("KEY_IS_BUYING_CREDITS_ON_BIDDING", mIsBuyingXNKOnBidding);
        payIntent.putExtra("KEY_IS_FOR_VERIFICATION_INTENT", mIsForVerification);
        startActivityForResult(payIntent, mIsBuyingXNKOnBidding ? 147 : 402);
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
