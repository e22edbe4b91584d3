/*
 * Part of the stand-ins in stubs/: Robolectric finds this through the service file in
 * src/test/resources/META-INF/services and calls it after every test, so that no state of a
 * stand-in outlives its test. The shadows themselves are listed in robolectric.properties.
 */
package de.privario.stubs;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public final class StandIns implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        BoothCamera.Manager.reset();
        BoothNsd.closeAll();
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return List.of();
    }
}
