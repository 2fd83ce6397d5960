/*
 * Pulls a single readable message out of an error response. If the JSON has an "errors" object the
 * search starts there, otherwise it starts at the top level. The search follows the first key of
 * each object, or element 0 of each array, down to the first string it meets. When that path ends
 * in something other than a string, the result is "". If parsing throws, message stays null.
 */
package com.gardetra.api.model;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorData  {
	public String message; // single error

	public ErrorData (JSONObject jsonObject){
		JSONObject jsonObject2;
		if ((jsonObject2 = jsonObject.optJSONObject("errors")) != null) {
			try {
				message = getFirstMessage(jsonObject2);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				message = getFirstMessage(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	//used for errors like :>{"ginlimit": {"date": ["The limit has been exceeded."]}}
	String getFirstMessage(JSONObject jsonObject)  throws JSONException{
		// Only the first key the iterator yields is examined; all other keys are ignored. For
		// {"ginlimit": {"date": ["The limit has been exceeded."]}}, the path goes ginlimit, then
		// date, then element 0, and returns "The limit has been exceeded.".
		Iterator<String> iterator = jsonObject.keys();
		if (iterator.hasNext()) {
			String key = iterator.next();
			if (jsonObject.get(key) instanceof JSONObject)
				return getFirstMessage(jsonObject.getJSONObject(key));
			if (jsonObject.get(key) instanceof JSONArray)
				return getFirstMessage(jsonObject.getJSONArray(key));
			if (jsonObject.get(key) instanceof String)
				return jsonObject.getString(key);
		}
		// This is reached for an empty object, or when the first value is a number, boolean or
		// JSON null.
		return "";
	}
	
	/**
	 * Only element 0 is examined. An empty array, or a first element that is not a string, object
	 * or array, gives "".
	 */
	String getFirstMessage(JSONArray jsonArray)  throws JSONException{
		if (jsonArray.length() > 0){
			if (jsonArray.get(0) instanceof String)
				return jsonArray.getString(0);
			if (jsonArray.get(0) instanceof JSONObject)
				return getFirstMessage(jsonArray.getJSONObject(0));
			if (jsonArray.get(0) instanceof JSONArray)
				return getFirstMessage(jsonArray.getJSONArray(0));
		}
		return "";
	}
}
