/*
 * Base for one multiplexed channel: subclasses override the write, signalEof, terminate and
 * exitCode hooks, and close sends the exit code as a TYPE_CLOSE status just once, guarded by the
 * synchronized closed flag.
 */
package com.zendeno.frontend.elevated;

import java.io.IOException;
import java.io.InputStream;

/// A session bound to a specific channelId.
public abstract class ChannelSession {

    protected final HelperServer mux;
    protected final short channelId;
    private boolean closed;

    public ChannelSession(HelperServer mux, short channelId) {
        this.mux = mux;
        this.channelId = channelId;
    }

    /**
     * Frames carry the type code at byte 0, the channel id from byte 1 and a length at offset 3,
     * leaving 16377 payload bytes from offset 7. A final frame with length -1 follows end of
     * stream or a read error.
     */
    protected void pumpStream(InputStream in, byte typeCode) {
        byte[] buf = new byte[16384];
        buf[0] = typeCode;
        HelperServer.writeShort(buf, 1, channelId);
        try {
            int r;
            while ((r = in.read(buf, 7, buf.length - 7)) != -1) {
                if (r > 0) {
                    HelperServer.writeInt(buf, 3, r);
                    mux.writeOut(buf, 0, r + 7);
                }
            }
        } catch (IOException ignored) {
            close();
        } finally {
            HelperServer.writeInt(buf, 3, -1);
            mux.writeOut(buf, 0, 7);
        }
    }

    public void terminate() {
    }

    public void write(byte[] data) {
    }

    public void signalEof() {
    }

    protected int exitCode() {
        return 0;
    }

    public synchronized void close() {
        if (!closed) {
            signalEof();
            closed = true;
            int exitCode = exitCode();
            mux.sendStatus(channelId, HelperServer.TYPE_CLOSE, exitCode);
        }
    }
}
