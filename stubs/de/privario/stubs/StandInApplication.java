/*
 * The application object under Robolectric (robolectric.properties names it): the app declares
 * none, so this is android.app.Application plus what must be set up in each test's sandbox before
 * the app runs: the Android Keystore stand-in, and the installed app's stand-in signer.
 */
package de.privario.stubs;

import android.app.Application;

public class StandInApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        BoothKeyStore.install();
        BoothPackages.signInstalledApp(this);
    }
}
