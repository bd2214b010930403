/*
 * Wraps the knowledge base endpoints: getKbItemsByType returns its JsResult directly, while
 * getKbItemInfo reports through a listener.
 */
package ru.zaldevel.server;

import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.OnCallListener;

public class KbService {

    private static final String NAME = "/Kb/";

    public static JsResult getKbItemsByType(String type) {
        return new HelixRequest(NAME + "GetKbItemsByType")
                .buildParams("type", type)
                .call();
    }

    public static void getKbItemInfo(String hxid, OnCallListener listener) {
        new HelixRequest(NAME + "GetKbItemInfo")
                .buildParams("hxid", hxid)
                .call(listener);
    }
}
