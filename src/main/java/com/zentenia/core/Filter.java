package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a preset. A filter is written to JSON with its class name, so that ImageProcessing
 * can build it again from the preset string it is given.
 */
public abstract class Filter {

	/**
	 * Returns the filtered picture; the input may be recycled or returned as is.
	 */
	public abstract Bitmap apply(Context context, Bitmap bitmap) throws Exception;

	protected abstract void write(JSONObject json) throws JSONException;

	protected abstract void read(JSONObject json) throws JSONException;

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", getClass().getName());
		write(json);
		return json;
	}

	public static Filter fromJSON(JSONObject json) throws Exception {
		Filter filter = (Filter) Class.forName(json.getString("type")).newInstance();
		filter.read(json);
		return filter;
	}
}
