/*
 * Connects this client to a license server and keeps it connected, reporting outcomes as negative
 * ERR_* codes, with ERR_INVALID_ARGUMENT standing for success. connect runs a LicenseSession and
 * keeps at most one active. connectToServer opens a socket, optionally through an SSH tunnel and
 * TLS, and performs a short request and reply; on acceptance a HeartbeatThread takes the socket
 * and writes a keep-alive every second. Connection state, the last error text and the server info
 * are static and shared by every caller. Instance methods separately check a license code's shape
 * against subclass-provided prefixes and counts.
 */
package com.welneria.framework.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.SwingUtilities;

import com.welneria.remote.ssh.tunnel.SshTunnel;
import com.welneria.remote.ssh.tunnel.SshTunnelDefaults;
import com.welneria.framework.license.ssl.SslContexts;
import com.welneria.framework.license.session.LicenseSession;
import com.welneria.framework.license.session.SessionResult;
import com.welneria.remote.type.ConnectionSettings;
import com.welneria.remote.type.ConnectionType;
import com.welneria.remote.type.SshTunnelConfig;

/**
 * TCP client that validates a license key against a license server.
 */
public abstract class LicenseClient {

    /**
     * System property that, when true, makes the heartbeat log each check and, on a failed write,
     * print the stack trace to standard error.
     */
    public static final String DEBUG_TIMEOUT_PROPERTY = "ejtserver.debugTimeout";

    /**
     * Also returned by connect and connectToServer to report success; every other code below is a
     * failure.
     */
    public static final int ERR_INVALID_ARGUMENT = -1;
    public static final int ERR_BAD_FORMAT = -2;
    public static final int ERR_LICENSE_INVALID = -3;
    public static final int ERR_HOST_UNKNOWN = -4;
    public static final int ERR_CONNECTION_FAILED = -5;
    public static final int ERR_REJECTED = -6;
    public static final int ERR_UNAVAILABLE = -7;
    public static final int ERR_INCOMPLETE = -8;
    public static final int ERR_TOO_MANY = -9;
    public static final int ERR_BAD_PREFIX = -10;
    public static final int ERR_UNKNOWN = -11;
    public static final int ERR_NO_SERVER = -12;
    public static final int ERR_CONNECTION_LOST = -13;
    public static final int ERR_KEY_FILE_MISSING = -14;
    public static final int ERR_KEY_FILE_UNREADABLE = -15;
    public static final int ERR_CERT_UNTRUSTED = -16;
    public static final int ERR_PROTOCOL_UNSUPPORTED = -17;
    public static final int ERR_TLS_HANDSHAKE = -18;

    /**
     * Static state shared by all callers: lastError is cleared at each connectToServer attempt and
     * set on failure, serverInfo keeps the last accepted server's reply, and heartbeat and
     * activeSession each hold at most one live connection.
     */
    private static volatile String lastError = "";
    private static volatile String serverInfo = "";
    private static volatile HeartbeatThread heartbeat;
    private static volatile LicenseSession activeSession;

    protected abstract int getMinCount();

    protected abstract char[] getAllowedPrefixes();

    /**
     * Upper bound for the count in a code; by default it equals the minimum, so only that exact
     * count is in range.
     */
    protected int getMaxCount() {
        return getMinCount();
    }

    /**
     * True while a {@link LicenseSession} is active.
     */
    public static boolean hasSession() {
        return activeSession != null;
    }

    /**
     * Connects a session for the current caller. Returns an {@code ERR_*} code,
     * or on success {@code ERR_INVALID_ARGUMENT}. The {@code listener} is invoked on the
     * EDT when the session reports a status other than OK.
     */
    public static int connect(String host, String clientName, String key, String extraInfo,
            int port, boolean allowMulti, ForceShutdownListener listener) {
        // An empty client name falls back to the user.name system property; a null name throws
        // from isEmpty.
        String name = clientName;
        if (name.isEmpty()) {
            name = System.getProperty("user.name");
        }
        LicenseSession.SessionRequest req = new LicenseSession.SessionRequest(host, name, key, extraInfo,
                port);

        // reuse the existing session for an identical request
        if (activeSession != null) {
            // An equal request reports the kept session's stored result without reconnecting; a
            // different one closes the old session first, so only one stays active.
            if (req.equals(activeSession.getRequest())) {
                return resultCode(activeSession.getResult());
            }
            activeSession.disconnect();
            activeSession = null;
        }

        // The callback fires for each result the session reports; any status other than OK hands
        // the message to the listener on the Swing event thread.
        LicenseSession session = new LicenseSession(req, result -> {
            if (result.getStatus() != SessionResult.ResultStatus.OK) {
                SwingUtilities.invokeLater(() -> listener.forceShutdown(result.getMessage()));
            }
        });
        if (allowMulti) {
            // the session is not retained in this case
            return resultCode(session.connectDeferred());
        }
        // Only a session whose first connect succeeds is kept; after a failure activeSession stays
        // null.
        SessionResult result = session.connect();
        if (result.getStatus() == SessionResult.ResultStatus.OK) {
            activeSession = session;
        }
        return resultCode(result);
    }

    /**
     * Maps a session status to an ERR_* code and copies the message into lastError for every
     * non-OK status; statuses not listed fall to ERR_LICENSE_INVALID.
     */
    private static int resultCode(SessionResult result) {
        switch (result.getStatus()) {
        case OK:
            return ERR_INVALID_ARGUMENT;
        case CAPACITY_REACHED:
        case KICKED:
        case FORBIDDEN_IP:
        case CUSTOM_ERROR:
            lastError = result.getMessage();
            return ERR_REJECTED;
        case NO_CONNECTION:
            lastError = result.getMessage();
            // A TLS handshake failure behind the missing connection gets its own code, apart from
            // other network failures.
            return result.getCause() instanceof SSLHandshakeException ? ERR_TLS_HANDSHAKE
                    : ERR_CONNECTION_FAILED;
        default:
            lastError = result.getMessage();
            return ERR_LICENSE_INVALID;
        }
    }

    /**
     * Connects to a license server. Returns an {@code ERR_*} code, or
     * {@code ERR_INVALID_ARGUMENT} on success. On success a heartbeat keeps
     * the connection open if {@code forceShutdownWatcher} is non-null and the
     * license is not an evaluation.
     *
     * @param extraInfoInput optional value sent before the version, or null
     * @param keyFile optional path used to create an SSL context; when blank
     *                a plain socket is used
     * @param settings selects a direct or an SSH tunnel connection
     */
    public static int connectToServer(ServerEndpoint endpoint, int versionValue,
            String clientName, String key, ForceShutdownListener forceShutdownWatcher,
            LicenseInfo licenseInfo, String keyFile, ConnectionSettings settings,
            String extraInfoInput) {
        String name = clientName;
        if (name.isEmpty()) {
            name = System.getProperty("user.name");
        }

        // An open heartbeat to the same endpoint or tunnel config counts as already connected and
        // returns success without opening a socket or clearing lastError.
        if (heartbeat != null && isSameConnection(endpoint, settings)) {
            return ERR_INVALID_ARGUMENT;
        }

        SSLContext ctx = null;
        // TLS is used only when licenseInfo is given and the key file path is non-blank after
        // trimming; otherwise the socket stays plain.
        if (licenseInfo != null && keyFile != null && !keyFile.trim().isEmpty()) {
            java.io.File keyFileObj = new java.io.File(keyFile.trim());
            if (!keyFileObj.isFile()) {
                return ERR_KEY_FILE_MISSING;
            }
            try {
                ctx = SslContexts.createContext(keyFileObj);
            } catch (Exception ex) {
                // Any failure while building the context, not only I/O, is reported as an
                // unreadable key file.
                ex.printStackTrace();
                return ERR_KEY_FILE_UNREADABLE;
            }
        }

        SshTunnel tunnel = null;
        // Set to 1 once the socket and streams exist, so a later IOException on a plain connection
        // is reported as a lost connection rather than a failed one.
        int lostCheckOffset = 0;
        try {
            lastError = "";
            // getSshConfig must return non-null whenever a heartbeat is started, because its base
            // config is stored there even for direct connections.
            SshTunnelConfig sshConfig = settings.getSshConfig();
            String hostName;
            int port;
            SocketFactory sf;
            // An SSH type whose config says direct skips the tunnel and connects to the endpoint
            // itself; otherwise the client connects to the tunnel's local port on the local host
            // through the tunnel's socket factory.
            if (settings.getType() == ConnectionType.SSH && !sshConfig.isDirect()) {
                tunnel = new SshTunnel(sshConfig);
                hostName = SshTunnelDefaults.LOCAL_HOST;
                port = tunnel.getLocalPort();
                sf = SshTunnelDefaults.SOCKET_FACTORY;
            } else {
                hostName = endpoint.getHost();
                port = endpoint.getPort();
                sf = SocketFactory.getDefault();
            }
            // TLS, when configured, is layered over the already connected socket, so a tunnel
            // carries the encrypted stream.
            Socket socket = wrapSocket(ctx, endpoint, sf.createSocket(InetAddress.getByName(hostName), port));
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            lostCheckOffset = 1;
            // Request layout: an optional marker int followed by the extra string, then the
            // version int, then, only with licenseInfo, the evaluation flag, the client name and
            // the key.
            if (extraInfoInput != null) {
                out.writeInt(-200);
                out.writeUTF(extraInfoInput);
            }
            out.writeInt(versionValue);
            boolean multi = false;
            if (licenseInfo != null) {
                // Evaluation licenses are sent with the flag set and never get a heartbeat.
                multi = licenseInfo.isEvaluation();
                out.writeBoolean(multi);
                out.writeUTF(name);
                out.writeUTF(key);
            }
            // Reply: a boolean; on false a reason string that becomes lastError, on true a server
            // info string.
            boolean accepted = in.readBoolean();
            if (!accepted) {
                lastError = in.readUTF();
                return ERR_REJECTED;
            }
            serverInfo = in.readUTF();
            // A heartbeat from an earlier connection is closed only after the new one is accepted,
            // so a rejected attempt leaves it running.
            if (heartbeat != null) {
                heartbeat.shutdownQuietly();
                heartbeat = null;
            }
            // The heartbeat takes over the socket, streams and tunnel; without one, the tunnel is
            // closed at once.
            if (forceShutdownWatcher != null && !multi) {
                heartbeat = new HeartbeatThread(socket, out, in, forceShutdownWatcher, endpoint, sshConfig.getBaseConfig(), tunnel);
                heartbeat.start();
            } else if (tunnel != null) {
                tunnel.close();
            }
            return ERR_INVALID_ARGUMENT;
        } catch (UnknownHostException | IllegalArgumentException ex) {
            closeTunnel(tunnel);
            return ERR_HOST_UNKNOWN;
        } catch (SSLHandshakeException ex) {
            if (ex.getCause() instanceof java.security.cert.CertificateException) {
                return ERR_CERT_UNTRUSTED;
            }
            ex.printStackTrace();
            return ERR_CONNECTION_FAILED;
        } catch (IOException ex) {
            closeTunnel(tunnel);
            if (Boolean.getBoolean("ejt.debugLicenseServerConnection")) {
                ex.printStackTrace();
            }
            // Once the streams are open, a plain connection reports a lost connection; with TLS
            // the checks below still apply.
            if (lostCheckOffset != 0 && ctx == null) {
                return ERR_CONNECTION_LOST;
            }
            // SSL errors whose lowercased text mentions unrecognized or unsupported are read as a
            // protocol mismatch; anything else is a plain connection failure.
            if (ex instanceof SSLException && (ex.toString().toLowerCase().contains("unrecognized")
                    || ex.toString().toLowerCase().contains("unsupported"))) {
                return ERR_PROTOCOL_UNSUPPORTED;
            }
            return ERR_CONNECTION_FAILED;
        }
    }

    /**
     * Returns base unchanged when there is no context. Otherwise it wraps base with the endpoint's
     * host and port as the server identity, with autoClose set so closing the wrapper closes base.
     * Suites and protocols are limited to the comma-separated SslContexts lists when those are
     * non-empty. The handshake runs here so a failure surfaces in connectToServer's catch blocks.
     */
    private static Socket wrapSocket(SSLContext ctx, ServerEndpoint endpoint, Socket base)
            throws IOException {
        if (ctx == null) {
            return base;
        }
        SSLSocketFactory sslFactory = ctx.getSocketFactory();
        SSLSocket ssl = (SSLSocket) sslFactory.createSocket(base, endpoint.getHost(),
                endpoint.getPort(), true);
        if (SslContexts.cipherSuites != null && !SslContexts.cipherSuites.isEmpty()) {
            ssl.setEnabledCipherSuites(SslContexts.cipherSuites.split(","));
        }
        if (SslContexts.protocols != null && !SslContexts.protocols.isEmpty()) {
            ssl.setEnabledProtocols(SslContexts.protocols.split(","));
        }
        ssl.startHandshake();
        return ssl;
    }

    /**
     * Compares the new target with the running heartbeat, by endpoint for direct settings and by
     * stored tunnel config for SSH; any other type throws. Callers must first check that heartbeat
     * is non-null.
     */
    private static boolean isSameConnection(ServerEndpoint endpoint, ConnectionSettings s) {
        ConnectionType type = s.getType();
        switch (type) {
        case DIRECT:
            return heartbeat.getConnectionInfo().equals(endpoint);
        case SSH:
            return heartbeat.getConnectionType().equals(s.getSshConfig());
        default:
            throw new RuntimeException(type.name());
        }
    }

    private static void closeTunnel(SshTunnel tunnel) {
        if (tunnel != null) {
            tunnel.close();
        }
    }

    /**
     * @return description of the last connection-attempt failure
     */
    public static String getLastError() {
        return lastError;
    }

    /**
     * @return server-supplied info string, or empty string before first success
     */
    public static String getServerInfo() {
        return serverInfo;
    }

    /**
     * Closes the heartbeat connection and the session, if any.
     */
    public static void disconnect() {
        if (heartbeat != null) {
            heartbeat.shutdownQuietly();
            heartbeat = null;
        }
        if (activeSession != null) {
            activeSession.disconnect();
            activeSession = null;
        }
    }

    /**
     * Requests a value from the server over the heartbeat connection and closes it.
     *
     * @param extraValueId integer identifier sent to the server
     * @return the server's response, or null when no heartbeat was active
     */
    public static String fetchRemoteValue(int extraValueId) throws Exception {
        if (heartbeat == null) {
            return null;
        }
        // fetchValue closes the heartbeat's connection even when it throws, but the field is
        // cleared only on a normal return; a server refusal arrives as LicenseServerException.
        String result = heartbeat.fetchValue(extraValueId);
        heartbeat = null;
        return result;
    }

    /**
     * Checks {@code which} first, then {@code defaultExpected}.
     */
    protected static boolean matchKey(String s, String defaultExpected, String which, int a, int b,
            int c) {
        return checkKey(s, which, a, b, c) || checkKey(s, defaultExpected, a, b, c);
    }

    /**
     * The signing scheme: character sum modulo three constants.
     */
    protected static boolean checkKey(String s, String which, int a, int b, int c) {
        if (which == null) {
            return false;
        }
        // Sums the UTF-16 values of which, then concatenates the decimal remainders by a, b and c:
        // for which "AB" the sum is 131, and with a=7, b=11, c=13 the value is "5101".
        char[] chars = which.toCharArray();
        int sum = 0;
        for (char ch : chars) {
            sum += ch;
        }

        String value = String.valueOf(sum % a) + (sum % b) + (sum % c);
        // s also matches the form with every 0 replaced by a and every 1 by b, so "5101" also
        // accepts "5bab"; s must be non-null.
        return s.equals(value) || s.equals(value.replace('0', 'a').replace('1', 'b'));
    }

    /**
     * Counts the '-' characters in {@code str}.
     */
    public static int countDashes(String str) {
        // Each dash found restarts the search just after it, so adjacent dashes count separately:
        // "a-b--c" gives 3.
        int i = 0;
        int last = str.indexOf('-');
        while (last > -1) {
            i++;
            last = str.indexOf('-', last + 1);
        }
        return i;
    }

    /**
     * Classifies a code by the segment between its first two dashes. The first character must be
     * one of getAllowedPrefixes, and when a minimum count is set the rest is compared with the
     * count range.
     */
    protected int validateCode(String code) {
        String info = extractSegment(code);
        if (info == null) {
            return ERR_LICENSE_INVALID;
        }
        if (info.length() == 0) {
            return ERR_INCOMPLETE;
        } else {
            char[] prefixes = getAllowedPrefixes();
            // A null prefix array accepts any first character; the loop guard stops before the
            // array is dereferenced.
            boolean good = prefixes == null;
            for (int i = 0; !good && i < prefixes.length; i++) {
                if (info.charAt(0) == prefixes[i]) {
                    good = true;
                    break;
                }
            }
            if (!good) {
                return ERR_BAD_PREFIX;
            }
        }
        // Example with minimum and maximum 10: segment "B12" gives 12, above the maximum, so
        // ERR_TOO_MANY; "B10" gives ERR_LICENSE_INVALID and "B9" ERR_INCOMPLETE. A non-numeric
        // rest also falls through to ERR_LICENSE_INVALID.
        if (getMinCount() != 0) {
            try {
                int count = Integer.parseInt(info.substring(1));
                if (count < getMinCount()) {
                    return ERR_INCOMPLETE;
                } else if (count <= getMaxCount()) {
                    return ERR_LICENSE_INVALID;
                }
                return ERR_TOO_MANY;
            } catch (NumberFormatException ex) {
            }
        }
        return ERR_LICENSE_INVALID;
    }

    /**
     * Returns "" when the code has fewer than 3 or more than 5 dashes, null when the first two
     * dashes are adjacent, and otherwise the text between them: "X-P5-Y-Z" gives "P5".
     */
    protected static String extractSegment(String code) {
        int dashCount = countDashes(code);
        if (dashCount < 3 || dashCount > 5) {
            return "";
        }
        int start = code.indexOf('-') + 1;
        int end = code.indexOf('-', start);
        return start < end ? code.substring(start, end) : null;
    }

    /**
     * Receives the message when a live connection is lost or a session reports a failure; both
     * callers in this class invoke it on the Swing event thread.
     */
    public static interface ForceShutdownListener {
        public void forceShutdown(String message);
    }

    public static class LicenseServerException extends Exception {
        public LicenseServerException(String msg) {
            super(msg);
        }
    }

    /**
     * Owns the accepted socket, its streams and any tunnel once connectToServer hands them over.
     * It writes false once a second as a keep-alive and true just before closing. Its writing
     * methods are synchronized, so a shutdown or value request never interleaves with a heartbeat.
     */
    private static class HeartbeatThread extends Thread {

        private Socket socket;
        private DataOutputStream out;
        private DataInputStream in;
        private ForceShutdownListener watcher;
        private ServerEndpoint endpoint;
        /**
         * Holds the base tunnel config that isSameConnection compares for SSH settings.
         */
        private SshTunnelConfig type;
        private SshTunnel tunnel;
        /**
         * Set by execute; run checks it after each sleep and exits when it is true.
         */
        private boolean closed = false;

        public HeartbeatThread(Socket s, DataOutputStream o, DataInputStream i,
                ForceShutdownListener aWatcher, ServerEndpoint e, SshTunnelConfig tc,
                SshTunnel tunnel) {
            socket = s;
            out = o;
            in = i;
            watcher = aWatcher;
            endpoint = e;
            type = tc;
            this.tunnel = tunnel;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            while (true) {
                try {
                    // An interrupt only shortens the wait; the closed flag still decides whether
                    // to stop.
                    sleep(1000);
                } catch (InterruptedException ex) {
                }
                if (closed) {
                    break;
                }
                sendHeartbeat();
            }
        }

        public ServerEndpoint getConnectionInfo() {
            return endpoint;
        }

        public SshTunnelConfig getConnectionType() {
            return type;
        }

        /**
         * Closes the connection without requesting a value.
         */
        public synchronized void shutdownQuietly() {
            // Runs execute with no request, which sends the closing flag and closes the socket and
            // tunnel; I/O errors are swallowed and any other exception is rethrown unchecked.
            try {
                execute(null);
            } catch (IOException ex) {
                // ignored
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Request: int 1 then the id. Reply: a boolean, then either the value string or an error
         * message thrown as LicenseServerException. The connection is closed afterwards either
         * way.
         */
        public synchronized String fetchValue(int id) throws Exception {
            return execute(() -> {
                out.writeInt(1);
                out.writeInt(id);
                out.flush();
                if (in.readBoolean()) {
                    return in.readUTF();
                }
                String message = in.readUTF();
                throw new LicenseServerException(message);
            });
        }

        /**
         * Marks the thread closed and writes true, runs the optional request on the still-open
         * streams, then closes the socket and tunnel in finally, so neither the thread nor the
         * connection can be used afterwards.
         */
        public synchronized <T> T execute(Callable<T> callable) throws Exception {
            closed = true;
            out.writeBoolean(true);
            try {
                return callable != null ? callable.call() : null;
            } finally {
                socket.close();
                if (tunnel != null) {
                    tunnel.close();
                }
            }
        }

        /**
         * A failed write means the link is gone: the connection is shut down, the shared heartbeat
         * is cleared, and the watcher is told on the event thread with a localized message.
         */
        private synchronized void sendHeartbeat() {
            try {
                boolean debugTimeout = Boolean.getBoolean(DEBUG_TIMEOUT_PROPERTY);
                if (debugTimeout) {
                    System.err.println("Checking at " + new Date());
                }
                out.writeBoolean(false);
            } catch (Exception ex) {
                if (Boolean.getBoolean(DEBUG_TIMEOUT_PROPERTY)) {
                    System.err.println("Exit");
                    ex.printStackTrace();
                }
                shutdownQuietly();
                heartbeat = null;
                SwingUtilities.invokeLater(() -> {
                    watcher.forceShutdown(LocalizedStrings.get("license.server.connection.lost.alert"));
                });
            }
        }
    }
}
