package com.gardetra.android.fix;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The app's ViewPager (androidx, as ImagePagerActivity's adapter and listener are), named in the
 * layouts so paging behaviour can be changed in one place.
 */
public class GardetraViewPager extends ViewPager {

	public GardetraViewPager(Context context) {
		super(context);
	}

	/**
	 * This two-argument constructor is the one used when the pager is inflated from a layout.
	 */
	public GardetraViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
