/*
 * The phone's client for the TV companion's secure Wi-Fi session. The user starts a secure session
 * in the companion on the TV, which shows a pairing code; pair sends that code over TLS to the
 * companion's port and gets a session token back, and every later request carries the token.
 * Opening TV settings or launching an app ends the session on the TV; its refusal (401, with the
 * companion's own text) then clears what this client holds.
 */
package com.obleria.phone

import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CompanionClient {
    private class Session(val host: String, val pin: ByteArray, val token: String)

    @Volatile private var session: Session? = null

    /** What the companion reports in /v1/info (video, settings, commands); null without a session. */
    val info = MutableStateFlow<JSONObject?>(null)
    private val video = MutableStateFlow(VideoUiState())
    internal val videoState: StateFlow<VideoUiState> = video
    /** The TV's report (routes and calibration profiles) as the companion sent it. */
    val report = MutableStateFlow<String?>(null)

    /** Sends the code the TV companion shows, keeps the session it grants, then reads its info. */
    suspend fun pair(host: String, code: String): Result<Unit> {
        val seen = arrayOfNulls<ByteArray>(1)
        return exchange(host.trim(), null, "/v1/pair", JSONObject().put("code", code.trim()), seen)
            .mapCatching { body ->
                // The certificate seen while the code was accepted is pinned for the whole session:
                // a TV companion has no certificate a phone could check otherwise.
                session = Session(host.trim(), seen[0]!!, JSONObject(body).getString("token"))
            }
            .mapCatching { refresh().getOrThrow() }
    }

    /** Reads the companion's info again and shows it as the video and shortcut state. */
    suspend fun refresh(): Result<Unit> {
        video.value = video.value.copy(loading = true)
        return request("/v1/info").mapCatching { body ->
            val reported = JSONObject(body)
            video.value = VideoUiState.fromInfo(reported)
            info.value = reported
        }.onFailure { video.value = video.value.copy(loading = false, message = it.message) }
    }

    /** Marks the session as ended by the TV (an app or settings page opened). */
    fun ended(text: String) {
        info.value = null
        report.value = null
        video.value = VideoUiState(message = text)
    }

    /** GET [path], or POST [body] as JSON; the body of a 2xx reply, else the companion's own text. */
    suspend fun request(path: String, body: JSONObject? = null): Result<String> {
        val current = session ?: return Result.failure(IllegalStateException(NO_SESSION))
        return exchange(current.host, current, path, body, null).onFailure {
            if (it is SessionEnded) {
                session = null
                ended(it.message!!)
            }
        }
    }

    private class SessionEnded(text: String) : IllegalStateException(text)

    private suspend fun exchange(
        host: String,
        current: Session?,
        path: String,
        body: JSONObject?,
        seen: Array<ByteArray?>?,
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val trust = object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                    throw UnsupportedOperationException()

                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                    val leaf = chain.firstOrNull() ?: throw CertificateException("No certificate.")
                    val digest = MessageDigest.getInstance("SHA-256").digest(leaf.encoded)
                    seen?.set(0, digest)
                    if (current != null && !MessageDigest.isEqual(current.pin, digest)) {
                        throw CertificateException("Companion certificate changed.")
                    }
                }
            }
            val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf<TrustManager>(trust), null) }
            val connection = URL("https://$host:$PORT$path").openConnection(Proxy.NO_PROXY) as HttpsURLConnection
            try {
                connection.sslSocketFactory = context.socketFactory
                // The pin above replaces the name check: the TV's certificate names no address.
                connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
                connection.connectTimeout = 5_000
                connection.readTimeout = 15_000
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                current?.let { connection.setRequestProperty("Authorization", "Bearer ${it.token}") }
                connection.setRequestProperty("Accept", "application/json")
                body?.let {
                    val bytes = it.toString().toByteArray(Charsets.UTF_8)
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { stream -> stream.write(bytes) }
                }
                val status = connection.responseCode
                val text = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                if (status !in 200..299) {
                    val own = runCatching { JSONObject(text).getString("message") }.getOrNull()
                        ?: "The TV companion refused the request ($status)."
                    throw if (status == 401 && current != null) SessionEnded(own) else IllegalStateException(own)
                }
                text
            } catch (error: SSLHandshakeException) {
                throw IllegalStateException("The TV companion's certificate could not be verified. Start and pair a new secure session.", error)
            } catch (error: IOException) {
                throw IllegalStateException("The TV companion did not respond. Open it on the TV and check the address.", error)
            } finally {
                connection.disconnect()
            }
        }
    }

    companion object {
        /** The port the TV companion's local service listens on. */
        const val PORT = 8448
        const val NO_SESSION = "Start the companion's secure session on the TV, then pair it in Devices."
    }
}
