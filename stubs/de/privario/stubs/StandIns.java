/*
 * Part of the stand-ins in stubs/: Robolectric finds this through the service file in
 * src/test/resources/META-INF/services and calls it after every test, so that no state of a
 * stand-in outlives its test, nor FileProvider's cache of the last test's folders (each test has
 * its own). The shadows themselves are listed in robolectric.properties.
 */
package de.privario.stubs;

import androidx.core.content.FileProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

public final class StandIns implements ShadowProvider {
    @Override
    public void reset(ClassTracker tracker) {
        BoothCamera.Manager.reset();
        BoothNsd.closeAll();
        Map<?, ?> fileProviderRoots = ReflectionHelpers.getStaticField(FileProvider.class, "sCache");
        synchronized (fileProviderRoots) {
            fileProviderRoots.clear();
        }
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
