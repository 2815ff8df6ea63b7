/*
 * A two-field model that turns to and from JSON text under the "name" and "action" keys for the
 * cache serializer interface.
 */
package com.wellano.operations.model;

import com.pelmelin.support.data.cache.Serializer;

import org.json.JSONException;
import org.json.JSONObject;

public class TestModel implements Serializer{

	public String name;
	public int action;

	/**
	 * A malformed string or a missing key is logged; fields read before the failure keep their new
	 * values, and later ones keep their old values.
	 */
	public void onDeserialization(String jsonString) {
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			this.name = jsonObject.getString("name");
			this.action = jsonObject.getInt("action");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String onSerialization() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("name", this.name);
			jsonObject.put("action", this.action);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}

}
