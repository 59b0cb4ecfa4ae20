/*
 * Exposes one native channel of a PtyTerminal as an InputStream. Each read asks read0 to place up
 * to the requested bytes in the ByteBuffer shared with native code, then copies them out starting
 * at position 0. The owner's nativeHandle selects the terminal and fd selects the channel, so
 * buffer must be the one native code fills for that fd. Error codes become IOExceptions, and a
 * count of zero is reported as end of stream (-1).
 */
package com.zendeno.frontend.terminal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

class PipeInputStream extends InputStream
{
    private final PtyTerminal owner;
    private final ByteBuffer buffer;
    private final int fd;

    public PipeInputStream(PtyTerminal owner, ByteBuffer buffer, int fd)
    {
        this.owner = owner;
        this.buffer = buffer;
        this.fd = fd;
    }

    @Override
    public int available() throws IOException
    {
        int result = PtyTerminal.available0(owner.nativeHandle, fd);
        if (result == PtyTerminal.ERROR_PIPE)
        {
            throw new IOException("error checking pipe availability");
        }
        // Negative results other than ERROR_PIPE are reported as zero bytes available rather than
        // as an error.
        return Math.max(result, 0);
    }

    @Override
    public int read() throws IOException
    {
        int count = PtyTerminal.read0(owner.nativeHandle, fd, 1);
        switch (count)
        {
            case PtyTerminal.ERROR_CODE -> throw new IOException("Could not read from stream");
            case 0 -> {
                return -1;
            }
            case 1 -> {
                // Rewinding reads the byte that native code just placed at the start of the
                // buffer, whatever a previous read left as the position.
                buffer.rewind();
                return buffer.get() & 0xff;
            }
            default -> throw new IOException("Unexpected read count: " + count);
        }
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException
    {
        // The request is capped at BUFFER_SIZE, so a caller passing a larger len gets a short read
        // and must call again.
        int count = PtyTerminal.read0(owner.nativeHandle, fd, Math.min(len, PtyTerminal.BUFFER_SIZE));
        switch (count)
        {
            case PtyTerminal.ERROR_CODE -> throw new IOException("Could not read from stream");
            case 0 -> {
                return -1;
            }
            default -> {
                buffer.rewind();
                buffer.get(b, off, count);
                return count;
            }
        }
    }

    @Override
    public void close() throws IOException
    {
        // Locks on owner, the monitor that PtyTerminal's synchronized close and terminate also
        // hold, so closing a channel does not interleave with them.
        synchronized (owner)
        {
            PtyTerminal.closeHandle0(owner.nativeHandle, fd);
        }
    }
}
