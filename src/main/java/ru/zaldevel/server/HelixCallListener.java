/*
 * Extends CallListener so that server errors carrying a message are shown in an AlertFragment,
 * while connection failures, a missing status and errors without a message keep the base handling.
 * The constructors only forward to the matching CallListener ones.
 */
package ru.zaldevel.server;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.briletec.dialogs.AlertFragment;
import com.briletec.server.data.JsResult;
import com.briletec.server.listeners.CallListener;

public class HelixCallListener extends CallListener {

    public HelixCallListener() {
    }

    public HelixCallListener(boolean withProgress) {
        super(withProgress);
    }

    public HelixCallListener(FragmentActivity activity) {
        super(activity);
    }

    public HelixCallListener(FragmentActivity activity, boolean withProgress) {
        super(activity, withProgress);
    }

    public HelixCallListener(FragmentActivity activity, Integer progressResId) {
        super(activity, progressResId);
    }

    public HelixCallListener(
            FragmentActivity activity,
            boolean withProgress,
            Integer progressResId) {
        super(activity, withProgress, progressResId);
    }

    @Override
    protected void processError(JsResult result) {
        // Order matters: the status test runs first, so a ConnectionError result that has a
        // message still gets the base handling rather than the alert.
        if (result.getStatus() == null || "ConnectionError".equals(result.getStatus())) {
            super.processError(result);
        } else if (!TextUtils.isEmpty(result.getMsg())) {
            AlertFragment.create()
                    .setMessage(result.getMsg())
                    .show(getActivity());
        } else {
            super.processError(result);
        }
    }
}
