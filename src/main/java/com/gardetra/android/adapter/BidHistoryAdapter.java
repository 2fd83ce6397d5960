/*
 * Builds the bid history list from the activity's tableviewModel: an auction summary header, one
 * row per bid, separators and a loading indicator, with an empty footer for unknown types. getView
 * sends each position, by its TableCellViewType ordinal, to a builder that inflates only when no
 * recycled view is given and otherwise reuses the child lookups kept in the view's tag. Each bid
 * item carries an "index" string in its model that points into activity.bids. That index is stored
 * on the row's holder, so the one shared click listener can ask the activity for that bidder's
 * profile. Auction title, image and currency type are read from activity.auction at bind time.
 */
package com.gardetra.android.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.BidHistoryActivity;
import com.gardetra.android.application.BidHistoryActivity.TableCellViewItem;
import com.gardetra.android.application.BidHistoryActivity.TableCellViewType;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.AuctionSearchData;
import com.gardetra.api.model.BidData;

public class BidHistoryAdapter extends GardetraBaseAdapter {
    private final static String TAG = "BidHistoryAdapter";
    BidHistoryActivity activity;
    
    public BidHistoryAdapter(BidHistoryActivity a) {
        super(a);
        activity = a;
    }

    @Override
    public int getCount() {
        if (activity.tableviewModel == null) {
            return 0;
        }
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
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getItemViewType(int position) {
        if (position < getCount()) {
            // Every model entry is cast to TableCellViewItem; its enum ordinal selects the
            // recycling pool.
            TableCellViewItem item = (TableCellViewItem)getItem(position);
            return item.type.ordinal();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }
    
    @Override
    public int getViewTypeCount() {
        return TableCellViewType.values().length;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        
        TableCellViewType[] values = TableCellViewType.values();
        
        // The negative check catches IGNORE_ITEM_VIEW_TYPE returned for out-of-range positions.
        if (viewType >= values.length || viewType < 0) {
            return getViewUnknownType(position, convertView);
        }
        
        switch (values[viewType]) {
        case VIEW_TYPE_AUCTION:
            return getViewAuction(position, convertView);
        case VIEW_TYPE_BID_ITEM:
            return getViewBid(position, convertView);
        case VIEW_TYPE_SEPARATOR:
            return getViewSeparator(position, convertView);
        case VIEW_TYPE_LOADING:
            return getViewLoading(position, convertView);
        default:
            return getViewUnknownType(position, convertView);
        }
    }
    
    static class AuctionItemHolder {
        TextView txtAuctionTitle;
        ImageView imgAuctionImage;
        RelativeLayout content;
    }
    
    View getViewAuction(int position, View convertView) {
        View view = convertView;
        AuctionItemHolder holder;
        if (view == null) {
            view = inflateWithRetry(activity, "BidHistoryAdapter.getViewAuction", R.layout.cell_auction_summary, null);
            
            holder = new AuctionItemHolder();
            holder.txtAuctionTitle = (TextView)view.findViewById(R.id.auction_title);
            holder.imgAuctionImage = (ImageView)view.findViewById(R.id.auction_image);
            holder.content = (RelativeLayout)view.findViewById(R.id.content);
            
            // The footer and chevron are hidden once at inflation; recycled header views keep them
            // hidden.
            view.findViewById(R.id.auction_footer).setVisibility(View.GONE);
            view.findViewById(R.id.chevron).setVisibility(View.GONE);
            
            view.setTag(holder);
        } else {
            holder = (AuctionItemHolder)view.getTag();
        }
        
        holder.content.setBackgroundColor(activity.getResources().getColor(R.color.highlight_blue_background));
        
        AuctionSearchData auction = activity.auction;
        
        // With no auction, the title and image keep their inflated or earlier content.
        if (auction != null) {
            holder.txtAuctionTitle.setText(auction.title);
            holder.txtAuctionTitle.setTextSize(20);
            holder.txtAuctionTitle.setMaxLines(2);
            holder.txtAuctionTitle.setEllipsize(TextUtils.TruncateAt.END);
            // The params are changed in place: a zero ALIGN_TOP clears the top alignment, and
            // CENTER_VERTICAL centres the title against the image.
            RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams)holder.txtAuctionTitle.getLayoutParams();
            llp.addRule(RelativeLayout.ALIGN_TOP, 0);
            llp.addRule(RelativeLayout.CENTER_VERTICAL);
            
            try {
                // Only the first image is used; with no images, or an empty URL, the no-picture
                // drawable is shown directly instead.
                if (auction.images.length > 0 && auction.images[0].imageSrcUrl.length() > 0) {
                    int size = activity.getResources().getDimensionPixelSize(R.dimen.auction_list_image_size);
                    imageLoader.DisplayImage(GardetraUtils.get320x320mUrl(auction.images[0].imageSrcUrl), holder.imgAuctionImage, R.drawable.default_auction_no_pic75x75, null, size, size);
                }
                else {
                    holder.imgAuctionImage.setImageResource(R.drawable.default_auction_no_pic75x75);
                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    baseOutOfMemoryHandler(activity, "BidHistoryAdapter.getViewAuction");
                }
            }
        }
        
        return view;
    }
    
    static class BidItemHolder {
        ImageView avatar;
        FrameLayout imgFrame;
        TextView txtLogin;
        TextView txtCreatedAt;
        TextView txtHighBid;
        TextView txtAmount;
        LinearLayout content;
        /**
         * Rewritten on every bind, so a recycled row always clicks through to the bid it currently
         * shows.
         */
        int bidIndex;
    }
    
    /**
     * The clicked view's tag must be a BidItemHolder; it is set on the row root and on content,
     * where the listener is attached.
     */
    OnClickListener onClickBid = new OnClickListener() {
        @Override
        public void onClick(View view) {
            BidItemHolder holder = (BidItemHolder)view.getTag();
            activity.viewUserProfile(holder.bidIndex);
        }
    };
    
    View getViewBid(int position, View convertView) {
        TableCellViewItem item = (TableCellViewItem)this.getItem(position);
        View view = convertView;
        BidItemHolder holder;
        
        if (view == null) {
            view = inflateWithRetry(activity, "BidHistoryAdaptergetViewBid", R.layout.bid_history_item, null);
            
            holder = new BidItemHolder();
            holder.avatar = (ImageView)view.findViewById(R.id.bid_user_avatar);
            holder.imgFrame = (FrameLayout)view.findViewById(R.id.bid_user_avatar_frame);
            holder.txtLogin = (TextView)view.findViewById(R.id.bid_login);
            holder.txtCreatedAt = (TextView)view.findViewById(R.id.bid_created_at);
            holder.txtHighBid = (TextView)view.findViewById(R.id.high_bidder);
            holder.txtAmount = (TextView)view.findViewById(R.id.bid_amount);
            holder.content = (LinearLayout)view.findViewById(R.id.content_view);
            
            view.setTag(holder);
            holder.content.setTag(holder);
        } else {
            holder = (BidItemHolder)view.getTag();
        }
        
        // The model's "index" is parsed, e.g. "3" selects activity.bids.get(3); a missing or
        // non-numeric value throws NumberFormatException.
        int index = Integer.parseInt(item.model.get("index"));
        BidData bid = activity.bids.get(index);
        
        holder.bidIndex = index;
        
        // The frame height is forced to user_avatar_size, but only when the frame already has
        // layout params.
        ViewGroup.LayoutParams params = holder.imgFrame.getLayoutParams();
        if (params != null) {
            params.height = activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size);
            holder.imgFrame.setLayoutParams(params);
        }
        
        try {
            // Requests a square thumbnail at user_avatar_size on both sides, with the default
            // avatar as placeholder; load failures are caught below.
            imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(bid.bidderThumbUrl, activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), "c"), holder.avatar, R.drawable.default_avatar50x50);
        } catch (Throwable e) {
            if (e instanceof OutOfMemoryError) {
                baseOutOfMemoryHandler(activity, "BidHistoryAdapter.renderViewForBid");
            }
        }
        
        // The label text comes from the item model, while its visibility depends on the bid's
        // flags below.
        holder.txtCreatedAt.setText(DateUtils.getBulletSeparatedDate(bid.createdAt));
        holder.txtLogin.setText(bid.bidderLogin);
        holder.txtHighBid.setText(item.model.get("text"));
        
        // A plain bid (not highest, GIN or winning) hides the label with INVISIBLE, which keeps
        // its space so the row layout does not shift.
        if (!bid.isHighestBid && !bid.isGIN && !bid.isWinningBid) {
            holder.txtHighBid.setVisibility(View.INVISIBLE);
            // The "ink" currency type uses the legacy formatter; every other type uses the
            // standard currency string.
            if (activity.auction.currencyType.equals("ink")) {
                holder.txtAmount.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(bid.amount));
            }
            else {
                holder.txtAmount.setText(GardetraUtils.moneyToNumberWithCurrencyString(bid.amount));
            }
        } else {
            holder.txtHighBid.setVisibility(View.VISIBLE);
            if (activity.auction.currencyType.equals("ink")) {
                // A flagged bid with no amount shows the auction's currentBid instead, e.g. a
                // winning bid with a null amount shows currentBid.
                if (bid.amount == null) {
                    holder.txtAmount.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(activity.auction.currentBid));
                }
                else {
                    holder.txtAmount.setText(GardetraUtils.moneyToNumberWithLegacyCurrencyString(bid.amount));
                }
            }
            else {
                if (bid.amount == null) {
                    holder.txtAmount.setText(GardetraUtils.moneyToNumberWithCurrencyString(activity.auction.currentBid));
                }
                else {
                    holder.txtAmount.setText(GardetraUtils.moneyToNumberWithCurrencyString(bid.amount));
                }
            }
        }
        // The same listener instance is reattached on each bind; it finds the index through the
        // holder set on content.
        holder.content.setOnClickListener(onClickBid);
        return view;
    }
    
    View getViewLoading(int position, View convertView) {
        View view = convertView;
        if (view == null) {
            // Loading, separator and unknown rows are static layouts with nothing to bind, so a
            // recycled view is returned as is.
            view = inflateWithRetry(activity, "BidHistoryAdaptergetViewLoading", R.layout.cell_message_progress, null);
        }
        return view;
    }
    
    View getViewSeparator(int position, View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflateWithRetry(activity, "BidHistoryAdapter.getViewSeparator", R.layout.generic_cell_separator, null);
        }
        return view;
    }
    
    View getViewUnknownType(int position, View convertView) {
        View view = convertView;
        if (view == null) {
            view = inflateWithRetry(activity, "BidHistoryAdapter.getViewUnknownType", R.layout.space_footer, null);
        }
        return view;
    }
}
