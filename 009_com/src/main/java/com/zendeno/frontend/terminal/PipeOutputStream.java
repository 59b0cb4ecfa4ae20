/*
 * Feeds bytes to the terminal's CHANNEL_3. Each write copies the data into the owner's
 * commandBuffer from position 0 and lets writeBytes push it through write0.
 */
package com.zendeno.frontend.terminal;

import java.io.IOException;
import java.io.OutputStream;

class PipeOutputStream extends OutputStream
{
    private final PtyTerminal owner;

    public PipeOutputStream(PtyTerminal owner)
    {
        this.owner = owner;
    }

    @Override
    public void write(int b) throws IOException
    {
        owner.commandBuffer.rewind();
        owner.commandBuffer.put((byte) b);
        owner.writeBytes(PtyTerminal.CHANNEL_3, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException
    {
        // Larger arrays go in slices of at most BUFFER_SIZE. For example, len 20000 writes 8192,
        // 8192 and then 3616 bytes, each slice reusing commandBuffer from its start.
        while (len > 0)
        {
            int nBytes = Math.min(len, PtyTerminal.BUFFER_SIZE);
            owner.commandBuffer.rewind();
            owner.commandBuffer.put(b, off, nBytes);
            owner.writeBytes(PtyTerminal.CHANNEL_3, nBytes);
            off += nBytes;
            len -= nBytes;
        }
    }

    @Override
    public void close() throws IOException
    {
        synchronized (owner)
        {
            PtyTerminal.closeHandle0(owner.nativeHandle, PtyTerminal.CHANNEL_3);
        }
    }
}
