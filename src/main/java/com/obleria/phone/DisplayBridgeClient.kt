/*
 * Fetches the TV display status from a paired PC over HTTPS, optionally sending a requested
 * virtual screen size. request pins the PC's leaf certificate to the pairing's SHA-256 pin, sends
 * the bearer token, reads a size-capped body and hands it to DisplayBridgeSnapshot.parse.
 * displayBridgeError turns whatever request throws into text for the user.
 */
package com.obleria.phone

import com.obleria.model.VirtualScreenSize
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CancellationException
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

internal class DisplayBridgeClient {
    suspend fun request(
        pairing: DisplayBridgePairing,
        size: VirtualScreenSize?
    ): DisplayBridgeSnapshot = withContext(Dispatchers.IO) {
        val trustManager = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                throw UnsupportedOperationException()

            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            // Only the leaf certificate is checked, first its validity dates and then the SHA-256
            // of its encoded form against the 32-byte pin; the rest of the chain is not inspected.
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                val leaf = chain.firstOrNull() ?: throw CertificateException("PC sent no certificate.")
                leaf.checkValidity()
                val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                if (!MessageDigest.isEqual(pairing.pin, digest)) {
                    throw CertificateException("PC certificate mismatch.")
                }
            }
        }
        val context = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustManager), null)
        }
        val url = URL("https://${pairing.address}:8449/v1/display")
        // Never inherit a system proxy for this bearer-authenticated LAN request.
        val connection = url.openConnection(Proxy.NO_PROXY) as HttpsURLConnection
        try {
            connection.sslSocketFactory = context.socketFactory
            connection.connectTimeout = 5_000
            connection.readTimeout = 32_000
            // With redirects off, a 3xx reply is not followed and ends in the non-2xx error branch
            // below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer ${pairing.token}")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Connection", "close")
            // With a null size the request stays a GET with no body; otherwise it becomes a POST
            // of {"size": value} with a fixed Content-Length.
            size?.let {
                val body = JSONObject().put("size", it.value).toString().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { stream -> stream.write(body) }
            }
            val status = connection.responseCode
            // A missing error stream becomes an empty string, so an error reply with no body still
            // reaches the status-based fallback.
            val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // The cap is 8,192 bytes, so after eight full 1,024-byte reads any further
                        // data fails here, and this IllegalStateException passes both catches
                        // unchanged.
                        check(output.size() + read <= 8_192) { "The PC response is too large." }
                        output.write(buffer, 0, read)
                    }
                    output.toString("UTF-8")
                }
                .orEmpty()
            if (status !in 200..299) {
                val message = runCatching {
                    displayBridgeMessage(JSONObject(text))
                }.getOrNull() ?: "The PC rejected the display request ($status)."
                error(message)
            }
            DisplayBridgeSnapshot.parse(text)
        } catch (error: SSLHandshakeException) {
            // This catch must stay ahead of the IOException one, because SSLHandshakeException is
            // an IOException; a pin mismatch in checkServerTrusted ends up here.
            throw IllegalStateException("The PC certificate could not be verified. Check the fingerprint.", error)
        } catch (error: IOException) {
            throw IllegalStateException("The PC display bridge did not respond. Check it and refresh the TV status.", error)
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * Returns null when message is absent, not a string, or empty after cleaning, which makes the
 * caller use its status-based text.
 */
internal fun displayBridgeMessage(response: JSONObject): String? {
    // Cap the PC's message length and drop control characters before showing it.
    val raw = (response.opt("message") as? String)?.take(240) ?: return null
    return raw.filterNot(Char::isISOControl).trim().ifEmpty { null }
}

/**
 * Rethrows cancellation so a cancelled coroutine stays cancelled; a JSONException, as from
 * DisplayBridgeSnapshot.parse, gets fixed text, and other errors show their own message.
 */
internal fun displayBridgeError(error: Throwable): String {
    if (error is CancellationException) throw error
    return if (error is JSONException) {
        "The PC did not return valid TV status."
    } else {
        error.message ?: "The PC display bridge could not verify the TV."
    }
}
