/*
 * Receives RTP-framed Opus audio over UDP, decodes it with a MediaCodec Opus decoder and streams
 * 48 kHz 16-bit stereo PCM into an AudioTrack until the stop supplier returns true or the socket
 * closes. play owns the track and decode owns the codec, and each is released in a finally block,
 * so an exception still frees both. Each loop pass waits up to 20 ms for one datagram, queues its
 * payload, then drains every ready output buffer into the track. opusOffset is the only packet
 * filter: datagrams that are not RTP with payload type 97 are counted and ignored.
 */
package fi.solletia.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

final class SunshineAudio {
    private static final int RATE = 48_000;

    private SunshineAudio() {}

    static void play(DatagramSocket socket, BooleanSupplier shouldStop, Consumer<String> statusConsumer) throws Exception {
        // A result of zero or a negative error code means the device cannot play this format, so
        // playback stops before any track is built.
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IOException("Stereo audio output is unavailable");
        // The requested buffer is 200 * 4 * 12 = 9,600 bytes, which is 2,400 four-byte stereo
        // frames, or 50 ms at 48 kHz. It is raised to the device minimum if that is larger.
        AudioTrack track = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build())
                .setAudioFormat(new AudioFormat.Builder()
                        .setSampleRate(RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build())
                .setBufferSizeInBytes(Math.max(min, 200 * 4 * 12))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build();
        try {
            // The builder can return a track that failed to initialize, and the finally below
            // still releases it.
            if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException("Could not open stereo audio");
            decode(socket, track, shouldStop, statusConsumer);
        } finally { track.release(); }
    }

    private static void decode(DatagramSocket socket, AudioTrack track, BooleanSupplier shouldStop, Consumer<String> statusConsumer)
            throws Exception {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 2);
        // OpusHead: version 1, two channels, no pre-skip, 48 kHz, zero gain, mapping family 0
        ByteBuffer head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN);
        // The header is 8 magic bytes, version, channel count, pre-skip, sample rate, gain and
        // mapping family, which adds up to 8+1+1+2+4+2+1 = 19 bytes. rewind is needed because the
        // relative puts leave the position at the end.
        head.put(new byte[]{'O','p','u','s','H','e','a','d',1,2}).putShort((short) 0).putInt(RATE).putShort((short) 0).put((byte) 0).rewind();
        format.setByteBuffer("csd-0", head);
        format.setByteBuffer("csd-1", ByteBuffer.allocate(8));
        // The absolute putLong leaves the buffer's position at 0, so no rewind is needed here,
        // unlike with csd-0.
        format.setByteBuffer("csd-2", ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(0, 80_000_000L));
        MediaCodec decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS);
        // If configure or start fails, the decoder is released here, because the outer try/finally
        // has not been entered yet.
        try {
            decoder.configure(format, null, null, 0);
            decoder.start();
        } catch (Throwable e) {
            decoder.release();
            throw e;
        }
        try {
            track.play();
            // The short timeout lets the loop recheck shouldStop and drain decoded output even
            // when no packets arrive.
            socket.setSoTimeout(20);
            byte[] packet = new byte[2048];
            DatagramPacket input = new DatagramPacket(packet, packet.length);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            long startedAt = SystemClock.elapsedRealtime();
            int lastSequence = -1;
            int packets = 0, opus = 0, playedBytes = 0;
            long timestamp = 0;
            boolean reported = false;
            while (!shouldStop.getAsBoolean() && !socket.isClosed()) {
                try {
                    // receive shrinks the packet's length to the last datagram's size, so the
                    // length is reset to the full 2,048 bytes before each call.
                    input.setLength(packet.length);
                    socket.receive(input);
                    packets++;
                    int offset = opusOffset(packet, input.getLength());
                    if (offset >= 0) {
                        opus++;
                        int sequence = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
                        // The difference is taken modulo 65,536, so the wrap from 65,535 to 0
                        // gives delta 1. Deltas of 32,768 or more count as older packets, and the
                        // first packet counts as delta 1.
                        int delta = lastSequence < 0 ? 1 : ((sequence - lastSequence) & 0xffff);
                        // Duplicate or older packets are dropped without moving the sequence forward
                        if (delta > 0 && delta < 32_768) {
                            // Each sequence step adds 5,000 µs to the presentation time, so a gap
                            // of 3 adds 15,000.
                            timestamp += delta * 5_000L;
                            int inputIndex = decoder.dequeueInputBuffer(0);
                            // When no input buffer is free the packet is not queued, but
                            // lastSequence still advances past it.
                            if (inputIndex >= 0) {
                                ByteBuffer encoded = decoder.getInputBuffer(inputIndex);
                                int dataLength = input.getLength() - offset;
                                // A payload that will not fit in the input buffer ends playback
                                // with an exception.
                                if (encoded == null || encoded.capacity() < dataLength) throw new IOException("Invalid Opus payload length");
                                encoded.clear();
                                encoded.put(packet, offset, dataLength);
                                decoder.queueInputBuffer(inputIndex, 0, dataLength, timestamp, 0);
                            }
                            lastSequence = sequence;
                        }
                    }
                } catch (SocketTimeoutException ignored) {}
                // This one-time diagnostic fires after 4.5 s and only reports when no PCM has been
                // written yet. reported is set either way, so it never fires twice.
                if (!reported && SystemClock.elapsedRealtime() - startedAt >= 4_500L) {
                    if (playedBytes == 0) statusConsumer.accept("UDP " + packets + " · Opus " + opus + " · PCM " + playedBytes);
                    reported = true;
                }
                // Any negative index, including the format-changed and try-later codes, ends this
                // drain pass.
                while (!shouldStop.getAsBoolean()) {
                    int outputIndex = decoder.dequeueOutputBuffer(info, 0);
                    if (outputIndex < 0) break;
                    try {
                        ByteBuffer decoded = decoder.getOutputBuffer(outputIndex);
                        if (decoded != null && info.size > 0) {
                            decoded.position(info.offset);
                            decoded.limit(info.offset + info.size);
                            // A non-blocking write may accept fewer than info.size bytes, and only
                            // the accepted count is added to playedBytes.
                            int written = track.write(decoded, info.size, AudioTrack.WRITE_NON_BLOCKING);
                            if (written > 0) playedBytes += written;
                            if (written < 0) throw new IOException("Stereo audio write failed: " + written);
                        }
                    } finally { decoder.releaseOutputBuffer(outputIndex, false); }
                }
            }
        } finally {
            // stop is wrapped so that release still runs if stop throws.
            try { decoder.stop(); } finally { decoder.release(); }
        }
    }

    // Returns the payload offset of an RTP packet with payload type 97, or -1
    static int opusOffset(byte[] packet, int length) {
        // The packet must be longer than the 12-byte fixed RTP header, and the length must fit the
        // array.
        if (length <= 12 || length > packet.length) return -1;
        int first = packet[0] & 0xff;
        // A top nibble of 0x80 requires version 2 with the padding and extension bits clear. The
        // 0x7f mask drops the marker bit before the payload type is compared.
        if ((first & 0xf0) != 0x80 || (packet[1] & 0x7f) != 97) return -1;
        // Each CSRC entry adds 4 bytes, so a first byte of 0x82 gives an offset of 12 + 8 = 20. At
        // least one payload byte must follow.
        int offset = 12 + (first & 0x0f) * 4;
        return offset < length ? offset : -1;
    }
}
