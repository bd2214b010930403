/*
 * Turns JSON text into objects through one shared Gson instance, which reads JsObject values with
 * JsObjectDeserializer.
 */
package com.briletec.server.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public final class JsonSerializer {
	private static final Gson gson = new GsonBuilder()
			.registerTypeAdapter(JsObject.class, new JsObjectDeserializer())
			.create();

	/**
	 * Malformed input gives null.
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			return gson.fromJson(json, cls);
		} catch (JsonParseException e) {
			// HttpRequest.parseResponse turns this null into an ERROR result.
			return null;
		}
	}
}
