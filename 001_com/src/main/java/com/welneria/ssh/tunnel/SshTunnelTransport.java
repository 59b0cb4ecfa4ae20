/*
 * Reaches a remote machine through a chain of SSH hops and runs commands and file transfers on the
 * last one. The constructor turns the configured entries into Hop records. prepare connects the
 * first hop directly; for each later hop it opens a one-shot local forward through the previous
 * client and connects to that forward over loopback, so currentHop ends at the innermost client.
 * exec, upload and download call prepare first and then use that client. close disconnects the
 * hops from the innermost outward.
 */
package com.welneria.ssh.tunnel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongConsumer;

import javax.net.SocketFactory;

import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.SSHException;
import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.ConnectionException;
import net.schmizz.sshj.connection.channel.direct.Parameters;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.SessionChannel;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.TransportException;
import net.schmizz.sshj.transport.verification.PromiscuousVerifier;
import net.schmizz.sshj.userauth.UserAuthException;
import net.schmizz.sshj.userauth.keyprovider.KeyProvider;
import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

import com.welneria.ssh.config.AuthConfig;
import com.welneria.ssh.config.AuthType;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.TunnelMode;

class SshTunnelTransport extends RemoteTransport {
    private static final int DEFAULT_SSH_PORT = 22;

    /**
     * Holds the connection settings for one hop plus its client. The client is null until the hop
     * is connected and is set back to null by close.
     */
    public static class Hop {
        private final String host;
        private final int port;
        private final String user;
        private SSHClient client;
        private final boolean usesKey;
        private final String keyFile;

        public Hop(String host, int port, String user, boolean usesKey, String keyFile) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.usesKey = usesKey;
            this.keyFile = keyFile;
        }
    }

    private final List<Hop> hops = new ArrayList<>();
    private final SocketFactory socketFactory;
    private final boolean strictHostKeys;
    private final String knownHostsFile;
    /**
     * Counts prompts per password resource; access is guarded by locking the map itself. A count
     * above zero makes the next prompt for that resource show the incorrect-password warning.
     */
    private final Map<Resource, Integer> retryCounts = new HashMap<>();
    /**
     * Holds the last answer given for each resource, which PasswordSource offers before prompting
     * again. close does not clear it.
     */
    private final Map<Resource, String> cachedPasswords = new HashMap<>();
    /**
     * Volatile because LocalForwarder sets it from the forwarding executor thread when a channel
     * open is refused as administratively prohibited.
     */
    private volatile boolean confirmed;
    private Hop currentHop;

    public SshTunnelTransport(RemoteConfig remoteConfig, TunnelOptions tunnelOptions, SocketFactory socketFactory) {
        super(remoteConfig, tunnelOptions);
        this.socketFactory = socketFactory;
        this.strictHostKeys = remoteConfig.isVerifyHosts();
        this.knownHostsFile = remoteConfig.getKnownHosts();
        // In DIRECT mode only the first entry becomes a hop. Otherwise every entry becomes a hop
        // in list order. With no entries, hops stays empty.
        if (remoteConfig.getTunnelMode() == TunnelMode.DIRECT
            && !remoteConfig.getEntries().isEmpty()) {
            addHop(remoteConfig.getEntries().getFirst());
        } else {
            for (AuthConfig entry : remoteConfig.getEntries()) {
                addHop(entry);
            }
        }
    }

    private void addHop(AuthConfig entry) {
        hops.add(new Hop(entry.getHostName(), entry.getPort(), entry.getUserName(),
                         entry.getAuthentication() == AuthType.PRIVATE_KEY,
                         entry.getKeyFile()));
    }

    private static interface PasswordAction {
        void run(PasswordFinder pf) throws IOException;
    }

    /**
     * The password finder handed to sshj. Once a prompt returns null (the user cancelled), it
     * refuses every further request.
     */
    private abstract static class PasswordSource implements PasswordFinder {
        private boolean retryable = true;
        private boolean triedCache = false;

        @Override
        public char[] reqPassword(Resource<?> resource) {
            if (!retryable) {
                return null;
            }

            // Alternates between the cache and the prompt. While the cache is untried, a cached
            // value is returned and marked as tried; the following call clears the mark and
            // prompts instead. Example: with "x" cached, the first call returns "x" and the second
            // call prompts.
            if (!triedCache) {
                final String cached = getCachedPassword(resource);
                if (cached != null) {
                    triedCache = true;
                    return cached.toCharArray();
                }
            } else {
                triedCache = false;
            }

            final String text = askPassword(resource);
            if (text == null) {
                retryable = false;
                throw new TunnelException();
            }

            return text.toCharArray();
        }

        @Override 
        public boolean shouldRetry(Resource<?> resource) {
            return retryable;
        }

        protected abstract String getCachedPassword(Resource<?> resource);

        protected abstract String askPassword(Resource<?> resource);
    }

    @Override
    public RemoteChannel exec(String remoteCommand, boolean allocateTty) throws IOException, TunnelException {
        prepare();
        // All work runs on the innermost hop's client, so commands execute on the last machine in
        // the chain.
        final SessionChannel session = (SessionChannel) currentHop.client.startSession();
        if (allocateTty) {
            session.allocateDefaultPTY();
        }

        final Session.Command cmd = session.exec(remoteCommand);
        return new ExecChannel(cmd);
    }

    @Override
    public void upload(File localFile, String remoteFile, LongConsumer progress) throws IOException, TunnelException {
        prepare();

        TransferListener listener = createListener(progress);

        // SCP is tried first. Any IOException from SCP falls back to an SFTP put that uses the
        // same progress listener.
        try {
            SCPFileTransfer transfer = currentHop.client.newSCPFileTransfer();
            transfer.setTransferListener(listener);
            transfer.upload(new FileSystemFile(localFile), remoteFile);
        } catch (IOException ex) {
            try (SFTPClient sftp = currentHop.client.newSFTPClient()) {
                sftp.getFileTransfer().setTransferListener(listener);
                sftp.put(new FileSystemFile(localFile), remoteFile);
            }
        }
    }

    @Override
    public void download(String remoteFile, File localFile, LongConsumer progress) throws IOException, TunnelException {
        prepare();

        TransferListener listener = createListener(progress);

        try {
            // Compression is enabled before the SCP attempt. Because this call is inside the try,
            // a failure here also leads to the SFTP fallback.
            currentHop.client.useCompression();
            SCPFileTransfer transfer = currentHop.client.newSCPFileTransfer();
            transfer.setTransferListener(listener);
            transfer.download(remoteFile, new FileSystemFile(localFile));
        } catch (IOException ex) {
            try (SFTPClient sftp = currentHop.client.newSFTPClient()) {
                sftp.getFileTransfer().setTransferListener(listener);
                sftp.get(remoteFile, new FileSystemFile(localFile));
            }
        }
    }

    /**
     * Passes the byte counts sshj reports during each file copy straight to progress. directory
     * returns the same listener, so files in nested directories report through it too.
     */
    private TransferListener createListener(LongConsumer progress) {
        TransferListener listener = new TransferListener() {
            @Override
            public TransferListener directory(String name) {
                return this;
            }

            @Override
            public StreamCopier.Listener file(String name, long size) {
                return progress::accept;
            }
        };
        return listener;
    }

    @Override
    public String getUserName() {
        return currentHop == null ? "" : currentHop.user;
    }

    @Override
    public ConfirmState getConfirmState() {
        return confirmed ? ConfirmState.YES : ConfirmState.NO;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    @Override
    protected ServerSocket openServerSocket() throws IOException {
        // If a connector is set on this server, the superclass implementation is used. Otherwise a
        // forward through the innermost client to getHost():getPort() is started.
        if (connector != null) {
            return super.openServerSocket();
        }

        final ExecutorService executor = Executors.newSingleThreadExecutor();
        // Passing trackConnection as true publishes the forward's latch as connectionLatch, so
        // awaitConnection can wait on this single accepted connection.
        ServerSocket result = startTunnel(executor, getHost(), getPort(), currentHop.client, true);
        executor.shutdown();

        return result;
    }

    @Override
    protected synchronized void prepare() throws IOException, TunnelException {
        if (currentHop != null) {
            return; // meaning previous work was done
        }
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        String currentHost = null;
        try {
            currentHop = connectFirst();

            for (int i = 1; i < hops.size(); i++) {
                Hop nextHop = hops.get(i);
                // Label used in error messages; the port is shown only when it is not 22. Example:
                // "gw" for port 22, "gw:2222" otherwise.
                currentHost = nextHop.host + (nextHop.port == DEFAULT_SSH_PORT
                    ? "" : ":" + nextHop.port);

                // The forward must be listening before connectHop dials it. The previous hop's
                // client carries the traffic from the local socket to nextHop's host and port.
                final ServerSocket localServerSocket =
                        startTunnel(executor, nextHop.host, nextHop.port, currentHop.client, false);

                // Connects to the forward's local port over loopback using SOCKET_FACTORY. The
                // configured socketFactory is used only for the first hop.
                nextHop.client = connectHop(LOOPBACK_ADDRESS, localServerSocket.getLocalPort(), nextHop, SOCKET_FACTORY);
                currentHop = nextHop;
            }
            executor.shutdown();
        } catch (RuntimeException | IOException ex) {
            try {
                close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (currentHost != null && !(ex instanceof TunnelException)) {
                throw new IOException("On " + currentHost + ": " + ex);
            }
            throw ex;
        }
    }

    private Hop connectFirst() throws IOException, TunnelException {
        final Hop hop = hops.getFirst();
        log.info("making initial connection to " + hop.host);
        hop.client = connectHop(hop.host, hop.port, hop, socketFactory);
        return hop;
    }

    /**
     * Starts a listener that forwards exactly one accepted connection through tunnel to host:port,
     * and returns the listening socket. The accept runs on executor, so this method returns before
     * any client connects.
     */
    private ServerSocket startTunnel(ExecutorService executor, String host, int port, SSHClient tunnel, boolean trackConnection) throws IOException {
        log.info("creating tunnel to " + host);
        ServerSocket result = SERVER_SOCKET_FACTORY.createServerSocket();
        Parameters params = new Parameters(LOOPBACK_ADDRESS, result.getLocalPort(), host, port);
        final LocalForwarder pf = new LocalForwarder(tunnel.getConnection(), params, result, this);
        // The task accepts one connection, starts forwarding it, and then closes the listener. The
        // latch is counted down whether acceptOne returns or throws.
        executor.submit(() -> {
            CountDownLatch latch = new CountDownLatch(1);
            // The latch is published from the executor thread when the task starts running. Just
            // after startTunnel returns, connectionLatch may still hold an older latch.
            if (trackConnection) {
                connectionLatch = latch;
            }
            try {
                pf.acceptOne();
                result.close();
            }
            finally {
                latch.countDown();
            }
            return null;
        });
        log.info("adding port forward from local port " + result.getLocalPort() + " to " + host + ":" + port);
        return result;
    }

    private AuthenticatingSSHClient createClient(Hop hop) throws IOException {
        DefaultConfig config = new DefaultConfig();
        AuthenticatingSSHClient ssh = new AuthenticatingSSHClient(config, hop.host, hop.port);
        // Sets the host key policy. With verification off, PromiscuousVerifier accepts any key. An
        // empty known-hosts path loads sshj's default known-hosts location. A path that is not a
        // regular file fails with an IOException before any connection is made.
        if (!strictHostKeys) {
            ssh.addHostKeyVerifier(new PromiscuousVerifier());
        } else if (knownHostsFile.isEmpty()) {
            ssh.loadKnownHosts();
        } else {
            File khfile = new File(knownHostsFile);
            if (khfile.isFile()) {
                ssh.loadKnownHosts(new File(knownHostsFile));
            } else {
                throw new IOException("Known hosts file " + knownHostsFile + " not found.");
            }
        }
        return ssh;
    }

     private SSHClient connectHop(String host, int port, Hop hop, SocketFactory socketFactory)
             throws IOException, TunnelException {
        final AuthenticatingSSHClient ssh = createClient(hop);

        ssh.setSocketFactory(socketFactory);
        ssh.connect(host, port);
        try {
            if (hop.usesKey) {
                try {
                    // With no key file, sshj's default key locations are used and no passphrase
                    // prompt is involved.
                    if (hop.keyFile.isEmpty()) {
                            ssh.authPublickey(hop.user);
                    } else {
                        authenticate(hop, true, pf -> {
                            KeyProvider keys = ssh.loadKeys(hop.keyFile, pf);
                            // Calling getPrivate reads the key now, inside authenticate, so
                            // passphrase prompting and its failures happen under that method's
                            // handling.
                            keys.getPrivate();
                            ssh.authPublickey(hop.user, keys);
                        });
                    }
                } catch (UserAuthException ex) {
                    // check if we should try password method
                    if (!ssh.getUserAuth().hadPartialSuccess()) {
                        throw ex;
                    }
                    // Partial success means the server accepted the key but requires another
                    // method. Appending makes the password methods follow the key methods already
                    // tried rather than replace them.
                    ssh.setAppendPrevious();
                    authenticateWithPassword(hop, ssh);
                }
            } else {
                authenticateWithPassword(hop, ssh);
            }
            return ssh;
        } catch (IOException | TunnelException ex1) {
            // ensure closed
            try {
                if (ssh.isConnected()) {
                    ssh.disconnect();
                }
            } catch (Exception ex2) {
                // ignore
            }
            throw ex1;
        }
    }

    private void authenticateWithPassword(Hop hop, SSHClient ssh) throws IOException {
        authenticate(hop, false, pf -> {
            ssh.authPassword(hop.user, pf);
        });
    }

    /**
     * Runs action with a fresh PasswordSource bound to this hop. If a prompt was cancelled, an
     * SSHException from sshj is replaced by TunnelException, so callers can tell a cancellation
     * from an authentication failure.
     */
    private void authenticate(Hop hop, boolean key, PasswordAction action)
            throws IOException, TunnelException {
        final PasswordSource pf = new PasswordSource() {
            @Override
            protected String getCachedPassword(Resource<?> resource) {
                return cachedPasswords.get(resource);
            }

            @Override
            protected String askPassword(Resource<?> resource) {
                // recordAttempt runs before the prompt is shown, so the first prompt for a
                // resource has no warning and every later one is flagged as incorrect. The answer
                // is cached even when it is null.
                String res = passwordPrompt.prompt(
                        hop.host, hop.user, key, recordAttempt(resource));
                cachedPasswords.put(resource, res);
                return res;
            }
        };
        try {
            action.run(pf);
        } catch (SSHException ex) {
            if (pf.retryable) {
                throw ex;
            } else {
                throw new TunnelException();
            }
        }
    }

    /**
     * Returns whether this resource has already been prompted for, then increments its count.
     * Example: stored counts of 0 and then 1 give false and then true.
     */
    private boolean recordAttempt(Resource<?> resource) {
        synchronized (retryCounts) {
            Integer count = retryCounts.get(resource);
            if (count == null) {
                count = 0;
            }
            retryCounts.put(resource, count + 1);
            return count > 0;
        }
    }

    @Override
    public synchronized void close() {
        super.close();
        Hop hop;
        // Hops are disconnected innermost first, because each later hop's connection runs through
        // a forward on the hop before it. Failures are printed so that every hop still gets
        // closed.
        for (int i = hops.size() - 1; i >= 0; i--) {
            hop = hops.get(i);
            log.info("closing " + i + ", " + hop.client);
            if (hop.client != null) {
                try {
                    hop.client.disconnect();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                hop.client = null;
            }
        }
        // Clearing the counts means the first prompt after reconnecting shows no
        // incorrect-password warning.
        synchronized (retryCounts) {
            retryCounts.clear();
        }
        log.info("done");
    }

    public static class ExecChannel implements RemoteChannel {
        private final Session.Command command;

        public ExecChannel(Session.Command command) {
            this.command = command;
        }

        @Override
        public void close() throws IOException {
            command.close();
        }

        @Override
        public OutputStream getOutput() {
            return command.getOutputStream();
        }

        @Override
        public InputStream getInput() {
            return command.getInputStream();
        }

        @Override
        public InputStream getError() {
            return command.getErrorStream();
        }

        @Override
        public Integer getExitStatus() {
            return command.getExitStatus();
        }

        @Override
        public boolean isFinished() {
            // Reports finished once the remote side has sent EOF or the channel is no longer open.
            return command.isEOF() || !command.isOpen();
        }

        @Override
        public void sendHup() throws TransportException {
            command.signal(Signal.HUP);
        }

        @Override
        public void sendQuit() throws TransportException {
            command.signal(Signal.QUIT);
        }

        @Override
        public void waitFor() throws ConnectionException {
            command.join();
        }

        @Override
        public void waitFor(long timeout, TimeUnit unit) throws ConnectionException {
            command.join(timeout, unit);
        }
    }
}
