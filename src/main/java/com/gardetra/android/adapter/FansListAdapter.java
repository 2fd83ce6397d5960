/*
 * Supplies the rows of the fans list from the activity's tableviewModel, where each entry's type
 * enum ordinal picks a fan row, a loading row, or a spacer. A fan row's model carries an "index"
 * string into the activity's separate fans list. That index is stored in the row's holder so the
 * shared click listeners can find the user: the avatar and username open the profile, and the fan
 * button flips its label and hands the index to handleFanClick.
 */
package com.gardetra.android.adapter;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.FansListActivity;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.UserProfileData;

public class FansListAdapter extends GardetraBaseAdapter {

	private static final String TAG = "FansListAdapter";
	
	/**
	 * The adapter keeps no copy of the rows; tableviewModel and fans are read from the activity on
	 * every call.
	 */
	FansListActivity activity;
	
	public FansListAdapter(FansListActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// A null model means no rows have been built yet, so the list shows zero rows.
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
		// Positions at or past the end give -1, which getView sends to the spacer row.
		if (position < getCount()) {
			return activity.tableviewModel.get(position).type.ordinal();
		}
		return -1;
	}
	
	@Override
	public int getViewTypeCount() {
		return FansListActivity.TableCellViewType.values().length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		FansListActivity.TableCellViewType viewType = null;
		FansListActivity.TableCellViewType[] viewTypes = FansListActivity.TableCellViewType.values();
		
		// The range check catches the -1 from getItemViewType; types outside the range and enum
		// values without a case both get the space_footer view.
		if (type < viewTypes.length && type >= 0) {
			viewType = viewTypes[type];
			switch (viewType) {
				case VIEW_TYPE_FAN_ITEM:
					return getViewFan(position, convertView);
				case VIEW_TYPE_LOADING:
					return getViewLoading(position, convertView);
				default:
					return getViewUnknownType(position,convertView);
			}
		} else {
			return getViewUnknownType(position,convertView);
		}
	}
	
	View getViewFan(int position,View convertView) {
		
		final FansListActivity.TableCellViewItem item = (FansListActivity.TableCellViewItem) getItem(position);
		// The model stores the fan's position in activity.fans as text, e.g. "3" selects the
		// fourth fan.
		int index = Integer.parseInt(item.model.get("index"));
		FansItemHolder holder;
	
		if (convertView == null) {
			// A new row tags its holder on the row and on the avatar, username and button, so the
			// listeners can reach holder.index from whichever view was tapped.
			convertView = inflateWithRetry(activity, "FansListAdaptergetViewFan", R.layout.fans_item, null);
			holder = new FansItemHolder();
			holder.avatar = (ImageView)convertView.findViewById(R.id.fans_image);
			holder.avatar.setTag(holder);
			holder.imgFrame = (FrameLayout) convertView.findViewById(R.id.fans_image_frame);
			holder.txtUsername = (TextView)convertView.findViewById(R.id.username);
			holder.txtUsername.setTag(holder);
			holder.txtNumFans = (TextView)convertView.findViewById(R.id.num_fans);
			holder.btnFan = (Button) convertView.findViewById(R.id.fan_button);
			holder.btnFan.setTag(holder);
			convertView.setTag(holder);
		} else {
			holder = (FansItemHolder) convertView.getTag();
		}
		
		// Rebinding overwrites the index, so a recycled row's listeners act on the fan it now
		// shows.
		holder.index = index;
		
		final UserProfileData fan = activity.fans.get(index);
		
		// avatar
		try {
			imageLoader.DisplayImage(
			    GardetraUtils.getImageUrlWithSize(
			        fan.avatar,
			        activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), 
			        activity.getResources().getDimensionPixelSize(R.dimen.user_avatar_size), "c"), 
		        holder.avatar, R.drawable.default_avatar50x50);
		} catch (Throwable e) {
			// Only OutOfMemoryError reaches the shared handler; other failures while loading the
			// avatar are dropped and the row still renders.
			if (e instanceof OutOfMemoryError) {
				baseOutOfMemoryHandler(activity,"FansListAdapter.renderViewForFans");
			}
		}
		holder.avatar.setOnClickListener(onClickProfile);
		
		//username
		SpannableStringBuilder spn = new SpannableStringBuilder();
		spn.append(fan.login);
		spn.append(GardetraUtils.getPropsTagSpan(activity, fan.propsLevel,false));
		holder.txtUsername.setText(spn);
		holder.txtUsername.setOnClickListener(onClickProfile);
		
		// num fans
		holder.txtNumFans.setText(GardetraUtils.intToCommasSeparatedCurrencyString(fan.fansCount) + " fans");
		
		// toggle fan
		if (fan.isViewingSelf) {
			holder.btnFan.setVisibility(View.GONE);
		} else {
			// The viewer's own entry has no fan button, and a recycled row may have hidden it, so
			// this branch makes it visible again.
			holder.btnFan.setVisibility(View.VISIBLE);
			holder.btnFan.setText(fan.isFannedByViewer ? "Unfan" : "Fan");
			holder.btnFan.setOnClickListener(onClickFan);
		}
		
		return convertView;
	}
	
	View.OnClickListener onClickProfile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FansItemHolder holder = (FansItemHolder) v.getTag();
			final UserProfileData fan = activity.fans.get(holder.index);
			activity.viewUserProfile(fan.login, fan.userId);
		}
	};
	
	View.OnClickListener onClickFan = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FansItemHolder holder = (FansItemHolder) v.getTag();
			final UserProfileData fan = activity.fans.get(holder.index);
			// The label is flipped from the current isFannedByViewer before the activity is told,
			// e.g. a fanned user's button reads "Fan" at once.
			holder.btnFan.setText(fan.isFannedByViewer ? "Fan" : "Unfan");
			activity.handleFanClick(holder.index);
		}
	};
		
	View getViewLoading(int position,View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "FansListAdaptergetViewLoading", R.layout.cell_message_progress, null);
		}
		return convertView;
	}
	
	View getViewUnknownType(int position,View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "FansListAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Cached child views of one fan row; index is the position in activity.fans of the fan
	 * currently bound.
	 */
	static class FansItemHolder {
		int index;
		ImageView avatar;
		FrameLayout imgFrame;
		TextView txtUsername;
		TextView txtNumFans; 
		Button btnFan;
	}
	
}
