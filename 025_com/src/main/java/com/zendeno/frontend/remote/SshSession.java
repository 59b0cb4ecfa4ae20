/*
 * Abstracts a running remote command as streams, an exit status, signals and joins. fromSshCommand
 * adapts an sshj Session.Command by forwarding each call to it. closeAndCheckResult lets callers
 * close the channel and turn a missing or nonzero exit status into an IOException in one step.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.listener.Labeled;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.transport.TransportException;

public interface SshSession extends AutoCloseable {

    InputStream getInputStream();
    boolean isEof();
    boolean isOpen();

    @Override
    void close() throws TransportException, ConnectionException;

    Integer getExitStatus();

    String getLabel();

    OutputStream getOutputStream();

    void sendQuit() throws TransportException;

    void sendHangup() throws TransportException;

    void join() throws ConnectionException, InterruptedException;

    void joinWithTimeout(long timeout, TimeUnit timeUnit) throws ConnectionException, InterruptedException;

    /**
     * Closes first and only then reads the exit status. Status 3 gives "message (3)", and a
     * missing status gives "message (null)".
     */
    default void closeAndCheckResult(String message) throws IOException {

        close();

        if((getExitStatus() == null || getExitStatus() != 0)) {
            throw new IOException(message + " (" + getExitStatus() + ")");
        }
    }

    static SshSession fromSshCommand(Session.Command command) {
        return fromSshCommand(command, null);
    }

    /**
     * The label source may be null. getLabel then returns "", otherwise it asks the source on each
     * call.
     */
    static SshSession fromSshCommand(Session.Command command, Labeled labelSource) {
        return new SshSession() {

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
                // QUIT and HUP are sent as SSH channel signals through sshj.
                command.signal(Signal.QUIT);
            }

            @Override
            public void sendHangup() throws TransportException {
                command.signal(Signal.HUP);
            }

            @Override
            public void join() throws ConnectionException {
                // Waits on the command channel without a timeout; joinWithTimeout passes timeout
                // and unit through to sshj.
                command.join();
            }

            @Override
            public void joinWithTimeout(long timeout, TimeUnit timeUnit) throws ConnectionException {
                command.join(timeout, timeUnit);
            }

            @Override
            public String getLabel() {
                return labelSource != null ? labelSource.getLabel() : "";
            }
        };
    }
}
