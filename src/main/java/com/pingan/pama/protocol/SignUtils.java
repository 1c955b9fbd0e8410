/*
 * Builds signed messages for protocol versions 0, 1 and 2 and verifies incoming ones. Senders put
 * header fields and a bizContent value into a map, join selected fields into a key=value string
 * with '&', and attach a signature under "sign". The bizContent value is AES-encrypted JSON of the
 * business arguments, or plain JSON in version 2 when encryption is off. The version 0 code and
 * the version 1 verifier sign every non-empty field in sorted key order, while the version 1 and 2
 * builders and the version 2 verifier use the fixed field lists in Const. Version 2 signs either
 * with RSA through RSAUtils or with a hex message digest over the string followed by the AES key,
 * and verifiers copy the incoming map, strip "sign", rebuild the same string and compare.
 */
package com.pingan.pama.protocol;

import com.alibaba.fastjson.JSON;
import com.pingan.pama.protocol.encrypt.AESUtils;
import com.pingan.pama.protocol.encrypt.RSAUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections.map.SingletonMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 签名协议工具类
 */
public abstract class SignUtils {
    /**
     * 协议字段
     */
    public static interface Const {
        /**
         * Field that carries the signature in every version; V1_SIGN_FIELD holds the same name,
         * and verifiers remove it before rebuilding the signed string.
         */
        String V0_SIGN_FIELD = "sign";
        String SUCCESS = "0";

        String APPID = "appid";
        String PRODUCT_CODE = "productCode";
        String SIGN_TYPE = "signType";
        String ENCRYPT_TYPE = "encryptType";

        String V1_SIGN_FIELD = "sign";
        String METHOD = "method";
        String VERSION = "version";
        String TIMESTAMP = "timestamp";
        String BIZ_CONTENT = "bizContent";

        String RSA_VER = "rsaVer";
        String AES_VER = "aesVer";

        String RESPONSE_CODE = "responseCode";
        String RESPONSE_MSG = "responseMsg";

        /**
         * Chunk size in bytes used by slice: 8 * 1024 * 1024 = 8,388,608.
         */
        int FILE_SIZE_LIMIT = 8 * 1024 * 1024;

        /**
         * Fields joined, in this order, into the version 1 signed string; the names are in
         * ascending String order, the same order the version 1 verifier gets by sorting keys.
         */
        String[] V1_SIGN_ORDER = new String[]{AES_VER, APPID, BIZ_CONTENT, ENCRYPT_TYPE, METHOD, RESPONSE_CODE, RESPONSE_MSG, RSA_VER, SIGN_TYPE, TIMESTAMP, VERSION};

        /**
         * The version 1 fields plus productCode, still in ascending order; fields absent from a
         * packet are left out of the string.
         */
        String[] V2_SIGN_ORDER = new String[]{AES_VER, APPID, BIZ_CONTENT, ENCRYPT_TYPE, METHOD, PRODUCT_CODE, RESPONSE_CODE, RESPONSE_MSG, RSA_VER, SIGN_TYPE, TIMESTAMP, VERSION};
    }

    /**
     * 0.0版本协议的签名
     */
    public static String makeSignedJsonMsgV0(Map<String, Object> bizArgs, String privateKey, String signType) {
        // Works on a copy so that adding the signature does not change the caller's map.
        Map<String, Object> map = new HashMap<String, Object>();
        map.putAll(bizArgs);

        List<String> keys = new ArrayList<String>(map.keySet());
        // Natural String order, so for keys "b" and "a" the string starts with "a="; the verifier
        // sorts the same way.
        Collections.sort(keys);

        List<String> pairs = new ArrayList<String>();
        for (String key : keys) {
            Object value = map.get(key);
            // Non-string values are signed in their toString form, and null or empty values are
            // dropped, so a pair appears only when its text is non-empty.
            if (value != null && !(value instanceof String)) {
                value = value.toString();
            }
            String valueStr = (String) value;
            if (StringUtils.isEmpty(valueStr)) {
                continue;
            }
            pairs.add(key + "=" + valueStr);
        }

        // For example, {a:"1", b:"", c:2} gives "a=1&c=2".
        String signStr = StringUtils.join(pairs, '&');
        String sign;
        try {
            // Any failure from RSAUtils or from the encoding step becomes an
            // IllegalStateException.
            sign = RSAUtils.sign(signStr.getBytes("UTF-8"), privateKey, signType);
        } catch (Exception e) {
            throw new IllegalStateException("加签异常", e);
        }

        // Added after signing, so the signature is not part of its own input; a "sign" already
        // present in bizArgs is signed as an ordinary field and then overwritten.
        map.put(Const.V0_SIGN_FIELD, sign);
        return JSON.toJSONString(map);
    }

    /**
     * 验证0.0和1.0版本的电文
     */
    public static boolean verifyMsgV0(String bizArgsJson, String publicKey, String signType) {
        // Parses the JSON into a map and delegates; the signature must sit under the "sign" key.
        Map<String, Object> bizArgs = JSON.parseObject(bizArgsJson, Map.class);
        return verifyMsgV0(bizArgs, publicKey, signType);
    }

    /**
     * 验证0.0和1.0版本的电文
     */
    public static boolean verifyMsgV0(Map<String, Object> bizArgs, String publicKey, String signType) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.putAll(bizArgs);

        // The signature is removed before the string is built, matching the sender, which signed
        // before adding it; a non-String sign value fails the cast.
        String sign = (String) map.remove(Const.V0_SIGN_FIELD);

        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);

        // Same rule as makeSignedJsonMsgV0: sorted keys, toString values, and null or empty values
        // skipped, so both sides build identical strings.
        List<String> pairs = new ArrayList<String>();
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !(value instanceof String)) {
                value = value.toString();
            }
            String valueStr = (String) value;
            if (StringUtils.isEmpty(valueStr)) {
                continue;
            }
            pairs.add(key + "=" + valueStr);
        }

        String signStr = StringUtils.join(pairs, '&');
        try {
            // Receives the caller's signType; exceptions are wrapped, otherwise the boolean from
            // RSAUtils.verify is returned as is.
            return RSAUtils.verify(signStr.getBytes("UTF-8"), publicKey, sign, signType);
        } catch (Exception e) {
            throw new IllegalStateException("签名验证异常", e);
        }
    }

    /**
     * 验证1.0版本的电文
     */
    public static boolean verifyMsgV1(String params, String publicKeyV1_0) {
        // Parses the JSON, then treats the single key as version "1.0".
        Map<String, Object> paramMap = JSON.parseObject(params, Map.class);
        return verifyMsgV1(paramMap, publicKeyV1_0);
    }

    /**
     * 验证1.0版本的电文
     */
    public static boolean verifyMsgV1(Map<String, Object> params, String publicKeyV1_0) {
        Map<String, String> publicKeyMap = new HashMap<String, String>();
        // The key is stored under "1.0", so the lookup in the map overload finds it only when the
        // message's rsaVer is "1.0".
        publicKeyMap.put("1.0", publicKeyV1_0);
        return verifyMsgV1(params, publicKeyMap);
    }

    /**
     * 验证1.0版本的电文
     */
    public static boolean verifyMsgV1(String params, Map<String, String> publicKeyMap) {
        Map<String, Object> bizArgs = JSON.parseObject(params, Map.class);
        return verifyMsgV1(bizArgs, publicKeyMap);
    }

    /**
     * 验证1.0版本的电文
     */
    public static boolean verifyMsgV1(Map<String, Object> params, Map<String, String> publicKeyMap) {

        Map<String, Object> map = new HashMap<String, Object>();
        map.putAll(params);

        // Removes "sign", the same name as V1_SIGN_FIELD, before rebuilding the string.
        String sign = (String) map.remove(Const.V0_SIGN_FIELD);

        List<String> keys = new ArrayList<String>(map.keySet());
        Collections.sort(keys);

        // Builds the string from every remaining field in sorted key order rather than from
        // V1_SIGN_ORDER, so extra fields in the message are signed too.
        List<String> pairs = new ArrayList<String>();
        for (String key : keys) {
            Object value = map.get(key);
            if (value != null && !(value instanceof String)) {
                value = value.toString();
            }
            String valueStr = (String) value;
            if (StringUtils.isEmpty(valueStr)) {
                continue;
            }
            pairs.add(key + "=" + valueStr);
        }

        String signStr = StringUtils.join(pairs, '&');
        // The algorithm and key version come from the message itself after the signature is
        // removed, and rsaVer selects the public key from publicKeyMap.
        String signType = MapUtils.getString(map, Const.SIGN_TYPE);
        String rsaVer = MapUtils.getString(map, Const.RSA_VER);
        String publicKey = publicKeyMap.get(rsaVer);
        try {
            return RSAUtils.verify(signStr.getBytes("UTF-8"), publicKey, sign, signType);
        } catch (Exception e) {
            throw new IllegalStateException("签名验证异常", e);
        }
    }

    /**
     * 验证Protocol 2.0
     *
     * @param params 请求参数map
     * @param publicKey 公钥
     * @param encryptKey 加密AES Key
     * @return 签名结果
     */
    public static boolean verifyMsgV2(Map<String, Object> params, String publicKey, String encryptKey) {

        // SingletonMap holds exactly one entry, keyed "1.0" here for both the RSA key and the AES
        // key.
        Map<String, String> publicKeyMap = new SingletonMap("1.0", publicKey);
        Map<String, String> aesKeyMap = new SingletonMap("1.0", encryptKey);

        return verifyMsgV2(params, publicKeyMap, aesKeyMap);
    }

    /**
     * 验证Protocol 2.0
     *
     * @param params 请求参数
     * @param publicKeyMap 公钥
     * @param aesKeyMap 加密AES Key
     * @return 签名结果
     */
    public static boolean verifyMsgV2(Map<String, Object> params, Map<String, String> publicKeyMap, Map<String, String> aesKeyMap) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.putAll(params);

        // 电文加签
        String sign = (String) map.remove(Const.V0_SIGN_FIELD);

        // 电文加签原文
        String signStr = verifyString(map, Const.V2_SIGN_ORDER);

        // A missing or blank signature, or a message with none of the ordered fields, returns
        // false without throwing.
        if (StringUtils.isBlank(sign) || StringUtils.isBlank(signStr)) {
            return false;
        }

        // 加签算法
        String signType = MapUtils.getString(map, Const.SIGN_TYPE);

        // RSA is chosen when signType contains "WithRSA" in any case, e.g. "SHA256WithRSA"; a null
        // signType or another value such as "MD5" takes the digest branch.
        if (isSignWithRSA(signType)) {
            // pub key ver
            String rsaVer = MapUtils.getString(map, Const.RSA_VER);

            // 公钥
            String publicKey;

            // Without rsaVer, the entry with the greatest key in String order is used; with
            // rsaVer, the exact entry is used, which is null when that version is absent.
            if (StringUtils.isEmpty(rsaVer)) {
                // rsa版本不存在，取最后版本公钥
                publicKey = getLastVersion(publicKeyMap);
            } else {
                publicKey = publicKeyMap.get(rsaVer);
            }

            // 验签
            try {
                return RSAUtils.verify(signStr.getBytes("UTF-8"), publicKey, sign, signType);
            } catch (Exception e) {
                throw new IllegalStateException("签名验证异常", e);
            }
        } else {
            // AES KEY VER
            String aesVer = MapUtils.getString(map, Const.AES_VER);

            // AES KEY
            String aesKey;

            // Same selection for the AES key: the greatest key without aesVer, the exact entry
            // otherwise.
            if (StringUtils.isEmpty(aesVer)) {
                // AES 版本不存在，使用最后的AES KEY
                aesKey = getLastVersion(aesKeyMap);
            } else {
                aesKey = aesKeyMap.get(aesVer);
            }
            // Without a key the digest cannot be recomputed, so the message is rejected.
            if (StringUtils.isEmpty(aesKey)) {
                return false;
            }

            // 验签
            try {
                // Same default as the builders, which also apply it only after signType is stored
                // in the packet.
                signType = StringUtils.defaultIfEmpty(signType, "SHA-256");
                // The key text is appended to the signed string, digested and hex encoded; the
                // comparison ignores case because macSign emits lowercase hex.
                String mac = macSign((signStr + aesKey).getBytes("UTF-8"), signType);
                return StringUtils.equalsIgnoreCase(mac, sign);
            } catch (Exception e) {
                throw new IllegalStateException("签名验证异常", e);
            }
        }
    }

    // Util 获取最后的版本
    private static String getLastVersion(Map<String, String> keyMap) {
        // Any key compares >= 0 against the empty start value, so the first entry is always taken.
        // For example, keys "1.0" and "2.0" yield the value of "2.0", and an empty map returns
        // null.
        String lastVer = "";
        String lastVal = null;

        for (Map.Entry<String, String> e : keyMap.entrySet()) {
            // 此处compareTo只能在版本一位的情况下使用
            if (e.getKey().compareTo(lastVer) >= 0) {
                lastVer = e.getKey();
                lastVal = e.getValue();
            }
        }

        return lastVal;
    }

    /**
     * 发送Protocol 1.0
     */
    public static String makeSignedJsonMsgV1(Map<String, Object> bizArgs, String appid, String method, String encryptKeyVer, String encryptKey, String encryptType, String privateKeyVer, String privateKey, String signType) {
        // Serializes the packet from makeSignedMsgMapV1 with fastjson.
        Map<String, Object> msgMap = makeSignedMsgMapV1(bizArgs, appid, method, encryptKeyVer, encryptKey, encryptType, privateKeyVer, privateKey, signType);
        return JSON.toJSONString(msgMap);
    }

    /**
     * Builds a version 1 packet: bizContent is always AES-encrypted with encryptKey whatever
     * encryptType says, and the signature is always made with RSA using privateKey and signType.
     */
    public static Map<String, Object> makeSignedMsgMapV1(Map<String, Object> bizArgs, String appid, String method, String encryptKeyVer, String encryptKey, String encryptType, String privateKeyVer, String privateKey, String signType) {
        Map<String, Object> packet = new HashMap<String, Object>();

        // 业务数据
        String biz = bizContent(encryptKey, bizArgs);

        packet.put(Const.AES_VER, encryptKeyVer);
        packet.put(Const.APPID, appid);
        packet.put(Const.BIZ_CONTENT, biz);
        packet.put(Const.ENCRYPT_TYPE, encryptType);
        packet.put(Const.METHOD, method);
        packet.put(Const.RSA_VER, privateKeyVer);
        packet.put(Const.SIGN_TYPE, signType);
        // Milliseconds since the epoch, as text.
        packet.put(Const.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        packet.put(Const.VERSION, "1.0");

        // Response fields are copied into the header and also stay inside bizContent; with
        // containsKey, a key mapped to null is copied as null, and verifyString then skips it.
        if (bizArgs.containsKey(Const.RESPONSE_CODE)) {
            packet.put(Const.RESPONSE_CODE, bizArgs.get(Const.RESPONSE_CODE));
        }
        if (bizArgs.containsKey(Const.RESPONSE_MSG)) {
            packet.put(Const.RESPONSE_MSG, bizArgs.get(Const.RESPONSE_MSG));
        }

        // Null header values, such as a null encryptType, are skipped because MapUtils.getString
        // returns null for them.
        String verifyString = verifyString(packet, Const.V1_SIGN_ORDER);

        try {
            String sign = RSAUtils.sign(verifyString.getBytes("UTF-8"), privateKey, signType);
            // Stored after the string was built, so the signature is not signed.
            packet.put(Const.V1_SIGN_FIELD, sign);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return packet;
    }

    /**
     * 发送Protocol 2.0（非H5方式）
     */
    public static String makeSignedJsonMsgV2(Map<String, Object> bizArgs, String appid, String productCode,
        String method, String encryptKeyVer, String encryptKey, String encryptType, String privateKeyVer, String privateKey, String signType) {
        // Serializes the packet from makeSignedMsgMapV2 with fastjson.
        Map<String, Object> msgMap = makeSignedMsgMapV2(bizArgs, appid, productCode, method, encryptKeyVer, encryptKey, encryptType, privateKeyVer, privateKey, signType);
        return JSON.toJSONString(msgMap);
    }

    public static Map<String, Object> makeSignedMsgMapV2(Map<String, Object> bizArgs, String appid, String productCode,
        String method, String encryptKeyVer, String encryptKey, String encryptType, String privateKeyVer, String privateKey, String signType) {
        Map<String, Object> packet = new HashMap<String, Object>();

        String biz;
        // Encryption is skipped when encryptType is null, empty or "none" in any case; bizContent
        // is then the plain JSON of bizArgs with values as given.
        if (!StringUtils.isEmpty(encryptType)
            && !StringUtils.equalsIgnoreCase("none", encryptType)) {
            biz = bizContent(encryptKey, bizArgs);
        } else {
            biz = JSON.toJSONString(bizArgs);
        }

        packet.put(Const.AES_VER, encryptKeyVer);
        packet.put(Const.APPID, appid);
        packet.put(Const.PRODUCT_CODE, productCode);
        packet.put(Const.BIZ_CONTENT, biz);
        packet.put(Const.ENCRYPT_TYPE, encryptType);
        packet.put(Const.METHOD, method);
        packet.put(Const.RSA_VER, privateKeyVer);
        packet.put(Const.SIGN_TYPE, signType);
        packet.put(Const.TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        // Version is fixed at "2.0" and productCode is added, which is why V2_SIGN_ORDER is used
        // below.
        packet.put(Const.VERSION, "2.0");

        if (bizArgs.containsKey(Const.RESPONSE_CODE)) {
            packet.put(Const.RESPONSE_CODE, bizArgs.get(Const.RESPONSE_CODE));
        }
        if (bizArgs.containsKey(Const.RESPONSE_MSG)) {
            packet.put(Const.RESPONSE_MSG, bizArgs.get(Const.RESPONSE_MSG));
        }

        String verifyString = verifyString(packet, Const.V2_SIGN_ORDER);

        try {
            // The default applies only to the algorithm used here; the packet keeps the signType
            // as given, which may be null, and verifyMsgV2 defaults the same way.
            signType = StringUtils.defaultIfEmpty(signType, "SHA-256");

            String sign;
            if (isSignWithRSA(signType)) {
                sign = RSAUtils.sign(verifyString.getBytes("UTF-8"), privateKey, signType);
            } else {
                // Digest mode: hex digest of the signed string followed by encryptKey, the same
                // input verifyMsgV2 recomputes with its AES key.
                sign = macSign((verifyString + encryptKey).getBytes("UTF-8"), signType);
            }
            packet.put(Const.V1_SIGN_FIELD, sign);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return packet;
    }


    /**
     * 发送Protocol 2.0 for H5
     */
    public static Map<String, Object> makeSignedH5MsgMapV2(Map<String, Object> bizArgs, String appid,
        String productCode, String encryptKeyVer, String encryptKey, String encryptType,
        String privateKeyVer, String privateKey, String signType) {
        // H5 packets carry no method or version fields, and the optional headers are added only
        // when not blank, so they drop out of the signed string.
        Map<String, Object> packet = new HashMap<String, Object>();

        packet.put(Const.APPID, appid);
        packet.put(Const.PRODUCT_CODE, productCode);
        if (StringUtils.isNotBlank(encryptKeyVer)) {
            packet.put(Const.AES_VER, encryptKeyVer);
        }
        if (StringUtils.isNotBlank(encryptType)) {
            packet.put(Const.ENCRYPT_TYPE, encryptType);
        }
        if (StringUtils.isNotBlank(privateKeyVer)) {
            packet.put(Const.RSA_VER, privateKeyVer);
        }
        if (StringUtils.isNotBlank(signType)) {
            packet.put(Const.SIGN_TYPE, signType);
        }
        packet.put(Const.TIMESTAMP, String.valueOf(System.currentTimeMillis()));

        String biz;
        if (!StringUtils.isEmpty(encryptType)
            && !StringUtils.equalsIgnoreCase("none", encryptType)) {
            // Same encryption choice as makeSignedMsgMapV2.
            biz = bizContent(encryptKey, bizArgs);
        } else {
            biz = JSON.toJSONString(bizArgs);
        }

        packet.put(Const.BIZ_CONTENT, biz);

        if (bizArgs.containsKey(Const.RESPONSE_CODE)) {
            packet.put(Const.RESPONSE_CODE, bizArgs.get(Const.RESPONSE_CODE));
        }
        if (bizArgs.containsKey(Const.RESPONSE_MSG)) {
            packet.put(Const.RESPONSE_MSG, bizArgs.get(Const.RESPONSE_MSG));
        }

        // verifyString skips missing fields, so the V2 order still works for this smaller set.
        String verifyString = verifyString(packet, Const.V2_SIGN_ORDER);

        try {
            signType = StringUtils.defaultIfEmpty(signType, "SHA-256");

            String sign;
            if (isSignWithRSA(signType)) {
                sign = RSAUtils.sign(verifyString.getBytes("UTF-8"), privateKey, signType);
            } else {
                sign = macSign((verifyString + encryptKey).getBytes("UTF-8"), signType);
            }
            packet.put(Const.V1_SIGN_FIELD, sign);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }

        return packet;
    }

    /**
     * 加签计算
     *
     * @param signData 加签原文
     * @param signType 摘要算法名称, 如MD5、SHA系列
     * @return 加签密文，已做16进制编码
     */
    private static String macSign(byte[] signData, String signType) {
        // MD5、SHA系列摘要
        byte[] signBytes = DigestUtils.getDigest(signType).digest(signData);
        // Hex encoding gives lowercase text, two characters per digest byte, e.g. 64 characters
        // for SHA-256.
        return Hex.encodeHexString(signBytes);
    }

    /**
     * 判断算法是否是非对称RSA算法
     */
    private static boolean isSignWithRSA(String signType) {
        // Case-insensitive substring test; a null signType gives false.
        return StringUtils.containsIgnoreCase(signType, "WithRSA");
    }

    /**
     * 组装业务数据
     */
    private static String bizContent(String encryptKey, Map<String, Object> params) {
        // Keeps only non-null values, each turned into its string form through caseObject, so the
        // encrypted JSON is a flat map of strings.
        Map<String, Object> bizContent = new HashMap<String, Object>();
        for (Map.Entry<String, Object> field : params.entrySet()) {
            String key = field.getKey();
            Object val = field.getValue();
            if (val == null) {
                continue;
            }

            // 业务数据不应包含File、InputStream、Reader和byte[]
            assert !(val instanceof File) && !(val instanceof InputStream) && !(val instanceof Reader)
                && !(val instanceof byte[]);

            // For a Date this is the millisecond timestamp, for a number its toString, and for
            // other plain objects their JSON text.
            String value = caseObject(val).toString();
            bizContent.put(key, value);
        }

        String bizJSON = JSON.toJSONString(bizContent);

        try {
            // Encryption failures are wrapped in IllegalStateException.
            return AESUtils.encrypt(bizJSON, encryptKey);
        } catch (Exception e) {
            throw new IllegalStateException("bizContent加密异常", e);
        }
    }

    /**
     * 组装加签原文
     *
     * @param map 待加签字段
     * @param order 加签字段排序
     * @return 加签字符串
     */
    public static String verifyString(Map<String, Object> map, String[] order) {
        // A null map or order returns null, which verifyMsgV2 treats as blank and rejects.
        if (order == null || map == null) {
            return null;
        }

        String separator = "";
        StringBuilder builder = new StringBuilder();
        for (String field : order) {
            String value = MapUtils.getString(map, field);
            if (value != null) {
                // The empty separator before the first pair avoids a leading '&'. For example,
                // {appid:"a1", method:"m", timestamp:"123"} with V2_SIGN_ORDER gives
                // "appid=a1&method=m&timestamp=123", and an empty-string value is kept as
                // "field=".
                builder.append(separator).append(field).append('=').append(value);
                separator = "&";
            }
        }
        return builder.toString();
    }

    /**
     * 处理非String非基本类型参数
     * @return 被处理参数。原始字段值为null返回null；原始字段值为字符串返回原始字段值；原始字段值为基本类型，返回string类型的字段值；
     * 原始字段值为Date返回时间戳字符串；
     * 原始字段值为File, InputStream, Reader, byte[]返回byte[]的list，
     * 其余对象返回转成JSON后的字符串
     */
    private static Object caseObject(Object o) {
        if (o == null) {
            return null;
        }

        if (o instanceof String) {
            return o;
        }

        // The final Number test also covers any other numeric subclass, such as AtomicInteger.
        if (o instanceof Integer
            || o instanceof Long
            || o instanceof Boolean
            || o instanceof Float
            || o instanceof Double
            || o instanceof BigDecimal
            || o instanceof BigInteger
            || o instanceof Byte
            || o instanceof Short
            || o instanceof Number) {
            return o.toString();
        }

        // Millisecond time; for example, the epoch start gives "0".
        if (o instanceof Date) {
            // 转成时间戳
            return String.valueOf(((Date) o).getTime());
        }

        if (o instanceof File) {
            byte[] data;
            try {
                // Reads the whole file into memory before slicing; read errors become
                // IllegalArgumentException.
                data = FileUtils.readFileToByteArray((File) o);
            } catch (IOException e) {
                throw new IllegalArgumentException("文件读取失败", e);
            }
            return slice(data, Const.FILE_SIZE_LIMIT);
        }
        if (o instanceof InputStream) {
            byte[] data;
            try {
                // Reads the stream to its end; the stream is not closed here.
                data = IOUtils.toByteArray((InputStream) o);
            } catch (IOException e) {
                throw new IllegalArgumentException("文件读取失败", e);
            }
            return slice(data, Const.FILE_SIZE_LIMIT);
        }
        if (o instanceof Reader) {
            byte[] data;
            try {
                // Characters are encoded with the platform default charset by
                // IOUtils.toByteArray(Reader).
                data = IOUtils.toByteArray((Reader) o);
            } catch (IOException e) {
                throw new IllegalArgumentException("文件读取失败", e);
            }
            return slice(data, Const.FILE_SIZE_LIMIT);
        }

        if (o instanceof byte[]) {
            return slice((byte[]) o, Const.FILE_SIZE_LIMIT);
        }

        // Any other object becomes its fastjson text.
        return JSON.toJSONString(o);
    }

    /**
     * 按指定大小对字节数组切片，最后一片可能小于指定大小
     *
     * @param data 被切片字节数组
     * @param size 切片大小
     * @return 切片数组的列表
     */
    public static List<byte[]> slice(byte[] data, int size) {
        List<byte[]> chips = new ArrayList<byte[]>();
        // Ceiling division: 20,000,000 bytes with size 8,388,608 gives 19,999,999 / 8,388,608 = 2,
        // plus 1, so 3 chips. An empty array with size above 1 gives one empty chip, and a size of
        // zero throws ArithmeticException.
        int count = (data.length - 1) / size + 1;
        for (int i = 0; i < count; ++i) {
            int start = i * size;
            int end = start + size;
            // subarray clips the end to the array length, so in the example above the last chip
            // runs from 16,777,216 to 20,000,000, which is 3,222,784 bytes.
            byte[] chip = ArrayUtils.subarray(data, start, end);
            chips.add(chip);
        }
        return chips;
    }

}
