/*
 * Wraps the /PreOrder/ endpoints as static calls that each end by delivering a result to the
 * caller's listener. Calls that need an account token run inside an ActionRequest. Its runnable
 * first asks AuthService for a token by webAccountId and returns that JsResult unchanged when it
 * failed. Otherwise it sends a HelixRequest carrying the token and returns that request's result.
 * Calls keyed only by preOrderId, city or item fields skip the token and hand the listener
 * straight to HelixRequest.call. Two history reads also derive a cache key that they give to both
 * AuthService and the request.
 */
package ru.zaldevel.server;

import com.briletec.server.ActionRequest;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.OnCallListener;

public class PreOrderService {

    /**
     * Path segment placed before every endpoint name in this class; the /v2 endpoints put "/v2" in
     * front of it, giving paths such as "/v2/PreOrder/GetPreOrderCustomerInfo".
     */
    private static final String NAME = "/PreOrder/";

    /**
     * Token-gated read: the token lookup and the Helix call both run inside the ActionRequest
     * runnable, and whatever run returns is what the ActionRequest reports to callListener.
     */
    public static void getPreOrderHistoryCustomerInfo(final String webAccountId, final String preOrderNumber, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                // On a failed token lookup, the failure JsResult itself becomes the run result, so
                // the listener receives it and no Helix request is sent.
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                // getData(String.class) is read only after isSuccess() held, so the "token"
                // parameter is the string the auth lookup produced; the no-argument call() result
                // is returned from run.
                return new HelixRequest(NAME + "GetPreOrderHistoryCustomerInfo")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "preOrderNumber", preOrderNumber)
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Cache key is "c" plus the 32-bit hashCode of the endpoint name and arguments joined by ';'.
     * For account "a1" and order "7" the hashed text is "/PreOrder/GetPreOrderHistoryItems;a1;7".
     * The hash can be negative, giving a key such as "c-…". Distinct inputs can share a key, and a
     * null argument is hashed as the text "null".
     */
    private static String getPreOrderHistoryItemsKey(String webAccountId, String preOrderNumber) {
        return "c" + (NAME + "GetPreOrderHistoryItems;" + webAccountId + ";" + preOrderNumber).hashCode();
    }

    public static void getPreOrderHistoryItems(final String webAccountId, final String preOrderNumber, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                // The key is computed once inside run so the identical value reaches both the
                // token lookup and the request below.
                final String cacheKey = getPreOrderHistoryItemsKey(webAccountId, preOrderNumber);
                // Unlike the one-argument overload used elsewhere, this passes false in the
                // refresh slot (ProfileService passes its refresh flag here) together with the
                // same cache key.
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId, false, cacheKey);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                // setCachePeriod(false) mirrors the false given to AuthService, and setCacheKey
                // receives the same key, so both sides name one entry.
                return new HelixRequest(NAME + "GetPreOrderHistoryItems")
                        .setCachePeriod(false)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "preOrderNumber", preOrderNumber)
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Same key scheme as the items key, with city appended, so one order looked up for two cities
     * yields two separate keys.
     */
    private static String getPreOrderHistoryPreparationsKey(String webAccountId, String preOrderNumber, String city) {
        return "c" + (NAME + "GetPreOrderHistoryPreparations;" + webAccountId + ";" + preOrderNumber + ";" + city).hashCode();
    }

    public static void getPreOrderHistoryPreparations(final String webAccountId, final String preOrderNumber, final String city, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                final String cacheKey = getPreOrderHistoryPreparationsKey(webAccountId, preOrderNumber, city);
                // Same refresh=false plus cache-key form of the token lookup as the history items
                // call.
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId, false, cacheKey);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "GetPreOrderHistoryPreparations")
                        .setCachePeriod(false)
                        .setCacheKey(cacheKey)
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "preOrderNumber", preOrderNumber, "city", city)
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Untokened call: the listener goes directly to HelixRequest.call, with no ActionRequest or
     * AuthService step.
     */
    public static void getPreOrderId(String webAccountId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderId")
                .buildParams("webAccountId", webAccountId)
                .call(callListener);
    }

    /**
     * This and the cost, services-cost and list calls below send only preOrderId and differ solely
     * in endpoint name; the int is passed to buildParams as is.
     */
    public static void getPreOrderItemsCount(int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderItemsCount")
                .buildParams("preOrderId", preOrderId)
                .call(callListener);
    }

    public static void getPreOrderItemsCost(int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderItemsCost")
                .buildParams("preOrderId", preOrderId)
                .call(callListener);
    }

    public static void getPreOrderItemServicesCost(int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderItemServicesCost")
                .buildParams("preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * Returns the item list for a pre-order id; no token or cache key is involved.
     */
    public static void getPreOrderItemsList(int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderItemsList")
                .buildParams("preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * Token-gated: sends hxid and city along with the account id and the freshly obtained token.
     */
    public static void preOrderItem(final String hxid, final String city, final String webAccountId, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                // Plain one-argument token lookup; no cache key is tied to this write-style call.
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest(NAME + "PreOrderItem")
                        .buildParams("hxid", hxid,
                                "city", city,
                                "webAccountId", webAccountId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Unlike the history items call, this one goes by city and webAccountId and sends no token.
     */
    public static void getPreOrderItems(String city, String webAccountId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderItems")
                .buildParams("city", city, "webAccountId", webAccountId)
                .call(callListener);
    }

    /**
     * Same single preOrderId form as the item count and cost calls.
     */
    public static void getPreOrderItemServicesList(int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderItemServicesList")
                .buildParams("preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * buildParams pairs each name with the value after it, so the five values are sent under the
     * names listed here, regardless of how callers named them.
     */
    public static void setNotRequiredRule(int id, int rule, String hxid, String city, int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "SetNotRequiredRule")
                .buildParams("id", id, "rule", rule, "hxid", hxid, "city", city, "preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * Sends preOrderId together with city; neither is checked here.
     */
    public static void getPreOrderMobileServiceInfo(int preOrderId, String city, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderMobileServiceInfo")
                .buildParams("preOrderId", preOrderId, "city", city)
                .call(callListener);
    }

    /**
     * Single preOrderId call with no token.
     */
    public static void getPreOrderPreparations(int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderPreparations")
                .buildParams("preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * checkOutTime is forwarded as the caller's string, with no parsing or format check on this
     * side.
     */
    public static void setPreOrderMobileService(String checkOutTime, int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "SetPreOrderMobileService")
                .buildParams("checkOutTime", checkOutTime, "preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * Lists accounts for a city and pre-order; the chosen accountName then goes to
     * setPreOrderAccount.
     */
    public static void getPreOrderAvailableAccounts(String city, int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderAvailableAccounts")
                .buildParams("city", city, "preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * accountName is sent as given together with preOrderId.
     */
    public static void setPreOrderAccount(String accountName, int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "SetPreOrderAccount")
                .buildParams("accountName", accountName, "preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * Uses the /v2 path prefix and, unlike the history variant, identifies the pre-order by its
     * int id.
     */
    public static void getPreOrderCustomerInfo(final String webAccountId, final int preOrderId, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                // Token and webAccountId go in with preOrderId exactly as in the /v2 setter below.
                return new HelixRequest("/v2" + NAME + "GetPreOrderCustomerInfo")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "preOrderId", preOrderId)
                        .call();
            }
        }).call(callListener);
    }

    /**
     * The birth date arrives as separate day, month and year ints and is sent as three parameters
     * with no range or validity check here.
     */
    public static void setPreOrderCustomer(final String webAccountId, final String lastName, final String name, final String middleName,
                                           final String cellPhone, final String address, final String email, final int day,
                                           final int month, final int year, final String gender, final String orderType,
                                           final int preOrderId, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                // Every caller field is passed through unchanged; a null string argument reaches
                // buildParams as null.
                return new HelixRequest("/v2" + NAME + "SetPreOrderCustomer")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "lastName", lastName,
                                "name", name,
                                "middleName", middleName,
                                "cellPhone", cellPhone,
                                "address", address,
                                "email", email,
                                "day", day,
                                "month", month,
                                "year", year,
                                "gender", gender,
                                "orderType", orderType,
                                "preOrderId", preOrderId)
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Token-gated and the only call in this class that picks an HTTP method explicitly.
     */
    public static void createPreOrderWithPrefix(final int preOrderId, final String webAccountId, final String city, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                // POST is set before buildParams; every other request here leaves HelixRequest's
                // default method in place.
                return new HelixRequest(NAME + "CreatePreOrderWithPrefix")
                        .setHttpMethod("POST")
                        .buildParams("webAccountId", webAccountId,
                                "city", city,
                                "preOrderId", preOrderId,
                                "token", accessToken.getData(String.class))
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Single preOrderId call; no token.
     */
    public static void getPreOrderType(int preOrderId, OnCallListener callListener) {
        new HelixRequest(NAME + "GetPreOrderType")
                .buildParams("preOrderId", preOrderId)
                .call(callListener);
    }

    /**
     * /v2 removal keyed by preOrderId, the row id and hxid, after the same token check as the
     * other /v2 calls.
     */
    public static void removePreOrderItem(final String webAccountId, final int preOrderId, final int id, final String hxid, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest("/v2" + NAME + "RemovePreOrderItem")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "preOrderId", preOrderId,
                                "id", id,
                                "hxid", hxid)
                        .call();
            }
        }).call(callListener);
    }

    /**
     * Same parameters and token flow as removePreOrderItem, differing only in endpoint name.
     */
    public static void removePreOrderItemService(final String webAccountId, final int preOrderId, final int id, final String hxid, OnCallListener callListener) {
        new ActionRequest(new ActionRequest.Runnable() {
            @Override
            public Object run() {
                JsResult accessToken = AuthService.getAuthorizationToken(webAccountId);
                if (!accessToken.isSuccess()) {
                    return accessToken;
                }
                return new HelixRequest("/v2" + NAME + "RemovePreOrderItemService")
                        .buildParams("webAccountId", webAccountId,
                                "token", accessToken.getData(String.class),
                                "preOrderId", preOrderId,
                                "id", id,
                                "hxid", hxid)
                        .call();
            }
        }).call(callListener);
    }
}
