/*
 * Builds the rows of a list that shows one auction followed by its message and activity thread,
 * reading all data from the owning MessageItemActivity. Each row's TableCellViewType ordinal picks
 * a renderer. Recycled rows keep a holder in their tag so subviews are looked up once. Message,
 * activity and shipping-label rows read the string "index" from their cell model and use it to
 * fetch a GenericMessageData from activity.messageItems. Taps go back to the activity through
 * viewAuction, viewUserProfile, toggleActivity and showLabelWebView, or open WebViewActivity
 * directly for carrier tracking links.
 */
package com.gardetra.android.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.MessageItemActivity;
import com.gardetra.android.application.WebViewActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.ActivityBuyerShippingData;
import com.gardetra.api.model.ActivityData;
import com.gardetra.api.model.ActivitySellerMeetupData;
import com.gardetra.api.model.ActivityShippingLabelPurchasedData;
import com.gardetra.api.model.ActivityTrackingData;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.GenericMessageData;
import com.gardetra.api.model.MessageData;

/**
 * Reads activity.tableviewModel, activity.messageItems and activity.auction on every call, so the
 * activity must finish updating those before the list redraws.
 */
public class MessageItemAdapter extends GardetraBaseAdapter {
	private static final String TAG = "MessageItemAdapter";
	/**
	 * Caches the subviews of the auction summary row so a recycled row does not call findViewById
	 * again.
	 */
	static class AuctionItemHolder {
		TextView txtAuctionTitle;
		ImageView imgAuctionImage;
		TextView txtTimeLeft;
		TextView txtCurrentBid;
		TextView txtGIN;
	}

	static class OneButtonHolder {
		Button btn;
	}

	/**
	 * Holds the only changing view of a progress row: its text label.
	 */
	static class ProgressIndicatorHolder {
		TextView title;
	}

	/**
	 * Shared by the self and other message layouts, so both layouts must provide every id that
	 * getViewActivity looks up.
	 */
	static class ActivityItemHolder {
		FrameLayout imgFrame;
		ImageView avatar;
		TextView txtMessage;
		TextView txtDetail1;
		TextView txtDetail2;
		TextView txtTimeStamp;
		LinearLayout contentView;
		ImageView chevron;
	}
	
	/**
	 * Caches the subviews of the shipping-label-purchased row. Expanding a row changes the
	 * visibility of some of these views.
	 */
	static class ShippingLabelHolder {
		RelativeLayout contentView;
		TextView activity;
		TextView dateCreated;
		ImageView chevron;
		TextView activityDesc;
		TextView confirmationNumber;
		View horizontalDivider;
	}
	
	/**
	 * The owning screen. It supplies all row data and receives click callbacks. Kept in its own
	 * field so its specific members can be reached without casting the base class context.
	 */
	MessageItemActivity activity;

	public MessageItemAdapter(MessageItemActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// With no model the list is empty, and getItem returns null for every position.
		if(activity.tableviewModel == null) 
			return 0;
		return activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end return null instead of throwing.
		if(position < getCount()) {
			return activity.tableviewModel.get(position);
		} else {
			return null;
		}
	}

	@Override
	public int getViewTypeCount() {
		// One view type per enum constant, so the list recycles a row only into another row of the
		// same cell kind. getItemViewType must therefore return an ordinal below this count.
		return MessageItemActivity.TableCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		if(position < getCount()) {
			return activity.tableviewModel.get(position).type.ordinal();
		} else {
			// An out-of-range position yields -1, which getView sends to the blank fallback row.
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int typeOrd = getItemViewType(position);
		MessageItemActivity.TableCellViewType[] values = MessageItemActivity.TableCellViewType.values();
		// Rejects ordinals outside the enum before indexing values, so a bad type never throws
		// ArrayIndexOutOfBoundsException.
		if(typeOrd >= values.length || typeOrd < 0) {
			return getViewUnknownType(position, convertView);
		} else {
			switch(values[typeOrd]) {
			case VIEW_TYPE_AUCTION:
				return getViewAuction(position, convertView);
			case VIEW_TYPE_SEPARATOR:
				return getViewSeparator(position, convertView);
			case VIEW_TYPE_LOADING_TEXT:
				return getViewProgressIndicator(position, convertView);
			case VIEW_TYPE_LOADING:
				return getViewLoading(position, convertView);
			case VIEW_TYPE_ACTIVITY_SELF:
				return getViewActivitySelf(position, convertView);
			case VIEW_TYPE_ACTIVITY_OTHER:
				return getViewActivityOther(position, convertView);
			case VIEW_TYPE_ACTIVITY_SHIPPING_LABEL:
				return getViewActivityShippingLabel(position, convertView);
			default:
				return getViewUnknownType(position, convertView);
			}
		}
	}

	/**
	 * Fallback for unknown types: reuses any recycled view as is, otherwise inflates an empty
	 * footer spacer.
	 */
	View getViewUnknownType(int position, View convertView) {
		if(convertView != null) {
			return convertView;
		}

		// The string argument labels this call site for the base class inflation helper.
		return inflateWithRetry(activity, "MessageItemAdapter.getViewUnknownType", 
				R.layout.space_footer, null);
	}

	//
	// Auction Details
	// 

	View.OnClickListener onClickViewAuction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Takes no row data, so every auction row opens whatever auction the activity
			// currently holds.
			activity.viewAuction();
		}
	};

	/**
	 * Renders from activity.auction, not from the row's cell model, so position is not used.
	 */
	View getViewAuction(int position, View convertView) {
		AuctionItemHolder holder;
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "MessageItemAdapter.getViewAuction", 
					R.layout.cell_auction_summary, null);
			holder = new AuctionItemHolder();
			holder.txtAuctionTitle = (TextView) convertView.findViewById(R.id.auction_title);
			holder.imgAuctionImage = (ImageView) convertView.findViewById(R.id.auction_image);
			holder.txtTimeLeft = (TextView) convertView.findViewById(R.id.item_status_description);
			holder.txtCurrentBid = (TextView) convertView.findViewById(R.id.auction_bid);
			holder.txtGIN = (TextView) convertView.findViewById(R.id.auction_gin);			
			// The listener does not depend on the row, so it is attached once, when the view is
			// inflated.
			convertView.setOnClickListener(onClickViewAuction);
			convertView.setTag(holder);
		} else {
			holder = (AuctionItemHolder)convertView.getTag();
		}
		AuctionSearchData tmpAuction = activity.auction;
		// With no auction loaded, the row keeps its inflated or recycled contents unchanged.
		if(tmpAuction != null) {
			// Render the row using tmpAuction for the model data
			holder.txtAuctionTitle.setText(tmpAuction.title);
			// Bold or premium listings get the bold title style, and all others get the normal
			// style.
			holder.txtAuctionTitle.setTextAppearance(activity, (tmpAuction.isBold || tmpAuction.isPremium) ? R.style.BoldText : R.style.NormalText);
			holder.txtTimeLeft.setText(GardetraUtils.getCountDownString(tmpAuction));
			holder.txtCurrentBid.setText(GardetraUtils.moneyToNumberWithCurrencyString(tmpAuction.currentBid));	
			// The GIN label shows only when all three flags are true. If any one is false it is
			// GONE, so it takes no space.
			holder.txtGIN.setVisibility((tmpAuction.isOfferBid && tmpAuction.isOfferGIN && tmpAuction.isActiveGIN) ? View.VISIBLE : View.GONE);
			// Only OutOfMemoryError gets extra handling. Other throwables end the image step, and
			// the row keeps whatever image it already had.
			try {
				if(tmpAuction.images.length > 0 && tmpAuction.images[0].imageSrcUrl.length() > 0) {
					// The same dimension is passed as both width and height, giving a square
					// target.
					int imgSize = activity.getResources().getDimensionPixelSize(R.dimen.auction_list_image_size);
					imageLoader.DisplayImage(GardetraUtils.get320x320mUrl(tmpAuction.images[0].imageSrcUrl), holder.imgAuctionImage, R.drawable.default_auction_no_pic75x75, null, imgSize, imgSize);
				} else {
					holder.imgAuctionImage.setImageResource(R.drawable.default_auction_no_pic75x75);
				}
			} catch (Throwable t) {
				if(t instanceof OutOfMemoryError) {
					baseOutOfMemoryHandler(activity, TAG + ".getViewAuction");
				}
			}
		}
		return convertView;
	}
	
	//
	// Space Seperator
	//
	View getViewSeparator(int position, View convertView) {
		// Separator rows have no data, so any recycled view is returned unchanged.
		if (convertView != null) {
			return convertView;
		}

		return inflateWithRetry(activity, "MessageItemAdapter.getViewSeparator", 
				R.layout.generic_cell_separator, null);
	}
	
	//
	// Messages
	//
	View getViewActivitySelf(int position, View convertView) {
		// Self and other rows differ only in the layout inflated; the rendering is shared.
		return getViewActivity(position, convertView, R.layout.cell_message_detail_self);
	}
	
	View getViewActivityOther(int position, View convertView) {
		return getViewActivity(position, convertView, R.layout.cell_message_detail_other);
	}
	
	/**
	 * The cell model's "index" locates the message. The row expands in place only when the model's
	 * "isExpandable" is "true".
	 */
	View getViewActivityShippingLabel(int position, View convertView) {
		ShippingLabelHolder holder;
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "MessageItemAdaptergetViewActivityShippingLabel", 
					R.layout.post_auction_shipping_label_purchased, null);
			holder = new ShippingLabelHolder();
			convertView.setTag(holder);
			holder.activity = (TextView) convertView.findViewById(R.id.activity);
			holder.chevron = (ImageView) convertView.findViewById(R.id.chevron);
			holder.confirmationNumber =(TextView) convertView.findViewById(R.id.confirmation_number);
			holder.activityDesc = (TextView) convertView.findViewById(R.id.activity_id_desc);
			holder.dateCreated = (TextView) convertView.findViewById(R.id.activity_date_created);
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.horizontalDivider = (View) convertView.findViewById(R.id.msg_divider);
		}
		else {
			holder = (ShippingLabelHolder)convertView.getTag();
		}
		
		// The "index" entry is stored as a string; a value that is not a number throws
		// NumberFormatException here.
		MessageItemActivity.TableCellViewItem cell = (MessageItemActivity.TableCellViewItem) getItem(position);		
        int cellIndex = Integer.parseInt(cell.model.get("index"));		
		// data.object is cast to ActivityShippingLabelPurchasedData below, so this row type must
		// only point at such entries.
		final GenericMessageData data = activity.messageItems.get(cellIndex);		
		// The divider visibility and background are reset because a recycled view may carry state
		// from an earlier row.
		holder.horizontalDivider.setVisibility(View.VISIBLE);
		holder.contentView.setBackgroundResource(0);
		holder.activity.setText(((ActivityShippingLabelPurchasedData)data.object).mText);
		holder.dateCreated.setText(((ActivityShippingLabelPurchasedData)data.object).getDateString());
		
		// Expandable rows show teal text. Tapping the text reveals the confirmation number,
		// chevron and description, and only then wires the whole row for tap and long-press.
		if(cell.model.get("isExpandable").equals("true")){
			holder.activity.setTextColor(ContextCompat.getColor(activity, R.color.teal_blue));
			// A final copy is needed because the anonymous listener captures it.
			final ShippingLabelHolder capturedHolder = holder;
			holder.activity.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					capturedHolder.confirmationNumber.setVisibility(View.VISIBLE);
					capturedHolder.chevron.setVisibility(View.VISIBLE);
					capturedHolder.confirmationNumber.setText(((ActivityShippingLabelPurchasedData)data.object).mConfirmationNumber);
					capturedHolder.activityDesc.setVisibility(View.VISIBLE);
					setOnClickListener(capturedHolder.contentView);
					setOnLongClickListener(capturedHolder.contentView);
		        }
			});
		}
		else {
			// Rows that cannot expand show the chevron at once, and tapping anywhere opens the
			// label web view.
			holder.chevron.setVisibility(View.VISIBLE);
			setOnClickListener(convertView);
		}
		
		// An entry for "last_item" gives the bottom-of-list background. For example, a three-row
		// group gets middle, middle, bottom.
		if(cell.model == null || cell.model.get("last_item") == null){
            holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
        }
        else {
            holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
        }
		// Padding is applied after the background because setting a background resource can
		// replace the view's padding with the drawable's own padding.
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);
		
		return convertView;
	}
	
	/**
	 * One instance is shared by every shipping-label row, since it only asks the activity to show
	 * the label.
	 */
	private View.OnClickListener mShippingLabelWebViewListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			activity.showLabelWebView();
		}
	};
	
	private void setOnClickListener(View view){
		view.setOnClickListener(mShippingLabelWebViewListener);
	}
	
	/**
	 * A long press copies the confirmation number to the clipboard, shows a toast, and vibrates
	 * for 30 ms. Returning true consumes the event so a click is not also delivered.
	 */
	private void setOnLongClickListener(View view){
		view.setOnLongClickListener(new View.OnLongClickListener() {
			// The Vibrator is fetched once, when the listener is created, not on every press.
			final Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			@Override
			public boolean onLongClick(View v) {
				// v is the row's content view, so this finds the confirmation number that was
				// revealed inside that same row.
				String conNumber = ((TextView) v.findViewById(R.id.confirmation_number)).getText().toString();
				String conCopy = activity.getResources().getString(R.string.confirmation_copied_to_clipboard);
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText(conCopy, conNumber);
				clipboard.setPrimaryClip(clip);
				Toast.makeText(activity, conCopy, Toast.LENGTH_LONG).show();
				vib.vibrate(30);
				return true;
			}
		});
	}
	
	/**
	 * layoutId matters only when inflating. A recycled view already has the right layout because
	 * self and other rows are separate view types.
	 */
	View getViewActivity(int position, View convertView, int layoutId) {
		ActivityItemHolder holder;
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "MessageItemAdapter.getViewActivity", 
					layoutId, null);
			holder = new ActivityItemHolder();
			holder.contentView = (LinearLayout) convertView.findViewById(R.id.content_view);
			holder.imgFrame = (FrameLayout) convertView.findViewById(R.id.msg_user_avatar_frame);
			holder.avatar = (ImageView) convertView.findViewById(R.id.msg_user_avatar);
			holder.txtMessage = (TextView) convertView.findViewById(R.id.msg_body);
			holder.txtDetail1 = (TextView) convertView.findViewById(R.id.details1);
			holder.txtDetail2 = (TextView) convertView.findViewById(R.id.details2);
			holder.txtTimeStamp = (TextView) convertView.findViewById(R.id.msg_time);
			holder.chevron = (ImageView) convertView.findViewById(R.id.chevron);
			convertView.setTag(holder);
		} else {
			holder = (ActivityItemHolder)convertView.getTag();
		}		
		MessageItemActivity.TableCellViewItem cell = (MessageItemActivity.TableCellViewItem) getItem(position);
		int cellIndex = Integer.parseInt(cell.model.get("index"));
		// A missing "isExpanded" entry, or any value other than "true", renders the row collapsed.
		boolean expanded = (cell.model.get("isExpanded") != null) && (cell.model.get("isExpanded").equals("true"));
		renderViewForGenericMessage(holder, activity.messageItems.get(cellIndex), expanded);
		return convertView;
	}

	/**
	 * Objects that are neither MessageData nor ActivityData leave the holder as it was, including
	 * any recycled content.
	 */
	void renderViewForGenericMessage(ActivityItemHolder holder, GenericMessageData messageData, boolean expanded) {
		if(messageData.object instanceof MessageData) {
			renderViewForMessage(holder, (MessageData)messageData.object);
		} else if(messageData.object instanceof ActivityData) {
			renderViewForActivity(holder, (ActivityData)messageData.object, expanded);
		}
	}

	void renderViewForMessage(ActivityItemHolder holder, final MessageData message) {
		// Clears a tap handler an activity row may have set on this recycled view.
		holder.contentView.setOnClickListener(null);
		// Show the avatar image
		ViewGroup.LayoutParams imgLayoutParams = holder.imgFrame.getLayoutParams();
		// Restores the avatar frame to the full avatar size, undoing the 1-pixel height that
		// activity rows set.
		if(imgLayoutParams != null) {
			int imgWidth = activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size);
			imgLayoutParams.height = imgWidth;
			holder.imgFrame.setLayoutParams(imgLayoutParams);
		}
		holder.avatar.setVisibility(View.VISIBLE);
		// Moderator avatars get no listener, so they cannot open a profile.
		if(!message.isMessagerModerator) {
			holder.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.viewUserProfile(message.messagerLogin, message.messagerId);
				}
			});
		} else {
			holder.avatar.setOnClickListener(null);
		}
		try {
			imageLoader.DisplayImage(GardetraUtils.get100x100cUrl(message.messagerThumbUrl), holder.avatar, R.drawable.default_avatar50x50);
		} catch (Throwable t) {
			if(t instanceof OutOfMemoryError) {
				baseOutOfMemoryHandler(activity, TAG + ".renderViewForMessage");
			}
		}

		// Hide details1 and detail2
		holder.txtDetail1.setVisibility(View.GONE);
		holder.txtDetail2.setVisibility(View.GONE);

		// Render message body
		if(message.format.equalsIgnoreCase("html")) {
			// Line breaks, with or without a preceding carriage return, become <br> before parsing
			// so they survive HTML. For example, "a\r\nb" becomes "a<br>b". LinkMovementMethod
			// makes links in the text tappable.
			Spanned s = Html.fromHtml(message.message.replaceAll("(\r)?\n", "<br>"));
			holder.txtMessage.setText(s);
			holder.txtMessage.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			holder.txtMessage.setText(message.message);
			// The movement method is cleared so a recycled HTML row does not keep link handling on
			// plain text.
			holder.txtMessage.setMovementMethod(null);
		}
		// Reset the message text color to the default
		holder.txtMessage.setTextColor(activity.getResources().getColor(R.color.darkgray));

		// Render the timestamp
		holder.txtTimeStamp.setText(message.getDateString());

		// Message rows never show the chevron; only activity rows with a tracking link do.
		holder.chevron.setVisibility(View.GONE);
	}

	/**
	 * The parameter named activity hides the field, so the screen is reached as this.activity or
	 * MessageItemAdapter.this.activity.
	 */
	void renderViewForActivity(ActivityItemHolder holder, final ActivityData activity, boolean expanded) {
		// Hide the avatar image
		ViewGroup.LayoutParams imgLayoutParams = holder.imgFrame.getLayoutParams();
		if(imgLayoutParams != null) {
			// The avatar frame shrinks to 1 pixel high and the avatar is made INVISIBLE, so the
			// text takes the row while the layout structure stays in place.
			imgLayoutParams.height = 1;
			holder.imgFrame.setLayoutParams(imgLayoutParams);
		}
		holder.avatar.setVisibility(View.INVISIBLE);
		holder.txtMessage.setText(activity.text);
		// Render the timestamp
		holder.txtTimeStamp.setText(activity.getDateString());

		// Populate the detail section(s)
		collapseActivityView(holder);
		if(canExpandActivity(activity)) {
			holder.txtMessage.setTextColor(this.activity.getResources().getColor(R.color.teal_blue));
			if(expanded) {
				expandActivityView(holder, activity);
			} else {
				// A collapsed expandable row asks the activity to toggle its state; the expanded
				// rendering then comes from the cell model's "isExpanded".
				holder.contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						MessageItemAdapter.this.activity.toggleActivity(activity);
					}
				});
			}
		} else {
			holder.txtMessage.setTextColor(this.activity.getResources().getColor(R.color.darkgray));
			// Activity rows that cannot expand have no tap action.
			holder.contentView.setOnClickListener(null);
		}
	}

	/**
	 * Picks two detail strings by subclass and returns true if either is non-empty. For example,
	 * tracking data with carrier "" and confirmation number null returns false. The choice of
	 * strings matches expandActivityView, so the two methods must change together.
	 */
	private boolean canExpandActivity(ActivityData activity) {	    
	    String detail1 = null;
        String detail2 = null;
	    if(activity instanceof ActivityBuyerShippingData) {	        
	        detail1 = ((ActivityBuyerShippingData)activity).name;
	        detail2 = ((ActivityBuyerShippingData)activity).address;
	    } else if(activity instanceof ActivitySellerMeetupData) {	        
	        detail1 = ((ActivitySellerMeetupData)activity).address;
	        detail2 = ((ActivitySellerMeetupData)activity).description;
	    } else if(activity instanceof ActivityTrackingData) {	        
	        detail1 = ((ActivityTrackingData)activity).carrier;
	        detail2 = ((ActivityTrackingData)activity).confirmationNumber;
	    }
	    
	    if((detail1 != null && detail1.length() > 0) || (detail2 != null && detail2.length() > 0)) {
	        return true;
	    } else {
	        return false;
	    }
	}

	private void collapseActivityView(ActivityItemHolder holder) {
		holder.txtDetail1.setVisibility(View.GONE);
		holder.txtDetail2.setVisibility(View.GONE);
		holder.chevron.setVisibility(View.GONE);
	}

	/**
	 * Clears any tap handler, so tapping an expanded row does nothing unless it has a tracking
	 * link.
	 */
	private void expandActivityView(ActivityItemHolder holder, final ActivityData message) {
		holder.contentView.setOnClickListener(null);

		collapseActivityView(holder);
		String detail1 = null;
		String detail2 = null;
		if(message instanceof ActivityBuyerShippingData) {			
			detail1 = ((ActivityBuyerShippingData)message).name;
			detail2 = ((ActivityBuyerShippingData)message).address;
		} else if(message instanceof ActivitySellerMeetupData) {			
			detail1 = ((ActivitySellerMeetupData)message).address;
			detail2 = ((ActivitySellerMeetupData)message).description;
		} else if(message instanceof ActivityTrackingData) {			
			detail1 = ((ActivityTrackingData)message).carrier;
			detail2 = ((ActivityTrackingData)message).confirmationNumber;
			String carrierLink = ((ActivityTrackingData)message).carrierLink;
			// A non-empty carrier link adds the chevron and makes the whole row open
			// WebViewActivity.
			if(carrierLink != null && carrierLink.length() > 0) {
				// Show the chevron and add the special tracking link handler
				holder.chevron.setVisibility(View.VISIBLE);
				holder.contentView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(v.getContext(), WebViewActivity.class);
						// The link is read when tapped and passed under the "url" extra.
						intent.putExtra("url", ((ActivityTrackingData)message).carrierLink);
						v.getContext().startActivity(intent);
					}
				});
			}
		}
		// Empty or null details stay GONE from the earlier collapse, so only the details that are
		// present appear.
		if(detail1 != null && detail1.length() > 0) {
			holder.txtDetail1.setText(detail1);
			holder.txtDetail1.setVisibility(View.VISIBLE);
		} 
		if(detail2 != null && detail2.length() > 0) {
			holder.txtDetail2.setText(detail2);
			holder.txtDetail2.setVisibility(View.VISIBLE);
		}
	}

	//
	// Other Type
	// 
	View getViewLoading(int position, View convertView) {
		// Loading rows have no data, so a recycled view is returned unchanged.
		if (convertView != null) {
			return convertView;
		}

		return inflateWithRetry(activity, "MessageItemAdapter.getViewLoading.full", 
				R.layout.cell_message_progress, null);
	}
	
	View getViewProgressIndicator(int position, View convertView) {

		ProgressIndicatorHolder holder;
		// The cell is fetched before inflating because its text is needed for both new and
		// recycled rows.
		MessageItemActivity.TableCellViewItem cell = (MessageItemActivity.TableCellViewItem) getItem(position);

		if (convertView == null) {
			convertView = inflateWithRetry(activity, "MessageItemAdapter.getViewProgressIndicator", 
					R.layout.generic_cell_progressbar_text, null);
			// The layout's background is cleared only when the view is first inflated.
			convertView.setBackgroundResource(0);
			holder = new ProgressIndicatorHolder();
			holder.title = (TextView) convertView.findViewById(R.id.cell_text);
			convertView.setTag(holder);
		} else {
			holder = (ProgressIndicatorHolder)convertView.getTag();
		}

		// The model value under "text" is cast to String, so it must be a string.
		holder.title.setText((String)cell.model.get("text"));

		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids change whenever rows are inserted or removed.
		return position;
	}

	/**
	 * Every row returns false, so the list's own item-click handling never fires. Taps work only
	 * through the listeners attached to views above.
	 */
	@Override
	public boolean isEnabled(int position) {
		// Disable auction and other rows from being clickable
		return false;
	}
}
