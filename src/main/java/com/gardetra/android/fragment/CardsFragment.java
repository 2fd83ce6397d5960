/*
 * Card data reaches the fragment as a JSON string in its arguments and is parsed in onCreate into
 * mCardsInfo, whose card list (mCardList) is what CardAdapter reads. PaymentUtil does the loading
 * and reports back through the listener methods. onLoadingCardsComplete either replaces mCardsInfo
 * (during a refresh, or when there were no cards yet) or merges a further page into it, then
 * passes the whole result to PayActivity.refreshCardsInfo. mDoLoadMoreItems is closed before each
 * page request and reopened from the new pagination once the page arrives. A deletion is sent
 * through GardetraRestClient, and the local list changes only when the server reports success.
 */
package com.gardetra.android.fragment;

import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.application.PayActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.error.ValidationError;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.CreditCard;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved cards in a RecyclerView, pages in more as the user scrolls, and reports to
 * PayActivity: a tap picks the card (setDisplayCard), a long press deletes it after a confirmation
 * (deleteCard), and the add button asks for a new card (addNewCard).
 */
public class CardsFragment extends Fragment implements PaymentUtil.PaymentUtilListener {

	public static final String TAG = CardsFragment.class.getSimpleName();
	/**
	 * Argument keys; newInstance writes them and onCreate reads them back.
	 */
	public static final String KEY_CARDS_BUNDLE = "KEY_CARDS_BUNDLE";
	public static final String KEY_SHOW_CHECK_MARK_BUNDLE = "KEY_SHOW_CHECK_MARK_BUNDLE";
	public static final String KEY_REFRESH_BUNDLE = "KEY_REFRESH_BUNDLE";

	/**
	 * Holds the pagination and the cards. It is null when the argument JSON parses to null.
	 */
	private CardsInfo mCardsInfo;
	/**
	 * The list CardAdapter reads. It is reassigned from mCardsInfo.getCards() after every load or
	 * delete, so notifyDataSetChanged shows the current cards.
	 */
	private List<CreditCard> mCardList;
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private CardAdapter mAdapter;
	private Button mAddCardButton;

	private PaymentUtil mPaymentUtil;
	/**
	 * Shows the check mark on the front row only.
	 */
	private boolean mShowCheckMark;
	/**
	 * Asks for a fresh first page when the fragment is first created.
	 */
	private boolean mRefresh;
	/**
	 * Same gate as in AddressesFragment: set only while the last page reported more results and
	 * no page load is in flight.
	 */
	private boolean mDoLoadMoreItems;
	/**
	 * True while a load replaces the whole list (refresh) rather than appending a page.
	 */
	private boolean mIsReloading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must have been set, as newInstance does, because they are used here
		// without a null check.
		Bundle args = getArguments();

		mCardsInfo = (CardsInfo) GardetraUtils.getObjectFromJson(args.getString(KEY_CARDS_BUNDLE), CardsInfo.class);
		// With no parsed info, an empty list keeps getItemCount at 0, and hasMoreItems returns
		// false.
		mCardList = mCardsInfo != null ? mCardsInfo.getCards() : new ArrayList<CreditCard>();
		mShowCheckMark = args.getBoolean(KEY_SHOW_CHECK_MARK_BUNDLE);
		mRefresh = args.getBoolean(KEY_REFRESH_BUNDLE);

		mPaymentUtil = new PaymentUtil();
		mPaymentUtil.setListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_recycler_view, container, false);

		mAddCardButton = (Button) rootView.findViewById(R.id.add_button);
		mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);

		// The gate starts from the pagination that was passed in. onActivityCreated may close it
		// again for a refresh.
		mDoLoadMoreItems = hasMoreItems();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);
		mAdapter = new CardAdapter();
		mRecyclerView.setAdapter(mAdapter);
		setupListeners();

		// A refresh replaces the passed cards with the server's first page.
		if (mRefresh && savedInstanceState == null) {
			// mIsReloading makes onLoadingCardsComplete replace the list instead of appending to
			// it. The gate is closed so scrolling cannot request a next page from the old
			// pagination meanwhile. The check on savedInstanceState limits this to the first
			// creation, not a recreation.
			mIsReloading = true;
			mDoLoadMoreItems = false;
			hideShowDialog(true, getResources().getString(R.string.generic_loading));
			// No pagination parameters are passed here, unlike the next-page request in
			// loadMoreItems.
			mPaymentUtil.loadCards(null);
		}
	}

	private boolean hasMoreItems() {
		// More pages exist only if the latest pagination reports a positive count of next results.
		return mCardsInfo != null && mCardsInfo.getPagination() != null
				&& mCardsInfo.getPagination().getNextTotalResults() > 0;
	}

	private void setupListeners() {
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Only downward scrolls while the gate is open are checked.
				if (dy > 0 && mDoLoadMoreItems) {
					int visibleItems = mLayoutManager.getChildCount();
					int totalItems = mLayoutManager.getItemCount();
					int pastVisibleItems = mLayoutManager.findFirstVisibleItemPosition();
					// Loads when the last row is on screen. For example, 5 visible rows starting
					// at position 15 out of 20 gives 20 >= 20, which triggers a load.
					if ((visibleItems + pastVisibleItems) >= totalItems) {
						// Closing the gate first stops further scroll events from sending
						// duplicate requests. onLoadingCardsComplete reopens it.
						mDoLoadMoreItems = false;
						loadMoreItems();
					}
				}
			}
		});

		mAddCardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PayActivity activity = getPayActivity();
				if (activity != null) {
					activity.addNewCard();
				}
			}
		});
	}

	private void loadMoreItems() {
		// Uses the next-page details of the most recent pagination, which onLoadingCardsComplete
		// replaces after each page.
		RequestParams params = mCardsInfo.getPagination().getNextPaginationDetail().getRequestParams();
		hideShowDialog(true, getResources().getString(R.string.generic_loading));
		mPaymentUtil.loadCards(params);
	}

	/**
	 * Deletes the card on the server first; the list and PayActivity change only on success.
	 */
	private void confirmDeleteCard(final int position) {
		// The position is the row's layout position at the time of the long press, which indexes
		// mCardList.
		final CreditCard card = mCardList.get(position);
		String message = card.getCardType() + " " + getString(R.string.credit_card_last_four_dots) + card.getLastFour();
		GardetraUtils.showYesNoMessage(getActivity(), getString(R.string.auction_delete), message, getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteCard(position, card);
					}
				}, getString(R.string.no), null);
	}

	private void deleteCard(final int position, final CreditCard card) {
		GardetraRestClient.DefaultResponseHandler handler = new GardetraRestClient.DefaultResponseHandler() {
			@Override
			public void handleStart() {
				// The progress dialog covers the request; handleFinish and each outcome hide it
				// again.
				hideShowDialog(true, null);
			}

			@Override
			public void handleFinish() {
				hideShowDialog(false, null);
			}

			@Override
			public void handleSuccess() {
				hideShowDialog(false, null);
				// The position is looked up again in case the list changed while the request ran.
				int index = mCardList.indexOf(card);
				// If indexOf no longer finds the card, the position from the long press is used
				// instead.
				if (index < 0) {
					index = position;
				}
				// The card is removed through mCardsInfo, and then the list is read back from it
				// so the adapter and mCardsInfo stay in step.
				mCardsInfo.deleteCard(index);
				mCardList = mCardsInfo.getCards();
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
				PayActivity activity = getPayActivity();
				if (activity != null) {
					// PayActivity gets the removed index and whether any cards remain.
					activity.deleteCard(index, mCardList.isEmpty());
				}
			}

			@Override
			public void handleValidationFailure(ValidationError error) {
				hideShowDialog(false, null);
				GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
			}

			@Override
			public void handleFailure(RequestError error) {
				hideShowDialog(false, null);
				GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
			}
		};
		// Nothing local changes here; the handler's callbacks do all the work.
		GardetraRestClient.deleteCard(handler, card.getId());
	}

	@Override
	public void onLoadingCardsComplete(CardsInfo cardsInfo) {
		hideShowDialog(false, null);
		// A null result leaves the list, the gate and the reload flag as they were.
		if (cardsInfo == null) {
			return;
		}
		// mCardsInfo is also null when the fragment started with no cards; then the first page
		// received becomes the whole info.
		if (mIsReloading || mCardsInfo == null) {
			mCardsInfo = cardsInfo;
		} else {
			// A further page: its pagination replaces the old one and its cards are appended.
			mCardsInfo.setPagination(cardsInfo.getPagination());
			mCardsInfo.addToCardList(cardsInfo.getCards());
		}
		// Cleared so later pages are appended again.
		mIsReloading = false;
		mCardList = mCardsInfo.getCards();
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		PayActivity activity = getPayActivity();
		if (activity != null) {
			// PayActivity receives the merged info, not just the newest page.
			activity.refreshCardsInfo(mCardsInfo);
		}
		// Reopens the gate from the new pagination. Once a page reports no further results,
		// scrolling stops requesting pages.
		mDoLoadMoreItems = hasMoreItems();
	}

	/**
	 * The remaining listener callbacks do nothing here, because this fragment only asks
	 * PaymentUtil for cards.
	 */
	@Override
	public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) { }

	@Override
	public void onLoadingAddressesComplete(AddressesInfo addressesInfo) { }

	@Override
	public void onLoadingCreditBuyInfoComplete(CreditBuyInfo creditBuyInfo) { }

	@Override
	public void onLoadingVerificationInfoComplete(CreditBuyInfo creditBuyInfo) { }

	@Override
	public void onLoadingReloadInfoComplete(ReloadInfo reloadInfo) { }

	@Override
	public void onLoadingVerificationReloadInfoComplete(ReloadInfo reloadInfo) { }

	@Override
	public void onLoadingPointPurchaseInfoComplete(PointPurchaseInfo pointPurchaseInfo) { }

	@Override
	public void onLoadingFailure(RequestError error) {
		// Clearing the flag means a later successful load appends to the list instead of replacing
		// it.
		mIsReloading = false;
		hideShowDialog(false, null);
		GardetraUtils.showTitledMessage(getActivity(), error.getTitle(), error.getMessage());
	}

	@Override
	public void onLoadingFinish() {
		mIsReloading = false;
		hideShowDialog(false, null);
	}

	private PayActivity getPayActivity() {
		// The host must be a PayActivity, or this cast throws.
		PayActivity activity = (PayActivity) getActivity();
		// Returns null when detached or finishing, so callers skip their PayActivity call.
		if (activity == null || activity.isFinishing()) {
			return null;
		}
		return activity;
	}

	/**
	 * Does nothing once the fragment is detached or its activity is finishing.
	 */
	private void hideShowDialog(boolean show, String message) {
		// The host must extend GardetraBaseActivity, which owns the progress dialog.
		GardetraBaseActivity activity = (GardetraBaseActivity) getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		if (show) {
			activity.showProgressDialog(message);
		} else {
			activity.dismissProgressDialog();
		}
	}

	/**
	 * Reads mCardList on every call, so reassigning the list and calling notifyDataSetChanged is
	 * enough to refresh it.
	 */
	public class CardAdapter extends RecyclerView.Adapter<CardAdapter.ViewHolder> {

		public class ViewHolder extends RecyclerView.ViewHolder {
			public ImageView checkMark;
			public TextView cardField;

			public ViewHolder(View itemView) {
				super(itemView);
				checkMark = (ImageView) itemView.findViewById(R.id.saved_card_check_mark);
				// Card rows reuse the billing_address layout, and the card text goes into its
				// address_field view.
				cardField = (TextView) itemView.findViewById(R.id.address_field);
			}
		}

		private View.OnClickListener mOnViewClickedListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is NO_POSITION (-1) for a view that is not laid out, and the check
				// below rejects it.
				int position = mRecyclerView.getChildLayoutPosition(v);
				PayActivity activity = getPayActivity();
				if (position >= 0 && activity != null) {
					// The layout position equals the card's index in mCardList.
					activity.setDisplayCard(position);
				}
			}
		};

		private View.OnLongClickListener mOnViewLongClickedListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				int position = mRecyclerView.getChildLayoutPosition(v);
				if (position >= 0) {
					confirmDeleteCard(position);
				}
				// Returning true consumes the long press so it does not also count as a tap.
				return true;
			}
		};

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			CreditCard card = mCardList.get(position);

			// As in AddressesFragment, only the front card (the one in use) carries the mark.
			holder.checkMark.setVisibility(mShowCheckMark && position == 0 ? View.VISIBLE : View.INVISIBLE);

			String description = card.getCardType() + " " + getString(R.string.credit_card_last_four_dots) + card.getLastFour();
			// The second line is added only when the expiry month, expiry year and first address
			// line are all present.
			if (card.getExpMonth() != null && card.getExpYear() != null && card.getAddressOne() != null) {
				description += "\n" + GardetraUtils.getSavedCardDescription(card);
			}
			holder.cardField.setText(description);
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.billing_address, parent, false);
			view.setOnClickListener(mOnViewClickedListener);
			view.setOnLongClickListener(mOnViewLongClickedListener);
			return new ViewHolder(view);
		}

		@Override
		public int getItemCount() {
			// The row count comes straight from mCardList; no header or footer rows are added.
			return mCardList.size();
		}
	}

	public static CardsFragment newInstance(CardsInfo cardsInfo, boolean showCheckMark, boolean refresh) {
		// Creates the only kind of instance onCreate can read, since onCreate needs these
		// arguments.
		CardsFragment fragment = new CardsFragment();
		Bundle args = new Bundle();
		// Kept as a JSON string, like the addresses in AddressesFragment.
		args.putString(KEY_CARDS_BUNDLE, GardetraUtils.getJsonFromObject(cardsInfo));
		args.putBoolean(KEY_SHOW_CHECK_MARK_BUNDLE, showCheckMark);
		// Passing true makes the fragment fetch the first page from the server on first creation.
		args.putBoolean(KEY_REFRESH_BUNDLE, refresh);
		fragment.setArguments(args);
		return fragment;
	}
}
