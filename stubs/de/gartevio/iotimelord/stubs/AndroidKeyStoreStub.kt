// Stand-in for the device's AndroidKeyStore (README, "Stand-ins"), which Robolectric lacks and
// MasterKey/EncryptedSharedPreferences need: a JCA provider under that name with an in-memory key
// store and an AES key generator that stores each key under the alias of its KeyGenParameterSpec.
// Tink then encrypts with those keys through the JVM's normal providers.
package de.gartevio.iotimelord.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    /**
     * Keys live only in this map and vanish when the JVM ends, unlike AndroidKeyStore, which keeps
     * them across restarts.
     */
    private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

    fun install() {
        if (Security.getProvider(NAME) != null) return
        Security.addProvider(object : Provider(NAME, "1.0", "In-memory stand-in for AndroidKeyStore") {
            init {
                putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Store()
                })
                putService(object : Service(this, "KeyGenerator", "AES", Generator::class.java.name, null, null) {
                    override fun newInstance(constructorParameter: Any?): Any = Generator()
                })
            }
        })
    }

    class Generator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec needed")
        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "not initialised" }
            // The spec's purposes, block modes and padding are ignored, and the key's bytes are
            // readable, unlike AndroidKeyStore, which limits key use to the spec and never exposes
            // the key material.
            val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 256) / 8).also { random.nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[spec.keystoreAlias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call, not when the key was stored, as AndroidKeyStore does.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (alias in keys) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    private const val NAME = "AndroidKeyStore"
}
