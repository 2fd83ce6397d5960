/*
 * Supplies grid cells for an auction listing, reading rows from the activity's tableviewModel and
 * auction details from its auctionItems. getView maps each row's type to one of three cell
 * builders and falls back to a spacer footer for any type outside the enum. Auction and loading
 * cells pick a small or large layout from the screen width. Auction cells cache their child views
 * in a holder stored as the view tag, so recycled views skip findViewById. Each auction row
 * carries an "index" entry pointing into auctionItems, so the two activity collections must stay
 * in step. An OutOfMemoryError while showing an image is reported and makes the activity purge its
 * items.
 */
package com.gardetra.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.AuctionListActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.AuctionSearchData;

public class AuctionGridAdapter extends GardetraBaseAdapter {
    private static final String TAG = "AuctionGridAdapter";

	/**
	 * The activity owns every value this adapter shows; each call reads its fields afresh instead
	 * of keeping a copy.
	 */
	AuctionListActivity activity = null;
	/**
	 * getView reads a row type's ordinal as an index into this enum, so the order here must match
	 * the order of the type stored on each tableviewModel row.
	 */
	public enum TableCellViewType
    {
        VIEW_TYPE_AUCTION,
        VIEW_TYPE_LOADING,
        VIEW_TYPE_NO_RESULTS
    }
    
    /**
     * Only the ordinals are compared, by getViewLoading and getViewAuctionImage, to choose between
     * the small and full layouts.
     */
    public enum TableCellImageViewType {
    	VIEW_TYPE_SMALL,
    	VIEW_TYPE_LARGE
    }
	public AuctionGridAdapter(AuctionListActivity aActivity)
	{
		super(aActivity);
		activity = aActivity;
	}

	@Override
	public int getCount() {
		// A null model counts as an empty list, so no cells are requested rather than failing.
		return activity.tableviewModel == null ? 0 : activity.tableviewModel.size();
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
		// Ids are just positions, so an id names a slot in the list, not a particular auction.
		return position;
	}
	
	@Override
    public int getViewTypeCount()
    {
        // Android keeps one recycle pool per type, so a convertView handed to getView always comes
        // from a row of the same type; the casts in the bind methods depend on this.
        return TableCellViewType.values().length;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Positions past the end return -1, Android's ITEM_VIEW_TYPE_IGNORE, so such a view is
        // never put back for reuse.
        if(position < getCount())
            return activity.tableviewModel.get(position).type.ordinal();
        else
            return -1;
    }
    
    /**
     * The position is ignored, so every cell gets the same size. Screens 320dp wide or narrower
     * use the small layouts: 320 gives small, 360 gives large.
     */
    public int getItemImageViewType(int position) {
    	if (activity.gardetraApp.getScreenWidthDP() <= 320)
    		return(TableCellImageViewType.VIEW_TYPE_SMALL.ordinal());
    	return(TableCellImageViewType.VIEW_TYPE_LARGE.ordinal());
    }
    
    
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	int type = getItemViewType(position);
        // This range check sends the -1 returned for positions past the end to getViewUnknownType.
        if(type < TableCellViewType.values().length && type >= 0)
        {
            switch(TableCellViewType.values()[type])
            {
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
     * A recycled view is returned untouched because this cell shows no per-row data.
     */
    View getViewNoResults(int position, View convertView)
    {
    	View ret = convertView;
        if (null == convertView) 
        	ret = inflateWithRetry(activity, "AuctionListAdapter.getViewNoResults.full", R.layout.cell_auction_no_results, null);
        
        return ret;
    }

    /**
     * The catch-all for unrecognised types, giving a blank spacer footer.
     */
    View getViewUnknownType(int position, View convertView)
    {
        View ret = convertView;
        if (null == convertView)
            ret = inflateWithRetry(activity, "AuctionGridAdapter.getViewUnknownType", R.layout.space_footer, null);

        return ret;
    }

    /**
     * Shows a progress cell in the small or full layout, chosen the same way as auction cells.
     */
    View getViewLoading(int position, View convertView)
    {
        View ret = convertView;
        
        if (null == convertView)
        {
        	if (getItemImageViewType(position) == TableCellImageViewType.VIEW_TYPE_SMALL.ordinal())
        		ret = inflateWithRetry(activity, "AuctionGridAdapter.getViewLoading.small", R.layout.search_result_progress_small, null);
        	else 
        		ret = inflateWithRetry(activity, "AuctionGridAdapter.getViewLoading.full", R.layout.search_result_progress, null);
        }
        
        // Padding is applied on every call, recycled or not, using the vertical dimension on all
        // four sides. Loading cells therefore get uniform padding, unlike auction cells.
        int paddingTop = activity.getResources().getDimensionPixelSize(R.dimen.auction_grid_vertical_padding);
		int paddingSide = paddingTop;
        ret.setPadding(paddingSide, paddingTop, paddingSide, paddingTop);
        
        return ret;
    }
    
    /**
     * Caches the child views of one auction cell so rebinding a recycled view avoids repeated
     * lookups.
     */
    static class AuctionGalleryItemHolder
    {
    	ImageView image;
    	TextView title;
    	TextView countdown;
    	TextView gin;
	    TextView credits;
    }
    
    /**
     * Inflates or recycles an auction cell, then fills it from the auction the row points to. On a
     * recycled view the tag set here at inflation is read back as the holder.
     */
    View getViewAuctionImage(int position, View convertView)
    {
    	View returnedView = convertView;
    	AuctionGalleryItemHolder holder;
        if (returnedView == null)
        {
        	if (getItemImageViewType(position) == TableCellImageViewType.VIEW_TYPE_SMALL.ordinal())
        		returnedView = inflateWithRetry(activity, "AuctionGridAdapter.getView.small", R.layout.search_result_item_small, null);
        	else
        		returnedView = inflateWithRetry(activity, "AuctionGridAdapter.getView.full", R.layout.search_result_item, null);
            // Padding is set only at inflation because it never varies between rows, so recycled
            // views keep it.
            int paddingTop = activity.getResources().getDimensionPixelSize(R.dimen.auction_grid_vertical_padding);
            int paddingSide = activity.getResources().getDimensionPixelSize(R.dimen.auction_grid_horizontal_padding);
            returnedView.setPadding(paddingSide, paddingTop, paddingSide, paddingTop);
            holder = new AuctionGalleryItemHolder();
            holder.image = (ImageView) returnedView.findViewById(R.id.auction_image);
            holder.credits = (TextView)returnedView.findViewById(R.id.auction_credits);
            holder.title = (TextView)returnedView.findViewById(R.id.auction_title);
            holder.countdown = (TextView) returnedView.findViewById(R.id.item_status_description);
            holder.gin = (TextView)returnedView.findViewById(R.id.auction_gin);
            returnedView.setTag(holder);
        }
        else
        {
            holder=(AuctionGalleryItemHolder)returnedView.getTag();
        }
       
        // The row's model map holds the auctionItems position as text, for example "3" gives
        // auctionItems.get(3). Integer.parseInt throws NumberFormatException if the entry is
        // missing or not numeric.
        int index = Integer.parseInt(((AuctionListActivity.TableCellViewItem)getItem(position)).model.get("index"));
        AuctionSearchData model = activity.auctionItems.get(index);
        // A null auction skips all binding and returns the view as it is.
        if (model != null) {
        	holder.title.setText(model.title);
        	// Both branches set a style because a recycled view may still carry the bold style of
        	// an earlier row.
        	if (model.isBold || model.isPremium)
        		holder.title.setTextAppearance(activity, R.style.BoldText);
        	else
        		holder.title.setTextAppearance(activity, R.style.NormalText);
        	holder.countdown.setText(GardetraUtils.getCountDownString(model));
        	// The GIN badge shows only when GIN is both offered and active.
        	holder.gin.setVisibility(model.isOfferGIN && model.isActiveGIN? View.VISIBLE : View.GONE);
        	
        	// GIN-only auctions show the GIN amount as the price. For example, isOfferBid false
        	// with isOfferGIN and isActiveGIN true shows ginAmount. Every other combination shows
        	// currentBid.
        	if (!model.isOfferBid && model.isOfferGIN && model.isActiveGIN)
        		holder.credits.setText(GardetraUtils.moneyToNumberWithCurrencyString(model.ginAmount));
        	else
        		holder.credits.setText(GardetraUtils.moneyToNumberWithCurrencyString(model.currentBid));
        	// Only an OutOfMemoryError is acted on. Any other Throwable is caught and dropped,
        	// leaving the image view as it was.
        	try {
				if (model.images.length > 0 && model.images[0].imageSrcUrl.length() > 0) {
					// get a width that matches the image view
					int reqSize = activity.getResources().getDimensionPixelSize(R.dimen.auction_grid_image_size);
					if (model.images[0].source.equals("user")) {
						imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(model.images[0].imageSrcUrl, reqSize, reqSize, "c"), holder.image, R.drawable.default_auction_no_pic, null, reqSize, reqSize);
					} else {
						imageLoader.DisplayImage(GardetraUtils.getImageUrlWithSize(model.images[0].imageSrcUrl, reqSize, reqSize, "c"), holder.image, R.drawable.default_auction_no_pic, null, reqSize, reqSize);
					}
				} else {
					// With no images or an empty first URL, the placeholder is shown directly.
					holder.image.setImageResource(R.drawable.default_auction_no_pic);
				}
			} catch (Throwable err) {
				if (err instanceof OutOfMemoryError) {
					// The error is reported first, then the activity drops its cached auctions to
					// free memory.
					baseOutOfMemoryHandler(activity, "AuctionGridAdapter.getView");
					activity.PurgeAuctionItems();
				}
			}
	        
        }
        return returnedView;
    }    
}
