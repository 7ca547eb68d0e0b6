/*
 * Stand-in for the Android Keystore, which is device hardware: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an EC KeyPairGenerator that takes a
 * KeyGenParameterSpec. Certificates are built with BouncyCastle: a self-signed one, or, when an
 * attestation challenge is given and [attestation] is on, a two-certificate chain whose second
 * certificate plays the attestation root (no Google root: off, the generator refuses attestation
 * like a device without it). StrongBox is never available. install() adds the provider once.
 */
package com.ixrovik.m500

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.ProviderException
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "Android Keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        private val entries = ConcurrentHashMap<String, KeyStore.PrivateKeyEntry>()
        private val bc = BouncyCastleProvider()
        @Volatile var attestation = false

        fun install() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreStandIn())
        }

        private fun ecPair(spec: AlgorithmParameterSpec?): KeyPair = KeyPairGenerator.getInstance("EC", bc)
            .apply { initialize(spec ?: ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        private fun certificate(subject: String, key: PublicKey, issuer: String, signer: PrivateKey): X509Certificate {
            val now = System.currentTimeMillis()
            val holder = JcaX509v3CertificateBuilder(X500Name("CN=$issuer"), BigInteger.valueOf(now),
                Date(now - 86_400_000L), Date(now + 3_650L * 86_400_000L), X500Name("CN=$subject"), key)
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(signer))
            return JcaX509CertificateConverter().getCertificate(holder)
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = entries[alias]?.certificateChain
        override fun engineGetCertificate(alias: String): Certificate? = entries[alias]?.certificate
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.privateKey
        override fun engineAliases() = Collections.enumeration(entries.keys)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        /**
         * Creation dates are not kept: this stub gives null, while the Android Keystore reports
         * when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.certificate == cert }?.key
        /**
         * Importing a key throws here, while the Android Keystore can import keys.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the generator")
        /**
         * Certificate entries are refused here and no alias is ever one, while the Android
         * Keystore can store trusted certificates.
         */
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("no certificate entries")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("the keystore is not exported")
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("a KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("not a KeyGenParameterSpec")
        }

        override fun generateKeyPair(): KeyPair {
            val s = checkNotNull(spec) { "not initialized" }
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException("no StrongBox in the stand-in")
            if (s.attestationChallenge != null && !attestation) throw ProviderException("no key attestation in the stand-in")
            // The private key made here is an ordinary BouncyCastle key with readable key
            // material, unlike Android Keystore keys, whose material stays inside the keystore.
            val pair = ecPair(s.algorithmParameterSpec)
            val alias = s.keystoreAlias
            val chain: Array<Certificate> = if (s.attestationChallenge != null) {
                val root = ecPair(null)
                arrayOf(certificate(alias, pair.public, "stand-in attestation root", root.private),
                    certificate("stand-in attestation root", root.public, "stand-in attestation root", root.private))
            } else {
                arrayOf(certificate(alias, pair.public, alias, pair.private))
            }
            entries[alias] = KeyStore.PrivateKeyEntry(pair.private, chain)
            return pair
        }
    }
}
