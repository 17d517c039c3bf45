/*
 * Runs the client side of the RAKP exchange from one object. The constructor fixes the session
 * IDs, a fresh 16-byte random number, the role-and-user bytes and both keys, and every later
 * method combines them with values from Rakp2 through the given AuthenticationAlgorithm's HMAC.
 * The calls follow the protocol: getPayloadData for message 1, checkRakp2 on the reply,
 * createRakp3 for message 3, getSessionIntegrityKey, then checkRakp4 with that key. The random
 * number is drawn once per instance and goes into the HMACs, so all of these calls must go to the
 * instance that sent message 1.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.security.AuthenticationAlgorithm;
import org.brilevio.ipmi.core.common.TypeConverter;

/**
 * RAKP message 1, which also holds what the rest of the exchange is computed from: the session
 * IDs, the remote console's random number, the role byte, the user name and the keys. The user key
 * (Kuid) is the password and the BMC key (KG) defaults to it; both are null-padded to 20 bytes.
 */
public class Rakp1 extends IpmiPayload {

    private static final int MAX_USER_LENGTH = 16;
    /**
     * Both keys are zero-padded to this length or rejected by checkCredentials.
     */
    private static final int KEY_LENGTH = 20;
    /**
     * The role bit that asks the BMC to look the user up by name only.
     */
    private static final int NAME_ONLY_LOOKUP = 0x10;
    /**
     * One generator is shared by all instances.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Both session IDs are kept as little-endian bytes, the form in which they enter the HMACs;
     * the console's ID is not part of message 1 and serves only those HMACs.
     */
    private final byte[] consoleSessionId;
    private final byte[] managedSystemSessionId;
    private final AuthenticationAlgorithm algorithm;
    private final byte[] consoleRandom = new byte[16];
    /**
     * The role byte, the user name length and the user name, as the authentication codes take them.
     */
    private final byte[] roleAndUser;
    private final byte[] userKey;
    private final byte[] bmcKey;

    /**
     * @param password the password, copied; null for none
     * @param bmcKey the BMC key, copied; null or empty for none
     */
    public Rakp1(int consoleSessionId, int managedSystemSessionId, PrivilegeLevel level, String user,
            byte[] password, byte[] bmcKey, AuthenticationAlgorithm algorithm) {
        // Checking first means bad credentials throw before any random number is drawn.
        checkCredentials(user, password, bmcKey);
        this.consoleSessionId = TypeConverter.intToLittleEndianByteArray(consoleSessionId);
        this.managedSystemSessionId = TypeConverter.intToLittleEndianByteArray(managedSystemSessionId);
        this.algorithm = algorithm;
        RANDOM.nextBytes(consoleRandom);
        // A null user becomes an empty name with a length byte of 0.
        final byte[] name = user == null ? new byte[0] : user.getBytes(StandardCharsets.UTF_8);
        roleAndUser = new byte[2 + name.length];
        // RAKP 1 has no code for MaximumAvailable, so it asks for Administrator, the ceiling of the
        // on-demand raising.
        final PrivilegeLevel role = level == PrivilegeLevel.MaximumAvailable ? PrivilegeLevel.Administrator : level;
        // The name-only lookup bit is ORed with the role's code into one byte.
        roleAndUser[0] = TypeConverter.intToByte(NAME_ONLY_LOOKUP | role.getCode());
        roleAndUser[1] = TypeConverter.intToByte(name.length);
        System.arraycopy(name, 0, roleAndUser, 2, name.length);
        // Arrays.copyOf pads with zero bytes, so a 3-byte password becomes those 3 bytes followed
        // by 17 zeros, and a null password becomes 20 zeros.
        userKey = Arrays.copyOf(password == null ? new byte[0] : password, KEY_LENGTH);
        // Without a BMC key both fields point to the same array, so the session integrity key is
        // then derived from the password.
        this.bmcKey = bmcKey == null || bmcKey.length == 0 ? userKey : Arrays.copyOf(bmcKey, KEY_LENGTH);
    }

    /**
     * Checks the lengths of the credentials; any may be null.
     *
     * @throws IllegalArgumentException when the user name is longer than 16 bytes in UTF-8 or the
     *         password or the BMC key is longer than 20 bytes
     */
    public static void checkCredentials(String user, byte[] password, byte[] bmcKey) {
        if (user != null && user.getBytes(StandardCharsets.UTF_8).length > MAX_USER_LENGTH) {
            throw new IllegalArgumentException("The user name is longer than " + MAX_USER_LENGTH + " bytes");
        }
        if (password != null && password.length > KEY_LENGTH) {
            throw new IllegalArgumentException("The password is longer than " + KEY_LENGTH + " bytes");
        }
        if (bmcKey != null && bmcKey.length > KEY_LENGTH) {
            throw new IllegalArgumentException("The BMC key is longer than " + KEY_LENGTH + " bytes");
        }
    }

    @Override
    public byte[] getPayloadData() {
        // Message tag and 3 reserved bytes, the managed system's session ID, the random number,
        // the role, 2 reserved bytes, the user name length and the user name.
        final byte[] message = new byte[26 + roleAndUser.length];
        System.arraycopy(managedSystemSessionId, 0, message, 4, 4);
        System.arraycopy(consoleRandom, 0, message, 8, 16);
        message[24] = roleAndUser[0];
        // Starting at roleAndUser[1] copies the length byte and the name together.
        System.arraycopy(roleAndUser, 1, message, 27, roleAndUser.length - 1);
        return message;
    }

    /**
     * Checks the key exchange authentication code of RAKP message 2: the HMAC under the user key
     * of both session IDs, both random numbers, the managed system's GUID, the role and the user.
     *
     * @throws AuthenticationException when it is wrong: the password is not the user's
     */
    public void checkRakp2(Rakp2 rakp2) throws NoSuchAlgorithmException, InvalidKeyException {
        final byte[] expected = algorithm.hmac(userKey, consoleSessionId, managedSystemSessionId, consoleRandom,
                rakp2.getManagedSystemRandom(), rakp2.getManagedSystemGuid(), roleAndUser);
        // MessageDigest.isEqual also returns false for a code of another length, such as the empty
        // code of a 40-byte RAKP 2.
        if (!MessageDigest.isEqual(expected, rakp2.getAuthCode())) {
            throw new AuthenticationException("Wrong authentication code in RAKP message 2");
        }
    }

    /**
     * @return RAKP message 3, authenticated by the HMAC under the user key of the managed system's
     *         random number, the remote console's session ID, the role and the user
     */
    public Rakp3 createRakp3(Rakp2 rakp2) throws NoSuchAlgorithmException, InvalidKeyException {
        // The session ID bytes are turned back into the int the constructor received, and this
        // HMAC takes the managed system's random number first, unlike the one in checkRakp2.
        return new Rakp3(TypeConverter.littleEndianByteArrayToInt(managedSystemSessionId),
                algorithm.hmac(userKey, rakp2.getManagedSystemRandom(), consoleSessionId, roleAndUser));
    }

    /**
     * @return the session integrity key: the HMAC under the BMC key of both random numbers, the
     *         role and the user
     */
    public byte[] getSessionIntegrityKey(Rakp2 rakp2) throws NoSuchAlgorithmException, InvalidKeyException {
        // Uses bmcKey, which equals the padded password when no BMC key was given; its result is
        // the sik to pass to checkRakp4 along with the same Rakp2.
        return algorithm.hmac(bmcKey, consoleRandom, rakp2.getManagedSystemRandom(), roleAndUser);
    }

    /**
     * Checks the integrity check value of RAKP message 4: the HMAC under the session integrity key
     * of the remote console's random number, the managed system's session ID and GUID, truncated.
     *
     * @throws AuthenticationException when it is wrong: the BMC key is not the BMC's
     */
    public void checkRakp4(Rakp4 rakp4, Rakp2 rakp2, byte[] sik) throws NoSuchAlgorithmException, InvalidKeyException {
        // The HMAC is cut to the algorithm's integrity check length, so a longer or shorter value
        // in RAKP 4 never matches.
        final byte[] expected = Arrays.copyOf(algorithm.hmac(sik, consoleRandom, managedSystemSessionId,
                rakp2.getManagedSystemGuid()), algorithm.getIntegrityCheckLength());
        if (!MessageDigest.isEqual(expected, rakp4.getIntegrityCheckValue())) {
            throw new AuthenticationException("Wrong integrity check value in RAKP message 4");
        }
    }

    /**
     * @return the user key (Kuid), which the MD5 integrity algorithms use
     */
    public byte[] getUserKey() {
        // The clone keeps callers from changing the key array, which bmcKey may share.
        return userKey.clone();
    }
}
