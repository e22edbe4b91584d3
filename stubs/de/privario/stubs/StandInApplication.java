/*
 * The application object under Robolectric (robolectric.properties names it): the app declares
 * none, so this is android.app.Application plus the stand-ins that must be registered in each
 * test's sandbox before the app runs, today the Android Keystore.
 */
package de.privario.stubs;

import android.app.Application;

public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BoothKeyStore.install();
    }
}
