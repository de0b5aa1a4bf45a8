/*
 * Keeps a per-TV client identity: an RSA key pair with a self-signed certificate in the Android
 * Keystore, and a saved pin with name, host and port in private shared preferences. Both are keyed
 * by one id, a URL-safe Base64 of PairingCrypto.pin over the lowercased host and the port, so
 * hosts that differ only in case map to the same TV. identity creates the key on first use but
 * refuses if a pin is already saved without a key. remember stores the pin after pairing, devices
 * lists saved TVs, and forget removes both entries.
 */
package com.obleria.network

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.obleria.model.TvDevice
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Date
import java.util.Locale
import javax.security.auth.x500.X500Principal
import org.json.JSONObject

class TvCredentials(context: Context) {
    private val preferences = context.getSharedPreferences("paired_tv_identities", Context.MODE_PRIVATE)
    /**
     * Each access returns a freshly loaded keystore instance, which is why identity reads it again
     * after generating a key.
     */
    private val keyStore: KeyStore
        get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    private fun id(device: TvDevice): String {
        val fingerprint = PairingCrypto.pin("${device.host.lowercase(Locale.ROOT)}:${device.port}".toByteArray())
        return Base64.encodeToString(fingerprint, Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE)
    }

    @Synchronized
    fun identity(device: TvDevice): ClientIdentity {
        val alias = "obleria.tv.${id(device)}"
        var store = keyStore
        if (!store.containsAlias(alias)) {
            // A saved pin with no matching key cannot be reused with a newly generated key, so
            // pairing has to start over.
            check(pin(device) == null) { "This TV's private key is missing. Forget the saved TV and pair again." }
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")
            generator.initialize(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                .setCertificateSubject(X500Principal("CN=ObleRia Remote"))
                .setCertificateSerialNumber(BigInteger(128, SecureRandom()).add(BigInteger.ONE))
                .setCertificateNotBefore(Date(System.currentTimeMillis() - 24L * 60 * 60 * 1000))
                .setCertificateNotAfter(Date(System.currentTimeMillis() + 10L * 365 * 24 * 60 * 60 * 1000))
                .setUserAuthenticationRequired(false)
                .build())
            generator.generateKeyPair()
            store = keyStore
        }
        return ClientIdentity(
            alias = alias,
            privateKey = store.getKey(alias, null) as PrivateKey,
            certificate = store.getCertificate(alias) as X509Certificate,
        )
    }

    /**
     * Returns null when this TV was never remembered; otherwise decodes the "pin" field of the
     * stored JSON.
     */
    fun pin(device: TvDevice): ByteArray? =
        preferences.getString(id(device), null)?.let { Base64.decode(JSONObject(it).getString("pin"), Base64.NO_WRAP) }

    fun remember(device: TvDevice, pin: ByteArray) {
        val value = JSONObject()
            .put("name", device.name).put("host", device.host).put("port", device.port)
            .put("pin", Base64.encodeToString(pin, Base64.NO_WRAP)).toString()
        // commit writes synchronously, and a failed write throws instead of leaving the pin
        // unsaved without notice.
        check(preferences.edit().putString(id(device), value).commit()) { "Could not save the paired TV identity." }
    }

    /**
     * Stored values that are not valid JSON, or that lack name, host or port, are skipped; the
     * rest are sorted by name.
     */
    fun devices(): List<TvDevice> = preferences.all.values.mapNotNull { value ->
        runCatching { JSONObject(value as String).let { TvDevice(it.getString("name"), it.getString("host"), it.getInt("port")) } }.getOrNull()
    }.sortedBy { it.name }

    @Synchronized
    fun forget(device: TvDevice) {
        preferences.edit().remove(id(device)).commit()
        keyStore.deleteEntry("obleria.tv.${id(device)}")
    }
}
