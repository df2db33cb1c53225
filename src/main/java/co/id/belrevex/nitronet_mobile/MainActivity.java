/*
 * Connects a Flutter screen to native Android services over one method channel. It handles update
 * APKs, a hardware-backed device key, crash telemetry, device-integrity signals and pinned gateway
 * calls. The channel handler gets this activity and calls its public methods. Downloads and
 * gateway calls hand their MethodChannel.Result to a worker thread. APK paths are checked against
 * the cache "updates" directory before they are used. The crash list lives in one
 * SharedPreferences entry, and reads and writes to it lock on the class, which the crash handler
 * set up in onCreate also uses.
 */
package co.id.belrevex.nitronet_mobile;

import callbacks.ChannelDispatcher;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import app.network.ApkDownloadTask;
import update.CrashHandler;
import app.network.GatewayRequestTask;
import update.UnknownSourcesException;

import compat.KeyGenCompat;
import compat.WindowGuard;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.builders.ListBuilder;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.HexExtensionsKt;
import kotlin.text.HexFormat;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends FlutterActivity {
    /**
     * Set once per process inside the class-locked block in onCreate, so a recreated activity does
     * not stack a second crash handler on top of the first.
     */
    public static volatile boolean crashHandlerInstalled;
    /**
     * Channel name that the Dart side must use exactly, or its calls never reach this activity.
     */
    public final String updateChannel = "co.id.belrevex.nitronet_mobile/update";
    /**
     * Keystore alias of the device signing key. Changing it makes ensureDeviceKey create a new key
     * pair, and the public key sent elsewhere changes with it.
     */
    public final String deviceKeyAlias = "nitronet-mobile-device-v1";

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);

        MethodChannel methodChannel = new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                updateChannel
        );
        // The dispatcher gets this activity so that channel calls can reach the public methods
        // below; each call goes through this one handler.
        methodChannel.setMethodCallHandler(new ChannelDispatcher(this));
    }

    public static Map buildPackageInfoMap(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        // On P and above the long version code is used, which also holds the major version; older
        // devices only have the int field.
        long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.getLongVersionCode()
                : info.versionCode;
        // The info must have been fetched with signing data (as getApkPackageInfo does), or
        // getSigningCertSha256 throws IllegalArgumentException.
        return MapsKt.mapOf(
                new Pair<>("packageName", info.packageName),
                new Pair<>("versionName", info.versionName != null ? info.versionName : ""),
                new Pair<>("versionCode", versionCode),
                new Pair<>("signingCertSHA256", getSigningCertSha256(info))
        );
    }

    /**
     * Creates the EC P-256 signing key under deviceKeyAlias only if the alias is missing, so
     * repeated calls are cheap and never replace an existing key.
     */
    public final void ensureDeviceKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore must be loaded with a null parameter before any alias lookup.
        keyStore.load(null);
        if (!keyStore.containsAlias(deviceKeyAlias)) {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC,
                    "AndroidKeyStore"
            );
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    deviceKeyAlias,
                    KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
            )
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setUserAuthenticationRequired(false)
                    .setInvalidatedByBiometricEnrollment(false);

            // Any exception from KeyGenCompat.apply, including a null result rejected by
            // checkNotNull, is swallowed, so the builder is used whether or not that step worked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                try {
                    Intrinsics.checkNotNull(
                            KeyGenCompat.apply(builder)
                    );
                } catch (Exception exception) {
                }
            }

            // If the second generation attempt also fails, its exception goes to the caller and no
            // key is stored.
            try {
                keyPairGenerator.initialize(builder.build());
                keyPairGenerator.generateKeyPair();
            } catch (Exception exception) {
                // Retry with a plain builder when the first key generation fails.
                KeyGenParameterSpec.Builder fallbackBuilder = new KeyGenParameterSpec.Builder(
                        deviceKeyAlias,
                        KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
                )
                        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .setUserAuthenticationRequired(false)
                        .setInvalidatedByBiometricEnrollment(false);

                keyPairGenerator.initialize(fallbackBuilder.build());
                keyPairGenerator.generateKeyPair();
            }
        }
    }

    /**
     * Returns the public half of the device key as Base64 of its encoded form, with no line breaks
     * because of NO_WRAP; the key is created first if it does not exist yet.
     */
    public final String getDevicePublicKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        ensureDeviceKey();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The keystore keeps the public key inside a certificate made when the key was generated,
        // so the key is read from that certificate.
        Certificate certificate = keyStore.getCertificate(deviceKeyAlias);
        if (certificate == null) {
            throw new IllegalStateException("sertifikat device key tidak tersedia");
        }
        return android.util.Base64.encodeToString(
                certificate.getPublicKey().getEncoded(),
                android.util.Base64.NO_WRAP
        );
    }

    /**
     * Signs the UTF-8 bytes of nonce with the private device key using SHA-256 and ECDSA, and
     * returns the signature in Base64 without line breaks. A server can check it against
     * getDevicePublicKey.
     */
    public final String signWithDeviceKey(String nonce) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException {
        ensureDeviceKey();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        Key key = keyStore.getKey(deviceKeyAlias, null);
        // Also rejects a null result, so a missing or unexpected key type ends in
        // IllegalStateException rather than a failed cast.
        if (!(key instanceof PrivateKey)) {
            throw new IllegalStateException("private device key tidak tersedia");
        }
        java.security.Signature signature = java.security.Signature.getInstance("SHA256withECDSA");
        signature.initSign((PrivateKey) key);
        signature.update(nonce.getBytes(StandardCharsets.UTF_8));
        return android.util.Base64.encodeToString(
                signature.sign(),
                android.util.Base64.NO_WRAP
        );
    }

    /**
     * Checks every argument on the calling thread and throws IllegalArgumentException on bad
     * input. Only a request that passes all checks starts a thread; the download task owns result
     * and must answer it.
     */
    public final void downloadUpdate(Map args, MethodChannel.Result result) throws IOException {
        // A null args map gives a null path here, so the throw below happens before args is
        // dereferenced again.
        String path = args != null && args.get("path") instanceof String ? (String) args.get("path") : null;
        if (path == null) throw new IllegalArgumentException("path wajib");
        String downloadUrl = args.get("url") instanceof String ? (String) args.get("url") : null;
        if (downloadUrl == null) throw new IllegalArgumentException("URL wajib");
        Object sizeValue = args.get("expectedSize");
        // A missing or non-numeric size becomes 0, which the policy check below rejects.
        long expectedSize = sizeValue instanceof Number ? ((Number) sizeValue).longValue() : 0L;
        Object pinsValue = args.get("pins");
        List pinsList = pinsValue instanceof List ? (List) pinsValue : null;
        List<String> pins = new ArrayList<>();
        if (pinsList != null) {
            // Items that are not strings are dropped before the pins are counted.
            for (Object item : pinsList) {
                if (item instanceof String) pins.add((String) item);
            }
        }
        File updatesDir = new File(getCacheDir(), "updates").getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        // The separator is appended so that a sibling such as "updates2/x.apk" and the directory
        // itself both fail. Canonical paths resolve "..": cache/updates/../a.apk becomes
        // cache/a.apk and is rejected.
        if (!StringsKt.startsWith(target.getPath(), updatesDir.getPath() + File.separator, false)) {
            throw new IllegalArgumentException("lokasi APK tidak valid");
        }
        // At least two pins and a positive expected size are both required.
        if (pins.size() < 2 || expectedSize <= 0) {
            throw new IllegalArgumentException("kebijakan download tidak lengkap");
        }
        new Thread(new ApkDownloadTask(downloadUrl, expectedSize, target, this, pins, result)).start();
    }

    /**
     * Returns a fixed file path inside cache/updates after deleting any earlier file there. That
     * path passes the location check in downloadUpdate.
     */
    public final String prepareUpdateApkPath() {
        File updatesDir = new File(getCacheDir(), "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            throw new IllegalStateException("direktori update tidak dapat dibuat");
        }
        // The same file name is reused each time, so only one update APK is kept at once.
        File apkFile = new File(updatesDir, "nitronet-update.apk");
        if (apkFile.exists() && !apkFile.delete()) {
            throw new IllegalStateException("APK update lama tidak dapat dibersihkan");
        }
        return apkFile.getAbsolutePath();
    }

    /**
     * Adds one crash record to the stored list. The list is capped at 20: for example, with 25
     * stored entries the oldest 6 are dropped.
     */
    public final void savePendingCrash(String source, String errorType, String fingerprint) throws IOException, NoSuchAlgorithmException, JSONException {
        String normalizedSource = sanitizeName(source, "unknown");
        String normalizedErrorType = sanitizeName(errorType, "exception");
        // Throws NullPointerException on a null fingerprint.
        String lowerFingerprint = fingerprint.toLowerCase(Locale.ROOT);
        // Only exactly 16 lowercase hex characters are kept. Anything else is replaced by the
        // first 16 hex characters of the SHA-256 of "source:errorType", so the same pair always
        // gets the same fallback fingerprint.
        if (!Pattern.compile("^[a-f0-9]{16}$").matcher(lowerFingerprint).matches()) {
            lowerFingerprint = null;
        }
        if (lowerFingerprint == null) lowerFingerprint = sha256Hex(normalizedSource + ":" + normalizedErrorType);
        // The class lock makes this read, edit and write sequence atomic with getPendingCrashes
        // and removePendingCrash across activity instances.
        synchronized (MainActivity.class) {
            android.content.SharedPreferences prefs = getSharedPreferences("nitronet_crash_telemetry_v1", MODE_PRIVATE);
        JSONArray pending;
        try {
            // Unreadable stored JSON is treated as an empty list, so corrupt data is discarded at
            // the next write.
            pending = new JSONArray(prefs.getString("pending_crashes", "[]"));
        } catch (Exception exception) {
            pending = new JSONArray();
        }
        JSONArray next = new JSONArray();
        // Keep at most the 19 newest entries plus the new one.
        int start = Math.max(0, pending.length() - 19);
        // start is 0 when 19 or fewer entries are stored, so all of them are copied.
        int index;
        for (index = start; index < pending.length(); index++) next.put(pending.optJSONObject(index));
        JSONObject entry = new JSONObject();
        // A random id lets removePendingCrash delete this exact entry later.
        entry.put("id", UUID.randomUUID().toString());
        entry.put("source", normalizedSource);
        entry.put("error_type", normalizedErrorType);
        entry.put("fingerprint", lowerFingerprint);
        next.put(entry);
            // commit writes synchronously and returns only after the write, unlike the apply used
            // in removePendingCrash.
            prefs.edit()
                    .putString("pending_crashes", next.toString())
                    .commit();
        }
    }

    /**
     * Returns a snapshot of the stored crash records as maps. optString gives "" for any missing
     * field.
     */
    public final List<Map> getPendingCrashes() {
        synchronized (MainActivity.class) {
            android.content.SharedPreferences prefs = getSharedPreferences("nitronet_crash_telemetry_v1", MODE_PRIVATE);
        JSONArray pending;
        try {
            pending = new JSONArray(prefs.getString("pending_crashes", "[]"));
        } catch (Exception exception) {
            pending = new JSONArray();
        }
        // 10 is only the starting capacity; the list grows as needed.
        ListBuilder<Map> result = new ListBuilder<>(10);
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = pending.optJSONObject(index);
            // Entries that are not JSON objects are skipped, not reported.
            if (item == null) continue;
            result.add(MapsKt.mapOf(
                    new Pair<>("id", item.optString("id")),
                    new Pair<>("source", item.optString("source")),
                    new Pair<>("error_type", item.optString("error_type")),
                    new Pair<>("fingerprint", item.optString("fingerprint"))
            ));
        }
            // build makes the list read-only and answers a shared empty list when it is empty.
            return result.build();
        }
    }

    /**
     * Removes every entry whose id equals crashId, and also drops any entry that is not a JSON
     * object. An unknown id leaves the list unchanged.
     */
    public final void removePendingCrash(String crashId) {
        synchronized (MainActivity.class) {
            android.content.SharedPreferences prefs = getSharedPreferences("nitronet_crash_telemetry_v1", MODE_PRIVATE);
        JSONArray pending;
        try {
            pending = new JSONArray(prefs.getString("pending_crashes", "[]"));
        } catch (Exception exception) {
            pending = new JSONArray();
        }
        JSONArray filtered = new JSONArray();
        for (int index = 0; index < pending.length(); index++) {
            JSONObject item = pending.optJSONObject(index);
            if (item == null || Intrinsics.areEqual(item.optString("id"), crashId)) continue;
            filtered.put(item);
        }
            // apply saves in the background, but the in-memory preferences change at once, so a
            // read under the same lock sees the new list.
            prefs.edit()
                    .putString("pending_crashes", filtered.toString())
                    .apply();
        }
    }

    /**
     * Reads the package data of a downloaded APK, including signing data, so its certificate can
     * be compared with the installed app's.
     */
    public final PackageInfo getApkPackageInfo(String path) throws IOException {
        File apk = resolveUpdateFile(path);
        PackageInfo packageInfo = getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES
        );
        // null means the archive could not be parsed as an APK.
        if (packageInfo == null) throw new IllegalArgumentException("APK tidak valid");
        return packageInfo;
    }

    /**
     * Gathers several integrity signals into one map. Each check fails soft: an unreadable source
     * gives false or an empty string, not an exception.
     */
    public final Map collectDeviceIntegrity() throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        PackageInfo info = getPackageManager().getPackageInfo(
                getPackageName(),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? PackageManager.GET_SIGNING_CERTIFICATES
                        : PackageManager.GET_SIGNATURES
        );

        // getSigningCertSha256 returns uppercase hex, so it is lowercased here to compare with the
        // constant below.
        final String signingCert = getSigningCertSha256(info).toLowerCase(Locale.ROOT);
        // SHA-256 of the expected signing certificate.
        final String expected = "377ab2b9a72b20e43494a5cffbd3aed715edd5b2a9fa5317d10dda7725f26d91".toLowerCase(Locale.ROOT);
        String maps;
        try (InputStreamReader reader = new InputStreamReader(
                new FileInputStream(new File("/proc/self/maps")),
                Charsets.UTF_8
        )) {
            // The memory map of this process is lowercased so that the library-name checks further
            // down can match any case.
            maps = TextStreamsKt.readText(reader).toLowerCase(Locale.ROOT);
        } catch (Exception exception) {
            // If the map cannot be read it is left empty, so the text checks for hooks report
            // false.
            maps = "";
        }
        boolean hookFramework = false;
        // Two hooking-framework class names are checked. Catching Throwable treats both a missing
        // class and a failed class load as absent.
        for (String className : CollectionsKt.listOf(
            "de.robv.android.xposed.XposedBridge",
            "com.saurik.substrate.MS$2"
        )) {
            try {
                Class.forName(className);
                hookFramework = true;
                break;
            } catch (Throwable ignored) {}
        }
        // Heuristic matches on build fields; a true here only means one of the known emulator
        // patterns appeared.
        boolean emulator = Build.FINGERPRINT.startsWith("generic")
                || StringsKt.contains(Build.FINGERPRINT.toLowerCase(Locale.ROOT), "emulator", false)
                || StringsKt.contains(Build.MODEL, "google_sdk", true)
                || StringsKt.contains(Build.MODEL, "Emulator", true)
                || StringsKt.contains(Build.MANUFACTURER, "Genymotion", true)
                || StringsKt.contains(Build.PRODUCT, "sdk_gphone", true);
        // A build signed with test keys counts as rooted without checking the paths below.
        boolean root = Build.TAGS != null && StringsKt.contains(Build.TAGS, "test-keys", false);
        if (!root) {
            // The existence of any listed su or root-tool path marks the device as rooted; the
            // loop stops at the first one found.
            for (String path : CollectionsKt.listOf(
                "/system/bin/su",
                "/system/xbin/su",
                "/sbin/su",
                "/data/local/bin/su",
                "/data/adb/magisk",
                "/sbin/.magisk"
            )) {
                if (new File(path).exists()) {
                    root = true;
                    break;
                }
            }
        }
        // True both when a debugger is attached and while the app waits for one to attach.
        boolean debugger = Debug.isDebuggerConnected() || Debug.waitingForDebugger();
        // Set when the installed certificate hash differs from the constant.
        boolean mismatch = !expected.isEmpty() && !signingCert.equals(expected);
        String installer = "";
        try {
            // R and above use the install-source API; older versions use the older installer
            // lookup. A null name or any exception leaves the installer empty.
            String installingPackage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? getPackageManager()
                    .getInstallSourceInfo(getPackageName())
                    .getInstallingPackageName()
                : getPackageManager().getInstallerPackageName(getPackageName());
            if (installingPackage != null) {
                installer = installingPackage;
            }
        } catch (Exception exception) {
            installer = "";
        }
        // The map keys are the names the Dart side reads; hook is true for a found class or for
        // any of three library names in the memory map.
        return MapsKt.mapOf(
                new Pair<>("debugger", debugger),
                new Pair<>("root", root),
                new Pair<>("emulator", emulator),
                new Pair<>(
                        "hook",
                        hookFramework || StringsKt.contains(maps, "frida", false) || StringsKt.contains(maps, "xposed", false) || StringsKt.contains(maps, "substrate", false)
                ),
                new Pair<>("signature_mismatch", mismatch),
                new Pair<>("signing_cert_sha256", signingCert),
                new Pair<>("installer", installer)
        );
    }


    /**
     * Rejects anything but 64 lowercase hex characters (for example, an uppercase hash fails). A
     * valid hash still gets an integrity_unavailable error whose details are the string
     * "IllegalStateException", so success is never sent.
     */
    public static void requestIntegrityVerdict(String requestHash, MethodChannel.Result result) {
        if (!Pattern.compile("^[a-f0-9]{64}$").matcher(requestHash).matches()) {
            result.error("integrity_hash_invalid", "requestHash harus SHA-256 hex", null);
            return;
        }
        result.error(
            "integrity_unavailable",
            "Play Integrity belum siap",
            new IllegalStateException("Play Integrity belum dikonfigurasi").getClass().getSimpleName()
        );
    }

    /**
     * Checks the gateway URL and pins before starting GatewayRequestTask on a new thread, which
     * gets the full args map and must answer result.
     */
    public final void performGatewayRequest(Map args, MethodChannel.Result result) {
        String url = args != null && args.get("url") instanceof String ? (String) args.get("url") : null;
        if (url == null) throw new IllegalArgumentException("URL gateway wajib");
        // The method defaults to GET and is uppercased, so "post" is sent as POST.
        String method = (args.get("method") instanceof String
            ? (String) args.get("method")
            : "GET").toUpperCase(Locale.ROOT);
        List pinsList = args.get("pins") instanceof List ? (List) args.get("pins") : null;
        List<String> pins = new ArrayList<>();
        if (pinsList != null) for (Object item : pinsList) {
            if (item instanceof String) pins.add((String) item);
        }
        // Each pin must start with "sha256/", and at least two are needed. For example,
        // ["sha256/A", 5, "sha256/B"] passes because the number is dropped first.
        boolean validPins = pins.size() >= 2;
        if (validPins) for (String pin : pins) {
            if (!StringsKt.startsWith(pin, "sha256/", false)) {
                validPins = false;
                break;
            }
        }
        if (!validPins) {
            throw new IllegalArgumentException("profil gateway wajib memiliki pin aktif dan cadangan");
        }
        new Thread(new GatewayRequestTask(url, method, args, this, pins, result)).start();
    }

    /**
     * Starts the system installer for an APK that resolveUpdateFile accepts, so the file must
     * exist inside cache/updates.
     */
    public final void installApk(String path) throws UnknownSourcesException, IOException {
        File apk = resolveUpdateFile(path);
        // From O on, without permission to install packages, the settings screen for this package
        // is opened and UnknownSourcesException is thrown. The caller must try again after the
        // user allows installs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getPackageManager().canRequestPackageInstalls()) {
            startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
            throw new UnknownSourcesException();
        }
        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Like the path check in downloadUpdate, but it also requires an existing regular file, so a
     * directory or a file not yet downloaded is rejected.
     */
    public final File resolveUpdateFile(String path) throws IOException {
        File updatesDir = new File(getCacheDir(), "updates").getCanonicalFile();
        File apk = new File(path).getCanonicalFile();

        if (!StringsKt.startsWith(
            apk.getPath(),
            updatesDir.getPath() + File.separator,
            false
        ) || !apk.isFile()) {
            throw new IllegalArgumentException("lokasi APK tidak valid");
        }

        return apk;
    }

    /**
     * value must be non-null. Example: "  Net-Error!! " becomes "__net_error___" after mapping
     * each non-alphanumeric character to "_", then "net_error" after the underscores are stripped.
     */
    public static String sanitizeName(String value, String fallback) {
        String accepted = value
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9_]", "_");
        // Strip leading and trailing underscores.
        int start = 0;
        int end = accepted.length();
        while (start < end && accepted.charAt(start) == '_') start++;
        while (end > start && accepted.charAt(end - 1) == '_') end--;
        // Trimming happens before the cut to 20 characters, so a long name can still end in an
        // underscore.
        accepted = StringsKt.take(accepted.substring(start, end), 20);
        // An empty result, such as from "!!!" or "", gives the fallback value instead.
        return StringsKt.isBlank(accepted) ? fallback : accepted;
    }

    /**
     * Returns the SHA-256 of the first signing certificate as 64 uppercase hex characters, and
     * throws IllegalArgumentException if no certificate is present.
     */
    public static String getSigningCertSha256(PackageInfo info) throws IOException, NoSuchAlgorithmException {
        Signature signature;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = info.signingInfo;
            if (signingInfo == null) throw new IllegalArgumentException("signature APK kosong");
            // With several signers the APK content signers are used; otherwise the signing
            // certificate history is used. Either way only entry 0 is hashed.
            Signature[] signatures = signingInfo.hasMultipleSigners()
                    ? signingInfo.getApkContentsSigners()
                    : signingInfo.getSigningCertificateHistory();
            Intrinsics.checkNotNull(signatures);
            signature = signatures.length == 0 ? null : signatures[0];
        } else {
            // Before P the signatures field is only filled when GET_SIGNATURES was requested.
            Signature[] signatures = info.signatures;
            signature = signatures == null || signatures.length == 0 ? null : signatures[0];
        }
        if (signature == null) throw new IllegalArgumentException("signature APK kosong");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(signature.toByteArray());
        return HexExtensionsKt.toHexString(hash, HexFormat.Companion.getUpperCase());
    }

    public static String sha256Hex(String value) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] hash = digest.digest(value.getBytes(StandardCharsets.UTF_8));
        // Keeps the first 16 lowercase hex characters, which is the form the fingerprint check in
        // savePendingCrash accepts.
        return StringsKt.take(HexExtensionsKt.toHexString(hash, HexFormat.Companion.getDefault()), 16);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and display on non-secure screens.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
        );
        // Touches are dropped while another visible window covers this one.
        getWindow().getDecorView().setFilterTouchesWhenObscured(true);
        // The static flag installs the handler once per process, even when the activity is
        // recreated. The previous handler is passed on to the new one, and the handler saves
        // through the newest activity, so a recreated one does not keep the old one alive.
        synchronized (MainActivity.class) {
            // The handler always points at the newest activity, even when the handler was
            // installed by an earlier one.
            CrashHandler.activity = this;
            if (!crashHandlerInstalled) {
                // The earlier default handler is kept so the new one can pass crashes on to it.
                Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(previous));
                crashHandlerInstalled = true;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // Runs only on S and above, and a SecurityException is ignored so that start-up
                // goes on.
                WindowGuard.secureWindow(getWindow());
            } catch (SecurityException exception) {
            }
        }
    }
}
