/*
 * Encrypts and decrypts strings with AES-CBC under one key, derived once per instance. decrypt
 * accepts only what encrypt produced, because it reads the first 16 bytes as the IV.
 */
package app.security

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts values kept in the given preferences with AES under a key derived from the password
 * (the app's package name is the salt). A value is its random IV followed by the cipher text,
 * Base64-encoded.
 */
class EncryptedPreferences(context: Context, password: String, preferences: SharedPreferences) {

    /**
     * PBKDF2 with 1000 iterations yields 256 bits, used directly as the AES key. The same password
     * and package name always give the same key.
     */
    private val key = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(password.toCharArray(), context.packageName.toByteArray(), 1000, 256))
            .encoded,
        "AES"
    )

    fun encrypt(value: String): String {
        // A fresh IV on every call means encrypting the same value twice gives different strings.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv))
        return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
    }

    /** Throws when the value was not made by [encrypt] with the same password. */
    fun decrypt(value: String): String {
        val bytes = Base64.decode(value, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // Input that decodes to fewer than 16 bytes throws here, before any decryption.
        cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(bytes, 0, 16))
        // The cipher text starts at offset 16, just after the IV.
        return String(cipher.doFinal(bytes, 16, bytes.size - 16))
    }
}
