/*
 * Lists the user's goals fetched from the server and opens GoalDetailsActivity for a tapped one.
 * onResume calls getGoalsFromServer at most once every ten minutes. The GoalsHandler callbacks
 * drive a counted loading spinner and, on success, replace goals and rebuild tableviewModel
 * through createViewModel. Each goal row stores its index into goals, the same array clickGoalItem
 * reads by position.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.gardetra.Gardetra.R;
import com.gardetra.android.adapter.GoalsAdapter;
import com.gardetra.android.fix.GardetraListView;
import com.gardetra.android.manager.GardetraClockManager;
import com.gardetra.api.GardetraRestClient;
import com.gardetra.api.model.GoalItemData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class GoalsActivity extends GardetraBaseActivity {
	private static final String TAG = "GoalsActivity";
	
	GoalsAdapter adapter;
	GardetraListView list;
	GoalItemData goals[];
	ProgressBar progress;
	/**
	 * Number of requests in flight; the spinner stays visible while it is above zero.
	 */
	int pbCounter=0;
	
	/**
	 * Starting at 0 makes the first onResume always fetch.
	 */
	long lastGoalsRefreshTime=0;
	
	public static enum TableCellViewType {
		VIEW_TYPE_GOALS_TOP,
		VIEW_TYPE_GOAL
	};
	
	public static class TableCellViewItem {
		public TableCellViewType type;
		public Map<String, String> model;
	}

	public ArrayList<TableCellViewItem> tableviewModel;
	
	@Override
    public void onCreate(final Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		
    	View view = this.inflateSafely(TAG, R.layout.generic_list_layout,null);
		if(view == null){
			finish();
			return;
		}	    
    	drawer.addView(view,0);

    	
    	adapter = new GoalsAdapter(this);
    	list = (GardetraListView) findViewById(R.id.list);
    	// The footer is added as not selectable and before setAdapter, which older Android
    	// versions require for footer views.
    	View footerspace = this.inflateSafely(TAG+".list", R.layout.space_footer, null);
		if(footerspace != null)
			list.addFooterView(footerspace,null,false);
    	
    	list.setAdapter(adapter);
    	list.setSelector(R.color.transparent);
    	
    	progress = (ProgressBar) findViewById(R.id.loading);
    	
    	this.createViewModel();

    }
    

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Only a redraw is needed here, since the row text comes from literal strings rather than
		// resources.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		
		long cur = GardetraClockManager.getInstance().currentTimeMillis();
		// 600000 ms is ten minutes; a resume within that window keeps the goals already loaded.
		if((cur-lastGoalsRefreshTime)>600000l){
			getGoalsFromServer();
		}

	}

	public void getGoalsFromServer(){
		// The time is stamped before the request starts, so the ten-minute wait also applies after
		// a request that fails.
		lastGoalsRefreshTime=GardetraClockManager.getInstance().currentTimeMillis();
    	try {
			GardetraRestClient.getGoals(this,goalsHandler);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    
	GardetraRestClient.GoalsHandler goalsHandler = new GardetraRestClient.GoalsHandler() {
		
		@Override
		public void handleStart() {
			showLoadingSpinner();
		}
		
		@Override
		public void handleSuccess(GoalItemData[] goals) {
			GoalsActivity.this.goals = goals;
			createViewModel();
		}
		
		@Override
		public void handleFinish() {
			hideLoadingSpinner();
		}
	};
	
	void showLoadingSpinner(){
		pbCounter++;
		if(pbCounter>0){
			ProgressBar progress = (ProgressBar) findViewById(R.id.loading);
			if(progress!=null){
				progress.setVisibility(View.VISIBLE);
			}
		}
	}
	
	void hideLoadingSpinner(){
		// Example: two overlapping requests raise the count to 2; the first finish drops it to 1
		// and leaves the spinner up, and the second hides it.
		pbCounter--;
		if(pbCounter<=0){
			// Resetting to 0 after an extra finish call means the next start still raises the
			// count to 1 and shows the spinner.
			pbCounter = 0;
			ProgressBar progress = (ProgressBar) findViewById(R.id.loading);
			if(progress!=null){
				progress.setVisibility(View.GONE);
			}
		}
	}
	
	public void createViewModel() {
		ArrayList<TableCellViewItem> tableviewModel = new ArrayList<TableCellViewItem>();
		String text = "";
		
		TableCellViewItem modelItem = new TableCellViewItem();
		modelItem.type = TableCellViewType.VIEW_TYPE_GOALS_TOP;
		modelItem.model = new HashMap<String,String>();
		text = "Goals are special tasks that can earn you Store Credit and badges. ";
		text +=	"Some goals are promotional and will appear for a limited time, ";
		text +=  "while others are awarded to you because of your progress as a Gardetra user. Enjoy!";
		modelItem.model.put("description", text);
		tableviewModel.add(modelItem);
		
		if(goals==null || goals.length <= 0){
			modelItem = new TableCellViewItem();
			modelItem.type = TableCellViewType.VIEW_TYPE_GOAL;
			modelItem.model = new HashMap<String, String>();
			
			modelItem.model.put("title", "You completed all the current goals!");
			modelItem.model.put("subtitle", "Still want to earn more credits? Look here!");
			modelItem.model.put("list", "single");
		}else{
			int total = goals.length;
			for(int i = 0; i<total; i++){
				
				modelItem = new TableCellViewItem();
				modelItem.type = TableCellViewType.VIEW_TYPE_GOAL;
				modelItem.model = new HashMap<String, String>();
				
				// A null title or short description becomes an empty string, so the model never
				// holds null values.
				modelItem.model.put("title", goals[i].title == null ? "" : goals[i].title);
				modelItem.model.put("subtitle", goals[i].shortDescription == null ? "" : goals[i].shortDescription);
				modelItem.model.put("index", i+"");
				Boolean isLast= (i==total-1);
				// The single case is checked first, so a one-goal list is never tagged bottom; 3
				// goals get top, middle, bottom.
				if(total==1){
					modelItem.model.put("list", "single");
				}else if((isLast)){
					modelItem.model.put("list", "bottom");
				} else if(i==0){
					modelItem.model.put("list", "top");
				}
				else{
					modelItem.model.put("list", "middle");
				}
				
				tableviewModel.add(modelItem);
			}
		}
		
		this.tableviewModel = tableviewModel;
		if(this.adapter!=null){
			adapter.notifyDataSetChanged();
		}
		
		
	}
	
	public void clickGoalItem(int pos){
		GoalItemData goal = goals[pos];

		if(goal != null){
			Intent intent = new Intent(this, GoalDetailsActivity.class);
			// The goal is passed as a parcelable under "goal", the key GoalDetailsActivity reads
			// from its extras.
			intent.putExtra("goal", goal);
			startActivity(intent);
		}
	}
}
