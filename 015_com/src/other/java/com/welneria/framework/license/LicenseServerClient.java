/*
 * Activates a floating license against a license server over a plain socket or an SSH tunnel, then
 * keeps the connection alive with one static heartbeat thread. activate sends a version, an
 * optional eval flag, name and company, reads an accept flag followed by an error or a server
 * message, and on success replaces the running heartbeat. The heartbeat pings once a second and,
 * when a write fails, clears itself and calls the shutdown listener on the Swing event thread.
 * Static helpers compare key checksums and extract and validate a key's version segment.
 */
package com.welneria.framework.license;

import com.welneria.remote.settings.ConnectionSettings;
import com.welneria.remote.settings.RemoteConfigurable;
import com.welneria.remote.settings.RemoteType;
import com.welneria.remote.ssh.tunnel.SshTunnel;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import javax.net.SocketFactory;
import javax.swing.SwingUtilities;

public abstract class LicenseServerClient {
   public static final String DEBUG_TIMEOUT_PROPERTY = "ejtserver.debugTimeout";
   /**
    * All result codes are negative; License.checkKey treats RESULT_OK or any positive value as a
    * successful check.
    */
   public static final int RESULT_OK = -1;
   public static final int RESULT_RESERVED_2 = -2;
   public static final int RESULT_MISSING_KEY = -3;
   public static final int RESULT_HOST_UNKNOWN = -4;
   public static final int RESULT_IO_ERROR = -5;
   public static final int RESULT_REJECTED = -6;
   public static final int RESULT_RESERVED_7 = -7;
   public static final int RESULT_BAD_VERSION = -8;
   public static final int RESULT_VERSION_TOO_HIGH = -9;
   public static final int RESULT_BAD_PREFIX = -10;
   public static final int RESULT_RESERVED_11 = -11;
   public static final int RESULT_RESERVED_12 = -12;
   
   public static interface ShutdownListener {
      public void forceShutdown();
   }
   
   /**
    * After a successful activation it owns the socket and any tunnel: each ping writes false, and
    * stopping writes true, then closes both.
    */
   private static class Heartbeat extends Thread  {
      private Socket socket;
      private DataOutputStream output;
      private ShutdownListener listener;
      private ServerAddress server;
      private ConnectionSettings licenseInfo;
      private SshTunnel dialog;
      private boolean stopped = false;

      public Heartbeat(Socket socket, DataOutputStream output, ShutdownListener listener, ServerAddress server, ConnectionSettings licenseInfo, SshTunnel dialog) {
         super();

         this.socket = socket;
         this.output = output;
         this.listener = listener;
         this.server = server;
         this.licenseInfo = licenseInfo;
         this.dialog = dialog;
         this.setPriority(10);
      }

      @Override
      public void run() {
         // Sleeps before checking stopped, so a stop can take up to a second to end the loop; an
         // interrupt only cuts that sleep short.
         do {
            try {
               sleep(1000);
            } catch (InterruptedException e) {
               // disregard
            }
            if (stopped) {
               return;
            }
            sendPing();
         } while (true);
      }

      public ServerAddress getServer() {
         return server;
      }

      public ConnectionSettings getLicense() { 
         return licenseInfo;
      }

      /**
       * Synchronized with sendPing so a ping write and the final true write never interleave on
       * the stream.
       */
      public synchronized void stopHeartbeat() {
         stopped = true;
         try {
            output.writeBoolean(true);
            socket.close();
            if (dialog!=null) {
               dialog.close();
            }
         } catch (IOException e) {
            // disregard
         }
      }

      private synchronized void sendPing() {
         try {
            if (Boolean.getBoolean(DEBUG_TIMEOUT_PROPERTY)) {
               System.err.println("Checking at " + new Date());
            }
            output.writeBoolean(false);
         } catch (Exception e) {
            if (Boolean.getBoolean(DEBUG_TIMEOUT_PROPERTY)) {
               System.err.println("Exit");
               e.printStackTrace();
            }
            // On a failed write the heartbeat stops, drops itself as the active one, and
            // forceShutdown runs later on the event dispatch thread.
            stopHeartbeat();
            activeHeartbeat = null;
            SwingUtilities.invokeLater(() -> {
               listener.forceShutdown();
            });
         }
      }
   }
   
   private static String lastErrorMessage = "";
   private static String serverMessage = "";
   
   abstract protected int getMinVersion();
   /**
    * By default only a key whose version equals getMinVersion passes validateKey; subclasses can
    * widen the range by overriding this.
    */
   protected int getMaxVersion() {
      return getMinVersion();
   }
   abstract protected char[] getValidPrefixes();
   
   private static Heartbeat activeHeartbeat;
   
   public static int activate(ServerAddress server, int version, String name, String company, ShutdownListener listener, License license, RemoteConfigurable settings) {
      // An empty name falls back to the user.name system property before it is sent.
      if (name.isEmpty()) {
         name = System.getProperty("user.name");
      }
      // isSameServer reads activeHeartbeat, so the null check must come first; a heartbeat already
      // running against the same server returns RESULT_OK without a new connection.
      if (activeHeartbeat!=null && isSameServer(server, settings)) {
         return RESULT_OK;
      }
      SshTunnel dialog = null;
      try {
         lastErrorMessage = "";
         ConnectionSettings loginInfo = settings.getRemoteConnection();
         String host;
         int port;
         SocketFactory socketFactory;
         // In SSH mode the socket goes to the tunnel's local end through its socket factory,
         // unless the connection settings suppress the tunnel.
         if (settings.getRemoteType()==RemoteType.SSH && !loginInfo.isTunnelSuppressed()) {
            dialog = new SshTunnel(loginInfo);
            host = SshTunnel.HOST;
            port = dialog.getLocalPort();
            socketFactory = SshTunnel.SOCKET_FACTORY;
         } else {
            host = server.getHost();
            port = server.getPort();
            socketFactory = SocketFactory.getDefault();
         }
         Socket socket = socketFactory.createSocket(InetAddress.getByName(host), port);
         DataInputStream input = new DataInputStream(socket.getInputStream());
         DataOutputStream output = new DataOutputStream(socket.getOutputStream());
         
         // Handshake order: the version, then, only when a license is passed, the eval flag, the
         // name and the company.
         output.writeInt(version);
         boolean eval = false;
         if (license!=null) {
            // resolveCachedResult is unboxed here; License passes itself as the license argument
            // only when that value is non-null.
            eval = license.resolveCachedResult();
            output.writeBoolean(eval);
            output.writeUTF(name);
            output.writeUTF(company);
         }
         
         if (!input.readBoolean()) {
            lastErrorMessage = input.readUTF();
            return RESULT_REJECTED;
         }
         
         serverMessage = input.readUTF();
         
         // An older heartbeat is stopped only once the new server has accepted, so a rejected
         // attempt leaves the existing one running.
         if (activeHeartbeat!=null) {
            activeHeartbeat.stopHeartbeat();
            activeHeartbeat = null;
         }
         // Without a listener, or for an eval check, no heartbeat is kept and the tunnel is closed
         // at once; otherwise the heartbeat takes over the socket, the stream and the tunnel.
         if (listener==null || eval) {
            if (dialog!=null) {
               dialog.close();
            }
         } else {
            activeHeartbeat = new Heartbeat(socket, output, listener, server, loginInfo.copy(), dialog);
            activeHeartbeat.start();
         }
         
         return RESULT_OK;
      } catch (UnknownHostException | IllegalArgumentException e) {
         closeQuietly(dialog);
         return RESULT_HOST_UNKNOWN;
      } catch (IOException e) {
         closeQuietly(dialog);
         if (Boolean.getBoolean("ejt.debugLicenseServerConnection")) {
            e.printStackTrace();
         }
         return RESULT_IO_ERROR;
      }
   }

   /**
    * DIRECT compares server addresses, and SSH compares the stored connection settings with the
    * current ones; any other remote type throws a RuntimeException carrying its name.
    */
   private static boolean isSameServer(ServerAddress server, RemoteConfigurable settings) {
      RemoteType t = settings.getRemoteType();
      switch (t) {
         case DIRECT:
            return activeHeartbeat.getServer().equals(server);
         case SSH:
            return activeHeartbeat.getLicense().equals(settings.getRemoteConnection());
         default:
            throw new RuntimeException(t.name());
      }
   }

   private static void closeQuietly(SshTunnel dialog) {
      if (dialog!=null) {
         dialog.close();
      }
   }
   
   public static String getLastErrorMessage() {
      return lastErrorMessage;
   }

   public static String getServerMessage() {
      return serverMessage;
   }

   public static void releaseLicense() {
      if (activeHeartbeat!=null) {
         activeHeartbeat.stopHeartbeat();
         activeHeartbeat = null;
      }
   }

   /**
    * True if the new checksum matches the one derived from otherChecksumKey or, failing that, the
    * one derived from oldChecksumKey.
    */
   protected static boolean matchesKey(String newChecksumKey, String oldChecksumKey, String otherChecksumKey, int firstDivisor, int secondDivisor, int thirdDivisor) {
      return checksumMatches(newChecksumKey, otherChecksumKey, firstDivisor, secondDivisor, thirdDivisor)
            || checksumMatches(newChecksumKey, oldChecksumKey, firstDivisor, secondDivisor, thirdDivisor);
   }

   protected static boolean checksumMatches(String newChecksumKey, String oldChecksumKey, int firstDivisor, int secondDivisor, int thirdDivisor) {
      if (oldChecksumKey==null) {
         return false;
      }
      // Example: oldChecksumKey "AB" sums to 65+66=131; with divisors 7, 10 and 13 the expected
      // text is "5"+"1"+"1" = "511", and "5bb" is accepted too because 0 and 1 may appear as a and
      // b.
      int sum = 0;
      for (char c : oldChecksumKey.toCharArray()) {
         sum+= (int)c;
      }
      String expected = String.valueOf(sum%firstDivisor) + (sum%secondDivisor) + (sum%thirdDivisor);
      return newChecksumKey.equals(expected) || newChecksumKey.equals(expected.replace('0', 'a').replace('1', 'b'));
   }
   
   /**
    * Only keys with exactly three or five dashes have a segment, so "A-B12-C-D" gives "B12";
    * adjacent first and second dashes give null, and any other dash count gives an empty string.
    */
   protected static String getKeySegment(String key) {
      int dashCount = countDashes(key);
      if (dashCount == 5 || dashCount == 3) {
         int start = key.indexOf('-')+1;
         int end = key.indexOf('-', start);
         if (start < end) {
            return key.substring(start, end);
         }
         return null;
      }
      return "";
   }
   
   public static int countDashes(String key) {
      int result = 0;
      int index = key.indexOf('-');
      while (index>-1) {
         ++result;
         index = key.indexOf('-', index+1);
      }
      return result;
   }
   
   /**
    * A null segment maps to RESULT_MISSING_KEY and an empty one to RESULT_BAD_VERSION; otherwise
    * the segment's first character is checked against getValidPrefixes.
    */
   protected int validateKey(String key) {
      String newChecksumKey = getKeySegment(key);
      if (newChecksumKey==null) {
         return RESULT_MISSING_KEY;
      } else if (newChecksumKey.length()==0) {
         return RESULT_BAD_VERSION;
      }
      boolean valid = false;
      char[] validPrefixes = getValidPrefixes();
      // A null prefix array accepts any prefix; because valid is then already true, the loop
      // condition never reads the array's length.
      if (validPrefixes==null) {
         valid = true;
      }
      for (int i = 0; !valid && i < validPrefixes.length; i++) {
         if (newChecksumKey.charAt(0) == (validPrefixes[i])) {
            valid = true;
         }
      }
      if (!valid) {
         return RESULT_BAD_PREFIX;
      }
      // With a non-zero minimum, the digits after the prefix are the key version: for min 10 and
      // max 12, "B9" gives RESULT_BAD_VERSION and "B13" gives RESULT_VERSION_TOO_HIGH, while text
      // that is not a number skips this check.
      if (getMinVersion()!=0) {
         try {
            int keyVersion = Integer.parseInt(newChecksumKey.substring(1));
            if (keyVersion < getMinVersion()) {
               return RESULT_BAD_VERSION;
            } else if (keyVersion > getMaxVersion()) {
               return RESULT_VERSION_TOO_HIGH;
            }
         } catch (NumberFormatException nfe) {
            // do nothing
         }
      }
      return RESULT_MISSING_KEY;
   }
   
}
