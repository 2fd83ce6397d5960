package com.gardetra.android.fix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The app's ListView, named in the layouts so list behaviour can be changed in one place.
 */
public class GardetraListView extends ListView {

	/**
	 * The constructors only pass their arguments through, so it inflates and behaves like a plain
	 * ListView.
	 */
	public GardetraListView(Context context) {
		super(context);
	}

	public GardetraListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GardetraListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
