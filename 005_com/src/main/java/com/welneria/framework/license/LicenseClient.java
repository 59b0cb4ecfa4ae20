/*
 * Connects the application to a license server and reports each outcome as a negative int code,
 * where SUCCESS is -1. checkLicense delegates to a web-based client and keeps one running session
 * in activeSession. connectServer opens a socket, optionally through an SSH tunnel and wrapped in
 * TLS, and sends a request. When the server accepts, it can hand the open socket to a
 * KeepAliveThread that sends a heartbeat every second. Both paths share static state: lastError
 * and serverMessage hold text for the latest outcome, and disconnect stops whichever connection
 * exists. Instance methods let subclasses check a key's prefix and version range.
 */
package com.welneria.framework.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.SwingUtilities;

import com.welneria.framework.license2.WebLicenseStatus;
import com.welneria.framework.licensing.tls.TlsKeyManager;
import com.welneria.ssh.config.RemoteSettings;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.transport.tunnel.SshTunnel;
import com.welneria.ssh.transport.tunnel.SshTunnelSupport;

public abstract class LicenseClient {
   public static final String DEBUG_TIMEOUT_PROPERTY = "ejtserver.debugTimeout";
   public static final int SUCCESS = -1;
   public static final int ERROR_CODE_2 = -2;
   public static final int INVALID_KEY = -3;
   public static final int HOST_NOT_FOUND = -4;
   public static final int CONNECTION_FAILED = -5;
   public static final int REJECTED = -6;
   public static final int ERROR_CODE_7 = -7;
   public static final int VERSION_TOO_OLD = -8;
   public static final int VERSION_TOO_NEW = -9;
   public static final int INVALID_PREFIX = -10;
   public static final int ERROR_CODE_11 = -11;
   public static final int ERROR_CODE_12 = -12;
   public static final int NO_SSL_CONTEXT = -13;
   public static final int KEY_FILE_MISSING = -14;
   public static final int KEY_FILE_INVALID = -15;
   public static final int CERTIFICATE_UNTRUSTED = -16;
   public static final int PROTOCOL_UNSUPPORTED = -17;
   public static final int HANDSHAKE_FAILED = -18;
   private static volatile String lastError = "";
   private static volatile String serverMessage = "";
   /**
    * Volatile because the keep-alive thread clears this field itself when the connection is lost.
    */
   private static volatile KeepAliveThread keepAlive;
   private static volatile com.welneria.framework.license.web.LicenseClient activeSession;

   protected abstract int getMinVersion();

   protected abstract char[] getKeyPrefixes();

   public static boolean isConnected() {
      return activeSession != null;
   }

   public static int checkLicense(String server, String user, String product, String key, int version, boolean onceOnly, ShutdownListener listener) {
      user = resolveUserName(user);
      com.welneria.framework.license.web.LicenseClient.ClientInfo settings = new com.welneria.framework.license.web.LicenseClient.ClientInfo(server, user, product, key, version);
      // A call with equal settings recovers the running session instead of starting another;
      // different settings stop the old session first.
      if (activeSession != null) {
         if (settings.equals(activeSession.getSettings())) {
            return toErrorCode(activeSession.recover());
         } else {
            activeSession.stop();
            activeSession = null;
         }
      }
      // Any non-OK status reported by the client triggers the shutdown listener on the Swing event
      // thread.
      com.welneria.framework.license.web.LicenseClient client = new com.welneria.framework.license.web.LicenseClient(settings, s -> {
         if (s.getType() != WebLicenseStatus.StatusType.OK) {
            SwingUtilities.invokeLater(() -> listener.forceShutdown(s.getDescription()));
         }
      });
      // onceOnly runs one check and never stores the client; otherwise the session is kept only if
      // start returned OK.
      if (onceOnly) {
         return toErrorCode(client.check());
      } else {
         WebLicenseStatus status = client.start();
         if (status.getType() == WebLicenseStatus.StatusType.OK) {
            activeSession = client;
         }
         return toErrorCode(status);
      }
   }

   /**
    * All refusal kinds collapse to -6, the value of REJECTED, with their text in lastError. A
    * failed connection gives -18 (HANDSHAKE_FAILED) when its cause is an SSLHandshakeException,
    * else -5. Any other non-OK type gives INVALID_KEY.
    */
   private static int toErrorCode(WebLicenseStatus status) {
      switch (status.getType()) {
         case OK:
            return -1;
         case FORBIDDEN_IP:
            lastError = status.getDescription();
            return -6;
         case KICKED:
            lastError = status.getDescription();
            return -6;
         case CAPACITY_REACHED:
            lastError = status.getDescription();
            return -6;
         case CUSTOM_ERROR:
            lastError = status.getDescription();
            return -6;
         case NO_CONNECTION:
            lastError = status.getDescription();
            if (status.getThrowable() instanceof SSLHandshakeException) {
               return -18;
            }
            return -5;
         default:
            lastError = status.getDescription();
            return INVALID_KEY;
      }
   }

   public static int connectServer(ServerAddress server, int type, String user, String key, ShutdownListener listener,
                                   LicenseInfo info, String keyFilePath, RemoteSettings settings, String exportId) {
      user = resolveUserName(user);
      // When the keep-alive thread already serves the same server, or the same SSH config, this
      // returns SUCCESS without a second connection. matchesActive throws for remote types other
      // than UNSECURE and SSH.
      if (keepAlive != null && matchesActive(server, settings)) {
         return SUCCESS;
      }
      SSLContext sslContext = null;
      // TLS is used only when info and a non-blank key file path are both given. A missing file or
      // a load failure returns before any network activity.
      if (info != null && keyFilePath != null && (!keyFilePath.trim().isEmpty())) {
         File fi = new File(keyFilePath.trim());
         if (!fi.isFile()) {
            return LicenseClient.KEY_FILE_MISSING;
         }
         try {
            sslContext = TlsKeyManager.createSslContext(fi);
         } catch (Exception ex) {
            ex.printStackTrace();
            return LicenseClient.KEY_FILE_INVALID;
         }
      }
      SshTunnel sshTunnel = null;
      boolean attempted = false;
      try {
         lastError = "";
         SshConfig config = settings.getConfig();
         String dstAddress;
         int dstPort;
         SocketFactory factory;
         // With SSH hops the socket goes to the local tunnel end. TLS still names the real server
         // host and port in wrapSsl.
         if (settings.getRemoteType() == RemoteType.SSH && !config.hasNoHops()) {
            sshTunnel = new SshTunnel(config);
            dstAddress = SshTunnelSupport.HOST;
            dstPort = sshTunnel.getLocalPort();
            factory = SshTunnelSupport.SOCKET_FACTORY;
         } else {
            dstAddress = server.getHost();
            dstPort = server.getPort();
            factory = SocketFactory.getDefault();
         }
         Socket sock = factory.createSocket(InetAddress.getByName(dstAddress), dstPort);
         sock = wrapSsl(sslContext, server, sock);
         DataInputStream in = new DataInputStream(sock.getInputStream());
         DataOutputStream out = new DataOutputStream(sock.getOutputStream());
         // Set once both streams exist. If an IOException follows and no TLS context was used, the
         // result is NO_SSL_CONTEXT.
         attempted = true;
         // Wire order: an optional -200 marker and export id, the type, then, when info is
         // present, the checkOnly flag, user and key. The server answers with a boolean and a UTF
         // string: the message on acceptance, the error on refusal.
         if (exportId != null) {
            out.writeInt(-200);
            out.writeUTF(exportId);
         }
         out.writeInt(type);
         boolean checkOnly = false;
         if (info != null) {
            checkOnly = info.isCheckOnly();
            out.writeBoolean(checkOnly);
            out.writeUTF(user);
            out.writeUTF(key);
         }
         if (in.readBoolean()) {
            serverMessage = in.readUTF();
            // Only one keep-alive connection exists at a time, so any previous one is ended before
            // a new one can be started.
            if (keepAlive != null) {
               keepAlive.terminate();
               keepAlive = null;
            }
            // Without a listener, or for a check-only request, no keep-alive thread is started and
            // the tunnel is closed.
            if (listener == null || checkOnly) {
               if (sshTunnel != null) {
                  sshTunnel.close();
               }
            } else {
               // The thread gets a copy of the SSH config, so matchesActive compares against the
               // settings as they were at connect time.
               keepAlive = new KeepAliveThread(sock, out, in, listener, server, config.createCopy(), sshTunnel);
               keepAlive.start();
            }
            return SUCCESS;
         } else {
            lastError = in.readUTF();
            return REJECTED;
         }
      } catch (UnknownHostException | IllegalArgumentException ea) {
         closeQuietly(sshTunnel);
         return HOST_NOT_FOUND;
      } catch (SSLHandshakeException ex) {
         // This catch must come before the IOException catch, since SSLHandshakeException is an
         // IOException; a CertificateException cause means the server's certificate was not
         // trusted.
         if (ex.getCause() instanceof CertificateException) {
            return LicenseClient.CERTIFICATE_UNTRUSTED;
         } else {
            ex.printStackTrace();
            return CONNECTION_FAILED;
         }
      } catch (IOException eb) {
         closeQuietly(sshTunnel);
         if (Boolean.getBoolean("ejt.debugLicenseServerConnection")) {
            eb.printStackTrace();
         }
         if (attempted && (sslContext == null)) {
            return LicenseClient.NO_SSL_CONTEXT;
         }
         // A TLS protocol mismatch is recognised only from the words "unrecognized" or
         // "unsupported" in the exception text.
         boolean protocolException = (eb instanceof SSLException)
                 && (eb.toString().toLowerCase().contains("unrecognized")
                 || eb.toString().toLowerCase().contains("unsupported"));
         if (protocolException) {
            return LicenseClient.PROTOCOL_UNSUPPORTED;
         } else {
            return CONNECTION_FAILED;
         }
      }
   }

   private static String resolveUserName(String user) {
      // user must not be null; an empty name falls back to the user.name system property.
      if (user.isEmpty()) {
         user = System.getProperty("user.name");
      }
      return user;
   }

   private static Socket wrapSsl(SSLContext sslContext, ServerAddress server, Socket sock) throws IOException {
      if (sslContext != null) {
         SSLSocketFactory sslFactory = sslContext.getSocketFactory();
         // Layered over the already connected socket with autoClose true, so closing the TLS
         // socket also closes the plain one.
         SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(sock, server.getHost(), server.getPort(), true);
         // Comma-separated lists from TlsKeyManager narrow the cipher suites and protocols; null
         // or empty keeps the defaults.
         if (TlsKeyManager.enabledCipherSuites != null && (!TlsKeyManager.enabledCipherSuites.isEmpty())) {
            sslSocket.setEnabledCipherSuites(TlsKeyManager.enabledCipherSuites.split(","));
         }
         if (TlsKeyManager.enabledProtocols != null && (!TlsKeyManager.enabledProtocols.isEmpty())) {
            sslSocket.setEnabledProtocols(TlsKeyManager.enabledProtocols.split(","));
         }
         // Forcing the handshake here makes TLS failures surface inside connectServer's catch
         // blocks rather than on the first read or write.
         sslSocket.startHandshake();
         return sslSocket;
      } else {
         return sock;
      }
   }

   /**
    * Precondition: keepAlive is non-null.
    */
   private static boolean matchesActive(ServerAddress server, RemoteSettings settings) {
      RemoteType remoteType = settings.getRemoteType();
      switch (remoteType) {
         case UNSECURE:
            return keepAlive.getServer().equals(server);
         case SSH:
            return keepAlive.getSettings().equals(settings.getConfig());
         default:
            throw new RuntimeException(remoteType.name());
      }
   }

   private static void closeQuietly(SshTunnel sshTunnel) {
      if (sshTunnel != null) {
         sshTunnel.close();
      }
   }

   public static String getLastError() {
      return lastError;
   }

   public static String getServerMessage() {
      return serverMessage;
   }

   public static void disconnect() {
      if (keepAlive != null) {
         keepAlive.terminate();
         keepAlive = null;
      }
      if (activeSession != null) {
         activeSession.stop();
         activeSession = null;
      }
   }

   public static String fetchLicenseData(int type) throws Exception {
      // Ends the keep-alive connection with a data request, so it can succeed once per connection;
      // afterwards the socket is closed and keepAlive cleared. Returns null when no connection
      // exists.
      if (keepAlive != null) {
         String data = keepAlive.requestData(type);
         keepAlive = null;
         return data;
      } else {
         return null;
      }
   }

   /**
    * key2 is tried first, then key1; a null key simply fails its test.
    */
   protected static boolean verifyAnyChecksum(String checksum, String key1, String key2, int m1, int m2, int m3) {
      return verifyChecksum(checksum, key2, m1, m2, m3) || verifyChecksum(checksum, key1, m1, m2, m3);
   }

   /**
    * Sums the character codes and concatenates three remainders. "AB" with m1=7, m2=11, m3=13
    * gives 131, then "5", "10" and "1", so "5101". Its variant with 0→a and 1→b, "5bab", is
    * accepted too.
    */
   protected static boolean verifyChecksum(String checksum, String key, int m1, int m2, int m3) {
      if (key == null) {
         return false;
      }
      char[] chars = key.toCharArray();
      int total = 0;
      for (char c : chars) {
         total += c;
      }
      key = String.valueOf(total % m1) + total % m2 + total % m3;
      return checksum.equals(key) || checksum.equals(key.replace('0', 'a').replace('1', 'b'));
   }

   /**
    * Returns the text between the first and second dash. "A-B12-C-D" has three dashes and gives
    * "B12". A dash count outside 3 to 5 gives "". "A--B-C" has an empty segment and gives null.
    */
   protected static String extractSegment(String licenseKey) {
      int count = countDashes(licenseKey);
      if ((count < 3) || (count > 5)) {
         return "";
      }
      int start = licenseKey.indexOf('-') + 1;
      int end = licenseKey.indexOf('-', start);
      if (start < end) {
         return licenseKey.substring(start, end);
      } else {
         return null;
      }
   }

   public static int countDashes(String licenseKey) {
      int dashCount = 0;
      int pos = licenseKey.indexOf('-');
      while (pos > -1) {
         dashCount++;
         pos = licenseKey.indexOf('-', pos + 1);
      }
      return dashCount;
   }

   /**
    * Defaults to the minimum, so only one version lies in range unless a subclass overrides this.
    */
   protected int getMaxVersion() {
      return getMinVersion();
   }

   /**
    * Codes in order: a null segment gives INVALID_KEY, and an empty segment gives VERSION_TOO_OLD.
    * A first character not among the prefixes gives INVALID_PREFIX. Otherwise the digits after
    * that character are compared with the version range. With prefix 'B' and minimum 12, "B11"
    * gives VERSION_TOO_OLD, "B13" gives VERSION_TOO_NEW, and "B12", inside the range, gives
    * INVALID_KEY.
    */
   protected int validateKey(String licenseKey) {
      licenseKey = extractSegment(licenseKey);
      if (licenseKey == null) {
         return LicenseClient.INVALID_KEY;
      }
      if (licenseKey.length() == 0) {
         return LicenseClient.VERSION_TOO_OLD;
      }
      char[] prefixes = getKeyPrefixes();
      // When prefixes is null, matched starts true, so the loop condition never reads
      // prefixes.length.
      boolean matched = prefixes == null; // no prefix check to be done
      for (int i = 0; !matched && (i < prefixes.length); i++) {
         if (licenseKey.charAt(0) == prefixes[i]) {
            matched = true;
         }
      }
      if (!matched) {
         return LicenseClient.INVALID_PREFIX;
      }
      if (getMinVersion() != 0) {
         try {
            final int userVersion = Integer.parseInt(licenseKey.substring(1));
            if (userVersion < getMinVersion()) {
               return LicenseClient.VERSION_TOO_OLD;
            } else if (userVersion > getMaxVersion()) {
               return LicenseClient.VERSION_TOO_NEW;
            } else {
               return LicenseClient.INVALID_KEY;
            }
         } catch (NumberFormatException ex) {
            return LicenseClient.INVALID_KEY;
         }
      } else {
         // no minimum version configured
         return LicenseClient.INVALID_KEY;
      }
   }

   public interface ShutdownListener {
      void forceShutdown(String warningMessage);
   }

   /**
    * Owns the socket, streams and tunnel of an accepted connectServer call. It writes false as a
    * heartbeat every second. A failed write ends the connection, clears keepAlive and notifies the
    * listener on the Swing event thread. finish writes true to mark the end.
    */
   private static class KeepAliveThread extends Thread {
      private Socket socket;
      private DataOutputStream out;
      private DataInputStream in;
      private ShutdownListener listener;
      private ServerAddress server;
      private SshConfig settings;
      private SshTunnel sshTunnel;
      private boolean stopped = false;

      public KeepAliveThread(Socket sock, DataOutputStream o, DataInputStream i, ShutdownListener l, ServerAddress server, SshConfig settings, SshTunnel tunnel) {
         socket = sock;
         out = o;
         in = i;
         listener = l;
         this.server = server;
         this.settings = settings;
         this.sshTunnel = tunnel;
         setPriority(Thread.MAX_PRIORITY);
      }

      public void run() {
         for (; ; ) {
            try {
               // Interrupts are ignored; only the stopped flag ends the loop.
               Thread.sleep(1000);
            } catch (InterruptedException ie) {
            }
            if (stopped) {
               return;
            }
            checkConnection();
         }
      }

      public ServerAddress getServer() {
         return server;
      }

      public SshConfig getSettings() {
         return settings;
      }

      /**
       * IOExceptions, as when the socket is already gone, are swallowed; any other failure is
       * rethrown unchecked.
       */
      public synchronized void terminate() {
         try {
            finish(null);
         } catch (IOException ex) {
         } catch (Exception ex) {
            throw new RuntimeException(ex);
         }
      }

      public synchronized String requestData(final int type) throws Exception {
         return finish(() -> {
            // Request: the int 1, then the type. The reply is a boolean followed by text, and
            // false turns the server's text into a ServerException.
            out.writeInt(1);
            out.writeInt(type);
            out.flush();
            if (in.readBoolean()) {
               return in.readUTF();
            } else {
               throw new ServerException(in.readUTF());
            }
         });
      }

      /**
       * Synchronized like checkConnection, so a heartbeat cannot interleave with the final
       * exchange. Setting stopped makes run return on its next wake. The socket and tunnel are
       * closed even if the callable throws.
       */
      public synchronized <T> T finish(Callable<T> callable) throws Exception {
         stopped = true;
         out.writeBoolean(true);
         try {
            return (callable != null) ? callable.call() : null;
         } finally {
            socket.close();
            if (sshTunnel != null) {
               sshTunnel.close();
            }
         }
      }

      private synchronized void checkConnection() {
         try {
            if (Boolean.getBoolean(DEBUG_TIMEOUT_PROPERTY)) {
               System.err.println("Checking at " + new Date());
            }
            out.writeBoolean(false);
         } catch (Exception ex) {
            if (Boolean.getBoolean(DEBUG_TIMEOUT_PROPERTY)) {
               System.err.println("Exit");
               ex.printStackTrace();
            }
            terminate();
            // The thread clears the static reference itself, so a later connectServer call starts
            // a new connection.
            keepAlive = null;
            SwingUtilities.invokeLater(() -> listener.forceShutdown(LicenseConfigMessages.getMessage("license.server.connection.lost.alert")));
         }
      }
   }

   public static class ServerException extends Exception {
      public ServerException(String msg) {
         super(msg);
      }
   }
}
