/*
 * Keeps raw JSON text and parses it into a model class only when asked, returning null for null or
 * empty text.
 */
package com.briletec.server.data;

import android.text.TextUtils;

public class JsObject {
    private final String data;

    public JsObject(String data) {
        this.data = data;
    }

    public <T> T getData(Class<T> modelClass) {
        if(TextUtils.isEmpty(data)) return null;
        return JsonSerializer.fromJson(data, modelClass);
    }

    @Override
    public String toString() {
        return data;
    }
}
