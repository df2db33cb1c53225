/*
 * Runs one HTTPS request for a Flutter method call on a worker thread and replies through the
 * channel result on the UI thread. The connection is opened first and the server certificate chain
 * is checked against the pin list. Only after that check is the body sent and the response read.
 * Any exception on the way is reported as a GATEWAY_ERROR reply.
 */
package app.network

import android.util.Base64
import co.id.belrevex.nitronet_mobile.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.net.URL
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection

class GatewayRequestTask(
    private val url: String,
    private val method: String,
    private val params: Map<*, *>,
    private val activity: MainActivity,
    private val pins: List<String>,
    private val result: MethodChannel.Result
) : Runnable {
    override fun run() {
        try {
            val u = URL(url)
            if (u.protocol.lowercase() != "https") {
                throw IllegalArgumentException("gateway wajib HTTPS")
            }
            val conn = u.openConnection() as HttpsURLConnection
            conn.requestMethod = method
            conn.connectTimeout = 10000
            conn.readTimeout = 20000
            // Redirects are not followed, so a 3xx response comes back as the status code instead
            // of reaching another host.
            conn.instanceFollowRedirects = false
            (params["headers"] as? Map<*, *>)?.forEach { (k, v) ->
                conn.setRequestProperty(k.toString(), v.toString())
            }
            // If the body is missing or is not a String, it counts as no body: doOutput stays
            // false and nothing is written.
            val body = params["body"] as? String
            conn.doOutput = body != null
            conn.connect()
            val chain = conn.serverCertificates
            // Pins are "sha256/" + base64 of the SHA-256 digest of a certificate's public key
            val pinned = chain.map { cert ->
                val hash = Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded),
                    Base64.NO_WRAP
                )
                "sha256/$hash"
            }.any { pins.contains(it) }
            // One matching certificate anywhere in the chain is enough, and an empty pin list
            // always fails.
            if (!pinned) {
                conn.disconnect()
                throw SecurityException("certificate pin gateway tidak cocok")
            }
            if (body != null) {
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Codes of 400 and above are read from errorStream, which can be null and then gives
            // an empty body. Every response is still returned as a success with its statusCode, so
            // callers must check the code themselves.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()
            activity.runOnUiThread {
                result.success(mapOf("statusCode" to code, "body" to text))
            }
        } catch (e: Exception) {
            activity.runOnUiThread { result.error("GATEWAY_ERROR", e.message, null) }
        }
    }
}
