/*
 * Stand-in for the two things of Android's package manager that the update checks use and that
 * Robolectric lacks: the installed app's signer, which here is the stand-in release key that
 * build/stand-ins.sh made (StandInApplication signs the app with it at start), and
 * getPackageArchiveInfo, which reads package name, version and signer certificates from the APK
 * file itself with apk-parser (served from Maven Central). Installed through robolectric.properties.
 */
package de.privario.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;
import net.dongliu.apk.parser.bean.ApkV2Signer;
import net.dongliu.apk.parser.bean.CertificateMeta;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class BoothPackages extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try (ApkFile apk = new ApkFile(new File(path))) {
            ApkMeta meta = apk.getApkMeta();
            PackageInfo info = new PackageInfo();
            info.packageName = meta.getPackageName();
            info.versionName = meta.getVersionName();
            info.setLongVersionCode(meta.getVersionCode());
            List<Signature> signers = new ArrayList<>();
            for (ApkV2Signer signer : apk.getApkV2Singers())
                for (CertificateMeta certificate : signer.getCertificateMetas())
                    signers.add(new Signature(certificate.getData()));
            if (!signers.isEmpty()) info.signingInfo = signedBy(signers.toArray(new Signature[0]));
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Robolectric's own SigningInfo shadow keeps the signers. */
    private static SigningInfo signedBy(Signature... signers) {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(signers);
        return info;
    }

    /** The installed app counts as signed by the stand-in release key, where it was made. */
    static void signInstalledApp(Context context) {
        File certificate = new File(System.getProperty("privario.signer", "target/update/release.crt"));
        if (!certificate.isFile()) return;
        try (InputStream input = new FileInputStream(certificate)) {
            byte[] der = CertificateFactory.getInstance("X.509").generateCertificate(input).getEncoded();
            shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                    .signingInfo = signedBy(new Signature(der));
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in signer unreadable", e);
        }
    }
}
