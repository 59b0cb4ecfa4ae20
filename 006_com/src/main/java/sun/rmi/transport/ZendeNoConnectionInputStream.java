package sun.rmi.transport;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.jdbc.RmiProbe;
import com.zendeno.agent.probe.structures.RemoteCallSite;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import sun.rmi.transport.tcp.TCPConnection;

/**
 * The ZendeNoConnectionInputStream is returned to receive data of an RMI connection. It adds probe-specific
 * handling of RMI protocol messages.
 */
public class ZendeNoConnectionInputStream extends ConnectionInputStream {
    /**
     * Handshake byte sent back to the caller to accept a replacement request; writeCallSite
     * compares the first byte of the reply with it.
     */
    public static final byte RETURN_REPLACEMENT = 0x79;
    /**
     * As a byte this is -24, so readInt matches the int -24, which is what the output stream
     * writes in place of the operation code.
     */
    public static final byte OP_REPLACEMENT = (byte) 0xe8; // 232
    /**
     * As a byte this is -1, so readInt matches the int -1.
     */
    public static final byte OP_NEW_PROTOCOL = (byte) 0xff; // 255

    public static final short PROTOCOL_VERSION = 1;

    private boolean nextCallPending;
    private boolean replacementRequested;
    private boolean newProtocolRequested;

    private Connection connection;

    /**
     * Creates a new ZendeNoConnectionInputStream. An existing connection has to be passed that is to be
     * monitored.
     *
     * @param connection the connection to be monitored
     * @throws IOException if thrown by the superclass constructor
     */
    public ZendeNoConnectionInputStream(Connection connection, RmiProbe callTracker, int protocolVersion) throws IOException {
        super(connection.getInputStream());
        this.connection = connection;
        this.callTracker = callTracker;
        this.protocolVersion = protocolVersion;
    }

    /**
     * Overrides readInt to detect the replacement and new-protocol operation codes that may follow the start
     * of a call.
     *
     * @return the next integer read from the stream
     * @throws IOException if thrown by the input stream
     */
    @Override
    public int readInt() throws IOException {
        int value = super.readInt();

        // Only the first int after handleNextCall is examined. The flag is cleared after every
        // read, so the readInt calls inside readSplitting never set the request flags.
        if (nextCallPending) {
            // check whether this is a replacement request
            if (value == OP_REPLACEMENT) {
                replacementRequested = true;
            } else if (value == OP_NEW_PROTOCOL) {
                this.newProtocolRequested = true;
            }
        }

        this.nextCallPending = false;

        return value;
    }

    /**
     * Marks that the next integer read is an operation code that may request a replacement or the new protocol.
     */
    public void handleNextCall() {
        this.nextCallPending = true;
    }

    /**
     * For a replacement request, performs the handshake on the connection and reads the call site sent by the peer.
     * For a new-protocol request, determines the origin of the connection.
     *
     * @return the call site received during the handshake, the origin of the connection (possibly including the port
     *         number), or null if neither applies
     * @throws java.io.IOException forwarded from the input stream
     */
    public Object readSplitting() throws IOException {
        // The finally block clears both flags, so each request is handled at most once, even if
        // the handshake fails with an IOException.
        try {
            if (this.replacementRequested) {
                DataOutputStream dataOutputStream = new DataOutputStream(connection.getOutputStream());
                dataOutputStream.writeByte(RETURN_REPLACEMENT);
                dataOutputStream.writeShort(protocolVersion);
                dataOutputStream.writeLong(Agent.getVmIdentifier());
                dataOutputStream.writeInt(0);
                dataOutputStream.flush();

                // These reads follow the order the peer writes in writeCallSite: short version,
                // int agent ID, long VM ID, int call site ID, long method ID.
                readShort(); // used protocol version

                readInt(); // agent ID
                long vmId = readLong();

                int callSiteId = readInt();
                long callSiteMethodId = readLong();

                // A call site ID of 0 is what the peer sends when it has no call site.
                if (callSiteId != 0) {
                    RemoteCallSite remoteCallSite = new RemoteCallSite(callSiteId, vmId);
                    remoteCallSite.setMethodId(callSiteMethodId);
                    return remoteCallSite;
                }
                return null;
            } else if (newProtocolRequested) {
                int splittingMode = this.callTracker.getSplit();
                // Split mode 0 turns origin reporting off. Mode 1 reports the address only, and
                // any other mode adds the port, giving "RMI: host:port".
                if (splittingMode == 0 || !ensureSocketField(connection)) {
                    return null;
                }
                try {
                    Socket socket = (Socket) socketField.get(connection);

                    // get the address of the origin
                    String addr = socket.getInetAddress().toString();
                    // InetAddress.toString returns "hostname/address", and the hostname part is
                    // empty when it was never resolved.
                    if (addr.startsWith("/")) {
                        addr = addr.substring(1);
                    }

                    // return just the address if ports aren't separated
                    if (splittingMode == 1) {
                        return "RMI: " + addr;
                    }

                    // include the port
                    return "RMI: " + addr + ":" + socket.getPort();
                } catch (IllegalAccessException e) {
                    ProbeHandler.handleThrowable(e);
                }
            }
            return null;
        } finally {
            replacementRequested = false;
            newProtocolRequested = false;
        }
    }

    private boolean ensureSocketField(Object connection) {
        // Only the exact TCPConnection class is accepted, not subclasses, because the field is
        // looked up on that class.
        if (connection != null && connection.getClass().equals(TCPConnection.class)) {
            if (socketField == null) {
                try {
                    // Lookup failures inside run are handled there and leave socketField null. The
                    // method then returns false, and the lookup is tried again on the next call.
                    AccessController.doPrivileged(new PrivilegedExceptionAction() {
                        @Override
                        public Object run() throws Exception {
                            try {
                                Field field = TCPConnection.class.getDeclaredField("socket");
                                field.setAccessible(true);
                                socketField = field;
                            } catch (Throwable e) {
                                ProbeHandler.handleThrowable(e);
                            }
                            return null;
                        }
                    });
                } catch (PrivilegedActionException e) {
                    ProbeHandler.handleThrowable(e);
                    return false;
                }
            }
            return socketField != null;
        }
        return false;
    }

    /**
     * Shared by all instances. Concurrent first lookups can race, but each one stores the same
     * field.
     */
    static volatile Field socketField;
    private final RmiProbe callTracker;
    private final int protocolVersion;
}
