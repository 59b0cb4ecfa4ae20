/*
 * Represents a running remote command: its streams, open and EOF state, exit status, QUIT and HUP
 * signals, joins and optional captured error text. fromSshCommand adapts an sshj Session.Command
 * by forwarding each method to it, keeping no state besides the command and the capture.
 * getStatusText reads from the StreamCapture given at creation and gives "" when none was given.
 * closeAndCheckResult closes the process first and only afterwards reads the exit status it
 * checks.
 */
package com.zendeno.frontend.docker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import com.welneria.framework.archive.StreamGobbler.StreamCapture;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.transport.TransportException;

public interface SshProcess extends AutoCloseable {

    public static final Duration TIMEOUT = Duration.ofSeconds(5);

    public InputStream getInputStream();

    public boolean isEof();

    public boolean isOpen();

    @Override
    public void close() throws TransportException, ConnectionException;

    public Integer getExitStatus();

    public OutputStream getOutputStream();

    public void sendQuit() throws TransportException;

    public void sendHangup() throws TransportException;

    public void joinProcess() throws ConnectionException, InterruptedException;

    public void joinWithTimeout(long timeout, TimeUnit unit) throws ConnectionException, InterruptedException;

    public String getStatusText(Duration timeout);

    /**
     * Closes the process and checks that the exit status is 0, throwing an exception if it isn't.
     *
     * @param message message for the exception.
     */
    public default void closeAndCheckResult(String message) throws IOException {
        close();
        // A missing exit status counts as a failure: with message "copy failed", status 1 gives
        // "copy failed (1)" and a null status gives "copy failed (null)".
        if (getExitStatus() == null || getExitStatus() != 0) {
            throw new IOException(message + " (" + getExitStatus() + ")");
        }
    }

    public static SshProcess fromSshCommand(Session.Command command) {
        // Without an error capture, getStatusText of the returned process is always "".
        return fromSshCommand(command, null);
    }

    public static SshProcess fromSshCommand(Session.Command command, StreamCapture errorCapture) {
        // Each method below forwards directly to the wrapped sshj command, so streams and status
        // are those of the single SSH channel.
        return new SshProcess() {
            @Override
            public InputStream getInputStream() {
                return command.getInputStream();
            }

            @Override
            public boolean isEof() {
                return command.isEOF();
            }

            @Override
            public boolean isOpen() {
                return command.isOpen();
            }

            @Override
            public void close() throws TransportException, ConnectionException {
                command.close();
            }

            @Override
            public Integer getExitStatus() {
                return command.getExitStatus();
            }

            @Override
            public OutputStream getOutputStream() {
                return command.getOutputStream();
            }

            @Override
            public void sendQuit() throws TransportException {
                // Delivers the signal over the SSH channel; the remote process decides how it
                // reacts.
                command.signal(Signal.QUIT);
            }

            @Override
            public void sendHangup() throws TransportException {
                command.signal(Signal.HUP);
            }

            @Override
            public void joinProcess() throws ConnectionException {
                // The interface allows InterruptedException here, but this implementation declares
                // only ConnectionException.
                command.join();
            }

            @Override
            public void joinWithTimeout(long timeout, TimeUnit unit) throws ConnectionException {
                command.join(timeout, unit);
            }

            @Override
            public String getStatusText(Duration timeout) {
                // The timeout is passed to the capture's awaitString; with no capture the text is
                // empty at once.
                return errorCapture != null
                        ? errorCapture.awaitString(timeout)
                        : "";
            }
        };
    }

}
