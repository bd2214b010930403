/*
 * Wraps the service card endpoints, each run inside an ActionRequest that first obtains an account
 * token through AuthService and only then sends the card request with webAccountId and that token.
 * The card and balance reads also derive a per-account cache key and pass it both to the token
 * check and to the request cache, so a non-refresh read whose key is already cached skips the
 * server token check. Add, remove and operation queries always check the token against the server.
 */
package ru.zaldevel.server;

import com.briletec.server.ActionRequest;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.CallListener;
import com.briletec.server.listeners.OnCallListener;

public class CardService {

    private static final String NAME = "/ServiceCard/";

    /**
     * Hashes the endpoint path and account id into one key; a negative hashCode such as -42 yields
     * c-42, and the same account always maps to the same key.
     */
    private static String getServiceCardKey(String webAccountId) {
        return "c" + (NAME + "GetServiceCard;" + webAccountId).hashCode();
    }

    public static void getServiceCard(final String webAccountId,
                                      final boolean refresh,
                                      final boolean withProgress,
                                      CallListener listener) {
        // Set before the request starts so the progress setting applies to this call; this is why
        // the parameter is a CallListener rather than an OnCallListener.
        listener.setWithProgress(withProgress);
        new ActionRequest(new ActionRequest.Runnable() {

            @Override
            public Object run() {
                String cacheKey = getServiceCardKey(webAccountId);
                // With refresh false and the key already cached, this returns success without
                // asking the server.
                JsResult result = AuthService.getAuthorizationToken(webAccountId, refresh, cacheKey);
                if (!result.isSuccess()) {
                    return result;
                }
                return new HelixRequest(NAME + "GetServiceCard")
                        .setCachePeriod(refresh)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId, "token", result.getData(String.class))
                        .call();
            }
        }).call(listener);
    }

    private static String getBalanceKey(String webAccountId) {
        // Uses the GetBallance path, so balance and card entries for one account get different key
        // inputs.
        return "c" + (NAME + "GetBallance;" + webAccountId).hashCode();
    }

    public static void getBalance(final String webAccountId,
                                  final boolean refresh,
                                  final boolean withProgress,
                                  CallListener listener) {
        listener.setWithProgress(withProgress);
        new ActionRequest(new ActionRequest.Runnable() {

            @Override
            public Object run() {
                String cacheKey = getBalanceKey(webAccountId);
                JsResult result = AuthService.getAuthorizationToken(webAccountId, refresh, cacheKey);
                if (!result.isSuccess()) {
                    return result;
                }
                return new HelixRequest(NAME + "GetBallance")
                        .setCachePeriod(refresh)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId, "token", result.getData(String.class))
                        .call();
            }
        }).call(listener);
    }

    public static void addServiceCard(final String webAccountId,
                                      final String cardCode,
                                      String orderCode,
                                      OnCallListener listener) {

        new ActionRequest(new ActionRequest.Runnable() {

            @Override
            public Object run() {
                // Unlike the card and balance reads, this always revalidates the token because the
                // one-argument overload forces refresh.
                JsResult result = AuthService.getAuthorizationToken(webAccountId);
                if (!result.isSuccess()) {
                    return result;
                }
                return new HelixRequest(NAME + "AddServiceCard")
                        .buildParams("webAccountId", webAccountId,
                                "token", result.getData(String.class),
                                "cardCode", cardCode,
                                "orderCode", orderCode)
                        .call();
            }
        }).call(listener);
    }

    public static void removeServiceCard(final String webAccountId,
                                         final String cardCode,
                                         OnCallListener listener) {

        new ActionRequest(new ActionRequest.Runnable() {

            @Override
            public Object run() {
                JsResult result = AuthService.getAuthorizationToken(webAccountId);
                if (!result.isSuccess()) {
                    return result;
                }
                return new HelixRequest(NAME + "RemoveServiceCard")
                        .buildParams("webAccountId", webAccountId,
                                "token", result.getData(String.class),
                                "cardCode", cardCode)
                        .call();
            }
        }).call(listener);
    }

    /**
     * Paging comes from offset and limit and the date range from dateStart and dateEnd, all passed
     * through as given together with the card code.
     */
    public static void getOperationByCard(String codeCard, String dateStart, String dateEnd, int offset, int limit, final String webAccountId, OnCallListener listener) {
        new ActionRequest(new ActionRequest.Runnable() {

            @Override
            public Object run() {
                JsResult result = AuthService.getAuthorizationToken(webAccountId);
                if (!result.isSuccess()) {
                    return result;
                }
        return new HelixRequest(NAME + "GetOperationByCard")
                .buildParams("codeCard", codeCard,
                        "dateStart", dateStart,
                        "dateEnd", dateEnd,
                        "offset", offset,
                        "limit", limit,
                        "webAccountId", webAccountId,
                        "token",result.getData(String.class))
                .call();}
        }).call(listener);
    }

}
