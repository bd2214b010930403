/*
 * Names GcmIntentService, by its class name, as the service class the base receiver uses.
 */
package ru.zaldevel.services;

import com.briletec.services.GcmBaseReceiver;

public class GcmBroadcastReceiver extends GcmBaseReceiver {

    @Override
    public String getServiceClass() {
        return GcmIntentService.class.getName();
    }
}
