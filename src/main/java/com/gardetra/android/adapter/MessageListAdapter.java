package com.gardetra.android.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.MessageListActivity;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.ConversationData;
import com.gardetra.api.model.MessageData;

/**
 * Adapts the activity's tableviewModel rows into list cells, picking each cell's layout from the
 * row's TableCellViewType.
 */
public class MessageListAdapter extends GardetraBaseAdapter
{
	private final static String TAG = "MessageListAdapter";
	
	MessageListActivity activity;

	/**
	 * The ordinals of these constants are the adapter's view type ids, and getViewTypeCount
	 * returns their number. Reordering or inserting constants changes which recycled views
	 * ListView hands back for each type.
	 */
	public enum TableCellViewType
	{
		VIEW_TYPE_MESSAGE,
		VIEW_TYPE_LOADING,
		VIEW_TYPE_NO_RESULTS
	}
	
	public MessageListAdapter(MessageListActivity activity)
	{
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount()
	{
		// With no model yet, the list shows as empty instead of failing.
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
		// Out-of-range positions give null rather than throwing, so callers must be ready for
		// null.
		if( position < 0 || position >= getCount() )
		{
			return null;
		}
		
		return activity.tableviewModel.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is only the position, so ids are not stable when rows are inserted or removed.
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
    	// Positions past the end map to -1, which getView turns into an empty spacer cell.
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
		
		// Any type outside the enum's range, including -1, falls back to the spacer footer.
		if( viewType >= values.length || viewType < 0 )
		{
			return getViewUnknownType(position, convertView);
		}
		
		GardetraUtils.logd(TAG, "getView: " + values[viewType].name());
		switch( values[viewType] )
		{
        case VIEW_TYPE_MESSAGE:
            return getViewMessage(position, convertView);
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
        // A recycled convertView is returned as is. ListView only recycles views of the same type,
        // so it already has this layout.
        return convertView != null ? convertView : inflateWithRetry(activity, "AuctionListAdapter.getViewNoResults.full", R.layout.cell_auction_no_results, null);
	}

    View getViewMessage(int position, View convertView)
	{
        View view;
        MessageItemHolder holder;
        if( convertView == null )
        {
            // The holder caches the child views in the row's tag, so recycled rows skip
            // findViewById.
            view = inflateWithRetry(activity, "MessageListAdapter.getView", R.layout.cell_message_summary, null);
            
            //set the view holder
            holder = new MessageItemHolder();
            holder.rlMessageStatus = (RelativeLayout) view.findViewById(R.id.content_view);
            holder.imageFrame = (FrameLayout) view.findViewById(R.id.msg_image_frame);
            holder.image = (ImageView) view.findViewById(R.id.msg_image);
            holder.circularImageMask = (ImageView) view.findViewById(R.id.msg_image_circular_mask);
            holder.txtMessageSubject = (TextView) view.findViewById(R.id.msg_subject);
            holder.txtMessageBody = (TextView) view.findViewById(R.id.msg_body);
            holder.txtMessageTime = (TextView) view.findViewById(R.id.msg_time);
            holder.divider = (View) view.findViewById(R.id.msg_divider);
            
            view.setTag(holder);
        }
        else 
        {
        	view = convertView;
            // Recycled message rows always carry a MessageItemHolder tag, because only this method
            // creates views of this type.
            holder = (MessageItemHolder) view.getTag();
        }               
        
        //field data       
        int index = Integer.parseInt(((MessageListActivity.TableCellViewItem)getItem(position)).model.get("index"));
        // The row model stores a string "index" into conversationItems, not the conversation
        // itself.
        ConversationData message = this.activity.conversationItems.get(index);               
        
        // A conversation with no messages leaves the cell's fields as they were.
        if( message != null && message.messages != null && message.messages.length > 0 )
        {
        	// The first element of messages is treated as the latest message.
        	MessageData latestMessage = message.messages[0];
        	String strNameAndMessage = latestMessage.message;
        	
            //set visual change for unread messages
            holder.rlMessageStatus.setBackgroundColor(activity.getResources().getColor(message.isRead ? R.color.white : R.color.highlight_blue_background));
            holder.divider.setBackgroundColor(activity.getResources().getColor(message.isRead ? R.color.highlight_blue_background : R.color.white));
        	
        	//auction or user
        	int imageSize = 0;
        	int drawableId = 0;
        	
        	// Auction conversations prefix the sender's login, shown as "You" for the current
        	// user, e.g. "You: is this still available?".
        	if( message.isAuction == true )
        	{
        		String name = latestMessage.messagerLogin;
        		if( name != null && name.length() > 0 )
        		{
        			if( name.equals(GardetraUserManager.getInstance().UserName()) )
        			{
        				name = "You";
        			}
        			strNameAndMessage = name + ": " + strNameAndMessage;
        		}
        		
        		// Only user conversations show the circular mask, and its ring colour follows the
        		// read state.
        		holder.circularImageMask.setVisibility(View.GONE);
        		imageSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_auction_image_size);
        		drawableId = R.drawable.default_auction_no_pic75x75;
        	}
        	else
        	{
                holder.circularImageMask.setVisibility(View.VISIBLE);
                holder.circularImageMask.setImageResource(message.isRead ? R.drawable.circular60 : R.drawable.circular60blue);
        		imageSize = activity.getResources().getDimensionPixelSize(R.dimen.notification_user_avatar_size);
        		drawableId = R.drawable.default_avatar50x50;
        	}
        	
        	ViewGroup.LayoutParams params = holder.imageFrame.getLayoutParams();
        	// Layout params are only written when the height differs, which avoids an extra layout
        	// pass on recycled rows. A size of 0 leaves the frame untouched.
        	if( params != null && imageSize > 0 && params.height != imageSize )
        	{
        		params.height = imageSize;
        		holder.imageFrame.setLayoutParams(params);
        	}
        	
        	params = holder.image.getLayoutParams();
        	if( params != null && imageSize > 0 && params.height != imageSize )
        	{
        		params.width = params.height = imageSize;
        		holder.image.setLayoutParams(params);
        	}
        	
        	String strMessage = "";
        	// HTML messages are reduced to plain text, and this path uses the raw message without
        	// the sender prefix built above.
        	if( latestMessage.format.equalsIgnoreCase("html") )
    		{
    			strMessage = Html.fromHtml(latestMessage.message).toString(); 
    		}
        	else
        	{
        		strMessage = strNameAndMessage;
        	}
        	
        	//collapse whitespace and line feeds into single spaces
        	strMessage = strMessage.replaceAll("\\s+", " ");
        	
            //set field values
            holder.txtMessageSubject.setText(message.subject);
            holder.txtMessageBody.setText(strMessage);
            // The time shown comes from the latest message, not from the conversation.
            holder.txtMessageTime.setText(DateUtils.getDateOnlyNumberString(message.messages[0].createdAt));
            // Throwable is caught so that image loading never crashes the list. Only
            // OutOfMemoryError is reported, and other errors are dropped silently.
            try
            {
            	String url = message.thumb;
                // An empty thumb URL skips loading, so the image view keeps whatever it showed
                // before.
                if (url.length() > 0)
                {
                    //set thumbnail image with a default placeholder
                    imageLoader.DisplayImage(GardetraUtils.get100x100cUrl(url), holder.image, drawableId, null, imageSize, imageSize);
                }
            }
            catch (Throwable t)
            {
                //prevents a crash if there is an out of memory error when showing the thumbnail
                if (t instanceof OutOfMemoryError)
                {
                    this.baseOutOfMemoryHandler(activity, "MessageListAdapter.getView.image");
                }
            }
        }
        
        return view;
	}

    View getViewLoading(int position, View convertView)
	{
        return convertView != null ? convertView : inflateWithRetry(activity, "MessageListAdapter.getViewLoading.full", R.layout.cell_message_progress, null);
	}

    View getViewUnknownType(int position, View convertView)
	{
        return convertView != null ? convertView : inflateWithRetry(activity, "MessageListAdapter.getViewUnknownType", R.layout.space_footer, null);
	}

    /**
     * Child views of a message cell, kept in the row's tag for reuse.
     */
    static class MessageItemHolder
    {
        ImageView circularImageMask;
        FrameLayout imageFrame;
        ImageView image;
        RelativeLayout rlMessageStatus;
        TextView txtMessageSubject;
        TextView txtMessageBody;
        TextView txtMessageTime;
        View divider;
    }
}
