/*
 * Downloads a file over HTTPS into targetFile on a worker thread and answers the Flutter call with
 * the number of bytes written. The server certificate chain must match a pin and the status must
 * be exactly 200 before any bytes are read. The body is copied in 64 KiB chunks while a running
 * total is held to expectedSize. On any failure the target file is deleted and APK_DOWNLOAD_FAILED
 * is sent on the UI thread.
 */
package app.network

import android.util.Base64
import co.id.belrevex.nitronet_mobile.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

class ApkDownloadTask(
    private val url: String,
    private val expectedSize: Long,
    private val targetFile: File,
    private val activity: MainActivity,
    private val pins: List<String>,
    private val result: MethodChannel.Result
) : Runnable {
    override fun run() {
        var conn: HttpsURLConnection? = null
        try {
            val u = URL(url)
            if (u.protocol.lowercase() != "https") {
                throw IllegalArgumentException("download wajib HTTPS")
            }
            conn = u.openConnection() as HttpsURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            // Because redirects are not followed, a 3xx response fails the 200 check below.
            conn.instanceFollowRedirects = false
            conn.connect()
            // Pins are "sha256/" + base64 of the SHA-256 digest of a certificate's public key
            val pinned = conn.serverCertificates.map { cert ->
                val hash = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded),
                    Base64.NO_WRAP
                )
                "sha256/$hash"
            }.any { pins.contains(it) }
            if (!pinned) throw SecurityException("certificate pin update tidak cocok")
            // Only 200 is accepted, so a 206 or 304 also counts as a failure.
            if (conn.responseCode != 200) throw IllegalStateException("download HTTP ${conn.responseCode}")

            var size = 0L
            conn.inputStream.use { input ->
                FileOutputStream(targetFile).use { out ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        size += read.toLong()
                        // The limit is checked before each write. For example, with expectedSize
                        // 100000, two full reads reach 131072 bytes, and the download aborts
                        // before the second chunk is written.
                        if (size > expectedSize) throw IllegalStateException("ukuran APK berlebih")
                        out.write(buffer, 0, read)
                    }
                }
            }
            conn.disconnect()
            // A stream that ends early exits the loop without an error, so this check catches
            // truncation, such as 99000 bytes read when 100000 were expected.
            if (size != expectedSize) {
                targetFile.delete()
                throw IllegalStateException("ukuran APK tidak cocok")
            }
            activity.runOnUiThread {
                result.success(mapOf("sizeBytes" to size))
            }
        } catch (e: Exception) {
            // Deleting here covers every failure, including a partly written file, so no partial
            // download is left behind.
            targetFile.delete()
            conn?.disconnect()
            activity.runOnUiThread { result.error("APK_DOWNLOAD_FAILED", e.message, null) }
        }
    }
}
