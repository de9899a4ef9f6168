/*
 * Runs an ENet-style reliable control channel over a connected UDP socket. connect performs the
 * handshake with retries and returns an instance holding the peer header taken from the reply.
 * tick must then be called repeatedly with the current time: it drains incoming packets,
 * acknowledges reliable commands and detects disconnects. It also keeps at most one AES-GCM-sealed
 * message in flight, resending it until acknowledged. The instance keeps sequence, nonce and
 * pending across calls.
 */
package fi.solletia.player;

import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SunshineControl {
    private final DatagramSocket socket;
    private final byte[] receive = new byte[2048];
    /**
     * This 16-bit header is built from the handshake reply and starts every outgoing packet.
     */
    private final int peerHeader;
    private final SecretKeySpec key;
    /**
     * nonce advances once per sealed message, and sequence once per queued message.
     */
    private int nonce, sequence;
    /**
     * pending holds the framed, encrypted message and is resent until an acknowledgement clears
     * it.
     */
    private byte[] pending;
    private long nextSend, retryAt;

    private SunshineControl(DatagramSocket socket, int peerHeader, byte[] keyMaterial) {
        this.socket = socket;
        this.peerHeader = peerHeader;
        this.key = new SecretKeySpec(keyMaterial, "AES");
    }

    static SunshineControl connect(DatagramSocket socket, InetAddress host, int port, int connectData, byte[] key) throws IOException {
        // Connecting fixes the peer address, so receive only returns datagrams from that host and
        // port.
        socket.connect(host, port);
        // Six attempts of 450 ms each bound the handshake to about 2.7 s of waiting.
        socket.setSoTimeout(450);
        int localId = new SecureRandom().nextInt();
        byte[] received = new byte[2048];
        for (int attempt = 0; attempt < 6; attempt++) {
            // The low 16 bits of uptime are sent as the sent time.
            int time = (int) SystemClock.elapsedRealtime() & 0xffff;
            // ENet CONNECT command from an unassigned peer
            ByteBuffer connectCommand = ByteBuffer.allocate(52);
            // The fields add up to exactly the 52 bytes allocated, so array() sends no slack.
            connectCommand.putShort((short) 0x8fff).putShort((short) time).put((byte) 0x82).put((byte) -1)
                    .putShort((short) 1).putShort((short) 0).put((byte) -1).put((byte) -1)
                    .putInt(1400).putInt(65536).putInt(2).putInt(0).putInt(0).putInt(5000)
                    .putInt(2).putInt(2).putInt(localId).putInt(connectData);
            socket.send(new DatagramPacket(connectCommand.array(), connectCommand.capacity()));
            DatagramPacket packet = new DatagramPacket(received, received.length);
            try { socket.receive(packet); } catch (SocketTimeoutException ignored) { continue; }
            // The reply must reach offset 48, because of the getInt(44) check below.
            if (packet.getLength() < 48) continue;
            ByteBuffer response = ByteBuffer.wrap(received, 0, packet.getLength());
            // The mask ignores bits 0x3000. The header must have the top bit set and every other
            // bit clear.
            int peer = response.getShort() & 0xcfff;
            if (peer != 0x8000) continue;
            short peerTime = response.getShort();
            // The command's low nibble must be 3 and the channel byte must be 255.
            if ((response.get() & 0xf) != 3 || (response.get() & 0xff) != 255) continue;
            int command = response.getShort() & 0xffff;
            int peerSequence = response.getShort() & 0xfff;
            response.get();
            int logicalChannel = response.get() & 3;
            // The absolute read at offset 44 requires the reply to echo this connection's localId.
            if (peerSequence == 0xfff || response.getInt(44) != localId) continue;
            ByteBuffer ack = ByteBuffer.allocate(10);
            // The 12-bit sequence is combined with the channel in bits 12–13. The same value
            // becomes peerHeader for all later packets.
            int sequenceAndChannel = peerSequence | (logicalChannel << 12);
            ack.putShort((short) sequenceAndChannel).put((byte) 1)
                    .put((byte) -1).putShort((short) command).putShort((short) command)
                    .putShort(peerTime);
            socket.send(new DatagramPacket(ack.array(), ack.capacity()));
            // A 1 ms timeout makes the receives in tick return almost at once when idle.
            socket.setSoTimeout(1);
            return new SunshineControl(socket, sequenceAndChannel, key);
        }
        throw new IOException("Sunshine ENet control connection timed out");
    }

    void tick(long now) throws Exception {
        // At most eight datagrams are read per call, which bounds the time each tick spends.
        for (int i = 0; i < 8; i++) {
            DatagramPacket packet = new DatagramPacket(receive, receive.length);
            try { socket.receive(packet); } catch (SocketTimeoutException ignored) { break; }
            ByteBuffer protocol = ByteBuffer.wrap(receive, 0, packet.getLength());
            if (protocol.remaining() < 2) continue;
            int flags = protocol.getShort() & 0xffff;
            // Packets with any bit of 0x4fff set are skipped. For example, 0x8000 passes and
            // 0x8001 does not.
            if ((flags & 0x4fff) != 0) continue;
            boolean ack = (flags & 0x8000) != 0;
            // The sent time is present only when the ack flag is set, and it is echoed in
            // acknowledgements.
            int peerTime = ack && protocol.remaining() >= 2 ? protocol.getShort() & 0xffff : 0;
            while (protocol.remaining() >= 4) {
                int commandFlags = protocol.get() & 0xff;
                int channel = protocol.get() & 0xff;
                int commandSequence = protocol.getShort() & 0xffff;
                int type = commandFlags & 0x0f;
                // Acknowledgements clear the pending message and are never acknowledged themselves
                if (type == 0x01) {
                    if (protocol.remaining() < 4) break;
                    // This comparison matches because the outgoing header and this check both use
                    // sequence after its increment.
                    if (channel == 0 && (protocol.getShort(protocol.position()) & 0xffff) == (sequence & 0xffff))
                        pending = null;
                    protocol.position(protocol.position() + 4);
                    continue;
                }
                // skip is the body length after the 4-byte command header. The 0x07 and 0x09 types
                // carry a length at body offset 2 and 0x06 at offset 0, so a 0x06 command with
                // length 10 gives a skip of 12. Unknown types yield -1.
                int skip = switch (type) {
                    case 0x05 -> 0;
                    case 0x0a -> 8;
                    case 0x0b -> 12;
                    case 0x04 -> 4;
                    case 0x07, 0x09 -> {
                        if (protocol.remaining() < 4) yield -1;
                        yield 4 + (protocol.getShort(protocol.position() + 2) & 0xffff);
                    }
                    case 0x06 -> {
                        if (protocol.remaining() < 2) yield -1;
                        yield 2 + (protocol.getShort(protocol.position()) & 0xffff);
                    }
                    case 0x03 -> 40;
                    default -> -1;
                };
                // Unknown or truncated commands end parsing of the rest of the packet.
                if (skip < 0 || skip > protocol.remaining()) break;
                // Only commands with flag 0x80, in a packet carrying the ack header flag, are
                // acknowledged.
                if (ack && (commandFlags & 0x80) != 0) {
                    ByteBuffer response = ByteBuffer.allocate(10);
                    response.putShort((short) peerHeader).put((byte) 1).put((byte) channel)
                            .putShort((short) commandSequence).putShort((short) commandSequence)
                            .putShort((short) peerTime);
                    socket.send(new DatagramPacket(response.array(), response.capacity()));
                }
                // A type 0x04 command is acknowledged first and then ends the connection with an
                // exception.
                if (type == 0x04) throw new IOException("Sunshine closed the control connection");
                protocol.position(protocol.position() + skip);
            }
        }
        // A new message is queued only after the previous one is acknowledged and 250 time units
        // after the last one was queued. The first uses command 0x0302 and later ones 0x0200.
        if (pending == null && now >= nextSend) {
            short command = sequence == 0 ? (short) 0x0302 : 0x0200;
            byte[] plain = sequence == 0 ? new byte[2]
                    : new byte[]{4, 0, 0, 0, 0, 0, 0, 0};
            pending = seal(command, plain); sequence++; retryAt = now; nextSend = now + 250;
        }
        // An unacknowledged message is resent every 350 time units, reusing the same sealed bytes
        // and nonce.
        if (pending != null && now >= retryAt) {
            ByteBuffer message = ByteBuffer.allocate(pending.length + 10);
            // The 10 header bytes are the peer header with the ack flag, the low 16 bits of now,
            // the command byte, channel 0, the sequence and the length.
            message.putShort((short) (peerHeader | 0x8000)).putShort((short) now).put((byte) 0x86)
                    .put((byte) 0).putShort((short) sequence).putShort((short) pending.length).put(pending);
            socket.send(new DatagramPacket(message.array(), message.capacity()));
            retryAt = now + 350;
        }
    }

    // Encrypts a control message and frames it as: type 1, length, sequence, GCM tag, ciphertext
    private byte[] seal(int type, byte[] payload) throws Exception {
        // The nonce goes little-endian into IV bytes 0–3, bytes 4–9 stay zero, and bytes 10–11 are
        // set to 'C'.
        byte[] iv = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(nonce).putLong(0).array();
        iv[10] = iv[11] = 'C';
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] plain = ByteBuffer.allocate(payload.length + 4).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) type).putShort((short) payload.length).put(payload).array();
        byte[] encrypted = cipher.doFinal(plain);
        // doFinal returns the ciphertext followed by the 16-byte tag, and the frame reorders them
        // to put the tag first. The length field counts the nonce, tag and ciphertext. A 2-byte
        // payload gives 6 plain bytes and 22 encrypted bytes, so the length field is 26 and the
        // frame is 30 bytes.
        int tagOffset = encrypted.length - 16;
        return ByteBuffer.allocate(encrypted.length + 8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 1).putShort((short) (encrypted.length + 4)).putInt(nonce++)
                .put(encrypted, tagOffset, 16).put(encrypted, 0, tagOffset).array();
    }
}
