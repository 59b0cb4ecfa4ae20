package com.zendeno.frontend.exec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries the streams of several commands over one output stream. Every frame starts with a
 * 7-byte header: the frame type, the channel id (2 bytes) and a 4-byte value, all big-endian.
 * Stream frames (STDOUT, STDERR) give the payload length as value, -1 marking the end of the
 * stream; a STDIN frame without payload acknowledges a write to the command's input; control
 * frames (OPEN, CLOSE) give a status, the exit code for CLOSE.
 */
public class ChannelMultiplexer {
    public static final byte STDIN = 0;
    public static final byte STDOUT = 1;
    public static final byte STDERR = 2;
    public static final byte OPEN = 3;
    public static final byte CLOSE = 4;

    /**
     * Runs the pumps of all channels: each channel needs a thread per stream and one waiting for
     * the process.
     */
    final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "channel pump");
        thread.setDaemon(true);
        return thread;
    });

    private final OutputStream out;
    private boolean failed;

    public ChannelMultiplexer(OutputStream out) {
        this.out = out;
    }

    /**
     * Writes whole frames; the lock keeps frames of different pump threads from interleaving.
     * After a write fails, the stream is treated as gone and later frames are dropped.
     */
    public synchronized void writeBytes(byte[] buffer, int offset, int length) {
        if (failed) {
            return;
        }
        try {
            out.write(buffer, offset, length);
            out.flush();
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }
    }

    public void sendControl(short channelId, byte type, int value) {
        byte[] frame = new byte[7];
        frame[0] = type;
        writeShort(frame, 1, channelId);
        writeInt(frame, 3, value);
        writeBytes(frame, 0, frame.length);
    }

    public static void writeShort(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) (value >>> 8);
        buffer[offset + 1] = (byte) value;
    }

    public static void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }
}
