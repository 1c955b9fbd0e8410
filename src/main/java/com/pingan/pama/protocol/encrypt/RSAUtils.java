package com.pingan.pama.protocol.encrypt;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * RSA签名工具类
 */
public abstract class RSAUtils {

    /**
     * 私钥加签
     *
     * @param data 加签原文
     * @param privateKey Base64编码的PKCS#8私钥
     * @param signType 签名算法名称, 如SHA256WithRSA
     * @return Base64编码的签名
     */
    public static String sign(byte[] data, String privateKey, String signType) throws Exception {
        Signature signature = Signature.getInstance(signType);
        // The key must be Base64 of PKCS#8 DER, as getPrivate().getEncoded() yields. signType must
        // name an RSA algorithm the provider knows, or getInstance or initSign throws.
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decodeBase64(privateKey))));
        signature.update(data);
        return Base64.encodeBase64String(signature.sign());
    }

    /**
     * 公钥验签
     *
     * @param data 加签原文
     * @param publicKey Base64编码的X.509公钥
     * @param sign Base64编码的签名
     * @param signType 签名算法名称, 如SHA256WithRSA
     * @return 签名是否有效
     */
    public static boolean verify(byte[] data, String publicKey, String sign, String signType) throws Exception {
        Signature signature = Signature.getInstance(signType);
        // The key must be Base64 of an X.509 SubjectPublicKeyInfo, as getPublic().getEncoded()
        // yields.
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decodeBase64(publicKey))));
        // data must be byte for byte what was signed. Any change of charset or field order gives
        // false.
        signature.update(data);
        return signature.verify(Base64.decodeBase64(sign));
    }
}
