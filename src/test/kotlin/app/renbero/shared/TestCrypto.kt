/*
 * Wraps the JDK's Ed25519 signatures, SHA-256 digest and AES/GCM cipher in small functions whose
 * shapes fit the callbacks the tests pass to the library. It also provides random bytes and hex
 * text. The library carries Ed25519 public keys as raw bytes. So the key class strips the X.509
 * prefix from the JDK's encoding, and verify puts the prefix back before the JDK reads the key.
 */
package app.renbero.shared

import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random

/** The caller's part in tests: the JDK's Ed25519, SHA-256 and AES/GCM handed to the library as callbacks. */
object TestCrypto {
    /** DER prefix of an X.509 Ed25519 public key; the raw 32-byte key follows it. */
    private val ED25519_X509_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

    /**
     * Each instance generates a fresh key pair, so two instances never share a key.
     */
    class Ed25519Key {
        private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

        /** Raw 32-byte public key, the form the library's layouts carry. */
        val publicKey: ByteArray = pair.public.encoded.copyOfRange(ED25519_X509_PREFIX.size, pair.public.encoded.size)

        // A new Signature object is made on every call, so no signing state is carried from one
        // call to the next.
        fun sign(message: ByteArray): ByteArray = Signature.getInstance("Ed25519").run {
            initSign(pair.private)
            update(message)
            sign()
        }
    }

    /**
     * Prepends the prefix to rebuild the X.509 encoding the JDK's KeyFactory expects. It returns
     * false when the signature does not match the message and key.
     */
    fun verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(ED25519_X509_PREFIX + publicKey))
        return Signature.getInstance("Ed25519").run {
            initVerify(key)
            update(message)
            verify(signature)
        }
    }

    /**
     * A new MessageDigest is made per call, so each result depends only on its input.
     */
    fun sha256(input: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(input)

    fun seal(key: ByteArray, nonce: ByteArray, associatedData: ByteArray, plaintext: ByteArray): ByteArray =
        aesGcm(Cipher.ENCRYPT_MODE, key, nonce, associatedData, plaintext)

    /** Throws AEADBadTagException when the key, nonce, associated data or ciphertext differ. */
    fun open(key: ByteArray, nonce: ByteArray, associatedData: ByteArray, sealed: ByteArray): ByteArray =
        aesGcm(Cipher.DECRYPT_MODE, key, nonce, associatedData, sealed)

    /**
     * The 128-bit tag means sealed output is the plaintext plus 16 bytes. The associated data must
     * be given before doFinal. The AES variant follows from the key length, so a 32-byte key gives
     * AES-256.
     */
    private fun aesGcm(mode: Int, key: ByteArray, nonce: ByteArray, associatedData: ByteArray, input: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(associatedData)
            doFinal(input)
        }

    /**
     * Uses Kotlin's default Random, so values differ from run to run.
     */
    fun bytes(size: Int): ByteArray = Random.nextBytes(size)

    /**
     * Gives two lowercase hex digits per byte. %02x formats a negative Byte as its unsigned value,
     * so -1 becomes ff.
     */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
