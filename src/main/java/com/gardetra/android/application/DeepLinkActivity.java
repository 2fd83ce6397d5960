package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;

import com.gardetra.Gardetra.R;
import com.gardetra.android.utils.DeepLinkUtils;

public class DeepLinkActivity extends GardetraBaseActivity {
	private static final String TAG = "DeepLinkActivity";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  
	  if (!setContentViewSafely(TAG, R.layout.main)) {
	  	finish();
	  	return;
	  }
	  
	  // Only data strings starting with "gardetra" are routed; anything else leaves this activity on
	  // its own layout.
	  if (getIntent() != null && getIntent().getData() != null && getIntent().getData().toString().startsWith("gardetra")) {
	  	// deep link using the gardetra scheme; fall back to browsing when unsupported
		  Intent deepLinkIntent = DeepLinkUtils.buildIntentFromDeepLink(this, getIntent().getDataString());
		  // Links that cannot be mapped fall back to browsing, so the user never lands on an empty
		  // screen.
		  if (deepLinkIntent == null) {
		  	Intent browseIntent = new Intent(this, BrowseActivity.class);
		  	deepLinkIntent = browseIntent;
		  }

		  startActivity(deepLinkIntent);
		  finish();
	  }
	}
	
}
