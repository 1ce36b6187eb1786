/*
 * Encrypts and decrypts strings with javax.crypto and carries the ciphertext as Base64 text
 * through Base64Coder. encrypt and decrypt use DES, with the key taken from the UTF-8 bytes of the
 * password, so for the same password each one reverses the other. decryptAES only decrypts AES-CBC
 * text with a caller-given key and IV. No state is shared, and every call creates its own Cipher.
 */
package com.github.ss.app.utils

import biz.source_code.base64Coder.Base64Coder
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * DES or AES 加密解密工具类
 */
object DESCrypt {
    /**
     * DES 加密工具类
     *
     * @param input 待加密内容
     * @param password 加密key
     * @return 已经加密后的内容
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * DESKeySpec needs at least 8 key bytes and uses only the first 8, so "abcdefgh12" and
     * "abcdefgh" give the same key, and a shorter password throws InvalidKeyException.
     */
    fun encrypt(input: String, password: String): String {
        // ECB uses no IV, so the same input and password always give the same output.
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        // 设置密钥规则
        val keyFactory = SecretKeyFactory.getInstance("DES")
        // 设置密钥
        val key = keyFactory.generateSecret(DESKeySpec(password.toByteArray(Charsets.UTF_8)))
        // 设置加密
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // 加密
        val encryptedData = cipher.doFinal(input.toByteArray(Charsets.UTF_8))
        // 编码
        val byteData = Base64Coder.encode(encryptedData)
        // 对编码内容转码
        return String(byteData)
    }

    /**
     * DES 解密工具类
     *
     * @param input Base64 编码的密文
     * @param password 加密key
     * @return 解密内容
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * A wrong password or altered text usually fails with BadPaddingException, and decoded bytes
     * that are not a multiple of 8 throw IllegalBlockSizeException.
     */
    fun decrypt(input: String, password: String): String {
        // 获取加密对象
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        // 设置密钥规则
        val keyFactory = SecretKeyFactory.getInstance("DES")
        // 设置密钥
        val key = keyFactory.generateSecret(DESKeySpec(password.toByteArray(Charsets.UTF_8)))
        // 设置解密
        cipher.init(Cipher.DECRYPT_MODE, key)
        // 解密
        val decryptedData = cipher.doFinal(Base64Coder.decode(input))
        // 返回解密后的内容
        return String(decryptedData, Charsets.UTF_8)
    }

    /**
     * AES 解密工具类
     *
     * @param input Base64 编码的密文
     * @param key 加密key
     * @param iv 解密偏移量
     * @return 解密内容
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptAES(input: String, key: String, iv: String): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        // The key must be 16, 24 or 32 bytes in UTF-8 or init throws InvalidKeyException;
        // multibyte characters count by bytes.
        val skeySpec = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
        // CBC with AES needs a 16-byte IV; any other length makes init throw
        // InvalidAlgorithmParameterException.
        val ivSpec = IvParameterSpec(iv.toByteArray(Charsets.UTF_8))
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec)
        // The decoded ciphertext must be a multiple of 16 bytes.
        val decrypted = cipher.doFinal(Base64Coder.decode(input))
        return String(decrypted, Charsets.UTF_8)
    }
}
