package com.ixvonix.slices.cloud.aws.tvmclient;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class Utilities {

	/**
	 * @return the value of the named top-level member of a JSON object, or null when it is absent
	 */
	public static String extractElement(String json, String name) {
		JsonElement element = JsonParser.parseString(json).getAsJsonObject().get(name);
		return element == null || element.isJsonNull() ? null : element.getAsString();
	}
}
