// Ersatz für den Android-Keystore des Geräts: Robolectric hat keinen Anbieter "AndroidKeyStore".
// Die Tests und der Start richten diesen ein; er hält AES-Schlüssel je Alias im Speicher des
// Prozesses, erzeugt vom Anbieter der JVM. Die App nutzt ihn über die gewohnten JCA-Aufrufe.
package de.norladex.app.stubs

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

class ErsatzKeystore : Provider("AndroidKeyStore", "1.0", "Ersatz für den Android-Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Ablage::class.java.name)
        put("KeyGenerator.AES", Erzeuger::class.java.name)
    }

    /** Die Schlüssel, nach Alias; sie gelten für die Dauer des Prozesses. */
    class Ablage : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = schluessel[alias]
        override fun engineContainsAlias(alias: String) = schluessel.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(schluessel.keys)
        override fun engineSize() = schluessel.size
        override fun engineDeleteEntry(alias: String) { schluessel.remove(alias) }
        override fun engineIsKeyEntry(alias: String) = schluessel.containsKey(alias)
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Erzeugt einen AES-Schlüssel unter dem Alias aus den KeyGenParameterSpec der App. */
    class Erzeuger : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("Ein Alias ist nötig.")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("Ein Alias ist nötig.")
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { schluessel[alias] = it }
    }

    companion object {
        private val schluessel = ConcurrentHashMap<String, SecretKey>()

        /** Richtet den Ersatz ein, falls noch kein Anbieter dieses Namens da ist. */
        fun einrichten() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(ErsatzKeystore())
        }
    }
}
