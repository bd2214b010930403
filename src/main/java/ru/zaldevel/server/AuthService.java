/*
 * Wraps the authorization endpoints and supplies the token check that other services run before
 * account requests. Sign-in and the password reminder go to the server through a listener, while
 * getAuthorizationToken returns its JsResult directly, and callers read that result's data as the
 * token string. The device-token methods chain both steps inside an ActionRequest: check the
 * token, stop with the failed result if it did not succeed, else send the token along with the
 * device data.
 */
package ru.zaldevel.server;

import com.briletec.server.ActionRequest;
import com.briletec.server.CacheManager;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.OnCallListener;

public class AuthService {

    private static final String NAME = "/Authorization/";

    /**
     * Sent as deviceType by both the set and clear requests, so the two always describe the same
     * kind of device.
     */
    private static final int DEVICE_TYPE = 2;

    public static void enter(String email, String passwordHash, OnCallListener listener) {
        new HelixRequest(NAME + "Enter")
                .buildParams("email", email, "passwordHash", passwordHash)
                .call(listener);
    }

    /**
     * Проверить авторизационный токен с сервера.
     * Используется в сервисах.
     */
    public static JsResult getAuthorizationToken(final String webAccountId) {
        // Passing refresh true with no cache key always reaches the server, so this overload never
        // takes the cached shortcut below.
        return getAuthorizationToken(webAccountId, true, null);
    }

    /**
     * Проверить авторизационный токен с сервера.
     * Используется в сервисах.
     */
    public static JsResult getAuthorizationToken(
            final String webAccountId, boolean refresh, String cacheKey) {

        //Если не refresh режим и есть кэш ключа, то проверять токен на сервере не нужно
        if (!refresh && CacheManager.getInstance().containsKey(cacheKey)) {
            // Both conditions are needed: a refresh always revalidates, and a key absent from the
            // cache falls through to the server.
            return JsResult.create("Success");
        }

        return new HelixRequest(NAME + "GetAuthorizationToken")
                .buildParams("webAccountId", webAccountId)
                .call();
    }

    /**
     * Напомнить пароль.
     */
    public static void forgetPass(final String email, OnCallListener listener) {
        new HelixRequest(NAME + "ForgetPass")
                .buildParams("email", email)
                .call(listener);
    }

    /**
     *  Установить устройство которое принимает пуши.
     */
    public static void setDeviceToken(
            final String webAccountId,
            final String deviceToken,
            OnCallListener listener) {

        new ActionRequest(new ActionRequest.Runnable() {

            @Override
            public Object run() {

                //Проверить на клиента токен
                JsResult result = getAuthorizationToken(webAccountId);
                // A failed check is returned as is, and SetDeviceToken is never sent without a
                // successful token.
                if (!result.isSuccess()) {
                    return result;
                }

                //Установить токен на устройство в системе
                return new HelixRequest(NAME + "SetDeviceToken")
                        .buildParams("webAccountId", webAccountId,
                                "token", result.getData(String.class),
                                "deviceToken", deviceToken,
                                "deviceType", DEVICE_TYPE)
                        .call();
            }
        }).call(listener);
    }

    /**
     *  Очистить устройство которое принимает пуши.
     */
    public static void clearDeviceToken(
            final String webAccountId,
            final String deviceToken,
            OnCallListener listener) {

        new ActionRequest(new ActionRequest.Runnable() {

            @Override
            public Object run() {

                //Проверить на клиента токен
                JsResult result = getAuthorizationToken(webAccountId);
                // Without a successful check ClearDeviceToken is not sent; the failure itself
                // becomes the result.
                if (!result.isSuccess()) {
                    return result;
                }

                //Очистить токен устройства в системе
                return new HelixRequest(NAME + "ClearDeviceToken")
                        .buildParams("webAccountId", webAccountId,
                                "token", result.getData(String.class),
                                "deviceToken", deviceToken,
                                "deviceType", DEVICE_TYPE)
                        .call();
            }
        }).call(listener);
    }
}
