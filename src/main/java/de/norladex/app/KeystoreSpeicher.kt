package de.norladex.app

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Der [SchluesselSpeicher] des Geräts: eine Ablage je [name], die einen Neustart übersteht. Die
 * Werte liegen mit AES/GCM verschlüsselt unter einem Schlüssel des Android-Keystores.
 */
class KeystoreSpeicher(context: Context, private val name: String = "timeflow24") : SchluesselSpeicher {
    private val ablage = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    private val schluessel: SecretKey by lazy {
        val keystore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keystore.getKey(name, null) as SecretKey?) ?: KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
            .apply {
                init(
                    KeyGenParameterSpec.Builder(name, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .build(),
                )
            }.generateKey()
    }

    /** Null, wenn der Eintrag fehlt oder sich nicht mehr entschlüsseln lässt. */
    override fun lies(name: String): String? {
        val roh = ablage.getString(name, null) ?: return null
        return runCatching {
            val bytes = Base64.decode(roh, Base64.NO_WRAP)
            val chiffre = Cipher.getInstance(VERFAHREN)
            chiffre.init(Cipher.DECRYPT_MODE, schluessel, GCMParameterSpec(128, bytes, 0, IV_LAENGE))
            String(chiffre.doFinal(bytes, IV_LAENGE, bytes.size - IV_LAENGE), Charsets.UTF_8)
        }.getOrNull()
    }

    override fun schreibe(name: String, wert: String?) {
        if (wert == null) {
            ablage.edit().remove(name).commit()
            return
        }
        val chiffre = Cipher.getInstance(VERFAHREN)
        chiffre.init(Cipher.ENCRYPT_MODE, schluessel)
        val bytes = chiffre.iv + chiffre.doFinal(wert.toByteArray(Charsets.UTF_8))
        ablage.edit().putString(name, Base64.encodeToString(bytes, Base64.NO_WRAP)).commit()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val VERFAHREN = "AES/GCM/NoPadding"
        const val IV_LAENGE = 12
    }
}
