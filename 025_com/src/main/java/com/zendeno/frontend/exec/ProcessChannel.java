/*
 * Runs a local process for one multiplexed channel and connects its standard streams to the
 * multiplexer. The constructor starts the process, sends an OPEN control message and submits four
 * tasks to the multiplexer's executor: two output pumps, an input pump fed from a queue, and a
 * waiter that calls finish when the process exits. Writes and the end-of-input signal share one
 * queue, so they reach stdin in the order they were submitted.
 */
package com.zendeno.frontend.exec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

class ProcessChannel extends StreamChannel {

    /**
     * End-of-input sentinel compared by reference, so an empty array passed to write is still
     * treated as data.
     */
    private static final byte[] EOF_MARKER = new byte[0];
    private final Process process;
    private final OutputStream stdin;
    private final LinkedBlockingQueue<byte[]> writeQueue = new LinkedBlockingQueue<>();

    public ProcessChannel(ChannelMultiplexer multiplexer, short commandId, List<String> commandArgs) throws IOException {
        super(multiplexer, commandId);
        ProcessBuilder processBuilder = new ProcessBuilder(commandArgs);
        processBuilder.environment().put("INSTALL4J_JAVA_HOME", System.getProperty("java.home"));
        process = processBuilder.start();
        stdin = process.getOutputStream();

        multiplexer.sendControl(commandId, ChannelMultiplexer.OPEN, 0);

        multiplexer.executor.submit(() -> pumpOutput(process.getInputStream(), ChannelMultiplexer.STDOUT));
        multiplexer.executor.submit(() -> pumpOutput(process.getErrorStream(), ChannelMultiplexer.STDERR));
        multiplexer.executor.submit(this::pumpInput);
        multiplexer.executor.submit(this::awaitExit);
    }

    private void awaitExit() {
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {
        }
        // Runs after waitFor returns, so exitCode normally sees a finished process.
        finish();
    }

    @Override
    public void close() {
        process.destroy();
    }

    @Override
    public void write(byte[] data) {
        enqueue(data);
    }

    @Override
    public void sendEof() {
        enqueue(EOF_MARKER);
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
        // Bytes 3 to 6 of this STDIN frame stay zero. The frame is sent after each chunk is
        // written to stdin, and once more when the EOF marker arrives.
        byte[] header = new byte[7];
        header[0] = ChannelMultiplexer.STDIN;
        ChannelMultiplexer.writeShort(header, 1, channelId);

        boolean eof = false;
        try {
            while (process.isAlive()) {
                byte[] data = writeQueue.take();
                if (data == EOF_MARKER) {
                    eof = true;
                    break;
                }
                try {
                    stdin.write(data);
                    stdin.flush();
                } catch (IOException e) {
                    finish();
                }
                multiplexer.writeBytes(header, 0, header.length);
            }
        } catch (InterruptedException ignored) {
        }

        if (eof) {
            multiplexer.writeBytes(header, 0, header.length);
        }

        try {
            // Closing stdin tells the process that no more input follows.
            stdin.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected int exitCode() {
        // If the process is still running, exitValue throws, the process is destroyed and 1 is
        // reported.
        int exitCode = 1;
        try {
            exitCode = process.exitValue();
        } catch (IllegalThreadStateException ignored) {
            process.destroy();
        }
        return exitCode;
    }

}
