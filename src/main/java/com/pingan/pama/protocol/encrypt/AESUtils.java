/*
 * Encrypts UTF-8 text with AES in ECB mode with PKCS5 padding under a Base64-decoded raw key,
 * whose byte length selects AES-128, -192 or -256, and returns Base64 ciphertext; Base64-decoding
 * and decrypting with the same key and transformation reverses it.
 */
package com.pingan.pama.protocol.encrypt;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * AES加密工具类
 */
public abstract class AESUtils {

    /**
     * AES加密（AES/ECB/PKCS5Padding）
     *
     * @param content 明文，按UTF-8编码
     * @param key Base64编码的AES密钥（16、24或32字节）
     * @return Base64编码的密文
     */
    public static String encrypt(String content, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decodeBase64(key), "AES"));
        return Base64.encodeBase64String(cipher.doFinal(content.getBytes("UTF-8")));
    }
}
