/*
 * Binds a notification list to recycled Android rows, reading the row descriptors live from the
 * owning NotificationActivity's tableviewModel. Each descriptor's type ordinal picks a builder in
 * getView: a notification row, a loading row, a no-results row, or a footer spacer for unknown
 * types. Notification rows find their data through the descriptor's "index" entry in
 * activity.notifications. They render the message parts as simple HTML, tint unread items, and
 * load a sized image with an optional overlay. The same index is kept in the row's holder so the
 * shared click listener can report it back to the activity.
 */
package com.gardetra.android.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.NotificationActivity;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.NotificationData;
import com.gardetra.api.model.NotificationMessageData;

public class NotificationAdapter extends GardetraBaseAdapter
{
	private final static String TAG = "NotificationAdapter";
	
	/**
	 * Owning screen; its tableviewModel and notifications lists are read on every call rather than
	 * copied, so their changes show up the next time the list redraws.
	 */
	NotificationActivity activity;

	/**
	 * Row kinds; getViewTypeCount reports their count (three) so the list keeps one recycling pool
	 * per kind, and getView maps a row's ordinal back to one of them.
	 */
	public enum TableCellViewType
	{
		VIEW_TYPE_NOTIFICATION,
		VIEW_TYPE_LOADING,
		VIEW_TYPE_NO_RESULTS
	}

	public NotificationAdapter(NotificationActivity activity)
	{
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount()
	{
		// A null model counts as an empty list rather than an error.
		if( activity.tableviewModel == null )
		{
			return 0;
		}
		else
		{
			return activity.tableviewModel.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		// Both ends are checked, so a negative or too-large position gives null instead of an
		// exception.
		if( position < 0 || position >= getCount() )
		{
			return null;
		}
		
		return activity.tableviewModel.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids shift whenever rows are inserted or removed.
		return position;
	}

	@Override
    public int getViewTypeCount()
	{
    	return TableCellViewType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
    	// Past the end this yields -1, which getView turns into the footer spacer; otherwise it is
    	// the row's type ordinal, e.g. a loading descriptor gives 1 and getView routes it to
    	// getViewLoading.
    	if( position < getCount() )
    	{
    		return activity.tableviewModel.get(position).type.ordinal();
    	}
    	else
    	{
    		return -1;
    	}
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		int viewType = getItemViewType(position);
		TableCellViewType[] values = TableCellViewType.values();
		
		// Guards the values[] lookup below against -1 and any ordinal beyond this enum's three
		// entries.
		if( viewType >= values.length || viewType < 0 )
		{
			return getViewUnknownType(position, convertView);
		}
		
		GardetraUtils.logd(TAG, "getView: " + values[viewType].name());
		switch( values[viewType] )
		{
        case VIEW_TYPE_NOTIFICATION:
            return getViewUserNotification(position, convertView);
		case VIEW_TYPE_LOADING:
			return getViewLoading(position, convertView);
		case VIEW_TYPE_NO_RESULTS:
			return getViewNoResults(position, convertView);
		default:
			return getViewUnknownType(position, convertView);
		}
	}

    View getViewNoResults(int position, View convertView)
	{
        // A fixed placeholder with no per-row data, so a recycled view is returned unchanged.
        return convertView != null ? convertView : inflateWithRetry(activity, "AuctionListAdapter.getViewNoResults.full", R.layout.cell_auction_no_results, null);
	}

    /**
     * Builds or recycles a notification row, caching its child views in a NotificationItemHolder
     * on the root view's tag so findViewById runs only when a row is inflated.
     */
    View getViewUserNotification(int position, View convertView)
	{
        View view;
        NotificationItemHolder holder;
        if( convertView == null )
        {
            view = inflateWithRetry(activity, "NotificationAdapter.getView", R.layout.cell_notification, null);
            
            //set the view holder
            holder = new NotificationItemHolder();
            holder.contentView = (LinearLayout) view.findViewById(R.id.content_view);
            holder.imageFrame = (FrameLayout) view.findViewById(R.id.notification_image_frame);
            holder.image = (ImageView) view.findViewById(R.id.notification_image);
            holder.imageMask = (ImageView) view.findViewById(R.id.notification_image_mask);
            holder.txtNotificationBody = (TextView) view.findViewById(R.id.notification_body);
            holder.txtNotificationTime = (TextView) view.findViewById(R.id.notification_time);
            holder.txtNotificationSubtext = (TextView) view.findViewById(R.id.notification_subtext);
            holder.separator = (View) view.findViewById(R.id.notification_divider);
            
            view.setTag(holder);
        }
        else 
        {
        	view = convertView;
            holder = (NotificationItemHolder) view.getTag();
        }               
        
        //field data
        int index = Integer.parseInt(((NotificationActivity.TableCellViewItem)getItem(position)).model.get("index"));
        // The descriptor stores the notification's position in activity.notifications as a string
        // under "index"; it is kept in the holder for the click handler.
        holder.notificationIndex = index;
        NotificationData notification = this.activity.notifications.get(index);               
        
        // If the notification is null or its message is null or empty, nothing below runs and the
        // view returns with whatever it showed when inflated or recycled.
        if( notification != null && notification.message != null && notification.message.length > 0 )
        {
        	//loop through the parts of the message and apply styling
        	StringBuffer buffer = new StringBuffer("");
        	// Parts are joined in order: text with no resource type goes in plain, a "comment"
        	// part is wrapped in quotes, and any other typed part is bolded, e.g. a user part
        	// "seller", a plain " commented: " and a comment part "great" give <b>seller</b>
        	// commented: "great".
        	for( NotificationMessageData messageData : notification.message )
        	{
        		//apply formatting
        		if( messageData.resource == null || messageData.resource.type == null )
        		{
        			buffer.append(messageData.text);
        		}
        		else if( messageData.resource.type.equalsIgnoreCase("comment") )
        		{
        			buffer.append("\"" + messageData.text + "\"");
        		}
        		else
        		{
        			buffer.append("<b>" + messageData.text + "</b>");
        		}
        	}
        	
        	//set visual change for unread notifications
            view.setBackgroundColor(activity.getResources().getColor(notification.readAt == null ? R.color.highlight_blue_background : R.color.white));
            // Unread rows (readAt null) get the blue background with a white divider, and read
            // rows swap the two; both colours are set every time because a recycled view may come
            // from a row in the other state.
            holder.separator.setBackgroundColor(activity.getResources().getColor(notification.readAt == null ? R.color.white : R.color.highlight_blue_background));
            
            //field data
            holder.txtNotificationBody.setText(Html.fromHtml(buffer.toString()));
            // Formatting of the last-notified time is left to DateUtils.
            holder.txtNotificationTime.setText(DateUtils.getNotificationDateTimeString(notification.lastNotifiedAt));
            // Visibility is set in both branches so a recycled row never keeps the subtext of
            // another notification.
            if( notification.subtext != null )
            {
                holder.txtNotificationSubtext.setText(notification.subtext);
                holder.txtNotificationSubtext.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.txtNotificationSubtext.setVisibility(View.GONE);
            }
            
            //set on click
            holder.contentView.setOnClickListener(onClickNotification);
            
            // Any Throwable from the image code is caught; only an OutOfMemoryError reaches the
            // base handler, others are dropped, and either way the text already set on the row
            // stays.
            try
            {
            	String imageUrl = notification.imageUrl;
            	// An empty URL skips all image work, leaving the image and mask as they were.
            	if (imageUrl.length() > 0)
                {
                	String url = GardetraUtils.get175x175Url(imageUrl);
                	int imageSize = 0;
                	int maskSize = 0;
                	// imageResource picks placeholder and size: "user" gets an avatar with a
                	// circular mask coloured by read state, while "badge" and anything else hide
                	// the mask and use their own placeholder.
                	if( notification.imageResource.equalsIgnoreCase("user") )
                	{
                		//user
                		imageSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_user_avatar_size);
                		maskSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_user_avatar_mask_size);
                		holder.imageMask.setVisibility(View.VISIBLE);
                        holder.imageMask.setImageResource(notification.readAt == null ? R.drawable.circular60blue : R.drawable.circular60);
                        imageLoader.DisplayImage(url, holder.image, R.drawable.default_avatar50x50, null, imageSize, imageSize);
                	}
                    else if (notification.imageResource.equalsIgnoreCase("badge"))
                    {
                        //badge
                        imageSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_badge_size);
                        holder.imageMask.setVisibility(View.GONE);
                        imageLoader.DisplayImage(url, holder.image, R.drawable.transparent30x30, null, imageSize, imageSize);
                    }
                	else
                	{
                		//auction
                		imageSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_auction_image_size);
                		holder.imageMask.setVisibility(View.GONE);
                        imageLoader.DisplayImage(url, holder.image, R.drawable.default_auction_no_pic75x75, null, imageSize, imageSize);
                	}
                	
                    //show mask
                    if( notification.imageResource.equalsIgnoreCase("auction") )
                    {
                    	if( notification.isAuctionSold == true )
                        {
                            maskSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_auction_image_size);
                            holder.imageMask.setVisibility(View.VISIBLE);
                            holder.imageMask.setImageResource(R.drawable.banner_sold);
                        }
                        else if( notification.isAuctionWon == true )
                        {
                            maskSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_auction_image_size);
                            holder.imageMask.setVisibility(View.VISIBLE);
                            holder.imageMask.setImageResource(R.drawable.banner_won);
                        }
                    }
                    
                    //params re-use
                    ViewGroup.LayoutParams params;
                    
                    //resize containing frame
                    params = holder.imageFrame.getLayoutParams();
                	// Only the frame height changes, and only when it differs, so an unchanged
                	// size skips setLayoutParams and the relayout it triggers.
                	if( params != null && imageSize > 0 && params.height != imageSize )
                	{
                		params.height = imageSize;
                		holder.imageFrame.setLayoutParams(params);
                	}
                	
                	//resize image
                	params = holder.image.getLayoutParams();
                	if( params != null && imageSize > 0 && params.height != imageSize )
                	{
                		// The image is made square at imageSize.
                		params.width = params.height = imageSize;
                		holder.image.setLayoutParams(params);
                	}
                	
                	//resize mask
                	params = holder.imageMask.getLayoutParams();
                    // maskSize stays 0 for badges and for auctions neither sold nor won, so the
                    // mask keeps its previous size there.
                    if( params != null && maskSize > 0 && params.height != maskSize )
                    {
                        params.width = params.height = maskSize;
                        holder.imageMask.setLayoutParams(params);
                    }
                }
            }
            catch (Throwable t)
            {
                //prevents a crash if there is an out of memory error when showing the notification image
                if (t instanceof OutOfMemoryError)
                {
                    this.baseOutOfMemoryHandler(activity, "NotificationAdapter.getView.avatar");
                }
            }
        }
        
        return view;
	}

    View getViewLoading(int position, View convertView)
	{
        return convertView != null ? convertView : inflateWithRetry(activity, "NotificationAdapter.getViewLoading.full", R.layout.cell_message_progress, null);
	}

    View getViewUnknownType(int position, View convertView)
	{
        return convertView != null ? convertView : inflateWithRetry(activity, "NotificationAdapter.getViewUnknownType", R.layout.space_footer, null);
	}

    /**
     * Child views of one notification row, found once when it is inflated, plus the position in
     * activity.notifications of the notification it currently shows.
     */
    static class NotificationItemHolder
    {
    	LinearLayout contentView;
    	FrameLayout imageFrame;
        ImageView image;
        ImageView imageMask;
        TextView txtNotificationBody;
        TextView txtNotificationTime;
        TextView txtNotificationSubtext;
        View separator;
        int notificationIndex;
    }
    
  	/**
  	 * One listener shared by every notification row; it takes the holder from the clicked view's
  	 * tag and passes its notificationIndex to the activity.
  	 */
  	View.OnClickListener onClickNotification = new View.OnClickListener()
	{
        @Override
        public void onClick(View v)
        {
        	NotificationItemHolder holder = (NotificationItemHolder)v.getTag();
        	activity.onClickNotification(holder.notificationIndex);
        }
	};
}
