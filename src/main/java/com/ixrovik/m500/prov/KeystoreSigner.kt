/*
 * Holds one persistent ECDSA P-256 signing key in the Android Keystore. ensureKey creates the key
 * if needed and caches the key pair, chain, security level and public-key hash in fields. sign,
 * verify and certificateChainPem each call it first, so none needs setup from the caller.
 * Generation tries progressively weaker specs. The attestation challenge is stored in private
 * shared preferences before any attempt runs.
 */
package com.ixrovik.m500.prov

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import android.util.Log

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.ProviderException
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec

/**
 * ECDSA P-256 provenance signing with a persistent key in the device Keystore (AndroidKeyStore provider).
 *
 * On first creation the key is generated with an attestation challenge, StrongBox-backed when available, else
 * without StrongBox, and finally without attestation. When the Keystore returns a certificate chain longer than
 * one certificate, the key counts as [attested] and the chain can be exported as PEM.
 *
 * sign()/verify() are SHA256withECDSA over the given bytes.
 */
class KeystoreSigner(context: Context) {

    companion object {
        /**
         * The alias is fixed, so the key generated once is reused by every later ensureKey call.
         */
        private const val ALIAS = "m500-provenance-v1"
        private const val PREFS = "m500_provenance"
        /**
         * Preference key under which generate() stores the Base64 challenge, written before any
         * generation attempt and therefore stored even if all attempts fail.
         */
        private const val KEY_CHALLENGE = "attestationChallenge"
        private const val TAG = "M500Signer"
    }

    private val appContext = context.applicationContext

    /** Alias of the single signing key. */
    val keyAlias: String get() = ALIAS

    /** True when the key's certificate chain holds more than one certificate. */
    var attested: Boolean = false
        private set

    /** "StrongBox" | "TrustedEnvironment" | "Software", best-effort from the key's security level. */
    var securityLevel: String = "Software"
        private set

    /** SHA-256 hex of the signing public key's encoded form; "" until [ensureKey] has run. */
    var publicKeySha256: String = ""
        private set

    /**
     * ready is written last in ensureKey, so once it is true every cached field below has been
     * filled.
     */
    @Volatile
    private var ready = false
    private var privateKey: PrivateKey? = null
    private var publicKey: PublicKey? = null
    private var chain: Array<out Certificate> = emptyArray()
    private var chainPemCache: String? = null

    /**
     * Generate the key if the alias is missing, then load the key pair, certificate chain, security level and
     * public-key hash once.
     */
    @Synchronized
    fun ensureKey() {
        if (ready) return
        // AndroidKeyStore must be loaded with a null parameter before any lookup.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(ALIAS)) {
            generate()
            // Reloaded after generating so the entry lookup below sees the new key.
            ks.load(null)
        }
        val entry = ks.getEntry(ALIAS, null) as KeyStore.PrivateKeyEntry
        val key = entry.privateKey
        val c = entry.certificate
        privateKey = key
        publicKey = c.publicKey
        // When the Keystore gives no chain, only the leaf certificate is used, which makes
        // attested false.
        chain = ks.getCertificateChain(ALIAS) ?: arrayOf(c)
        // Only the chain length is checked; the certificates themselves are not validated here.
        attested = chain.size > 1
        securityLevel = detectSecurityLevel(key)
        // Hashes the public key's encoded form (the X.509 SubjectPublicKeyInfo encoding), giving a
        // stable identifier for this key.
        publicKeySha256 = PcmDigest.sha256Hex(publicKey!!.encoded)
        ready = true
    }

    /**
     * A fresh Signature per call keeps calls from sharing state; ECDSA signatures differ from call
     * to call even for the same bytes.
     */
    fun sign(bytes: ByteArray): ByteArray {
        ensureKey()
        return Signature.getInstance("SHA256withECDSA").apply {
            initSign(privateKey)
            update(bytes)
        }.sign()
    }

    /** False on any verification error. */
    fun verify(bytes: ByteArray, sig: ByteArray): Boolean {
        ensureKey()
        // runCatching turns both a mismatched signature and a malformed one that throws into
        // false.
        return runCatching {
            Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update(bytes)
            }.verify(sig)
        }.getOrDefault(false)
    }

    /** PEM-armored certificate chain in Keystore order, 64 characters per line. */
    fun certificateChainPem(): String {
        ensureKey()
        // The chain never changes after ensureKey, so the PEM is built once and then served from
        // the cache.
        chainPemCache?.let { return it }
        val sb = StringBuilder()
        for (c in chain) {
            sb.append("-----BEGIN CERTIFICATE-----\n")
            // Encoded without wrapping and then split by hand. Example: a 1000-byte certificate
            // gives 1336 Base64 characters, written as 20 lines of 64 and a final line of 56.
            val b64 = Base64.encodeToString(c.encoded, Base64.NO_WRAP)
            var i = 0
            while (i < b64.length) {
                sb.append(b64, i, minOf(i + 64, b64.length)).append('\n')
                i += 64
            }
            sb.append("-----END CERTIFICATE-----\n")
        }
        return sb.toString().also { chainPemCache = it }
    }

    private fun generate() {
        // A 32-byte random challenge is drawn fresh for each key generation.
        val challenge = ByteArray(32).also { SecureRandom().nextBytes(it) }
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CHALLENGE, Base64.encodeToString(challenge, Base64.NO_WRAP)).apply()

        // Cascade: attested StrongBox -> attested without StrongBox -> unattested without StrongBox.
        if (tryGenerate(strongBox = true, challenge = challenge)) return // attested + StrongBox
        if (tryGenerate(strongBox = false, challenge = challenge)) return // attested + TEE
        if (tryGenerate(strongBox = false, challenge = challenge)) return // attested + TEE
        // With no challenge the key is generated without attestation, so its chain is expected to
        // hold one certificate and attested stays false.
        if (tryGenerate(strongBox = false, challenge = null)) return // unattested + TEE
        // error() throws IllegalStateException, which propagates out of ensureKey when every
        // attempt returned false.
        error("Keystore key generation failed for $ALIAS")
    }

    /** Build and run one key-generation spec; returns true on success, false when the provider rejects it. */
    private fun tryGenerate(strongBox: Boolean, challenge: ByteArray?): Boolean {
        try {
            val builder = KeyGenParameterSpec.Builder(
                ALIAS,
                KeyProperties.PURPOSE_SIGN,
            ).apply {
                setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                setDigests(KeyProperties.DIGEST_SHA256)
                // No user authentication is required, so signing works without a lock-screen
                // prompt.
                setUserAuthenticationRequired(false)
                if (challenge != null) setAttestationChallenge(challenge)
                if (strongBox) {
                    setIsStrongBoxBacked(true)
                }
            }
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            gen.initialize(builder.build())
            gen.generateKeyPair()
            return true
        } catch (e: StrongBoxUnavailableException) {
            Log.i(TAG, "StrongBox unavailable; falling back to TEE")
            return false
        } catch (e: ProviderException) {
            Log.w(TAG, "Key generation failed (strongBox=$strongBox, attested=${challenge != null}): ${e.message}")
            return false
        }
    }

    /**
     * Reads KeyInfo through the AndroidKeyStore KeyFactory. Any failure there yields "Software",
     * so the reported level errs toward the lowest one.
     */
    private fun detectSecurityLevel(pk: PrivateKey): String {
        return try {
            val factory = KeyFactory.getInstance(pk.algorithm, "AndroidKeyStore")
            val info = factory.getKeySpec(pk, KeyInfo::class.java)
            // securityLevel exists only from API 31 (S); older releases rely on
            // isInsideSecureHardware alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                when (info.securityLevel) {
                    KeyProperties.SECURITY_LEVEL_STRONGBOX -> "StrongBox"
                    KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TrustedEnvironment"
                    // Unknown or software levels defer to isInsideSecureHardware, so
                    // hardware-backed keys with an unspecific level still report
                    // TrustedEnvironment.
                    KeyProperties.SECURITY_LEVEL_UNKNOWN_SECURE,
                    KeyProperties.SECURITY_LEVEL_UNKNOWN,
                    KeyProperties.SECURITY_LEVEL_SOFTWARE -> if (info.isInsideSecureHardware) "TrustedEnvironment" else "Software"
                    else -> if (info.isInsideSecureHardware) "TrustedEnvironment" else "Software"
                }
            } else {
                @Suppress("DEPRECATION")
                if (info.isInsideSecureHardware) "TrustedEnvironment" else "Software"
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not read KeyInfo: ${e.message}")
            "Software"
        }
    }
}
