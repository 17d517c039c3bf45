/*
 * Lists the RMCP+ integrity algorithms by their wire code, each paired with a JCA algorithm name
 * and the byte length of the authentication code it appends. authCode computes that code over a
 * slice of a buffer. The HMAC members key a javax.crypto.Mac with the given bytes and cut the
 * result to the length, while Md5_128 hashes the key, the data and the key again with a
 * MessageDigest.
 */
package org.brilevio.ipmi.core.coding.security;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The integrity algorithms of RMCP+ session messages, which append an authentication code.
 */
public enum IntegrityAlgorithm {
    None(0, null, 0),
    HmacSha1_96(1, "HmacSHA1", 12),
    HmacMd5_128(2, "HmacMD5", 16),
    /**
     * The MD5 digest of the user key, the data and the user key again.
     */
    Md5_128(3, "MD5", 16),
    HmacSha256_128(4, "HmacSHA256", 16);

    /**
     * The number of the algorithm in cipher suite records and session setup messages.
     */
    private final int code;
    private final String algorithmName;
    private final int length;

    IntegrityAlgorithm(int code, String algorithmName, int length) {
        this.code = code;
        this.algorithmName = algorithmName;
        this.length = length;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the length of the authentication code
     */
    public int getLength() {
        return length;
    }

    /**
     * @param key K1 for HMAC-SHA1-96 and HMAC-SHA256-128, the 20-byte user key for HMAC-MD5-128 and
     *        MD5-128
     * @return the authentication code of the bytes
     */
    public byte[] authCode(byte[] key, byte[] data, int offset, int count)
            throws NoSuchAlgorithmException, InvalidKeyException {
        // Md5_128 is a plain digest rather than an HMAC. The key is fed on both sides of the data,
        // and digest(key) adds the trailing copy before finishing, giving the full 16-byte MD5.
        if (this == Md5_128) {
            final MessageDigest md5 = MessageDigest.getInstance(algorithmName);
            md5.update(key);
            md5.update(data, offset, count);
            return md5.digest(key);
        }
        final Mac mac = Mac.getInstance(algorithmName);
        mac.init(new SecretKeySpec(key, algorithmName));
        mac.update(data, offset, count);
        // HMAC-SHA1 yields 20 bytes and HMAC-SHA256 yields 32, so copyOf keeps only the first 12
        // or 16. HMAC-MD5's 16 bytes stay whole.
        return Arrays.copyOf(mac.doFinal(), length);
    }
}
