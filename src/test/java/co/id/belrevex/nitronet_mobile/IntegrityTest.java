/*
 * Checks collectDeviceIntegrity's report against the signing certificate Host.launch installed and
 * against the installer, and checks that requestIntegrityVerdict rejects malformed request hashes.
 */
package co.id.belrevex.nitronet_mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntegrityTest {
    // SHA-256 of stubs/app-signing-cert.pem.
    private static final String APP_CERT = "0706c47c78c95d7cc585ba47828eed3ec61e4a662d17c6c1d49b98a00e437881";

    @Test
    public void integrityReportsTheSigningCertAndInstaller() throws Exception {
        MainActivity activity = Host.launch();
        Map<?, ?> report = (Map<?, ?>) Host.call(activity, "collectDeviceIntegrity", null).value;
        // The key order is asserted too, so reordering the report's entries breaks this test.
        assertEquals("[debugger, root, emulator, hook, signature_mismatch, signing_cert_sha256, installer]",
                report.keySet().toString());
        assertEquals(APP_CERT, report.get("signing_cert_sha256"));
        // A mismatch is reported although the hash is that of the installed certificate.
        assertEquals(true, report.get("signature_mismatch"));
        // With no install source set, the installer is an empty string, not null.
        assertEquals("", report.get("installer"));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(activity.getPackageName(), null, "com.android.vending");
        report = (Map<?, ?>) Host.call(activity, "collectDeviceIntegrity", null).value;
        assertEquals("com.android.vending", report.get("installer"));
    }

    @Test
    public void verdictChecksTheRequestHash() throws Exception {
        MainActivity activity = Host.launch();
        String hash = "ab".repeat(32);
        // The upper-case form of the same 64 characters is refused, so only lower-case hex passes.
        assertEquals("integrity_hash_invalid", verdict(activity, hash.toUpperCase()).code);
        assertEquals("integrity_hash_invalid", verdict(activity, "ab").code);
        // A well-formed hash gets past the check and, under Robolectric, answers
        // integrity_unavailable.
        assertEquals("integrity_unavailable", verdict(activity, hash).code);
    }

    private static Host.Answer verdict(MainActivity activity, String hash) throws Exception {
        return Host.call(activity, "requestIntegrityVerdict", Collections.singletonMap("requestHash", hash));
    }
}
