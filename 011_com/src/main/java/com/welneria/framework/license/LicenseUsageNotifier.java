/*
 * Detects other running instances that use the same license groups by exchanging UDP multicast
 * datagrams. The first register call creates one background listener thread, which joins the
 * group, announces this instance and then receives announcements. Later calls reuse that thread
 * and send a new announcement with the new group set and callback. Each datagram is an 8-byte
 * random per-process token followed by group names separated by zero bytes. Received datagrams
 * from the local host (unless loopback is enabled), too short or carrying this process's own token
 * are skipped, and the callback fires once for each name that matches one of the current groups.
 */
package com.welneria.framework.license;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Announces license usage over UDP multicast and reports other instances that use the same licenses.
 */
public class LicenseUsageNotifier {
    /**
     * Shared by all register calls; it stays null if construction fails, so the next register call
     * tries again.
     */
    private static LicenseUsageListener listener;

    public static void register(String groupName, LicenseInUseListener l) {
        // Loopback is taken from the "license.udp_loopback_enabled" system property.
        register(Collections.singleton(groupName), l, Boolean.getBoolean("license.udp_loopback_enabled"));
    }

    public static void register(Set<String> groupNames, LicenseInUseListener l, boolean enableLoopback) {
        try {
            if (listener == null) {
                // The constructor already sends the first announcement before the thread starts
                // receiving.
                listener = new LicenseUsageListener(groupNames, l, enableLoopback);
                listener.start();
            } else {
                // Replaces the group names and callback that the running thread uses when matching
                // later datagrams.
                listener.announce(groupNames, l);
            }
        } catch (IOException ignored) {
        }
    }

    private static class LicenseUsageListener extends Thread {
        private List<String> groupNames;
        private byte[] token;
        private MulticastSocket socket;
        private LicenseInUseListener licenseListener;
        private static final int GROUP_PORT = 9679;
        private static final String GROUP_ADDRESS = "228.7.6.9";
        private static InetAddress groupInetAddress;
        private boolean loopbackEnabled;

        public void announce(Set<String> groupNames, LicenseInUseListener l) throws IOException {
            this.groupNames = new ArrayList<>(groupNames);
            // One separator fewer than names: {"A", "BC"} gives 1 + 3 = 4 bytes, laid out as 'A',
            // 0, 'B', 'C'. The set must not be empty, since a size of -1 cannot allocate an array.
            int len = this.groupNames.size() - 1;
            for (String groupName : this.groupNames) {
                len += groupName.getBytes().length;
            }
            byte[] array = new byte[len];
            int offset = 0;
            for (int i = 0; i < this.groupNames.size(); ++i) {
                String tmp = this.groupNames.get(i);
                // Names are encoded with the platform default charset, and readEntry compares them
                // in the same encoding.
                byte[] bytes = tmp.getBytes();
                System.arraycopy(bytes, 0, array, offset, bytes.length);
                offset += bytes.length;
                if (i < this.groupNames.size() - 1) {
                    array[offset++] = 0x0;
                }
            }
            licenseListener = l;
            // Token plus names must fit into this 2000-byte buffer, which leaves 1992 bytes for
            // the names.
            byte[] sendData = new byte[2000];
            System.arraycopy(token, 0, sendData, 0, token.length);
            System.arraycopy(array, 0, sendData, token.length, array.length);
            DatagramPacket packet = new DatagramPacket(sendData, token.length + array.length, groupInetAddress, GROUP_PORT);
            socket.send(packet);
        }

        public LicenseUsageListener(Set<String> groupNames, LicenseInUseListener l, boolean enableLoopback) throws IOException {
            super("zendeno_ius");
            this.loopbackEnabled = enableLoopback;
            // A fresh random token per process lets run() recognise and drop its own datagrams.
            token = new byte[8];
            Random random = new Random();
            random.nextBytes(token);
            socket = new MulticastSocket(GROUP_PORT);
            NetworkInterface localNetworkInterface = localNetworkInterface();
            if (localNetworkInterface != null) {
                socket.setNetworkInterface(localNetworkInterface);
            }
            // The option value passed is the inverse of the loopback flag.
            socket.setOption(StandardSocketOptions.IP_MULTICAST_LOOP, !enableLoopback);
            groupInetAddress = InetAddress.getByName(GROUP_ADDRESS);
            socket.joinGroup(new InetSocketAddress(groupInetAddress, 0), localNetworkInterface);
            announce(groupNames, l);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // A new buffer per datagram, so the bytes passed to the callback are not
                    // overwritten by the next receive.
                    byte[] buf = new byte[2000];
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    socket.receive(packet);

                    if (!loopbackEnabled && isLocalAddress(packet.getAddress())) {
                        continue;
                    }

                    // A datagram that holds only a token, or less, carries no group names.
                    if (packet.getLength() <= token.length) {
                        continue;
                    }
                    boolean isSelf = true;
                    // Stops at the first differing byte; only an exact match of all 8 token bytes
                    // marks the datagram as this process's own.
                    for (int k = 0; k < token.length && isSelf; k++) {
                        if (buf[k] != token[k]) {
                            isSelf = false;
                        }
                    }
                    if (isSelf) {
                        continue;
                    }
                    // Each readEntry call advances past one name and its separator, so the loop
                    // always ends at the packet length.
                    for (int offset = token.length; offset < packet.getLength(); ) {
                        offset = readEntry(buf, offset, packet);
                    }
                }
            } catch (IOException e) {
                // Any receive failure ends the thread, and later datagrams are no longer
                // processed.
                e.printStackTrace();
            }
        }

        private int readEntry(byte[] buf, int offset, DatagramPacket packet) {
            int length = packet.getLength();
            int endOfGroupEntry = offset;
            // Scans to the next zero byte or to the end of the received data; with payload "A\0BC"
            // after the token, the first entry covers offset 8 only.
            while (endOfGroupEntry < length && buf[endOfGroupEntry] != 0x0) {
                ++endOfGroupEntry;
            }
            byte[] groupNameBytes = new byte[endOfGroupEntry - offset];
            System.arraycopy(buf, offset, groupNameBytes, 0, endOfGroupEntry - offset);
            for (String groupName : groupNames) {
                if (Arrays.equals(groupName.getBytes(), groupNameBytes)) {
                    // Called once per matching name, so a datagram that lists several of this
                    // process's groups triggers several calls.
                    licenseListener.licenseInUse(packet);
                }
            }
            // Skips the separator: in the example above it returns 10, the next entry "BC" runs to
            // 12, the packet length, and parsing stops.
            return endOfGroupEntry < length ? endOfGroupEntry + 1 : endOfGroupEntry;
        }

        public static boolean isLocalAddress(InetAddress address) {
            if (address.isAnyLocalAddress() || address.isLoopbackAddress()) {
                return true;
            }

            try {
                // An address counts as local when it is bound to one of this host's network
                // interfaces; any error is treated as not local.
                return NetworkInterface.getByInetAddress(address) != null;
            } catch (Throwable ignored) {
            }

            return false;
        }
    }


    public interface LicenseInUseListener {
        void licenseInUse(DatagramPacket datagram);
    }

    private static NetworkInterface localNetworkInterface() throws UnknownHostException, SocketException {
        try {
            // Prefers the interface that carries the host's own address and otherwise uses the one
            // for the loopback address, which InetAddress.getByName(null) returns; the result can
            // still be null.
            NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            if (nic != null) {
                return nic;
            }
            return NetworkInterface.getByInetAddress(InetAddress.getByName(null));
        } catch (SocketException ignored) {
            return NetworkInterface.getByInetAddress(InetAddress.getByName(null));
        }
    }

}
