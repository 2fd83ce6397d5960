/*
 * Builds the rows of one push-notification group from PushNotificationsActivity's tableviewModel:
 * a bold title row whose check box switches the whole group, a check row per notification type,
 * and a help text row. getView picks a builder by the row type's ordinal. Builders inflate and
 * cache a holder only when no view is reused, and they rebind text, check state and listeners
 * every time. Check state comes from the activity (areAllValuesFalse for the title, the row's
 * "enabled" key for a type). Each tap first asks the activity whether it may go ahead and
 * otherwise flips the box back.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.PushNotificationsActivity;
import com.gardetra.android.application.PushNotificationsActivity.TableCellViewItem;
import com.gardetra.android.application.PushNotificationsActivity.TableCellViewType;

/**
 * Adapter for the push notifications of one group. The title row carries the group's master
 * switch, each notification row its own switch, and the help row the group's blurb once all are
 * switched off together.
 */
public class PushNotificationsAdapter extends GardetraBaseAdapter {

	private static final String TAG = "PushNotificationsAdapter";
	/**
	 * Read on every call and bind; the adapter keeps none of the switch state itself.
	 */
	PushNotificationsActivity activity;

	public PushNotificationsAdapter(PushNotificationsActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A model that has not been built yet gives an empty list.
		if (activity.tableviewModel == null)
			return 0;
		return activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		return (position < getCount()) ? activity.tableviewModel.get(position) : null;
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
		return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// Bounds are checked before values() is indexed; past-the-end positions give -1 and get
		// the empty footer.
		if (viewType >= TableCellViewType.values().length || viewType < 0)
			return getViewUnknownType(position, convertView);

		switch (TableCellViewType.values()[viewType]) {
		case VIEW_TYPE_NOTIFICATION_TITLE:
			return getViewTitle(position, convertView);
		case VIEW_TYPE_NOTIFICATION:
			return getViewNotification(position, convertView);
		case VIEW_TYPE_HELP:
			return getViewHelp(position, convertView);
		default:
			break;
		}
		return getViewUnknownType(position, convertView);
	}

	View getViewUnknownType(int position, View convertView) {
		if (convertView == null)
			return inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
		return convertView;
	}

	/**
	 * The group name with the switch for all of its notifications. The switch is on while any
	 * notification is on; a click while a request is still open is undone (the box isn't
	 * disabled, as nothing redraws it when the request is answered).
	 */
	View getViewTitle(int position, View convertView) {
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		final CheckItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewTitle", R.layout.settings_share_cell, null);
			holder = new CheckItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
			holder.tvSubtitle = (TextView) convertView.findViewById(R.id.cell_subtitle);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
			holder.tvTitle.setTypeface(null, Typeface.BOLD);
			convertView.setTag(holder);
		} else {
			holder = (CheckItemHolder) convertView.getTag();
		}

		holder.tvTitle.setText(item.model.get("title"));
		holder.tvSubtitle.setVisibility(View.GONE);
		// Example: with every type off, areAllValuesFalse is true and the box shows unchecked; one
		// type switched on is enough to check it.
		holder.checkBox.setChecked(!activity.areAllValuesFalse());

		holder.checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A row switch may have locked the group after this row was drawn; the box is then
				// put back.
				if (!activity.isMainClickable || !activity.canClickMainToggle()) {
					// The click already flipped the box, so flipping it again restores what was
					// shown, without calling the activity.
					holder.checkBox.setChecked(!holder.checkBox.isChecked());
					return;
				}
				// Passes the state after the click, so tapping an unchecked box asks for all
				// notifications on.
				activity.setAllPushNotifications(holder.checkBox.isChecked());
			}
		});

		// Padding and background are set on every bind rather than on inflation. The background
		// goes before the content padding, as a background drawable can replace a view's padding
		// with its own.
		convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
				res.getDimensionPixelSize(R.dimen.list_section_margin_top),
				res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
				res.getDimensionPixelSize(R.dimen.list_section_margin_bottom));
		holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		int padding = res.getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);

		return convertView;
	}

	/**
	 * One notification type. Its switch is locked while its own update request is open.
	 */
	View getViewNotification(int position, View convertView) {
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		final CheckItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewNotification", R.layout.settings_share_cell, null);
			holder = new CheckItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
			holder.tvSubtitle = (TextView) convertView.findViewById(R.id.cell_subtitle);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (CheckItemHolder) convertView.getTag();
		}

		final String type = item.model.get("type");
		holder.tvTitle.setText(item.model.get("text"));
		holder.tvSubtitle.setVisibility(View.GONE);
		// Only the exact string "true" checks the box; a missing key shows it off.
		holder.checkBox.setChecked("true".equals(item.model.get("enabled")));

		holder.checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The type is captured per bind, so a recycled row asks about and updates the type
				// it now shows.
				if (!activity.canClickCheckbox(type)) {
					holder.checkBox.setChecked(!holder.checkBox.isChecked());
					return;
				}
				activity.updatePushNotification(type, holder.checkBox.isChecked());
				// The master switch follows the rows, so its row is redrawn.
				notifyDataSetChanged();
			}
		});

		// Unlike the title row, which always uses the single-row background, notification rows
		// hand their "list" value to the base class.
		setGroupedBackground(convertView, holder.contentView, item.model.get("list"));
		return convertView;
	}

	View getViewHelp(int position, View convertView) {
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		HelpItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewHelp", R.layout.grouped_cell_text, null);
			holder = new HelpItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.tvText = (TextView) convertView.findViewById(R.id.cell_text);
			holder.tvText.setTextColor(res.getColor(R.color.darkgray));
			// Only the inner background is cleared, once on inflation. The text and the side
			// padding are set on every bind, with no top or bottom padding.
			holder.contentView.setBackgroundResource(0);
			convertView.setTag(holder);
		} else {
			holder = (HelpItemHolder) convertView.getTag();
		}

		holder.tvText.setText(item.model.get("text"));
		convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
				0,
				res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
				0);
		return convertView;
	}

	static class CheckItemHolder {
		RelativeLayout contentView;
		TextView tvTitle;
		TextView tvSubtitle;
		CheckBox checkBox;
	}

	static class HelpItemHolder {
		RelativeLayout contentView;
		TextView tvText;
	}
}
