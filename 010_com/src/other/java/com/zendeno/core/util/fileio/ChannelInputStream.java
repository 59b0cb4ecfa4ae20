/*
 * Adapts a FileChannel to the InputStream API. It reads straight into the caller's arrays, and
 * uses the channel's own position and size for skip and available. Closing the stream closes the
 * channel.
 */
package com.zendeno.core.util.fileio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Objects;

/**
 * An input stream that reads from a channel.
 */
public class ChannelInputStream extends InputStream {
    private final FileChannel channel;

    private ByteBuffer buffer;
    private byte[] lastArray;
    private byte[] oneByte;

    public ChannelInputStream(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public int read() throws IOException {
        if (oneByte == null) {
            oneByte = new byte[1];
        }
        if (read(oneByte) == 1) {
            return oneByte[0] & 0xff;
        }
        else {
            return -1;
        }
    }

    @Override
    public int read(final byte[] bytes, final int off, final int len) throws IOException {
        Objects.checkFromIndexSize(off, len, bytes.length);
        if (len == 0) {
            return 0;
        }
        // The ByteBuffer that wraps the last array passed in is kept. When the same array comes
        // back it is reused, so repeated reads into one array skip a fresh wrap.
        final ByteBuffer dst = lastArray == bytes ? buffer : ByteBuffer.wrap(bytes);
        // Limit is set before position because position() throws if the new position is past the
        // current limit, and a reused buffer may still hold a small limit from an earlier call.
        dst.limit(Math.min(off + len, dst.capacity()));
        dst.position(off);
        buffer = dst;
        lastArray = bytes;
        return channel.read(dst);
    }

    @Override
    public int available() throws IOException {
        // Size minus position goes negative when the position is past the end, so it is clamped to
        // 0 and then capped to fit an int.
        final long available = Math.max(0L, channel.size() - channel.position());
        return available > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) available;
    }

    @Override
    public long skip(final long n) throws IOException {
        final long position = channel.position();
        long newPosition;
        if (n > 0L) {
            newPosition = position + n;
            final long all = channel.size();
            // A negative newPosition means position + n overflowed a long, so the skip stops at
            // the end of the channel. A negative n seeks backward, stops at 0, and returns a
            // negative count.
            if (newPosition < 0L || newPosition > all) {
                newPosition = all;
            }
        }
        else {
            newPosition = Long.max(position + n, 0L);
        }
        channel.position(newPosition);
        return newPosition - position;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
