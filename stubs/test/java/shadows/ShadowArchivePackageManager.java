/*
 * Stand-in for Android's reading of an APK's signatures, which Robolectric lacks: the package
 * manager's getPackageArchiveInfo parses the APK as Robolectric does, then adds the signing
 * certificates of its v1 (JAR) signature, read with the JDK, as signingInfo and signatures.
 */
package shadows;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    private static final int SIGNING_FLAGS = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNING_FLAGS);
        if (info == null || (flags & SIGNING_FLAGS) == 0) return info;
        try (JarFile jar = new JarFile(archiveFilePath, true)) {
            JarEntry entry = jar.getJarEntry("AndroidManifest.xml");
            // A JAR entry's signers are known only once it has been read to its end.
            try (InputStream in = jar.getInputStream(entry)) {
                in.readAllBytes();
            }
            CodeSigner[] signers = entry.getCodeSigners();
            if (signers == null) return info;
            Signature[] signatures = new Signature[signers.length];
            for (int index = 0; index < signers.length; index++) {
                signatures[index] = new Signature(
                        signers[index].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            SigningInfo signingInfo = new SigningInfo();
            shadowOf(signingInfo).setSignatures(signatures);
            info.signingInfo = signingInfo;
            info.signatures = signatures;
            return info;
        } catch (Exception exception) {
            return null;
        }
    }
}
