package com.gardetra.android.res;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.gardetra.Gardetra.R;
import com.gardetra.android.GardetraTestCase;

/** Every layout of the app inflates with the app's theme; all failures are reported together. */
public class LayoutsTest extends GardetraTestCase {

	@Test
	public void everyLayoutInflates() throws IllegalAccessException {
		// The theme wrapper lets theme attributes in the layouts resolve.
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, R.style.GardetraTheme));
		// A parent, so <merge> roots and layout_* attributes have one to go into.
		FrameLayout parent = new FrameLayout(inflater.getContext());
		List<String> failures = new ArrayList<>();
		int count = 0;
		for (Field field : R.layout.class.getFields()) {
			count++;
			try {
				// With attachToRoot false, the parent only supplies layout params and nothing is
				// added to it.
				inflater.inflate(field.getInt(null), parent, false);
			} catch (RuntimeException e) {
				Throwable cause = e;
				// The deepest cause is kept too, since the outer exception may not say what
				// failed.
				while (cause.getCause() != null) {
					cause = cause.getCause();
				}
				failures.add(field.getName() + ": " + e + (cause != e ? " <- " + cause : ""));
			}
		}
		// Guards against the field scan finding no layouts, which would pass with no failures.
		assertTrue(count > 100);
		assertTrue(failures.size() + " of " + count + " layouts fail:\n" + String.join("\n", failures), failures.isEmpty());
	}
}
