/*
 * Builds a ListView of verification badges from the activity's tableviewModel: a top cell with a
 * blurb and a row of badge icons from verificationsTop, and one cell per badge drawn from the
 * verifications array. Each entry's type ordinal picks the layout, with a spacer for positions
 * outside the list. Cell rows read an "index" into verifications and a "list" position that picks
 * the background, and a tap passes that index back to the activity's onClickVerification.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.VerificationActivity;
import com.gardetra.android.application.VerificationActivity.TableCellViewItem;
import com.gardetra.android.application.VerificationActivity.TableCellViewType;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.VerificationBadgeData;

public class VerificationAdapter extends GardetraBaseAdapter {
	private static final String TAG ="VerificationAdapter";

	VerificationActivity activity;
	
	public VerificationAdapter(VerificationActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		if (activity.tableviewModel == null) return 0;
		return activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		return position < getCount() ? activity.tableviewModel.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return TableCellViewType.values().length;
    }
	
    @Override
    public int getItemViewType(int position) {
    	// Returns -1 past the end, which getView routes to the spacer.
    	return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		TableCellViewType[] types = TableCellViewType.values();
		if (viewType >= 0 && viewType < types.length) {
			switch (types[viewType]) {
			case VIEW_TYPE_VERIFICATION_CELL:
				return getViewVerificationCell(position, convertView);
			case VIEW_TYPE_VERIFICATION_TOP:
				return getViewVerificationTop(position, convertView);
			}
		}
		// Reached for -1 and for any enum constant not handled above.
		return getViewUnknownType(position, convertView);
	}
	
	View getViewUnknownType(int position, View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "VerificationAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		return convertView;
	}

	View getViewVerificationTop(int position, View convertView) {
		VerificationTopHolder holder;
		Resources res = activity.getResources();
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "VerificationAdapter.getViewVerificationTop", R.layout.verification_top, null);
			holder = new VerificationTopHolder();
			holder.tvBlurb = (TextView)convertView.findViewById(R.id.verification_blurb);
			holder.llBadges = (LinearLayout)convertView.findViewById(R.id.verification_badges);

			convertView.setTag(holder);
		}
		else {
			holder = (VerificationTopHolder)convertView.getTag();
		}

		holder.tvBlurb.setText(activity.blurb);

		try {
			// The badge row is rebuilt on each bind; without clearing, a recycled top cell would
			// keep its earlier badges and gain a second set.
			holder.llBadges.removeAllViews();
			// 25dp and 1dp are converted to pixels and truncated to int; at a density of 2.0 each
			// icon is 50 by 50 px with 2 px margins.
			int iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, res.getDisplayMetrics());
			int verificationBadgeMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
			for (int i=0;i<activity.verificationsTop.length; i++) {
				ImageView imgBadge = new ImageView(activity);
				LinearLayout.LayoutParams sizedLayout = new LinearLayout.LayoutParams(iconSize, iconSize);
				sizedLayout.setMargins(verificationBadgeMargin, verificationBadgeMargin, verificationBadgeMargin, verificationBadgeMargin);
				imgBadge.setLayoutParams(sizedLayout);

				String imageUrl = "";
				VerificationBadgeData verifyBadge = activity.verificationsTop[i];
				// Granted badges use the on image and others the off image, both passed through
				// get60x60cUrl before loading.
				if (verifyBadge.isGranted) {
					imageUrl = GardetraUtils.get60x60cUrl(verifyBadge.badge.imageUrlOn);
				}
				else {
					imageUrl = GardetraUtils.get60x60cUrl(verifyBadge.badge.imageUrlOff);
				}
				imageLoader.DisplayImage(imageUrl, imgBadge, R.drawable.transparent30x30);
				holder.llBadges.addView(imgBadge);
			}
		} catch (Throwable e) {
			if (e instanceof java.lang.OutOfMemoryError) {
				baseOutOfMemoryHandler(activity, "VerificationAdapter.getViewProfileTop.badges");
			}
		}
		return convertView;
	}

	View getViewVerificationCell(int position, View convertView) {
		VerificationCellItemHolder holder;
		Resources res = activity.getResources();
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "VerificationAdapter.getViewVerificationCell", R.layout.verification_cell, null);
			holder = new VerificationCellItemHolder();
			holder.contentView = (RelativeLayout)convertView.findViewById(R.id.content_view);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.cell_title);
			holder.tvText = (TextView)convertView.findViewById(R.id.cell_subtitle);
			holder.image = (ImageView)convertView.findViewById(R.id.badge_image);

			convertView.setTag(holder);
		}
		else {
			holder = (VerificationCellItemHolder)convertView.getTag();
		}

		TableCellViewItem item = (TableCellViewItem)getItem(position);
		// The model stores the badge position as a string; it indexes activity.verifications and
		// is captured by the click listener below.
		int index = Integer.parseInt(item.model.get("index"));

		String imageUrl = "";
		VerificationBadgeData verifyBadge = activity.verifications[index];
		if (verifyBadge.isGranted) {
			imageUrl = GardetraUtils.get60x60cUrl(verifyBadge.badge.imageUrlOn);
		}
		else {
			imageUrl = GardetraUtils.get60x60cUrl(verifyBadge.badge.imageUrlOff);
		}

		holder.tvTitle.setText(verifyBadge.title);

		// Null or empty subtitles are hidden with GONE so no blank line follows the title; VISIBLE
		// is set explicitly because a recycled row may have been hidden.
		if (verifyBadge.subtitle != null && verifyBadge.subtitle.length() > 0) {
			holder.tvText.setVisibility(View.VISIBLE);
			holder.tvText.setText(verifyBadge.subtitle);
		}
		else {
			holder.tvText.setVisibility(View.GONE);
		}

		// Display badge image on the view holder.
		if (imageUrl.length() > 0) {
			// Loading is skipped when no URL was produced; an out-of-memory failure goes to the
			// base handler and other errors are ignored.
			try {
				imageLoader.DisplayImage(imageUrl, holder.image, R.drawable.transparent30x30);
			} catch (Throwable e) {
				if (e instanceof java.lang.OutOfMemoryError) {
					baseOutOfMemoryHandler(activity, "VerificationAdapter.getViewBadgeDetails.avatar");
				}
			}
		}

		String listPosition = item.model.get("list");
		// Horizontal margins are applied as padding on the outer row with none vertically, so
		// stacked cells meet with no gap.
		convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left), 0, res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right), 0);
		// "top", "bottom" and "middle" pick the matching list backgrounds; any other value gets
		// the one-row background.
		if (listPosition.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		}
		else if (listPosition.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		}
		else if (listPosition.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		}
		else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		int paddingDefault = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(paddingDefault, paddingDefault, paddingDefault, paddingDefault);
		// A new listener is attached on every bind so a recycled row reports the index of the
		// badge it now shows rather than the one it was created for.
		holder.contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onClickVerification(index);
			}
		});
		
		return convertView;
	}

	/*
	 * ViewHolder classes used for recycling cell views.
	 */
	static class VerificationTopHolder {
		TextView tvBlurb;
		LinearLayout llBadges;
	}

	static class VerificationCellItemHolder {
		RelativeLayout contentView;
		ImageView image;
		TextView tvTitle;
		TextView tvText;
	}
}
