/*
 * Tests the update APK flow on fixture APKs copied into the path that prepareUpdateApkPath
 * answers. getApkPackageInfo reads the package name, version and signing-certificate hash, and
 * refuses bad paths and unsigned files. installApk either opens the unknown-sources settings for
 * this package or starts the installer on a FileProvider URI, and a new prepare call removes the
 * earlier APK.
 */
package co.id.belrevex.nitronet_mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkTest {
    // SHA-256 of the certificate that signed src/test/data/signed.apk.
    private static final String SIGNED_CERT = "2FD417C3FD1CD41DAD630ED043712B788D2103DD564E81B7C8D7991CA9D39239";

    /**
     * Prepare first, then copy: prepareUpdateApkPath deletes an earlier file at the path, as the
     * last test shows.
     */
    private static String place(MainActivity activity, String apk) throws Exception {
        String path = (String) Host.call(activity, "prepareUpdateApkPath", null).value;
        Files.copy(Paths.get("src/test/data", apk), Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        return path;
    }

    private static Map<String, String> path(String path) {
        return Collections.singletonMap("path", path);
    }

    @Test
    public void packageInfoOfASignedApk() throws Exception {
        MainActivity activity = Host.launch();
        // versionCode arrives as a Long and the certificate hash in upper-case hex.
        assertEquals(Map.of("packageName", "co.id.belrevex.sample", "versionName", "1.7", "versionCode", 7L,
                        "signingCertSHA256", SIGNED_CERT),
                Host.call(activity, "getApkPackageInfo", path(place(activity, "signed.apk"))).value);
    }

    @Test
    public void packageInfoRefusesBadPathsAndUnsignedApks() throws Exception {
        MainActivity activity = Host.launch();
        String outside = new File(activity.getCacheDir(), "signed.apk").getPath();
        Files.copy(Paths.get("src/test/data/signed.apk"), Paths.get(outside));
        // Outside cache/updates, the same signed file is refused because of its location.
        assertEquals("lokasi APK tidak valid", Host.call(activity, "getApkPackageInfo", path(outside)).message);
        String missing = (String) Host.call(activity, "prepareUpdateApkPath", null).value;
        // A prepared path with no file there gets the same message.
        assertEquals("lokasi APK tidak valid", Host.call(activity, "getApkPackageInfo", path(missing)).message);
        // An APK with no signature gets its own message.
        assertEquals("signature APK kosong",
                Host.call(activity, "getApkPackageInfo", path(place(activity, "unsigned.apk"))).message);
    }

    @Test
    public void installWithoutGrantOpensSettings() throws Exception {
        MainActivity activity = Host.launch();
        // Without the install grant the call answers UNKNOWN_SOURCES and opens the unknown-sources
        // settings screen for this package.
        assertEquals("UNKNOWN_SOURCES", Host.call(activity, "installApk", path(place(activity, "signed.apk"))).code);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.getAction());
        assertEquals("package:co.id.belrevex.nitronet_mobile", intent.getDataString());
    }

    @Test
    public void installStartsTheInstallerWithAFileProviderUri() throws Exception {
        MainActivity activity = Host.launch();
        // Grants the install permission so installApk goes on to the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        Host.Answer answer = Host.call(activity, "installApk", path(place(activity, "signed.apk")));
        assertEquals(null, answer.code);
        assertEquals(true, answer.done);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The fileprovider authority's updates root maps to cache/updates, and the prepared file
        // is named nitronet-update.apk.
        assertEquals("content://co.id.belrevex.nitronet_mobile.fileprovider/updates/nitronet-update.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // Exactly these two flags: read access for the installer and a new task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        // Reading through the provider yields the copied bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(Files.readAllBytes(Paths.get("src/test/data/signed.apk")), in.readAllBytes());
        }
    }

    @Test
    public void prepareDeletesTheEarlierApk() throws Exception {
        MainActivity activity = Host.launch();
        String path = place(activity, "signed.apk");
        // The same path is answered again, and the earlier file at it is gone.
        assertEquals(path, Host.call(activity, "prepareUpdateApkPath", null).value);
        assertFalse(new File(path).exists());
    }
}
