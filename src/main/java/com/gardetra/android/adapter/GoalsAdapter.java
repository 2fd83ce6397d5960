/*
 * Lays out the goals screen from the activity's tableviewModel: a header with a bullseye image and
 * optional description, goal cells with title and orange subtitle, and a spacer for any other
 * type. Each row's type ordinal selects the builder, and each goal cell's model map supplies
 * "title", "subtitle", an "index" passed to clickGoalItem when tapped, and a "list" position that
 * picks the rounded background.
 */
package com.gardetra.android.adapter;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.GoalsActivity;
import com.gardetra.android.utils.GardetraUtils;

public class GoalsAdapter extends GardetraBaseAdapter {

    private static final String TAG = "GoalsAdapter";
    
    /**
     * Rows are read from the activity on each call; the adapter holds no copy.
     */
    GoalsActivity activity;

    public GoalsAdapter(GoalsActivity activity) {
    	super(activity);
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null model shows an empty list.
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
    public int getViewTypeCount() {
        return GoalsActivity.TableCellViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getCount()) {
            return activity.tableviewModel.get(position).type.ordinal();
        }
        // -1 for positions past the end, which getView turns into the spacer.
        return -1;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        GoalsActivity.TableCellViewType viewType = null;
        GoalsActivity.TableCellViewType[] viewTypes = GoalsActivity.TableCellViewType.values();
        
        // Out-of-range values, including -1, skip the switch and get the space_footer view.
        if (type < viewTypes.length && type >= 0) {
            viewType = viewTypes[type];
            // Logs the type of every row as it is bound.
            GardetraUtils.logd(TAG,"getView: "+viewType.name());
            switch (viewType) {
            	case VIEW_TYPE_GOALS_TOP:
                    return getViewGoalsTop(position, convertView);
                case VIEW_TYPE_GOAL:
                    return getViewGoal(position, convertView);
                default:
                    return getViewUnknownType(position,convertView);
            }
        } else {
        	return getViewUnknownType(position,convertView);
        }
    }
    
    View getViewGoalsTop(int position, View convertView) {
    	activity.getResources();
        GoalsTopHolder holder;
        if (convertView == null) {
            convertView = inflateWithRetry(activity, "GoalsAdapter.getViewVerificationTop", R.layout.goals_top, null);
            holder = new GoalsTopHolder();
            holder.tvDescription = (TextView)convertView.findViewById(R.id.goal_description);
            holder.image = (ImageView) convertView.findViewById(R.id.goal_image);
            convertView.setTag(holder);
        } else {
            holder = (GoalsTopHolder) convertView.getTag();
        }
        
        holder.image.setImageResource(R.drawable.goals_bullseye);
        GoalsActivity.TableCellViewItem item = (GoalsActivity.TableCellViewItem)getItem(position);
        String description = item.model.get("description");
        // With no description the TextView keeps its current text, so a recycled header shows
        // whatever it showed before.
        if (description != null) {
	        holder.tvDescription.setText(description);
        }
        
        return convertView;
    }
    
    View getViewGoal(int position, View convertView) {
        Resources r = activity.getResources();
        
        final GoalsActivity.TableCellViewItem item = (GoalsActivity.TableCellViewItem) getItem(position);
        TextSettingItemHolder holder;
        
        if (convertView == null) {
            convertView = inflateWithRetry(activity, "GoalsAdapter.getViewSettingPush", R.layout.grouped_cell_text_subtitle_chevron, null);
            holder = new TextSettingItemHolder();
            holder.contentView = (RelativeLayout)convertView.findViewById(R.id.content_view);
            holder.tvTitle = (TextView)convertView.findViewById(R.id.cell_title);
            holder.tvText = (TextView)convertView.findViewById(R.id.cell_subtitle);
            convertView.setTag(holder);
        } else {
            holder = (TextSettingItemHolder) convertView.getTag();
        }
        
        // Text and style are set on every bind so a recycled cell never keeps another row's
        // content or look; the subtitle is always orange at 14sp.
        holder.tvTitle.setText(item.model.get("title"));
        
        // setup back color and font type (optional)
        holder.tvTitle.setTypeface(null,Typeface.NORMAL);
        holder.tvTitle.setTextColor(r.getColor(R.color.black));
        
        // setup GUI cell value
        holder.tvText.setText(item.model.get("subtitle"));
        holder.tvText.setTextColor(r.getColor(R.color.orange));
        holder.tvText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
     
        // setup listener to handle cell click
        holder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The "index" string is parsed only when the cell is tapped, then handed to the
            	// activity.
            	activity.clickGoalItem(Integer.parseInt(item.model.get("index")));
            }
        });
        
        // setup proper background
        String listPosition = item.model.get("list");
        convertView.setPadding(
        	r.getDimensionPixelSize(R.dimen.list_border_cell_margin_left),
            0, 
            r.getDimensionPixelSize(R.dimen.list_border_cell_margin_right),
            0);
        // Any value other than "top", "bottom" or "middle" gets the single-row background.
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
        // Applied after the background, because setting a background resource can replace a view's
        // padding with the drawable's own.
        holder.contentView.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
        
        return convertView;
    }
    
    View getViewUnknownType(int position,View convertView) {
        // A recycled spacer is returned unchanged since it shows no data.
        if (convertView == null) {
            convertView = inflateWithRetry(activity, "GoalsAdapter.getViewUnknownType", R.layout.space_footer, null);
        }
        return convertView;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Cached views of a goal cell; contentView receives the background, padding and click
     * listener.
     */
    static class TextSettingItemHolder {
        RelativeLayout contentView;
        TextView tvTitle;
        TextView tvText;
    }
    
    /**
     * Cached views of the goals header row.
     */
    static class GoalsTopHolder {
        ImageView image;
        TextView tvDescription;
    }
}
