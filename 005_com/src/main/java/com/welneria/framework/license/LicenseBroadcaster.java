/*
 * Announces a set of names over UDP multicast and reports when another process announces any of
 * the same names. A single static listener thread owns the socket. The first call creates it and
 * sends an announcement, and later calls replace the names and handler and announce again. Each
 * packet is a random per-process token followed by zero-separated names. The receiving loop drops
 * packets carrying its own token and, unless loopback is enabled, packets from this machine's
 * addresses, then passes the packet to the handler for every matching name.
 */
package com.welneria.framework.license;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class LicenseBroadcaster {
    /**
     * Shared by all callers and null until the first successful listenForNames call.
     */
    private static LicenseBroadcaster.MulticastListener listener;

    public static void listen(String name, LicenseBroadcaster.PacketHandler handler) {
        // Loopback is enabled only when the system property license.udp_loopback_enabled is
        // "true".
        boolean loopback = Boolean.getBoolean("license.udp_loopback_enabled");
        listenForNames(Collections.singleton(name), handler, loopback);
    }

    public static void listenForNames(Set<String> names, LicenseBroadcaster.PacketHandler handler, boolean loopback) {
        try {
            if (listener == null) {
                listener = new LicenseBroadcaster.MulticastListener(names, handler, loopback);
                listener.start();
            } else {
                listener.updateNames(names, handler);
            }
        } catch (IOException e) {
        }
    }

    private static class MulticastListener extends Thread {
        private List<String> names;
        /**
         * Eight random bytes chosen per listener; they mark packets sent by this process.
         */
        private byte[] token;
        private MulticastSocket socket;
        private LicenseBroadcaster.PacketHandler handler;
        private static final int PORT = 9679;
        private static final String GROUP_ADDRESS = "228.7.6.9";
        private static InetAddress groupAddress;
        private boolean loopback;

        public void updateNames(Set<String> names, LicenseBroadcaster.PacketHandler handler) throws IOException {
            this.names = new ArrayList<>(names);
            // Counts one separator byte per gap between names; e.g. names "ab" and "c" give 1 + 2
            // + 1 = 4 bytes: a, b, 0, c.
            int size = this.names.size() - 1;

            for (String name : this.names) {
                size += name.getBytes().length;
            }

            // names are sent zero-separated after the random token
            byte[] bytes = new byte[size];
            int pos = 0;

            for (int i = 0; i < this.names.size(); i++) {
                byte[] nb = this.names.get(i).getBytes();
                System.arraycopy(nb, 0, bytes, pos, nb.length);
                pos += nb.length;
                if (i < this.names.size() - 1) {
                    bytes[pos++] = 0;
                }
            }

            this.handler = handler;
            // The token plus the encoded names must fit in this 2000-byte buffer, the same size
            // the receiver reads into.
            byte[] msg = new byte[2000];
            System.arraycopy(this.token, 0, msg, 0, this.token.length);
            System.arraycopy(bytes, 0, msg, this.token.length, bytes.length);
            DatagramPacket dp = new DatagramPacket(msg, this.token.length + bytes.length, groupAddress, 9679);
            this.socket.send(dp);
        }

        public MulticastListener(Set<String> names, LicenseBroadcaster.PacketHandler handler, boolean loopback) throws IOException {
            super("zendeno_ius");
            this.loopback = loopback;
            this.token = new byte[8];
            new Random().nextBytes(this.token);
            this.socket = new MulticastSocket(9679);

            try {
                // Binds multicast traffic to the local host address; if that fails, it uses the
                // address InetAddress.getByName(null) returns, the loopback address.
                this.socket.setInterface(InetAddress.getLocalHost());
            } catch (SocketException e) {
                this.socket.setInterface(InetAddress.getByName(null));
            }

            // setLoopbackMode(true) disables loopback, so local delivery is turned off unless
            // loopback was requested.
            this.socket.setLoopbackMode(!loopback);
            groupAddress = InetAddress.getByName("228.7.6.9");
            this.socket.joinGroup(groupAddress);
            // token and socket are assigned above because updateNames uses both to send the first
            // announcement.
            this.updateNames(names, handler);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    byte[] message = new byte[2000];
                    DatagramPacket dp = new DatagramPacket(message, message.length);
                    this.socket.receive(dp);
                    // Packets from this machine are dropped unless loopback is on; in that case
                    // the token check below is what filters out this process's own packets.
                    if (this.loopback || !isLocalAddress(dp.getAddress())) {
                        // A packet no longer than the token carries no names.
                        if (dp.getLength() > this.token.length) {
                            // packets starting with our own token were sent by this instance
                            boolean thisHost = true;

                            for (int i = 0; i < this.token.length && thisHost; i++) {
                                if (message[i] != this.token[i]) {
                                    thisHost = false;
                                }
                            }

                            if (!thisHost) {
                                int nameStart = this.token.length;

                                // Each parseEntry call returns the start of the next name, so the
                                // loop walks all zero-separated entries up to the packet length.
                                while (nameStart < dp.getLength()) {
                                    nameStart = this.parseEntry(message, nameStart, dp);
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // Any I/O error ends the receive loop for good.
                e.printStackTrace();
            }
        }

        /**
         * Reads one name from nameStart up to the next zero byte or the packet end, and calls the
         * handler once for each matching name. Returns the index after the separator, or the
         * packet length at the end.
         */
        private int parseEntry(byte[] message, int nameStart, DatagramPacket dp) {
            int len = dp.getLength();

            int i;
            for (i = nameStart; i < len && message[i] != 0; i++) {
            }

            byte[] b = new byte[i - nameStart];
            System.arraycopy(message, nameStart, b, 0, i - nameStart);

            for (String name : this.names) {
                if (Arrays.equals(name.getBytes(), b)) {
                    this.handler.handlePacket(dp);
                }
            }

            nameStart = i;
            if (i < len) {
                nameStart = i + 1;
            }

            return nameStart;
        }

        /**
         * Wildcard and loopback addresses count as local. Any other address is local when a
         * network interface of this machine owns it, and any error while checking counts as not
         * local.
         */
        public static boolean isLocalAddress(InetAddress address) {
            if (!address.isAnyLocalAddress() && !address.isLoopbackAddress()) {
                try {
                    return NetworkInterface.getByInetAddress(address) != null;
                } catch (Throwable e) {
                    return false;
                }
            } else {
                return true;
            }
        }
    }

    public interface PacketHandler {
        void handlePacket(DatagramPacket packet);
    }
}
