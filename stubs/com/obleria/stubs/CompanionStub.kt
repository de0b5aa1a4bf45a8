/*
 * Stand-in for the TV companion app's local service (the separate app on the TV that the phone
 * reaches over Wi-Fi). It serves HTTPS on 127.0.0.1 only, with its own self-signed certificate, and
 * answers from its own state: the pairing code it shows for a started secure session, the session
 * token it grants and ends (opening an app or a settings page ends it), its app list, the settings
 * pages it can open, overlay permission, the active video preset with its ten-minute limit, and a
 * report of its audio routes and calibration profiles. Every command it is given goes to [log].
 */
package com.obleria.stubs

import com.obleria.model.VideoPreset
import com.obleria.phone.CompanionClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject

class CompanionStub(port: Int = CompanionClient.PORT) : AutoCloseable {
    /** Every command given, e.g. "LAUNCH_APP com.example.tv", "WIFI_SETTINGS", "VIDEO_ROSE". */
    val log = CopyOnWriteArrayList<String>()
    val apps = mutableListOf("Live TV" to "com.example.tv.live", "Photos" to "com.example.tv.photos")
    /** The settings pages this TV can open, by command. */
    val settingsPages = mutableSetOf(
        "SETTINGS", "WIFI_SETTINGS", "BLUETOOTH_SETTINGS", "DISPLAY_SETTINGS", "SOUND_SETTINGS", "APPS_SETTINGS",
    )
    val routes = mutableListOf("TV speakers", "HDMI eARC")
    val profiles = mutableListOf(JSONObject().put("name", "Soundbar").put("route", "HDMI eARC").put("delayMs", 40))
    @Volatile var overlayPermission = true

    /** The pairing code the TV shows while a secure session waits to be paired; null otherwise. */
    @Volatile var shownCode: String? = null
        private set
    private var token: String? = null
    private var preset = VideoPreset.OFF
    private var selected = VideoPreset.OFF
    private var presetSince = 0L
    private var clockOffset = 0L
    private val random = SecureRandom()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Name("CN=ObleRia TV companion stand-in")
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            name, BigInteger.valueOf(now), Date(now - 60_000), Date(now + 86_400_000L), name, keys.public,
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        val password = CharArray(0)
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null)
            setKeyEntry("tv", keys.private, password, arrayOf(JcaX509CertificateConverter().getCertificate(holder)))
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/") { exchange ->
            try { answer(exchange) } finally { exchange.close() }
        }
        server.start()
        startSecureSession()
    }

    /** What the user does in the companion on the TV: ends any session and shows a new code. */
    @Synchronized fun startSecureSession(): String {
        token = null
        return String.format("%06d", random.nextInt(1_000_000)).also {
            shownCode = it
            println("TV companion stand-in shows pairing code $it")
        }
    }

    /** Moves the companion's clock on, e.g. past the ten-minute tint limit. */
    @Synchronized fun advanceClock(ms: Long) { clockOffset += ms }

    private var closed = false

    override fun close() {
        if (!closed) server.stop(0)
        closed = true
    }

    private fun now() = System.currentTimeMillis() + clockOffset

    @Synchronized private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val request = if (body.isBlank()) JSONObject() else JSONObject(body)
        val path = exchange.requestURI.path
        if (path == "/v1/pair") return pair(exchange, request.optString("code"))
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || bearer != token) {
            return reply(exchange, 401, "This secure session has ended. Start a new secure session in the TV companion, then pair it again in Devices.")
        }
        expirePreset()
        when (path) {
            "/v1/info" -> reply(exchange, 200, info())
            "/v1/apps" -> reply(exchange, 200, JSONObject().put("apps", JSONArray(apps.map { (label, pkg) ->
                JSONObject().put("name", label).put("packageName", pkg)
            })))
            "/v1/report" -> reply(exchange, 200, JSONObject().put("source", "TV companion stand-in")
                .put("generatedAt", now()).put("routes", JSONArray(routes)).put("profiles", JSONArray(profiles))
                .put("video", info().getJSONObject("video")))
            "/v1/command" -> command(exchange, request)
            else -> reply(exchange, 404, "The TV companion has no $path.")
        }
    }

    private fun pair(exchange: HttpExchange, code: String) {
        val shown = shownCode ?: return reply(exchange, 409, "No secure session is waiting. Start one in the TV companion first.")
        if (code != shown) return reply(exchange, 403, "That code does not match the one on the TV. Check the companion and try again.")
        shownCode = null
        token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        reply(exchange, 200, JSONObject().put("token", token))
    }

    private fun command(exchange: HttpExchange, request: JSONObject) {
        val command = request.optString("command")
        val packageName = request.optString("packageName")
        log += if (command == "LAUNCH_APP") "$command $packageName" else command
        val videoPreset = VideoPreset.fromCommand(command)
        when {
            command == "LAUNCH_APP" -> {
                if (apps.none { it.second == packageName }) return reply(exchange, 404, "$packageName is not installed on this TV.")
                // The launched app comes to the front, so the companion's session ends.
                token = null
            }
            command in settingsPages -> token = null
            videoPreset == null -> return reply(exchange, 400, "The TV companion does not know $command.")
            videoPreset.canOverlay && !overlayPermission ->
                return reply(exchange, 403, "Allow Display over other apps for the companion on the TV first.")
            else -> {
                selected = videoPreset
                if (!videoPreset.previewOnly) {
                    preset = videoPreset
                    presetSince = now()
                }
            }
        }
        reply(exchange, 200, JSONObject().put("accepted", command))
    }

    /** A tint stays in force for VideoPreset.TRIAL_DURATION_MS, then turns off. */
    private fun expirePreset() {
        if (preset != VideoPreset.OFF && now() - presetSince >= VideoPreset.TRIAL_DURATION_MS) preset = VideoPreset.OFF
    }

    private fun info(): JSONObject {
        val left = if (preset == VideoPreset.OFF) 0L else VideoPreset.TRIAL_DURATION_MS - (now() - presetSince)
        val settings = settingsPages.map { command ->
            JSONObject().put("command", command).put("available", true).put("direct", true)
        }
        val commands = listOf("LAUNCH_APP") + settingsPages + VideoPreset.entries.map { it.command }
        return JSONObject()
            .put("video", JSONObject().put("overlayPermission", overlayPermission).put("activePreset", preset.name)
                .put("selectedPreset", selected.name).put("remainingSeconds", (left + 999) / 1000))
            .put("settings", JSONArray(settings)).put("commands", JSONArray(commands))
    }

    private fun reply(exchange: HttpExchange, status: Int, text: String) =
        reply(exchange, status, JSONObject().put("message", text))

    private fun reply(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
