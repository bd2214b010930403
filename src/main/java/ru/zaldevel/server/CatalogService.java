/*
 * Wraps the catalog endpoints: each static method sends one HelixRequest to /Catalog/ plus an
 * endpoint name, with its arguments as parameters, and passes the listener to call. No token or
 * cache settings are applied here. Items are addressed by hxid, and the price, performance time,
 * preparation and sample type queries also send a city.
 */
package ru.zaldevel.server;

import com.briletec.server.listeners.OnCallListener;

public class CatalogService {

    private static final String NAME = "/Catalog/";

    public static void getCatalogFolders(OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogFolders")
                .call(listener);
    }

    /**
     * Both a city and a folderId are sent, so the same folder can be requested for different
     * cities.
     */
    public static void getCatalogItems(String city, long folderId, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItems")
                .buildParams("city", city, "folderId", folderId)
                .call(listener);
    }

    /**
     * Price and performance time take hxid and city in that order, while the title and the two
     * synonym queries send hxid alone.
     */
    public static void getCatalogItemPrice(String hxid, String city, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItemPrice")
                .buildParams("hxid", hxid, "city", city)
                .call(listener);
    }

    public static void getCatalogItemTitle(String hxid, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItemTitle")
                .buildParams("hxid", hxid)
                .call(listener);
    }

    public static void getCatalogItemPerfTime(String hxid, String city, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItemPerfTime")
                .buildParams("hxid", hxid, "city", city)
                .call(listener);
    }

    public static void getCatalogItemRusSynonyms(String hxid, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItemRusSynonyms")
                .buildParams("hxid", hxid)
                .call(listener);
    }

    public static void getCatalogItemEngSynonyms(String hxid, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItemEngSynonyms")
                .buildParams("hxid", hxid)
                .call(listener);
    }

    public static void getCatalogItemPreparationsTitles(String hxid, String city, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItemPreparationsTitles")
                .buildParams("hxid", hxid, "city", city)
                .call(listener);
    }

    public static void getCatalogItemSampleTypes(String hxid, String city, OnCallListener listener) {
        new HelixRequest(NAME + "GetCatalogItemSampleTypes")
                .buildParams("hxid", hxid, "city", city)
                .call(listener);
    }

    /**
     * GetNotMobileServiceBioms and GetSelfCollectBioms take no arguments and differ only in
     * endpoint name.
     */
    public static void getNotMobileServiceBioms(OnCallListener listener) {
        new HelixRequest(NAME + "GetNotMobileServiceBioms")
                .call(listener);
    }

    public static void getSelfCollectBioms(OnCallListener listener) {
        new HelixRequest(NAME + "GetSelfCollectBioms")
                .call(listener);
    }
}
