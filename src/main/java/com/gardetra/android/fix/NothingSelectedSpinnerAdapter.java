package com.gardetra.android.fix;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

/**
 * Wraps a spinner adapter and puts a prompt row at position 0, so a Spinner can show that nothing
 * is chosen yet. Position 0 has no item (getItem gives null) and cannot be picked from the
 * drop-down; the wrapped items follow, shifted by one.
 */
public class NothingSelectedSpinnerAdapter implements SpinnerAdapter, ListAdapter {

	/**
	 * Number of rows added in front of the wrapped adapter's rows.
	 */
	protected static final int EXTRA = 1;

	protected SpinnerAdapter adapter;
	protected Context context;
	protected int nothingSelectedLayout;
	protected LayoutInflater layoutInflater;

	/**
	 * @param spinnerAdapter the adapter with the real choices
	 * @param nothingSelectedLayout layout shown in the closed spinner while nothing is chosen
	 * @param context used to inflate the prompt layout
	 */
	public NothingSelectedSpinnerAdapter(SpinnerAdapter spinnerAdapter, int nothingSelectedLayout, Context context) {
		this.adapter = spinnerAdapter;
		this.context = context;
		this.nothingSelectedLayout = nothingSelectedLayout;
		this.layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			return layoutInflater.inflate(nothingSelectedLayout, parent, false);
		}
		// Position 0 is never recycled (IGNORE_ITEM_VIEW_TYPE), so convertView is always a wrapped
		// row here.
		return adapter.getView(position - EXTRA, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (position == 0) {
			// The prompt is not offered as a choice in the open list.
			return new View(context);
		}
		return adapter.getDropDownView(position - EXTRA, convertView, parent);
	}

	@Override
	public int getCount() {
		int count = adapter.getCount();
		// An empty wrapped adapter gives 0 rows rather than a lone prompt; with 3 items the
		// spinner has 4 rows.
		return count == 0 ? 0 : count + EXTRA;
	}

	@Override
	public Object getItem(int position) {
		return position == 0 ? null : adapter.getItem(position - EXTRA);
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? AdapterView.ITEM_VIEW_TYPE_IGNORE : adapter.getItemViewType(position - EXTRA);
	}

	@Override
	public int getViewTypeCount() {
		// No view type is added for the prompt, since it is marked ITEM_VIEW_TYPE_IGNORE and never
		// recycled.
		return adapter.getViewTypeCount();
	}

	@Override
	public long getItemId(int position) {
		// The prompt row gets id -1 (0 - EXTRA); wrapped rows keep their own ids.
		return position >= EXTRA ? adapter.getItemId(position - EXTRA) : position - EXTRA;
	}

	@Override
	public boolean hasStableIds() {
		return adapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		// This matches getCount, which is 0 exactly when the wrapped adapter is empty.
		return adapter.isEmpty();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		adapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		adapter.unregisterDataSetObserver(observer);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// False because the prompt row at position 0 is disabled.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position != 0;
	}
}
