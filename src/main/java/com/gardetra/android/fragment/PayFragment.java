/*
 * onCreate turns the arguments (PayActivity's extras) into a PurchaseType, the data of the
 * purchase and the starting screen state. updateViews redraws the whole form from shared fields:
 * mScreenState, mUseSavedAddress, mCashAdjustment, and the card and address lists, whose front
 * entry is the current selection. PayActivity changes that state through the public setters as the
 * user picks cards, addresses or cash. Paying runs onPayClicked, a confirmation dialog,
 * startPayment, an optional Vesta session and token, then submitOrder and its request handler.
 * Where the server returns an order, its status is polled before the final result is reported.
 * mIsPaying is set for the whole round trip, and every result path clears it.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.PayActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.Pagination;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.auctionpurchase.CheckoutData;
import com.gardetra.api.model.auctionpurchase.ItemPurchaseInfo;
import com.gardetra.api.model.plusplan.PlanPurchaseResult;
import com.gardetra.api.model.plusplan.PlusPlanDetails;
import com.gardetra.api.model.plusplan.Subscription;
import com.gardetra.api.model.shippinglabel.ParcelInfo;
import com.gardetra.api.model.vesta.ShippingLabelPaymentLoopResult;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.CreditCard;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.stripe.StripeStoredCardPaymentParams;
import com.gardetra.api.model.vesta.ATRBuyOrderError;
import com.gardetra.api.model.vesta.ATRResponse;
import com.gardetra.api.model.vesta.Address;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CashPaymentParams;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.CreditBuyOrder;
import com.gardetra.api.model.vesta.CreditsPaymentParams;
import com.gardetra.api.model.vesta.PaymentLoopResult;
import com.gardetra.api.model.vesta.ProcessorParams;
import com.gardetra.api.model.vesta.ProcessorParamsSavedCard;
import com.gardetra.api.model.vesta.VestaCardPaymentParams;
import com.gardetra.api.model.vesta.VestaSession;
import com.gardetra.api.model.vesta.VestaStoredCardPaymentParams;
import com.gardetra.api.model.vesta.VestaTemporaryToken;
import com.stripe.android.model.Card;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * The checkout form inside PayActivity. It reads the PayActivity KEY_ extras to learn what is
 * bought (credits, points, an auction item, a shipping label, a Plus plan, a Plus card change or
 * a card to keep on file), shows the saved card or a new card form with its billing address, lets
 * the cash balance cover part of an item or label, and pays: a saved Stripe card by id, any other
 * card through a Vesta session (a new card is first turned into a temporary token by Vesta). When
 * the server answers with a buy order, its status is polled every refresh interval until it is
 * done or failed, for at most its max wait, and the result goes back to PayActivity.
 */
public class PayFragment extends Fragment {

	public static final String TAG = PayFragment.class.getSimpleName();

	public enum PaymentMethod {
		PAYMENT_METHOD_CREDIT_CARD,
		PAYMENT_METHOD_CASH_BALANCE
	}

	/**
	 * The two values mScreenState takes: paying with the front saved card, or with the new card
	 * form.
	 */
	public static final String STATE_SAVED_CARD = "STATE_SAVED_CARD";
	public static final String STATE_NEW_CARD = "STATE_NEW_CARD";

	/** Extra put by the screens that start PayActivity; same key as PayForCreditsActivity's. */
	public static final String KEY_SUBSCRIPTION_INTENT = "KEY_SUBSCRIPTION";

	/**
	 * Product types passed to getCBOProgress so that the status request matches what was bought.
	 */
	private static final String PRODUCT_TYPE_CREDIT = "PURCHASING_PRODUCT_TYPE_CREDIT";
	private static final String PRODUCT_TYPE_SHIPPING_LABEL = "PURCHASING_PRODUCT_TYPE_SHIPPING_LABEL";
	private static final String PRODUCT_TYPE_SUBSCRIPTION = "PURCHASING_PRODUCT_TYPE_SUBSCRIPTION";

	/** Key of the payments object in the order bodies, as requestPointPurchase sends it. */
	private static final String KEY_PAYMENTS = "_payments";
	/**
	 * Rate name passed to PlusPlanDetails.getBonusAmount for the bonus line.
	 */
	private static final String PURCHASE_PLUS_RATE = "PURCHASE_PLUS_RATE";

	/** Used when a buy order gives no interval or wait (its values are in seconds). */
	private static final int DEFAULT_REFRESH_INTERVAL_SECONDS = 2;
	private static final int DEFAULT_MAX_WAIT_SECONDS = 60;

	/**
	 * Shown when an order is still unfinished after its max wait.
	 */
	private static final String ORDER_TIMEOUT_MESSAGE = "We were not able to complete your purchase request. Please try again below, or let us know if you need any assistance.";

	/** What the checkout pays for, read from the extras. */
	private enum PurchaseType {
		CREDITS, POINTS, ITEM, SHIPPING_LABEL, PLUS_PLAN, PLUS_CARD_CHANGE, ADD_CARD
	}

	/**
	 * Chosen once in onCreate; every switch over the purchase reads it.
	 */
	private PurchaseType mPurchaseType;
	/**
	 * Cost from the extras, in cents. It is the total for every type except items, and except Plus
	 * plans that come with plan details.
	 */
	private int mCostCents;
	private int mCredits;
	/**
	 * Decimal string of a points amount; null unless the amount extra was not an Integer.
	 */
	private String mPointsAmount;
	private CreditBuyInfo mCreditBuyInfo;
	private PointPurchaseInfo mPointPurchaseInfo;
	private CardsInfo mCardsInfo;
	private AddressesInfo<Address> mAddressesInfo;
	private Subscription mSubscription;
	private ParcelInfo mParcelInfo;
	private ItemPurchaseInfo mItemPurchaseInfo;
	private PlusPlanDetails mPlanDetails;
	private PlanPurchaseResult mPlanPurchaseResult;
	private boolean mIsForVerification;
	private boolean mIsRetry;
	private boolean mIsBuyingOnBidding;

	/**
	 * One of STATE_SAVED_CARD or STATE_NEW_CARD.
	 */
	private String mScreenState;
	/**
	 * When true and addresses exist, the billing address is the front saved address; otherwise it
	 * is read from the address form.
	 */
	private boolean mUseSavedAddress;
	/** Cash balance put toward the total, in cents. */
	private int mCashAdjustment;
	/**
	 * Cash balance in cents that can go toward the total; 0 unless the purchase is an item or a
	 * label.
	 */
	private int mAvailableCash;

	/**
	 * Kept from the session answer, because the token handler receives only the token but
	 * submitOrder needs the session too.
	 */
	private VestaSession mVestaSession;
	/**
	 * The order being polled. mPollStartTime is the clock reading when polling began, and the max
	 * wait of both poll loops is measured from it.
	 */
	private CreditBuyOrder mOrder;
	private long mPollStartTime;
	/**
	 * Runs the delayed poll requests; onDestroy clears everything queued on it.
	 */
	private final Handler mPollHandler = new Handler();
	/**
	 * Set when payment starts and cleared by every success or failure path; while set, taps on Pay
	 * are ignored.
	 */
	private boolean mIsPaying;

	private View mRootView;
	private TextView mAmountDueTv;
	private TextView mPlusBonusTv;
	private TextView mPaymentMethodHeaderTv;
	private View mCashContainer;
	private TextView mCashTv;
	private View mSavedCardContainer;
	private ImageView mSavedCardImage;
	private TextView mSavedCardInfoTv;
	private TextView mSavedCardExpireTv;
	private View mNewCardForm;
	private EditText mCardNumberEdit;
	private ImageView mCardTypeImage;
	private Spinner mExpMonthSpinner;
	private Spinner mExpYearSpinner;
	private EditText mFirstNameEdit;
	private EditText mLastNameEdit;
	private CheckBox mStoreCardCheck;
	private View mSavedAddressView;
	private TextView mSavedAddressTv;
	private View mNewAddressForm;
	private EditText mAddressEdit;
	private EditText mAddressTwoEdit;
	private EditText mCityEdit;
	private Spinner mStateSpinner;
	private EditText mZipCodeEdit;
	private EditText mCardCvcEdit;
	private ImageView mCvcImage;
	private Button mPayButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();

		// 0 when the extra is missing.
		mCostCents = args.getInt(PayActivity.KEY_COST_CENTS_INTENT, 0);
		// Credits come as an int; points (ReloadWalletActivity) as the decimal string of a
		// BigInteger under the same key.
		Object amount = args.get(PayActivity.KEY_CREDIT_AMOUNT_INTENT);
		if (amount instanceof Integer) {
			mCredits = (Integer) amount;
		} else if (amount != null) {
			mPointsAmount = amount.toString();
		}
		mCreditBuyInfo = GardetraUtils.getObjectFromJson(args.getString(PayActivity.KEY_CREDIT_BUY_INTENT), CreditBuyInfo.class);
		mPointPurchaseInfo = GardetraUtils.getObjectFromJson(args.getString(PayActivity.KEY_XNK_BUY_INTENT), PointPurchaseInfo.class);
		mCardsInfo = GardetraUtils.getObjectFromJson(args.getString(PayActivity.KEY_CARDS_INFO_INTENT), CardsInfo.class);
		mAddressesInfo = parseAddressesInfo(args.getString(PayActivity.KEY_ADDRESSES_INFO_INTENT));
		mSubscription = GardetraUtils.getObjectFromJson(args.getString(KEY_SUBSCRIPTION_INTENT), Subscription.class);
		mParcelInfo = GardetraUtils.getObjectFromJson(args.getString(PayActivity.KEY_PARCEL_INFO_INTENT), ParcelInfo.class);
		mItemPurchaseInfo = GardetraUtils.getObjectFromJson(args.getString(PayActivity.KEY_ITEM_CHECKOUT_INFO_INTENT), ItemPurchaseInfo.class);
		mPlanDetails = GardetraUtils.getObjectFromJson(args.getString(PayActivity.KEY_PLAN_DETAIL_INTENT), PlusPlanDetails.class);
		mPlanPurchaseResult = GardetraUtils.getObjectFromJson(args.getString(PayActivity.KEY_PURCHASE_DETAIL_INTENT), PlanPurchaseResult.class);
		mIsForVerification = args.getBoolean(PayActivity.KEY_IS_FOR_VERIFICATION_INTENT, false);
		mIsRetry = args.getBoolean(PayActivity.KEY_IS_RETRY_INTENT, false);
		mIsBuyingOnBidding = args.getBoolean(PayActivity.KEY_IS_BUYING_CREDITS_ON_BIDDING, false);

		// Explicit flags win over the data present. Extras with both a parcel and the add card
		// flag give ADD_CARD, and extras with neither data nor flags fall to CREDITS.
		if (args.getBoolean(PayActivity.KEY_IS_ADD_CARD_INTENT, false)) {
			mPurchaseType = PurchaseType.ADD_CARD;
		} else if (args.getBoolean(PayActivity.KEY_IS_FOR_PAYMENT_TYPE_CHANGE_INTENT, false)) {
			mPurchaseType = PurchaseType.PLUS_CARD_CHANGE;
		} else if (args.getBoolean(PayActivity.KEY_IS_FOR_PLUS_PLAN_INTENT, false)) {
			mPurchaseType = PurchaseType.PLUS_PLAN;
		} else if (mParcelInfo != null) {
			mPurchaseType = PurchaseType.SHIPPING_LABEL;
		} else if (mItemPurchaseInfo != null) {
			mPurchaseType = PurchaseType.ITEM;
		} else if (mPointPurchaseInfo != null || mPointsAmount != null) {
			mPurchaseType = PurchaseType.POINTS;
		} else {
			mPurchaseType = PurchaseType.CREDITS;
		}

		// Needs mPurchaseType and the parsed parcel or item, so it runs after both are set.
		initCash();
		// Starts with the saved address whenever one exists.
		mUseSavedAddress = hasAddresses();
		// Adding a card always starts on the new card form, even when saved cards exist.
		mScreenState = hasCards() && mPurchaseType != PurchaseType.ADD_CARD ? STATE_SAVED_CARD : STATE_NEW_CARD;
	}

	/**
	 * Cash can pay (part of) an item or a label when the user has a cash balance. A label in cash
	 * mode starts with the cash the chosen rate applies; an item starts with none.
	 */
	private void initCash() {
		mAvailableCash = 0;
		if (mPurchaseType == PurchaseType.SHIPPING_LABEL) {
			mAvailableCash = mParcelInfo.getAvailableCashBalance();
			if (mParcelInfo.isCashBalanceMode()) {
				// Starts from the cash the rate screen applied, or else from as much of the
				// balance as the total allows: with 500 available and a total of 1200, that is
				// 500.
				mCashAdjustment = mParcelInfo.getAppliedCash() != null ? mParcelInfo.getAppliedCash().getFractionalInt()
						: Math.min(mAvailableCash, getTotalCents());
			}
		} else if (mPurchaseType == PurchaseType.ITEM) {
			// Without a profile or a cash figure, mAvailableCash stays 0 and no cash can be
			// applied.
			UserProfileData profile = GardetraUserManager.getInstance().getCurrentUserProfile();
			if (profile != null && profile.cashAvailable != null) {
				mAvailableCash = profile.getCashAvailable();
			}
		}
		// Clamps the adjustment to the range from 0 to the smaller of the balance and the total. A
		// label that applied 900 with only 500 available starts at 500; every other type ends at
		// 0.
		mCashAdjustment = Math.max(0, Math.min(mCashAdjustment, Math.min(mAvailableCash, getTotalCents())));
	}

	/**
	 * The addresses arrive as the JSON of an AddressesInfo ("results" and "metadata.pagination"),
	 * read the way AddressesFragment reads them.
	 */
	private static AddressesInfo<Address> parseAddressesInfo(String json) {
		AddressesInfo<Address> addressesInfo = new AddressesInfo<Address>();
		List<Address> addresses = new ArrayList<Address>();
		// A null string gives an AddressesInfo with an empty address list.
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				// Gson needs a TypeToken to keep the Address element type of the list.
				Type listType = new TypeToken<ArrayList<Address>>() {}.getType();
				JSONArray results = jsonObject.optJSONArray("results");
				if (results != null) {
					addresses = new Gson().fromJson(results.toString(), listType);
				}
				// org.json looks up a top-level key with exactly this dotted name; it does not
				// walk into nested objects.
				JSONObject pagination = jsonObject.optJSONObject("metadata.pagination");
				if (pagination != null) {
					addressesInfo.setPagination(GardetraUtils.getObjectFromJson(pagination.toString(), Pagination.class));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		addressesInfo.setAddressList(addresses);
		return addressesInfo;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_pay, container, false);

		mAmountDueTv = (TextView) mRootView.findViewById(R.id.amount_due);
		mPlusBonusTv = (TextView) mRootView.findViewById(R.id.payment_plus_bonus_text_view);
		mPaymentMethodHeaderTv = (TextView) mRootView.findViewById(R.id.payment_method_header);
		mCashContainer = mRootView.findViewById(R.id.cash_container);
		mCashTv = (TextView) mRootView.findViewById(R.id.cash_text);
		mSavedCardContainer = mRootView.findViewById(R.id.summary_card_container);
		mSavedCardImage = (ImageView) mRootView.findViewById(R.id.summary_card_image);
		mSavedCardInfoTv = (TextView) mRootView.findViewById(R.id.summary_card_info);
		mSavedCardExpireTv = (TextView) mRootView.findViewById(R.id.summary_card_expire);
		mNewCardForm = mRootView.findViewById(R.id.credit_debit_container);
		mCardNumberEdit = (EditText) mRootView.findViewById(R.id.card_number);
		mCardTypeImage = (ImageView) mRootView.findViewById(R.id.img_card_type);
		mExpMonthSpinner = (Spinner) mRootView.findViewById(R.id.sp_exp_month);
		mExpYearSpinner = (Spinner) mRootView.findViewById(R.id.sp_exp_year);
		mFirstNameEdit = (EditText) mRootView.findViewById(R.id.first_name_edit);
		mLastNameEdit = (EditText) mRootView.findViewById(R.id.last_name_edit);
		mStoreCardCheck = (CheckBox) mRootView.findViewById(R.id.cell_checkbox);
		mSavedAddressView = mRootView.findViewById(R.id.use_diff_address);
		mSavedAddressTv = (TextView) mRootView.findViewById(R.id.address_field);
		mNewAddressForm = mRootView.findViewById(R.id.new_address_form);
		mAddressEdit = (EditText) mRootView.findViewById(R.id.address_edit);
		mAddressTwoEdit = (EditText) mRootView.findViewById(R.id.address_optional_edit);
		mCityEdit = (EditText) mRootView.findViewById(R.id.city_edit);
		mStateSpinner = (Spinner) mRootView.findViewById(R.id.state_spinner);
		mZipCodeEdit = (EditText) mRootView.findViewById(R.id.zip_code_edit);
		mCardCvcEdit = (EditText) mRootView.findViewById(R.id.card_cvc);
		mCvcImage = (ImageView) mRootView.findViewById(R.id.img_cvc);
		mPayButton = (Button) mRootView.findViewById(R.id.btn_pay);

		// Views are labelled and filled before updateViews, which needs the spinners, the bonus
		// line and all bound views in place.
		mPaymentMethodHeaderTv.setText(getString(R.string.payment_method_cap));
		mStoreCardCheck.setText("Save this card");
		mStoreCardCheck.setChecked(true);
		initSpinners();
		initPlusBonus();
		setupListeners();
		// This is the first full redraw. Setters called before this point only change fields,
		// because updateViews returns early while mRootView is null.
		updateViews();
		return mRootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A pending status poll must not outlive the screen.
		mPollHandler.removeCallbacksAndMessages(null);
	}

	private void initSpinners() {
		ArrayList<String> months = new ArrayList<String>();
		// Position 0 holds a placeholder, which getIntegerFromSpinner reads as 0, so an unchosen
		// month fails the expiry check.
		months.add("Month");
		for (int i = 1; i <= 12; i++) {
			// Adds "01" through "12" at positions 1 to 12.
			months.add(String.format("%02d", i));
		}
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, months);
		monthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mExpMonthSpinner.setAdapter(monthAdapter);

		// As in PayForCreditsActivity: a "Year" placeholder, then this year and the nine after it.
		ArrayList<String> years = new ArrayList<String>();
		years.add("Year");
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < 10; i++) {
			years.add(Integer.toString(thisYear + i));
		}
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, years);
		yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mExpYearSpinner.setAdapter(yearAdapter);

		// Lists state names; getBillingAddress turns the chosen name into its code through
		// GardetraUtils.getStatesMap.
		ArrayAdapter<CharSequence> stateAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.state_names,
				android.R.layout.simple_spinner_item);
		stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mStateSpinner.setAdapter(stateAdapter);
	}

	/**
	 * Credits bought by a Plus member earn the plan's purchase bonus, shown as in
	 * PayForCreditsActivity.
	 */
	private void initPlusBonus() {
		PlusPlanDetails plan = mSubscription != null ? mSubscription.getCurrentPlan() : null;
		// The bonus line is shown only for credit purchases whose current plan has a purchase
		// bonus percentage.
		if (mPurchaseType == PurchaseType.CREDITS && plan != null && plan.getPurchaseBonusPercentage() != null) {
			mPlusBonusTv.setText("  " + GardetraUtils.intToCommasSeparatedCurrencyString(plan.getBonusAmount(mCredits, PURCHASE_PLUS_RATE))
					+ " " + getString(R.string.bonus_credits));
			mPlusBonusTv.setVisibility(View.VISIBLE);
		} else {
			mPlusBonusTv.setVisibility(View.GONE);
		}
	}

	private void setupListeners() {
		mSavedCardContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayActivity activity = getPayActivity();
				// Opens the saved card list only when there is a card to show.
				if (activity != null && hasCards()) {
					activity.showSavedCardsPage(mCardsInfo, true, false);
				}
			}
		});
		mSavedAddressView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayActivity activity = getPayActivity();
				if (activity != null) {
					activity.showSavedAddressesPage(mAddressesInfo, true);
				}
			}
		});
		mCashContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayActivity activity = getPayActivity();
				if (activity != null) {
					// Opens cash selection with the total and the current adjustment, both in
					// cents; its answer comes back through handleCashAdjustment.
					activity.showCashSelectionFragment(getTotalCents(), mCashAdjustment, 0);
				}
			}
		});
		mCardNumberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				// Updates the card logo and the security code image on every keystroke, from the
				// type detected in the number typed so far.
				updateCardImages(CreditCard.getCreditCardType(s.toString()));
			}
		});
		mPayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPayClicked();
			}
		});
	}

	/*****************************
	 *  Members PayActivity calls *
	 *****************************/

	public void setScreenState(String screenState) {
		// A request for the saved card state without cards falls back to the new card form.
		mScreenState = STATE_SAVED_CARD.equals(screenState) && hasCards() ? STATE_SAVED_CARD : STATE_NEW_CARD;
		updateViews();
	}

	/**
	 * Shows the front card of the list (the one just chosen) as the card to pay with.
	 */
	public void showSavedCard(View view) {
		if (hasCards()) {
			mScreenState = STATE_SAVED_CARD;
		}
		updateViews();
	}

	/**
	 * Shows the new card form with the front saved billing address, or the address form when
	 * there is none.
	 */
	public void showSavedAddressView(View view) {
		// Switching to a saved address also switches to the new card form, because billing
		// addresses are used only there.
		mScreenState = STATE_NEW_CARD;
		mUseSavedAddress = hasAddresses();
		updateViews();
	}

	public void showNewAddressForm() {
		mScreenState = STATE_NEW_CARD;
		mUseSavedAddress = false;
		updateViews();
	}

	/**
	 * Reorders so that the chosen address becomes index 0, the one getSelectedAddress returns. It
	 * does not redraw, so updateViews has to run later for the change to show.
	 */
	public void moveAddressToFront(int position) {
		if (mAddressesInfo != null) {
			mAddressesInfo.moveAddressToFront(position);
		}
	}

	/**
	 * Same for cards: index 0 is the card getSelectedCard pays with.
	 */
	public void moveCardToFront(int position) {
		if (mCardsInfo != null) {
			mCardsInfo.moveCardToFront(position);
		}
	}

	/**
	 * The card was already deleted on the server (CardsFragment); without cards left the new card
	 * form takes over.
	 */
	public void deleteCard(int position) {
		if (mCardsInfo != null) {
			mCardsInfo.deleteCard(position);
		}
		if (!hasCards()) {
			mScreenState = STATE_NEW_CARD;
		}
		updateViews();
	}

	/**
	 * Dropping to no addresses also turns off the saved address choice.
	 */
	public void setAddressesInfo(AddressesInfo addressesInfo) {
		mAddressesInfo = addressesInfo;
		if (!hasAddresses()) {
			mUseSavedAddress = false;
		}
		updateViews();
	}

	/**
	 * With no cards left, the new card form is the only way to pay.
	 */
	public void setCardsInfo(CardsInfo cardsInfo) {
		mCardsInfo = cardsInfo;
		if (!hasCards()) {
			mScreenState = STATE_NEW_CARD;
		}
		updateViews();
	}

	/**
	 * The amount (cents) comes from CashAdjustmentFragment, which keeps it within the total; the
	 * balance the user has caps it here.
	 */
	public void handleCashAdjustment(int amount) {
		// For example, 2000 requested with a balance of 1500 and a total of 1800 is stored as
		// 1500.
		mCashAdjustment = Math.max(0, Math.min(amount, Math.min(mAvailableCash, getTotalCents())));
		updateViews();
	}

	/*****************************
	 *           Views           *
	 *****************************/

	private void updateViews() {
		// Setters can run before onCreateView or after the view is gone; then only the fields
		// change.
		if (mRootView == null) {
			return;
		}
		String currency = GardetraUtils.getCurrency();
		int total = getTotalCents();
		mAmountDueTv.setText(getPurchaseDescription() + ": " + currency + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(total));

		// The cash row is offered only for items and labels, and only when there is a balance.
		boolean cashAllowed = mAvailableCash > 0 && (mPurchaseType == PurchaseType.ITEM || mPurchaseType == PurchaseType.SHIPPING_LABEL);
		mCashContainer.setVisibility(cashAllowed ? View.VISIBLE : View.GONE);
		mCashTv.setText(getString(R.string.credit_selling_balance) + ": " + currency
				+ GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mCashAdjustment) + " ("
				+ currency + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(mAvailableCash) + ")");

		// The header, the saved card row and the new card form all hide when cash covers the whole
		// total.
		boolean cardNeeded = isCardPaymentNeeded();
		mPaymentMethodHeaderTv.setVisibility(cardNeeded ? View.VISIBLE : View.GONE);
		boolean savedState = STATE_SAVED_CARD.equals(mScreenState);

		// The saved card row stays while cards exist, so the list can be opened from either state.
		mSavedCardContainer.setVisibility(cardNeeded && hasCards() ? View.VISIBLE : View.GONE);
		// The row shows the front card's type, last four digits, expiry and logo only in the saved
		// state; otherwise it invites the user to choose a saved card.
		if (savedState && hasCards()) {
			CreditCard card = getSelectedCard();
			mSavedCardInfoTv.setText(card.getCardType() + " " + getString(R.string.credit_card_last_four_dots) + card.getLastFour());
			mSavedCardExpireTv.setText(getExpiryText(card));
			mSavedCardExpireTv.setVisibility(View.VISIBLE);
			mSavedCardImage.setImageResource(getCardImageId(card.getCardType()));
			mSavedCardImage.setVisibility(View.VISIBLE);
		} else {
			mSavedCardInfoTv.setText("Use a saved card");
			mSavedCardExpireTv.setVisibility(View.GONE);
			mSavedCardImage.setVisibility(View.GONE);
		}

		// The new card form and its address views show only when a card is needed and the saved
		// card state is not active.
		boolean newCardState = cardNeeded && !savedState;
		mNewCardForm.setVisibility(newCardState ? View.VISIBLE : View.GONE);
		// Cards for Plus or kept on file are always stored, so there is nothing to choose.
		mStoreCardCheck.setVisibility(mPurchaseType == PurchaseType.ADD_CARD || mPurchaseType == PurchaseType.PLUS_CARD_CHANGE
				? View.GONE : View.VISIBLE);
		// The saved address text is used only when addresses exist, even if mUseSavedAddress is
		// still true.
		boolean useSavedAddress = mUseSavedAddress && hasAddresses();
		mSavedAddressView.setVisibility(newCardState && hasAddresses() ? View.VISIBLE : View.GONE);
		mSavedAddressTv.setText(useSavedAddress ? getAddressText(getSelectedAddress()) : getString(R.string.use_existing_address));
		mNewAddressForm.setVisibility(newCardState && !useSavedAddress ? View.VISIBLE : View.GONE);

		// A saved Stripe card is charged by id alone; every Vesta charge needs the security code.
		boolean cvcNeeded = cardNeeded && (newCardState || !isStripeCard(getSelectedCard()));
		mCardCvcEdit.setVisibility(cvcNeeded ? View.VISIBLE : View.GONE);
		mCvcImage.setVisibility(cvcNeeded ? View.VISIBLE : View.GONE);

		mPayButton.setText(getPayButtonText());
	}

	private String getPurchaseDescription() {
		// PLUS_CARD_CHANGE and ADD_CARD fall to the default label.
		switch (mPurchaseType) {
			case CREDITS:
				return GardetraUtils.intToCommasSeparatedCurrencyString(mCredits) + " " + getString(R.string.credits);
			case POINTS:
				// The amount is in 18-decimal units; shown as the reload screen shows it.
				return (mPointsAmount != null ? GardetraUtils.bigIntegerToXNKString(new BigInteger(mPointsAmount)) + " " : "") + getString(R.string.points);
			case ITEM:
				return getString(R.string.amount);
			case SHIPPING_LABEL:
				return getString(R.string.buy_shipping_label);
			case PLUS_PLAN:
				return mPlanDetails != null && mPlanDetails.getPlanName() != null ? mPlanDetails.getPlanName() : getString(R.string.gardetra_plus);
			default:
				return getString(R.string.payment_method);
		}
	}

	private String getPayButtonText() {
		// Changing or adding a card shows no amount, because nothing is charged.
		switch (mPurchaseType) {
			case PLUS_CARD_CHANGE:
			case ADD_CARD:
				return getString(R.string.submit);
			default:
				return getString(R.string.confirm) + " " + GardetraUtils.getCurrency()
						+ GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(getTotalCents());
		}
	}

	private void updateCardImages(String cardType) {
		mCardTypeImage.setImageResource(getCardImageId(cardType));
		mCvcImage.setImageResource(CreditCard.TYPE_AMEX.equals(cardType) ? R.drawable.cvc_amex : R.drawable.cvc);
	}

	private static int getCardImageId(String cardType) {
		// Any type not listed gets the placeholder image.
		switch (cardType) {
			case CreditCard.TYPE_VISA:
				return R.drawable.cc_visa;
			case CreditCard.TYPE_MASTER:
				return R.drawable.cc_mastercard;
			case CreditCard.TYPE_AMEX:
				return R.drawable.cc_amex;
			case CreditCard.TYPE_DISCOVER:
				return R.drawable.cc_discover;
			case CreditCard.TYPE_DINERS:
				return R.drawable.cc_diners;
			default:
				return R.drawable.cc_placeholder;
		}
	}

	private String getExpiryText(CreditCard card) {
		String month = card.getExpMonth();
		String year = card.getExpYear();
		// Returns an empty string when either part is missing or the year is shorter than two
		// characters. Month "7" with year "2027" gives "07/27".
		if (month == null || year == null || year.length() < 2) {
			return "";
		}
		if (month.length() == 1) {
			month = "0" + month;
		}
		return getString(R.string.expires) + " " + month + "/" + year.substring(year.length() - 2);
	}

	private static String getAddressText(Address address) {
		String text = address.getAddressOne() + "\n" + address.getCity() + ", " + address.getRegion() + " " + address.getPostalCode();
		String countryCode = address.getCountryCode();
		// Only non-US addresses show their country code; the comparison ignores case.
		if (countryCode != null && !countryCode.equalsIgnoreCase("us")) {
			text += "\n" + countryCode;
		}
		return text;
	}

	/*****************************
	 *     Amounts and cards     *
	 *****************************/

	private int getTotalCents() {
		switch (mPurchaseType) {
			case ITEM:
				// An item's total is its Vesta amount due, not mCostCents.
				return mItemPurchaseInfo.getVestaAmountDue();
			case PLUS_PLAN:
				return mPlanDetails != null ? mPlanDetails.getCostCents() : mCostCents;
			case SHIPPING_LABEL:
				// The label's cost is its postage plus the insurance of the chosen rate.
				return mCostCents + (mParcelInfo.getInsuredCost() != null ? mParcelInfo.getInsuredCost().getFractionalInt() : 0);
			default:
				return mCostCents;
		}
	}

	/**
	 * Never below 0. A total of 1800 with 500 cash leaves 1300 for the card; with cash equal to
	 * the total, the card pays 0.
	 */
	private int getCardAmountCents() {
		return Math.max(0, getTotalCents() - mCashAdjustment);
	}

	/**
	 * A card is needed unless cash covers the whole amount; changing the Plus card or keeping a
	 * card on file always needs one.
	 */
	private boolean isCardPaymentNeeded() {
		return mPurchaseType == PurchaseType.PLUS_CARD_CHANGE || mPurchaseType == PurchaseType.ADD_CARD
				|| getCardAmountCents() > 0;
	}

	private boolean hasCards() {
		return mCardsInfo != null && !mCardsInfo.getCards().isEmpty();
	}

	private boolean hasAddresses() {
		return mAddressesInfo != null && !mAddressesInfo.getAddresses().isEmpty();
	}

	/**
	 * The selection is always index 0; PayActivity reorders the list to change it.
	 */
	private CreditCard getSelectedCard() {
		return hasCards() ? mCardsInfo.getCards().get(0) : null;
	}

	private Address getSelectedAddress() {
		return hasAddresses() ? mAddressesInfo.getAddresses().get(0) : null;
	}

	private static boolean isStripeCard(CreditCard card) {
		return card != null && CreditBuyInfo.PROCESSOR_STRIPE.equals(card.getProcessor());
	}

	/**
	 * Needs cards to exist, so a saved card state left over after the last card was deleted still
	 * counts as new card.
	 */
	private boolean isPayingWithSavedCard() {
		return STATE_SAVED_CARD.equals(mScreenState) && hasCards();
	}

	/**
	 * The "Month" or "Year" placeholder, or no selection, reads as 0.
	 */
	private static int getIntegerFromSpinner(Spinner spinner) {
		try {
			return Integer.parseInt(spinner.getSelectedItem().toString());
		} catch (NumberFormatException | NullPointerException e) {
			return 0;
		}
	}

	/*****************************
	 *          Paying           *
	 *****************************/

	private void onPayClicked() {
		PayActivity activity = getPayActivity();
		// mIsPaying blocks a second payment while one is in flight.
		if (activity == null || mIsPaying) {
			return;
		}
		activity.hideKeyboard();

		// A cash-only payment skips every card check.
		String error = isCardPaymentNeeded() ? validateCardInput() : null;
		if (error != null) {
			GardetraUtils.showErrorMessage(activity, error);
			return;
		}

		// The payment starts only if the user confirms; cancelling leaves the form unchanged.
		GardetraUtils.showConfirmationMessage(activity, getConfirmationMessage(), getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startPayment();
					}
				}, null);
	}

	/**
	 * Checks run in order and only the first problem is reported, as in PayForCreditsActivity;
	 * null means the input is complete.
	 */
	private String validateCardInput() {
		String cvc = mCardCvcEdit.getText().toString().trim();
		// A saved Stripe card needs no input at all. A saved Vesta card needs a security code of
		// at least 3 characters.
		if (isPayingWithSavedCard()) {
			if (!isStripeCard(getSelectedCard()) && cvc.length() < 3) {
				return "Please enter a valid CVC number.";
			}
			return null;
		}

		// Stripe's Card is used here only to check the number, CVC and expiry on the device;
		// spaces are removed from the number first.
		Card card = new Card(mCardNumberEdit.getText().toString().replace(" ", ""), getIntegerFromSpinner(mExpMonthSpinner),
				getIntegerFromSpinner(mExpYearSpinner), cvc);
		if (!card.validateNumber()) {
			return "Please enter a valid card number.";
		} else if (!card.validateCVC()) {
			return "Please enter a valid CVC number.";
		} else if (!card.validateExpiryDate()) {
			return "Please enter a valid expiration date.";
		} else if (mFirstNameEdit.getText().toString().trim().isEmpty() || mLastNameEdit.getText().toString().trim().isEmpty()) {
			return "Please enter the name as shown on the card.";
		} else if (!mUseSavedAddress || !hasAddresses()) {
			if (mAddressEdit.getText().toString().trim().isEmpty() || mCityEdit.getText().toString().trim().isEmpty()
					|| mStateSpinner.getSelectedItem() == null) {
				return "Please enter the billing address.";
			} else if (mZipCodeEdit.getText().toString().trim().isEmpty()) {
				return "Please enter billing zip code.";
			}
		}
		return null;
	}

	private String getConfirmationMessage() {
		String amount = GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(getTotalCents());
		switch (mPurchaseType) {
			case PLUS_CARD_CHANGE:
			case ADD_CARD:
				return getString(R.string.confirm_change) + "?";
			default:
				return getPurchaseDescription() + ": " + amount + "?";
		}
	}

	/**
	 * A saved Stripe card and a cash-only payment go straight to the order; a Vesta card needs a
	 * session first.
	 */
	private void startPayment() {
		// Set before any request; the progress dialog stays up until a result handler hides it.
		mIsPaying = true;
		showProgress(true);
		// Cash only, or a saved Stripe card: the order is sent at once, with no session and no
		// token.
		if (!isCardPaymentNeeded() || (isPayingWithSavedCard() && isStripeCard(getSelectedCard()))) {
			submitOrder(null, null);
			return;
		}
		try {
			GardetraRestClient.getVestaSession(mVestaSessionHandler);
		} catch (JSONException e) {
			e.printStackTrace();
			handleRequestFailure(null);
		}
	}

	private final GardetraRestClient.VestaSessionHandler mVestaSessionHandler = new GardetraRestClient.VestaSessionHandler() {
		@Override
		public void handleSuccess(VestaSession vestaSession) {
			mVestaSession = vestaSession;
			// A missing session ends the attempt with the generic error.
			if (vestaSession == null) {
				handleRequestFailure(null);
			} else if (isPayingWithSavedCard()) {
				submitOrder(vestaSession, null);
			} else {
				requestTemporaryToken(vestaSession);
			}
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	/**
	 * Vesta turns the card number into a temporary token at the session's charge token URL; the
	 * number itself never goes to the Gardetra server.
	 */
	private void requestTemporaryToken(VestaSession vestaSession) {
		String chargeTokenUrl = vestaSession.getChargeTokenUrl();
		// Appends the query with "&" when the URL already has one, otherwise with "?". For
		// example, ".../token?v=1" becomes ".../token?v=1&AccountName=...".
		String url = chargeTokenUrl + (chargeTokenUrl.contains("?") ? "&" : "?")
				+ "AccountName=" + GardetraUtils.urlEncode(vestaSession.getAccountName())
				+ "&ChargeAccountNumber=" + GardetraUtils.urlEncode(mCardNumberEdit.getText().toString().replace(" ", ""));
		try {
			GardetraRestClient.getVestaTemporaryToken(mVestaTokenHandler, url, vestaSession.getId());
		} catch (JSONException e) {
			e.printStackTrace();
			handleRequestFailure(null);
		}
	}

	private final GardetraRestClient.VestaTemporaryTokenHandler mVestaTokenHandler = new GardetraRestClient.VestaTemporaryTokenHandler() {
		@Override
		public void handleSuccess(VestaTemporaryToken vestaTemporaryToken) {
			if (vestaTemporaryToken == null) {
				handleRequestFailure(null);
			} else {
				// Uses the session stored by the session handler together with the new token.
				submitOrder(mVestaSession, vestaTemporaryToken);
			}
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	/**
	 * Sends the order the extras describe. session is null for a saved Stripe card or cash only;
	 * token is set only for a new card.
	 */
	private void submitOrder(VestaSession session, VestaTemporaryToken token) {
		try {
			switch (mPurchaseType) {
				case CREDITS:
					GardetraRestClient.getCBOData(mOrderRequestHandler, toEntity(buildCreditBuyBody(session, token)));
					break;
				case POINTS:
					// A points order carries only the payments object.
					GardetraRestClient.requestPointPurchase(mOrderRequestHandler, buildPayments(session, token));
					break;
				case ITEM: {
					// The item's checkout data is sent with the payments added under KEY_PAYMENTS.
					JSONObject body = mItemPurchaseInfo.getCheckoutData().toJsonObject();
					body.put(KEY_PAYMENTS, buildPayments(session, token));
					GardetraRestClient.purchaseAuctionItem(mAuctionPurchaseHandler, mItemPurchaseInfo.getAuctionId(), toEntity(body),
							mItemPurchaseInfo.isGinPurchase());
					break;
				}
				case SHIPPING_LABEL:
					GardetraRestClient.getNewShippingLabel(mNewShippingLabelHandler, mParcelInfo.getAuctionId(),
							toEntity(buildShippingLabelBody(session, token)));
					break;
				case PLUS_PLAN: {
					JSONObject body = new JSONObject();
					body.put("plan_id", mPlanDetails.getId());
					if (mPlanPurchaseResult != null && mPlanPurchaseResult.getExchangeRates() != null) {
						body.put("exchange_rate", mPlanPurchaseResult.getExchangeRates().toJsonObject());
					}
					body.put(KEY_PAYMENTS, buildPayments(session, token));
					GardetraRestClient.getPlusMembership(mPlusMembershipHandler, toEntity(body));
					break;
				}
				case PLUS_CARD_CHANGE:
					// The retry change goes to its own endpoint, and its handler polls the
					// returned order. The plain change finishes as soon as it succeeds.
					if (mIsRetry) {
						GardetraRestClient.changePlusCardRetry(mChangePlusCardRetryHandler, toEntity(buildCardBody(session, token)));
					} else {
						GardetraRestClient.changePlusCard(mPlusCardChangeHandler, toEntity(buildCardBody(session, token)));
					}
					break;
				case ADD_CARD:
					GardetraRestClient.addCardToFile(mAddCardHandler, toEntity(buildCardBody(session, token)));
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			handleRequestFailure(null);
		}
	}

	private static StringEntity toEntity(JSONObject body) throws Exception {
		// Sends the JSON text encoded as UTF-8.
		return new StringEntity(body.toString(), "UTF-8");
	}

	/**
	 * A credit buy order as payForCreditPurchaseWithStripe sends one, with the card under
	 * processor_params.
	 */
	private JSONObject buildCreditBuyBody(VestaSession session, VestaTemporaryToken token) throws JSONException {
		JSONObject body = new JSONObject();
		// Sends back the quoted rate, the time and the hash from the credit buy info together with
		// the credits and cost.
		body.put("rate", mCreditBuyInfo.getRate());
		body.put("rate_time", mCreditBuyInfo.getRateTime());
		body.put("rate_hash", mCreditBuyInfo.getRateHash());
		body.put("credits", mCredits);
		body.put("cost_cents", mCostCents);
		body.put("verification", mIsForVerification);
		// true selects the card-prefixed key form of a new card.
		putCardProcessor(body, session, token, true);
		// The server asks for the location with the rates (request_location).
		PayActivity activity = getPayActivity();
		Location location = activity != null ? activity.getLocation() : null;
		// Coordinates are added only when the rate info asks for them and the activity has a
		// location.
		if (mCreditBuyInfo.isLocationRequest() && location != null) {
			body.put("latitude", location.getLatitude());
			body.put("longitude", location.getLongitude());
		}
		return body;
	}

	/**
	 * The parcel as chosen on the rate screen, the new sender address when it has no id, and the
	 * payments.
	 */
	private JSONObject buildShippingLabelBody(VestaSession session, VestaTemporaryToken token) throws JSONException {
		JSONObject body = mParcelInfo.toJson();
		// Set to true whenever any cash is applied; the amount itself travels in the payments.
		body.put("apply_cash_balance", mCashAdjustment > 0);
		// A new sender address without an id is sent inline, as a map of its fields.
		if (mParcelInfo.getFromAddressId() == ParcelInfo.INVALID_FROM_ADDRESS_ID && mParcelInfo.getFromAddress() != null) {
			body.put("from_address", new JSONObject((Map) mParcelInfo.getFromAddress().toMap()));
		}
		body.put(KEY_PAYMENTS, buildPayments(session, token));
		return body;
	}

	/**
	 * The card alone, for changing the Plus card or keeping a card on file.
	 */
	private JSONObject buildCardBody(VestaSession session, VestaTemporaryToken token) throws JSONException {
		JSONObject body = new JSONObject();
		putCardProcessor(body, session, token, false);
		return body;
	}

	/**
	 * Puts "processor" and the card under "processor_params": a saved card by id, a new card with
	 * its Vesta token and billing details. Card-prefixed keys with store_card go with a credit buy
	 * order; the plain keys are the card itself.
	 */
	private void putCardProcessor(JSONObject body, VestaSession session, VestaTemporaryToken token, boolean isCreditBuy) throws JSONException {
		// Makes the same three-way choice as buildPayments: saved Stripe card, saved Vesta card,
		// or new Vesta card.
		CreditCard savedCard = isPayingWithSavedCard() ? getSelectedCard() : null;
		String cvn = mCardCvcEdit.getText().toString().trim();
		if (savedCard != null && isStripeCard(savedCard)) {
			body.put("processor", CreditBuyInfo.PROCESSOR_STRIPE);
			// The fully qualified name picks the Stripe class, because the imported
			// ProcessorParamsSavedCard is the Vesta one.
			body.put("processor_params", new com.gardetra.api.model.stripe.ProcessorParamsSavedCard(savedCard.getId()).toJsonObject());
		} else if (savedCard != null) {
			body.put("processor", CreditBuyInfo.PROCESSOR_VESTA);
			// The Vesta saved card path needs the session id and the typed security code.
			body.put("processor_params", new ProcessorParamsSavedCard(session.getId(), cvn, savedCard.getId()).toJsonObject());
		} else {
			body.put("processor", CreditBuyInfo.PROCESSOR_VESTA);
			ProcessorParams params = buildProcessorParams(session, token);
			body.put("processor_params", isCreditBuy ? params.toJsonObject() : params.toJsonObjectNoCardPreceeding());
		}
	}

	private ProcessorParams buildProcessorParams(VestaSession session, VestaTemporaryToken token) {
		// Needs both session and token, so it is reached only after requestTemporaryToken
		// succeeded.
		Address address = getBillingAddress();
		return new ProcessorParams(session.getId(), token.getTempToken(), token.getAccountLastFour(),
				mFirstNameEdit.getText().toString().trim(), mLastNameEdit.getText().toString().trim(),
				mCardCvcEdit.getText().toString().trim(), getIntegerFromSpinner(mExpMonthSpinner),
				getIntegerFromSpinner(mExpYearSpinner), address.getCountryCode(), address.getAddressOne(),
				address.getAddressTwo(), address.getCity(), address.getRegion(), address.getPostalCode(),
				token.getCardType(), isStoringCard());
	}

	/**
	 * The payments of one order, keyed by payment type (the keys the server's validation errors
	 * use): the card part, the cash part and, for an item, the credits already applied.
	 */
	private JSONObject buildPayments(VestaSession session, VestaTemporaryToken token) throws JSONException {
		JSONObject payments = new JSONObject();
		// The card covers the total minus the cash; a cash-only order has no card entry. Total
		// 1800 with 500 cash sends 1300 on the card and 500 as cash.
		int cardCents = getCardAmountCents();
		if (cardCents > 0) {
			CreditCard savedCard = isPayingWithSavedCard() ? getSelectedCard() : null;
			String cvn = mCardCvcEdit.getText().toString().trim();
			if (savedCard != null && isStripeCard(savedCard)) {
				payments.put(ValidationError.ERROR_TYPE_STRIPE_SAVED_CARD,
						new StripeStoredCardPaymentParams(savedCard.getId(), cardCents).toJsonObject());
			} else if (savedCard != null) {
				payments.put(ValidationError.ERROR_TYPE_SAVED_CARD,
						new VestaStoredCardPaymentParams(session.getId(), cvn, savedCard.getId(), cardCents).toJsonObject());
			} else {
				Address address = getBillingAddress();
				payments.put(ValidationError.ERROR_TYPE_VESTA_CARD, new VestaCardPaymentParams(session.getId(),
						token.getTempToken(), token.getAccountLastFour(), mFirstNameEdit.getText().toString().trim(),
						mLastNameEdit.getText().toString().trim(), cvn, getIntegerFromSpinner(mExpMonthSpinner),
						getIntegerFromSpinner(mExpYearSpinner), address.getCountryCode(), address.getAddressOne(),
						address.getAddressTwo(), address.getCity(), address.getRegion(), address.getPostalCode(),
						token.getCardType(), isStoringCard(), cardCents).toJsonObject());
			}
		}
		if (mCashAdjustment > 0) {
			payments.put(ValidationError.ERROR_TYPE_CASH, new CashPaymentParams(mCashAdjustment).toJsonObject());
		}
		if (mPurchaseType == PurchaseType.ITEM) {
			CheckoutData checkoutData = mItemPurchaseInfo.getCheckoutData();
			// The item's credits contribution is added only when it is above 0.
			if (checkoutData.getCreditsContribution() != null && checkoutData.getCreditsContribution().getFractionalInt() > 0) {
				payments.put(ValidationError.ERROR_TYPE_CREDITS,
						new CreditsPaymentParams(checkoutData.getCreditsContribution().getFractionalInt()).toJsonObject());
			}
		}
		return payments;
	}

	private boolean isStoringCard() {
		// Adding a card or changing the Plus card always stores the card; other purchases follow
		// the checkbox.
		return mPurchaseType == PurchaseType.ADD_CARD || mPurchaseType == PurchaseType.PLUS_CARD_CHANGE
				|| mStoreCardCheck.isChecked();
	}

	/**
	 * The front saved address, or the one typed in the form (US addresses; the state's name is
	 * turned into its code).
	 */
	private Address getBillingAddress() {
		if (mUseSavedAddress && hasAddresses()) {
			return getSelectedAddress();
		}
		Object state = mStateSpinner.getSelectedItem();
		// A name missing from the map gives a null region.
		String stateCode = state != null ? GardetraUtils.getStatesMap().get(state.toString()) : null;
		// The typed address always gets the US country code.
		return new Address(mAddressEdit.getText().toString().trim(), mAddressTwoEdit.getText().toString().trim(),
				mCityEdit.getText().toString().trim(), stateCode, mZipCodeEdit.getText().toString().trim(),
				getString(R.string.country_code_us));
	}

	/*****************************
	 *     Order answers         *
	 *****************************/

	private final GardetraRestClient.CBORequestHandler mOrderRequestHandler = new GardetraRestClient.CBORequestHandler() {
		@Override
		public void handleSuccess(CreditBuyOrder creditBuyOrder) {
			// The order is created but not finished, so its status is polled.
			startPolling(creditBuyOrder);
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private final GardetraRestClient.AuctionPurchaseHandler mAuctionPurchaseHandler = new GardetraRestClient.AuctionPurchaseHandler() {
		@Override
		public void handleSuccess(CreditBuyOrder creditBuyOrder) {
			startPolling(creditBuyOrder);
		}

		@Override
		public void handleSuccess(PaymentLoopResult result) {
			// A loop result here means the purchase finished without an order to poll.
			handleOrderSuccess(null);
		}

		// Progress is shown by showProgress for the whole payment, so per-request start and finish
		// need no action.
		@Override
		public void handleStart() { }

		@Override
		public void handleFinish() { }

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private final GardetraRestClient.GetShippingLabelHandler mNewShippingLabelHandler = new GardetraRestClient.GetShippingLabelHandler() {
		@Override
		public void handleSuccess(ShippingLabelPaymentLoopResult result) {
			// The label came back at once, so no polling is needed.
			handleLabelReady(result);
		}

		@Override
		public void handleSuccess(CreditBuyOrder creditBuyOrder) {
			startPolling(creditBuyOrder);
		}

		@Override
		public void handleStart() { }

		@Override
		public void handleFinish() { }

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private final GardetraRestClient.PlusMembershipHandler mPlusMembershipHandler = new GardetraRestClient.PlusMembershipHandler() {
		@Override
		public void handleSuccess(CreditBuyOrder creditBuyOrder) {
			startPolling(creditBuyOrder);
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private final GardetraRestClient.ChangePlusCardRetryHandler mChangePlusCardRetryHandler = new GardetraRestClient.ChangePlusCardRetryHandler() {
		@Override
		public void handleSuccess(CreditBuyOrder creditBuyOrder) {
			startPolling(creditBuyOrder);
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private final GardetraRestClient.PlusCardsChangeHandler mPlusCardChangeHandler = new GardetraRestClient.PlusCardsChangeHandler() {
		@Override
		public void handleSuccess(CreditCard creditCard) {
			// The plain Plus card change is finished once the request succeeds.
			handleOrderSuccess(null);
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private final GardetraRestClient.AddCardHandler mAddCardHandler = new GardetraRestClient.AddCardHandler() {
		@Override
		public void handleSuccess(CreditCard card) {
			handleOrderSuccess(null);
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	/*****************************
	 *   Order status polling    *
	 *****************************/

	private void startPolling(CreditBuyOrder order) {
		// A success without an order is treated as a failed request.
		if (order == null) {
			handleRequestFailure(null);
			return;
		}
		mOrder = order;
		// elapsedRealtime does not jump when the wall clock is changed, so the max wait stays
		// accurate.
		mPollStartTime = SystemClock.elapsedRealtime();
		// The first status request goes out immediately; later ones wait for the refresh interval.
		pollOrderStatus();
	}

	/**
	 * Asks again after the order's refresh interval while its max wait has not passed; past it
	 * the order counts as failed.
	 */
	private void scheduleNextPoll() {
		// Stops polling once the fragment is detached.
		if (!isAdded()) {
			return;
		}
		// Missing or zero values use the defaults. With 60 s and 2 s, about 30 requests go out
		// before the timeout.
		int maxWaitSeconds = mOrder.getMaxWait() > 0 ? mOrder.getMaxWait() : DEFAULT_MAX_WAIT_SECONDS;
		int refreshSeconds = mOrder.getRefreshInterval() > 0 ? mOrder.getRefreshInterval() : DEFAULT_REFRESH_INTERVAL_SECONDS;
		// Multiplying by 1000L does the math in long, and the elapsed time counts from
		// startPolling.
		if (SystemClock.elapsedRealtime() - mPollStartTime >= maxWaitSeconds * 1000L) {
			handleOrderFailure(getString(R.string.error), ORDER_TIMEOUT_MESSAGE, false);
			return;
		}
		// onDestroy removes this runnable along with anything else queued on mPollHandler.
		mPollHandler.postDelayed(mPollRunnable, refreshSeconds * 1000L);
	}

	private final Runnable mPollRunnable = new Runnable() {
		@Override
		public void run() {
			pollOrderStatus();
		}
	};

	private void pollOrderStatus() {
		if (!isAdded()) {
			return;
		}
		try {
			// Credits, labels and both Plus types ask the buy order progress with their product
			// type; points and items have their own status requests.
			switch (mPurchaseType) {
				case CREDITS:
					GardetraRestClient.getCBOProgress(mOrderProgressHandler, mOrder.getId(), PRODUCT_TYPE_CREDIT);
					break;
				case SHIPPING_LABEL:
					GardetraRestClient.getCBOProgress(mOrderProgressHandler, mOrder.getId(), PRODUCT_TYPE_SHIPPING_LABEL,
							mParcelInfo.getAuctionId());
					break;
				case PLUS_PLAN:
				case PLUS_CARD_CHANGE:
					GardetraRestClient.getCBOProgress(mOrderProgressHandler, mOrder.getId(), PRODUCT_TYPE_SUBSCRIPTION);
					break;
				case POINTS:
					GardetraRestClient.getPointPurchaseStatus(mPointPurchaseStatusHandler, mOrder.getId());
					break;
				case ITEM:
					GardetraRestClient.getAuctionPurchaseStatus(mAuctionPurchaseStatusHandler, mItemPurchaseInfo.getAuctionId(),
							mOrder.getId(), mItemPurchaseInfo.isGinPurchase());
					break;
				// ADD_CARD never gets here, because its handler finishes without an order.
				default:
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handleRequestFailure(null);
		}
	}

	/**
	 * Buy order states: processing asks again, success completes, error reports the error. A
	 * card error leaves the form open so another card can be tried.
	 */
	private final GardetraRestClient.CBOProgressHandler mOrderProgressHandler = new GardetraRestClient.CBOProgressHandler() {
		@Override
		public void handleSuccess(ATRResponse atrResponse) {
			// A null response has no state and falls through to another poll.
			String state = atrResponse != null ? atrResponse.getState() : null;
			if (ATRResponse.ATR_RESPONSE_SUCCESS.equals(state)) {
				if (mPurchaseType == PurchaseType.SHIPPING_LABEL) {
					// A paid label still needs its PDF and tracking number, which the details
					// request returns.
					GardetraRestClient.getShippingLabelDetails(mShippingLabelDetailsHandler, mParcelInfo.getAuctionId(), mOrder.getId());
				} else {
					handleOrderSuccess(atrResponse.getMessage());
				}
			} else if (ATRResponse.ATR_RESPONSE_ERROR.equals(state)) {
				ATRBuyOrderError buyOrderError = atrResponse.getError() != null ? atrResponse.getError().getBuyOrderError() : null;
				// Only a card error keeps the form open for another try.
				boolean isCardError = buyOrderError != null && ATRBuyOrderError.CARD_ERROR.equals(buyOrderError.getErrorType());
				String message = atrResponse.getMessage();
				// Without a message, the card or processor error text from the buy order is used.
				if (message == null && buyOrderError != null) {
					message = isCardError ? buyOrderError.getCardError() : buyOrderError.getProcessorError();
				}
				handleOrderFailure(getString(R.string.error), message, isCardError);
			} else {
				// Any other state, processing included, waits and asks again.
				scheduleNextPoll();
			}
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	/**
	 * 200 means done; 206 still in progress.
	 */
	private final GardetraRestClient.PointPurchaseStatusHandler mPointPurchaseStatusHandler = new GardetraRestClient.PointPurchaseStatusHandler() {
		@Override
		public void handleSuccess(PaymentLoopResult result) {
			// Status 200 completes the purchase; any other status schedules the next poll.
			handleLoopResult(result, 200);
		}

		@Override
		public void handleStart() { }

		@Override
		public void handleFinish() { }

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private final GardetraRestClient.AuctionPurchaseStatusHandler mAuctionPurchaseStatusHandler = new GardetraRestClient.AuctionPurchaseStatusHandler() {
		@Override
		public void handleSuccess(PaymentLoopResult result) {
			handleLoopResult(result, 200);
		}

		@Override
		public void handleStart() { }

		@Override
		public void handleFinish() { }

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	/**
	 * The label of a paid buy order: 200 carries it; 206 means it is still being made, and the
	 * label progress is then polled until it reports 201.
	 */
	private final GardetraRestClient.GetShippingLabelDetailsHandler mShippingLabelDetailsHandler = new GardetraRestClient.GetShippingLabelDetailsHandler() {
		@Override
		public void handleSuccess(ShippingLabelPaymentLoopResult result) {
			// 200 carries the label; any other status moves to polling the label progress.
			if (result.getLoopingStatus() == 200) {
				handleLabelReady(result);
			} else {
				pollLabelProgress();
			}
		}

		@Override
		public void handleStart() { }

		@Override
		public void handleFinish() { }

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private void pollLabelProgress() {
		if (!isAdded()) {
			return;
		}
		try {
			// Polls with the same order id and the parcel's auction id.
			GardetraRestClient.getShippingLabelLoopingProgress(mLabelProgressHandler, mOrder.getId(), mParcelInfo.getAuctionId());
		} catch (JSONException e) {
			e.printStackTrace();
			handleRequestFailure(null);
		}
	}

	private final GardetraRestClient.PaymentProgressHandler mLabelProgressHandler = new GardetraRestClient.PaymentProgressHandler() {
		@Override
		public void handleSuccess(PaymentLoopResult result) {
			// Status 201 means the label is ready; the result is cast to the label type so its PDF
			// and tracking number can be read.
			if (result != null && result.getLoopingStatus() == 201) {
				handleLabelReady((ShippingLabelPaymentLoopResult) result);
				return;
			}
			// Uses the same limits and start time as scheduleNextPoll, so the time spent in both
			// poll loops counts toward one max wait.
			int maxWaitSeconds = mOrder.getMaxWait() > 0 ? mOrder.getMaxWait() : DEFAULT_MAX_WAIT_SECONDS;
			int refreshSeconds = mOrder.getRefreshInterval() > 0 ? mOrder.getRefreshInterval() : DEFAULT_REFRESH_INTERVAL_SECONDS;
			// A detached fragment stops the label loop.
			if (!isAdded()) {
				return;
			}
			if (SystemClock.elapsedRealtime() - mPollStartTime >= maxWaitSeconds * 1000L) {
				handleOrderFailure(getString(R.string.error), ORDER_TIMEOUT_MESSAGE, false);
				return;
			}
			// Each retry posts a new runnable, which onDestroy still removes because it clears
			// every callback on the handler.
			mPollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pollLabelProgress();
				}
			}, refreshSeconds * 1000L);
		}

		@Override
		public void handleValidationFailure(ValidationError error) {
			handleRequestFailure(error);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleRequestFailure(error);
		}
	};

	private void handleLoopResult(PaymentLoopResult result, int doneStatus) {
		// A null result counts as not done and is polled again.
		if (result != null && result.getLoopingStatus() == doneStatus) {
			handleOrderSuccess(null);
		} else {
			scheduleNextPoll();
		}
	}

	private void handleLabelReady(ShippingLabelPaymentLoopResult result) {
		// Clears the paying state before handing the label's PDF URL and tracking number to the
		// activity.
		mIsPaying = false;
		showProgress(false);
		PayActivity activity = getPayActivity();
		if (activity != null) {
			activity.handleSuccessfulLabelPurchase(result.getPdfUrl(), result.getTrackingNumber());
		}
	}

	/*****************************
	 *          Results          *
	 *****************************/

	private void handleOrderSuccess(String message) {
		// Cleared before the activity check, so a later attempt is not blocked even if the screen
		// is gone.
		mIsPaying = false;
		showProgress(false);
		PayActivity activity = getPayActivity();
		if (activity == null) {
			return;
		}
		// SHIPPING_LABEL never gets here; labels finish through handleLabelReady.
		switch (mPurchaseType) {
			case CREDITS:
				if (mIsForVerification) {
					activity.completeBuyOrderForVerification();
				} else {
					activity.completeBuyOrder(true, message);
				}
				break;
			case POINTS:
				// While bidding or verifying the caller takes the result back; otherwise the confirmation opens.
				if (mIsForVerification) {
					activity.completeBuyOrderForVerification();
				} else if (mIsBuyingOnBidding) {
					activity.completeBuyOrder(true, message);
				} else {
					activity.completeReload(true);
				}
				break;
			case ITEM:
				activity.finishWithResultOk();
				break;
			case PLUS_PLAN:
				activity.completeBuyOrderForPlusPlan(true);
				break;
			case PLUS_CARD_CHANGE:
				if (mIsRetry) {
					activity.completeBuyOrderForRetry();
				} else {
					activity.handlePlusCardChangeSuccess();
				}
				break;
			case ADD_CARD:
				activity.handleAddCardSuccess();
				break;
			default:
				break;
		}
	}

	/**
	 * Shows why the order failed. With canRetry (a card error) the form stays for another try;
	 * otherwise the failure is handed to PayActivity the way the purchase reports one.
	 */
	private void handleOrderFailure(String title, String message, boolean canRetry) {
		mIsPaying = false;
		showProgress(false);
		final PayActivity activity = getPayActivity();
		if (activity == null) {
			return;
		}
		// Falls back to the generic text when the order gave no message.
		final String shownMessage = message != null ? message : getString(R.string.unable_to_process);
		DialogInterface.OnClickListener onOk = null;
		// A card error gets no OK action, so the dialog only closes and the form stays open for
		// another card.
		if (!canRetry) {
			onOk = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reportFailure(activity, shownMessage);
				}
			};
		}
		GardetraUtils.showTitledMessage(activity, title, shownMessage, onOk);
	}

	private void reportFailure(PayActivity activity, String message) {
		// The activity may finish while the dialog is open; then nothing is reported.
		if (activity.isFinishing()) {
			return;
		}
		switch (mPurchaseType) {
			case CREDITS:
				// A credits failure while bidding or verifying only shows the dialog.
				if (!mIsBuyingOnBidding && !mIsForVerification) {
					activity.completeBuyOrder(false, message);
				}
				break;
			case POINTS:
				if (!mIsBuyingOnBidding) {
					activity.completeReload(false);
				}
				break;
			case SHIPPING_LABEL:
				activity.handleShipmentError();
				break;
			case PLUS_PLAN:
				activity.completeBuyOrderForPlusPlan(false);
				break;
			// For items, card changes and added cards, the dialog is the only report.
			default:
				break;
		}
	}

	/**
	 * A rejected request (validation, card, network) leaves the form open for a correction.
	 */
	private void handleRequestFailure(RequestError error) {
		mIsPaying = false;
		showProgress(false);
		PayActivity activity = getPayActivity();
		if (activity == null) {
			return;
		}
		// Shows the server's title and message when there is an error object, and the generic
		// error otherwise.
		if (error != null) {
			GardetraUtils.showTitledMessage(activity, error.getTitle(), error.getMessage());
		} else {
			GardetraUtils.showTitledMessage(activity, getString(R.string.error), getString(R.string.unable_to_process));
		}
	}

	private void showProgress(boolean show) {
		PayActivity activity = getPayActivity();
		if (activity == null) {
			return;
		}
		if (show) {
			activity.showProgressDialog(getString(R.string.generic_loading));
		} else {
			activity.dismissProgressDialog();
		}
	}

	private PayActivity getPayActivity() {
		PayActivity activity = (PayActivity) getActivity();
		// Returns null when detached or finishing, so late network callbacks do nothing to a
		// closed screen.
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		return activity;
	}

	/**
	 * Receives PayActivity's whole extras bundle; the KEY_ constants there say what is paid for.
	 */
	public static PayFragment newInstance(Bundle extras) {
		PayFragment fragment = new PayFragment();
		// The extras are copied into a new Bundle. A null bundle gives empty arguments, which
		// resolve to a CREDITS purchase with a cost of 0.
		fragment.setArguments(extras != null ? new Bundle(extras) : new Bundle());
		return fragment;
	}
}
