/*
 * Builds the list of push-notification groups from PushNotificationGroupsActivity's
 * tableviewModel: bold section titles, and tappable rows with a title, an optional subtitle and a
 * chevron. getView picks a builder by the row type's ordinal, and anything out of range gets an
 * empty footer. Builders inflate a holder only when the list offers no reusable view, and they
 * rebind text, background and click listener on each call. A row's "list" key picks one of four
 * list backgrounds, and a tap hands the parsed "index" to clickPushNotification.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.PushNotificationGroupsActivity;
import com.gardetra.android.application.PushNotificationGroupsActivity.TableCellViewItem;
import com.gardetra.android.application.PushNotificationGroupsActivity.TableCellViewType;

/**
 * Adapter for the push-notification groups: a section title and one chevron row per group. A tap
 * opens the group by its "index" (the group's position in the activity's array, held as text).
 * The class name keeps the spelling its activity uses.
 */
public class PushNotificationsGroupsAdapater extends GardetraBaseAdapter {

	private static final String TAG = "PushNotificationsGroupsAdapater";
	/**
	 * Holds the model that is read on every call, and receives the taps.
	 */
	PushNotificationGroupsActivity activity;

	public PushNotificationsGroupsAdapater(PushNotificationGroupsActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// No model yet means an empty list.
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
		// Checked before values() is indexed, so -1 from a past-the-end position cannot throw.
		if (viewType >= TableCellViewType.values().length || viewType < 0)
			return getViewUnknownType(position, convertView);

		switch (TableCellViewType.values()[viewType]) {
		case VIEW_TYPE_SETTING_SECTION_TITLE:
			return getViewSettingTitle(position, convertView);
		case VIEW_TYPE_SETTING_PUSH:
			return getViewSettingPush(position, convertView);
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

	View getViewSettingTitle(int position, View convertView) {
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		TitleItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewSettingTitle", R.layout.grouped_cell_text, null);
			holder = new TitleItemHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_text);
			holder.tvTitle.setTextColor(res.getColor(R.color.darkgray));
			holder.tvTitle.setTypeface(null, Typeface.BOLD);
			holder.tvTitle.setTextSize(18);
			convertView.setTag(holder);
			// The title styling, cleared backgrounds and section top padding are set once, on
			// inflation, since every title looks the same; only the text changes per bind.
			convertView.setBackgroundResource(0);
			convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
					res.getDimensionPixelSize(R.dimen.list_section_margin_top),
					res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
					0);
			RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content_view);
			content.setBackgroundResource(0);
		} else {
			holder = (TitleItemHolder) convertView.getTag();
		}

		holder.tvTitle.setText(item.model.get("title"));
		return convertView;
	}

	View getViewSettingPush(int position, View convertView) {
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		PushItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewSettingPush", R.layout.grouped_cell_text_subtitle_chevron, null);
			holder = new PushItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
			holder.tvSubtitle = (TextView) convertView.findViewById(R.id.cell_subtitle);
			convertView.setTag(holder);
		} else {
			holder = (PushItemHolder) convertView.getTag();
		}

		holder.tvTitle.setText(item.model.get("title"));
		String subtitle = item.model.get("subtitle");
		holder.tvSubtitle.setText(subtitle);
		// An empty or missing subtitle is hidden rather than left as a blank line. Visibility is
		// set on every bind because a recycled row may have shown a subtitle.
		holder.tvSubtitle.setVisibility(subtitle != null && subtitle.length() > 0 ? View.VISIBLE : View.GONE);

		// Set again on every bind, so a recycled row opens the group it now shows.
		holder.contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Parsed only when the row is tapped, so a value that is not a decimal integer
				// throws NumberFormatException then, not while drawing.
				activity.clickPushNotification(Integer.parseInt(item.model.get("index")));
			}
		});

		String list = item.model.get("list");
		convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
				0,
				res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
				0);
		// Example: "top" gets bg_list_top, while a missing or unknown value gets
		// bg_list_only_one_row.
		if ("top".equals(list))
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		else if ("bottom".equals(list))
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		else if ("middle".equals(list))
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		else
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);

		// Set after the background, as a background drawable can replace the view's padding with
		// its own.
		int padding = res.getDimensionPixelSize(R.dimen.list_cell_padding);
		holder.contentView.setPadding(padding, padding, padding, padding);

		return convertView;
	}

	static class TitleItemHolder {
		TextView tvTitle;
	}

	static class PushItemHolder {
		RelativeLayout contentView;
		TextView tvTitle;
		TextView tvSubtitle;
	}
}
