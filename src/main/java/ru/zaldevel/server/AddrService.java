/*
 * Wraps the region endpoints: each static method builds a HelixRequest for /Region/ plus an
 * endpoint name, adds its arguments as alternating parameter names and values, and passes the
 * listener to call. None of them sends an account token, and the class holds no state beyond the
 * path prefix.
 */
package ru.zaldevel.server;

import com.briletec.server.listeners.OnCallListener;

public class AddrService {

    private static final String NAME = "/Region/";

    public static void getNearestCities(double latitude, double longitude, OnCallListener listener) {
        // buildParams takes names and values in pairs, so each value follows its key, and the keys
        // must match the server's parameter names exactly.
        new HelixRequest(NAME + "GetNearestCities")
                .buildParams("latitude", latitude, "longtitude", longitude)
                .call(listener);
    }

    public static void getCities(OnCallListener listener) {
        new HelixRequest(NAME + "GetCities")
                .call(listener);
    }

    public static void getMetroStations(String city, OnCallListener listener) {
        new HelixRequest(NAME + "GetMetroStationsByCity")
                .buildParams("city", city)
                .call(listener);
    }

    public static void getCenters(OnCallListener listener) {
        new HelixRequest(NAME + "GetCenters")
                .call(listener);
    }

    /**
     * Same method name as the no-argument version, but it calls GetCentersByCity and sends the
     * city.
     */
    public static void getCenters(String city, OnCallListener listener) {
        new HelixRequest(NAME + "GetCentersByCity")
                .buildParams("city", city)
                .call(listener);
    }

    public static void getCenterInfo(String name, String city, OnCallListener listener) {
        new HelixRequest(NAME + "GetCenterInfo")
                .buildParams("name", name, "city", city)
                .call(listener);
    }

    public static void getCenterImages(String name, OnCallListener listener) {
        new HelixRequest(NAME + "GetCenterImages")
                .buildParams("name", name)
                .call(listener);
    }

    public static void getCenterMessage(String name, OnCallListener listener) {
        new HelixRequest(NAME + "GetCenterMessage")
                .buildParams("name", name)
                .call(listener);
    }

    public static void getCenterSchedule(String name, OnCallListener listener) {
        new HelixRequest(NAME + "GetCenterSchedule")
                .buildParams("name", name)
                .call(listener);
    }

    /**
     * Takes city before name, the reverse of getCenterInfo, so callers passing two strings must
     * keep the order straight.
     */
    public static void getCenterServicesSchedule(String city, String name, OnCallListener listener) {
        new HelixRequest(NAME + "GetCenterServicesSchedule")
                .buildParams("city", city, "name", name)
                .call(listener);
    }

}
