package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GardetraBaseActivity;
import com.gardetra.android.application.GardetraBaseActivity.DrawerCellViewItem;
import com.gardetra.android.application.GardetraBaseActivity.DrawerCellViewType;
import com.gardetra.android.application.GardetraBaseActivity.DrawerMenuItem;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GardetraNavigation;
import com.gardetra.api.model.UserProfileData;

/**
 * Adapter for the navigation drawer. It shows the activity's drawerviewModel: a header (the
 * signed-in user with a log out row, or a sign-in row), one row per menuItems entry, and the app
 * version. The drawer list has no item listener, so each row gets its own click listener here.
 * The header rows are the drawer items 14 (my profile, which asks a signed-out user to sign up)
 * and 13 (log out) that createMenuItems does not add.
 */
public class DrawerAdapter extends GardetraBaseAdapter {

	private static final String TAG = "DrawerAdapter";
	/**
	 * These are passed to handleDrawerClick alongside menuItems ids, so no menu entry may use 13
	 * or 14 as its id.
	 */
	private static final int DRAWER_ITEM_LOGOUT = 13;
	private static final int DRAWER_ITEM_MY_PROFILE = 14;

	GardetraBaseActivity activity;

	public DrawerAdapter(GardetraBaseActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		if (activity.drawerviewModel == null)
			return 0;
		return activity.drawerviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null past the end. The row getters only see positions that getView has already
		// checked through getItemViewType.
		return (position < getCount()) ? activity.drawerviewModel.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so an id does not follow its entry when drawerviewModel is
		// rebuilt.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Every DrawerCellViewType ordinal must stay below this count, because ListView recycles
		// views by type.
		return DrawerCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// -1 is Adapter.IGNORE_ITEM_VIEW_TYPE, so ListView does not keep that view for reuse.
		return position < getCount() ? activity.drawerviewModel.get(position).type.ordinal() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// This is checked before values()[viewType], so an out-of-range type gets the filler view
		// instead of an index error.
		if (viewType >= DrawerCellViewType.values().length || viewType < 0)
			return getViewUnknownType(position, convertView);

		// The default branch catches a view type added to the enum without a case here.
		switch (DrawerCellViewType.values()[viewType]) {
		case VIEW_TYPE_HEADER:
			return getViewHeader(position, convertView);
		case VIEW_TYPE_LOGIN_HEADER:
			return getViewLoginHeader(position, convertView);
		case VIEW_TYPE_DRAWER_ITEM:
			return getViewDrawerItem(position, convertView);
		case VIEW_TYPE_DRAWER_VERSION:
			return getViewVersion(position, convertView);
		default:
			break;
		}
		return getViewUnknownType(position, convertView);
	}

	View getViewUnknownType(int position, View convertView) {
		// An empty footer stands in for rows whose type has no view of its own.
		if (convertView == null)
			return inflateWithRetry(activity, "DrawerAdapter.getViewUnknownType", R.layout.space_footer, null);
		return convertView;
	}

	/**
	 * The signed-in user: avatar and login open the user's own profile, the row below logs out.
	 */
	View getViewHeader(int position, View convertView) {
		HeaderHolder viewHolder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, "DrawerAdapter.getViewHeader", R.layout.drawer_header, null);
			viewHolder = new HeaderHolder();
			viewHolder.profileView = convertView.findViewById(R.id.drawer_profile);
			viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.user_avatar);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.user_name);
			viewHolder.tvLogout = (TextView) convertView.findViewById(R.id.drawer_logout);
			// Fixed text and listeners are set on inflation only. The bind below sets just the
			// user's name and avatar.
			viewHolder.tvLogout.setText("Log out");
			// Every header does the same, so the listeners are set once, on inflation.
			viewHolder.profileView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.handleDrawerClick(DRAWER_ITEM_MY_PROFILE);
				}
			});
			viewHolder.tvLogout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.handleDrawerClick(DRAWER_ITEM_LOGOUT);
				}
			});
			convertView.setTag(viewHolder);
		} else {
			// ListView hands back only views of the same type, so this tag is always a
			// HeaderHolder.
			viewHolder = (HeaderHolder) convertView.getTag();
		}

		GardetraUserManager userManager = GardetraUserManager.getInstance();
		viewHolder.tvName.setText(userManager.UserName());
		// The profile arrives with the first poll; until then the default avatar shows.
		UserProfileData userProfile = userManager.getCurrentUserProfile();
		if (userProfile != null && userProfile.avatar != null && userProfile.avatar.length() > 0) {
			imageLoader.DisplayImage(userProfile.avatar, viewHolder.ivAvatar, R.drawable.default_avatar50x50);
		} else {
			// This is reset explicitly, so a recycled header does not keep an earlier avatar.
			viewHolder.ivAvatar.setImageResource(R.drawable.default_avatar50x50);
		}

		return convertView;
	}

	/**
	 * Signed out: one row to sign up or log in (the profile item signs up a signed-out user).
	 */
	View getViewLoginHeader(int position, View convertView) {
		ItemHolder viewHolder;

		if (convertView == null) {
			// Nothing varies per row, so a recycled view is returned as is, with no holder lookup.
			convertView = inflateWithRetry(activity, "DrawerAdapter.getViewLoginHeader", R.layout.drawer_item, null);
			viewHolder = new ItemHolder();
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.cell_icon);
			viewHolder.tvText = (TextView) convertView.findViewById(R.id.cell_text);
			viewHolder.ivIcon.setVisibility(View.GONE);
			viewHolder.tvText.setText("Sign up or log in");
			viewHolder.tvText.setTypeface(null, Typeface.BOLD);
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.handleDrawerClick(DRAWER_ITEM_MY_PROFILE);
				}
			});
			convertView.setTag(viewHolder);
		}

		return convertView;
	}

	/**
	 * A menuItems entry, found through the row's "index". Extra navigation entries show the
	 * server's title and icon; highlighted entries have no icon and the highlight text colour.
	 */
	View getViewDrawerItem(int position, View convertView) {
		Resources res = activity.getResources();
		// This is not null here, because getView routes only positions inside drawerviewModel to
		// this method.
		final DrawerCellViewItem item = (DrawerCellViewItem) getItem(position);
		ItemHolder viewHolder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, "DrawerAdapter.getViewDrawerItem", R.layout.drawer_item, null);
			viewHolder = new ItemHolder();
			viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.cell_icon);
			viewHolder.tvText = (TextView) convertView.findViewById(R.id.cell_text);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ItemHolder) convertView.getTag();
		}

		// "index" must be decimal text. Integer.parseInt throws on null or on any other text.
		int index = Integer.parseInt(item.model.get("index"));
		if (activity.menuItems == null || index >= activity.menuItems.size()) {
			// The model is rebuilt together with menuItems, so this only guards a stale row.
			viewHolder.tvText.setText("");
			viewHolder.ivIcon.setVisibility(View.GONE);
			// The listener is cleared so the blank row opens nothing from the entry it showed
			// before.
			convertView.setOnClickListener(null);
			return convertView;
		}
		final DrawerMenuItem menuItem = activity.menuItems.get(index);

		if (menuItem.isExtraNav) {
			GardetraNavigation[] extraNavs = activity.getExtraNavData();
			// With no extra-nav data, or an index past its end, the row stays blank instead of
			// throwing.
			GardetraNavigation nav = (extraNavs != null && menuItem.extraNavIndex < extraNavs.length) ? extraNavs[menuItem.extraNavIndex] : null;
			viewHolder.tvText.setText(nav != null ? nav.title : "");
			// Colour and icon are set in every branch, because a recycled view may still carry
			// another entry's highlight colour or icon.
			viewHolder.tvText.setTextColor(res.getColor(R.color.menu_text));
			if (nav != null && nav.iconImage != null && nav.iconImage.length() > 0) {
				viewHolder.ivIcon.setVisibility(View.VISIBLE);
				// The transparent placeholder keeps the icon's space while the image loads.
				imageLoader.DisplayImage(nav.iconImage, viewHolder.ivIcon, R.drawable.transparent30x30);
			} else {
				viewHolder.ivIcon.setVisibility(View.GONE);
			}
		} else {
			viewHolder.tvText.setText(menuItem.text);
			viewHolder.tvText.setTextColor(res.getColor(menuItem.isHighlight ? R.color.menu_text_highlight : R.color.menu_text));
			// 0 means the entry has no icon, since Android never assigns resource id 0.
			if (menuItem.imageResource != 0) {
				viewHolder.ivIcon.setVisibility(View.VISIBLE);
				viewHolder.ivIcon.setImageResource(menuItem.imageResource);
			} else {
				viewHolder.ivIcon.setVisibility(View.GONE);
			}
		}

		// Set on every bind, so a recycled row opens the entry it now shows.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GardetraUtils.logv(TAG, "drawer item " + menuItem.id + (menuItem.isExtraNav ? " extra nav " + menuItem.extraNavIndex : ""));
				if (menuItem.isExtraNav) {
					activity.handleExtraNavClick(menuItem.extraNavIndex);
				} else {
					activity.handleDrawerClick(menuItem.id);
				}
			}
		});

		return convertView;
	}

	View getViewVersion(int position, View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "DrawerAdapter.getViewVersion", R.layout.drawer_version, null);
			TextView tvVersion = (TextView) convertView.findViewById(R.id.app_version);
			// The version cannot change while the app runs, so it is set only on inflation.
			tvVersion.setText(GardetraUtils.getAppVersionName(activity));
		}
		return convertView;
	}

	/**
	 * Holders ride in the view's tag, so a recycled row skips findViewById.
	 */
	static class HeaderHolder {
		View profileView;
		ImageView ivAvatar;
		TextView tvName;
		TextView tvLogout;
	}

	static class ItemHolder {
		ImageView ivIcon;
		TextView tvText;
	}
}
