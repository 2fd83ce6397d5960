/*
 * Lets a developer switch the app between a local debug server and production. The text fields
 * start with the stored debug key and base URL. The local button stores them as the debug
 * environment, refreshes system attributes, logs the user out and closes the screen. The
 * production button, wired only while the app is in debug mode, logs out, clears the developer
 * flag, switches to the non-debug environment and opens the browse screen.
 */
package com.gardetra.android.application;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.gardetra.Gardetra.R;
import com.gardetra.android.manager.GardetraUserManager;
import com.gardetra.android.utils.GardetraUtils;

public class DeveloperSettingsActivity extends GardetraBaseActivity {
	private static final String TAG = "DeveloperSettingsActivity";
	
	EditText etKey;
	EditText etDomain;
	Button btnLocal;
	Button btnProduction;
	
	View.OnClickListener onClickLocal = new View.OnClickListener() {
		public void onClick(View v) {				
			String key = etKey.getText().toString();
			String domain = etDomain.getText().toString();
			
			// The environment is set before the attribute download is reset and refreshed, so the
			// refresh goes to the newly chosen server.
			gardetraApp.setToDebugEnvironment(key, domain);

			gardetraApp.resetLastSystemAttributesDownload();
			gardetraApp.refreshStaleSystemAttributes();
			
			GardetraUserManager.getInstance().logout(DeveloperSettingsActivity.this);

			GardetraUtils.showLongStatus(DeveloperSettingsActivity.this, "Switched to local environment");
			
			DeveloperSettingsActivity.this.finish();
		}
	};
	
	View.OnClickListener onClickProduction = new View.OnClickListener() {
		public void onClick(View v) {
			// Unlike the local switch, logout happens here before the environment changes.
			GardetraUserManager.getInstance().logout(DeveloperSettingsActivity.this);
			
			gardetraApp.setDeveloper(false);
			gardetraApp.setToNonDebugEnvironment();
			
			gardetraApp.resetLastSystemAttributesDownload();			
			gardetraApp.refreshStaleSystemAttributes();

			GardetraUtils.showLongStatus(DeveloperSettingsActivity.this, "Switched to production environment");
			
			// Opens browsing and leaves this screen in the back stack rather than finishing it.
			Intent browseIntent = new Intent(DeveloperSettingsActivity.this, BrowseActivity.class);
			startActivity(browseIntent);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);

	  View rootView = inflateSafely(TAG, R.layout.developer_settings, null);
 	  if (rootView == null) {
 		  finish();
     	  return;
 	  }

 	  drawer.addView(rootView, 0);
 	  
 	  etKey = (EditText)findViewById(R.id.et_key);
 	  etDomain = (EditText)findViewById(R.id.et_domain);
 	  btnLocal = (Button)findViewById(R.id.btn_local);
 	  btnProduction = (Button)findViewById(R.id.btn_production);
 	  
 	  etKey.setText(gardetraApp.getDebugKey());
 	  etDomain.setText(gardetraApp.getDebugBaseURL());
 	  btnLocal.setOnClickListener(onClickLocal);
 	  
 	  // Outside debug mode the production button gets no listener and keeps the visibility set in
 	  // the layout.
 	  if (gardetraApp.isDebug()) {
 		  btnProduction.setVisibility(View.VISIBLE);
 		  btnProduction.setOnClickListener(onClickProduction);
 	  }
	}
}
