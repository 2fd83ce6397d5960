/*
 * Supplies the rows of the badge details list from the activity's tableviewModel, picking a row
 * layout from each item's TableCellViewType ordinal and falling back to an empty footer layout for
 * anything else. getItemViewType feeds getView, which sends each position to a per-type builder;
 * each builder inflates only when no recycled view is passed, and otherwise reuses it along with
 * the child lookups cached in its tag. Every text, image and click target is read from the
 * activity at bind time (badge, profile, isFromListing, isGranted, action), so the activity must
 * fill these before the list draws. Clicks are passed back to activity methods.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.BadgeDetailsActivity;
import com.gardetra.android.application.BadgeDetailsActivity.TableCellViewType;
import com.gardetra.android.utils.GardetraUtils;

public class BadgeDetailsAdapter extends GardetraBaseAdapter {
	private final static String TAG = "BadgeDetailsAdapter";
	/**
	 * Source of the row model and all bound data; the model is read on each call, so a new
	 * tableviewModel on the activity shows up after the list is refreshed.
	 */
	BadgeDetailsActivity activity;
	
	public BadgeDetailsAdapter(BadgeDetailsActivity a) {
        super(a);
		activity = a;
    }    

	@Override
	public int getCount() {
		// A null model means zero rows, so the list stays empty until the activity builds it.
		if (activity.tableviewModel == null) {
			return 0;
        }
		return activity.tableviewModel.size();		
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end yield null instead of throwing.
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
	public int getViewTypeCount() {
	    // One recycling pool per enum constant, so the ordinals returned below always fall in the
	    // range 0 to count minus one.
	    return TableCellViewType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (position < getCount()) {
			return activity.tableviewModel.get(position).type.ordinal();
        }
		// Out-of-range positions report the ignore type, which getView catches with its bounds
		// check.
		return IGNORE_ITEM_VIEW_TYPE;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		
		TableCellViewType[] values = TableCellViewType.values();
		
		// IGNORE_ITEM_VIEW_TYPE is negative, so the lower bound routes out-of-range positions to
		// the footer placeholder.
		if (viewType >= values.length || viewType < 0) {
			return getViewUnknownType(position, convertView);
        }
		
		switch (values[viewType]) {
        case VIEW_TYPE_BADGE_DETAILS:
            return getViewBadgeDetails(position, convertView);
        case VIEW_TYPE_BADGE_CELL:
            return getViewBadgeCell(position, convertView);
        case VIEW_TYPE_LISTING_BUTTON:
            return getViewListingButton(position, convertView);
		// Enum constants without a builder here also get the placeholder.
		default:
			return getViewUnknownType(position, convertView);
		}
	}
	
	View getViewUnknownType(int position, View convertView) {
		View view = convertView;
		
		if (view == null) {
			view = inflateWithRetry(activity, "BadgeDetailsAdapter.getViewUnknownType", R.layout.space_footer, null);
		}

		return view;
	}
	
	/**
	 * Cached as the row's tag so rebinding a recycled row skips the findViewById calls.
	 */
	static class BadgeHolderDetails {
        ImageView badgeImage;
        ImageView avatar;
        RelativeLayout avatarLayout;
        TextView description;
        TextView blurb;
        TextView title;
    }
	
	View getViewBadgeDetails(int position, View convertView) {
		View view = convertView;
		
		BadgeHolderDetails holder;
		
		if (view == null) {
			view = inflateWithRetry(activity, "BadgeDetailsAdapter.getViewBadgeDetails", R.layout.badge_details, null);
			holder = new BadgeHolderDetails();
			holder.badgeImage = (ImageView) view.findViewById(R.id.badge_image);
			holder.avatar = (ImageView) view.findViewById(R.id.badge_avatar);
			holder.description = (TextView) view.findViewById(R.id.badge_description);
			holder.blurb = (TextView) view.findViewById(R.id.badge_blurb);
			holder.title = (TextView) view.findViewById(R.id.badge_title);
			holder.avatarLayout = (RelativeLayout) view.findViewById(R.id.rl_avatar);
			view.setTag(holder);
		}
		else {
			// Casting the tag holds because the recycler only hands back views from this same view
			// type's pool.
			holder = (BadgeHolderDetails) view.getTag();
		}
	
		// set details
		if (activity.isFromListing) {
			// The listing flow hides the owner avatar and shows a fixed message in place of
			// badge.desc.
			holder.avatarLayout.setVisibility(View.GONE);
			try {
				// An empty imageUrl skips loading, so badgeImage keeps whatever a recycled row
				// last showed.
				if (activity.badge.imageUrl.length() > 0) {
					int size = activity.getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
		            imageLoader.DisplayImage(GardetraUtils.get150x150cUrl(activity.badge.imageUrl), holder.badgeImage, R.drawable.transparent50x50, null, size, size);
				}
			} catch (Throwable e) {
			    // Any failure while loading the image is caught so the row still renders; only
			    // OutOfMemoryError goes to the base handler.
			    if (e instanceof OutOfMemoryError) {
			        baseOutOfMemoryHandler(activity, "BadgeDetailsAdapter.getViewBadgeDetails.badgeImage");
			    }
	        }
			holder.description.setText("You've earned the phone verification badge and can now post items on Gardetra!");
			holder.title.setText(activity.badge.name);
		}
		else {
			holder.avatarLayout.setVisibility(View.VISIBLE);
			// A non-null imageUrl wins; otherwise isGranted picks the image and blurb, e.g. false
			// gives imageUrlOff and offBlurb.
			if (activity.badge.imageUrl != null) {
				try {
					if (activity.badge.imageUrl.length() > 0) {
						int size = activity.getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
			            imageLoader.DisplayImage(GardetraUtils.get150x150cUrl(activity.badge.imageUrl), holder.badgeImage, R.drawable.transparent50x50, null, size, size);
					}
				} catch (Throwable e) {
				    if (e instanceof OutOfMemoryError) {
				        baseOutOfMemoryHandler(activity, "BadgeDetailsAdapter.getViewBadgeDetails.badgeImage");
				    }
		        }
				holder.blurb.setText(activity.badge.blurb);
			}
			else {
				String url;
				if (activity.isGranted) {
					url = GardetraUtils.get150x150cUrl(activity.badge.imageUrlOn);
					holder.blurb.setText(activity.badge.blurb);
				}
				else {
					url = GardetraUtils.get150x150cUrl(activity.badge.imageUrlOff);
					holder.blurb.setText(activity.badge.offBlurb);
				}
				// An empty resized URL skips the load and leaves the placeholder or the earlier
				// image.
				if (url.length() > 0) {
					try {
						int size = activity.getResources().getDimensionPixelSize(R.dimen.user_profile_avatar_size);
			            imageLoader.DisplayImage(url, holder.badgeImage, R.drawable.transparent50x50, null, size, size);
					} catch (Throwable e) {
					    if (e instanceof OutOfMemoryError) {
					        baseOutOfMemoryHandler(activity, "BadgeDetailsAdapter.getViewBadgeDetails.badgeImage");
					    }
			        }
				}
			}
			try {
				// The owner avatar loads only with a profile and a non-empty avatar, at
				// badge_avatar_size with the default avatar as placeholder.
				if (activity.profile != null && activity.profile.avatar.length() > 0) {
					int size = activity.getResources().getDimensionPixelSize(R.dimen.badge_avatar_size);
	                imageLoader.DisplayImage(GardetraUtils.get50x50cUrl(activity.profile.avatar), holder.avatar, R.drawable.default_avatar50x50, null, size, size);
				}

			} catch (Throwable e) {
			    if (e instanceof OutOfMemoryError) {
			        baseOutOfMemoryHandler(activity, "BadgeDetailsAdapter.getViewBadgeDetails.avatar");
			    }
	        }
			holder.description.setText(activity.badge.desc);
			holder.title.setText(activity.badge.name);
		}
		
		return view;
	}
	
	static class BadgeHolderCell {
        TextView title;
        RelativeLayout view;
    }

	/**
	 * Both the title and the click target are keyed on activity.action; for any other action the
	 * title text is not set here.
	 */
	View getViewBadgeCell(int position, View convertView) {
        View view = convertView;
        
        BadgeHolderCell holder;
        
        Resources resources = activity.getResources();
        
        if (view == null) {
            view = inflateWithRetry(activity, "BadgeDetailsAdapter.getViewBadgeCell", R.layout.grouped_cell_text_chevron, null);
            holder = new BadgeHolderCell();
            holder.title = (TextView)view.findViewById(R.id.cell_title);
            holder.view = (RelativeLayout)view.findViewById(R.id.content_view);
            
            view.setTag(holder);
        }
        else {
            holder = (BadgeHolderCell) view.getTag();
        }
        
        // set details
        if (activity.action.equals("fb_connect")) {
        	if (activity.isGranted) {
        		holder.title.setText("View " + activity.profile.login + "'s Facebook profile");
        	}
        	else {
        		holder.title.setText("Connect to Facebook");
        	}
        }
        else if (activity.action.equals("twitter_connect")) {
        	if (activity.isGranted) {
        		holder.title.setText("View " + activity.profile.login + "'s Twitter profile");
        	}
        	else {
        		holder.title.setText("Connect to Twitter");
        	}
        }
    	
        // Styling, padding, background and margins are applied on every bind, so recycled rows
        // always match this layout.
        holder.title.setTypeface(null, Typeface.BOLD);
        holder.title.setTextColor(activity.getResources().getColor(R.color.teal_blue));
        // A new listener is attached on each bind; it reads action at click time, not at bind
        // time.
        holder.view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (activity.action.equals("fb_connect")) {
					activity.handleFacebookConnect();
				}
				else if (activity.action.equals("twitter_connect")) {
					activity.handleTwitterConnect();
				}
			}
        });
        
        // The outer row takes the list border margins left and right, and the inner content gets
        // uniform padding so this single row draws as its own grouped section.
        view.setPadding(resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
                        0,
                        resources.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
                        0);
        
        holder.view.setBackgroundResource(R.drawable.bg_list_only_one_row);
        
        int padding = resources.getDimensionPixelSize(R.dimen.list_cell_padding);
        holder.view.setPadding(padding, padding, padding, padding);
        
        // Wrap-content in both directions, with top and bottom section margins set just below.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT 
                );
        lp.setMargins(0,
                resources.getDimensionPixelSize(R.dimen.list_section_margin_top_more),
                0,
                resources.getDimensionPixelSize(R.dimen.list_section_margin_bottom));
        holder.view.setLayoutParams(lp);
        
        return view;
    }

    View getViewListingButton(int position, View convertView) {
        View view = convertView;
        if (view == null) {
            // The button is set up only at inflation; recycled views already carry its background,
            // text and listener.
            view = inflateWithRetry(activity, "BadgeDetailsAdapter.getViewListingButton", R.layout.generic_cell_button, null);
            
            Button button = (Button)view.findViewById(R.id.cell_button);
            button.setBackgroundResource(R.drawable.action_button_green);
            button.setText("Complete My Listing");
            button.setOnClickListener(onClickList);
        }
        return view;
    }
    
    /**
     * One shared listener, so binding creates no new objects for this row type.
     */
    OnClickListener onClickList = new OnClickListener() {
        @Override
        public void onClick(View view) {
            activity.onClickList();
        }
    };
}
