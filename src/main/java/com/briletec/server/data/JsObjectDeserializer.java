/*
 * Lets Gson keep a JSON subtree as its text instead of mapping it, so the target class is chosen
 * later through JsObject.getData.
 */
package com.briletec.server.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class JsObjectDeserializer implements JsonDeserializer<JsObject> {
    @Override
    public JsObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return new JsObject(json.toString());
    }
}
