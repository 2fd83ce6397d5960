/*
 * Shows a static explanation screen inside the base drawer. It swaps three texts (the step 2
 * title, the step 2 description and the step 3 description) between an "ink" and a plain string
 * variant according to gardetraApp.isInkEnabled(), checked once per text when the activity is
 * created.
 */
package com.gardetra.android.application;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gardetra.Gardetra.R;

public class HowItWorks extends GardetraBaseActivity 
{
    private static final String TAG = "HowItWorksActivity";

    @Override 
	public void onCreate(Bundle savedInstanceState) 
    {    
	    super.onCreate(savedInstanceState);

        View contentView = inflateSafely(TAG, R.layout.howitworks, null);
        if (contentView == null)
        {
            finish();
            return;
        }
        drawer.addView(contentView, 0);

        // Views are looked up inside the inflated contentView, so the ids resolve within this
        // layout.
        TextView textView = (TextView) contentView.findViewById(R.id.howitworks_step2_title);
        textView.setText(getString(gardetraApp.isInkEnabled() ? R.string.howitworks_step2_title_ink : R.string.howitworks_step2_title));

        textView = (TextView) contentView.findViewById(R.id.howitworks_step2_description);
        textView.setText(getString(gardetraApp.isInkEnabled() ? R.string.howitworks_step2_text_ink : R.string.howitworks_step2_text));
         
        textView = (TextView) contentView.findViewById(R.id.howitworks_step3_description);
        textView.setText(getString(gardetraApp.isInkEnabled() ? R.string.howitworks_step3_text_ink : R.string.howitworks_step3_text));
	}
}
