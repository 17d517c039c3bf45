/*
 * Keeps a fixed table of the twenty standard suites, each an immutable combination of one
 * authentication, one integrity and one confidentiality algorithm. Callers look a suite up by ID,
 * take suite 0 before a session, check whether its confidentiality algorithm is implemented, and
 * read the three algorithms when encoding or decoding messages. No instance exists outside the
 * table, so suites can be compared by identity.
 */
package org.brilevio.ipmi.core.coding.security;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A standard cipher suite of IPMI 2.0 (0 to 19): the authentication, integrity and
 * confidentiality algorithms of a session.
 */
public final class CipherSuite {

    /**
     * The table below groups suites by authentication algorithm: SHA-1 in 1 to 5, MD5 in 6 to 14,
     * SHA-256 in 15 to 19. Within each integrity algorithm, the confidentiality algorithm runs
     * none, AES, xRC4-128, xRC4-40.
     */
    private static final AuthenticationAlgorithm SHA1 = AuthenticationAlgorithm.RakpHmacSha1;
    private static final AuthenticationAlgorithm MD5 = AuthenticationAlgorithm.RakpHmacMd5;
    private static final AuthenticationAlgorithm SHA256 = AuthenticationAlgorithm.RakpHmacSha256;
    private static final IntegrityAlgorithm NO_INTEGRITY = IntegrityAlgorithm.None;
    private static final ConfidentialityAlgorithm NONE = ConfidentialityAlgorithm.None;
    private static final ConfidentialityAlgorithm AES = ConfidentialityAlgorithm.AesCbc128;
    private static final ConfidentialityAlgorithm RC4_128 = ConfidentialityAlgorithm.Xrc4_128;
    private static final ConfidentialityAlgorithm RC4_40 = ConfidentialityAlgorithm.Xrc4_40;

    /**
     * The standard suites, indexed by ID.
     */
    private static final CipherSuite[] STANDARD = {
        new CipherSuite(0, AuthenticationAlgorithm.RakpNone, NO_INTEGRITY, NONE),
        new CipherSuite(1, SHA1, NO_INTEGRITY, NONE),
        new CipherSuite(2, SHA1, IntegrityAlgorithm.HmacSha1_96, NONE),
        new CipherSuite(3, SHA1, IntegrityAlgorithm.HmacSha1_96, AES),
        new CipherSuite(4, SHA1, IntegrityAlgorithm.HmacSha1_96, RC4_128),
        new CipherSuite(5, SHA1, IntegrityAlgorithm.HmacSha1_96, RC4_40),
        new CipherSuite(6, MD5, NO_INTEGRITY, NONE),
        new CipherSuite(7, MD5, IntegrityAlgorithm.HmacMd5_128, NONE),
        new CipherSuite(8, MD5, IntegrityAlgorithm.HmacMd5_128, AES),
        new CipherSuite(9, MD5, IntegrityAlgorithm.HmacMd5_128, RC4_128),
        new CipherSuite(10, MD5, IntegrityAlgorithm.HmacMd5_128, RC4_40),
        new CipherSuite(11, MD5, IntegrityAlgorithm.Md5_128, NONE),
        new CipherSuite(12, MD5, IntegrityAlgorithm.Md5_128, AES),
        new CipherSuite(13, MD5, IntegrityAlgorithm.Md5_128, RC4_128),
        new CipherSuite(14, MD5, IntegrityAlgorithm.Md5_128, RC4_40),
        new CipherSuite(15, SHA256, NO_INTEGRITY, NONE),
        new CipherSuite(16, SHA256, IntegrityAlgorithm.HmacSha256_128, NONE),
        new CipherSuite(17, SHA256, IntegrityAlgorithm.HmacSha256_128, AES),
        new CipherSuite(18, SHA256, IntegrityAlgorithm.HmacSha256_128, RC4_128),
        new CipherSuite(19, SHA256, IntegrityAlgorithm.HmacSha256_128, RC4_40),
    };

    /**
     * The ID equals the suite's index in the table, and listIds prints it.
     */
    private final int id;
    private final AuthenticationAlgorithm authenticationAlgorithm;
    private final IntegrityAlgorithm integrityAlgorithm;
    private final ConfidentialityAlgorithm confidentialityAlgorithm;

    private CipherSuite(int id, AuthenticationAlgorithm authenticationAlgorithm,
            IntegrityAlgorithm integrityAlgorithm, ConfidentialityAlgorithm confidentialityAlgorithm) {
        this.id = id;
        this.authenticationAlgorithm = authenticationAlgorithm;
        this.integrityAlgorithm = integrityAlgorithm;
        this.confidentialityAlgorithm = confidentialityAlgorithm;
    }

    /**
     * @throws IllegalArgumentException for an ID outside 0 to 19
     */
    public static CipherSuite forId(int id) {
        // The bound is the table length, 20, so both -1 and 20 throw.
        if (id < 0 || id >= STANDARD.length) {
            throw new IllegalArgumentException("Not a standard cipher suite: " + id);
        }
        // The same shared instance comes back on every call for a given ID.
        return STANDARD[id];
    }

    /**
     * @return the suite without any algorithm (suite 0), used before a session
     */
    public static CipherSuite getEmpty() {
        // Suite 0 has RAKP-none, no integrity and no confidentiality, so Ipmi20Message.encode adds
        // no trailer and does not encrypt under it.
        return STANDARD[0];
    }

    /**
     * @return the IDs separated by commas, "none" for a null or empty list
     */
    public static String listIds(List<CipherSuite> suites) {
        if (suites == null || suites.isEmpty()) {
            return "none";
        }
        // For suites 3 and 17 the result is "3, 17"; the order follows the list, and duplicates
        // are printed again.
        return suites.stream().map(suite -> String.valueOf(suite.id)).collect(Collectors.joining(", "));
    }

    public int getId() {
        return id;
    }

    /**
     * @return false for the xRC4 suites, which are not implemented
     */
    public boolean isSupported() {
        // Suites 4, 5, 9, 10, 13, 14, 18 and 19 use xRC4 and return false; encrypting or
        // decrypting under them throws GeneralSecurityException.
        return confidentialityAlgorithm == ConfidentialityAlgorithm.None
                || confidentialityAlgorithm == ConfidentialityAlgorithm.AesCbc128;
    }

    public AuthenticationAlgorithm getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }

    public IntegrityAlgorithm getIntegrityAlgorithm() {
        return integrityAlgorithm;
    }

    public ConfidentialityAlgorithm getConfidentialityAlgorithm() {
        return confidentialityAlgorithm;
    }
}
