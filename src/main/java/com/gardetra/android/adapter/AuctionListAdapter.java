/*
 * Supplies list rows for an auction listing from the activity's tableviewModel and auctionItems,
 * in the same way as the grid adapter but with a single row layout. getView dispatches on the row
 * type to an auction, loading, no-results or spacer cell. Auction rows reuse a holder tag and pick
 * a status line from the activity's queryString and the auction's post-auction state. A later "no
 * winner" check can override that choice. Prices use a legacy formatter for "ink" currency. An
 * OutOfMemoryError while loading the thumbnail makes the activity purge its items.
 */
package com.gardetra.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.AuctionListActivity;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.GardetraCategory;

public class AuctionListAdapter extends GardetraBaseAdapter {
	private static final String TAG = "AuctionListAdapter";
	GardetraCategory[] gardetraCategory = null;
	AuctionListActivity activity = null;
	
	/**
	 * Holds the row's child views, looked up once at inflation and read back from the tag when the
	 * row is recycled.
	 */
	static class AuctionItemHolder {
		TextView txtAuctionTitle;
		ImageView imgAuctionImage;
		TextView txtTimeLeft;
		TextView statusDesc;
		TextView txtCurrentBid;
		TextView txtGIN;
	}

	/**
	 * getView reads a row type's ordinal as an index into this enum, so its order must match the
	 * row types the activity stores.
	 */
	public enum TableCellViewType {
		VIEW_TYPE_AUCTION, VIEW_TYPE_LOADING, VIEW_TYPE_NO_RESULTS

	}

	public AuctionListAdapter(AuctionListActivity aActivity) {
		super(aActivity);
		activity = aActivity;
		gardetraCategory = activity.gardetraApp.getGardetraCategories();
	}

	@Override
	public int getCount() {
		// A null model counts as zero rows.
		return activity.tableviewModel == null ? 0 : activity.tableviewModel
				.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions yield null instead of throwing.
		if (position >= 0 && position < getCount())
			return activity.tableviewModel.get(position);
		else
			return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they name a slot rather than an auction.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One recycle pool per type ensures a recycled auction row always carries an
		// AuctionItemHolder tag.
		return TableCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Past the end this returns -1, Android's ITEM_VIEW_TYPE_IGNORE, which getView routes to
		// the spacer.
		if (position < getCount())
			return activity.tableviewModel.get(position).type.ordinal();
		else
			return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type < TableCellViewType.values().length && type >= 0) {
			switch (TableCellViewType.values()[type]) {
			case VIEW_TYPE_AUCTION:
				return getViewAuctionImage(position, convertView);
			case VIEW_TYPE_LOADING:
				return getViewLoading(position, convertView);
			case VIEW_TYPE_NO_RESULTS:
				return getViewNoResults(position, convertView);
			}
		}

		return getViewUnknownType(position, convertView);
	}

	/**
	 * A recycled view is returned as is because this cell carries no per-row data.
	 */
	View getViewNoResults(int position, View convertView) {
		View returnedView = convertView;
		if (null == convertView)
			returnedView = inflateWithRetry(activity,
					"AuctionListAdapter.getViewNoResults.full",
					R.layout.cell_auction_no_results, null);

		return returnedView;
	}

	/**
	 * Inflates or recycles an auction row, then binds title, status or countdown, price, GIN badge
	 * and thumbnail. Visibility and colour are set in each branch because rows are recycled.
	 */
	View getViewAuctionImage(int position, View convertView) {
		View returnedView = convertView;
		AuctionItemHolder holder = null;
		if (returnedView == null) {
			returnedView = inflateWithRetry(activity,
					"AuctionListAdapter.getView", R.layout.cell_auction_summary,
					null);
			holder = new AuctionItemHolder();
			holder.txtAuctionTitle = (TextView) returnedView
					.findViewById(R.id.auction_title);
			holder.imgAuctionImage = (ImageView) returnedView
					.findViewById(R.id.auction_image);
			holder.txtTimeLeft = (TextView) returnedView
					.findViewById(R.id.auction_countdown);
			holder.statusDesc = (TextView) returnedView.findViewById(R.id.item_status_description);
			holder.txtCurrentBid = (TextView) returnedView
					.findViewById(R.id.auction_bid);
			holder.txtGIN = (TextView) returnedView
					.findViewById(R.id.auction_gin);
			returnedView.setTag(holder);
		} else {
			holder = (AuctionItemHolder) returnedView.getTag();
		}

		// The row's "index" entry is text naming the auctionItems position, for example "5" gives
		// auctionItems.get(5). A missing or non-numeric value makes Integer.parseInt throw.
		int index = Integer.parseInt(((AuctionListActivity.TableCellViewItem) getItem(position)).model
						.get("index"));
		AuctionSearchData model = activity.auctionItems.get(index);

		// A null auction skips all binding.
		if (model != null) {
			holder.txtAuctionTitle.setText(model.title);
			if (model.isBold || model.isPremium) 
				holder.txtAuctionTitle.setTextAppearance(activity, R.style.BoldText);
			else 
				holder.txtAuctionTitle.setTextAppearance(activity, R.style.NormalText);

			// Payment status replaces the countdown only in the bidding, open, bidding_won and
			// ended views, only for closed auctions and only when a post-auction state exists. For
			// example, queryString "open" with a closed auction shows the status. queryString must
			// be non-null here.
			if ((activity.queryString.equalsIgnoreCase("bidding") || activity.queryString.equalsIgnoreCase("open") || activity.queryString.equalsIgnoreCase("bidding_won") || activity.queryString.equalsIgnoreCase("ended"))
					&& (model.isClosed || model.isClosedByEndTime())
					&& null != model.postAuctionState) {
				holder.statusDesc.setVisibility(View.VISIBLE);
				holder.txtTimeLeft.setVisibility(View.GONE);

				String statusStr;
				int statusColor;
				// Payment due or awaiting shows unpaid in red, past due shows past due in red, and
				// either cancellation shows cancel in red. Any other state falls to the default:
				// paid in green.
				switch (model.postAuctionState) {
				case PostAuctionStateBuyerPaymentDue:
				case PostAuctionStateSellerAwaitingPayment:
					statusStr = activity.getString(R.string.unpaid);
					statusColor = ContextCompat.getColor(activity, R.color.red);
					break;
				case PostAuctionStateBuyerPaymentPastDue:
				case PostAuctionStateSellerPaymentPastDue:
					statusStr = activity.getString(R.string.past_due);
					statusColor = ContextCompat.getColor(activity, R.color.red);
					break;
				case PostAuctionStateSellerCanceled:
				case PostAuctionStateBuyerCanceled:
					statusStr = activity.getString(R.string.cancel);
					statusColor = ContextCompat.getColor(activity, R.color.red);
					break;
				default:
					statusStr = activity.getString(R.string.paid);
					statusColor = ContextCompat.getColor(activity, R.color.green);
					break;
				}

				holder.statusDesc.setText(statusStr);
				holder.statusDesc.setTextColor(statusColor);
			} else {
				holder.statusDesc.setVisibility(View.GONE);
				holder.txtTimeLeft.setVisibility(View.VISIBLE);
				// A started auction shows its countdown; one not yet started shows its start time
				// in dark gray instead.
				if (GardetraUtils.isAuctionStarted(model)) {
					holder.txtTimeLeft.setText(GardetraUtils
							.getCountDownString(model));
					holder.txtTimeLeft.setTextColor(activity.getResources().getColor(
							R.color.count_down_text));
				} else {
					holder.txtTimeLeft.setText(DateUtils
							.getDateTimeString(model.startTime));
					holder.txtTimeLeft.setTextColor(activity.getResources().getColor(
							R.color.darkgray));
				}
			}

			// Background, text color and visibility are reset on every bind because the no-winner branch below
			// may have changed visibility on a recycled view.
			holder.txtCurrentBid.setVisibility(View.VISIBLE);
			holder.txtCurrentBid.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.browse_price_tag));
	        holder.txtCurrentBid.setTextColor(activity.getResources().getColor(R.color.price_tag_text));
			// Auctions in "ink" currency are formatted with the legacy currency formatter; every
			// other currency uses the standard one.
			if (model.currencyType.equals("ink")) {
				
				holder.txtCurrentBid.setText(GardetraUtils .moneyToNumberWithLegacyCurrencyString(model.currentBid));
			} else {
			
				holder.txtCurrentBid.setText(GardetraUtils .moneyToNumberWithCurrencyString(model.currentBid));
			}
			
			// The badge appears beside the price only when bidding and active GIN are both
			// offered. A GIN-only auction instead has its price text replaced with "GIN".
			holder.txtGIN.setVisibility((model.isOfferBid && model.isOfferGIN && model.isActiveGIN) ? View.VISIBLE : View.GONE);
			if (!model.isOfferBid && model.isOfferGIN && model.isActiveGIN)
				holder.txtCurrentBid.setText("GIN");			
        	
			// This check runs after the status choice above, so it overrides it: a started auction
			// with no winner whose countdown reads "ended" hides the price but keeps its space,
			// and shows an orange no-winner status.
			if (!GardetraUtils.auctionHasWinner(model) && GardetraUtils.isAuctionStarted(model)
					&& GardetraUtils.getCountDownString(model).equals("ended")) {
				holder.txtCurrentBid.setVisibility(View.INVISIBLE);
				holder.statusDesc.setVisibility(View.VISIBLE);
				holder.txtTimeLeft.setVisibility(View.GONE);
				holder.statusDesc.setText(activity.getString(R.string.no_winner));
				holder.statusDesc.setTextColor(ContextCompat.getColor(activity, R.color.orange));
			}
			// Only an OutOfMemoryError is handled; any other Throwable is dropped and the image is
			// left as it was.
			try {
				if (model.images.length > 0
						&& model.images[0].imageSrcUrl.length() > 0) {
					// get a width that matches the image view
					int reqSize = activity.getResources().getDimensionPixelSize(
							R.dimen.auction_list_image_size);
					// The square thumbnail is requested in size "m" at the list image dimension,
					// with the 75x75 placeholder shown meanwhile.
					imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(
							model.images[0].imageSrcUrl, reqSize, reqSize, "m"),
							holder.imgAuctionImage,
							R.drawable.default_auction_no_pic75x75, null,
							reqSize, reqSize);
				} else {
					holder.imgAuctionImage
							.setImageResource(R.drawable.default_auction_no_pic75x75);
				}
			} catch (Throwable err) {
				if (err instanceof OutOfMemoryError) {
					baseOutOfMemoryHandler(activity,
							"AuctionListAdapter.getView");
					activity.PurgeAuctionItems();
				}
			}
		}
		return returnedView;
	}
	
	/**
	 * Unlike the grid version, this always uses one layout and sets no padding.
	 */
	View getViewLoading(int position, View convertView)
    {
        View ret = convertView;
        if (null == convertView)
            ret = inflateWithRetry(activity, "AuctionListAdapter.getViewLoading.full", R.layout.cell_auction_progress, null);
        return ret;
    }
	
	/**
	 * The catch-all for unrecognised types, giving a blank spacer footer.
	 */
	View getViewUnknownType(int position, View convertView)
    {
        View ret = convertView;
        if (null == convertView)
            ret = inflateWithRetry(activity, "AuctionListAdapter.getViewUnknownType", R.layout.space_footer, null);
        return ret;
    }

}
