/*
 * Reads a push message bundle: the notification type is parsed from a string, and the order code
 * is kept only for type 1.
 */
package ru.zaldevel.model;

import android.os.Bundle;

import com.briletec.utils.Utils;

public class GcmMessage {

    private static final String KEY_TYPE_NOTIFICATION = "typeNotification";
    private static final String KEY_ORDER_CODE = "orderCode";

    public static final int TYPE_NOTIFICATION = 1;

    private int typeNotification = 0;
    private String orderCode = null;

    public GcmMessage(Bundle bundle) {
        typeNotification = Utils.parseInt(bundle.getString(KEY_TYPE_NOTIFICATION), typeNotification);
        // Any other type leaves orderCode null, even if the bundle holds one.
        if (typeNotification == TYPE_NOTIFICATION) {
            orderCode = bundle.getString(KEY_ORDER_CODE);
        }
    }

    public int getTypeNotification() {
        return typeNotification;
    }

    public String getOrderCode() {
        return orderCode;
    }
}
