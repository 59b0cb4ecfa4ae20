package com.welneria.ssh.tunnel;

import com.welneria.ssh.config.RemoteConfig;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;
import java.util.logging.Logger;

/**
 * A connection to a remote host over which commands run and files are copied, and through which
 * a local port is forwarded to the remote host's port. Subclasses connect; this class holds the
 * target taken from the configuration.
 */
public abstract class RemoteTransport extends TunnelServer {

    /** Whether the user has confirmed the remote host. */
    public enum ConfirmState {
        YES, NO
    }

    /** Asks the user for a password or passphrase; null means the user cancelled. */
    public interface PasswordPrompt {
        /**
         * @param key true when the passphrase of a private key is asked for
         * @param incorrect true when an earlier answer was rejected
         */
        String prompt(String host, String user, boolean key, boolean incorrect);

        String prompt(String message);
    }

    /** A command running on the remote host. */
    public interface RemoteChannel extends Closeable {
        OutputStream getOutput();

        InputStream getInput();

        InputStream getError();

        /** Null while the command runs. */
        Integer getExitStatus();

        boolean isFinished();

        void sendHup() throws IOException;

        void sendQuit() throws IOException;

        void waitFor() throws IOException;

        void waitFor(long timeout, TimeUnit unit) throws IOException;
    }

    protected final Logger log = Logger.getLogger(getClass().getName());
    protected final PasswordPrompt passwordPrompt;
    private final String host;

    protected RemoteTransport(RemoteConfig remoteConfig, TunnelOptions tunnelOptions) {
        super(remoteConfig.getPort());
        this.host = remoteConfig.getHostName();
        this.passwordPrompt = tunnelOptions.getPasswordPrompt();
        setKeepOpen(tunnelOptions.isKeepOpen());
    }

    /** The host that the forwarded port leads to. */
    public String getHost() {
        return host;
    }

    public abstract RemoteChannel exec(String remoteCommand, boolean allocateTty) throws IOException, TunnelException;

    public abstract void upload(File localFile, String remoteFile, LongConsumer progress) throws IOException, TunnelException;

    public abstract void download(String remoteFile, File localFile, LongConsumer progress) throws IOException, TunnelException;

    /** The user logged in on the remote host, empty before connecting. */
    public abstract String getUserName();

    public abstract ConfirmState getConfirmState();
}
