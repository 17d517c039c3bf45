/*
 * Pairs each RAKP authentication code with a JCA HMAC name and an integrity check length. hmac
 * computes a keyed digest over several byte arrays in order, and deriveKey builds on it. For
 * RAKP-none both methods return an empty array without calling the provider.
 */
package org.brilevio.ipmi.core.coding.security;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RAKP authentication algorithms, which also derive the session keys.
 */
public enum AuthenticationAlgorithm {
    RakpNone(0, null, 0),
    RakpHmacSha1(1, "HmacSHA1", 12),
    RakpHmacMd5(2, "HmacMD5", 16),
    RakpHmacSha256(3, "HmacSHA256", 16);

    private final int code;
    private final String macName;
    private final int integrityCheckLength;

    AuthenticationAlgorithm(int code, String macName, int integrityCheckLength) {
        this.code = code;
        this.macName = macName;
        this.integrityCheckLength = integrityCheckLength;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the HMAC of the concatenated parts, empty for RAKP-none
     */
    public byte[] hmac(byte[] key, byte[]... parts) throws NoSuchAlgorithmException, InvalidKeyException {
        if (macName == null) {
            return new byte[0];
        }
        final Mac mac = Mac.getInstance(macName);
        // The key bytes serve directly as the HMAC key, under the same algorithm name.
        mac.init(new SecretKeySpec(key, macName));
        // The parts are fed in order, so the result equals the HMAC of their concatenation.
        for (byte[] part : parts) {
            mac.update(part);
        }
        return mac.doFinal();
    }

    /**
     * @return the length of the RAKP message 4 integrity check value, the HMAC truncated
     */
    public int getIntegrityCheckLength() {
        return integrityCheckLength;
    }

    /**
     * Derives K1 (constant 1) or K2 (constant 2) from the session integrity key: the HMAC of the
     * specification's 20-byte constant, the constant byte repeated, cut to the 16 bytes of the HMAC
     * for MD5 (20 bytes for SHA-1 and SHA-256). Empty for RAKP-none.
     */
    public byte[] deriveKey(byte[] sik, int constant) throws NoSuchAlgorithmException, InvalidKeyException {
        if (macName == null) {
            return new byte[0];
        }
        // The constant's length is the MAC length capped at 20: MD5 gives 16 bytes, SHA-1 gives
        // 20, and SHA-256 is cut from 32 to 20.
        final byte[] constants = new byte[Math.min(20, Mac.getInstance(macName).getMacLength())];
        Arrays.fill(constants, (byte) constant);
        // The session integrity key is the HMAC key; every byte of the constant is 1 for K1 and 2
        // for K2.
        return hmac(sik, constants);
    }
}
