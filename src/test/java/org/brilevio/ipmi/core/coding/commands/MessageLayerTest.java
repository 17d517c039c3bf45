/*
 * Checks the IPMI message layer both ways: requests encoded by IpmiCommandCoder are compared byte
 * for byte, and reply frames built by response, with both checksums, are wrapped by message into
 * an IpmiMessage and decoded by the command objects. Failing completion codes must surface as
 * IPMIException. A SendMessage must tell its bare acknowledgement from the bridged reply, and
 * every reply in that test carries the sequence number the request was encoded with.
 */
package org.brilevio.ipmi.core.coding.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.brilevio.ipmi.core.coding.commands.app.GetDeviceId;
import org.brilevio.ipmi.core.coding.commands.app.GetDeviceIdResponseData;
import org.brilevio.ipmi.core.coding.commands.app.SendMessage;
import org.brilevio.ipmi.core.coding.commands.chassis.ChassisIdentifyState;
import org.brilevio.ipmi.core.coding.commands.chassis.GetChassisStatus;
import org.brilevio.ipmi.core.coding.commands.chassis.GetChassisStatusResponseData;
import org.brilevio.ipmi.core.coding.commands.chassis.PowerRestorePolicy;
import org.brilevio.ipmi.core.coding.payload.CompletionCode;
import org.brilevio.ipmi.core.coding.payload.lan.IPMIException;
import org.brilevio.ipmi.core.coding.payload.lan.IpmiLanResponse;
import org.brilevio.ipmi.core.coding.protocol.IpmiMessage;
import org.junit.jupiter.api.Test;

class MessageLayerTest {

    /** A response message from the BMC to the remote console, checksums computed. */
    static byte[] response(int netFn, int cmd, int seq, int code, int... data) {
        // Eight fixed bytes frame the data: rqAddr, netFn, header checksum, rsAddr, rqSeq, cmd,
        // completion code and the trailing checksum.
        byte[] m = new byte[8 + data.length];
        m[0] = (byte) 0x81;
        m[1] = (byte) (netFn << 2);
        // The header checksum is the two's complement of rqAddr plus netFn, so the three bytes sum
        // to zero mod 256; for netFn 07h that is -(81h + 1Ch) = 63h.
        m[2] = (byte) -(0x81 + (netFn << 2));
        m[3] = 0x20;
        m[4] = (byte) (seq << 2);
        m[5] = (byte) cmd;
        m[6] = (byte) code;
        // The second checksum runs from rsAddr through the last data byte, and only its low eight
        // bits survive the cast below.
        int sum = 0x20 + (seq << 2) + cmd + code;
        for (int i = 0; i < data.length; i++) {
            m[7 + i] = (byte) data[i];
            sum += data[i];
        }
        m[m.length - 1] = (byte) -sum;
        return m;
    }

    static IpmiMessage message(byte[] encoded) {
        IpmiMessage message = new IpmiMessage() {
        };
        message.setPayload(new IpmiLanResponse(encoded));
        return message;
    }

    @Test
    void encodesRequestsAsTheSpecificationLaysThemOut() throws Exception {
        // rsAddr 20h, netFn 06h << 2, checksum, rqAddr 81h, rqSeq 5 << 2, cmd 01h, checksum
        assertArrayEquals(new byte[] { 0x20, 0x18, (byte) 0xc8, (byte) 0x81, 0x14, 0x01, 0x6a },
                IpmiCommandCoder.encodeRequest(new GetDeviceId(), 5).getPayloadData());

        // Send Message: track request on channel 7, then the inner request to slave 72h.
        byte[] outer = IpmiCommandCoder.encodeRequest(new SendMessage<>(7, 0x72, new GetDeviceId()), 0x45).getPayloadData();
        // Sequence 45h keeps only its low six bits, so rqSeq is 14h, the same as for sequence 5;
        // 47h is channel 7 with bit 6 set. The final F0h covers everything after the header: 81h
        // through 6Ah add up to 310h, whose low byte 10h negates to F0h.
        assertArrayEquals(new byte[] { 0x20, 0x18, (byte) 0xc8, (byte) 0x81, 0x14, 0x34, 0x47,
                0x72, 0x18, 0x76, (byte) 0x81, 0x14, 0x01, 0x6a, (byte) 0xf0 }, outer);
    }

    @Test
    void decodesResponses() throws Exception {
        // The bytes are device ID, revision with bit 7 for SDRs, firmware major and minor, IPMI
        // version and support flags, then manufacturer and product IDs LS byte first, so 57h 01h
        // 00h gives 157h.
        GetDeviceIdResponseData id = new GetDeviceId().getResponseData(message(response(0x07, 0x01, 1, 0,
                0x20, 0x81, 0x02, 0x05, 0x02, 0xbf, 0x57, 0x01, 0x00, 0x34, 0x12)));
        assertEquals(0x20, id.getDeviceId());
        assertTrue(id.providesDeviceSdrs());
        assertEquals("2.05", id.getFirmwareRevision());
        // Version byte 02h reads low nibble as major and high nibble as minor, giving 2.0; the
        // bridged reply below uses 51h for 1.5.
        assertEquals("2.0", id.getIpmiVersion());
        assertEquals(0x157, id.getManufacturerId());
        assertEquals(0x1234, id.getProductId());

        // 41h sets power on in bit 0 and restore policy 10b in bits 6:5, 10h marks the last
        // power-on as an IPMI command, and 60h sets identify supported in bit 6 with state 10b in
        // bits 5:4.
        GetChassisStatusResponseData status = new GetChassisStatus().getResponseData(message(response(0x01, 0x01, 1, 0,
                0x41, 0x10, 0x60)));
        assertTrue(status.isPowerOn());
        assertFalse(status.isPowerFault());
        assertEquals(PowerRestorePolicy.PoweredUp, status.getPowerRestorePolicy());
        assertTrue(status.wasIpmiPowerOn());
        assertTrue(status.isChassisIdentifyCommandSupported());
        assertEquals(ChassisIdentifyState.IndefiniteOn, status.getChassisIdentifyState());
    }

    @Test
    void raisesErrorCodesWithTheirWording() {
        IPMIException e = assertThrows(IPMIException.class,
                () -> new GetChassisStatus().getResponseData(message(response(0x01, 0x01, 1, 0xd4))));
        assertEquals(CompletionCode.InsufficientPrivilege, e.getCompletionCode());
        assertEquals("Insufficient privilege level (D4h)", e.getMessage());

        e = assertThrows(IPMIException.class,
                () -> new GetDeviceId().getResponseData(message(response(0x07, 0x01, 1, 0x83))));
        // 83h has no named constant, so the exception keeps the raw byte alongside Unknown.
        assertEquals(CompletionCode.Unknown, e.getCompletionCode());
        assertEquals(0x83, e.getRawCode());
    }

    @Test
    void sendMessageTellsItsAcknowledgementFromTheBridgedReply() throws Exception {
        SendMessage<GetDeviceIdResponseData> send = new SendMessage<>(7, 0x72, new GetDeviceId());
        // Encoding with sequence 3 happens before any call to answers, and every reply below
        // carries sequence 3.
        IpmiCommandCoder.encodeRequest(send, 3);

        // A Send Message reply (cmd 34h) with no data is not itself the answer, but it marks the
        // request acknowledged.
        assertFalse(send.answers(new IpmiLanResponse(response(0x07, 0x34, 3, 0))));
        assertTrue(send.isAcknowledged());

        byte[] bridged = response(0x07, 0x01, 3, 0, 0x20, 0x01, 0x02, 0x05, 0x51, 0, 0, 0, 0, 0, 0);
        assertTrue(send.answers(new IpmiLanResponse(bridged)));
        assertEquals(0x20, send.getResponseData(message(bridged)).getDeviceId());

        // response takes ints, so the bridged bytes are widened to 0..255 and nested whole as the
        // data of a second Send Message reply.
        IpmiLanResponse wrapped = new IpmiLanResponse(response(0x07, 0x34, 3, 0,
                java.util.stream.IntStream.range(0, bridged.length).map(i -> bridged[i] & 0xff).toArray()));
        assertTrue(send.answers(wrapped));
        IpmiMessage message = message(wrapped.getPayloadData());
        assertEquals("1.5", send.getResponseData(message).getIpmiVersion());
    }
}
