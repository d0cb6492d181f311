/*
 * Keeps an access token in private shared preferences, encrypted with AES-GCM under a key held in
 * the Android Keystore. save encrypts the token and stores the ciphertext and IV as Base64, token
 * reads both back and decrypts them, and secretKey creates the key on first use. When decryption
 * fails, the stored values are wiped and an empty string is returned.
 */
package ro.zenleza.bms

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import java.security.KeyStore

class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("zyra_secure_session", Context.MODE_PRIVATE)

    fun token(): String {
        val encoded = preferences.getString("access_token", "").orEmpty()
        val iv = preferences.getString("access_token_iv", "").orEmpty()
        // save always writes both entries together, so if either is missing, no token is stored.
        if (encoded.isEmpty() || iv.isEmpty()) return ""

        return runCatching {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)),
            )
            String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrElse {
            // This clears the whole preference file, so later calls return early at the empty
            // check instead of failing again.
            clear()
            ""
        }
    }

    fun save(token: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher makes a fresh one, read back from cipher.iv and stored
        // with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey())
        preferences.edit()
            .putString("access_token", Base64.encodeToString(cipher.doFinal(token.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP))
            .putString("access_token_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    private fun secretKey(): SecretKey {
        // The keystore must be loaded before getKey can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        // A key is generated only when the alias is absent, limited to GCM without padding to
        // match TRANSFORMATION.
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    companion object {
        private const val KEY_ALIAS = "zyra_mobile_session_key"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
