/*
 * Checks that an IPMI 2.0 message encoded under cipher suite 3 with two session keys decodes back
 * to its payload, and that a tampered copy does not.
 */
package org.brilevio.ipmi.core.coding.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.brilevio.ipmi.core.coding.payload.IpmiPayload;
import org.brilevio.ipmi.core.coding.security.CipherSuite;
import org.junit.jupiter.api.Test;

class Ipmi20MessageTest {

    @Test
    void tamperedMessageFailsTheIntegrityCheck() throws Exception {
        CipherSuite suite = CipherSuite.forId(3);
        byte[] k1 = new byte[20];
        byte[] k2 = new byte[20];
        Arrays.fill(k2, (byte) 2);
        byte[] payload = { 1, 2, 3, 4, 5 };
        byte[] sent = new Ipmi20Message(PayloadType.Sol, 7, 1, new IpmiPayload() {
            @Override
            public byte[] getPayloadData() {
                return payload;
            }
        }).encode(suite, k1, k2);

        assertArrayEquals(payload,
                Ipmi20Message.decode(sent, sent.length, 7, suite, k1, k2).getPayload().getPayloadData());
        // Flipping one bit of byte 20 must be caught, and decode reports this as null instead of
        // throwing.
        sent[20] ^= 1;
        assertNull(Ipmi20Message.decode(sent, sent.length, 7, suite, k1, k2));
    }
}
