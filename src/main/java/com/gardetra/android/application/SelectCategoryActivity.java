/*
 * Shows one level of a category tree and returns the chosen category's full id path to its caller.
 * onCreate walks from the app's root categories down the parent ids passed in, so each nested
 * instance lists the children of the last parent. Picking a category returns parents plus that id;
 * picking a non-leaf when a leaf is required starts another instance one level deeper with request
 * code 201. When a deeper instance returns ids, this one forwards its result unchanged and closes,
 * so the chain of screens unwinds to the first caller.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GardetraBaseAdapter;
import com.gardetra.android.adapter.SelectCategoryAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.api.model.GardetraCategory;

public class SelectCategoryActivity extends GardetraBaseActivity {
    private static final String TAG = "SelectCategoryActivity";

    /*--- UI Objects ---*/
    GardetraBaseAdapter adapter;
    GardetraListView list;

    /*--- Member variables ---*/
    public GardetraCategory[] categories = null;
    /**
     * Category ids from the root down to the level this screen lists; null at the top level.
     */
    public int[] selectedParentCategories = null;
    /**
     * The first element is the selection at this level, and any further elements continue that
     * selection on deeper levels.
     */
    public int[] selectedChildCategories = null;
    public boolean requiredLeafSelection = false;
    public boolean includeSelectAll = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If inflation fails the activity finishes at once and nothing else in onCreate runs.
        View view = inflateSafely(TAG, R.layout.generic_list_plain, null);
        if (view == null) {
            finish();
            return;
        }
        
        // Add layout into parent's layout
        drawer.addView(view, 0);
        
        Intent intent = getIntent();
        if (intent.getExtras() != null) {
            selectedParentCategories = intent.getExtras().getIntArray("selectedParentCategories");
            selectedChildCategories = intent.getExtras().getIntArray("selectedChildCategories");
            requiredLeafSelection = intent.getExtras().getBoolean("requiredLeafSelection", false);
            includeSelectAll = intent.getExtras().getBoolean("includeSelectAll", false);
        }

        // Walk down the category tree along the selected parents; stop at the first id not found
        GardetraCategory[] categories = gardetraApp.getGardetraCategories();
        
        if (categories != null && selectedParentCategories != null) {
            // The local array shadows the field; for parents [5, 12], it moves from the root list
            // to the subcategories of 5, then to those of 12, which are shown. An id not found at
            // its level stops the walk there.
            for (int i = 0; i < selectedParentCategories.length; ++i) {
                boolean found = false;
                for (int j = 0; j < categories.length; ++j) {
                    if (categories[j].categoryId == selectedParentCategories[i]) {
                        categories = categories[j].subcategories;
                        
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    break;
                }
            }
        }
        
        // The field is set only after the walk, so it holds the level this screen lists.
        this.categories = categories;
        
                
        adapter = new SelectCategoryAdapter(this);
        list = (GardetraListView) this.findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(itemClickListener);
    }
    
    @Override
    protected void onDestroy() {
        if (list != null) {
            // Detaches the adapter from the list before the activity is destroyed.
            list.setAdapter(null);
        }
        super.onDestroy();
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            if (includeSelectAll) {
                // With a select-all row, list row 0 becomes -1 and row 1 becomes the first
                // category.
                --position;
            }
            // Select-all returns the parent path alone, which is null when this screen lists the
            // top level.
            if (position == -1) {
                selectedChildCategories = null;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                
                Intent intent = new Intent();
                intent.putExtra("selectedIds", selectedParentCategories);
                setActivityResult(RESULT_OK, intent);
                
                SelectCategoryActivity.this.finish();
            } else {
                if (categories!= null && position >= 0 && position < categories.length) {
                    
                    // A non-leaf category opens its children when a leaf is required; otherwise
                    // any category can be chosen.
                    if ((requiredLeafSelection && !categories[position].isLeafCategory())) {
                        openSubcategoriesForCategory(position);
                    } else {
                        selectedChildCategories = new int[1];
                        selectedChildCategories[0] = categories[position].categoryId;
    
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        
                        int[] selectedIds = null;
                        if (selectedParentCategories == null) {
                            selectedIds = new int[1];
                        } else {
                            selectedIds = new int[selectedParentCategories.length + 1];
                            System.arraycopy(selectedParentCategories, 0, selectedIds, 0, selectedParentCategories.length);
                        }
                        // The chosen id is appended to the parent path, so parents [5, 12] and a
                        // choice of 30 return [5, 12, 30].
                        selectedIds[selectedIds.length - 1] = categories[position].categoryId;
                        
                        Intent intent = new Intent();
                        intent.putExtra("selectedIds", selectedIds);
                        setActivityResult(RESULT_OK, intent);
                        
                        SelectCategoryActivity.this.finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onAfterActivityResult(int requestCode, int resultCode, Intent data) {
        // 201 is the request code openSubcategoriesForCategory uses to start a deeper instance of
        // this activity.
        if (requestCode == 201) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle b = data.getExtras();
                if (b != null) {
                    int[] selectedIds = data.getExtras().getIntArray("selectedIds");
                    if (selectedIds != null) {
                        // The child's intent is passed on as it is, so the full id path reaches
                        // the first caller; a cancelled child leaves this screen open.
                        setActivityResult(RESULT_OK, data);
                        this.finish();
                    }
                }
            }
        }
    }

    public void openSubcategoriesForCategory(int position) {
        
        // Positions outside the current list are ignored and nothing is started.
        if (position >= 0 && position < categories.length) {
            
            GardetraCategory category = categories[position];
    
            int[] selectedParentIds;
            if (selectedParentCategories == null) {
                selectedParentIds = new int[1];
            } else {
                selectedParentIds = new int[selectedParentCategories.length + 1];
                System.arraycopy(selectedParentCategories, 0, selectedParentIds, 0, selectedParentCategories.length);
            }
            // The child lists the tapped category's children, so its parent path ends with that
            // category's id.
            selectedParentIds[selectedParentIds.length - 1] = category.categoryId;
    
            // -1 stands for no current selection at this level.
            int selectedCategoryId = (selectedChildCategories != null && selectedChildCategories.length > 0) ? selectedChildCategories[0] : -1;
            int[] selectedChildIds = null;
            // With selection [12, 30, 41] and category 12 tapped, the child gets [30, 41] to keep
            // the deeper selection; tapping 7 instead resets the selection here to [7] and passes
            // none.
            if (selectedCategoryId == category.categoryId && selectedChildCategories.length > 1) {
                selectedChildIds = new int[selectedChildCategories.length - 1];
                System.arraycopy(selectedChildCategories, 1, selectedChildIds, 0, selectedChildCategories.length - 1);
            } else {
                selectedChildCategories = new int[1];
                selectedChildCategories[0] = category.categoryId;
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            Intent newIntent = new Intent(this, SelectCategoryActivity.class);
            newIntent.putExtra("selectedParentCategories", selectedParentIds);
            if (selectedChildIds != null) {
                newIntent.putExtra("selectedChildCategories", selectedChildIds);
            }
            newIntent.putExtra("requiredLeafSelection", requiredLeafSelection);
            newIntent.putExtra("includeSelectAll", includeSelectAll);
    
            // The child inherits the leaf rule and select-all row; its result arrives in
            // onAfterActivityResult.
            startActivityForResult(newIntent, 201);
        }
    }
}
