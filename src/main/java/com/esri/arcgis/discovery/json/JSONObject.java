package com.esri.arcgis.discovery.json;

/**
 * A JSON object whose getString gives null for a key that is absent.
 */
public class JSONObject extends org.json.JSONObject {
	public JSONObject(String source) {
		super(source);
	}

	/**
	 * org.json throws for a missing key; here callers get null and must check for it.
	 */
	@Override
	public String getString(String key) {
		return has(key) ? super.getString(key) : null;
	}
}
