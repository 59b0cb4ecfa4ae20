/*
 * Adapts a FileChannel to an InputStream, reading at the channel's own position and moving it
 * forward. The ByteBuffer that wraps the last caller array is kept and reused when the same array
 * is passed again.
 */
package com.zendeno.core.util.fileio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class ChannelInputStream
extends InputStream {
    private final FileChannel channel;
    private ByteBuffer buffer;
    private byte[] bufferArray;
    private byte[] singleByte;

    public ChannelInputStream(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        if (this.singleByte == null) {
            this.singleByte = new byte[1];
        }
        // Any result other than 1, including -1 at the end of the channel, is reported as -1.
        if (this.read(this.singleByte) == 1) {
            return this.singleByte[0] & 255;
        }
        return -1;
    }

    @Override
    public int read(byte[] bytes, int offset, int length) throws IOException {
        Objects.checkFromIndexSize(offset, length, bytes.length);
        if (length == 0) {
            return 0;
        }
        ByteBuffer bb = this.bufferArray == bytes ? this.buffer : ByteBuffer.wrap(bytes);
        // The limit is set before the position because ByteBuffer rejects a position beyond the
        // current limit, and a reused buffer may still hold the limit of a shorter read.
        bb.limit(Math.min(offset + length, bb.capacity()));
        bb.position(offset);
        this.buffer = bb;
        this.bufferArray = bytes;
        // Returns the number of bytes read, which may be fewer than length, or -1 at the end of
        // the channel.
        return this.channel.read(bb);
    }

    @Override
    public int available() throws IOException {
        long available = Math.max(0L, this.channel.size() - this.channel.position());
        if (available > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int)available;
    }

    @Override
    public long skip(long count) throws IOException {
        long pos = this.channel.position();
        if (count > 0L) {
            long newPos = pos + count;
            long size = this.channel.size();
            // A newPos below zero catches long overflow; for example, pos 10, size 100 and count
            // 200 give newPos 100 and return 90.
            if (newPos < 0L || newPos > size) {
                newPos = size;
            }
            this.channel.position(newPos);
            return newPos - pos;
        }
        // Negative counts move back but not before 0: pos 10 with count -25 moves to 0 and returns
        // -10.
        long newPos = Long.max(pos + count, 0L);
        this.channel.position(newPos);
        return newPos - pos;
    }

    @Override
    public void close() throws IOException {
        this.channel.close();
    }
}
