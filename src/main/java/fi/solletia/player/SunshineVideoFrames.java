/*
 * Rebuilds video frames from UDP datagrams, each made of a 32-byte header followed by payload.
 * accept is called once per packet. The fields hold the frame being built and the block and shard
 * expected next, so packets must arrive in strict order. Any gap, mismatch or oversize drops the
 * partial frame until a packet that starts a new frame arrives.
 */
package fi.solletia.player;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class SunshineVideoFrames {
    private static final int HEADER_BYTES = 32;
    static final int MAX_FRAME_BYTES = 2 * 1024 * 1024;
    private final ByteArrayOutputStream assembled = new ByteArrayOutputStream();
    private int frameIndex;
    private int nextBlock;
    private int blockCount;
    private int nextShard;
    private boolean assembling;

    byte[] accept(byte[] packet, int length) {
        if (length <= HEADER_BYTES || length > packet.length || (packet[0] & 0xff) != 0x90) return null;
        int frame = littleEndianInt(packet, 20);
        int flags = packet[24];
        int blockInfo = packet[27];
        int block = (blockInfo >>> 4) & 3;
        int blocks = ((blockInfo >>> 6) & 3) + 1;
        int shardInfo = littleEndianInt(packet, 28);
        int shard = (shardInfo >>> 12) & 0x3ff;
        int shards = shardInfo >>> 22;
        if (shard >= shards || block >= blocks || (flags & 1) == 0) return null;
        // Only shard 0 of block 0 with flag 4 starts a frame, and it discards any partial frame.
        if (block == 0 && shard == 0 && (flags & 4) != 0) {
            assembled.reset();
            assembling = true;
            frameIndex = frame;
            blockCount = blocks;
            nextBlock = 0;
            nextShard = 0;
        }
        if (!assembling || frame != frameIndex || block != nextBlock
                || blocks != blockCount || shard != nextShard
                || assembled.size() + length - HEADER_BYTES > MAX_FRAME_BYTES) {
            assembling = false;
            return null;
        }
        assembled.write(packet, HEADER_BYTES, length - HEADER_BYTES);
        if (++nextShard < shards) return null;
        nextShard = 0;
        if (++nextBlock < blockCount) return null;
        assembling = false;
        byte[] encoded = assembled.toByteArray();
        // Keeps the finished frame only if its final packet had flag 2, its first byte is 1, and
        // its bytes from offset 8 begin with 00 00 01 or 00 00 00 01. Those eight leading bytes
        // are then stripped.
        if ((flags & 2) == 0 || encoded.length <= 12 || encoded[0] != 1
                || encoded[8] != 0 || encoded[9] != 0
                || (encoded[10] != 1 && (encoded[10] != 0 || encoded[11] != 1))) {
            return null;
        }
        return Arrays.copyOfRange(encoded, 8, encoded.length);
    }

    private static int littleEndianInt(byte[] value, int offset) {
        return (value[offset] & 0xff)
                | ((value[offset + 1] & 0xff) << 8)
                | ((value[offset + 2] & 0xff) << 16)
                | ((value[offset + 3] & 0xff) << 24);
    }
}
