package com.gardetra.android.application;

import android.os.Bundle;
import android.view.View;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.PropsAdapter;
import com.gardetra.android.fix.GardetraListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The props view
 */
public class PropsActivity extends GardetraBaseActivity  {
    private static final String TAG = PropsActivity.class.getSimpleName();

    /**
     * Row kinds the adapter can draw; the model built here holds only a VIEW_TYPE_TOP row.
     */
    public enum TableCellViewType {
        VIEW_TYPE_TOP,
        VIEW_TYPE_CELL
    }

    PropsAdapter adapter;

    public ArrayList<TableCellViewItem> tableviewModel;

    GardetraListView list;

    /*****************************
     *          APP STATE        *
     *****************************/

    /**
     * When the activity is first created
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // inflate the view
        View view = inflateSafely(TAG, R.layout.generic_list_layout, null);
        // Inflation failed, so there is no list to show; close the screen rather than touch a null
        // view.
        if (view == null) {
            finish();
            return;
        }
        drawer.addView(view, 0);

        // initialize
        tableviewModel = new ArrayList<TableCellViewItem>();
        adapter = new PropsAdapter(this);

        // grab the gardetra list
        list = (GardetraListView)findViewById(R.id.list);
        list.setAdapter(adapter);
        // don't use default ListView dividers
        list.setDivider(null);

        createViewModel();
    }

    /**
     * On resume
     */
    protected void onResume() {
        super.onResume();
    }

    /**
     * On destroy
     */
    protected void onDestroy()
    {
        // detach the adapter before the activity is destroyed
        if (list != null) {
            // Clearing the adapter stops the list calling back into an adapter tied to a destroyed
            // activity.
            list.setAdapter(null);
        }

        super.onDestroy();
    }

    /*****************************
     *      VIEW MODEL & DATA    *
     *****************************/

    /**
     * Create the view model
     */
    public void createViewModel() {
        ArrayList<TableCellViewItem> newtableViewModel = new ArrayList<TableCellViewItem>();

        // the top row is the header
        TableCellViewItem item = new TableCellViewItem();
        item.type = TableCellViewType.VIEW_TYPE_TOP;
        // Header row carries an empty map so code reading item.model never sees null.
        item.model = new HashMap<String, String>();
        newtableViewModel.add(item);

        // Swap in the fully built list in one step so the adapter never reads a half-built model.
        tableviewModel = newtableViewModel;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /*****************************
     *      NESTED TYPES         *
     *****************************/

    public static class TableCellViewItem {
        public TableCellViewType type;
        public Map<String,String> model;
    }
}
