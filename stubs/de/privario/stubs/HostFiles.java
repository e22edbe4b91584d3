/*
 * A correction to the host, Robolectric, not a stand-in for a device: its libcore open() creates a
 * missing file even when asked to read only, so BitmapFactory.decodeFile of a missing logo or frame
 * left an empty file behind that the app then took for an imported one. Opening a missing file
 * without O_CREAT fails with ENOENT here, as on a device. Installed through robolectric.properties.
 */
package de.privario.stubs;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostFiles extends ShadowLinux {
    @Implementation
    @Override
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if ((flags & OsConstants.O_CREAT) == 0 && !new File(path).exists())
            throw new ErrnoException("open", OsConstants.ENOENT);
        return super.open(path, flags, mode);
    }
}
