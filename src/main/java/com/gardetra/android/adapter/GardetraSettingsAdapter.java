/*
 * Feeds the settings screen's list with one row per entry in the activity's tableviewModel. Each
 * entry's type picks a layout, and its string map supplies text, colours, backgrounds and click
 * actions. getView asks getItemViewType for the entry's type ordinal and hands off to one builder
 * per type. Each builder inflates a layout only when no recycled view is passed in, keeps its
 * child views in a holder stored as the view's tag, and then rebinds the data on every call. All
 * click actions call back into the activity, which also owns the model.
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
import com.gardetra.android.application.GardetraSettingsActivity;
import com.gardetra.android.application.GardetraSettingsActivity.TableCellViewItem;
import com.gardetra.android.application.GardetraSettingsActivity.TableCellViewType;
import com.gardetra.android.utils.GardetraUtils;

import org.json.JSONException;

import java.lang.reflect.Method;

public class GardetraSettingsAdapter extends GardetraBaseAdapter {

	private static final String TAG = "GardetraSettingsAdapter";
	/**
	 * The settings activity, which supplies the row list read by getCount, getItem and
	 * getItemViewType, and receives every click callback.
	 */
	GardetraSettingsActivity activity;
	

	public GardetraSettingsAdapter(GardetraSettingsActivity activity) {
		super(activity);
		this.activity = activity;
	}
	
	@Override
	public int getCount() {
		// A null model yields an empty list instead of a NullPointerException.
		if(activity.tableviewModel == null)
			return 0;
		return (activity.tableviewModel.size());
	}

	@Override
	public Object getItem(int position) {		
		// Positions at or past the end give null rather than an index exception; the builders cast
		// this result without checking it.
		return (position < getCount()) ? activity.tableviewModel.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the row's index, so ids shift when rows are inserted or removed.
		return position;
	}
	
	@Override
	public int getViewTypeCount() {
		// One view type per enum constant lets the ListView keep a separate recycle pool for each
		// layout, so a convertView handed to a builder was made by that same builder and its tag
		// holds the matching holder class.
		return GardetraSettingsActivity.TableCellViewType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The enum ordinal serves as the view type, so it always stays within the range reported
		// by getViewTypeCount. Out-of-range positions give -1, which getView routes to the empty
		// view.
		return position < getCount() ? activity.tableviewModel.get(position).type.ordinal() : -1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int viewType = getItemViewType(position);
		// Guards the values() lookup below against -1 or any number outside the enum.
		if(viewType >= TableCellViewType.values().length || viewType < 0)
			return getViewUnknownType(position, convertView);
		GardetraUtils.logd(TAG, "getView: " + TableCellViewType.values()[viewType].name());
		switch (TableCellViewType.values()[viewType]) 
		{
		case VIEW_TYPE_SETTING_SECTION_TITLE:
			return getViewSettingTitle(position, convertView);
		case VIEW_TYPE_SETTING_PLAIN:
			return getViewSettingPlain(position, convertView);
		case VIEW_TYPE_SETTING_TEXT:
			return getViewSettingText(position, convertView);
		case VIEW_TYPE_SETTING_CHECK:
			return getViewSettingCheck(position, convertView);
		case VIEW_TYPE_SETTING_PLUS:
			// Plus and push rows share one builder; the flag only chooses which activity method
			// the click runs.
			return getViewSettingPush(position, convertView, true);
		case VIEW_TYPE_SETTING_PUSH:
			return getViewSettingPush(position, convertView, false);
		case VIEW_TYPE_SETTING_LOGOUT:
			return getViewSettingLogout(position, convertView);
		default:
			break;
		}
		return getViewUnknownType(position, convertView);
	}
	
	/**
	 * Builds an empty row from the space_footer layout; a recycled view is returned as it is,
	 * since there is nothing to bind.
	 */
	View getViewUnknownType(int position, View convertView)
	{
		// Return empty view for unknown cell type
		if (convertView == null)
			return inflateWithRetry(activity, "GardetraSettingsAdapter.getViewUnknownType", R.layout.space_footer, null); 
 
		return convertView;
	}
	
	/**
	 * Builds a section header. The colour, bold size-18 text, cleared backgrounds and top section
	 * margin are applied only when the view is inflated, because a recycled header already carries
	 * them. Only the title text is set on every call.
	 */
	View getViewSettingTitle(int position, View convertView) 
	{
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		
		TitleItemHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = inflateWithRetry(activity, "GardetraSettingsAdapter.getViewSettingTitle", R.layout.grouped_cell_text, null); 
			viewHolder = new TitleItemHolder();
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.cell_text);		
			viewHolder.tvTitle.setTextColor(res.getColor(R.color.darkgray));
			viewHolder.tvTitle.setTypeface(null, Typeface.BOLD);
			viewHolder.tvTitle.setTextSize(18);
			convertView.setTag(viewHolder);
			convertView.setBackgroundResource(0);
			convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
					res.getDimensionPixelSize(R.dimen.list_section_margin_top),
					res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
					0);
			
			RelativeLayout content = (RelativeLayout) convertView.findViewById(R.id.content_view);
			content.setBackgroundResource(0);
		}
		else
		{
			viewHolder = (TitleItemHolder) convertView.getTag();
		}
		
		viewHolder.tvTitle.setText(item.model.get("title"));
	
		return convertView;		
	}
	
	
	/**
	 * Plain rows carry no data, so they reuse the empty space_footer layout.
	 */
	View getViewSettingPlain(int position, View convertView) 
	{
		if (convertView == null)
			convertView = inflateWithRetry(activity, "GardetraSettingsAdapter.getViewSettingPlain", R.layout.space_footer, null); 
		return convertView;
	}

	
	
	/**
	 * Builds a title-and-value row whose tap calls a public no-argument activity method named by
	 * the entry's "selector" value.
	 */
	View getViewSettingText(int position, View convertView) 
	{
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		
		TextSettingItemHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = inflateWithRetry(activity, "GardetraSettingsAdapter.getViewSettingText", R.layout.grouped_cell_text_text, null);
			viewHolder = new TextSettingItemHolder();

			viewHolder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
			viewHolder.tvText = (TextView) convertView.findViewById(R.id.cell_text);				
			viewHolder.tvTitle.setTextColor(res.getColor(R.color.teal_blue));
	
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (TextSettingItemHolder) convertView.getTag();
		}
	
		viewHolder.tvTitle.setText(item.model.get("title"));		
		// A non-empty "text" is shown in dark gray; otherwise a non-null "hint" is shown in light
		// gray. For example, text "" with hint "Name" shows "Name" in light gray.
		if (item.model.get("text") != null && item.model.get("text").length() > 0) {
			viewHolder.tvText.setText(item.model.get("text"));
			viewHolder.tvText.setTextColor(res.getColor(R.color.darkgray));
		}
		else if (item.model.get("hint") != null) {
			viewHolder.tvText.setText(item.model.get("hint"));
			viewHolder.tvText.setTextColor(res.getColor(R.color.lightgray));
		}
			
		// The listener is replaced on every bind because a recycled view would otherwise keep the
		// previous row's action.
		viewHolder.contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the selected method runs.
				activity.hideKeyboard(v);
				try {
					// getMethod finds only public methods with no parameters. A missing name, or
					// an exception thrown inside the invoked method, lands in the catch and is
					// only printed, so the tap does nothing visible.
					Method method = activity.getClass().getMethod(item.model.get("selector"));
					method.invoke(activity);
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		});		

		   
		String list = (String) item.model.get("list");
		
		// Outer left and right margins come from dimension resources and are reapplied on each
		// bind; the vertical edges stay zero so grouped rows touch each other.
		convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
				0,
				res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
				0);
		
		// The "list" value places the row in its group: "top", "bottom" and "middle" select the
		// matching background, and any other value draws the single-row background.
		if (list.equals("top")) {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_top);
			
		}
		else if (list.equals("bottom")) {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		}
		else if (list.equals("middle")) {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_middle);		
		}
		else {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		// Inner padding is set after setBackgroundResource, because a background drawable with its
		// own padding replaces the view's padding when it is applied.
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);	
		viewHolder.contentView.setPadding(padding, padding, padding, padding); 
		
		return convertView; 
	}
	

	/**
	 * Builds a chevron row that opens another screen; isForGardetraPlus picks
	 * startGardetraPlusActivity when true and clickPushNotification when false.
	 */
	View getViewSettingPush(int position, View convertView, final boolean isForGardetraPlus)
	{
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		
		TextSettingItemHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = inflateWithRetry(activity, "GardetraSettingsAdapter.getViewSettingPush", R.layout.grouped_cell_text_subtitle_chevron, null);
			viewHolder = new TextSettingItemHolder();

			viewHolder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.cell_title);
			viewHolder.tvText = (TextView) convertView.findViewById(R.id.cell_subtitle);			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (TextSettingItemHolder) convertView.getTag();
		}
	
		viewHolder.tvTitle.setText(item.model.get("title"));		

		// The subtitle view is hidden on every bind, so these rows show only the title.
		viewHolder.tvText.setVisibility(View.GONE);
			
		viewHolder.contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isForGardetraPlus)
					activity.clickPushNotification();
				else
					activity.startGardetraPlusActivity();
			}
			
		});		

		   
		// Same grouping rule as the text rows: "top", "bottom", "middle", or a single-row
		// background for anything else.
		String list = (String) item.model.get("list");
		
		convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
				0,
				res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
				0);
		
		if (list.equals("top")) {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_top);
			
		}
		else if (list.equals("bottom")) {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		}
		else if (list.equals("middle")) {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_middle);		
		}
		else {
			viewHolder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);	
		viewHolder.contentView.setPadding(padding, padding, padding, padding); 
		
		return convertView; 
	}
	
	
	/**
	 * Builds a toggle row for a share setting whose checked state comes from the entry's "enabled"
	 * string.
	 */
	View getViewSettingCheck(int position, View convertView) 
	{
		Resources res = activity.getResources();
		final TableCellViewItem item = (TableCellViewItem) getItem(position);
		final CheckItemHolder holder;
		if (convertView == null)
		{
			convertView = inflateWithRetry(activity, "GardetraSettingsAdapter.getViewSettingCheck", R.layout.settings_share_cell, null);
			holder = new CheckItemHolder();
			holder.contentView = (RelativeLayout) convertView.findViewById(R.id.content_view);
			holder.tvText = (TextView) convertView.findViewById(R.id.cell_title);
			holder.tvSubtitle = (TextView) convertView.findViewById(R.id.cell_subtitle);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cell_checkbox);
			convertView.setTag(holder);

		}
		else
		{
			holder = (CheckItemHolder) convertView.getTag();
		}
	
		holder.tvText.setText(item.model.get("title"));
		holder.tvSubtitle.setText(item.model.get("subtitle"));
		// Only the exact string "true" checks the box; any other value, such as "TRUE" or "1",
		// leaves it unchecked.
		boolean checked = item.model.get("enabled").equals("true");
		holder.checkBox.setChecked(checked);
		
		// The click listener runs after the CheckBox has toggled itself, so isChecked gives the
		// new state, which is sent with the entry's "type" to updateShareSettings. A JSONException
		// there is only printed, and the box stays toggled.
		holder.checkBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					activity.updateShareSettings(item.model.get("type"), holder.checkBox.isChecked());				
				}catch (JSONException e) {
					e.printStackTrace();
				}
			
			}
		});
		

		String list = (String) item.model.get("list");
		
		convertView.setPadding(res.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
				0,
				res.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
				0);
		if (list.equals("top")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_top);
			
		}
		else if (list.equals("bottom")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_bottom);
		}
		else if (list.equals("middle")) {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_middle);		
		}
		else {
			holder.contentView.setBackgroundResource(R.drawable.bg_list_only_one_row);
		}
		
		int padding = activity.getResources().getDimensionPixelSize(R.dimen.list_cell_padding);	
		holder.contentView.setPadding(padding, padding, padding, padding); 
				
		return convertView; 
	}
	
	
	/**
	 * Builds the red logout button. Its text, background and listener are set only at inflation,
	 * so a recycled logout row keeps them unchanged.
	 */
	View getViewSettingLogout(int position, View convertView)
	{		
		if (convertView == null) 
		{
			convertView = inflateWithRetry(activity, "GardetraSettingsAdapter.getViewListingButton", R.layout.generic_cell_button, null); 

			Button logOutBtn = (Button) convertView.findViewById(R.id.cell_button);
			logOutBtn.setBackgroundResource(R.drawable.action_button_red);
			logOutBtn.setText("Logout");
			logOutBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Logout goes through the activity's drawer click handler with the fixed code
					// 13 rather than through a method of its own.
					activity.handleDrawerClick(13);
				}			
			}); 
		}
		
		return convertView;
	}
	
	/**
	 * Holds the header's text view so a recycled header needs no findViewById.
	 */
	static class TitleItemHolder {
		TextView tvTitle;	
	}
	
	/**
	 * Child views of a check row, looked up once at inflation and reused on every rebind.
	 */
	static class CheckItemHolder {
		RelativeLayout contentView;
		TextView tvText;
		TextView tvSubtitle;
		CheckBox checkBox;

	}
	
	/**
	 * Shared by text and push rows; tvText is the value text in text rows and the hidden subtitle
	 * in push rows.
	 */
	static class TextSettingItemHolder {
		RelativeLayout contentView; 
		TextView tvTitle;
		TextView tvText;		
	}
		
}
