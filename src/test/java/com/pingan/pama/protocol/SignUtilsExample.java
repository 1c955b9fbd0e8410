/*
 * Demonstrates the 2.0 message round trip: creates a fresh 2048-bit RSA pair and a 128-bit AES key
 * as Base64 text, builds a signed JSON message from two business fields, prints it, then parses it
 * back and prints the verification result, so output differs on every run.
 */
package com.pingan.pama.protocol;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import com.alibaba.fastjson.JSON;
import org.apache.commons.codec.binary.Base64;

/**
 * 示例：生成RSA密钥对和AES密钥，组装并验证2.0版本电文
 */
public class SignUtilsExample {
    public static void main(String[] args) throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        String privateKey = Base64.encodeBase64String(pair.getPrivate().getEncoded());
        String publicKey = Base64.encodeBase64String(pair.getPublic().getEncoded());
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        String aesKey = Base64.encodeBase64String(aes.generateKey().getEncoded());

        Map<String, Object> bizArgs = new HashMap<String, Object>();
        bizArgs.put("orderNo", "20261212001");
        bizArgs.put("amount", 100);

        // Signs with the private key using SHA256WithRSA and encrypts with the AES key;
        // verification below needs the matching public key and the same AES key.
        String msg = SignUtils.makeSignedJsonMsgV2(bizArgs, "demoApp", "demoProduct", "order.pay",
            "1.0", aesKey, "AES", "1.0", privateKey, "SHA256WithRSA");
        System.out.println(msg);
        System.out.println("verify: " + SignUtils.verifyMsgV2(JSON.parseObject(msg, Map.class), publicKey, aesKey));
    }
}
