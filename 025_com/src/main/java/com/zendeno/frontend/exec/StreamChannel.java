/*
 * Base class for one multiplexed channel. It holds the multiplexer and the channel id, copies an
 * input stream to the multiplexer as framed chunks, and sends one CLOSE control message carrying
 * the exit code.
 */
package com.zendeno.frontend.exec;

import java.io.IOException;
import java.io.InputStream;

public abstract class StreamChannel {
    protected final ChannelMultiplexer multiplexer;
    protected final short channelId;

    private boolean closed;

    public StreamChannel(ChannelMultiplexer multiplexer, short channelId) {
        this.multiplexer = multiplexer;
        this.channelId = channelId;
    }

    protected void pumpOutput(InputStream in, byte streamId) {
        // header: stream type, channel id (2 bytes), payload length (4 bytes)
        byte[] buffer = new byte[16384];
        // The payload is read directly after the 7-byte header, so a single writeBytes sends both.
        // Each frame carries at most 16377 bytes.
        buffer[0] = streamId;
        ChannelMultiplexer.writeShort(buffer, 1, channelId);
        try {
            int read;
            while ((read = in.read(buffer, 7, buffer.length - 7)) != -1) {
                if (read > 0) {
                    ChannelMultiplexer.writeInt(buffer, 3, read);
                    multiplexer.writeBytes(buffer, 0, read + 7);
                }
            }
        } catch (IOException e) {
            finish();
        } finally {
            // A length of -1 marks the end of the stream; it is sent after EOF or after an IO
            // error.
            ChannelMultiplexer.writeInt(buffer, 3, -1);
            multiplexer.writeBytes(buffer, 0, 7);
        }
    }

    public void close() {
    }

    public void write(byte[] data) {
    }

    public void sendEof() {
    }

    protected int exitCode() {
        return 0;
    }

    public synchronized void finish() {
        // The closed flag makes this run only once. sendEof runs before CLOSE is sent.
        if (!closed) {
            sendEof();
            closed = true;
            this.multiplexer.sendControl(this.channelId, ChannelMultiplexer.CLOSE, this.exitCode());
        }
    }

}
