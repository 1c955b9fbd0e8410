/*
 * Checks the signing protocol's observable behavior for message versions 0, 1 and 2, the H5
 * builder, and the helpers verifyString and slice. Keys are generated once and shared by the
 * tests. Most tests build a message through SignUtils, often round-trip it through fastjson, and
 * then expect verification to pass with matching keys and to fail after tampering or under a
 * different key. Maps keyed by version exercise key selection.
 */
package com.pingan.pama.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class SignUtilsTest {
    private static String privateKey;
    private static String publicKey;
    /**
     * Public key of an unrelated pair, which RSA checks must reject.
     */
    private static String otherPublicKey;
    private static String aesKey;
    private static String otherAesKey;

    @BeforeClass
    public static void keys() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair pair = rsa.generateKeyPair();
        privateKey = Base64.encodeBase64String(pair.getPrivate().getEncoded());
        publicKey = Base64.encodeBase64String(pair.getPublic().getEncoded());
        otherPublicKey = Base64.encodeBase64String(rsa.generateKeyPair().getPublic().getEncoded());
        KeyGenerator aes = KeyGenerator.getInstance("AES");
        aes.init(128);
        aesKey = Base64.encodeBase64String(aes.generateKey().getEncoded());
        otherAesKey = Base64.encodeBase64String(aes.generateKey().getEncoded());
    }

    private static Map<String, Object> biz() {
        Map<String, Object> biz = new HashMap<String, Object>();
        biz.put("name", "张三");
        biz.put("amount", 12);
        return biz;
    }

    /**
     * Parses JSON into a plain Map, so the checks run on what a receiver would hold.
     */
    private static Map<String, Object> parse(String json) {
        return JSON.parseObject(json, Map.class);
    }

    /**
     * Version-to-key map with the entries "1.0" and "2.0", for the verify overloads that pick a
     * key by version.
     */
    private static Map<String, String> keyMap(String v1, String v2) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("1.0", v1);
        map.put("2.0", v2);
        return map;
    }

    /**
     * Recomputes the expected digest independently: removes sign from a copy, joins the fields in
     * V2_SIGN_ORDER with verifyString, appends the Base64 AES key text and hashes with SHA-256 to
     * hex; working on a copy leaves the caller's map intact.
     */
    private static String sha256Sign(Map<String, Object> msg) {
        Map<String, Object> unsigned = new HashMap<String, Object>(msg);
        unsigned.remove("sign");
        return DigestUtils.sha256Hex(SignUtils.verifyString(unsigned, SignUtils.Const.V2_SIGN_ORDER) + aesKey);
    }

    @Test
    public void v0SignsAndVerifiesBusinessFields() {
        String json = SignUtils.makeSignedJsonMsgV0(biz(), privateKey, "SHA256WithRSA");
        assertTrue(SignUtils.verifyMsgV0(json, publicKey, "SHA256WithRSA"));

        // Changing amount from 12 to 13 must break the signature.
        Map<String, Object> changed = parse(json);
        changed.put("amount", 13);
        assertFalse(SignUtils.verifyMsgV0(changed, publicKey, "SHA256WithRSA"));

        // The null field is put back after parsing because the JSON text may drop it, and
        // verification is expected to pass with the null entry present on the receiving side.
        Map<String, Object> withNull = biz();
        withNull.put("memo", null);
        Map<String, Object> received = parse(SignUtils.makeSignedJsonMsgV0(withNull, privateKey, "SHA256WithRSA"));
        received.put("memo", null);
        assertTrue(SignUtils.verifyMsgV0(received, publicKey, "SHA256WithRSA"));
    }

    @Test
    public void v2WithRsaUnencryptedVerifiesAndPicksLastKeyVersion() {
        // Encryption type "none" is expected to leave bizContent as the plain JSON of the business
        // map.
        Map<String, Object> msg = SignUtils.makeSignedMsgMapV2(biz(), "app", "prod", "pay", null, aesKey, "none", null, privateKey, "SHA256WithRSA");
        assertEquals(JSON.toJSONString(biz()), msg.get("bizContent"));
        assertTrue(SignUtils.verifyMsgV2(msg, publicKey, aesKey));
        // With no rsaVer in the message, the key under "2.0" is expected to be used: verification
        // passes when publicKey sits there and fails when only "1.0" holds it.
        assertTrue(SignUtils.verifyMsgV2(msg, keyMap(otherPublicKey, publicKey), keyMap(aesKey, aesKey)));
        assertFalse(SignUtils.verifyMsgV2(msg, keyMap(publicKey, otherPublicKey), keyMap(aesKey, aesKey)));

        msg.remove("sign");
        assertFalse(SignUtils.verifyMsgV2(msg, publicKey, aesKey));
    }

    @Test
    public void verifyStringKeepsOrderAndSkipsAbsentFields() {
        // The expected output joins key=value pairs with & in the given order rather than map
        // order, and skips the absent "c".
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("b", "2");
        map.put("a", 1);
        assertEquals("b=2&a=1", SignUtils.verifyString(map, new String[]{"b", "c", "a"}));
    }

    @Test
    public void sliceCutsIntoChipsWithShorterLast() {
        // Five bytes cut at size 2 give three chips: {1,2}, {3,4}, then the shorter {5}.
        List<byte[]> chips = SignUtils.slice(new byte[]{1, 2, 3, 4, 5}, 2);
        assertEquals(3, chips.size());
        assertArrayEquals(new byte[]{1, 2}, chips.get(0));
        assertArrayEquals(new byte[]{3, 4}, chips.get(1));
        assertArrayEquals(new byte[]{5}, chips.get(2));
    }

    @Test
    public void v1EncryptsSignsResponseFieldsAndVerifiesByRsaVer() {
        Map<String, Object> biz = biz();
        // Response fields are expected to appear at the message's top level in plain text and to
        // be covered by the signature, as the tampering check shows.
        biz.put("responseCode", "0");
        biz.put("responseMsg", "成功");
        String json = SignUtils.makeSignedJsonMsgV1(biz, "app", "pay", "1.0", aesKey, "AES", "1.0", privateKey, "SHA256WithRSA");
        Map<String, Object> msg = parse(json);
        assertEquals("0", msg.get("responseCode"));
        assertEquals("成功", msg.get("responseMsg"));

        assertTrue(SignUtils.verifyMsgV1(json, publicKey));
        // Version 1 is expected to pick the public key by the message's rsaVer "1.0", so the
        // swapped map fails.
        assertTrue(SignUtils.verifyMsgV1(msg, keyMap(publicKey, otherPublicKey)));
        assertFalse(SignUtils.verifyMsgV1(msg, keyMap(otherPublicKey, publicKey)));

        msg.put("responseMsg", "失败");
        assertFalse(SignUtils.verifyMsgV1(msg, publicKey));

        Map<String, Object> noAesVer = SignUtils.makeSignedMsgMapV1(biz(), "app", "pay", null, aesKey, "AES", "1.0", privateKey, "SHA256WithRSA");
        assertTrue(SignUtils.verifyMsgV1(noAesVer, publicKey));
    }

    @Test
    public void v2EncryptedBizContentDecryptsToRenderedFields() throws Exception {
        Map<String, Object> biz = biz();
        // The decrypted bizContent is expected to hold each value as a string, with the Date as
        // its epoch milliseconds and the Integer as "12", and to leave out the null entry.
        biz.put("date", new Date(1700000000123L));
        biz.put("empty", null);
        String json = SignUtils.makeSignedJsonMsgV2(biz, "app", "prod", "pay", "1.0", aesKey, "AES", "1.0", privateKey, "SHA256WithRSA");
        Map<String, Object> msg = parse(json);
        assertTrue(SignUtils.verifyMsgV2(msg, publicKey, aesKey));

        // Decrypts with the same transformation that AESUtils uses, so the check does not depend
        // on SignUtils.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decodeBase64(aesKey), "AES"));
        String plain = new String(cipher.doFinal(Base64.decodeBase64((String) msg.get("bizContent"))), "UTF-8");
        Map<String, Object> expected = new HashMap<String, Object>();
        expected.put("name", "张三");
        expected.put("amount", "12");
        expected.put("date", "1700000000123");
        assertEquals(expected, parse(plain));
    }

    @Test
    public void v2DigestSignCoversSignStringAndAesKey() {
        // Without an RSA version or private key, signType "SHA-256" is expected to yield the hex
        // digest that sha256Sign recomputes.
        Map<String, Object> msg = SignUtils.makeSignedMsgMapV2(biz(), "app", "prod", "pay", "1.0", aesKey, "AES", null, null, "SHA-256");
        assertEquals(sha256Sign(msg), msg.get("sign"));

        assertTrue(SignUtils.verifyMsgV2(msg, publicKey, aesKey));
        assertFalse(SignUtils.verifyMsgV2(msg, publicKey, otherAesKey));

        // aesVer "3.0" has no entry in the maps from keyMap; the test expects false rather than an
        // exception.
        Map<String, Object> unknownAesVer = SignUtils.makeSignedMsgMapV2(biz(), "app", "prod", "pay", "3.0", null, "none", null, null, "SHA-256");
        assertFalse(SignUtils.verifyMsgV2(unknownAesVer, keyMap(aesKey, aesKey), keyMap(aesKey, aesKey)));
    }

    @Test
    public void h5LeavesBlankFieldsOutAndDefaultsToSha256() {
        // Empty, whitespace-only and null optional arguments are expected to be left out of the
        // message, and the empty sign type to fall back to the SHA-256 digest.
        Map<String, Object> msg = SignUtils.makeSignedH5MsgMapV2(biz(), "app", "prod", "", aesKey, null, " ", null, "");
        assertFalse(msg.containsKey("aesVer") || msg.containsKey("encryptType") || msg.containsKey("rsaVer") || msg.containsKey("signType"));
        assertEquals(sha256Sign(msg), msg.get("sign"));
        assertTrue(SignUtils.verifyMsgV2(msg, publicKey, aesKey));

        Map<String, Object> rsa = SignUtils.makeSignedH5MsgMapV2(biz(), "app", "prod", "1.0", aesKey, "AES", "1.0", privateKey, "SHA256WithRSA");
        assertTrue(SignUtils.verifyMsgV2(rsa, publicKey, aesKey));
    }

    @Test
    public void badKeysThrowWrapped() {
        try {
            // An AES key of invalid length is expected to surface as IllegalStateException instead
            // of a checked exception.
            SignUtils.makeSignedJsonMsgV1(biz(), "app", "pay", "1.0", "c2hvcnQ=", "AES", "1.0", privateKey, "SHA256WithRSA");
            fail("AES key of 5 bytes");
        } catch (IllegalStateException expected) {
        }
        // Building with rsaVer "3.0" succeeds, but verifying with a single public key is expected
        // to throw.
        Map<String, Object> msg = SignUtils.makeSignedMsgMapV2(biz(), "app", "prod", "pay", null, aesKey, "none", "3.0", privateKey, "SHA256WithRSA");
        try {
            SignUtils.verifyMsgV2(msg, publicKey, aesKey);
            fail("no public key for rsaVer 3.0");
        } catch (IllegalStateException expected) {
        }
    }
}
