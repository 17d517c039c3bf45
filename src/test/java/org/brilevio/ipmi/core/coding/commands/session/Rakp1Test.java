/*
 * Checks RAKP authentication. The first test plays the BMC side, building a RAKP message 2 whose
 * HMAC covers fields of the RAKP 1 it was sent, and expects checkRakp2 to accept it only when the
 * password matches. The second test pins derived keys 1 and 2 for SHA-256 from a fixed SIK as
 * known answers.
 */
package org.brilevio.ipmi.core.coding.commands.session;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.brilevio.ipmi.core.coding.commands.PrivilegeLevel;
import org.brilevio.ipmi.core.coding.security.AuthenticationAlgorithm;
import org.junit.jupiter.api.Test;

class Rakp1Test {

    /**
     * RAKP message 2 as a BMC with the given password sends it: its code is the HMAC-SHA1 under
     * the password of SIDm, SIDc, Rm, Rc, GUIDc, role, user length and user.
     */
    private static Rakp2 rakp2(byte[] rakp1, String password) throws Exception {
        byte[] message = new byte[60];
        message[4] = 0x78; // remote console session ID 12345678h, LS byte first
        message[5] = 0x56;
        message[6] = 0x34;
        message[7] = 0x12;
        Arrays.fill(message, 8, 40, (byte) 0xa5); // Rc and GUIDc
        Mac mac = Mac.getInstance("HmacSHA1");
        // The key is the password zero-padded or cut to 20 bytes.
        mac.init(new SecretKeySpec(Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 20), "HmacSHA1"));
        mac.update(message, 4, 4);
        mac.update(rakp1, 4, 4); // SIDc
        mac.update(rakp1, 8, 16); // Rm
        mac.update(message, 8, 32);
        // Byte 24 of RAKP 1 is the role; bytes 25 and 26 are skipped, and from 27 on come the user
        // length and name.
        mac.update(rakp1[24]);
        mac.update(rakp1, 27, rakp1.length - 27);
        System.arraycopy(mac.doFinal(), 0, message, 40, 20);
        return new Rakp2(message);
    }

    @Test
    void rakp2CodeMustComeFromTheSamePassword() throws Exception {
        Rakp1 rakp1 = new Rakp1(0x12345678, 0x0a0b0c0d, PrivilegeLevel.Operator, "admin",
                "secret".getBytes(StandardCharsets.UTF_8), null, AuthenticationAlgorithm.RakpHmacSha1);
        byte[] sent = rakp1.getPayloadData();

        assertDoesNotThrow(() -> rakp1.checkRakp2(rakp2(sent, "secret")));
        // One changed letter must change the code and fail the check.
        assertThrows(AuthenticationException.class, () -> rakp1.checkRakp2(rakp2(sent, "secreT")));
    }

    @Test
    void sha256KeysComeFromThe20ByteConstants() throws Exception {
        byte[] sik = new byte[32];
        for (int i = 0; i < sik.length; i++) {
            sik[i] = (byte) i;
        }
        AuthenticationAlgorithm sha256 = AuthenticationAlgorithm.RakpHmacSha256;

        // The expected values are fixed answers, so any change to the constants or the HMAC makes
        // them differ.
        assertEquals("8f34f198a044babe550f6217f57fc801e20bee40dd16b9712797aaf5bac3106b",
                HexFormat.of().formatHex(sha256.deriveKey(sik, 1)));
        assertEquals("4711da70e361cc4884e705f63bb297e3ba8e1c56e5de896cc0282feba64592f0",
                HexFormat.of().formatHex(sha256.deriveKey(sik, 2)));
    }
}
