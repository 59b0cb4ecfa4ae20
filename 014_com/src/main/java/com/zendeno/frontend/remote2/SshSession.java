/*
 * Runs SSH work against the last of a chain of hosts, built with sshj: the first hop is reached
 * with the constructor's socket factory, and each later hop is reached through a local port
 * forward opened over the previous hop's client. connect() builds the whole chain lazily and
 * leaves currentHop at the last hop, and exec, execPty, upload, download and forwardLocalPort all
 * call it first. Passwords and passphrases come from a PasswordProvider, and a per-hop usage count
 * tells it whether a prompt is a retry. close() disconnects the hops in reverse order and resets
 * those counts.
 */
package com.zendeno.frontend.remote2;

import com.welneria.framework.io.StreamPump;
import com.zendeno.frontend.remote2.sockets.DirectSocketFactory;
import com.zendeno.frontend.remote2.sockets.LocalServerSocketFactory;
import com.zendeno.ssh.AuthMethod;
import com.zendeno.ssh.SshHostEntry;
import com.zendeno.ssh.TunnelMode;
import com.zendeno.ssh.TunnelSettings;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.SocketFactory;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.SSHException;
import net.schmizz.sshj.connection.channel.direct.LocalPortForwarder;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.SessionChannel;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.keyprovider.KeyFormat;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.keyprovider.KeyProviderUtil;
import net.schmizz.sshj.userauth.keyprovider.OpenSSHKeyFile;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

public class SshSession implements Closeable {

    /**
     * Textual loopback address, used both as the bind side of every forward and as the host that
     * later hops connect to.
     */
    public static final String LOOPBACK_HOST = InetAddress.getLoopbackAddress().getHostAddress();
    public static final DirectSocketFactory DIRECT_SOCKET_FACTORY = new DirectSocketFactory();
    private static final LocalServerSocketFactory SERVER_SOCKET_FACTORY = new LocalServerSocketFactory();

    /**
     * Named after the package of SSHClient, so its level governs sshj's own log output.
     */
    private static Logger LOG = Logger.getLogger(SSHClient.class.getPackage().getName());
    static {
        // The level comes from the zendeno.sshLogLevel system property, and defaults to OFF when
        // the property is unset.
        Level level = Level.parse(System.getProperty("zendeno.sshLogLevel", "OFF"));
        LOG.setLevel(level);
        // Parent handlers are off, so records go only to the console handler added below and are
        // not printed a second time by the root logger.
        LOG.setUseParentHandlers(false);
        ConsoleHandler consoleHandler = new ConsoleHandler();
        consoleHandler.setLevel(level);
        LOG.addHandler(consoleHandler);
    }

    /**
     * Ordered chain: index 0 is connected directly, and each later entry is reached through a
     * tunnel opened by the entry before it.
     */
    private final List<Hop> hops = new ArrayList<>();

    /**
     * Final target that forwardLocalPort tunnels to through the last hop; port can be changed with
     * setPort.
     */
    private final String host;
    private int port;
    private final SocketFactory socketFactory;
    private final PasswordProvider passwordProvider;

    private final boolean strictHostKeys;
    private final String knownHostsPath;
    /**
     * Keyed by Hop identity, counting password prompts per hop since the last close; every access
     * synchronizes on the map itself.
     */
    private final IdentityHashMap<Hop, Integer> hopUsageCounts = new IdentityHashMap<>();
    /**
     * -1 means no local forward exists yet; otherwise it caches the bound port so repeated calls
     * reuse one tunnel.
     */
    private int localPort = -1;
    /**
     * Null until connect succeeds; afterwards it is the last hop, whose client runs commands,
     * transfers and the final forward.
     */
    private Hop currentHop;

    // used without lock just for a quick status check
    private volatile boolean open;

    /**
     * In DIRECT mode only the first host entry becomes a hop and the rest are ignored; any other
     * mode chains every entry in order. With no entries there are no hops, so connect fails at
     * hops.get(0).
     */
    public SshSession(TunnelSettings settings, SocketFactory socketFactory, PasswordProvider passwordProvider) {
        this(settings.getHostName(), settings.getPort(), settings.isVerifyHosts(), settings.getKnownHosts(),
                socketFactory, passwordProvider);

        TunnelMode tunnelMode = settings.getTunnelMode();
        if (tunnelMode == TunnelMode.DIRECT) {
            if (settings.getHostEntries().size() > 0) {
                addHop(settings.getHostEntries().get(0));
            }
        } else {
            for (SshHostEntry hostEntry : settings.getHostEntries()) {
                addHop(hostEntry);
            }
        }
    }

    private SshSession(String host, int port, boolean strictHostKeys, String knownHostsPath,
            SocketFactory socketFactory, PasswordProvider passwordProvider) {
        this.host = host;
        this.port = port;
        this.socketFactory = socketFactory;
        this.passwordProvider = passwordProvider;
        this.strictHostKeys = strictHostKeys;
        this.knownHostsPath = knownHostsPath;
    }

    /**
     * Builds fresh Hop objects without clients, so the copy starts unconnected and shares no
     * connection, usage count, local port or open flag with this session.
     */
    public SshSession copy() {
        SshSession result = new SshSession(host, port, strictHostKeys, knownHostsPath, socketFactory, passwordProvider);
        for (Hop hop : hops) {
            result.hops.add(new Hop(hop.host, hop.port, hop.user, hop.usesKeyAuth, hop.keyFile));
        }
        return result;
    }

    private void addHop(SshHostEntry tunnel) {
        hops.add(new Hop(tunnel.getHostName(), tunnel.getPort(), tunnel.getUserName(), tunnel.getAuthentication() == AuthMethod.PRIVATE_KEY, tunnel.getKeyFile()));
    }

    public int getPort() {
        return port;
    }

    /**
     * Captured result of exec: exitCode is null when the channel reported no exit status.
     */
    public static final class ExecResult {
        private Integer exitCode;
        private String stdout;
        private String stderr;

        public ExecResult(Integer exitCode, String s, String e) {
            this.exitCode = exitCode;
            this.stdout = s;
            this.stderr = e;
        }

        public Integer getExitCode() {
            return exitCode;
        }

        public String getStdout() {
            return stdout;
        }

        public String getStderr() {
            return stderr;
        }

        @Override
        public String toString() {
            return "ExecResult{" +
                "exitCode=" + exitCode +
                ", out='" + stdout + '\'' +
                ", err='" + stderr + '\'' +
                '}';
        }

        /**
         * Needs exit code 0 and non-null stdout; for example exitCode null or 1 gives false even
         * with output present.
         */
        public boolean isSuccess() {
            return exitCode != null && exitCode == 0 && stdout != null;
        }

        /**
         * The exception message carries both captured streams and the exit code for diagnosis.
         */
        public void throwIfFailed(String message) throws IOException {
            if (!isSuccess()) {
                throw new IOException(message + " " + stdout + " " + stderr + " exit code: " + exitCode);
            }
        }
    }

    /**
     * Runs one command on the last hop and buffers its stdout and stderr as UTF-8 text.
     */
    public ExecResult exec(String cmd) throws IOException, AuthException {
        connect();
        SessionChannel session = (SessionChannel) currentHop.sshClient.startSession();
        try (final Session.Command c = session.exec(cmd)) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ByteArrayOutputStream errorStream = new ByteArrayOutputStream();
            // Stderr is pumped on its own thread while stdout is pumped on the calling thread, so
            // both streams are drained at the same time.
            final StreamPump streamPumpErr = new StreamPump(c.getErrorStream(), null,
                    new PrintStream(errorStream, true, "UTF-8"));
            streamPumpErr.start();
            final StreamPump streamPumpOut = new StreamPump(c.getInputStream(), null,
                    new PrintStream(outputStream, true, "UTF-8"));
            streamPumpOut.run();
            session.close();
            return new ExecResult(session.getExitStatus(),
                new String(outputStream.toByteArray(), "UTF-8"),
                new String(errorStream.toByteArray(), "UTF-8"));
        }
    }

    /**
     * Allocates a default PTY and returns the running command; reading its streams and closing it
     * are left to the caller.
     */
    public Session.Command execPty(String cmd) throws IOException, AuthException {
        connect();
        Session session = currentHop.sshClient.startSession();
        session.allocateDefaultPTY();
        return session.exec(cmd);
    }

    /**
     * Tries SCP first, and on any IOException retries the whole transfer over SFTP with the same
     * listener and paths.
     */
    public void upload(File localFile, String remotePath, TransferListener listener) throws IOException, AuthException {
        connect();
        try {
            SCPFileTransfer scpFileTransfer = currentHop.sshClient.newSCPFileTransfer();
            scpFileTransfer.setTransferListener(listener);
            scpFileTransfer.upload(new FileSystemFile(localFile), remotePath);
        } catch (IOException e) {
            SFTPClient sftpClient = currentHop.sshClient.newSFTPClient();
            sftpClient.getFileTransfer().setTransferListener(listener);
            sftpClient.put(new FileSystemFile(localFile), remotePath);
        }
    }

    public void download(String remotePath, File localFile, TransferListener listener) throws IOException, AuthException {
        connect();
        try {
            // Turns on compression for the last hop's client before the SCP download, and it stays
            // enabled for later use of that client.
            currentHop.sshClient.useCompression();
            SCPFileTransfer scpFileTransfer = currentHop.sshClient.newSCPFileTransfer();
            scpFileTransfer.setTransferListener(listener);
            scpFileTransfer.download(remotePath, new FileSystemFile(localFile));
        } catch (IOException e) {
            SFTPClient sftpClient = currentHop.sshClient.newSFTPClient();
            sftpClient.getFileTransfer().setTransferListener(listener);
            sftpClient.get(remotePath, new FileSystemFile(localFile));
        }
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * The user of the last hop if there is one, otherwise an empty string.
     */
    public String getUser() {
        // Returns an empty string until connect has run, even when hops are configured.
        return currentHop == null ? "" : currentHop.user;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    /**
     * Connects the chain, then opens a local server socket forwarded through the last hop to
     * host:port, and caches its port. On an IOException or RuntimeException every hop is closed
     * and the exception is rethrown.
     */
    public synchronized int forwardLocalPort() throws IOException, AuthException {
        if (localPort == -1) {
            connect();
            // We'll only use the executor once
            ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                ServerSocket serverSocket = createTunnel(executor, host, port, currentHop.sshClient);
                // Shutdown only blocks new tasks; the forwarding task already submitted keeps
                // running until forward returns.
                executor.shutdown();
                localPort = serverSocket.getLocalPort();
            } catch (IOException | RuntimeException e) {
                try {
                    close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                throw e;
            }
        }
        return localPort;
    }

	/**
	 * No-op once currentHop is set. For hops A, B, C: A is connected directly; a tunnel on local
	 * port p1 through A to B lets B connect at loopback:p1; a tunnel on p2 through B to C lets C
	 * connect at loopback:p2; currentHop ends as C.
	 */
	private synchronized void connect() throws IOException, AuthException {
        if (currentHop == null) {
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            try {
                currentHop = connectFirstHop();
                // Starts at 1 because hop 0 was already connected by connectFirstHop.
                for (int i = 1; i < hops.size(); i++) {
                    Hop nextHop = hops.get(i);
                    ServerSocket serverSocket = createTunnel(executor, nextHop.host, nextHop.port, currentHop.sshClient);
                    // Later hops connect to a local tunnel endpoint, so they use the direct socket
                    // factory rather than the constructor's.
                    nextHop.sshClient = connectHop(LOOPBACK_HOST, serverSocket.getLocalPort(), nextHop, DIRECT_SOCKET_FACTORY);
                    currentHop = nextHop;
                }
                executor.shutdown();
            } catch (IOException | RuntimeException e) {
                try {
                    close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                throw e;
            }
        }
	}

	/**
	 * Only the first hop uses the socket factory given to the constructor.
	 */
	private Hop connectFirstHop() throws IOException, AuthException {
	    Hop hop = hops.get(0);
	    LOG.info("making initial connection to " + hop.host);
        hop.sshClient = connectHop(hop.host, hop.port, hop, socketFactory);
        return hop;
    }

    /**
     * Binds a server socket, forwards connections on its local port through sshClient to host:port
     * on the executor, and closes the socket when forward returns. The socket is returned at once
     * so the caller can connect to its port.
     */
    private ServerSocket createTunnel(final ExecutorService executor, final String host, final int port,
            SSHClient sshClient) throws IOException {
        LOG.info("creating tunnel to " + host);
        final ServerSocket serverSocket = SERVER_SOCKET_FACTORY.createServerSocket();
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

        final LocalPortForwarder.Parameters params = new LocalPortForwarder.Parameters(LOOPBACK_HOST,
                serverSocket.getLocalPort(), remoteAddress.getHostName(), remoteAddress.getPort());
        final PortForwarder portForwarder = new PortForwarder(sshClient.getConnection(), params, serverSocket, this);
        executor.submit(() -> {
            portForwarder.forward();
            serverSocket.close();
            return null;
        });
        LOG.info("adding port forward from local port " + serverSocket.getLocalPort() + " to " + remoteAddress.toString());
        return serverSocket;
    }

    /**
     * Opens and authenticates one SSH client. On an IOException or AuthException during
     * authentication the client is disconnected before the exception is rethrown, so no half-open
     * client is left behind.
     */
    private SSHClient connectHop(String host, int port, Hop hop, SocketFactory socketFactory) throws IOException, AuthException {
        SSHClient sshClient = new SSHClient();
        sshClient.setSocketFactory(socketFactory);

        // Without strict checking any host key is accepted.
        if (!strictHostKeys) {
            sshClient.addHostKeyVerifier(new PromiscuousVerifier());
        } else {
            // knownHostsPath must be non-null here; empty means sshj's default known_hosts
            // locations, and anything else must name an existing file.
            if (knownHostsPath.isEmpty()) {
                sshClient.loadKnownHosts();
            } else {
                File knownHostsFile = new File(knownHostsPath);
                if (!knownHostsFile.isFile()) {
                    throw new IOException("Known hosts file " + knownHostsPath + " not found.");
                }
                sshClient.loadKnownHosts(knownHostsFile);
            }
        }

        sshClient.connect(host, port);
        try {
            if (hop.usesKeyAuth) {
                // An empty key file path makes sshj try its default keys for the user.
                if (hop.keyFile.isEmpty()) {
                    sshClient.authPublickey(hop.user);
                } else {
                    if (KeyProviderUtil.detectKeyFileFormat(new File(hop.keyFile)) == KeyFormat.OpenSSH) {
                        // OpenSSH key files are loaded explicitly with the password callback
                        authenticate(hop, true, (pf) -> {
                            OpenSSHKeyFile kf = new OpenSSHKeyFile();
                            kf.init(new File(hop.keyFile), pf);
                            sshClient.authPublickey(hop.user, new KeyProvider[]{kf});
                        });
                    } else {
                        // Keys in other formats are loaded from the path with no passphrase
                        // callback.
                        sshClient.authPublickey(hop.user, hop.keyFile);
                    }
                }
            } else {
                authenticate(hop, false, (pf) -> sshClient.authPassword(hop.user, pf));
            }
            return sshClient;
        } catch (IOException | AuthException e) {
            try {
                if (sshClient.isConnected()) {
                    sshClient.disconnect();
                }
            } catch (Exception ignore) { }
            throw e;
        }
    }

    /**
     * Runs the authentication with a callback that asks the provider for a password. An
     * SSHException is rethrown unchanged unless the user cancelled, in which case it becomes an
     * AuthException.
     */
    private void authenticate(Hop hop, boolean keyUsed, PasswordRunner runner) throws IOException, AuthException {
        PasswordCallback passwordCallback = new PasswordCallback() {
            @Override
            protected String promptPassword() {
                // The retry flag is false on the first prompt for this hop since the last close
                // and true on every later one.
                return passwordProvider.providePassword(hop.host, hop.user, keyUsed, markInUse(hop));
            }
        };
        try {
            runner.run(passwordCallback);
        } catch (SSHException e) {
            if (passwordCallback.canPrompt) {
                throw (e);
            } else {
                // The callback returned null, e.g. the user clicked cancel in a dialog
                throw new AuthException();
            }
        }
    }

    /**
     * Increments this hop's prompt count and reports whether it was already used: the first call
     * stores 1 and returns false, the second stores 2 and returns true.
     */
    private boolean markInUse(Hop hop) {
        synchronized (hopUsageCounts) {
            Integer usageCount = hopUsageCounts.get(hop);
            if (usageCount == null) {
                usageCount = 0;
            }
            hopUsageCounts.put(hop, usageCount + 1);
            return usageCount > 0;
        }
    }

    @Override
    public synchronized void close() {
        for (int i = hops.size() - 1; i >= 0 ; i--) {
            Hop hop = hops.get(i);
            LOG.info("closing " + i + ", " + hop.sshClient);
            if (hop.sshClient != null) {
                try {
                    hop.sshClient.disconnect();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                hop.sshClient = null;
            }
        }
        // Clearing the counts makes the next prompt for any hop count as a first attempt.
        synchronized (hopUsageCounts) {
            hopUsageCounts.clear();
        }
        LOG.info("done");
    }

    public static interface PasswordProvider {
        /**
         * Invoked when SSHClient asks for a password or key passphrase.
         * It should return the password and can ask the user if necessary, or null to cancel authentication.
         * The returned value is supplied to SSHClient as is, if not null.
         */
        String providePassword(String host, String user, boolean privateKeyAuth, boolean retry);
    }

    /**
     * Adapts a prompt to sshj's PasswordFinder. Once promptPassword returns null, canPrompt stays
     * false: that call throws AuthException, later calls return null, and shouldRetry stops
     * further attempts.
     */
    private static abstract class PasswordCallback implements PasswordFinder {

        private boolean canPrompt = true;

        protected abstract String promptPassword();

        @Override
        public char[] reqPassword(Resource<?> resource) {
            if (!canPrompt) {
                return null;
            }
            String pw = promptPassword();
            if (pw == null) {
                canPrompt = false;
                throw new AuthException();
            }
            return pw.toCharArray();
        }

        @Override
        public boolean shouldRetry(Resource<?> resource) {
            return canPrompt;
        }
    }

    /**
     * Connection settings for one host plus its client, which connect sets and close clears.
     */
    public static class Hop {
        private final String host;
        private final int port;
        private final String user;
        private final boolean usesKeyAuth;
        private final String keyFile;
        private SSHClient sshClient;

        public Hop(String host, int port, String user, boolean usesKeyAuth, String keyFile) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.usesKeyAuth = usesKeyAuth;
            this.keyFile = keyFile;
        }
    }

    /**
     * Lets authenticate run either password auth or OpenSSH key loading with the same callback.
     */
    private static interface PasswordRunner {
        void run(PasswordFinder finder) throws IOException;
    }

    /**
     * Unchecked, so it can be thrown from reqPassword, whose override declares no checked
     * exceptions.
     */
    public static class AuthException extends RuntimeException { }

}
