/*
 * Renders the get-credits screen from the activity's tableviewModel: a header row with a fixed
 * image and text, chevron text cells, and a spacer for any other type. Each cell's model map gives
 * its "text", a "type" code parsed and passed to handleCellClick on tap, and a "list" position
 * that picks the rounded background for top, middle, bottom or single rows.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GetCreditsActivity;

public class GetCreditsAdapter extends GardetraBaseAdapter  {
	
	private static final String TAG = "GetCreditsAdapter";
	
	GetCreditsActivity activity;

	public GetCreditsAdapter(GetCreditsActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// No model yet means zero rows.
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
		if (position < getCount()) {
			return activity.tableviewModel.get(position).type.ordinal();
		}
		// -1 marks a position past the end and is turned into the spacer by getView.
		return -1;
	}
	
	@Override
	public int getViewTypeCount() {
		return GetCreditsActivity.TableCellViewType.values().length;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		GetCreditsActivity.TableCellViewType viewType = null;
		GetCreditsActivity.TableCellViewType[] viewTypes = GetCreditsActivity.TableCellViewType.values();
		
		// Only cell and top types have their own layouts; everything else, including -1, becomes
		// the space_footer view.
		if (type < viewTypes.length && type >= 0) {
			viewType = viewTypes[type];
			switch (viewType) {
				case VIEW_TYPE_CELL:
					return getViewCell(position, convertView);
				case VIEW_TYPE_TOP:
					return getViewTop(position, convertView);	
				default:
					return getViewUnknownType(position,convertView);
			}
		} else {
			return getViewUnknownType(position,convertView);
		}
	}
	
	View getViewTop(int position,View convertView) {
		
		CreditTopHolder holder;
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "GetCreditsAdapter.getViewTop", R.layout.get_credits_top, null);
			holder = new CreditTopHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.credits_image);
			holder.text = (TextView) convertView.findViewById(R.id.credits_text);
			convertView.setTag(holder);
		} else {
			holder = (CreditTopHolder) convertView.getTag();
		}
		
		// The header's content never varies, yet it is set on every bind, new or recycled.
		holder.image.setImageResource(R.drawable.get_credits);
		holder.text.setText("Want more credits? Here are some quick and easy ways to get more!");
		
		return convertView;
	}
	
	View getViewCell(int position,View convertView) {
	    Resources r = activity.getResources(); 
		final GetCreditsActivity.TableCellViewItem item = (GetCreditsActivity.TableCellViewItem)getItem(position);
		CreditCellHolder holder;
		
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "GetCreditsAdapter.getViewProfileListing", R.layout.grouped_cell_text_chevron, null);
			holder = new CreditCellHolder();
			holder.contentView = (RelativeLayout)convertView.findViewById(R.id.content_view);
			holder.title = (TextView)convertView.findViewById(R.id.cell_title);
			convertView.setTag(holder);
		} else {
			holder = (CreditCellHolder) convertView.getTag();
		}
		// Bold teal styling is reapplied each time so any recycled cell looks the same.
		holder.title.setTypeface(null, Typeface.BOLD);
   		holder.title.setTextColor(activity.getResources().getColor(R.color.teal_blue));
		holder.title.setText(item.model.get("text"));
		
		// setup listener to handle cell click
		holder.contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int type = Integer.parseInt(item.model.get("type"));
				activity.handleCellClick(type);
			}
		});
		
		// Setup proper background
		String listPosition = item.model.get("list");
		convertView.setPadding(
		    r.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
			0, 
			r.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
			0);
		// Any value other than the three names, e.g. "only", gets the single-row background.
		if (listPosition.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
		} else if (listPosition.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		} else if (listPosition.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);
		} else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		// set cell padding
		int cellPadding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);
		// Padding is applied after the background, because setting a background resource can
		// replace a view's padding with the drawable's own.
		holder.contentView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
		
		return convertView;
	}
	
	View getViewUnknownType(int position,View convertView) {
		if (convertView == null) {
			convertView = inflateWithRetry(activity, "GetCreditsAdapter.getViewUnknownType", R.layout.space_footer, null);
		}
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Cached views of a chevron cell; contentView receives the background, padding and click
	 * listener.
	 */
	static class CreditCellHolder {
	    RelativeLayout contentView;
		TextView title;
	}
	
	/**
	 * Cached views of the fixed header row.
	 */
	static class CreditTopHolder {
	    ImageView image;
		TextView text;
	}
	

}
