/*
 * Connects a locally started process to a multiplexed channel. The constructor starts the process,
 * sends OPEN, and submits four tasks to the host executor: two pumps that frame stdout and stderr,
 * a writer that copies data queued by receive() into stdin, and a waiter that calls close() when
 * the process exits. close() queues the end marker through onEof() and reports the exit code in
 * the CLOSE message.
 */
package com.zendeno.frontend.exec;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

class ProcessChannel extends Channel2
{
    // Marker queued to signal the end of input
    private static final byte[] EMPTY = new byte[0];

    private final Process process;
    private final OutputStream stdin;
    private final LinkedBlockingQueue<byte[]> pending = new LinkedBlockingQueue<>();

    public ProcessChannel(ChannelHost host, short channelId, List<String> args) throws IOException {
        super(host, channelId);

        ProcessBuilder pb = new ProcessBuilder(args);
        pb.environment().put("INSTALL4J_JAVA_HOME", System.getProperty("java.home"));
        process = pb.start();
        stdin = process.getOutputStream();

        host.sendControl(channelId, ChannelHost.OPEN, 0);
        host.executor.submit(() -> pump(process.getInputStream(), ChannelHost.STDOUT));
        host.executor.submit(() -> pump(process.getErrorStream(), ChannelHost.STDERR));
        host.executor.submit(this::writeLoop);
        host.executor.submit(this::awaitExit);
    }

    private void awaitExit() {
        try {
            process.waitFor();
        } catch (InterruptedException ignored) {}
        close();
    }

    @Override
    public void destroy() {
        process.destroy();
    }

    @Override
    public void receive(byte[] buf) {
        enqueue(buf);
    }

    @Override
    public void onEof() {
        enqueue(EMPTY);
    }

    private void enqueue(byte[] buf) {
        try {
            pending.put(buf);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    // Writes queued data to the process and acknowledges each chunk
    private void writeLoop() {
        byte[] ack = new byte[7];
        ack[0] = ChannelHost.STDIN;
        ChannelHost.writeShort(ack, 1, channelId);
        try {
            while (process.isAlive()) {
                // take() blocks, so the alive check runs only between chunks.
                byte[] buf = pending.take();
                // This is an identity check: only the EMPTY instance ends input, and an empty
                // array from receive() is written normally.
                if (buf == EMPTY) {
                    host.send(ack, 0, ack.length);
                    break;
                }
                try {
                    stdin.write(buf);
                    stdin.flush();
                } catch (IOException e) {
                    close();
                }
                // One ack is sent for each dequeued chunk, including after a failed write and for
                // the end marker.
                host.send(ack, 0, ack.length);
            }
        } catch (InterruptedException ignored) {}
        try {
            stdin.close();
        } catch (IOException ignored) {}
    }

    @Override
    protected int exitCode() {
        // If close() comes from a pump or write failure while the process is still running, the
        // process is destroyed and 1 is reported.
        int code = 1;
        try {
            code = process.exitValue();
        } catch (IllegalThreadStateException ignored) {
            process.destroy();
        }
        return code;
    }
}
