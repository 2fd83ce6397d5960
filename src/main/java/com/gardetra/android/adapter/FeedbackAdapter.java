/*
 * Builds the rows of the feedback screen from the activity's tableviewModel, choosing a feedback
 * row, a loading row or a spacer by each entry's type ordinal. A feedback row's model holds an
 * "index" string into the activity's feedback list. The chosen entry supplies the auction picture,
 * a buyer and a seller rating icon, and two styled lines of login, props tag and comment. The
 * index is kept in the row's holder, and tapping the row passes that entry's auctionId to
 * viewAuction.
 */
package com.gardetra.android.adapter;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.FeedbackActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.AuctionFeedbackData;
import com.gardetra.api.model.FeedbackData;

public class FeedbackAdapter extends GardetraBaseAdapter {

	private static final String TAG = "FeedbackAdapter";
	
	/**
	 * Rows are read from the activity on each call rather than copied into the adapter.
	 */
	FeedbackActivity activity;
	
	public FeedbackAdapter(FeedbackActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// A null model yields an empty list instead of an error.
		if (activity.tableviewModel == null)  return 0;
		return activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < getCount()) {
			return activity.tableviewModel.get(position);
		}
		return null;
	}

	@Override
	public int getItemViewType(int position) {
		if (position < getCount()) {
			return activity.tableviewModel.get(position).type.ordinal();
		}
		// Past-the-end positions return -1, which getView renders as the spacer.
		return -1;
	}
	
	@Override
	public int getViewTypeCount() {
		return FeedbackActivity.TableCellViewType.values().length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		FeedbackActivity.TableCellViewType viewType = null;
		FeedbackActivity.TableCellViewType[] viewTypes = FeedbackActivity.TableCellViewType.values();
		
		// Both the -1 sentinel and enum values without a case fall through to the space_footer
		// view.
		if (type < viewTypes.length && type >= 0) {
			viewType = viewTypes[type];
			switch (viewType) {
				case VIEW_TYPE_FEEDBACK_ITEM:
					return getViewFeedback(position, convertView);
				case VIEW_TYPE_LOADING:
					return getViewLoading(position, convertView);
				default:
					return getViewUnknownType(position,convertView);
			}
		} else {
			return getViewUnknownType(position,convertView);
		}
	}
	
	View getViewFeedback(int position,View convertView) {
		
		final FeedbackActivity.TableCellViewItem item = (FeedbackActivity.TableCellViewItem) getItem(position);
		// The model's "index" is the position in activity.feedback, e.g. "0" is the first feedback
		// entry.
		int index = Integer.parseInt(item.model.get("index"));
		FeedbackItemHolder holder;
	
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "FeedbackAdaptergetViewFeedback", R.layout.feedback_item, null);
			holder = new FeedbackItemHolder();
			holder.imgAuction = (ImageView)convertView.findViewById(R.id.auction_image);
			holder.imgBuyerIcon = (ImageView)convertView.findViewById(R.id.buyer_icon);
			holder.imgSellerIcon = (ImageView)convertView.findViewById(R.id.seller_icon);

			holder.txtBuyer = (TextView)convertView.findViewById(R.id.buyer_text);
			holder.txtSeller = (TextView)convertView.findViewById(R.id.seller_text);
			// The holder is tagged only on the row itself, which is also the view handleFeedback
			// receives when clicked.
			convertView.setTag(holder);
		} else {
			holder = (FeedbackItemHolder) convertView.getTag();
		}
		
		// Overwritten on every bind, so a recycled row's click opens the auction it currently
		// shows.
		holder.index = index;
		
		final AuctionFeedbackData feedback = activity.feedback.get(index);
		
		// auction image
		if (feedback.auctionImg.imageSrcUrl != null) {
			try {
				imageLoader.DisplayImage(GardetraUtils.get320x320mUrl(feedback.auctionImg.imageSrcUrl),
						holder.imgAuction, R.drawable.default_auction_no_pic75x75);
			} catch (Throwable e) {
				if (e instanceof OutOfMemoryError) {
					baseOutOfMemoryHandler(activity,"FeedbackAdapter.renderViewForFeedback");
				}
			}
		} else {
			// Setting the placeholder here matters because a recycled ImageView may still show the
			// previous auction's picture.
			holder.imgAuction.setImageResource(R.drawable.default_auction_no_pic75x75);
		}
		
		// Buyer Feedback Image
		if (feedback.buyerFeedback.rating == FeedbackData.FeedbackRating.POSITIVE) {
			holder.imgBuyerIcon.setImageResource(R.drawable.feedback_positive);
		} else if (feedback.buyerFeedback.rating == FeedbackData.FeedbackRating.NEGATIVE) {
			holder.imgBuyerIcon.setImageResource(R.drawable.feedback_negative);
		} else if (feedback.buyerFeedback.rating == FeedbackData.FeedbackRating.NEUTRAL) {
			holder.imgBuyerIcon.setImageResource(R.drawable.feedback_neutral);
		} else {
			holder.imgBuyerIcon.setImageResource(R.drawable.feedback_transparent);
		}
		
		// Seller Feedback Image
		if (feedback.sellerFeedback.rating == FeedbackData.FeedbackRating.POSITIVE) {
			holder.imgSellerIcon.setImageResource(R.drawable.feedback_positive);
		} else if (feedback.sellerFeedback.rating == FeedbackData.FeedbackRating.NEGATIVE) {
			holder.imgSellerIcon.setImageResource(R.drawable.feedback_negative);
		} else if (feedback.sellerFeedback.rating == FeedbackData.FeedbackRating.NEUTRAL) {
			holder.imgSellerIcon.setImageResource(R.drawable.feedback_neutral);
		} else {
			holder.imgSellerIcon.setImageResource(R.drawable.feedback_transparent);
		}
		
		// BUYER FEEDBACK TEXT
		SpannableStringBuilder spn = new SpannableStringBuilder();
		
		// A null comment shows the login, tag and " no feedback yet" in gray italic; an empty
		// comment shows only login and tag; otherwise a space and the comment follow.
		if (feedback.buyerFeedback.comment == null) {
			spn.append(feedback.buyer.login);
			spn.append(GardetraUtils.getPropsTagSpan(activity, feedback.buyer.propsLevel,false));
			spn.append(" no feedback yet");
			// Offsets count from the end of the login only: for login "ann" the gray span starts
			// at 4 and the italic at 5, both running to the end, so where they land in the text
			// depends on how many characters the props tag adds.
			spn.setSpan(new StyleSpan(Typeface.ITALIC),
					feedback.buyer.login.length() + 2, 
					spn.length(),
					0);
			
			spn.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.gray)),
					feedback.buyer.login.length() + 1, 
					spn.length(),
					0);
			
		} else if (feedback.buyerFeedback.comment.length() > 0) {
			spn.append(feedback.buyer.login);
			spn.append(GardetraUtils.getPropsTagSpan(activity, feedback.buyer.propsLevel,false));
			spn.append(" " + feedback.buyerFeedback.comment);
		} else {
			spn.append(feedback.buyer.login);
			spn.append(GardetraUtils.getPropsTagSpan(activity, feedback.buyer.propsLevel,false));
		}
		
		// Bold covers exactly the login characters in all three cases, e.g. 0 to 3 for "ann".
		spn.setSpan(new StyleSpan(Typeface.BOLD),
				0,
				feedback.buyer.login.length(),
				0);
		
		holder.txtBuyer.setText(spn);
		
		// SELLER FEEDBACK TEXT
		spn = new SpannableStringBuilder();
		
		// Same three cases and span offsets as the buyer line, using the seller's login, props
		// level and comment.
		if (feedback.sellerFeedback.comment == null) {
			spn.append(feedback.seller.login);
			spn.append(GardetraUtils.getPropsTagSpan(activity, feedback.seller.propsLevel,false));
			spn.append(" no feedback yet");
			spn.setSpan(new StyleSpan(Typeface.ITALIC),
					feedback.seller.login.length() + 2, 
					spn.length(),
					0);
			
			spn.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.gray)),
					feedback.seller.login.length() + 1, 
					spn.length(),
					0);
		} else if (feedback.sellerFeedback.comment.length() > 0) {
			spn.append(feedback.seller.login);
			spn.append(GardetraUtils.getPropsTagSpan(activity, feedback.seller.propsLevel,false));
			spn.append(" " + feedback.sellerFeedback.comment);
		} else {
			spn.append(feedback.seller.login);
			spn.append(GardetraUtils.getPropsTagSpan(activity, feedback.seller.propsLevel,false));
		}
		
		spn.setSpan(new StyleSpan(Typeface.BOLD),
				0,
				feedback.seller.login.length(),
				0);
		
		holder.txtSeller.setText(spn);
		
		// The listener goes on the whole row, whose tag is the holder carrying the current index.
		convertView.setOnClickListener(handleFeedback);
		
		return convertView;
	}
	
	View.OnClickListener handleFeedback = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Depends on the row's tag being the FeedbackItemHolder set in getViewFeedback.
			FeedbackItemHolder holder = (FeedbackItemHolder) v.getTag();
			final AuctionFeedbackData auction = activity.feedback.get(holder.index);
			activity.viewAuction(auction.auctionId);
		}
	};
	
	View getViewLoading(int position,View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "FeedbackAdaptergetViewLoading", R.layout.cell_message_progress, null);
		}
		return convertView;
	}
	
	View getViewUnknownType(int position,View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "FeedbackAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Cached child views of one feedback row; index is the position in activity.feedback of the
	 * entry currently bound.
	 */
	static class FeedbackItemHolder {
		int index;
		ImageView imgAuction;
		ImageView imgBuyerIcon;
		ImageView imgSellerIcon;
		
		TextView txtBuyer;
		TextView txtSeller;
	}
	
}
