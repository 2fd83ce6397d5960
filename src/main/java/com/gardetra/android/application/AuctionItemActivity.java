package com.gardetra.android.application;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.facebook.ads.NativeAd;
import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.AuctionItemAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.fragment.BidFragment;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.android.utils.PaymentUtil;
import com.gardetra.api.GardetraJSONParser;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.error.RequestError;
import com.gardetra.api.model.AdsPlacementData;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.BidData;
import com.gardetra.api.model.CommentData;
import com.gardetra.api.model.GardetraNameValueObject;
import com.gardetra.api.model.auctionpurchase.ItemPurchaseInfo;
import com.gardetra.api.model.stripe.CardsInfo;
import com.gardetra.api.model.stripe.PointPurchaseInfo;
import com.gardetra.api.model.vesta.AddressesInfo;
import com.gardetra.api.model.vesta.CreditBuyInfo;
import com.gardetra.api.model.vesta.ReloadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Auction detail screen. It keeps the auction (item) and its related auctions, and createViewModel
 * rebuilds the flat list of TableCellViewItem rows that AuctionItemAdapter renders. Bidding runs
 * in a BidFragment laid over the list; buy-it-now and adding a card go to PayActivity. Every
 * change to the auction is handed back as the "auction" result, so a list that opened this screen
 * with request code 121 can replace its copy.
 */
public class AuctionItemActivity extends GardetraBaseActivity implements PaymentUtil.PaymentUtilListener {

	private static final String TAG = "AuctionItemActivity";

	/**
	 * The adapter uses the ordinal as the view type and values().length as the type count, so the
	 * order only has to stay stable.
	 */
	public enum TableCellViewType {
		VIEW_TYPE_AUCTION_INFO_TOP,
		VIEW_TYPE_AUCTION_INFO_TOP_DETAILS,
		VIEW_TYPE_AUCTION_INFO_BID_CLOSED,
		VIEW_TYPE_AUCTION_INFO_BID_NO_AUTH,
		VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_BUYER,
		VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_SELLER,
		VIEW_TYPE_AUCTION_INFO_SELLER,
		VIEW_TYPE_AUCTION_INFO_SHIPPING,
		VIEW_TYPE_AUCTION_INFO_DESC,
		VIEW_TYPE_UPDATE_HEADER,
		VIEW_TYPE_UPDATE,
		VIEW_TYPE_COMMENT_HEADER,
		VIEW_TYPE_COMMENT,
		VIEW_TYPE_COMMENT_REPLIED,
		VIEW_TYPE_MORE_COMMENTS,
		VIEW_TYPE_NO_COMMENTS,
		VIEW_TYPE_ADD_COMMENT,
		VIEW_TYPE_AUCTION_SUBDUED_BUTTON,
		VIEW_TYPE_AUCTION_DELETE,
		VIEW_TYPE_BID_HISTORY,
		VIEW_TYPE_RELATED,
		VIEW_TYPE_NATIVE_AD,
		VIEW_TYPE_RELOAD_BUTTON,
		VIEW_TYPE_FREE_POINTS_BUTTON
	};

	/**
	 * Model keys read by the adapter: "bidBtnText" (buyer bid row), "index" (update and comment
	 * rows, an index into item.updates or item.comments), the comment permission flags "canFlag",
	 * "canHide", "canShowNumLikes", "canLike", "canReply" ("1" or "0"), "isSeller" (bid history
	 * row, "true" or "false"), and "button" with "selector" (subdued button rows; the selector
	 * names a public no-argument method of this class).
	 */
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	};

	// Request codes; 101 to 103 are the login codes the base class consumes.
	static final int REQUEST_LOGIN_TO_BID = 102;
	static final int REQUEST_LOGIN_TO_COMMENT = 103;
	static final int REQUEST_EDIT_LISTING = 122;
	static final int REQUEST_COMMENTS = 131;
	static final int REQUEST_GIN_CHECKOUT = 145;
	static final int REQUEST_ADD_CARD = 146;
	static final int REQUEST_RELOAD_ON_BIDDING = 147;
	static final int REQUEST_BUY_CREDITS = 401;

	public ArrayList<TableCellViewItem> tableviewModel;
	public AuctionItemAdapter adapter;
	public AuctionSearchData item;
	public ArrayList<AuctionSearchData> relatedAuctionItems = new ArrayList<AuctionSearchData>();
	public NativeAd nativeFacebookAd;

	public int auctionImageDisplayWidth;
	public int auctionImageDisplayHeight;
	public int auctionImageDisplayFramePadding;

	/**
	 * BidFragment schedules its count-down on this handler; the task is removed whenever the
	 * fragment goes away.
	 */
	public Handler countDownHandler = new Handler();
	public Runnable countDownDialogTask;

	GardetraListView list;
	ProgressBar progress;
	Menu menu;
	int pbCounter = 0;

	int auctionId;
	boolean isJustPosted = false;
	boolean isForcedDisplayListing = false;
	/**
	 * Set after a bid failed for lack of balance, so the reload and free-points buttons show until
	 * the auction is reloaded.
	 */
	boolean isShowReloadOptions = false;
	boolean wasLoginOnLastResume;

	BidFragment bidFragment;

	private PaymentUtil mPaymentUtil;
	private CardsInfo mCardsInfo;
	private ItemPurchaseInfo mItemPurchaseInfo;
	/** True while the card and address downloads feed the add-card flow rather than checkout. */
	private boolean mIsLoadingForAddCard = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		View contentView = inflateSafely(TAG, R.layout.generic_list_layout, null);
		if (contentView == null) {
			finish();
			return;
		}
		drawer.addView(contentView, 0);

		// The photo box matches the size the adapter asks the image loader for.
		auctionImageDisplayWidth = dp2pixel(280);
		auctionImageDisplayHeight = dp2pixel(210);
		auctionImageDisplayFramePadding = dp2pixel(10);

		tableviewModel = new ArrayList<TableCellViewItem>();
		adapter = new AuctionItemAdapter(this);
		list = (GardetraListView) findViewById(R.id.list);
		View footer = inflateSafely(TAG + ".list", R.layout.space_footer, null);
		if (footer != null)
			list.addFooterView(footer, null, false);
		list.setAdapter(adapter);
		list.setDivider(null);

		progress = (ProgressBar) findViewById(R.id.loading);

		mPaymentUtil = new PaymentUtil();
		mPaymentUtil.setListener(this);

		if (icicle != null) {
			restoreInstanceState(icicle);
		} else {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				item = (AuctionSearchData) extras.getParcelable("auction");
				// When both are given, the parcelled auction's id wins over the "auctionId" extra.
				auctionId = item != null ? item.auctionId : extras.getInt("auctionId");
				isJustPosted = extras.getBoolean("justposted", false);
				isForcedDisplayListing = extras.getBoolean("forcedDisplayListing", false);
			}
			GardetraStatsManager.getInstance().addStatItemsViewed();

			if (isJustPosted)
				GardetraUtils.showQuickStatus(this, "Your listing is posted");
		}

		// An ended listing of the viewer's own opens the post-auction screen instead.
		if (openPostAuctionIfOwnEnded())
			return;

		// Recorded after onCreate's own fetch, so the first onResume does not fetch the auction
		// again.
		wasLoginOnLastResume = GardetraUserManager.getInstance().isLoginGardetra();
		setupNativeAd();
		createViewModel();

		// Without an auction or an id there is nothing to show.
		if (auctionId <= 0 && item == null) {
			finish();
			return;
		}
		if (auctionId > 0) {
			getAuctionFromServer();
			// A fresh start always fetches related auctions. After a restore they are fetched only
			// if the saved list was empty.
			if (icicle == null || relatedAuctionItems.size() == 0)
				getRelatedAuctionsFromServer();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("item", item);
		outState.putInt("auctionId", auctionId);
		outState.putBoolean("isForcedDisplayListing", isForcedDisplayListing);
		outState.putBoolean("isShowReloadOptions", isShowReloadOptions);
		// Saved so that a restore can skip refetching related auctions.
		outState.putParcelableArrayList("relatedAuctionItems", relatedAuctionItems);
	}

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		item = savedInstanceState.getParcelable("item");
		// A missing key reads as 0, which onCreate treats as no id.
		auctionId = savedInstanceState.getInt("auctionId");
		isForcedDisplayListing = savedInstanceState.getBoolean("isForcedDisplayListing");
		isShowReloadOptions = savedInstanceState.getBoolean("isShowReloadOptions");
		ArrayList<AuctionSearchData> related = savedInstanceState.getParcelableArrayList("relatedAuctionItems");
		// A null list becomes empty, so the size checks elsewhere need no null test.
		relatedAuctionItems = related != null ? related : new ArrayList<AuctionSearchData>();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// A login or logout elsewhere changes the viewer's rights on this auction, so it is
		// fetched again with the current user's data.
		boolean isLogin = GardetraUserManager.getInstance().isLoginGardetra();
		// wasLoginOnLastResume only changes together with a refetch. A screen without an id keeps
		// the old value.
		if (isLogin != wasLoginOnLastResume && auctionId > 0) {
			wasLoginOnLastResume = isLogin;
			getAuctionFromServer();
		}

		// Rebuilt on every resume so time-based rights (an auction that ended meanwhile) show.
		createViewModel();
	}

	@Override
	protected void onStart() {
		super.onStart();
		View rootView = findViewById(R.id.root_view);
		if (rootView != null) {
			// The background resource is cleared before the plain white colour is set.
			rootView.setBackgroundResource(0);
			rootView.setBackgroundColor(getResources().getColor(R.color.white));
		}
	}

	@Override
	protected void onDestroy() {
		if (countDownDialogTask != null)
			countDownHandler.removeCallbacks(countDownDialogTask);
		// Detaching the adapter releases the list's reference to this activity.
		if (list != null)
			list.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the drawer, then the bid panel, and only then leaves the screen.
		if (!closeDrawer()) {
			if (bidFragment != null) {
				closeBidFragment();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		this.menu = menu;
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (super.onPrepareOptionsMenu(menu)) {
			if (item != null) {
				boolean isLogin = GardetraUserManager.getInstance().isLoginGardetra();
				boolean isSeller = isViewerSeller();
				// Watching is offered only to logged-in viewers who are not the seller, while the
				// auction is open.
				setActionBarItemVisibility(menu, R.id.menu_watch, isLogin && !isSeller && !isAuctionEnded());
				setActionBarItemVisibility(menu, R.id.menu_edit, isSeller && !isAuctionEnded() && (item.isEditable || item.isUpdatable));
				setActionBarItemVisibility(menu, R.id.menu_share_link, true);
				MenuItem watchItem = menu.findItem(R.id.menu_watch);
				if (watchItem != null)
					watchItem.setTitle(item.isWatching ? "Unwatch" : "Watch");
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.menu_watch) {
			toggleWatchState();
		} else if (itemId == R.id.menu_edit) {
			editListing();
		} else if (itemId == R.id.menu_share_link) {
			shareListing();
		}
		// The base class still sees every selection, including the ones handled here.
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_EDIT_LISTING:
				// ListActivity hands back the edited auction.
				if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
					AuctionSearchData edited = data.getExtras().getParcelable("auction");
					if (edited != null) {
						setItem(edited);
					}
				}
				break;
			case REQUEST_RELOAD_ON_BIDDING:
				if (resultCode == RESULT_OK) {
					// The credit purchase screen may hand back a message. An absent or empty one
					// shows nothing.
					String message = data != null ? data.getStringExtra("KEY_CREDITS_BUY_SUCCESS_INTENT") : null;
					if (message != null && message.length() > 0)
						GardetraUtils.showQuickStatus(this, message);
					refreshAfterPurchase();
				}
				break;
			case REQUEST_BUY_CREDITS:
				if (resultCode == RESULT_OK)
					refreshAfterPurchase();
				break;
			case REQUEST_GIN_CHECKOUT:
				if (resultCode == RESULT_OK) {
					// The refetch may find the auction closed, and then handleSuccess moves the
					// buyer to the post-auction screen.
					GardetraStatsManager.getInstance().addStatGINSuccess();
					getAuctionFromServer();
				}
				break;
			case REQUEST_ADD_CARD:
				if (resultCode == RESULT_OK)
					GardetraUtils.showQuickStatus(this, "Card added. You can place your bid now.");
				break;
			case REQUEST_COMMENTS:
				// CommentsActivity sets no result; the comment preview is refreshed either way.
				getAuctionFromServer();
				break;
			default:
				break;
		}
	}

	/**
	 * A purchase made to cover a bid clears the reload buttons and reloads the auction with the
	 * viewer's new balance.
	 */
	void refreshAfterPurchase() {
		// Cleared and redrawn before the reload, so the reload buttons go at once instead of when
		// the auction arrives.
		isShowReloadOptions = false;
		createViewModel();
		getAuctionFromServer();
	}

	// ---------------------------------------------------------------------------
	// View model

	/**
	 * Rebuilds the row list from scratch and swaps it in whole, so the adapter never sees a
	 * half-built list.
	 */
	public void createViewModel() {
		ArrayList<TableCellViewItem> newModel = new ArrayList<TableCellViewItem>();

		if (item != null) {
			GardetraUserManager userManager = GardetraUserManager.getInstance();
			boolean isLogin = userManager.isLoginGardetra();
			boolean isSeller = isViewerSeller();
			boolean isEnded = isAuctionEnded();

			newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_TOP));
			newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_TOP_DETAILS));

			// The bid area: the seller always sees the seller view, others see the closed view once
			// the auction ended, a login prompt when logged out, or the bid and buy-it-now
			// buttons.
			if (isLogin && isSeller) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_SELLER));
			} else if (isEnded) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_BID_CLOSED));
			} else if (!isLogin) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_BID_NO_AUTH));
			} else {
				TableCellViewItem bidItem = buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_BID_OR_GIN_BUYER);
				// The highest bidder is offered a raise rather than a new bid.
				bidItem.model.put("bidBtnText", item.isHighestBidder ? "Raise Bid" : "Bid");
				newModel.add(bidItem);

				if (isShowReloadOptions) {
					newModel.add(buildItem(TableCellViewType.VIEW_TYPE_RELOAD_BUTTON));
					newModel.add(buildItem(TableCellViewType.VIEW_TYPE_FREE_POINTS_BUTTON));
				}
			}

			// Bid history is listed only for offer bids that already have at least one bid.
			if (item.bidCount > 0 && item.isOfferBid) {
				TableCellViewItem historyItem = buildItem(TableCellViewType.VIEW_TYPE_BID_HISTORY);
				historyItem.model.put("isSeller", isSeller ? "true" : "false");
				newModel.add(historyItem);
			}

			newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_SELLER));
			newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_SHIPPING));
			newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_INFO_DESC));

			if (item.updates != null && item.updates.length > 0) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_UPDATE_HEADER));
				for (int i = 0; i < item.updates.length; i++) {
					TableCellViewItem updateItem = buildItem(TableCellViewType.VIEW_TYPE_UPDATE);
					// Indices are stored as strings, because the model holds strings only.
					updateItem.model.put("index", "" + i);
					newModel.add(updateItem);
				}
			}

			addCommentRows(newModel, isLogin, isSeller, isEnded);

			// Flagging is offered to logged-in viewers other than the seller while the server
			// allows it.
			if (isLogin && !isSeller && !isEnded && item.isFlaggable) {
				TableCellViewItem flagItem = buildItem(TableCellViewType.VIEW_TYPE_AUCTION_SUBDUED_BUTTON);
				flagItem.model.put("button", item.isFlagged ? "Flagged" : "Flag this listing");
				flagItem.model.put("selector", "flagAuction");
				newModel.add(flagItem);
			}

			if (isLogin && isSeller && item.isDeletable) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_AUCTION_DELETE));
			}

			if (relatedAuctionItems.size() > 0) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_RELATED));
			}

			if (nativeFacebookAd != null) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_NATIVE_AD));
			}
		}

		tableviewModel = newModel;
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	/**
	 * Comment rows from the preview embedded in the auction. The rights follow CommentsActivity:
	 * the seller replies and hides, other viewers flag, everyone logged in likes, and nothing is
	 * offered once the auction ended.
	 */
	void addCommentRows(ArrayList<TableCellViewItem> newModel, boolean isLogin, boolean isSeller, boolean isEnded) {
		newModel.add(buildItem(TableCellViewType.VIEW_TYPE_COMMENT_HEADER));

		CommentData[] comments = item.comments;
		if (comments == null || comments.length == 0) {
			newModel.add(buildItem(TableCellViewType.VIEW_TYPE_NO_COMMENTS));
		} else {
			for (int i = 0; i < comments.length; i++) {
				CommentData comment = comments[i];

				// Each comment holds at most one reply, so the reply action goes away once
				// comment.reply is set.
				boolean canReply = !comment.isHidden && isLogin && !isEnded && isSeller && comment.reply == null;
				boolean canLike = !comment.isHidden && isLogin && !isEnded;
				// A hidden comment shows no like count, and only the hide right can remain on it.
				boolean canShowNumLikes = !comment.isHidden;
				boolean canFlag = !comment.isHidden && isLogin && !isEnded && !isSeller && !comment.isCommenterModerator;
				// Unlike the other rights, hiding does not test isHidden, so the seller can also
				// unhide a hidden comment; clickHideComment toggles either way.
				boolean canHide = !isEnded && isLogin && isSeller && !comment.isCommenterModerator;
				newModel.add(buildCommentItem(TableCellViewType.VIEW_TYPE_COMMENT, i, canReply, canHide, canLike, canShowNumLikes, canFlag));

				// A reply gets its own row with the parent's index; replies are never replied to.
				if (comment.reply != null) {
					CommentData reply = comment.reply;
					boolean canLikeReply = !reply.isHidden && isLogin && !isEnded;
					boolean canShowReplyNumLikes = !reply.isHidden;
					boolean canFlagReply = !reply.isHidden && isLogin && !isEnded && !isSeller && !reply.isCommenterModerator;
					boolean canHideReply = !isEnded && isLogin && isSeller && !reply.isCommenterModerator;
					newModel.add(buildCommentItem(TableCellViewType.VIEW_TYPE_COMMENT_REPLIED, i, false, canHideReply, canLikeReply, canShowReplyNumLikes, canFlagReply));
				}
			}

			// The preview holds only the first comments; the rest are read on the comments screen.
			if (item.commentCount > comments.length) {
				newModel.add(buildItem(TableCellViewType.VIEW_TYPE_MORE_COMMENTS));
			}
		}

		// The add row also shows to logged-out viewers; clickToAddComment sends them to login
		// first.
		if (!isEnded) {
			newModel.add(buildItem(TableCellViewType.VIEW_TYPE_ADD_COMMENT));
		}
	}

	TableCellViewItem buildItem(TableCellViewType type) {
		TableCellViewItem cell = new TableCellViewItem();
		cell.type = type;
		cell.model = new HashMap<String, String>();
		return cell;
	}

	TableCellViewItem buildCommentItem(TableCellViewType type, int index, boolean canReply, boolean canHide,
			boolean canLike, boolean canShowNumLikes, boolean canFlag) {
		TableCellViewItem cell = buildItem(type);
		cell.model.put("index", "" + index);
		cell.model.put("canReply", canReply ? "1" : "0");
		cell.model.put("canHide", canHide ? "1" : "0");
		cell.model.put("canLike", canLike ? "1" : "0");
		cell.model.put("canShowNumLikes", canShowNumLikes ? "1" : "0");
		cell.model.put("canFlag", canFlag ? "1" : "0");
		return cell;
	}

	// ---------------------------------------------------------------------------
	// State helpers

	public boolean isAuctionEnded() {
		// Uses GardetraClockManager's time rather than the device clock. With no end time, only
		// isClosed decides. The item must not be null.
		return item.isClosed || (item.endTime != null && item.endTime.getTime() < GardetraClockManager.getInstance().currentTimeMillis());
	}

	/** Logins are compared without regard to case, as PostAuctionItemActivity does. */
	boolean isViewerSeller() {
		GardetraUserManager userManager = GardetraUserManager.getInstance();
		String login = userManager.UserName();
		// Gives false with no item or while logged out, so callers need no separate login test.
		return userManager.isLoginGardetra() && item != null && login != null && login.equalsIgnoreCase(item.sellerLogin);
	}

	boolean isViewerWinner() {
		GardetraUserManager userManager = GardetraUserManager.getInstance();
		String login = userManager.UserName();
		return userManager.isLoginGardetra() && item != null && login != null && login.equalsIgnoreCase(item.bidderLogin);
	}

	/**
	 * A closed auction of the viewer's own (as seller or winner) is finished on the post-auction
	 * screen. PostAuctionItemActivity's "view listing" sets forcedDisplayListing to show the
	 * listing itself.
	 */
	boolean openPostAuctionIfOwnEnded() {
		// Only the server's closed flag leads here. An auction whose end time has merely passed
		// stays on this screen and shows the closed bid row instead.
		if (item != null && item.isClosed && !isForcedDisplayListing && (isViewerSeller() || isViewerWinner())) {
			Intent intent = new Intent(this, PostAuctionItemActivity.class);
			intent.putExtra("auction", item);
			startActivity(intent);
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Replaces the shown auction, redraws, and hands it back as this screen's result.
	 */
	void setItem(AuctionSearchData auction) {
		item = auction;
		auctionId = auction.auctionId;
		if (adapter != null)
			adapter.resetAuctionDetails();
		createViewModel();
		invalidateOptionsMenuCompatible();

		Intent result = new Intent();
		result.putExtra("auction", item);
		setActivityResult(RESULT_OK, result);
	}

	/**
	 * The native ad row is added only when the auction placement names the Facebook provider.
	 */
	void setupNativeAd() {
		// The ad is built once. Later calls keep it even if the placement changed.
		if (nativeFacebookAd != null)
			return;
		AdsPlacementData adsPlacement = gardetraApp.getAdsPlacement();
		if (adsPlacement != null && adsPlacement.auction != null && adsPlacement.auction.provider != null
				&& adsPlacement.auction.provider.equalsIgnoreCase("facebook")) {
			nativeFacebookAd = new NativeAd(this, adsPlacement.auction.unitId);
		}
	}

	/**
	 * Spinner calls nest as a counter, so the auction and related requests keep it visible until
	 * the last one finishes.
	 */
	void showLoadingSpinner() {
		pbCounter++;
		if (progress != null)
			progress.setVisibility(View.VISIBLE);
	}

	void hideLoadingSpinner() {
		pbCounter--;
		// Clamped at zero, so an extra hide does not leave the counter negative and stop a later
		// show from being undone.
		if (pbCounter <= 0) {
			pbCounter = 0;
			if (progress != null)
				progress.setVisibility(View.GONE);
		}
	}

	// ---------------------------------------------------------------------------
	// Server requests

	void getAuctionFromServer() {
		try {
			GardetraRestClient.getAuction(this, new GardetraRestClient.AuctionResultHandler() {

				@Override
				public void handleSuccess(AuctionSearchData auction, String description) {
					// A null auction leaves the current one in place.
					if (auction == null)
						return;
					// A reload shows the viewer's current balance, so stale reload buttons go.
					isShowReloadOptions = false;
					setItem(auction);
					// setItem runs first, so the refreshed auction is already the screen's result
					// if the redirect finishes this screen.
					openPostAuctionIfOwnEnded();
				}

				@Override
				public void handleFailure(String error) {
					// Without any auction to show the screen has nothing to offer.
					if (item == null) {
						GardetraUtils.showErrorMessage(AuctionItemActivity.this, error, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
					}
				}

				@Override
				public void handleStart() {
					showLoadingSpinner();
				}

				@Override
				public void handleFinish() {
					hideLoadingSpinner();
				}
			}, auctionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void getRelatedAuctionsFromServer() {
		try {
			GardetraRestClient.getAuctionsRelated(this, new GardetraRestClient.AuctionListResultHandler() {

				@Override
				public void handleSuccess(JSONArray auctions, int page, int perPage, int count, JSONObject meta, String date) {
					AuctionSearchData[] related = GardetraJSONParser.getArrayOfGardetraObject(auctions, AuctionSearchData.class);
					// The list is replaced whole, never appended to, so repeated fetches do not
					// duplicate rows.
					relatedAuctionItems = new ArrayList<AuctionSearchData>();
					if (related != null) {
						// The parser leaves a null slot for an entry it could not read.
						for (AuctionSearchData relatedItem : related) {
							if (relatedItem != null)
								relatedAuctionItems.add(relatedItem);
						}
					}
					createViewModel();
				}
			}, auctionId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------
	// Bidding

	public void loginToBid() {
		Intent intent = new Intent(this, AuthActivity.class);
		intent.putExtra("auth", "login");
		// Opens login without a transition animation.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, REQUEST_LOGIN_TO_BID);
	}

	/**
	 * Opens the bid panel over the list. A bidding limitation from the server is shown instead.
	 */
	public void enterBid() {
		if (item == null)
			return;
		if (!GardetraUserManager.getInstance().isLoginGardetra()) {
			loginToBid();
			return;
		}
		// Any non-empty limitation type blocks the bid panel and shows the server's title and
		// message.
		if (item.biddingLimitationType != null && item.biddingLimitationType.length() > 0) {
			GardetraUtils.showTitledMessage(this, item.biddingLimitationTitle, item.biddingLimitationMsg);
			return;
		}
		// Only one bid panel at a time; a second tap while it is open does nothing.
		if (bidFragment != null)
			return;
		// The bid panel is priced by the minimum bid, which comes with the viewer's auction data.
		if (item.biddingMinBid == null) {
			GardetraUtils.showErrorMessage(this, "Bidding is not available for this listing right now.");
			return;
		}

		GardetraUtils.trackEvent(this, "ui_action", "bid", "enter_bid", 0L);
		Bundle bundle = new Bundle();
		bundle.putInt(BidFragment.KEY_AUCTION_ID_INTENT, item.auctionId);
		bundle.putParcelable(BidFragment.KEY_AUCTION_MIN_BID_INTENT, item.biddingMinBid);
		bidFragment = BidFragment.newInstance(bundle);
		// Not added to the back stack; onBackPressed removes it by hand.
		getFragmentManager().beginTransaction()
				.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_from_left,
						R.animator.slide_in_from_right, R.animator.slide_out_from_left)
				.add(R.id.root_view, bidFragment, BidFragment.TAG)
				.commit();
	}

	void closeBidFragment() {
		// The count-down is stopped first, so it does not run against a panel that is going away.
		if (countDownDialogTask != null)
			countDownHandler.removeCallbacks(countDownDialogTask);
		if (bidFragment != null) {
			// A fragment without a view yet has nothing to animate, so it is removed directly.
			if (bidFragment.getView() != null)
				animateFragmentOut(bidFragment);
			else
				removeFragment(bidFragment);
			// Cleared so that Back leaves the screen and a later enterBid may open a new panel.
			bidFragment = null;
		}
		hideKeyboard();
	}

	/**
	 * Called by BidFragment once the server accepted the bid; the auction is fetched again so the
	 * current bid, bid count and the viewer's standing show.
	 */
	public void handleSuccessfulBid(BidData bidData) {
		closeBidFragment();
		GardetraStatsManager.getInstance().addStatBidSuccess();
		GardetraUtils.trackEvent(this, "ui_action", "bid", "bid_success", 0L);
		if (bidData != null && bidData.isOutbid) {
			GardetraUtils.showTitledMessage(this, "Outbid", "Your bid was placed, but another bidder's maximum bid is higher.");
		} else {
			GardetraUtils.showQuickStatus(this, "Your bid was placed");
			// After a leading bid, counted above, an engaged user is asked for a review.
			GardetraUtils.showAppReviewReminder(this);
		}
		// A successful bid removes any reload buttons left by an earlier failure.
		isShowReloadOptions = false;
		getAuctionFromServer();
	}

	/**
	 * Called by BidFragment for failures the screen has to act on: a bid that needs more credit
	 * or balance offers the reload and free-points buttons below the bid row.
	 */
	public void handleFailedBid(RequestError error) {
		closeBidFragment();
		if (error != null)
			GardetraUtils.showTitledMessage(this, error.getTitle(), error.getMessage());
		// Set for every failure reported here, including a null error, which shows no message.
		isShowReloadOptions = true;
		createViewModel();
	}

	/**
	 * Buy it now: the checkout goes through PayActivity once the saved cards and billing
	 * addresses are loaded.
	 */
	public void showVestaActivity() {
		if (item == null)
			return;
		if (!GardetraUserManager.getInstance().isLoginGardetra()) {
			loginToBid();
			return;
		}
		if (item.ginData == null || item.ginData.checkoutData == null) {
			GardetraUtils.showErrorMessage(this, "Get It Now is not available for this listing right now.");
			return;
		}
		GardetraUtils.trackEvent(this, "ui_action", "gin", "gin_start", 0L);
		mItemPurchaseInfo = new ItemPurchaseInfo(item.ginData, item.isDigitalDelivery, item.isLocalPickup, item.auctionId);
		String imageSrcUrl = null;
		if (item.images != null && item.images.length > 0)
			imageSrcUrl = item.images[0].imageSrcUrl;
		mItemPurchaseInfo.setImageUrl(imageSrcUrl);
		mItemPurchaseInfo.setShippingInfo(item.shippings);
		mItemPurchaseInfo.setDescription(item.description);

		// Checkout and add-card share the same loading chain. The flag must be set before
		// loadCards, because onLoadingAddressesComplete branches on it.
		mIsLoadingForAddCard = false;
		showProgressDialog(null);
		mPaymentUtil.loadCards(null);
	}

	/**
	 * A bid that needs a card on file: PayActivity collects the card after the saved cards and
	 * addresses are loaded.
	 */
	public void addCardToFile() {
		// No ItemPurchaseInfo is built here; the add-card branch never reads mItemPurchaseInfo.
		mIsLoadingForAddCard = true;
		showProgressDialog(null);
		mPaymentUtil.loadCards(null);
	}

	@Override
	public void onLoadingCardsComplete(CardsInfo cardsInfo) {
		// Cards are kept until the addresses arrive, so that both can go to PayActivity in one
		// intent.
		mCardsInfo = cardsInfo;
		mPaymentUtil.loadAddresses(null);
	}

	@Override
	public void onLoadingAddressesComplete(AddressesInfo addressesInfo) {
		dismissProgressDialog();

		Intent payIntent = new Intent(this, PayActivity.class);
		// Both are passed as JSON strings rather than parcels.
		payIntent.putExtra(PayActivity.KEY_CARDS_INFO_INTENT, GardetraUtils.getJsonFromObject(mCardsInfo));
		payIntent.putExtra(PayActivity.KEY_ADDRESSES_INFO_INTENT, GardetraUtils.getJsonFromObject(addressesInfo));
		if (mIsLoadingForAddCard) {
			payIntent.putExtra(PayActivity.KEY_IS_ADD_CARD_INTENT, true);
			startActivityForResult(payIntent, REQUEST_ADD_CARD);
		} else {
			payIntent.putExtra(PayActivity.KEY_ITEM_CHECKOUT_INFO_INTENT, GardetraUtils.getJsonFromObject(mItemPurchaseInfo));
			startActivityForResult(payIntent, REQUEST_GIN_CHECKOUT);
		}
	}

	@Override
	public void onLoadingPlusCardsComplete(CardsInfo cardsInfo) {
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

	@Override
	public void onLoadingFailure(RequestError error) {
		// The progress dialog from showVestaActivity or addCardToFile is dismissed on failure as
		// well as on finish.
		dismissProgressDialog();
		GardetraUtils.showTitledMessage(this, error.getTitle(), error.getMessage());
	}

	@Override
	public void onLoadingFinish() {
		dismissProgressDialog();
	}

	// ---------------------------------------------------------------------------
	// Actions

	public void viewUserProfile(String login, int userId) {
		if (login == null || login.length() <= 0)
			return;

		Intent intent = new Intent(this, UserProfileActivity.class);
		intent.putExtra("login", login);
		intent.putExtra("userId", userId);
		startActivity(intent);
	}

	public void viewBidHistory() {
		if (item == null)
			return;
		Intent intent = new Intent(this, BidHistoryActivity.class);
		intent.putExtra("auction", item);
		startActivity(intent);
	}

	public void browseImages(int index) {
		if (item == null || item.images == null || item.images.length == 0)
			return;
		Intent intent = new Intent(this, ImagePagerActivity.class);
		intent.putExtra("auction", item);
		intent.putExtra("start", index);
		intent.putExtra("shouldCacheMediumImage", true);
		startActivity(intent);
	}

	/**
	 * Watching needs a login. The state flips at once and is undone if the server refuses.
	 */
	public void toggleWatchState() {
		if (item == null)
			return;
		if (!GardetraUserManager.getInstance().isLoginGardetra()) {
			loginToBid();
			return;
		}

		// The target state is fixed before setWatching flips item.isWatching. The handlers then
		// undo with !watch no matter what the item holds by then.
		final boolean watch = !item.isWatching;
		setWatching(watch);
		try {
			GardetraRestClient.DefaultResponseHandler handler = new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {
					if (watch)
						GardetraStatsManager.getInstance().addStatWatch();
					else
						GardetraStatsManager.getInstance().addStatUnwatch();
					GardetraUtils.showQuickStatus(AuctionItemActivity.this, watch ? "Added to your watchlist" : "Removed from your watchlist");
				}

				@Override
				public void handleFailure(String error) {
					setWatching(!watch);
					GardetraUtils.showErrorMessage(AuctionItemActivity.this, error);
				}
			};
			if (watch)
				GardetraRestClient.watchAuction(this, handler, item.auctionId);
			else
				GardetraRestClient.unwatchAuction(this, handler, item.auctionId);
		} catch (Exception e) {
			e.printStackTrace();
			setWatching(!watch);
		}
	}

	void setWatching(boolean watch) {
		// Without this early return, an undo that matches the current state would move
		// watcherCount a second time.
		if (item.isWatching == watch)
			return;
		item.isWatching = watch;
		// The count is clamped at zero. For example, unwatching at 0 gives -1, which is stored as
		// 0, so undoing that unwatch then gives 1.
		item.watcherCount += watch ? 1 : -1;
		if (item.watcherCount < 0)
			item.watcherCount = 0;
		// Redraws and refreshes the menu, so the "Watch"/"Unwatch" title follows. The changed
		// auction is also handed back as the result.
		setItem(item);
	}

	/**
	 * Selector of the flag button row. The user picks one of the server's flag reasons, whose
	 * value reports the listing.
	 */
	public void flagAuction() {
		if (item == null || item.isFlagged)
			return;
		// names[i] and reasons[i] line up, so the dialog's position picks the value to send.
		final GardetraNameValueObject[] reasons = gardetraApp.getAuctionFlagReasons();
		String[] names = new String[reasons.length];
		for (int i = 0; i < reasons.length; i++)
			names[i] = reasons[i].name;
		new AlertDialog.Builder(this).setTitle("Flag Listing")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendFlag(reasons[which].value);
					}
				})
				.setNegativeButton(getString(R.string.cancel), null).show();
	}

	void sendFlag(String reason) {
		try {
			GardetraRestClient.flagAuction(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {
					GardetraStatsManager.getInstance().addStatFlag();
					// Unlike comment flags, a listing flag is set only after the server accepted
					// it, so there is nothing to undo.
					item.isFlagged = true;
					setItem(item);
					GardetraUtils.showQuickStatus(AuctionItemActivity.this, "Listing flagged");
				}

				@Override
				public void handleFailure(String error) {
					GardetraUtils.showErrorMessage(AuctionItemActivity.this, error);
				}

				@Override
				public void handleStart() {
					showProgressDialog(null);
				}

				@Override
				public void handleFinish() {
					dismissProgressDialog();
				}
			}, item.auctionId, reason);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The seller deletes the listing after confirming; the screen closes once it is gone.
	 */
	public void deleteAuction() {
		if (item == null)
			return;
		GardetraUtils.showYesNoMessage(this, getString(R.string.auction_delete),
				"Delete this listing? This cannot be undone.",
				getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sendDelete();
					}
				},
				getString(R.string.no), null);
	}

	void sendDelete() {
		try {
			GardetraRestClient.deleteAuction(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {
					GardetraStatsManager.getInstance().addStatDeleteAuction();
					GardetraUtils.showQuickStatus(AuctionItemActivity.this, "Listing deleted");
					// The deleted auction is not handed back, so a list keeps no updated copy.
					setActivityResult(RESULT_CANCELED, null);
					finish();
				}

				@Override
				public void handleFailure(String error) {
					GardetraUtils.showErrorMessage(AuctionItemActivity.this, error);
				}

				@Override
				public void handleStart() {
					showProgressDialog(null);
				}

				@Override
				public void handleFinish() {
					dismissProgressDialog();
				}
			}, item.auctionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The seller edits the listing in ListActivity, which hands the edited auction back.
	 */
	public void editListing() {
		if (item == null)
			return;
		Intent intent = new Intent(this, ListActivity.class);
		intent.putExtra("editing", true);
		intent.putExtra("auction", item);
		startActivityForResult(intent, REQUEST_EDIT_LISTING);
	}

	/**
	 * Shares the server's referral text for this auction through the system share sheet.
	 */
	public void shareListing() {
		if (item == null)
			return;
		try {
			GardetraRestClient.getReferralLink(this, new GardetraRestClient.ReferralLinkResponseHander() {

				@Override
				public void handleSuccess(String link) {
					// An empty link shares nothing and shows no message.
					if (link == null || link.length() == 0)
						return;
					GardetraUtils.trackEvent(AuctionItemActivity.this, "ui_action", "share", "auction_link", 0L);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, item.title);
					intent.putExtra(Intent.EXTRA_TEXT, link);
					startActivity(Intent.createChooser(intent, getString(R.string.share_with)));
				}

				@Override
				public void handleFailure(String error) {
					GardetraUtils.showErrorMessage(AuctionItemActivity.this, error);
				}

				@Override
				public void handleStart() {
					showProgressDialog(null);
				}

				@Override
				public void handleFinish() {
					dismissProgressDialog();
				}
			}, item.auctionId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------
	// Comments (the same actions as CommentsActivity, on the auction's comment preview)

	public void loadMoreComments() {
		if (item == null)
			return;
		Intent intent = new Intent(this, CommentsActivity.class);
		intent.putExtra("auction", item);
		intent.putExtra("auctionId", item.auctionId);
		startActivityForResult(intent, REQUEST_COMMENTS);
	}

	public void loginToComment() {
		Intent intent = new Intent(this, AuthActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, REQUEST_LOGIN_TO_COMMENT);
	}

	CommentData getComment(int index, boolean isReply) {
		// For a reply, index is the parent comment's index, matching the "index" put on
		// VIEW_TYPE_COMMENT_REPLIED rows.
		return isReply ? item.comments[index].reply : item.comments[index];
	}

	/**
	 * Like, flag and hide update the comment locally first and redraw, then undo the change if the
	 * server call fails.
	 */
	public void clickLikeComment(int index, boolean isReply) {
		final CommentData comment = getComment(index, isReply);

		if (comment.isLikedByViewer) {
			// The count changes locally at once and is put back if the server refuses. For
			// example, 5 liked becomes 4 unliked, and 5 again after a failure.
			comment.likeCount--;
			comment.isLikedByViewer = false;
			createViewModel();
			GardetraRestClient.unlikeComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.likeCount++;
					comment.isLikedByViewer = true;
					createViewModel();
				}
			}, comment.commentId);
		} else {
			comment.likeCount++;
			comment.isLikedByViewer = true;
			createViewModel();
			GardetraRestClient.likeComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.likeCount--;
					comment.isLikedByViewer = false;
					createViewModel();
				}
			}, comment.commentId);
		}
	}

	public void clickFlagComment(int index, boolean isReply) {
		final CommentData comment = getComment(index, isReply);

		if (comment.isFlaggedByViewer) {
			comment.isFlaggedByViewer = false;
			createViewModel();
			GardetraRestClient.unflagComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.isFlaggedByViewer = true;
					createViewModel();
				}
			}, comment.commentId);
		} else {
			comment.isFlaggedByViewer = true;
			createViewModel();
			GardetraRestClient.flagComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.isFlaggedByViewer = false;
					createViewModel();
				}
			}, comment.commentId);
		}
	}

	public void clickHideComment(int index, boolean isReply) {
		final CommentData comment = getComment(index, isReply);

		if (comment.isHidden) {
			comment.isHidden = false;
			createViewModel();
			GardetraRestClient.unhideComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.isHidden = true;
					createViewModel();
				}
			}, comment.commentId);
		} else {
			comment.isHidden = true;
			createViewModel();
			GardetraRestClient.hideComment(this, new GardetraRestClient.DefaultResponseHandler() {

				@Override
				public void handleSuccess() {}

				@Override
				public void handleFailure(String error) {
					comment.isHidden = false;
					createViewModel();
				}
			}, comment.commentId);
		}
	}

	public void clickCommentToReply(int index) {
		final CommentData comment = item.comments[index];
		// Replies always go to a top-level comment, by its commentId.
		showCommentDialog("Reply to Comment", comment.comment, "Write your reply...", "Reply", comment.commentId);
	}

	public void clickToAddComment() {
		if (!GardetraUserManager.getInstance().isLoginGardetra()) {
			loginToComment();
			return;
		}
		showCommentDialog("Question or Comment", null, "Write your comment...", "Comment", 0);
	}

	/**
	 * One input dialog for comments and replies; a commentIdToReply of 0 posts a new top-level
	 * comment. Blank text is ignored.
	 */
	void showCommentDialog(String title, String message, String hint, String button, final int commentIdToReply) {
		try {
			View layout = inflateSafely("DialogComment", R.layout.dialog_edit, null);
			final EditText input = (EditText) layout.findViewById(R.id.et_input);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			input.setHint(hint);

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(title);
			if (message != null)
				dialogBuilder.setMessage(message);
			dialogBuilder.setView(layout);
			dialogBuilder.setPositiveButton(button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						hideKeyboard(input);
						// Surrounding whitespace is trimmed, so text of spaces only counts as
						// blank.
						String text = input.getText().toString().trim();
						if (text.length() > 0) {
							if (commentIdToReply != 0) {
								GardetraUtils.trackEvent(AuctionItemActivity.this, "ui_action", "comment", "reply_comment", 0L);
								GardetraRestClient.postAuctionCommentReply(AuctionItemActivity.this, getCommentHandler(commentIdToReply), commentIdToReply, text);
							} else {
								GardetraUtils.trackEvent(AuctionItemActivity.this, "ui_action", "comment", "add_comment", 0L);
								GardetraRestClient.postAuctionComment(AuctionItemActivity.this, getCommentHandler(0), item.auctionId, text);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			dialogBuilder.setNegativeButton(getString(R.string.cancel), null);
			final AlertDialog dialog = dialogBuilder.create();
			// Asks for the soft keyboard once the input gains focus, since a dialog window does not
			// open it by itself.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus)
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			dialog.show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A reply is attached to its parent in place; a new comment reloads the auction so the preview
	 * and the comment count come from the server.
	 */
	GardetraRestClient.CommentResultHandler getCommentHandler(final int commentIdToReply) {
		return new GardetraRestClient.CommentResultHandler() {

			@Override
			public void handleStart() {
				GardetraUtils.showQuickStatus(AuctionItemActivity.this, "Posting comment...");
			}

			@Override
			public void handleSuccess(CommentData reply) {
				// A null result shows neither the success status nor an error.
				if (reply == null)
					return;
				GardetraStatsManager.getInstance().addStatCommentSuccess();
				GardetraUtils.showQuickStatus(AuctionItemActivity.this, "Comment posted");
				// A reply is attached to the first top-level comment with that id. If none
				// matches, nothing is attached but the list is still redrawn. If the preview holds
				// no comments at all, the auction is reloaded instead.
				if (commentIdToReply != 0 && item.comments != null) {
					for (CommentData comment : item.comments) {
						if (comment.commentId == commentIdToReply) {
							comment.reply = reply;
							break;
						}
					}
					setItem(item);
				} else {
					getAuctionFromServer();
				}
			}

			@Override
			public void handleFailure(String error) {
				GardetraUtils.showErrorMessage(AuctionItemActivity.this, error);
			}
		};
	}
}
