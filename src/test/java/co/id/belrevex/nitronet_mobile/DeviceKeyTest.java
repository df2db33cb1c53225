/*
 * Checks the device key through the channel: getDevicePublicKey answers the same Base64 X.509 EC
 * public key on repeated calls, signWithDeviceKey answers a Base64 SHA256withECDSA signature over
 * the UTF-8 nonce that this key verifies, and a missing nonce answers NATIVE_ERROR.
 */
package co.id.belrevex.nitronet_mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyTest {
    @After
    public void removeKeyStore() {
        // Security providers are JVM-wide, so the one Host.launch added is removed and the next
        // test's launch adds a new provider instance.
        java.security.Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void publicKeyIsCreatedOnce() throws Exception {
        MainActivity activity = Host.launch();
        Object first = Host.call(activity, "getDevicePublicKey", null).value;
        assertNotNull(first);
        // Equal answers show the key pair is made once and then reused.
        assertEquals(first, Host.call(activity, "getDevicePublicKey", null).value);
    }

    @Test
    public void signatureVerifiesAgainstThePublicKey() throws Exception {
        MainActivity activity = Host.launch();
        String signature = (String) Host.call(activity, "signWithDeviceKey", Collections.singletonMap("nonce", "abc")).value;
        String publicKey = (String) Host.call(activity, "getDevicePublicKey", null).value;
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(
                new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        verifier.update("abc".getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.getDecoder().decode(signature)));
    }

    @Test
    public void signWithoutNonceAnswersAnError() throws Exception {
        // Null arguments make call.argument("nonce") null.
        assertEquals("NATIVE_ERROR", Host.call(Host.launch(), "signWithDeviceKey", null).code);
    }
}
