package ru.zaldevel;

import android.app.Application;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.briletec.database.DbHelper;
import com.briletec.server.CacheManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import ru.zaldevel.model.Settings;
import ru.zaldevel.services.GcmIntentService;

/**
 * Starts the settings, database and cache before any screen, and registers for push when no id is
 * stored or the app was updated since the id was obtained.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.initInstance(this);
        DbHelper.init(this);
        CacheManager.init(this);

        final Settings settings = Settings.getInstance();
        final int appVersion = getAppVersion();
        if (TextUtils.isEmpty(settings.getGcmRegId()) || settings.getAppVersion() != appVersion) {
            // Registration blocks on the network, so it runs off the main thread. The id is sent to
            // the server by the splash and login screens once it is stored.
            new Thread(() -> {
                try {
                    String regId = GoogleCloudMessaging.getInstance(this).register(GcmIntentService.SENDER_ID);
                    settings.setGcmRegId(regId);
                    settings.setAppVersion(appVersion);
                    settings.save();
                } catch (IOException e) {
                    // Tried again at the next start.
                }
            }).start();
        }
    }

    private int getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
