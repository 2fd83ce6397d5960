/*
 * Stand-in for Google Analytics v3's MapBuilder (com.google.analytics.tracking.android), part of an
 * analytics service this machine lacks. It is a stand-in: it builds the event's fields into a map for
 * Tracker.send, which sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mParams = new HashMap<String, String>();

	private MapBuilder() {
	}

	/** An event hit; a null label or value is left out. */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder();
		// The SDK keys hits as "&t", "&ec" and so on.
		builder.mParams.put("hitType", "event");
		builder.mParams.put("eventCategory", category);
		builder.mParams.put("eventAction", action);
		if (label != null) {
			builder.mParams.put("eventLabel", label);
		}
		if (value != null) {
			builder.mParams.put("eventValue", value.toString());
		}
		return builder;
	}

	/** A copy, so later changes to the builder don't reach a hit already handed over. */
	public Map<String, String> build() {
		return new HashMap<String, String>(mParams);
	}
}
