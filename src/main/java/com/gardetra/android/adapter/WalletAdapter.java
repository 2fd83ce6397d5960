/*
 * Builds the rows of the wallet list screen, reading them from the activity's tableviewModel on
 * every call rather than keeping a copy. Each row's enum ordinal picks a builder: text cells that
 * pass taps back to the activity's handleCellClick, or a top panel showing the current user's
 * balances. Both builders reuse a recycled view through a holder object stored in its tag, and
 * inflate a layout only when no view is passed in. The top panel reads the user profile from the
 * user manager on each bind, and its taps open balance or purchase screens.
 */
package com.gardetra.android.adapter;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.BalanceManagementActivity;
import com.gardetra.android.application.GardetraApplication;
import com.gardetra.android.application.PurchaseCreditsActivity;
import com.gardetra.android.application.ReloadWalletActivity;
import com.gardetra.android.application.WalletActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.UserProfileData;

public class WalletAdapter extends GardetraBaseAdapter {

	private static final String TAG = "WalletAdapter";
	
	/**
	 * Supplies the row model, the resources and the context used to start other screens.
	 */
	WalletActivity activity;
	
	public WalletAdapter(WalletActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// A null model counts as empty, so the list shows no rows instead of failing.
		if (activity.tableviewModel == null) return 0;
		else return activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int index) {
		// Positions at or past the end give null instead of throwing.
		if (index < getCount()) {
			return activity.tableviewModel.get(index);
		} else {
			return null;
		}
	}

	@Override
	public long getItemId(int index) {
		// The position itself is the id, so an id follows the slot, not the row's content.
		return index;
	}

	@Override
	public int getItemViewType(int index) {
		if (index < getCount()) {
			// The enum ordinal is the view type, so it stays from 0 to values().length - 1; -1
			// matches AdapterView.ITEM_VIEW_TYPE_IGNORE, which keeps that view out of recycling.
			return activity.tableviewModel.get(index).type.ordinal();
		} else {
			return -1;
		}
	}

	@Override
	public int getViewTypeCount() {
		// This must equal the number of enum constants, so that each ordinal returned above names
		// a valid recycle bin.
		return WalletActivity.TableCellViewType.values().length;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		WalletActivity.TableCellViewType[] cellTypes = WalletActivity.TableCellViewType.values();
		int type = getItemViewType(index);

		// The range check runs before indexing cellTypes, so -1 falls through to the placeholder
		// view and does not throw.
		if (type < cellTypes.length && type >= 0) {
			// Any enum constant without a case here also reaches the placeholder below.
			switch(cellTypes[type]) {
			case VIEW_TYPE_CELL:
				return getViewCell(index, convertView);
			case VIEW_TYPE_TOP:
				return getViewTop(index, convertView);
			}
		}
		// invalid index
		return getViewUnknownType(index, convertView);
	}

	/**
	 * Caches a text cell's views, so a recycled row skips findViewById.
	 */
	static class CreditCellHolder {
		RelativeLayout contentView;
		TextView title;
	}
	View getViewCell(int index, View convertView) {
		final Resources resources = activity.getResources();
		View view;
		// The item's model is a string map read by the keys "text", "type" and "list"; "type" must
		// parse as an int when the row is tapped.
		final WalletActivity.TableCellViewItem item = (WalletActivity.TableCellViewItem) getItem(index);
		
		CreditCellHolder holder;
		if (convertView == null) {
			view = inflateWithRetry(activity, "WalletAdapter.getViewProfileListing",
					R.layout.grouped_cell_text_chevron, null);
			holder = new CreditCellHolder();
			holder.contentView = (RelativeLayout) view.findViewById(R.id.content_view);
			holder.title = (TextView) view.findViewById(R.id.cell_title);
			
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (CreditCellHolder) view.getTag();
		}

		// Style is set on every bind, not only on inflate, because a recycled view keeps whatever
		// was applied to it before.
		holder.title.setTypeface(null, Typeface.BOLD);
		holder.title.setTextColor(activity.getResources().getColor(R.color.teal_blue));
		holder.title.setText(item.model.get("text"));

		// A new listener is attached on each bind, so a recycled row reports this item's type and
		// not the one it showed earlier.
		holder.contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.handleCellClick(Integer.parseInt(item.model.get("type")));
			}
		});

		// "list" gives the row's place in its group: a group of three rows uses "top", "middle"
		// and "bottom" to draw rounded ends, and any other value draws a standalone row. The key
		// must be present, since equals is called on it.
		String positionType = item.model.get("list");

		// Side padding insets the cell from the list edges; top and bottom padding stay 0, so rows
		// in a group touch.
		view.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
				0,
				resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
				0
		);
		
		if (positionType.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		} else if (positionType.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		} else if (positionType.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		} else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		// Setting a background resource can replace the view's padding with the drawable's own, so
		// the inner padding is applied again afterwards.
		int p = resources.getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(p, p, p, p);
		
		return view;
	}

	/**
	 * Holds the top panel's views: two headers, four balance tiles and the buy action.
	 */
	static class WalletTopHolder {
		TextView walletActionsHeaderTv;
		TextView earnMoreCreditsHeaderTv;
		
		LinearLayout walletViews;
		
		RelativeLayout walletMain;
		TextView walletMainTv;
		
		RelativeLayout walletStoreCredit;
		TextView walletStoreCreditTv;
		
		RelativeLayout walletCredits;
		TextView walletCreditsTv;
		
		RelativeLayout walletBalance;
		TextView walletBalanceTv;
		
		LinearLayout walletActionsViews;
		RelativeLayout walletActionsBuy;
		TextView walletActionsBuyTv;
	}
	
	View getViewTop(int index, View convertView) {
		View view;
		activity.getResources();
		final WalletTopHolder holder;
		if (convertView == null) {
			view = inflateWithRetry(activity, "WalletAdapter.getViewTop",
					R.layout.wallet_top, null);
			
			holder = new WalletTopHolder();
			
			holder.walletActionsHeaderTv = (TextView) view.findViewById(R.id.wallet_actions_header);
			holder.earnMoreCreditsHeaderTv = (TextView) view.findViewById(R.id.earn_more_credits_header);
			holder.walletViews = (LinearLayout) view.findViewById(R.id.wallet_views);
			
			holder.walletMain = (RelativeLayout) view.findViewById(R.id.wallet_main);
			holder.walletMainTv = (TextView) view.findViewById(R.id.wallet_main_text);
			holder.walletStoreCredit = (RelativeLayout) view.findViewById(R.id.wallet_store_credit);
			holder.walletStoreCreditTv = (TextView) view.findViewById(R.id.wallet_store_credit_text);
			holder.walletCredits = (RelativeLayout) view.findViewById(R.id.wallet_credits);
			holder.walletCreditsTv = (TextView) view.findViewById(R.id.wallet_credits_text);
			holder.walletBalance = (RelativeLayout) view.findViewById(R.id.wallet_balance);
			holder.walletBalanceTv = (TextView) view.findViewById(R.id.wallet_balance_text);
			
			holder.walletActionsViews = (LinearLayout) view.findViewById(R.id.wallet_actions_views);
			holder.walletActionsBuy = (RelativeLayout) view.findViewById(R.id.wallet_actions_buy);
			holder.walletActionsBuyTv = (TextView) view.findViewById(R.id.wallet_actions_buy_text);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (WalletTopHolder) view.getTag();
		}
		
		// The profile is fetched again on each bind and must not be null, because its fields are
		// read directly.
		UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
		
		holder.walletActionsHeaderTv.setText(R.string.wallet_actions);
		
		// Ink mode only swaps label strings here; which tiles appear depends on which profile
		// fields are non-null.
		if (GardetraApplication.getInstance().isInkEnabled()) {
			holder.earnMoreCreditsHeaderTv.setText(R.string.earn_more_ink);
		} else {
			holder.earnMoreCreditsHeaderTv.setText(R.string.earn_more_credits);
		}
		
		// Every balance tile follows one pattern: a non-null amount fills its text and, on tap,
		// opens BalanceManagementActivity with the type key "main", "store_credit", "credits" or
		// "cash"; a null amount hides the tile.
		if (userProfile.mainAvailable != null) {
			holder.walletMainTv.setText(GardetraUtils.moneyToNumberString(userProfile.mainAvailable));
			holder.walletMain.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, BalanceManagementActivity.class);
					intent.putExtra("KEY_TRANSACTION_TYPE_INTENT", "main");
					activity.startActivity(intent);
				}
			});
		} else {
			holder.walletMain.setVisibility(View.GONE);
		}

		if (userProfile.storeCreditAvailable != null) {
			holder.walletStoreCreditTv.setText(GardetraUtils.moneyToNumberString(userProfile.storeCreditAvailable));
			holder.walletStoreCredit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, BalanceManagementActivity.class);
					intent.putExtra("KEY_TRANSACTION_TYPE_INTENT", "store_credit");
					activity.startActivity(intent);
				}
			});
		} else {
			holder.walletStoreCredit.setVisibility(View.GONE);
		}
		
		if (userProfile.creditsAvailable != null) {
			// Credits show their fractional int with comma grouping, while cash below gets the
			// currency prefix and cents.
			holder.walletCreditsTv.setText(GardetraUtils.intToCommasSeparatedCurrencyString(userProfile.creditsAvailable.getFractionalInt()));
			holder.walletCredits.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					GardetraUserManager.getInstance().getCurrentUserProfile();
					Intent intent = new Intent(activity, BalanceManagementActivity.class);
					intent.putExtra("KEY_TRANSACTION_TYPE_INTENT", "credits");
					activity.startActivity(intent);
				}
			});
		} else {
			holder.walletCredits.setVisibility(View.GONE);
		}
		
		if (userProfile.cashAvailable != null) {			
			holder.walletBalanceTv.setText(GardetraUtils.getCurrency() + GardetraUtils.intToCommasSeparatedCurrencyStringWithCents(userProfile.getCashAvailable()));
			holder.walletBalance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity, BalanceManagementActivity.class);
					intent.putExtra("KEY_TRANSACTION_TYPE_INTENT", "cash");

					activity.startActivity(intent);
				}
			});
		} else {
			holder.walletBalance.setVisibility(View.GONE);
		}
				
		if (GardetraApplication.getInstance().isInkEnabled()) {
			holder.walletActionsBuyTv.setText(R.string.reload_store_credit);
		} else {
			holder.walletActionsBuyTv.setText(R.string.buy_credits);
		}
		holder.walletActionsBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile is read again at tap time, so the choice follows the balances of
				// that moment: a non-null main balance opens ReloadWalletActivity, and otherwise
				// PurchaseCreditsActivity opens. Both use request code 401, which identifies the
				// result when it returns.
				UserProfileData userProfile = GardetraUserManager.getInstance().getCurrentUserProfile();
				if (userProfile.mainAvailable != null) {
					Intent intent = new Intent(activity, ReloadWalletActivity.class);
					activity.startActivityForResult(intent, 401);
				} else {
					Intent intent = new Intent(activity, PurchaseCreditsActivity.class);
					activity.startActivityForResult(intent, 401);
				}
			}
		});
		
		
			holder.walletActionsHeaderTv.setVisibility(View.GONE);
			holder.walletActionsViews.setVisibility(View.GONE);
		
		
		return view;
	}

	/**
	 * Fallback for positions with no valid type: inflates an empty footer spacer, or returns the
	 * recycled view unchanged.
	 */
	View getViewUnknownType(int index, View convertView) {
		View view;
		if (convertView == null) {
			view = inflateWithRetry(activity, "WalletAdapter.getViewUnknownType",
					R.layout.space_footer, null);
		} else {
			view = convertView;
		}
		return view;
	}
	
}
