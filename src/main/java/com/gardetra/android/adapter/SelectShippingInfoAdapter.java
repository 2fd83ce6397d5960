/*
 * Feeds a ListView of shipping addresses from the activity's tableviewModel list, mapping each
 * entry's type to one of three cells: a header with an add icon, an address row with a delete
 * button, and a send button. Each item's enum ordinal is its view type, and getView dispatches on
 * it, with a spacer for anything out of range. Address rows keep a holder tagged on the view and
 * its children, so the shared click listeners read the row's current shipping id and call the
 * activity to select, delete, add or send.
 */
package com.gardetra.android.adapter;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.SelectShippingInfoActivity;
import com.gardetra.android.application.SelectShippingInfoActivity.TableCellViewItem;
import com.gardetra.android.application.SelectShippingInfoActivity.TableCellViewType;
import com.gardetra.android.utils.GardetraUtils;

public class SelectShippingInfoAdapter extends GardetraBaseAdapter {
	private static final String TAG = "SelectShippingInfoAdapter";

	SelectShippingInfoActivity activity;
	
	public SelectShippingInfoAdapter(SelectShippingInfoActivity activity) {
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
		// One recycling pool per enum constant, so every ordinal returned by getItemViewType is in
		// the range ListView expects.
		return TableCellViewType.values().length;
    }
	
    @Override
    public int getItemViewType(int position) {
    	// The ordinal doubles as the view type; past the end it returns -1, which Android treats
    	// as a type that is never recycled, and getView sends it to the spacer cell.
    	return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int viewType = getItemViewType(position);
		TableCellViewType[] types = TableCellViewType.values();
		// Guards the array lookup: -1, or any constant without a case below, falls through to the
		// spacer.
		if (viewType >= 0 && viewType < types.length) {
			GardetraUtils.logd(TAG, "getView: " + types[viewType].name());
			switch (types[viewType]) {
			case VIEW_TYPE_SHIPPING_INFO_HEADER:
				return getViewShippingInfoHeader(position, convertView);
			case VIEW_TYPE_SHIPPING_INFO:
				return getViewShippingInfo(position, convertView);
			case VIEW_TYPE_SHIPPING_SEND:
				return getViewShippingSend(position, convertView);
			}
		}
		return getViewUnknownType(position, convertView);
	}
	
	View getViewUnknownType(int position, View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "SelectShippingInfoAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		return convertView;
	}

	View getViewShippingInfoHeader(int position, View convertView) {
		// Setup happens only on first inflation, because ListView reuses a view only for the same
		// view type, so a recycled header is already configured and nothing here depends on
		// position.
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "SelectShippingInfoAdapter.getViewShippingInfoHeader", R.layout.generic_cell_text_subduedbutton, null);
			RelativeLayout contentView = (RelativeLayout)convertView.findViewById(R.id.content_view);
			TextView tvText = (TextView)convertView.findViewById(R.id.cell_text);
			Button button = (Button)convertView.findViewById(R.id.cell_button);
			// The address rows use the same layout with a framed background, so the header clears
			// it to stand apart.
			contentView.setBackgroundResource(0);
			int paddingDefault = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			contentView.setPadding(paddingDefault, paddingDefault, paddingDefault, paddingDefault);
			Drawable drawableAdd = activity.getResources().getDrawable(R.drawable.blue_icon_add);
			tvText.setTypeface(null, Typeface.BOLD);
			tvText.setText(activity.getResources().getString(R.string.shipping_select));
			tvText.setTextSize(16);
			// Empty text, zero drawable padding and a left drawable leave the button showing only
			// the add icon.
			button.setText("");
			button.setCompoundDrawablePadding(0);
			button.setCompoundDrawablesWithIntrinsicBounds(drawableAdd, null, null, null);
			button.setOnClickListener(onClickAddShippingInfo);
		}
		return convertView;
	}

	View getViewShippingInfo(int position, View convertView) {
		ShippingInfoItemHolder holder;
		TableCellViewItem item = (TableCellViewItem)getItem(position);
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "SelectShippingInfoAdapter.getViewShippingInfo", R.layout.generic_cell_text_subduedbutton, null);
			// The holder is tagged on the row and on both clickable children, so the shared
			// listeners can reach the id of whichever row was tapped without knowing its position.
			holder = new ShippingInfoItemHolder();
			holder.address = (TextView)convertView.findViewById(R.id.cell_text);
			holder.btn = (Button)convertView.findViewById(R.id.cell_button);
			holder.address.setOnClickListener(onClickSelectShippingId);
			holder.btn.setOnClickListener(onClickDeleteShippingId);
			holder.btn.setText("delete");
			holder.address.setTag(holder);
			holder.btn.setTag(holder);
			convertView.setTag(holder);
			RelativeLayout contentView = (RelativeLayout)convertView.findViewById(R.id.content_view);
			contentView.setBackgroundResource(R.drawable.bg_white_frame);
			int paddingDefault = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
			contentView.setPadding(paddingDefault, paddingDefault, paddingDefault, paddingDefault);
		}
		else {
			holder = (ShippingInfoItemHolder)convertView.getTag();
		}

		// Binding runs on every call, fresh or recycled, so id, text and color are reset for the
		// current item; with selectedShippingId 7, the row whose model id is "7" turns orange and
		// the others black.
		if (item.model != null) {
			// Kept in the holder so a later tap on this recycled view acts on the address now
			// shown, not the one it first displayed.
			holder.shippingId = Integer.parseInt(item.model.get("id"));
			String text = item.model.get("name") + "\n" + item.model.get("addr");
			holder.address.setText(text);
			if (activity.selectedShippingId == holder.shippingId) {
				holder.address.setTextColor(activity.getResources().getColor(R.color.orange));
			}
			else {
				holder.address.setTextColor(activity.getResources().getColor(R.color.black));
			}
		}
		return convertView;
	}

	View getViewShippingSend(int position, View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "SelectShippingInfoAdapter.getViewShippingSend", R.layout.generic_cell_button, null);
			Button button = (Button)convertView.findViewById(R.id.cell_button);
			button.setText(activity.getResources().getString(R.string.shipping_send));
			button.setOnClickListener(onClickSendShippingInfo);
		}
		return convertView;
	}

	/**
	 * Each listener is created once per adapter and shared by every cell that shows the matching
	 * control; none holds row state of its own.
	 */
	View.OnClickListener onClickAddShippingInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.addShippingInfo();
		}
	};

	View.OnClickListener onClickSelectShippingId = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShippingInfoItemHolder holder = (ShippingInfoItemHolder)v.getTag();
			activity.selectShippingInfo(holder.shippingId);
		}
	};

	View.OnClickListener onClickDeleteShippingId = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ShippingInfoItemHolder holder = (ShippingInfoItemHolder)v.getTag();
			activity.deleteShippingInfo(holder.shippingId);
		}
	};

	View.OnClickListener onClickSendShippingInfo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			activity.sendShippingInfo();
		}
	};

	/**
	 * Per-row cache of the address text, delete button and the shipping id most recently bound to
	 * that row.
	 */
	static class ShippingInfoItemHolder {
		TextView address;
		Button btn;
		int shippingId;
	}
}
