/*
 * Client side of a license-server handshake, plus helpers for checking key segments. connect opens
 * a socket and sends the seat count, and for a given License also its floating flag, user and
 * device. It then reads an accept flag and a message. On success, a single heartbeat thread held
 * in static state keeps the socket alive and calls a ShutdownListener on the Swing thread once the
 * link fails. Status and messages are kept in static fields shared by every call.
 */
package com.welneria.framework.license;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import javax.swing.SwingUtilities;

public abstract class LicenseServerClient {
    public static final String DEBUG_TIMEOUT_PROP = "ejtserver.debugTimeout";
    /**
     * Status codes are negative so callers can tell them from positive results.
     */
    public static final int STATUS_OK = -1;
    public static final int ERR_NO_KEY = -2;
    public static final int ERR_NULL_KEY = -3;
    public static final int ERR_UNKNOWN_HOST = -4;
    public static final int ERR_IO = -5;
    public static final int ERR_REFUSED = -6;
    public static final int ERR_RESERVED_7 = -7;
    public static final int ERR_BELOW_MIN = -8;
    public static final int ERR_ABOVE_MAX = -9;
    public static final int ERR_BAD_PREFIX = -10;
    public static final int ERR_RESERVED_11 = -11;

    /**
     * Used when connect is given a negative port.
     */
    public static final int DEFAULT_PORT = 11862;

    private static String lastError = "";
    private static String lastMessage = "";
    private static HeartbeatThread activeHeartbeat;

    protected abstract int getMinVersion();
    protected int getMaxVersion() { return getMinVersion(); }
    protected abstract char[] getValidChars();

    /**
     * Returns STATUS_OK, ERR_REFUSED with the server's reason in lastError, ERR_UNKNOWN_HOST or
     * ERR_IO. An empty user is replaced by the user.name system property.
     */
    public static int connect(String addr, int port, int seats, String user,
            String device, ShutdownListener listener, License l) {
        DataInputStream in;
        DataOutputStream out;
        Socket s;
        InetAddress ia;
        int conn;
        boolean floating;

        if (user.isEmpty())
            user = System.getProperty("user.name");

        // If a heartbeat is already running to the same host and port, that counts as connected
        // and no second session is opened.
        if (activeHeartbeat != null && activeHeartbeat.getHost().equals(addr) && activeHeartbeat.getPort() == port)
            return STATUS_OK;

        try {
            lastError = "";
            ia = InetAddress.getByName(addr);
            s = new Socket(ia, port < 0 ? DEFAULT_PORT : port);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            out.writeInt(seats);
            floating = false;

            // Without a License, only the seat count is written before the reply is read.
            if (l != null) {
                floating = l.getFloatingEnabled();
                out.writeBoolean(floating);
                out.writeUTF(user);
                out.writeUTF(device);
            }

            if (!in.readBoolean()) {
                lastError = in.readUTF();
                return ERR_REFUSED;
            }

            lastMessage = in.readUTF();

            // The previous heartbeat is shut down only after the new server accepts, so a refusal
            // or I/O error leaves the old session running.
            if (activeHeartbeat != null) {
                activeHeartbeat.shutdown();
                activeHeartbeat = null;
            }

            // Floating sessions and calls without a listener get no heartbeat thread.
            if (listener != null && !floating) {
                activeHeartbeat = new HeartbeatThread(s, out, listener, addr, port);
                activeHeartbeat.start();
            }

            return STATUS_OK;
        } catch (UnknownHostException | IllegalArgumentException ex) {
            conn = ERR_UNKNOWN_HOST;
        } catch (IOException ex) {
            if (Boolean.getBoolean("ejt.debugLicenseServerConnection"))
                ex.printStackTrace();

            conn = ERR_IO;
        }

        return conn;
    }

    public static String getLastError() {
        return lastError;
    }

    public static String getLastMessage() {
        return lastMessage;
    }

    public static void disconnect() {
        if (activeHeartbeat != null) {
            activeHeartbeat.shutdown();
            activeHeartbeat = null;
        }
    }

    public static interface ShutdownListener {
        public void forceShutdown();
    }

    /**
     * Counts '-' characters; for example, A-B-C gives 2.
     */
    public static int countDashes(String str) {
        int count = 0;
        int idx;

        for (idx = str.indexOf('-'); idx > -1; idx = str.indexOf('-', idx + 1))
            count++;

        return count;
    }

    /**
     * Returns the text between the first and second dash when the key has exactly 3 or 5 dashes.
     * Any other dash count gives an empty string, and an empty middle part gives null. Example:
     * AA-X12-BB-CC gives X12, while AA--BB-CC gives null.
     */
    protected static String extractSegment(String key) {
        int i;
        int count = countDashes(key);

        if (count != 5 && count != 3)
            return "";

        i = key.indexOf('-') + 1;
        count = key.indexOf('-', i);

        return (i < count ? key.substring(i, count) : null);
    }

    // Keeps the server connection alive by sending a ping every second.
    private static class HeartbeatThread extends Thread {
        private Socket socket;
        private DataOutputStream out;
        private ShutdownListener listener;
        private String host;
        private int port;
        private boolean stopped;

        public HeartbeatThread(Socket s, DataOutputStream out, ShutdownListener sl, String host, int port) {
            stopped = false;
            socket = s;
            this.out = out;
            listener = sl;
            this.host = host;

            this.port = port;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public void run() {
            // Sleeps a second between pings. An interrupt only ends the sleep early; the loop
            // exits only after shutdown sets stopped.
            for (;;) {
                try {
                    sleep(1000L);
                } catch (InterruptedException ex) { }

                if (stopped)
                    break;

                checkConnection();
            }
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        /**
         * Writes true as the closing signal, then closes the socket. I/O errors are ignored so
         * that shutdown still completes on a broken link.
         */
        public synchronized void shutdown() {
            stopped = true;

            try {
                out.writeBoolean(true);
                socket.close();
            } catch (IOException ex) { }
        }

        /**
         * Each ping writes false. On any failure this heartbeat shuts down and clears the static
         * reference, so the next connect opens a fresh session. forceShutdown is then called on
         * the Swing event thread.
         */
        private synchronized void checkConnection() {
            try {
                if (Boolean.getBoolean(DEBUG_TIMEOUT_PROP))
                    System.err.println("Checking at " + new Date());

                out.writeBoolean(false);
            } catch (Exception ex) {
                if (Boolean.getBoolean(DEBUG_TIMEOUT_PROP)) {
                    System.err.println("Exit");
                    ex.printStackTrace();
                }

                shutdown();
                activeHeartbeat = null;

                SwingUtilities.invokeLater(() -> listener.forceShutdown());
            }
        }
    }

    /**
     * Checks the segment from extractSegment in order. A null segment gives ERR_NULL_KEY, an empty
     * one ERR_BELOW_MIN, and a first character outside getValidChars ERR_BAD_PREFIX. The rest is
     * parsed as a version and compared with getMinVersion and getMaxVersion. A null getValidChars
     * accepts any first character. Example: with valid chars {X}, min 10 and max 12, X9 gives
     * ERR_BELOW_MIN and X13 gives ERR_ABOVE_MAX.
     */
    protected int validateKey(String key) {
        String s = extractSegment(key);
        char chars[];
        boolean found;
        int version;

        if (s == null)
            return ERR_NULL_KEY;
        else if (s.length() == 0)
            return ERR_BELOW_MIN;

        chars = getValidChars();
        found = (chars == null);

        for (int i = 0; !found && i < chars.length; i++)
            if (s.charAt(0) == chars[i])
                found = true;

        if (!found)
            return ERR_BAD_PREFIX;
        else if (getMinVersion() == 0)
            return ERR_NULL_KEY;

        try {
            version = Integer.parseInt(s.substring(1));

            if (version < getMinVersion())
                return ERR_BELOW_MIN;
            else if (version > getMaxVersion())
                return ERR_ABOVE_MAX;
        } catch (NumberFormatException ex) { return ERR_NULL_KEY; }

        return ERR_NULL_KEY;
    }

    /**
     * True when k matches the checksum of either the company or the name.
     */
    protected static boolean matchesKey(String k, String n, String c, int first, int second, int third) {
        return (matchesSingle(k, c, first, second, third) || matchesSingle(k, n, first, second, third));
    }

    // Compares k with the character sum of id taken modulo each of the three values.
    protected static boolean matchesSingle(String k, String id, int mod1, int mod2, int mod3) {
        char[] cArray;
        int sum;
        String msg;

        if (id == null)
            return false;

        cArray = id.toCharArray();
        sum = 0;

        for (char c : cArray)
            sum += c;

        // Example: id "AB" sums to 65+66=131, and mods 7, 10 and 100 give 5, 1 and 31. So msg is
        // 5131, and 5b3b is accepted too.
        msg = String.valueOf(sum % mod1) + String.valueOf(sum % mod2) + String.valueOf(sum % mod3);
        return (k.equals(msg) || k.equals(msg.replace('0', 'a').replace('1', 'b')));
    }
}
