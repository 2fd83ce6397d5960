/*
 * Supplies a ListView with one text row per string in the activity's options array and colors the
 * row at index selectedId orange, the rest black.
 */
package com.gardetra.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.SelectSimpleOptionActivity;

public class SelectSimpleOptionAdapter extends GardetraBaseAdapter {
	private static final String TAG ="SelectSimpleOptionAdapter";

	SelectSimpleOptionActivity activity;
	
	public SelectSimpleOptionAdapter(SelectSimpleOptionActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		return activity.options != null ? activity.options.length : 0;
	}

	@Override
	public Object getItem(int position) {
		// Checks both bounds, so a negative or too-large position gives null and getView skips
		// binding for it.
		return position >= 0 && position < getCount() ? activity.options[position] : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OptionItemHolder holder;

		if (convertView == null) {
			convertView = inflateWithRetry(activity, "SelectSimpleOptionAdapter.getView", R.layout.generic_cell_text, null);
			// Applied once at inflation; recycled rows keep this minimum height.
			convertView.setMinimumHeight(activity.getResources().getDimensionPixelSize(R.dimen.list_border_cell_min_height));
			holder = new OptionItemHolder();
			holder.txtOption = (TextView)convertView.findViewById(R.id.cell_text);
			convertView.setTag(holder);
		}
		else {
			holder = (OptionItemHolder)convertView.getTag();
		}

		String text = (String)getItem(position);
		if (text != null) {
			holder.txtOption.setText(text);
			// Selection is by index: with selectedId 2 the third option is orange, and the else
			// branch resets a recycled row that was previously the selected one.
			if (activity.selectedId == position) {
				holder.txtOption.setTextColor(activity.getResources().getColor(R.color.orange));
			}
			else {
				holder.txtOption.setTextColor(activity.getResources().getColor(R.color.black));
			}
		}
		return convertView;
	}
	
	static class OptionItemHolder {
		TextView txtOption;
	}
}
