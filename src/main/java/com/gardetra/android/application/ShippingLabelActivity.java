/*
 * Runs the shipping label flow inside one container, stacking fragments for address entry, parcel
 * selection, rate selection, payment type selection, saved addresses and help pages, each added to
 * the back stack under the same string it uses as its fragment tag. onCreate puts the address
 * fragment at the bottom of that stack. Payment is a chain of PaymentUtil callbacks:
 * showVestaActivity stores the parcel and loads cards, the card callback loads addresses, and the
 * address callback starts PayActivity with request code 144. onAfterActivityResult then either
 * finishes with RESULT_OK or, on a shipment error, pops back to the bottom entry.
 */
package com.gardetra.android.application;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.fragment.AddressesFragment;
import com.gardetra.android.fragment.GenericWebViewFragment;
import com.gardetra.android.fragment.ParcelSelectionFragment;
import com.gardetra.android.fragment.PayFragment;
import com.gardetra.android.fragment.RateSelectionFragment;
import com.gardetra.android.fragment.ShippingAddressFragment;
import com.gardetra.android.fragment.ShippingLabelAddressFragment;
import com.gardetra.android.fragment.ShippingLabelPaymentSelectionFragment;
import com.gardetra.android.manager.GardetraPlusManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.shippinglabel.ParcelInfo;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;

public class ShippingLabelActivity extends GardetraBaseActivity implements AddressesFragment.AddressHandlerActivity, PaymentUtil.PaymentUtilListener {

    public final static String TAG = ShippingLabelActivity.class.getSimpleName();

    /**
     * Keys accepted by showWebViewFragment; each one selects one of the three help URLs read in
     * onCreate.
     */
    public static final String SHAPE_TYPES_WEBVIEW= "shape_types";
    public static final String MEDIA_MAIL_WEBVIEW= "media_mail";
    public static final String ODD_SHAPES_WEBVIEW= "odd_shapes";

    /**
     * Extra read from PayActivity's result data to name the error to handle; only SHIPMENT_ERROR
     * has handling.
     */
    public final static String KEY_HANDLE_SHIPPING_LABEL_ERROR_INTENT = "KEY_HANDLE_SHIPPING_LABEL_ERROR_INTENT";
    /**
     * Read as an int from the launching intent and passed on to ParcelSelectionFragment;
     * Bundle.getInt gives 0 when the key is absent.
     */
    public final static String KEY_AUCTION_ID_INTENT = "KEY_AUCTION_ID_INTENT";

    public final static String SHIPMENT_ERROR = "SHIPMENT_ERROR";

    /**
     * The three help fragments are created on first request and the same instance is reused on
     * later requests.
     */
    private GenericWebViewFragment mMediaMailWebViewFragment;
    private GenericWebViewFragment mOddShapesWebViewFragment;
    private GenericWebViewFragment mShapeTypesWebViewFragment;
    private ShippingLabelAddressFragment mShippingLabelAddressFragment;
    private PaymentUtil mPaymentUtil;

    /**
     * Built in onCreate only to load the help URLs; this class never adds it to a layout.
     */
    private WebView mWebView;

    private String mShapeTypesHelpLink;
    private String mMediaMailHelpLink;
    private String mOddShapesHelpLink;

    private int mAuctionId;
    /**
     * mCardsInfo is set by the card callback and mParcelInfo by showVestaActivity; both are
     * serialized into the PayActivity intent.
     */
    private CardsInfo mCardsInfo;
    private ParcelInfo mParcelInfo;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final View parentLayout = inflateSafely(TAG, R.layout.activity_blank, null);

        // inflateSafely yields null on failure, and the activity closes instead of showing an
        // empty screen.
        if (parentLayout == null) {
            // Abort (inflation failed)
            finish();
            return;
        }
        Bundle extras  = getIntent().getExtras();
        if(extras != null) {
            mAuctionId = extras.getInt(KEY_AUCTION_ID_INTENT);
        }
        // drawer comes from the base activity; index 0 makes the inflated layout its first child.
        drawer.addView(parentLayout, 0);
        mShippingLabelAddressFragment = ShippingLabelAddressFragment.newInstance(extras);
        // Being added to the back stack makes the address fragment the bottom entry, which
        // handleShipmentError relies on when it pops all but one entry.
        getFragmentTransaction().add(R.id.activity_blank_container, mShippingLabelAddressFragment, ShippingLabelAddressFragment.TAG).addToBackStack(ShippingLabelAddressFragment.TAG).commit();
        mPaymentUtil = new PaymentUtil();
        mPaymentUtil.setListener(this);
        // The URLs must be loaded here because showWebViewFragment builds its fragments from these
        // fields.
        mShapeTypesHelpLink = GardetraApplication.getInstance().getGardetraStringConstant("shipping_label.shape_types_info_url");
        mMediaMailHelpLink = GardetraApplication.getInstance().getGardetraStringConstant("shipping_label.media_mail_info_url");
        mOddShapesHelpLink = GardetraApplication.getInstance().getGardetraStringConstant("shipping_label.oddly_shaped_letters_info_url");
        mWebView = new WebView(this);
        mWebView.loadUrl(mShapeTypesHelpLink);
        mWebView.loadUrl(mMediaMailHelpLink);
        mWebView.loadUrl(mOddShapesHelpLink);
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes the back press and nothing else happens.
        if (closeDrawer()) {
            return;
        }
        Fragment currentFragment = getCurrentFragment();

        // Leaving the payment type screen reloads rates so they reflect whatever mode is current.
        if(currentFragment instanceof ShippingLabelPaymentSelectionFragment) {
            RateSelectionFragment rateSelectionFragment =
                    (RateSelectionFragment) getFragmentManager().findFragmentByTag(RateSelectionFragment.TAG);
            if(rateSelectionFragment != null) {
                //refresh the rate selection when leaving the payment type selection
                rateSelectionFragment.loadRates();
            }
        }
        if(currentFragment instanceof ShippingLabelAddressFragment) {
            super.onBackPressed();
        }
        // Pops the top entry; only when nothing could be popped does the superclass back handling
        // run.
        if(!getFragmentManager().popBackStackImmediate()) {
            super.onBackPressed();
        }
    }

    public void showWebViewFragment(String webView) {
        FragmentTransaction fragmentTransaction = getFragmentTransaction();
        hideKeyboard();

        switch (webView){
            case SHAPE_TYPES_WEBVIEW:
                if(mShapeTypesWebViewFragment == null) {
                    mShapeTypesWebViewFragment = GenericWebViewFragment.newInstance(mShapeTypesHelpLink);
                }
                // All three help fragments share GenericWebViewFragment.TAG, so unlike the other
                // show methods there is no lookup by tag, and each call adds a new back stack
                // entry. A key matching no case leaves the transaction uncommitted.
                fragmentTransaction.add(R.id.activity_blank_container, mShapeTypesWebViewFragment, GenericWebViewFragment.TAG)
                        .addToBackStack(GenericWebViewFragment.TAG)
                        .commit();
            break;

            case MEDIA_MAIL_WEBVIEW:
                if(mMediaMailWebViewFragment == null) {
                    mMediaMailWebViewFragment = GenericWebViewFragment.newInstance(mMediaMailHelpLink);
                }
                fragmentTransaction.add(R.id.activity_blank_container, mMediaMailWebViewFragment, GenericWebViewFragment.TAG)
                        .addToBackStack(GenericWebViewFragment.TAG)
                        .commit();
                break;

            case ODD_SHAPES_WEBVIEW:
                if(mOddShapesWebViewFragment == null) {
                    mOddShapesWebViewFragment = GenericWebViewFragment.newInstance(mOddShapesHelpLink);
                }
                fragmentTransaction.add(R.id.activity_blank_container, mOddShapesWebViewFragment, GenericWebViewFragment.TAG)
                        .addToBackStack(GenericWebViewFragment.TAG)
                        .commit();
                break;

        }

    }

    /**
     * Finds the top fragment by reading the name of the last back stack entry and looking it up as
     * a tag, which works because every add here uses one string for both. Returns null on an empty
     * stack.
     */
    protected Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        int stackCount = fragmentManager.getBackStackEntryCount();
        if(stackCount == 0) {
            return null;
        }
        String backStackFragmentTag =
                fragmentManager.getBackStackEntryAt(stackCount > 0 ? stackCount - 1 : stackCount).getName();
        Fragment fragmentToModify =
                fragmentManager.findFragmentByTag(backStackFragmentTag);
        return fragmentToModify;
    }

    public void showRateSelectionFragment(ParcelInfo parcelInfo) {
        // When a rate fragment already exists the call does nothing, and the passed parcelInfo is
        // not applied to it.
        RateSelectionFragment rateSelectionFragment =
                (RateSelectionFragment) getFragmentManager().findFragmentByTag(RateSelectionFragment.TAG);
        if(rateSelectionFragment == null) {
            hideKeyboard();
            FragmentTransaction fragmentTransaction = getFragmentTransaction();
            // The same slide pair serves both the forward transition and the pop transition.
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_right, R.animator.slide_out_to_left);

            fragmentTransaction.add(R.id.activity_blank_container, RateSelectionFragment.newInstance(parcelInfo), RateSelectionFragment.TAG).addToBackStack(RateSelectionFragment.TAG).commit();
        }
    }

    public void showParcelFragment(int lengthInInches, int paddingInInches, String labelType) {
        ParcelSelectionFragment parcelSelectionFragment =
                (ParcelSelectionFragment) getFragmentManager().findFragmentByTag(ParcelSelectionFragment.TAG);
        if(parcelSelectionFragment == null) {
            hideKeyboard();
            FragmentTransaction fragmentTransaction = getFragmentTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_right, R.animator.slide_out_to_left);

            // Carries mAuctionId from the launching intent along with the caller's dimensions and
            // label type.
            fragmentTransaction.add(R.id.activity_blank_container, ParcelSelectionFragment.newInstance(lengthInInches, paddingInInches, labelType, mAuctionId), ParcelSelectionFragment.TAG).addToBackStack(ParcelSelectionFragment.TAG).commit();
        }
    }

    public void showSavedAddressesPage(AddressesInfo addresses, boolean createLabel) {
        ShippingAddressFragment addressFragment =
                (ShippingAddressFragment) getFragmentManager().findFragmentByTag(ShippingAddressFragment.TAG);
        if (addressFragment == null) {
            hideKeyboard();
            FragmentTransaction fragmentTransaction = getFragmentTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_right, R.animator.slide_out_to_left);
            ShippingAddressFragment shippingAddressFragment = ShippingAddressFragment.newInstance(addresses, createLabel);
            // The activity is handed to the fragment as its callback so it can reach addAddress,
            // setAddress and refreshAddressesInfo below.
            shippingAddressFragment.setCallback(this);

            fragmentTransaction.add(R.id.activity_blank_container, shippingAddressFragment, ShippingAddressFragment.TAG).addToBackStack(ShippingAddressFragment.TAG).commit();
        }
    }

    /**
     * Starts the payment chain: a progress dialog stays up through loadCards, then loadAddresses,
     * until onLoadingAddressesComplete, onLoadingFinish or onLoadingFailure dismisses it.
     */
    public void showVestaActivity(ParcelInfo parcelInfo) {
        showProgressDialog(null);
        // Must be stored before loading starts, because onLoadingAddressesComplete reads it to
        // build the PayActivity intent.
        mParcelInfo = parcelInfo;
        mPaymentUtil.loadCards(null);
    }

    /**
     * Returns a fresh transaction on each call, so each show method commits its own.
     */
    private FragmentTransaction getFragmentTransaction() {
        return getFragmentManager().beginTransaction();
    }

    @Override
    public void addAddress() {
        if(mShippingLabelAddressFragment != null) {
            // Rebuilds the address views with true, then pops whichever entry is on top.
            mShippingLabelAddressFragment.initViews(true);
        }
        dismissTopFragment();
    }

    @Override
    public void setAddress(int id) {
        if(mShippingLabelAddressFragment != null) {
            // Moves the chosen address id to the front before rebuilding the views with false.
            mShippingLabelAddressFragment.moveAddressToFront(id);
            mShippingLabelAddressFragment.initViews(false);
        }
        dismissTopFragment();
    }

    @Override
    public void refreshAddressesInfo(AddressesInfo addresses) {
        // Only updates the address data; unlike the two callbacks above it pops nothing.
        if(mShippingLabelAddressFragment != null) {
            mShippingLabelAddressFragment.setAddressesInfo(addresses);
        }

    }

    private void dismissTopFragment() {
        // popBackStack is asynchronous, so the pop takes effect after the current call returns.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onLoadingCardsComplete(CardsInfo cardsInfo) {
        // The progress dialog stays open here because the chain continues with the address load.
        mCardsInfo = cardsInfo;
        mPaymentUtil.loadAddresses(null);
    }

    /**
     * This and the empty callbacks from 323 to 343 satisfy PaymentUtilListener; the flow here
     * never needs their results.
     */
    @Override
    public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) {

    }

    @Override
    public void onLoadingAddressesComplete(AddressesInfo addressesInfo) {
        dismissProgressDialog();
        Intent intent = new Intent(ShippingLabelActivity.this, PayActivity.class);
        // The cost goes through getFractionalInt and is sent under a key naming cents; the cards,
        // addresses, subscription and parcel are sent as JSON strings.
        intent.putExtra("KEY_COST_CENTS_INTENT", mParcelInfo.getPostageCost().getFractionalInt());
        intent.putExtra("KEY_CARDS_INFO_INTENT", GardetraUtils.getJsonFromObject(mCardsInfo));
        intent.putExtra("KEY_ADDRESSES_INFO_INTENT", GardetraUtils.getJsonFromObject(addressesInfo));
        intent.putExtra("KEY_SUBSCRIPTION", GardetraUtils.getJsonFromObject(GardetraPlusManager.getInstance().getSubscription()));
        intent.putExtra("KEY_PARCEL_INFO_INTENT", GardetraUtils.getJsonFromObject(mParcelInfo));

        // Request code 144 must match the check in onAfterActivityResult.
        startActivityForResult(intent, 144);
    }

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code are ignored, as are result codes other than OK and
        // CANCELED.
        if(requestCode == 144) {
            int resultCodeIndex = -1;
            switch (resultCode) {
                case Activity.RESULT_OK :
                    // Success is passed on to this activity's caller with no data, and the flow
                    // closes.
                    setActivityResult(Activity.RESULT_OK, null);
                    finish();
                    break;

                case Activity.RESULT_CANCELED:
                    String errorToHandle = "";

                    // With no result data, the default value is used instead of reading the extra.
                    if (data != null){
                        errorToHandle = data.getStringExtra(KEY_HANDLE_SHIPPING_LABEL_ERROR_INTENT);
                    }
                    // Only SHIPMENT_ERROR maps to index 0; any other value leaves -1, and the
                    // cancel has no further effect.
                    switch (errorToHandle){
                        case SHIPMENT_ERROR:
                            resultCodeIndex = 0;
                    }

                    switch (resultCodeIndex){
                        case 0: handleShipmentError();
                    }
            }
        }
    }


    public  void handlePaymentTypeSelection(PayFragment.PaymentMethod selectedPaymentType) {
        // Pops the payment type screen, then applies the chosen mode to the existing rate fragment
        // and reloads rates; without a rate fragment only the pop happens.
        dismissTopFragment();
        RateSelectionFragment rateSelectionFragment =
                (RateSelectionFragment) getFragmentManager().findFragmentByTag(RateSelectionFragment.TAG);
        if(rateSelectionFragment != null) {
            rateSelectionFragment.setPaymentMode(selectedPaymentType);
            rateSelectionFragment.loadRates();
        }
    }

    public void showPaymentTypeSelectionFragment(PayFragment.PaymentMethod selectedPaymentType) {

        ShippingLabelPaymentSelectionFragment fragment =
                (ShippingLabelPaymentSelectionFragment) getFragmentManager().findFragmentByTag(ShippingLabelPaymentSelectionFragment.TAG);
        if(fragment == null) {
            FragmentTransaction fragmentTransaction = getFragmentTransaction();
            fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_left, R.animator.slide_in_from_right, R.animator.slide_out_to_left);

            fragmentTransaction.add(R.id.activity_blank_container, ShippingLabelPaymentSelectionFragment.newInstance(selectedPaymentType), ShippingLabelPaymentSelectionFragment.TAG).addToBackStack(ShippingLabelPaymentSelectionFragment.TAG).commit();
        }
    }

    /**
     * Pops every entry but the bottom one, which is the address fragment added in onCreate. For
     * example, with 4 entries the loop runs 3 times and leaves only the address screen. The count
     * is read once before the loop because each pop is queued rather than applied at once.
     */
    private void handleShipmentError() {
        FragmentManager manager = getFragmentManager();
        int stackCount = manager.getBackStackEntryCount();
        for (int loop = 0; loop < stackCount-1; loop++)
            manager.popBackStack();
    }

    @Override
    public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) {

    }

    @Override
    public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) {

    }

    @Override
    public void onLoadingVerificationInfoComplete(CreditBuyInfo verificationCreditBuyInfo) {

    }

    @Override
    public void onLoadingVerificationReloadInfoComplete(ReloadInfo verificationReloadInfo) {

    }

    @Override
    public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo){

    }

    @Override
    public void onLoadingFinish() {
        dismissProgressDialog();
    }

    @Override
    public void onLoadingFailure(RequestError error) {
        dismissProgressDialog();
        // The dialog is dismissed first, and then the error's title and message are shown to the
        // user.
        GardetraUtils.showTitledMessage(this, error.getTitle(), error.getMessage());
    }

}
