/*
 * Wraps a process started on the remote host: its streams, exit code, waiting, killing, closing
 * and collected stderr. fromSshCommand adapts an SshCommand by delegating each call to it, taking
 * stderr from an optional OutputCollector.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.util.process.OutputCollector;
import com.welneria.remote.ssh.client.exec.SshCommand;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

public interface RemoteProcess extends AutoCloseable {
    /**
     * Interface fields are implicitly public static final. Callers pass this 5-second value to
     * readStderr.
     */
    Duration timeout = Duration.ofSeconds(5);

    InputStream getStdout();
    Integer getExitCode();

    OutputStream getStdin();
    void flush() throws IOException;
    void kill() throws IOException;

    void waitFor() throws IOException, InterruptedException;
    void waitFor(long duration, TimeUnit unit) throws IOException, InterruptedException;
    boolean isRunning();
    String readStderr(Duration timeout);
    void close() throws IOException;

    /**
     * Closes first, then requires exit code 0. A missing or non-zero code throws; for example kind
     * "upload" with exit 2 gives "upload (2)".
     */
    default void closeAndCheckResult(String kind) throws IOException {
        close();
        if (getExitCode() != null && getExitCode() == 0) {
            return;
        }
        throw new IOException(kind + " (" + getExitCode() + ")");
    }

    /**
     * Without a collector, readStderr on the result returns an empty string.
     */
    static RemoteProcess fromSshCommand(SshCommand process) {
        return fromSshCommand(process, null);
    }

    static RemoteProcess fromSshCommand(SshCommand process, OutputCollector source) {
        return new RemoteProcess() {
            @Override
            public InputStream getStdout() {
                return process.getInputStream();
            }

            @Override
            public Integer getExitCode() {
                return process.getExitStatus();
            }

            @Override
            public OutputStream getStdin() {
                return process.getOutputStream();
            }

            @Override
            public void flush() throws IOException {
                process.flush();
            }

            @Override
            public void kill() throws IOException {
                process.kill();
            }

            @Override
            public void waitFor() throws IOException, InterruptedException {
                process.waitFor();
            }

            @Override
            public void waitFor(long duration, TimeUnit unit) throws IOException, InterruptedException {
                process.waitFor(duration, unit);
            }

            @Override
            public boolean isRunning() {
                return process.isRunning();
            }

            @Override
            public void close() throws IOException {
                process.close();
            }

            @Override
            public String readStderr(Duration timeout) {
                // The empty string is what callers checking isBlank treat as no message.
                return (source != null) ? source.getOutput(timeout) : "";
            }
        };
    }
}
