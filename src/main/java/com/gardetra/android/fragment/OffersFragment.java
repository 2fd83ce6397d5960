/*
 * Shows the wallet's offers screen: it loads offers over REST when created, then fills two lists
 * of offer views and runs an animated counter of recent earnings. The fetch starts in onCreate and
 * runs alongside view setup; mOfferHandler's success path copies the response into fields and
 * calls initViewsOnLoadingDone, which needs the views from onCreateView and the inflater from
 * onActivityCreated. The counter is a row of digit panels whose current digits sit in their view
 * tags; a CountDownTimer calls rollUp every 80 ms, carrying into higher panels and rebuilding the
 * row when every panel overflows. Taps are routed by offer slug to an AppLovin video, a
 * TapResearch survey wall or a web view.
 */
package com.gardetra.android.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.application.WalletActivity;
import com.gardetra.android.application.WebViewActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.UserProfileData;
import com.gardetra.api.model.offer.OfferItem;
import com.gardetra.api.model.offer.Offers;
import com.tapr.sdk.PlacementListener;
import com.tapr.sdk.TRPlacement;
import com.tapr.sdk.TapResearch;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class OffersFragment extends Fragment {
	public static final String TAG = OffersFragment.class.getSimpleName();

	/**
	 * Largest panel count the counter grows to; once a row this long overflows, rollUp sets every
	 * panel back to 0 instead of widening the row.
	 */
	public static final int MAX_DIGITS = 12;
	/**
	 * Length of each half of a digit flip, so one animated digit change takes 400 ms in total.
	 */
	public static final int ROLLING_NUMBER_ANIMATION_DURATION = 200;
	/**
	 * Tick period of the counting timer; the units digit advances once per tick, faster than one
	 * full flip.
	 */
	public static final int ROLLING_NUMBER_UPDATE_INTERVAL = 80;

	/**
	 * Offers whose slug matches either value, ignoring case, are handled in-app rather than opened
	 * in a web view.
	 */
	public static final String APP_LOVIN_SLUG = "applovin";
	public static final String TAP_RESEARCH_SLUG = "tapresearch";

	private View mRootView;
	private TextView mIntroTv;
	private TextView mFeaturedOffersHeaderTv;
	private TextView mOtherOffersHeaderTv;
	private TextView mPlusPromoTv;
	private TextView mCreditsEarnedTodayTv;
	private TextView mPropsBonusTv;
	private ImageView mPropsBonusImage;
	private RelativeLayout mPlusPromoView;
	private RelativeLayout mPlusMemberContainer;
	private RelativeLayout mPlanOnHoldContainer;
	private RelativeLayout mPropsBonusView;
	private LinearLayout mCreditsEarnedContainer;
	private LinearLayout mFeaturedOffersViews;
	private LinearLayout mOtherOffersViews;
	/**
	 * Digit panels ordered from the units digit at index 0 upward; rollUp relies on this order to
	 * find the next panel to carry into.
	 */
	private ArrayList<View> mNumbersHolderList;
	private LayoutInflater mInflater;

	private Offers mOffers;
	private List<OfferItem> mFeaturedOffersList;
	private List<OfferItem> mOtherOffersList;
	/**
	 * Whole part of the recent-earnings value from the last successful load; it seeds the
	 * counter's first digits.
	 */
	private long mStartingCreditsEarned;
	private Boolean mPromotePlus;

	/**
	 * Counting timer; replaced on each rebuild and cancelled before a rebuild and in onDestroy.
	 */
	private CountDownTimer mTimerTick;

	/**
	 * Set asynchronously by the TapResearch callback and stays null until a usable placement
	 * arrives.
	 */
	private TRPlacement mPlacement;

	/*----------------------------------------------------------------------
	 * Life cycle methods										|
	 -----------------------------------------------------------------------*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The request starts before any view exists; its success path later touches views and the
		// inflater, which are only set in onCreateView and onActivityCreated.
		loadOffers();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.fragment_offers, container, false);

		mIntroTv = (TextView)mRootView.findViewById(R.id.offers_intro);
		mFeaturedOffersHeaderTv = (TextView)mRootView.findViewById(R.id.featured_offers_header);
		mOtherOffersHeaderTv = (TextView)mRootView.findViewById(R.id.other_offers_header);

		mPlusPromoTv = (TextView)mRootView.findViewById(R.id.plus_promo_textview);
		mCreditsEarnedTodayTv = (TextView)mRootView.findViewById(R.id.credits_earned_today);
		mPropsBonusTv = (TextView)mRootView.findViewById(R.id.props_bonus_textview);
		mPropsBonusImage = (ImageView)mRootView.findViewById(R.id.props_bonus_image);
		mPlusPromoView = (RelativeLayout)mRootView.findViewById(R.id.plus_promo_view);
		mPlusMemberContainer = (RelativeLayout)mRootView.findViewById(R.id.plus_member_info_container);
		mPlanOnHoldContainer = (RelativeLayout)mRootView.findViewById(R.id.plus_onhold_container);
		mPropsBonusView = (RelativeLayout)mRootView.findViewById(R.id.props_bonus_view);
		mCreditsEarnedContainer = (LinearLayout)mRootView.findViewById(R.id.numbers_container);
		mFeaturedOffersViews = (LinearLayout)mRootView.findViewById(R.id.featured_offers_views);
		mOtherOffersViews = (LinearLayout)mRootView.findViewById(R.id.other_offers_views);

		// With ink disabled, the earnings label switches to its credits wording, matching the
		// intro text chosen in initViewsOnResume.
		if (!GardetraApplication.getInstance().isInkEnabled()) {
			mCreditsEarnedTodayTv.setText(getString(R.string.credits_earned_today_credits));
		}

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept for the row and digit-panel inflation done after the offers response arrives.
		mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public void onResume() {
		super.onResume();
		initViewsOnResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer ticks with no end set, so it must be cancelled here or its callbacks keep
		// running after the fragment is destroyed.
		if (mTimerTick != null) {
			mTimerTick.cancel();
		}
	}

	/*----------------------------------------------------------------------
	 * View methods										|
	 -----------------------------------------------------------------------*/
	private void initViewsOnResume() {
		// Both views are hidden again on every resume.
		mPlusPromoView.setVisibility(View.GONE);
		mPlanOnHoldContainer.setVisibility(View.GONE);

		if (GardetraApplication.getInstance().isInkEnabled()) {
			mIntroTv.setText(R.string.offers_intro);
		} else {
			mIntroTv.setText(R.string.offers_intro_credits);
		}
		UserProfileData currentUserProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
		Float promoPropsBonus = null;
		if (currentUserProfile != null) {
			promoPropsBonus = currentUserProfile.propsOfferBonus;
		}
		// A missing profile, a null bonus and a zero bonus all get the no-bonus text.
		if (promoPropsBonus == null || promoPropsBonus == 0) {
			mPropsBonusTv.setText(getString(R.string.offers_intro_wout_bonus));
		} else {
			// The bonus is a fraction shown as a whole percent, truncated: 0.25 becomes 25.
			mPropsBonusTv.setText(String.format(getString(R.string.offers_intro_w_bonus), (int)(promoPropsBonus * 100)));
		}

		TapResearch tr = TapResearch.getInstance();
		tr.initPlacement("YOUR_TAPRESEARCH_PLACEMENT_ID", new PlacementListener() {
			@Override
			public void onPlacementReady(TRPlacement placement) {
				// A placement code of -1 is ignored, leaving mPlacement as it was, so a
				// TapResearch tap then shows the unavailable message unless an earlier placement
				// was stored.
				if (placement.getPlacementCode() != -1) {
					mPlacement = placement;
				}
			}
		});
	}

	private void initViewsOnLoadingDone() {
		// init Props Image view
		UserProfileData mUserProfile = GardetraUserManager.getInstance().getCurrentUserProfile();

		// The same integer pair is used for width and height, and the same pixel pair for display,
		// so the badge is square.
		downloadAndSetImage(mUserProfile.propsBadgeUrl
				, getResources().getInteger(R.integer.offer_props_image_size_integer)
				, getResources().getInteger(R.integer.offer_props_image_size_integer)
				, getResources().getDimensionPixelSize(R.dimen.offer_props_bonus_image_size)
				, getResources().getDimensionPixelSize(R.dimen.offer_props_bonus_image_size)
				, R.drawable.blank_image
				, mPropsBonusImage);

		// Only when both lists are null or empty is the error dialog shown; returning here means
		// no offer rows are built and no counter starts.
		if ((mFeaturedOffersList == null || mFeaturedOffersList.size() == 0)
				&& (mOtherOffersList == null || mOtherOffersList.size() == 0)) {
			buildNoOfferDialog();
			return;
		}

		// build featured offers - show header view only if there are featured offers to show
		if (mFeaturedOffersList != null && mFeaturedOffersList.size() > 0) {
			mFeaturedOffersHeaderTv.setText(R.string.featured_offers);
			buildFeaturedOffersView();
		} else {
			mFeaturedOffersHeaderTv.setVisibility(View.GONE);
		}

		// build other offers - show header view only if there are other offers to show
		if (mOtherOffersList != null && mOtherOffersList.size() > 0) {
			mOtherOffersHeaderTv.setText(R.string.other_offers);
			buildOtherOffersView();
		} else {
			mOtherOffersHeaderTv.setVisibility(View.GONE);
		}

		// show credits earned
		buildEarnedCreditsView(null);
	}

	/**
	 * A null argument starts the counter from mStartingCreditsEarned; a non-null string comes from
	 * rollUp's overflow and replaces the existing panels. Digits are read right to left and each
	 * panel is inserted at container index 0, so the first panel made, the units digit, ends up
	 * rightmost and at list index 0. Example: 457 gives 6 panels, filled 7, 5, 4, then 0, 0, 0,
	 * shown as 000457.
	 */
	private void buildEarnedCreditsView(String startingNumberString) {
		int numberOfDigits;
		mNumbersHolderList = new ArrayList<>();

		if (startingNumberString != null) {
			// The old timer must stop first, or it would keep calling rollUp on the panels being
			// replaced.
			if (mTimerTick != null) {
				mTimerTick.cancel();
			}
			numberOfDigits = startingNumberString.length() + 3;
			mCreditsEarnedContainer.removeAllViews();
		} else {
			startingNumberString = String.valueOf(mStartingCreditsEarned);
			// Three extra leading zero panels give the count room to carry upward before the row
			// needs rebuilding.
			numberOfDigits = String.valueOf(mStartingCreditsEarned).length() + 3; // add three extra leading digits for the rolling effect
		}

		char[] startingNumberCharArray = startingNumberString.toCharArray();
		int textLength = startingNumberCharArray.length;

		for (int i = 1; i <= numberOfDigits; i++) {
			View numberPanel = mInflater.inflate(R.layout.rolling_number_holder, null);
			int digitValue = 0;
			// Once the string's digits run out, the remaining panels are leading zeros.
			if (textLength > 0) {
				textLength--;
				digitValue = Character.getNumericValue(startingNumberCharArray[textLength]);
			}

			// Panels are built without animation; this also stores the digit in the panel's tag,
			// which rollUp reads.
			setRollingNumberBackgroundImage(numberPanel, digitValue, false);

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			numberPanel.setPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.list_cell_padding_minimal)
					, getActivity().getResources().getDimensionPixelSize(R.dimen.list_cell_padding_minimal)
					, getActivity().getResources().getDimensionPixelSize(R.dimen.list_cell_padding_minimal)
					, getActivity().getResources().getDimensionPixelSize(R.dimen.list_cell_padding_minimal));

			mCreditsEarnedContainer.addView(numberPanel, 0, lp);
			mNumbersHolderList.add(numberPanel);
		}
		// Counting starts as soon as the row exists, on both the first build and a rebuild.
		startCounting();
	}

	/**
	 * Either swaps the image and tag at once, or hands the change to the flip animation, which
	 * updates both only when its first half ends.
	 */
	private void setRollingNumberBackgroundImage(View numberPanel, int digit, boolean forceAnimation) {
		if (forceAnimation) {
			animateRollingNumberBackgroundImage(numberPanel, digit);
			return;
		}
		ImageView rollingNumberHolder = (ImageView)numberPanel.findViewById(R.id.rolling_number_image);
		int imageResourceId = getImageResourceId(digit);
		rollingNumberHolder.setImageResource(imageResourceId);
		numberPanel.setTag(digit);
	}

	/**
	 * Flips the panel edge-on around its vertical axis (0 to 90 degrees), swaps in the new digit
	 * image and tag at that point, then turns it back from -90 to 0. Because the tag changes only
	 * after the 200 ms roll-out, a rollUp reaching this panel during that time still reads the old
	 * digit.
	 */
	private void animateRollingNumberBackgroundImage(final View numberPanel, final int digit) {
		final ImageView rollingNumberHolder = (ImageView)numberPanel.findViewById(R.id.rolling_number_image);

		final AnimatorSet animSet = new AnimatorSet();
		final ObjectAnimator animRollIn = ObjectAnimator.ofFloat(numberPanel, "rotationY", -90, 0);
		animRollIn.setDuration(ROLLING_NUMBER_ANIMATION_DURATION);
		animRollIn.setInterpolator(new AccelerateDecelerateInterpolator());

		ObjectAnimator animRollOut = ObjectAnimator.ofFloat(numberPanel, "rotationY", 0, 90);
		animRollOut.setDuration(ROLLING_NUMBER_ANIMATION_DURATION);
		animRollOut.setInterpolator(new AccelerateDecelerateInterpolator());

		animRollOut.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {

			}

			@Override
			public void onAnimationEnd(Animator animator) {
				numberPanel.setTag(digit);
				rollingNumberHolder.setImageResource(getImageResourceId(digit));
				animRollIn.start();
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});

		// The set holds only the roll-out; the roll-in is started from the listener above.
		animSet.play(animRollOut);
		animSet.start();
	}

	/**
	 * Adds one to the panel's digit and carries into the next-higher panel when it passes 9. The
	 * units panel (index 0) changes without animation, since it changes every tick. Example: 0199
	 * gives units 9 to 0, tens 9 to 0 with a flip, then hundreds 1 to 2, showing 0200.
	 */
	private void rollUp(View numberPanel) {
		int digit = (Integer)numberPanel.getTag();
		int digitIndex = mNumbersHolderList.indexOf(numberPanel);
		if (digit == 9) {
			boolean shouldAnimate = false;
			if (digitIndex!=0) shouldAnimate = true;
			setRollingNumberBackgroundImage(numberPanel, 0, shouldAnimate);

			// Not the top panel, so the carry moves one place up by recursion.
			if (digitIndex < mNumbersHolderList.size() - 1) {
				rollUp(mNumbersHolderList.get(digitIndex + 1));
			} else {
				// The top panel overflowed, so the whole count has wrapped past all nines.
				if (mNumbersHolderList.size() == MAX_DIGITS) {
					for (View numberHolder : mNumbersHolderList) {
						shouldAnimate = false;
						if (digitIndex!=0) shouldAnimate = true;
						setRollingNumberBackgroundImage(numberHolder, 0, shouldAnimate);
					}
				} else {
					// One 9 per existing panel: six panels give "999999", which is rebuilt with
					// three more leading panels as 000999999 and counts on from there.
					String nextStartingNumberString = "";
					for (View view : mNumbersHolderList) {
						nextStartingNumberString += "9";
					}
					buildEarnedCreditsView(nextStartingNumberString);
				}
			}
		} else {
			boolean shouldAnimate = false;
			if (digitIndex!=0) shouldAnimate = true;
			setRollingNumberBackgroundImage(numberPanel, digit + 1, shouldAnimate);
		}
	}

	private void startCounting() {
		// Long.MAX_VALUE as the total length makes the timer in effect never finish, so onFinish
		// has nothing to do; it stops only when cancelled.
		mTimerTick = new CountDownTimer(Long.MAX_VALUE, ROLLING_NUMBER_UPDATE_INTERVAL) {
			@Override
			public void onFinish() {

			}

			@Override
			public void onTick(long remainingTime) {
				// Each tick adds one at the units panel; any carry moves upward from there.
				rollUp(mNumbersHolderList.get(0));
			}
		};
		mTimerTick.start();
	}

	/**
	 * Lays featured offers out two to a row, left slot first. Example: three offers fill the left
	 * and right of one double row, then the left of a second double row. A single-slot row is used
	 * only when the whole list has exactly one offer.
	 */
	private void buildFeaturedOffersView() {
		mFeaturedOffersViews.removeAllViews();
		boolean grabFromLeft = true;
		View row = null;
		ImageView offerImage;
		int listSize = mFeaturedOffersList.size();
		for (int i=0; i < listSize; i++){
			OfferItem offer = mFeaturedOffersList.get(i);
			if (grabFromLeft) {
				if (listSize == 1) {
					row = mInflater.inflate(R.layout.featured_offers_row_single, null);
				} else {
					row = mInflater.inflate(R.layout.featured_offers_row_double, null);
				}
				// The view was just inflated with no root, so this detach is only a guard before
				// adding it.
				if (row.getParent() != null) {
					((ViewGroup)row.getParent()).removeView(row);
				}
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				mFeaturedOffersViews.addView(row, lp);
				offerImage = (ImageView)row.findViewById(R.id.featured_offer_image_left);
				grabFromLeft = false;
			} else {
				offerImage = (ImageView)row.findViewById(R.id.featured_offer_image_right);
				grabFromLeft = true;
			}
			// The click listener reads the offer back from this tag.
			offerImage.setTag(offer);
			offerImage.setOnClickListener(mOnOfferClickListener);

			downloadAndSetImage(offer.getFeaturedImageUrl()
					, getResources().getInteger(R.integer.featured_offer_grid_image_width_integer)
					, getResources().getInteger(R.integer.featured_offer_grid_image_height_integer)
					, getResources().getDimensionPixelSize(R.dimen.featured_offer_grid_image_width)
					, getResources().getDimensionPixelSize(R.dimen.featured_offer_grid_image_height)
					, R.drawable.offer_default
					, offerImage);
		}
	}

	/**
	 * Builds one row per other offer, with title, description and image; the tap handler gets the
	 * offer from the row's tag.
	 */
	private void buildOtherOffersView() {
		// display rows
		int listSize = mOtherOffersList.size();
		for (int i=0; i < listSize; i++){
			OfferItem offer = mOtherOffersList.get(i);

			if (APP_LOVIN_SLUG.equalsIgnoreCase(offer.getSlug())) {
				// An AppLovin offer is left out entirely when its video has not loaded, and when
				// it is kept the host activity is first given the user id.
				if (!((GardetraBaseActivity)getActivity()).isAppLovinVideoLoaded()) {
					continue;
				}
				((GardetraBaseActivity)getActivity()).setAppLovinVideoUserId();
			}

			if (TAP_RESEARCH_SLUG.equalsIgnoreCase(offer.getSlug())) {
				TapResearch tr = TapResearch.getInstance();
				// The TapResearch user id is set while building the row, before any tap can open
				// the survey wall.
				tr.setUniqueUserIdentifier(Integer.toString(GardetraUserManager.getInstance().UserId()));
			}

			View row = mInflater.inflate(R.layout.other_offers_row, null);
			LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.setMargins(getResources().getDimensionPixelSize(R.dimen.list_border_margin), 0, getResources().getDimensionPixelSize(R.dimen.list_border_margin), 0);

			row.setTag(offer);
			row.setOnClickListener(mOnOfferClickListener);

			// Picks the rounded-corner drawable by position: list size and index decide the first,
			// middle, last or only row.
			setRowViewBackGround(row, listSize, i);

			((TextView)row.findViewById(R.id.other_offers_row_title)).setText(offer.getName());
			((TextView)row.findViewById(R.id.other_offers_row_desc)).setText(offer.getDescription());
			mOtherOffersViews.addView(row, lp);

			ImageView offerImage =  (ImageView)row.findViewById(R.id.other_offers_row_image);
			downloadAndSetImage(offer.getImageUrl()
					, getResources().getInteger(R.integer.offer_row_image_size_integer)
					, getResources().getInteger(R.integer.offer_row_image_size_integer)
					, getResources().getDimensionPixelSize(R.dimen.other_offer_row_image_size)
					, getResources().getDimensionPixelSize(R.dimen.other_offer_row_image_size)
					, R.drawable.offer_default
					, offerImage);
		}
	}

	private void setRowViewBackGround(View row, int listSize, int index) {
		// set background for row
		if (listSize == 1) {
			row.setBackgroundResource(R.drawable.bg_list_only_one_row);
		} else if (index == 0) {
			row.setBackgroundResource(R.drawable.bg_list_top);
		} else if (index == (listSize - 1)) {
			row.setBackgroundResource(R.drawable.bg_list_bottom);
		} else {
			row.setBackgroundResource(R.drawable.bg_list_middle);
		}
	}

	/**
	 * Used both when the response is null and when both offer lists are empty; it records a
	 * non-fatal error, tells the user and hides the earnings label.
	 */
	private void buildNoOfferDialog() {
		// Log the exception
		FirebaseCrashlytics.getInstance().recordException(
				new IllegalArgumentException(TAG + "Offer is null from server")
		);

		// Show dialog
		GardetraUtils.showTitledMessage((GardetraBaseActivity)getActivity()
				, getString(R.string.offers_unavailable_title)
				, getString(R.string.offers_unavaible_message));
		// Hides the earnings label because no counter is built in this case.
		mCreditsEarnedTodayTv.setVisibility(View.GONE);
	}

	/*----------------------------------------------------------------------
	 * Util methods									  	  |
	 -----------------------------------------------------------------------*/
	private void downloadAndSetImage(String imageUrl, int sizeWidth, int sizeHeight, int dimensionWidth, int dimenstionHeight, int defaultImage, ImageView offerImage) {
		// Request a resized image for the given size
		String mobileImageUrl = GardetraUtils.buildResizableImageUrl(GardetraApplication.getInstance(), imageUrl, sizeWidth, sizeHeight, "s", null);
		GardetraApplication.getImageLoader().DisplayImage(mobileImageUrl
				, offerImage
				, defaultImage
				, null
				, dimensionWidth
				, dimenstionHeight);
	}

	/*----------------------------------------------------------------------
	 * Data methods										  	  |
	 -----------------------------------------------------------------------*/
	private void loadOffers() {
		// The progress dialog shown here is dismissed in handleLoadingComplete when handleFinish
		// reports success.
		try {
			((GardetraBaseActivity)getActivity()).showProgressDialog(null);
			// Results arrive later through mOfferHandler's callbacks.
			GardetraRestClient.getOffers(mOfferHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*----------------------------------------------------------------------
	 * Listeners											  |
	 -----------------------------------------------------------------------*/
	View.OnClickListener mOnOfferClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tappable view carries its OfferItem in its tag; offers without an in-app slug
			// open their URL in a web view.
			OfferItem offer = (OfferItem) v.getTag();
			if (APP_LOVIN_SLUG.equalsIgnoreCase(offer.getSlug())) {
				((GardetraBaseActivity)getActivity()).showAppLovinVideo();
				return;
			}

			if (TAP_RESEARCH_SLUG.equalsIgnoreCase(offer.getSlug())) {
				// Without a usable placement, or when no survey wall is available, the user gets a
				// message instead.
				if (mPlacement != null && mPlacement.isSurveyWallAvailable()) {
					mPlacement.showSurveyWall(null);
				} else {
					GardetraUtils.showMessage(getActivity(), "Offer not available at the moment. Please try again later.");
				}
				return;
			}

			Intent intent = new Intent(getActivity(), WebViewActivity.class);
			intent.putExtra("url", ((OfferItem)v.getTag()).getUrl());
			startActivity(intent);
		}
	};

	/*----------------------------------------------------------------------
	 * REST Api Handlers (Get)						  	  |
	 -----------------------------------------------------------------------*/
	GardetraRestClient.OffersHandler mOfferHandler = new GardetraRestClient.OffersHandler() {
		// Each callback reuses handleLoadingComplete, and handleFinish passes success, so the
		// progress dialog is dismissed there.
		@Override
		public void handleSuccess(Offers offers) {
			WalletActivity activity = (WalletActivity)getActivity();
			// The host is cast to WalletActivity; the views are touched only while it is present,
			// not finishing, and the fragment is still added.
			if (activity != null && !activity.isFinishing() && isAdded()) {
				if (offers != null) {
					mOffers = offers;
					mFeaturedOffersList = mOffers.getFeaturedOffersList();
					mOtherOffersList = mOffers.getOtherOffersList();
					// The cast drops the fraction: 12.7 starts the counter at 12.
					mStartingCreditsEarned = (long)offers.getRecentEarnings().getFractionalXNKDouble();
					mPromotePlus = offers.getPromotePlus();
					initViewsOnLoadingDone();
				} else {
					buildNoOfferDialog();
				}
			}
		}

		@Override
		public void handleValidationFailure(ValidationError validationError) {
			handleLoadingComplete(false, validationError);
		}

		@Override
		public void handleFinish() {
			handleLoadingComplete(true, null);
		}

		@Override
		public void handleFailure(RequestError error) {
			handleLoadingComplete(false, error);
		}
	};

	/*----------------------------------------------------------------------
	 * Handlers												  |
	 -----------------------------------------------------------------------*/
	private void handleLoadingComplete(boolean success, RequestError error) {
		// The same attachment check as in handleSuccess guards the dialogs and the fragment
		// removal.
		WalletActivity activity = (WalletActivity) getActivity();
		if (activity != null && !activity.isFinishing() && isAdded()) {
			if (success) {
				activity.dismissProgressDialog();
			} else {
				// On failure the error's title and message are shown and the fragment is animated
				// out of the wallet activity.
				GardetraUtils.showTitledMessage(activity, error.getTitle(), error.getMessage());
				activity.animateFragmentOut(this);
			}
		}
	}

	/*----------------------------------------------------------------------
	 * Helper methods										  |
	 -----------------------------------------------------------------------*/
	private int getImageResourceId(int digit) {
		// Maps 0 through 9 to their digit drawables and returns 0 for any other value.
		switch (digit) {
			case 0:
				return R.drawable.zero;
			case 1:
				return R.drawable.one;
			case 2:
				return R.drawable.two;
			case 3:
				return R.drawable.three;
			case 4:
				return R.drawable.four;
			case 5:
				return R.drawable.five;
			case 6:
				return R.drawable.six;
			case 7:
				return R.drawable.seven;
			case 8:
				return R.drawable.eight;
			case 9:
				return R.drawable.nine;
		}
		return 0;
	}

	/*----------------------------------------------------------------------
	 * Factory methods										   |
	 -----------------------------------------------------------------------*/
	public static OffersFragment newInstance(Bundle args) {
		// Creates the fragment with the given arguments attached.
		OffersFragment fragment = new OffersFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
