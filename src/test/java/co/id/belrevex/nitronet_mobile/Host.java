package co.id.belrevex.nitronet_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Security;
import java.security.cert.CertificateFactory;

import keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Plays the host and the Dart side for the start and the tests. */
final class Host {
    /** Launches MainActivity the way Android does for an installed app. */
    static MainActivity launch() throws Exception {
        // Android installs its AndroidKeyStore provider before an app starts; this sandbox's
        // stand-in replaces one an earlier sandbox left.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        Application app = RuntimeEnvironment.getApplication();
        // Android grants declared install-time permissions; Robolectric grants none.
        shadowOf(app).grantPermissions(
                Manifest.permission.INTERNET,
                Manifest.permission.REQUEST_INSTALL_PACKAGES,
                Manifest.permission.HIDE_OVERLAY_WINDOWS);
        // An installed app is signed: the stand-in certificate in stubs/ signs this one.
        try (InputStream in = new FileInputStream("stubs/app-signing-cert.pem")) {
            SigningInfo signingInfo = new SigningInfo();
            shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(
                    CertificateFactory.getInstance("X.509").generateCertificate(in).getEncoded())});
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signingInfo = signingInfo;
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Delivers one call on the channel MainActivity registered and waits for its answer. */
    static Answer call(MainActivity activity, String method, Object arguments) throws InterruptedException {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(activity.updateChannel, new MethodCall(method, arguments), answer);
        long deadline = System.currentTimeMillis() + 30000;
        while (!answer.done && System.currentTimeMillis() < deadline) {
            // Background tasks answer through runOnUiThread, which runs when the main looper idles.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return answer;
    }

    static final class Answer implements MethodChannel.Result {
        volatile boolean done;
        boolean notImplemented;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) return "no answer";
            if (notImplemented) return "notImplemented";
            return code != null ? "error " + code + ": " + message : "success " + value;
        }
    }
}
