/*
 * Encrypts and decrypts RMCP+ payloads with AES-CBC-128 under K2, framing each result as a random
 * IV followed by the ciphertext. Both directions build the cipher through one helper, which throws
 * for every other constant, None included.
 */
package org.brilevio.ipmi.core.coding.security;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The confidentiality algorithms of RMCP+ payloads. The xRC4 ones are listed but not implemented.
 */
public enum ConfidentialityAlgorithm {
    None(0),
    AesCbc128(1),
    Xrc4_128(2),
    Xrc4_40(3);

    private static final int BLOCK = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int code;

    ConfidentialityAlgorithm(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * AES-CBC-128: a random IV, then the payload, the pad bytes 1, 2, ... and the pad length,
     * encrypted with the first 16 bytes of K2.
     *
     * @return the IV and the encrypted payload
     */
    public byte[] encrypt(byte[] k2, byte[] payload) throws GeneralSecurityException {
        // The pad makes the payload, the pad and the pad-length byte fill whole 16-byte blocks. A
        // 20-byte payload gives (20 + 1) % 16 = 5, a pad of 11 and 32 bytes in all; a 15-byte
        // payload gives a pad of 0.
        final int pad = (BLOCK - (payload.length + 1) % BLOCK) % BLOCK;
        final byte[] plain = Arrays.copyOf(payload, payload.length + pad + 1);
        for (int i = 1; i <= pad; i++) {
            plain[payload.length + i - 1] = (byte) i;
        }
        plain[plain.length - 1] = (byte) pad;
        final byte[] result = new byte[BLOCK + plain.length];
        // The whole array is filled with random bytes, but only the first 16 survive, as the IV;
        // doFinal overwrites the rest with ciphertext.
        RANDOM.nextBytes(result);
        // The IV is read from result before anything is written from index 16 on, so the IV used
        // is the one sent in front of the ciphertext.
        cipher(Cipher.ENCRYPT_MODE, k2, result, 0).doFinal(plain, 0, plain.length, result, BLOCK);
        return result;
    }

    /**
     * @return the payload of an IV and an encrypted payload
     */
    public byte[] decrypt(byte[] k2, byte[] data, int offset, int count) throws GeneralSecurityException {
        // The 16 bytes at offset are the IV, and count includes them; with NoPadding the remaining
        // bytes must form whole blocks.
        final byte[] plain = cipher(Cipher.DECRYPT_MODE, k2, data, offset).doFinal(data, offset + BLOCK, count - BLOCK);
        // Drops the final byte and as many pad bytes as that byte states: for 32 plain bytes
        // ending in 11, the first 20 remain.
        return Arrays.copyOf(plain, plain.length - 1 - (plain[plain.length - 1] & 0xff));
    }

    private Cipher cipher(int mode, byte[] k2, byte[] iv, int ivOffset) throws GeneralSecurityException {
        if (this != AesCbc128) {
            throw new GeneralSecurityException("Confidentiality algorithm " + this + " is not implemented");
        }
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        // Only the first 16 bytes of K2 form the key, so K2 must be at least that long; the IV is
        // the 16 bytes at ivOffset.
        cipher.init(mode, new SecretKeySpec(k2, 0, BLOCK, "AES"), new IvParameterSpec(iv, ivOffset, BLOCK));
        return cipher;
    }
}
