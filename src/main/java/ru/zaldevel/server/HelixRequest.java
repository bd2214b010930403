/*
 * Prefixes each endpoint with the API host, which the helix.host system property can replace, sets
 * a 60000 timeout and maps refresh to a thirty day period.
 */
package ru.zaldevel.server;

import com.briletec.server.http.HttpRequest;

public class HelixRequest extends HttpRequest {

    private static final String HOST = "https://api.zaldevel.ru";

    /**
     * Long literals keep 2,592,000,000 ms from overflowing int.
     */
    private static final long CACHE_PERIOD = 30L * 24L * 60L * 60L * 1000L; //30 day

    public HelixRequest(String method) {
        super(System.getProperty("helix.host", HOST) + method);
        setTimeout(60000);
    }

    public HelixRequest setCachePeriod(boolean refresh) {
        if (refresh) {
            setOfflinePeriod(CACHE_PERIOD);
        } else {
            setCachePeriod(CACHE_PERIOD);
        }
        return this;
    }
}
