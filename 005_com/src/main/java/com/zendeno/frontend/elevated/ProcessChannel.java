/*
 * Runs a local process for one channel. After announcing TYPE_EXEC, it hands four jobs to
 * mux.workers: framing stdout as TYPE_OK, framing stderr as TYPE_END, feeding queued input to
 * stdin, and calling close once the process exits.
 */
package com.zendeno.frontend.elevated;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/// A [ChannelSession] backed by a local process.
class ProcessChannel extends ChannelSession {

    /**
     * End-of-input marker recognized by identity, so a zero-length array passed to write is
     * written as data rather than ending input.
     */
    private static final byte[] emptyChunk = new byte[0];

    private final Process process;
    private final OutputStream processInput;
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();

    public ProcessChannel(HelperServer mux, short channelId, List<String> args) throws IOException {
        super(mux, channelId);
        ProcessBuilder builder = new ProcessBuilder(args);
        builder.environment().put("INSTALL4J_JAVA_HOME", System.getProperty("java.home"));

        process = builder.start();
        processInput = process.getOutputStream();
        mux.sendStatus(channelId, HelperServer.TYPE_EXEC, 0);

        mux.workers.submit(() -> pumpStream(process.getInputStream(), HelperServer.TYPE_OK));
        mux.workers.submit(() -> pumpStream(process.getErrorStream(), HelperServer.TYPE_END));
        mux.workers.submit(this::pumpInput);
        mux.workers.submit(this::awaitExit);
    }

    private void awaitExit() {
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            // ignore
        }
        close();
    }

    @Override
    public void terminate() {
        process.destroy();
    }

    @Override
    public void write(byte[] data) {
        enqueue(data);
    }

    @Override
    public void signalEof() {
        enqueue(emptyChunk);
    }

    private void enqueue(byte[] data) {
        try {
            writeQueue.put(data);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void pumpInput() {
        byte[] ack = new byte[7];
        ack[0] = HelperServer.TYPE_DATA;
        HelperServer.writeShort(ack, 1, channelId);
        try {
            // Every chunk, and the end marker too, is answered with a 7-byte TYPE_DATA frame
            // carrying only the channel id. After the loop, stdin is closed so the process sees
            // end of input.
            while (process.isAlive()) {
                byte[] data = writeQueue.take();
                if (data == emptyChunk) {
                    mux.writeOut(ack, 0, ack.length);
                    break;
                }
                try {
                    processInput.write(data);
                    processInput.flush();
                } catch (IOException e) {
                    close();
                }
                mux.writeOut(ack, 0, ack.length);
            }
        } catch (InterruptedException e) {
            // ignore
        }
        try {
            processInput.close();
        } catch (IOException e) {
            // ignore
        }
    }

    @Override
    protected int exitCode() {
        // Reports 1 and destroys the process when it has not exited by close time, for example
        // after a read error in pumpStream.
        int code = 1;
        try {
            code = process.exitValue();
        } catch (IllegalThreadStateException e) {
            process.destroy();
        }
        return code;
    }
}
