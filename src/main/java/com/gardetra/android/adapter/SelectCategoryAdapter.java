/*
 * Lists the activity's categories array, with an all-categories row first when includeSelectAll is
 * set, so adapter positions are one ahead of array indexes. Each row shows the category name and
 * colors it orange when its id matches the first of selectedChildCategories. Non-leaf categories
 * show a chevron whose tap area calls openSubcategoriesForCategory. The array index for that call
 * comes from the position that getView stores in the row holder.
 */
package com.gardetra.android.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.application.SelectCategoryActivity;
import com.gardetra.api.model.GardetraCategory;

public class SelectCategoryAdapter extends GardetraBaseAdapter 
{
	private static final String TAG = "SelectCategoryAdapter";
	SelectCategoryActivity activity;

	public SelectCategoryAdapter(SelectCategoryActivity activity) 
	{
		super(activity);

		this.activity = activity;
	}

    @Override 
    public int getCount() 
    {
    	// For example, 5 categories with includeSelectAll set gives 6 rows.
    	int count = (activity.categories == null ? 0 : activity.categories.length);
    	
    	if (activity.includeSelectAll)
    		count++;
        return count;
    }

    @Override
    public Object getItem(int position) 
    {
    	// This moves the position to an array index, so row 0 becomes -1 and falls to the
    	// synthesized all-categories item.
    	if (activity.includeSelectAll)
    		position--;
    	
    	// A new all-categories object with id -1 is created on each call rather than cached.
    	if (position < 0 || position >= getCount())
			return new GardetraCategory(-1, activity.getResources().getString(R.string.all_categories));
    	else
    		return activity.categories[position];
    }
    
    @Override
    public long getItemId(int position) 
    {
        // Shifted like getItem, so with the extra row, row 0 gets id -1 and the others get their
        // array index.
        long id = position;
        
    	if (activity.includeSelectAll)
    		id--;

        return id;
    }
    
    static class CategoryItemHolder
    {
    	int position;
    	TextView txtCategory;
    	ImageView imgChevron;
    	ImageView imgChevronClickArea;
    }
    
    View.OnClickListener onClickOpenSubcategories = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			CategoryItemHolder holder = (CategoryItemHolder)v.getTag();
			// The same one-row shift as getItem, so the activity receives an index into
			// categories.
			int index = activity.includeSelectAll ? (holder.position - 1) : holder.position;
			
			activity.openSubcategoriesForCategory(index);
		}
	};

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		CategoryItemHolder holder = null;
		
	    View cell = convertView;
		
		if (cell == null)
    	{
    		cell = inflateWithRetry(activity, "SelectCategoryAdapter.getView", R.layout.generic_cell_text_accessory, null);
    		// Rows are at least 50dp tall, using the activity's dp2pixel conversion.
    		cell.setMinimumHeight(activity.dp2pixel(50));
    		
    		holder = new CategoryItemHolder();
    		
    		holder.txtCategory = (TextView) cell.findViewById(R.id.cell_text);
    		holder.imgChevron = (ImageView) cell.findViewById(R.id.cell_chevron);
    		holder.imgChevronClickArea = (ImageView) cell.findViewById(R.id.cell_chevron_click_area);
    		
    		// The tap area carries the holder so the listener can read the position saved on the
    		// latest bind.
    		holder.imgChevronClickArea.setTag(holder);
    		holder.imgChevronClickArea.setOnClickListener(onClickOpenSubcategories);
    		
    		cell.setTag(holder);
    	}
		else
			holder = (CategoryItemHolder) cell.getTag();
		
		// pass the position to the holder 
		// so that we can know which category 
		// was touched in the OnClickListener
		holder.position = position;
		
		// get the category for this position
		// and set it in the view
		GardetraCategory category = (GardetraCategory) getItem(position);
		if (category != null)
		{
			holder.txtCategory.setText(category.categoryName);
			
			// Only the first selected child is compared; with none selected the id stays -1.
			int selectedCategoryId = -1;
			if (activity.selectedChildCategories != null && activity.selectedChildCategories.length > 0)
				selectedCategoryId = activity.selectedChildCategories[0];
			
			// if the category is currently selected highlight in orange
			if (selectedCategoryId == category.categoryId) {
    			holder.txtCategory.setTextColor(activity.getResources().getColor(R.color.orange));
    		} else {
    			holder.txtCategory.setTextColor(activity.getResources().getColor(R.color.black));
    		}
			
			// if there are further subcategories then show the chevron
			if ( category.isLeafCategory() ) 
			{
				holder.imgChevron.setVisibility(View.GONE);
				holder.imgChevronClickArea.setVisibility(View.GONE);
			} 
			else
			{
				holder.imgChevron.setVisibility(View.VISIBLE);
				holder.imgChevronClickArea.setVisibility(View.VISIBLE);
				
				// Setting the chevron image can fail with OutOfMemoryError, which is passed to the
				// base handler; any other Throwable is dropped silently.
				try
	    		{
					// if the user must select a leaf category
					// then show a right chevron, otherwise a down chevron
					if (activity.requiredLeafSelection)
						holder.imgChevron.setImageResource(R.drawable.chevron_right);
					else
						holder.imgChevron.setImageResource(R.drawable.chevron_down);
	    		} 
	    		catch (Throwable throwable)
	    		{
	    			if ( throwable instanceof OutOfMemoryError )
					{
						baseOutOfMemoryHandler(activity, "SelectCategoryAdapter.getView");
					}
	    		}
			}
		}

		return cell;
	}
}
