/*
 * Sends catalog search text and a city to the SearchByCatalog endpoint with no token, passing the
 * listener straight to HelixRequest.
 */
package ru.zaldevel.server;

import com.briletec.server.listeners.OnCallListener;

public class SearchService {

    private static final String NAME = "/Search/";

    public static void searchByCatalog(String text, String city, OnCallListener listener) {
        new HelixRequest(NAME + "SearchByCatalog")
                .buildParams("text", text, "city", city)
                .call(listener);
    }
}
