/*
 * Turns EditShippingActivity's tableviewModel into list rows for a listing's delivery options: a
 * header holding the Save button, check rows, one row per destination with its cost, and a row to
 * add a destination. getView maps each row's type ordinal to one builder. Each builder inflates
 * its layout and holder only when the list offers no view to reuse, then fills the view from the
 * row's string map on every call. Taps go straight back to the activity (save, edit, delete, add),
 * while toggle rows reach it by reflection on the method named in "callback".
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.EditShippingActivity;
import com.gardetra.android.application.EditShippingActivity.TableCellViewItem;
import com.gardetra.android.application.EditShippingActivity.TableCellViewType;

import java.lang.reflect.Method;

/**
 * Adapter for the delivery options of a listing. The rows live in EditShippingActivity's
 * tableviewModel; toggle rows name their activity callback (a public method taking a boolean) in
 * "callback", which is called by reflection.
 */
public class EditShippingAdapter extends GardetraBaseAdapter {

	private static final String TAG = "EditShippingAdapter";
	/**
	 * Shared with the activity: the list reads its tableviewModel on every call and sends every
	 * tap back to it.
	 */
	EditShippingActivity activity;

	public EditShippingAdapter(EditShippingActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A model that has not been built yet shows an empty list instead of failing.
		if (activity.tableviewModel == null)
			return 0;
		return activity.tableviewModel.size();
	}

	@Override
	public Object getItem(int position) {
		// Past the end this gives null; getView only calls the builders for positions that pass
		// getItemViewType's bounds check.
		return (position < getCount()) ? activity.tableviewModel.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not kept when the model is rebuilt in a
		// different order.
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// One view type per enum value means the list only hands each builder views that the same
		// builder inflated, which is why the builders can cast getTag() to their own holder.
		return TableCellViewType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		// Positions past the end give -1, which getView sends to the empty view.
		return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		// Checked before values() is indexed, so -1 or an out-of-range ordinal cannot throw and
		// falls back to the empty footer instead.
		if (viewType >= TableCellViewType.values().length || viewType < 0)
			return getViewUnknownType(position, convertView);

		switch (TableCellViewType.values()[viewType]) {
		case VIEW_TYPE_EDITSHIPPING_HEADER:
			return getViewHeader(position, convertView);
		case VIEW_TYPE_EDITSHIPPING_TOGGLE:
			return getViewToggle(position, convertView);
		case VIEW_TYPE_EDITSHIPPING_DESTINATION:
			return getViewDestination(position, convertView);
		case VIEW_TYPE_EDITSHIPPING_ADD:
			return getViewAdd(position, convertView);
		default:
			break;
		}
		// Reached only by an enum value that has no case above.
		return getViewUnknownType(position, convertView);
	}

	View getViewUnknownType(int position, View convertView) {
		// Inflates the empty footer once; a reused view is already a footer, because the list only
		// reuses views of the same type.
		if (convertView == null)
			return inflateWithRetry(activity, TAG + ".getViewUnknownType", R.layout.space_footer, null);
		return convertView;
	}

	View getViewHeader(int position, View convertView) {
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		TitleItemHolder holder;

		if (convertView == null) {
			// Styled like the settings section titles: bold gray text without a cell background.
			convertView = inflateWithRetry(activity, TAG + ".getViewHeader", R.layout.grouped_cell_text, null);
			holder = new TitleItemHolder();
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_text);
			holder.tvTitle.setTextColor(res.getColor(R.color.darkgray));
			holder.tvTitle.setTypeface(null, Typeface.BOLD);
			holder.tvTitle.setTextSize(18);
			convertView.setTag(holder);
			convertView.setBackgroundResource(0);
			convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
					res.getDimensionPixelSize(R.dimen.list_section_margin_top),
					res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
					0);
			RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content_view);
			content.setBackgroundResource(0);
			// The header is the one row every mode shows, so it holds the Save that returns the
			// options to ListActivity (saveDeliveryOptions has no other caller).
			Button save = new Button(activity);
			// The Save button is created in code and added only on inflation; a recycled header
			// already has it, so adding it again on reuse would stack buttons.
			save.setId(R.id.cell_button);
			save.setText("Save");
			RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			// Anchored to the right edge of content_view, across from the title.
			saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			content.addView(save, saveParams);
			save.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.saveDeliveryOptions();
				}
			});
		} else {
			holder = (TitleItemHolder) convertView.getTag();
		}

		// Only the title changes from bind to bind, read from the row's "title" key.
		holder.tvTitle.setText(item.model.get("title"));
		return convertView;
	}

	/**
	 * A check row whose "selected" and "disabled" keys are "true" or "false". A tap passes the new
	 * state to the activity method named by "callback".
	 */
	View getViewToggle(int position, View convertView) {
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		final ToggleItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewToggle", R.layout.settings_share_cell, null);
			holder = new ToggleItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
			holder.tvSubtitle = (TextView) convertView.findViewById(R.id.cell_subtitle);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
			convertView.setTag(holder);
		} else {
			holder = (ToggleItemHolder) convertView.getTag();
		}

		holder.tvTitle.setText(item.model.get("title"));
		holder.tvSubtitle.setVisibility(View.GONE);
		// Any value other than the exact string "true", including a missing key, leaves the box
		// unchecked or enabled.
		holder.checkBox.setChecked("true".equals(item.model.get("selected")));
		boolean disabled = "true".equals(item.model.get("disabled"));
		holder.checkBox.setEnabled(!disabled);

		// Set again on every bind, so a recycled row calls the callback of the row it now shows.
		holder.checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The click has already flipped the box, so isChecked() gives the new state.
					// getMethod only finds public methods, and the callback must take a primitive
					// boolean. Any lookup or call failure is caught and printed, and the box keeps
					// its new state.
					Method method = activity.getClass().getMethod(item.model.get("callback"), boolean.class);
					method.invoke(activity, holder.checkBox.isChecked());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Toggles always pass "single", while destination rows pass their own "list" value.
		setGroupedBackground(convertView, holder.contentView, "single");
		return convertView;
	}

	/**
	 * A destination with its cost. A tap edits the cost; the delete button shows only for
	 * destinations the activity lets the user remove.
	 */
	View getViewDestination(int position, View convertView) {
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		DestinationItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewDestination", R.layout.grouped_cell_text_subtitle_button, null);
			holder = new DestinationItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
			holder.tvSubtitle = (TextView) convertView.findViewById(R.id.cell_subtitle);
			holder.btnDelete = (Button) convertView.findViewById(R.id.cell_button);
			holder.btnDelete.setText("Delete");
			convertView.setTag(holder);
		} else {
			holder = (DestinationItemHolder) convertView.getTag();
		}

		// Captured as finals so the listeners below keep the values of this bind.
		final String destination = item.model.get("destination");
		final String cost = item.model.get("cost");

		holder.tvTitle.setText(destination);
		holder.tvSubtitle.setText(formatCost(cost));

		holder.contentView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.editShippingType(destination, cost);
			}
		});

		// Asked on every bind, since a recycled row may have shown a removable destination; the
		// else branch also drops the previous row's delete listener.
		if (activity.canDeleteDestination(destination)) {
			holder.btnDelete.setVisibility(View.VISIBLE);
			holder.btnDelete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.deleteDestination(destination);
				}
			});
		} else {
			holder.btnDelete.setVisibility(View.GONE);
			holder.btnDelete.setOnClickListener(null);
		}

		setGroupedBackground(convertView, holder.contentView, item.model.get("list"));
		return convertView;
	}

	View getViewAdd(int position, View convertView) {
		Resources res = activity.getResources();
		// The add row holds no row data, so the button, its listener and the padding are set once;
		// a reused view is returned as it is.
		if (convertView == null) {
			convertView = inflateWithRetry(activity, TAG + ".getViewAdd", R.layout.grouped_cell_textbutton, null);
			Button btn = (Button) convertView.findViewById(R.id.text_button);
			btn.setText("Add Shipping Destination");
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					activity.addDestination();
				}
			});
			convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
					res.getDimensionPixelSize(R.dimen.list_section_margin_top),
					res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
					0);
		}
		return convertView;
	}

	/**
	 * Reads the activity's cost encoding: "0" is free shipping, "" is the exact cost, anything else
	 * a flat cost.
	 */
	String formatCost(String cost) {
		// null reads as an exact cost, the same as "". For example, "0" gives "Free Shipping" and
		// "12.50" gives "Flat Cost: $12.50".
		if (cost == null || cost.equals(""))
			return "Exact Cost";
		if (cost.equals("0"))
			return "Free Shipping";
		return "Flat Cost: $" + cost;
	}

	static class TitleItemHolder {
		TextView tvTitle;
	}

	static class ToggleItemHolder {
		RelativeLayout contentView;
		TextView tvTitle;
		TextView tvSubtitle;
		CheckBox checkBox;
	}

	static class DestinationItemHolder {
		RelativeLayout contentView;
		TextView tvTitle;
		TextView tvSubtitle;
		Button btnDelete;
	}
}
