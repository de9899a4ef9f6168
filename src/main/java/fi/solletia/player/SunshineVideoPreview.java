/*
 * Runs a live stream after negotiation. It connects the control channel and the video and audio
 * UDP sockets, plays audio on its own thread, and feeds reassembled frames to an H.264 MediaCodec
 * that renders to the given Surface. One loop runs until stopRequested returns true. On each pass
 * it ticks control every 50 ms, pings every 400 ms, waits up to 150 ms for a datagram and releases
 * at most one decoded image. The sockets close and the decoder is released on every exit.
 */
package fi.solletia.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SunshineVideoPreview {
    private SunshineVideoPreview() {}

    /**
     * Blocks the calling thread until stop or failure. firstFrameShown runs once on this thread,
     * after the first image reaches the surface. Errors in the loop propagate as exceptions, while
     * onError serves the audio thread.
     */
    static void show(
            String host,
            int basePort,
            Map<String, String> negotiation,
            byte[] controlKey,
            SunshineQuality quality,
            Surface surface,
            BooleanSupplier stopRequested,
            Runnable firstFrameShown,
            Consumer<String> onError) throws Exception {
        SunshineVideoFrames assembler = new SunshineVideoFrames();
        MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        // Recorded so that finally calls stop only on a started codec; release runs in every case.
        boolean configured = false;
        try (DatagramSocket socket = new DatagramSocket();
             DatagramSocket audioSocket = new DatagramSocket();
             DatagramSocket controlSocket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName(host);
            String encodedConnectData = negotiation.get("control-connect-data");
            if (encodedConnectData == null) throw new IOException("Sunshine did not supply ENet connection data");
            // When a transport header lacks server_port, the port falls back to an offset from
            // basePort: video +9, control +10 and audio +11. The connect data is parsed as
            // unsigned, so 4294967295 becomes -1.
            SunshineControl control = SunshineControl.connect(
                    controlSocket,
                    address,
                    port(negotiation.get("control-transport"), basePort + 10),
                    Integer.parseUnsignedInt(encodedConnectData),
                    controlKey);
            // A connected UDP socket fixes its peer, so ping can send packets without an address
            // and receive accepts datagrams only from that peer.
            socket.connect(address, port(negotiation.get("transport"), basePort + 9));
            audioSocket.connect(address, port(negotiation.get("audio-transport"), basePort + 11));
            Thread audio = new Thread(() -> {
                try {
                    SunshineAudio.play(audioSocket, stopRequested, onError);
                } catch (Exception | LinkageError error) {
                    // Failures after a stop request, or after the try block has closed
                    // audioSocket, are expected during shutdown and are not reported.
                    if (!stopRequested.getAsBoolean() && !audioSocket.isClosed()) {
                        Log.w("SolleTia", "Sunshine stereo audio failed", error);
                        onError.accept(error.getClass().getSimpleName() + " · " + error.getMessage());
                    }
                }
            }, "SolleTia Sunshine audio");
            audio.start();
            socket.setReceiveBufferSize(512 * 1024);
            socket.setSoTimeout(150); // short timeout keeps the loop ticking control and checking for stop.
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, quality.width, quality.height);
            // Matches the assembler's frame cap so any frame it returns should fit; the capacity
            // check below still guards against a smaller buffer.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, SunshineVideoFrames.MAX_FRAME_BYTES);
            decoder.configure(format, surface, null, 0);
            decoder.start();
            configured = true;
            byte[] buffer = new byte[2048];
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            MediaCodec.BufferInfo output = new MediaCodec.BufferInfo();
            long started = SystemClock.elapsedRealtime();
            long lastImageAt = started;
            long nextControlAt = started;
            long nextPingAt = started;
            int pingSequence = 0;
            int packets = 0;
            int encodedFrames = 0;
            boolean imageShown = false;
            while (!stopRequested.getAsBoolean()) {
                long now = SystemClock.elapsedRealtime();
                // The timer starts when the loop starts, so both startup and later stalls get nine
                // seconds. In the message, UDP 0 means no video datagram arrived at all.
                if (now - lastImageAt >= 9_000) throw new IOException("No decoded image · UDP " + packets + " · H.264 " + encodedFrames);
                if (now >= nextControlAt) {
                    control.tick(now);
                    nextControlAt = now + 50;
                }
                if (now >= nextPingAt) {
                    // Video and audio share one sequence number, which increments once per round.
                    ping(socket, negotiation.get("x-ss-ping-payload"), pingSequence);
                    ping(audioSocket, negotiation.get("audio-ping"), pingSequence++);
                    nextPingAt = now + 400;
                }
                try {
                    // receive shrinks the packet length to the last datagram's size, so the full
                    // capacity is restored before each call.
                    datagram.setLength(buffer.length);
                    socket.receive(datagram);
                    packets++;
                    byte[] frame = assembler.accept(buffer, datagram.getLength());
                    if (frame != null) {
                        // Waits up to 10 ms for an input buffer; if none is free, the frame is
                        // dropped.
                        int slot = decoder.dequeueInputBuffer(10_000);
                        if (slot >= 0) {
                            ByteBuffer input = decoder.getInputBuffer(slot);
                            if (input == null || input.capacity() < frame.length) throw new IOException("H.264 frame exceeds decoder buffer");
                            ((Buffer) input).clear();
                            input.put(frame);
                            // Presentation time is in microseconds since the start, so a frame 1.5
                            // s in gets 1500000.
                            decoder.queueInputBuffer(slot, 0, frame.length, (now - started) * 1_000, 0);
                            encodedFrames++;
                        }
                    }
                } catch (SocketTimeoutException ignored) {
                    // No packet arrived in time; keep draining decoded output.
                }
                // Polls without waiting; negative results such as try-again or format-changed are
                // ignored.
                int rendered = decoder.dequeueOutputBuffer(output, 0);
                if (rendered >= 0) {
                    decoder.releaseOutputBuffer(rendered, true);
                    lastImageAt = SystemClock.elapsedRealtime();
                    if (!imageShown) {
                        imageShown = true;
                        firstFrameShown.run();
                    }
                }
            }
        } finally {
            if (configured) decoder.stop();
            decoder.release();
        }
    }

    /**
     * A 16-character payload becomes 20 bytes: its ASCII bytes followed by the sequence as a
     * big-endian int, so sequence 3 appends 00 00 00 03. Any other payload, including null, sends
     * the literal PING.
     */
    private static void ping(DatagramSocket socket, String payload, int sequence) throws IOException {
        byte[] data;
        if (payload != null && payload.length() == 16) {
            data = ByteBuffer.allocate(20)
                    .put(payload.getBytes(StandardCharsets.US_ASCII))
                    .putInt(sequence)
                    .array();
        } else {
            data = "PING".getBytes(StandardCharsets.US_ASCII);
        }
        socket.send(new DatagramPacket(data, data.length));
    }

    /**
     * Finds server_port=N at the start of the text or after a semicolon, ignoring case. For
     * example, unicast;server_port=48000-48001 gives 48000. A missing transport or parameter
     * returns defaultPort, and a value outside 1 to 65535 throws.
     */
    private static int port(String transport, int defaultPort) throws IOException {
        if (transport == null) return defaultPort;
        Matcher match = Pattern
                .compile("(?:^|;)\\s*server_port=(\\d+)", Pattern.CASE_INSENSITIVE)
                .matcher(transport);
        if (!match.find()) return defaultPort;
        int value = Integer.parseInt(match.group(1));
        if (value < 1 || value > 65_535) throw new IOException("Invalid Sunshine UDP port");
        return value;
    }
}
