/*
 * Shows one goal's details: badge, reward, remaining completions, progress, dates, an HTML
 * description and an optional action button. The goal comes from the "goal" extra that
 * GoalsActivity sends, or from saved state, and onSaveInstanceState writes it back under the same
 * key. setUI fills every view from that one object and hides each part whose data is missing; it
 * does nothing when goal is null. Both the button setup and its listener turn promptLink into an
 * intent through DeepLinkUtils.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraStatsManager;
import com.gardetra.android.utils.DateUtils;
import com.gardetra.android.utils.DeepLinkUtils;
import com.gardetra.android.utils.GardetraUtils;
import com.gardetra.api.model.GoalItemData;

public class GoalDetailsActivity extends GardetraBaseActivity {
	
	private static final String TAG = "GoalDetailsActivity";

	ImageView image;
	TextView txtReward;		// The reward message
	TextView txtProgression;		// How much/howlong a user has to do something
	TextView txtEndsTime;	// When the event expires
	Button btnAction;		// A button with a link to initiate the goals
	TextView txtRemaining;
	WebView webview;
	RelativeLayout rlWrapper;
	
	public GoalItemData goal;	// Goal object passed as extra from GoalsActivity
	
	
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View view = this.inflateSafely(TAG, R.layout.goal_details, null);
		if(view == null){
			finish();
			return;
		}	    
    	drawer.addView(view,0);
    	
    	image = (ImageView) findViewById(R.id.goal_image);
    	txtReward = (TextView) findViewById(R.id.txt_reward);
    	txtProgression = (TextView) findViewById(R.id.txt_progression);
    	txtEndsTime = (TextView) findViewById(R.id.txt_end_time);
    	webview = (WebView) findViewById(R.id.webview);
    	btnAction = (Button) findViewById(R.id.btn_goal_action);
    	txtRemaining = (TextView) findViewById(R.id.txt_remaining);
    	rlWrapper = (RelativeLayout) findViewById(R.id.rl_wrapper);

    	
    	// When saved state exists, the intent extras are not read at all.
    	if(savedInstanceState!=null) restoreInstanceState(savedInstanceState);
    	else{
    		Bundle extras = getIntent().getExtras();
    		if(extras != null){
    			goal = extras.getParcelable("goal");
    		}
    	}
    	setUI();

    }
    
    void setUI(){
    	if(goal!=null){
	    	try {
				// Any Throwable from loading the badge is caught, including the
				// NullPointerException a null badgeImage raises, so the rest of the screen still
				// fills; only OutOfMemoryError gets extra handling.
				if((goal.badgeImage.length() > 0)){	
					GardetraApplication.getImageLoader()
					.DisplayImage(GardetraUtils.get150x150cUrl(goal.badgeImage), image, R.drawable.transparent50x50);
				}	
			} catch (Throwable e) {
				if(e instanceof OutOfMemoryError){
					baseOutOfMemoryHandler(this, TAG + ".onCreate");
				}
			}
	    	
	    	if(goal.rewardText != null){
	    		SpannableStringBuilder rewardText = new SpannableStringBuilder("REWARD: ");
				// The bold span is set over the label's 0 to 8 range before the goal's own text is
				// appended after it.
				rewardText.setSpan(new StyleSpan(Typeface.BOLD),0, rewardText.length(), 0);
				rewardText.append(goal.rewardText);
		    	txtReward.setText(rewardText);
	    	}else {
				 txtReward.setVisibility(View.GONE);
			}
	    	if(goal.timesCompletable > 1){
	    		// For example, 5 completable with 2 completed leaves 3 and shows the plural
	    		// message; any remaining of 1 or less shows the singular message.
	    		int remaining = goal.timesCompletable - goal.timesCompleted;
	    		if(remaining > 1){
	    			txtRemaining.setText("You can complete this goal " +
	    					GardetraUtils.intToCommasSeparatedCurrencyString(remaining) + " more times!");
	    		}else{
	    			txtRemaining.setText("You can complete this goal 1 more time!");
	    		}
	    	}else{
	    		txtRemaining.setVisibility(View.GONE);
	    	}
	    	
	    	// A requirement of 1 or less shows no progress line.
	    	if(goal.requirement > 1){
	    		txtProgression.setText("Progress: " + GardetraUtils.intToCommasSeparatedCurrencyString(goal.progression) +
	    				" of " + GardetraUtils.intToCommasSeparatedCurrencyString(goal.requirement));
	    	}else{
	    		txtProgression.setVisibility(View.GONE);
	    	}
	    	
	    	// A start time selects the range form, which formats both ends with
	    	// getGoalStartTimeString; with only an end time, its date and time are shown
	    	// separately.
	    	if(goal.startTime != null){
	    		txtEndsTime.setText("From " + DateUtils.getGoalStartTimeString(goal.startTime) 
	    				+ " to " + DateUtils.getGoalStartTimeString(goal.endTime));
	    	}else if(goal.endTime != null){
	    		txtEndsTime.setText("Ends: " + DateUtils.getDateOnlyLongString(goal.endTime) 
	    				+ " at " + DateUtils.getTimeOnlyString(goal.endTime));
	    	}else{
	    		txtEndsTime.setVisibility(View.GONE);
	    	}
	    	
	    	// This check must follow both checks above because it reads the visibility they set;
	    	// with neither line showing, the wrapper collapses too.
	    	if(txtProgression.getVisibility() == View.GONE
	    			&& txtEndsTime.getVisibility() == View.GONE) 
	    		rlWrapper.setVisibility(View.GONE);
	    	
	    	if(goal.description != null){
    			String html = goal.description; 
	        	
	        	// Wrapping the fragment in a full document with zero padding and margin on html
	        	// and body lets the text sit flush with the surrounding views.
	        	html = "<!DOCTYPE html><html><head>" +
	        			"<meta charset=\"utf-8\" />" +
	        			"<style>" +
	        			"html {" +
	        			"padding: 0;" +
	        			"margin: 0;" +
	        			"}" +
	        			
	        			"body {" +
	        			"padding: 0;" +
	        			"margin: 0;" +
	        			"}" +
	        			"</style>" +
	        			"</head>" +
	        			"<body>" 
	        			+ html + 
	        			"</body></html>";
	    		
	        	webview.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
	        	// A transparent background, drawn on a software layer, lets the activity's own
	        	// background show through the page.
	        	webview.setBackgroundColor(Color.TRANSPARENT);
	        	webview.loadData(html, "text/html", "utf-8");
	    	}else{
	    		// Hide webview if no description
	    		webview.setVisibility(View.GONE);
	    	}

	    	// The deep link is resolved here only to decide whether to show the button; the
	    	// listener resolves it again on each click.
	    	if(goal.promptText != null && goal.promptLink != null 
	    			&& DeepLinkUtils.buildIntentFromDeepLink(this, goal.promptLink) != null){
	    		// Show a button link
	    		btnAction.setText(goal.promptText);
	    		btnAction.setOnClickListener(goalListener);
	    	}else{
	    		btnAction.setVisibility(View.GONE);
	    		btnAction.setOnClickListener(null);
	    	}
    	} // end if
    }	
    
    OnClickListener goalListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Reads goal at click time, so it uses whichever goal setUI last showed.
			if (goal.promptLink != null) {
				// Try handling deep link
				Intent intent = DeepLinkUtils.buildIntentFromDeepLink(GoalDetailsActivity.this, goal.promptLink);
				if (intent != null) {
					startActivity(intent);
				}
			}
		}
	};
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putParcelable("goal", goal);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		goal = savedInstanceState.getParcelable("goal");
	}
	
	/**
	 * Records the low-memory stat and an out_of_memory event carrying the app's maximum memory,
	 * then empties the image loader's memory cache.
	 */
	protected void baseOutOfMemoryHandler(GardetraBaseActivity activity, String source){
		GardetraStatsManager.getInstance().addStatLowMemory();
		GardetraUtils.trackEvent(activity, "error", "out_of_memory", source, activity.gardetraApp.getMaxMemory());
		GardetraUtils.logd(TAG, "clearMemoryCache");
		GardetraApplication.getImageLoader().clearMemoryCache();
	}
    
}
