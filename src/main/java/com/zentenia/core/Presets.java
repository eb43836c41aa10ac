/*
 * Saves a named group of presets as JSON text and reads presets back from such text. convertToJSON
 * walks each preset's filters through Filter.toJSON and nests them as {"name", "icon", "presets":
 * [{"filters": [...]}, ...]}. fromJSON reverses only the "presets" part, through Filter.fromJSON,
 * so name and icon are not read back.
 */
package com.zentenia.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of presets, as handed to ImageProcessing in JSON form.
 */
public class Presets {
	private final String name;
	private final Preset[] presets;
	private final String icon;

	public Presets(String name, Preset[] presets, String icon) {
		this.name = name;
		this.presets = presets;
		this.icon = icon;
	}

	public String convertToJSON() {
		try {
			JSONArray jsonPresets = new JSONArray();
			for (Preset preset : presets) {
				JSONArray jsonFilters = new JSONArray();
				for (Filter filter : preset.getFilters()) {
					jsonFilters.put(filter.toJSON());
				}
				jsonPresets.put(new JSONObject().put("filters", jsonFilters));
			}
			// putOpt skips a null name or icon, so either key may be missing from the output.
			return new JSONObject().putOpt("name", name).putOpt("icon", icon)
					.put("presets", jsonPresets).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A missing "presets" or "filters" key throws JSONException, while an empty array gives an
	 * empty list or preset.
	 */
	public static List<Preset> fromJSON(String json) throws Exception {
		List<Preset> result = new ArrayList<Preset>();
		JSONArray jsonPresets = new JSONObject(json).getJSONArray("presets");
		for (int p = 0; p < jsonPresets.length(); p++) {
			JSONArray jsonFilters = jsonPresets.getJSONObject(p).getJSONArray("filters");
			Filter[] filters = new Filter[jsonFilters.length()];
			for (int f = 0; f < filters.length; f++) {
				filters[f] = Filter.fromJSON(jsonFilters.getJSONObject(f));
			}
			Preset preset = new Preset();
			preset.setFilters(filters);
			result.add(preset);
		}
		return result;
	}
}
