/*
 * Runs a payment flow inside the drawer layout. PayFragment is built from the launch intent's
 * extras, and picker screens for cards, addresses, cash adjustment, label confirmation and the
 * label web view are stacked above it in one container. Each entry goes on the back stack under
 * its tag. Those screens call the public methods here, which pass the choice to mPayFragment and
 * pop the top entry. The completion methods either set an activity result or start a follow-up
 * activity, then finish. The last known location is read once the Google API client connects, and
 * the action bar menu is switched between share/print mode and its recorded normal state.
 */
package com.gardetra.android.application;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.gardetra.Gardetra.R;
import com.gardetra.android.fragment.AddressesFragment;
import com.gardetra.android.fragment.CardsFragment;
import com.gardetra.android.fragment.CashAdjustmentFragment;
import com.gardetra.android.fragment.GenericWebViewFragment;
import com.gardetra.android.fragment.PayFragment;
import com.gardetra.android.fragment.ShippingLabelConfirmationFragment;
import com.gardetra.android.manager.GardetraFileManager;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.vesta.AddressesInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ConnectionCallbacks so the last location can be read once connected, and
 * AddressHandlerActivity so AddressesFragment can report its picks back here.
 */
public class PayActivity extends GardetraBaseActivity implements GoogleApiClient.ConnectionCallbacks, AddressesFragment.AddressHandlerActivity {

	public static final String TAG = PayActivity.class.getSimpleName();

	public static final String KEY_COST_CENTS_INTENT = "KEY_COST_CENTS_INTENT";
	public static final String KEY_CREDIT_AMOUNT_INTENT = "KEY_CREDIT_AMOUNT_INTENT";
	public static final String KEY_XNK_AMOUNT_INTENT = "KEY_CREDIT_AMOUNT_INTENT";
	public static final String KEY_CREDIT_BUY_INTENT = "KEY_CREDIT_BUY_INTENT";
	public static final String KEY_XNK_BUY_INTENT = "KEY_XNK_BUY_INTENT";
	public static final String KEY_CARDS_INFO_INTENT = "KEY_CARDS_INFO_INTENT";
	public static final String KEY_ADDRESSES_INFO_INTENT = "KEY_ADDRESSES_INFO_INTENT";
	public static final String KEY_IS_FOR_VERIFICATION_INTENT = "KEY_IS_FOR_VERIFICATION_INTENT";
	public static final String KEY_IS_FOR_PLUS_PLAN_INTENT = "KEY_IS_FOR_PLUS_PLAN_INTENT";
	public static final String KEY_IS_FOR_PAYMENT_TYPE_CHANGE_INTENT = "KEY_IS_FOR_PAYMENT_TYPE_CHANGE_INTENT";
	public static final String KEY_PLAN_DETAIL_INTENT = "KEY_PLAN_DETAIL_INTENT";
	public static final String KEY_IS_RETRY_INTENT = "KEY_IS_RETRY_INTENT";
	public static final String KEY_ITEM_CHECKOUT_INFO_INTENT = "KEY_ITEM_CHECKOUT_INFO_INTENT";
	public static final String KEY_PARCEL_INFO_INTENT = "KEY_PARCEL_INFO_INTENT";
	public static final String KEY_PURCHASE_DETAIL_INTENT = "KEY_PURCHASE_DETAIL_INTENT";
	public static final String KEY_IS_ADD_CARD_INTENT = "KEY_IS_FOR_ADD_CARD_TO_FILE";
	public static final String KEY_IS_BUYING_CREDITS_ON_BIDDING = "KEY_IS_BUYING_CREDITS_ON_BIDDING";

	/**
	 * Assigned in onPrepareOptionsMenu. showShareButton and resetActionBar iterate over it, so
	 * they depend on the menu having been prepared first.
	 */
	private Menu mActionBarMenu;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Stays null until onConnected finds a permitted last fix.
	 */
	private Location mLocation;

	/**
	 * Root fragment of the flow. Every forwarding method null-checks it before delegating.
	 */
	private PayFragment mPayFragment;

	/**
	 * Created lazily by showLabelWebview and reused afterwards. It is also the target of action
	 * bar print and share selections.
	 */
	private GenericWebViewFragment mLabelWebViewFragment;
	/**
	 * Set by handleSuccessfulLabelPurchase and read when the label web view is first created.
	 */
	private String mLabelPdfUrl;
	private String mLabelTrackingNumber;
	
	/**
	 * Read from the extras in onCreate. completeBuyOrder uses it to choose between returning a
	 * result and opening the confirmation screen.
	 */
	private boolean mIsBuyingCreditOnBidding;
	
	/**
	 * Titles of menu items seen visible while preparing the menu. resetActionBar matches items
	 * against these titles, not against their ids.
	 */
	private List<String> mVisibleMenuItems;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If inflation fails, the activity closes before it touches the extras or creates any
		// fragments.
		View view = inflateSafely(TAG, R.layout.activity_blank, null);
		if (view == null) {
			finish();
			return;
		}

		drawer.addView(view, 0);

		Bundle extras = getIntent().getExtras();
		// The whole extras bundle goes to PayFragment, which reads the KEY_* extras. This class
		// reads only the bidding flag from it.
		mPayFragment = PayFragment.newInstance(extras);
		mIsBuyingCreditOnBidding = extras.getBoolean(KEY_IS_BUYING_CREDITS_ON_BIDDING, false);
		// The back stack entry is named with the fragment's tag, which getCurrentFragment relies
		// on to find the fragment on top.
		getFragmentTransaction()
			.add(R.id.activity_blank_container, mPayFragment, PayFragment.TAG)
			.addToBackStack(PayFragment.TAG)
			.commit();

		// Connecting is asynchronous, so mLocation is filled later, in onConnected, and not here.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
	            .addApi(LocationServices.API)
	            .addConnectionCallbacks(this)
	            .build();
		}
		mGoogleApiClient.connect();
		
		mVisibleMenuItems = new ArrayList<String>();
	}

	@Override
	protected void onResume() {
		super.onResume();
		lockActionBar(true);
		hideKeyboard();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		resetActionBar();
		// Removes the downloaded PDF stored under this name once the activity is destroyed.
		GardetraFileManager.deleteDownloadedPdf("gardetra_pdf");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only later getIntent calls see the new extras. PayFragment keeps the bundle it was built
		// with in onCreate.
		setIntent(intent);
	}

	@Override
	public void onConnectionSuspended(int cause) { }

	@Override
	public void onConnected(Bundle connectionHint) {
        // May leave mLocation null when no last fix is known, or the location permission is not
        // granted; getLocation passes that on.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            mLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
	}

	@Override
	public void onBackPressed() {
		// An open drawer absorbs the back press.
		if (closeDrawer()) {
			return;
		}

		Fragment topFragment = getCurrentFragment();
		if (topFragment != null) {
			// Back from the label confirmation ends the activity with RESULT_OK instead of
			// returning to the pay form.
			if (topFragment instanceof ShippingLabelConfirmationFragment) {
				finishWithResultOk();
				return;
			} else if (topFragment instanceof GenericWebViewFragment) {
				// Leaving the label web view restores the menu items that were hidden for
				// share/print.
				resetActionBar();
			}
			
			if (topFragment instanceof PayFragment) {
				super.onBackPressed();
			}
		}

		// For any other top entry, one back stack entry is popped. If nothing could be popped,
		// default back handling runs.
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is recorded only when the base class reports that it should be shown.
		if (super.onPrepareOptionsMenu(menu)) {
			mActionBarMenu = menu;
			// Remember which items are visible so resetActionBar can restore them
			for (int i = 0; i < mActionBarMenu.size(); i++) {
				if (mActionBarMenu.getItem(i).isVisible()) {
					mVisibleMenuItems.add(mActionBarMenu.getItem(i).getTitle().toString());
				}
			}
			Fragment topFragment = getCurrentFragment();
			if (topFragment != null) {
				// Re-preparation, for example after invalidateOptionsMenu, would otherwise lose
				// share/print mode while the web view is on top.
				if (topFragment instanceof GenericWebViewFragment) {
					showShareButton();

				}
			}
			return true;
		}

		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem option) {
		String optionName = "";

		// Any other item id leaves optionName empty, and that empty name is still forwarded to the
		// label fragment.
		switch (option.getItemId()) {
			case R.id.menu_print:
				optionName = "ACTION_BAR_OPTION_PRINT";
				break;
			case R.id.menu_share_link:
				optionName = "ACTION_BAR_OPTION_SHARE";
				break;

		}
		// The label fragment exists only after showLabelWebview has run.
		if (mLabelWebViewFragment != null) {
			mLabelWebViewFragment.onActionBarOptionSeletected(optionName);
		}

		return super.onOptionsItemSelected(option);
	}

	/**
	 * Returns the fragment whose tag names the newest back stack entry, or null when the stack is
	 * empty. Example: with entries [PayFragment.TAG, CardsFragment.TAG] the count is 2, so index 1
	 * is read and CardsFragment is returned.
	 */
	private Fragment getCurrentFragment() {
		FragmentManager fragmentManager = getFragmentManager();
		int fragmentCount = fragmentManager.getBackStackEntryCount();
		if (fragmentCount == 0) {
			return null;
		}
		String topFragmentTag = fragmentManager.getBackStackEntryAt(fragmentCount > 0? fragmentCount - 1: fragmentCount).getName();
		return fragmentManager.findFragmentByTag(topFragmentTag);
	}

	/**
	 * Removes the card in PayFragment. When it was the last card, the top screen (the card list)
	 * is popped as well.
	 */
	public void deleteCard(int position, boolean isLastCard) {
		if (mPayFragment != null) {
			mPayFragment.deleteCard(position);
		}

		if (isLastCard) {
			dismissTopFragment();
		}
	}

	/**
	 * May return null if the client has not connected, no fix is known, or permission is missing.
	 */
	public Location getLocation() { return mLocation; }

	private FragmentTransaction getFragmentTransaction() { return getFragmentManager().beginTransaction(); }

	/**
	 * Opens the new address form in PayFragment, then pops the address list off the stack.
	 */
	@Override
	public void addAddress() {
		if (mPayFragment != null) {
			mPayFragment.showNewAddressForm();
		}
		dismissTopFragment();
	}

	@Override
	public void setAddress(int position) {
		if (mPayFragment != null) {
			mPayFragment.moveAddressToFront(position);
			mPayFragment.showSavedAddressView(null);
		}
		dismissTopFragment();
	}

	/**
	 * popBackStack is queued and runs after the current work, unlike the immediate pop in
	 * onBackPressed.
	 */
	private void dismissTopFragment() {
		getFragmentManager().popBackStack();
	}

	public void addNewCard() {
		if (mPayFragment != null) {
			mPayFragment.showSavedAddressView(null);
		}

		dismissTopFragment();
	}

	/**
	 * Moves the chosen card to the front, shows it and switches PayFragment to the saved-card
	 * state before closing the list.
	 */
	public void setDisplayCard(int position) {
		if (mPayFragment != null) {
			mPayFragment.moveCardToFront(position);
			mPayFragment.showSavedCard(null);
			mPayFragment.setScreenState("STATE_SAVED_CARD");
		}

		dismissTopFragment();
	}

	@Override
	public void refreshAddressesInfo(AddressesInfo addressesInfo) {
		if (mPayFragment != null) {
			mPayFragment.setAddressesInfo(addressesInfo);
		}
	}

	public void refreshCardsInfo(CardsInfo cardsInfo) {
		if (mPayFragment != null) {
			mPayFragment.setCardsInfo(cardsInfo);
		}
	}

	public void handlePlusCardChangeSuccess() {
		finish();
	}

	/**
	 * The tag lookup keeps a second copy off the stack, so a repeat call while the list is showing
	 * does nothing. The four animations are enter, exit, pop-enter and pop-exit.
	 */
	public void showSavedCardsPage(CardsInfo cardsInfo, boolean selectMode, boolean refresh) {
		CardsFragment cardsFragment = (CardsFragment) getFragmentManager().findFragmentByTag(CardsFragment.TAG);
		if (cardsFragment == null) {
			FragmentTransaction fragmentTransaction = getFragmentTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
					R.animator.slide_in_from_right, R.animator.slide_out_from_left);
			fragmentTransaction
					.add(R.id.activity_blank_container, CardsFragment.newInstance(cardsInfo, selectMode, refresh),
							CardsFragment.TAG).addToBackStack(CardsFragment.TAG).commit();
		}
	}

	public void showSavedAddressesPage(AddressesInfo addressesInfo, boolean selectMode) {
		AddressesFragment addressesFragment = (AddressesFragment) getFragmentManager().findFragmentByTag(
				AddressesFragment.TAG);
		if (addressesFragment == null) {
			FragmentTransaction fragmentTransaction = getFragmentTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
					R.animator.slide_in_from_right, R.animator.slide_out_from_left);
			addressesFragment = AddressesFragment.newInstance(addressesInfo, selectMode);
			// Registers this activity so the list's picks arrive in addAddress and setAddress.
			addressesFragment.setCallback(this);
			fragmentTransaction.add(R.id.activity_blank_container, addressesFragment, AddressesFragment.TAG)
					.addToBackStack(AddressesFragment.TAG).commit();
		}
	}

	/**
	 * Guarded by tag like the other pickers. The three amounts go unchanged to
	 * CashAdjustmentFragment.
	 */
	public void showCashSelectionFragment(int costCents, int currentCashAdjustment, int minimumCashAdjustment) {
		CashAdjustmentFragment cashAdjustmentFragment = (CashAdjustmentFragment) getFragmentManager().findFragmentByTag(
				CashAdjustmentFragment.TAG);
		if (cashAdjustmentFragment == null) {
			FragmentTransaction fragmentTransaction = getFragmentTransaction();
			fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
					R.animator.slide_in_from_right, R.animator.slide_out_from_left);

			fragmentTransaction
					.add(R.id.activity_blank_container,
							CashAdjustmentFragment.newInstance(costCents, currentCashAdjustment, minimumCashAdjustment),
							CashAdjustmentFragment.TAG).addToBackStack(CashAdjustmentFragment.TAG).commit();
		}
	}

	/**
	 * Hides the keyboard the amount entry may have opened, applies the amount in PayFragment, then
	 * closes the picker.
	 */
	public void handleAppliedCashAdjustment(int amount) {
		hideKeyboard();
		if (mPayFragment != null) {
			mPayFragment.handleCashAdjustment(amount);
		}

		dismissTopFragment();
	}

	/**
	 * In the bidding flow, the message is returned as the result under RESULT_OK and isSuccessful
	 * is not passed. Otherwise the confirmation activity gets both values. Both paths finish.
	 */
	public void completeBuyOrder(boolean isSuccessful, String message) {
		if (!mIsBuyingCreditOnBidding) {
			Intent confirmationIntent = new Intent(this, CreditsConfirmationActivity.class);
			confirmationIntent.putExtra("isSuccess", isSuccessful);
			confirmationIntent.putExtra("message", message);
			startActivity(confirmationIntent);
		} else {
			Intent result = new Intent();
			result.putExtra("KEY_CREDITS_BUY_SUCCESS_INTENT", message);
			setActivityResult(RESULT_OK, result);
		}
		finish();
	}

	/**
	 * Reports RESULT_OK with a boughtCredits flag of true.
	 */
	public void completeBuyOrderForVerification() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("boughtCredits", true);
		setActivityResult(RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Success gives RESULT_OK and failure gives RESULT_CANCELED, each with a matching string under
	 * the same extra key.
	 */
	public void completeBuyOrderForPlusPlan(boolean isSuccessful) {
		Intent resultIntent = new Intent();
		if (isSuccessful) {
			resultIntent.putExtra("KEY_ACTIVITY_RESULT_INTENT", "MEMBERSHIP_PURCHASE_SUCCESS");
			setActivityResult(RESULT_OK, resultIntent);
		}
		else {
			resultIntent.putExtra("KEY_ACTIVITY_RESULT_INTENT", "MEMBERSHIP_PURCHASE_FAILURE");
			setActivityResult(RESULT_CANCELED, resultIntent);
		}
		finish();
	}

	/**
	 * Sets RESULT_OK with no data, then opens SubscriptionActivity before closing.
	 */
	public void completeBuyOrderForRetry() {
		setActivityResult(RESULT_OK, null);

		Intent addCredit = new Intent(this, SubscriptionActivity.class);
		startActivity(addCredit);

		finish();
	}

	/**
	 * Like the non-bidding path of completeBuyOrder, but without a message extra.
	 */
	public void completeReload(boolean isSuccessful) {
		Intent confirmationIntent = new Intent(this, CreditsConfirmationActivity.class);
		confirmationIntent.putExtra("isSuccess", isSuccessful);
		startActivity(confirmationIntent);
		finish();
	}

	/**
	 * Saves the URL for showLabelWebview, then pushes the confirmation screen. Unlike the picker
	 * screens, no tag check is made first.
	 */
	public void handleSuccessfulLabelPurchase(String labelPdfUrl, String trackingNumber) {
		mLabelPdfUrl = labelPdfUrl;
		mLabelTrackingNumber = trackingNumber;

		hideKeyboard();

		ShippingLabelConfirmationFragment fragment = ShippingLabelConfirmationFragment.newInstance();

		FragmentTransaction fragmentTransaction = getFragmentTransaction();
		fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
				R.animator.slide_in_from_right, R.animator.slide_out_from_left);
		fragmentTransaction.add(R.id.activity_blank_container, fragment, ShippingLabelConfirmationFragment.TAG)
				.addToBackStack(ShippingLabelConfirmationFragment.TAG).commit();
	}

	/**
	 * Also reached when back is pressed on the label confirmation screen.
	 */
	public void finishWithResultOk() {
		setActivityResult(RESULT_OK, null);
		finish();
	}

	/**
	 * The fragment is reused, so it keeps the URL it was first created with, even if a later
	 * purchase changes mLabelPdfUrl.
	 */
	public void showLabelWebview() {
		
		if (mLabelWebViewFragment == null) {
			mLabelWebViewFragment = GenericWebViewFragment.newInstance(mLabelPdfUrl);
		}

		FragmentTransaction fragmentTransaction = getFragmentTransaction();
		fragmentTransaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
				R.animator.slide_in_from_right, R.animator.slide_out_from_left);
		fragmentTransaction
				.add(R.id.activity_blank_container, mLabelWebViewFragment, GenericWebViewFragment.TAG)
				.addToBackStack(GenericWebViewFragment.TAG).commit();
		
		showShareButton();
	}

	/**
	 * Only the share item, and the print item from API level 19 up, stay visible; every other item
	 * is hidden. Items are matched by comparing titles with the string resources. Example: on API
	 * 18 the print item is hidden.
	 */
	public void showShareButton() {
		for (int i = 0; i < mActionBarMenu.size(); i++) {
			MenuItem item = mActionBarMenu.getItem(i);
			String itemText = item.getTitle().toString();
			int sdkVersion = Build.VERSION.SDK_INT;
			if (itemText.equals(getString(R.string.menu_share_link)) ||
					(sdkVersion >= 19 && itemText.equals(getString(R.string.menu_print)))) {
				setActionBarItemVisibility(mActionBarMenu, item.getItemId(), true);
			}
			else {
				setActionBarItemVisibility(mActionBarMenu, item.getItemId(), false);
			}
		}
		lockActionBar(true);
	}

	/**
	 * Items whose titles were recorded are shown and all others hidden. invalidateOptionsMenu then
	 * runs onPrepareOptionsMenu again, which records the titles anew.
	 */
	public void resetActionBar() {
		for (int i = 0; i < mActionBarMenu.size(); i++) {
			MenuItem item = mActionBarMenu.getItem(i);
			if (mVisibleMenuItems.contains(item.getTitle().toString())) {
				setActionBarItemVisibility(mActionBarMenu, item.getItemId(), true);		
			}
			else {
				setActionBarItemVisibility(mActionBarMenu, item.getItemId(), false);		
			}
		}
		invalidateOptionsMenu();	
		lockActionBar(false);
	}

	/**
	 * Returns RESULT_CANCELED with a shipment-error marker so the caller can tell this apart from
	 * a plain cancel.
	 */
	public void handleShipmentError() {
		Intent intent = new Intent();
		intent.putExtra("KEY_HANDLE_SHIPPING_LABEL_ERROR_INTENT", "SHIPMENT_ERROR");
		setActivityResult(RESULT_CANCELED, intent);
		finish();
	}

	public void handleAddCardSuccess() {
		setActivityResult(RESULT_OK, null);
		finish();
	}
}
