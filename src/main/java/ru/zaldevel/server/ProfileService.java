/*
 * Exposes /Profile/ endpoints as static calls, each of which runs inside an ActionRequest. Each
 * first obtains an account token from AuthService and returns the failed JsResult unchanged if
 * that lookup fails; otherwise it returns the HelixRequest response. Read endpoints derive a cache
 * key from the endpoint name and their arguments and pass it, with a refresh flag, to both
 * AuthService and the request. The three list readers take a CallListener so they can set its
 * progress flag before the request starts; the rest take an OnCallListener.
 */
package ru.zaldevel.server;

import com.briletec.server.ActionRequest;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.CallListener;
import com.briletec.server.listeners.OnCallListener;

public class ProfileService {

    /**
     * Path segment placed in front of every endpoint name in this class.
     */
    private static final String NAME = "/Profile/";

    /**
     * Key is "c" plus the hashCode of "/Profile/GetProfilePreOrdersHistory;" and the account id;
     * for "a1" that text is "/Profile/GetProfilePreOrdersHistory;a1", so each account gets its own
     * key.
     */
    private static String getProfilePreOrdersHistoryKey(String webAccountId) {
        return "c" + (NAME + "GetProfilePreOrdersHistory;" + webAccountId).hashCode();
    }

    public static void getProfilePreOrdersHistory(final String webAccountId, final boolean refresh, boolean withProgress, CallListener callListener) {
        // The progress flag is set on the listener before the ActionRequest is built, so it is
        // already in place when call(callListener) runs.
        callListener.setWithProgress(withProgress);
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                final String cacheKey = getProfilePreOrdersHistoryKey(webAccountId);
                // refresh is forwarded to the token lookup together with the key, so a forced
                // refresh reaches AuthService as well as the request.
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId, refresh, cacheKey);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                // setCachePeriod receives the same refresh flag as AuthService, keeping both sides
                // on the same setting.
                return new HelixRequest(NAME + "GetProfilePreOrdersHistory")
                        .setCachePeriod(refresh)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Same scheme as the pre-orders history key; only the endpoint name in the hashed text
     * differs, so the two histories do not share a key unless their hashes collide.
     */
    private static String getProfileOrdersHistoryKey(String webAccountId) {
        return "c" + (NAME + "GetProfileOrdersHistory;" + webAccountId).hashCode();
    }

    /**
     * Mirrors getProfilePreOrdersHistory step for step, against the orders history endpoint.
     */
    public static void getProfileOrdersHistory(final String webAccountId, final boolean refresh, boolean withProgress, CallListener callListener) {
        callListener.setWithProgress(withProgress);
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                final String cacheKey = getProfileOrdersHistoryKey(webAccountId);
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId, refresh, cacheKey);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "GetProfileOrdersHistory")
                        .setCachePeriod(refresh)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Fields are hashed in the order lastName, firstName, middleName; changing this order changes
     * every key this method produces.
     */
    private static String getResultsToHtmlKey(String webAccountId, String orderCode, String lastName, String firstName, String middleName) {
        return "c" + (NAME + "GetResultsToHtml;" + webAccountId + ";" + orderCode + ";" + lastName + ";" + firstName + ";" + middleName).hashCode();
    }

    /**
     * isReady decides whether the result is cached under a key at all; refresh is never requested
     * here.
     */
    public static void getResultsToHtml(final String webAccountId, final String orderCode,
                                        final String lastName, final String firstName, final String middleName,
                                        final boolean isReady, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                // When isReady is false the key is null, and that null is what both AuthService
                // and setCacheKey receive.
                final String cacheKey = isReady ? ProfileService.getResultsToHtmlKey(webAccountId, orderCode, lastName, firstName, middleName) : null;
                final JsResult accessToken = AuthService.getAuthorizationToken(webAccountId, false, cacheKey);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                // Parameters go out as firstName then lastName, a different order from the key
                // text, which does not affect the key.
                return new HelixRequest(NAME + "GetResultsToHtml")
                        .setCachePeriod(false)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "orderCode", orderCode,
                                "firstName", firstName,
                                "lastName", lastName,
                                "middleName", middleName)
                        .call();
            }
        }).call(listener);
    }

    /**
     * Token-gated update; id and mode are sent as given, and the birth date travels as three
     * separate ints.
     */
    public static void setProfileUserInfo(final int id, final String lastName, final String name,
                                          final String middleName, final int day, final int month,
                                          final int year, final String gender, final String webAccountId,
                                          final String mode, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                // One-argument token lookup with no cache key, as for the other write calls in
                // this class.
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "SetProfileUserInfo")
                        .buildParams("id", id,
                                "lastName", lastName,
                                "name", name,
                                "middleName", middleName,
                                "day", day,
                                "month", month,
                                "year", year,
                                "gender", gender,
                                "webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "mode", mode)
                        .call();
            }
        }).call(listener);
    }

    /**
     * Per-account key built the same way as the history keys, from
     * "/Profile/GetProfilePersonalDatas;" and the account id.
     */
    private static String getProfilePersonalDatasKey(String webAccountId) {
        return "c" + (NAME + "GetProfilePersonalDatas;" + webAccountId).hashCode();
    }

    /**
     * Same refresh, progress and cache-key flow as the two history readers.
     */
    public static void getProfilePersonalDatas(final String webAccountId, final boolean refresh, boolean withProgress, CallListener listener) {
        listener.setWithProgress(withProgress);
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                final String cacheKey = getProfilePersonalDatasKey(webAccountId);
                // refresh and the personal-data key go to AuthService together, as in the history
                // readers.
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId, refresh, cacheKey);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "GetProfilePersonalDatas")
                        .setCachePeriod(refresh)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(listener);
    }

    /**
     * Sends orderCode with the account id and token; no cache key is involved.
     */
    public static void addProfileOrderToHistory(final String webAccountId, final String orderCode, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "AddProfileOrderToHistory")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "orderCode", orderCode)
                        .call();
            }
        }).call(listener);
    }

    /**
     * Token-gated read with no cache key, unlike the history and personal-data readers.
     */
    public static void getProfileEmails(final String webAccountId, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "GetProfileEmails")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(listener);
    }

    /**
     * Same form as getProfileEmails against the phones endpoint.
     */
    public static void getProfilePhones(final String webAccountId, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "GetProfilePhones")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(listener);
    }

    /**
     * Key text is "/Profile/GetResultsToFile;" plus account id and order code, joined by ';'.
     */
    private static String getResultsToFileKey(String webAccountId, String orderCode) {
        return "c" + (NAME + "GetResultsToFile;" + webAccountId + ";" + orderCode).hashCode();
    }

    public static void getResultsToFile(final String webAccountId, final String orderCode, final boolean isReady, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                // As with the HTML results, a key exists only when isReady is true; otherwise null
                // goes to both AuthService and setCacheKey.
                final String cacheKey = isReady ? getResultsToFileKey(webAccountId, orderCode) : null;
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId, false, cacheKey);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "GetResultsToFile")
                        .setCachePeriod(false)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "orderCode", orderCode)
                        .call();
            }
        }).call(listener);
    }

    /**
     * Token-gated delete by int pre-order id; preOrderId is placed first in the parameters.
     */
    public static void deletePreOrderById(final int preOrderId, final String webAccountId, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "DeletePreOrderById")
                        .buildParams("preOrderId", preOrderId,
                                "webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(listener);
    }

    /**
     * Same form as deletePreOrderById, keyed by orderId against the order endpoint.
     */
    public static void deleteOrderById(final int orderId, final String webAccountId, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "DeleteOrderById")
                        .buildParams("orderId", orderId,
                                "webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(listener);
    }
}
