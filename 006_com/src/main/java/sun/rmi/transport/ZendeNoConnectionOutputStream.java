package sun.rmi.transport;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.CallSite;
import com.zendeno.agent.probe.jdbc.RmiProbe;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * The ZendeNoConnectionOutputStream is returned to send data over an RMI connection. It adds probe-specific
 * handling of RMI protocol messages.
 */
public class ZendeNoConnectionOutputStream extends ConnectionOutputStream {
    private int replaceCountdown = 0;
    private final RmiProbe callTracker;
    private Connection connection;
    private final int protocolVersion;

    /**
     * Creates a new ZendeNoConnectionOutputStream which needs an existing connection as an argument.
     *
     * @param connection the connection to be monitored
     * @param callTracker the probe that tracks RMI calls
     * @throws IOException if thrown by superclass constructor
     */
    public ZendeNoConnectionOutputStream(RmiProbe callTracker, Connection connection, boolean resetOnFlush, int protocolVersion) throws IOException {
        super(connection, resetOnFlush);
        this.callTracker = callTracker;
        this.connection = connection;
        this.protocolVersion = protocolVersion;
    }

    /**
     * Overrides writeInt so that, once the call tracker requests it, the integer following the one being written
     * is replaced by the replacement operation code.
     *
     * @param value the integer to be sent
     * @throws IOException if thrown by output stream
     */
    @Override
    public void writeInt(int value) throws IOException {
        // A new request resets the countdown to 2. The int written now passes unchanged, and only
        // the following writeInt is replaced with OP_REPLACEMENT.
        if (callTracker.consumeRecordingFlag()) {
            this.replaceCountdown = 2;
        }

        if (replaceCountdown == 1) {
            value = ZendeNoConnectionInputStream.OP_REPLACEMENT;
        }

        if (replaceCountdown > 0) {
            this.replaceCountdown--;
        }

        super.writeInt(value);
    }

    /**
     * If the peer answered with the replacement return code, completes the handshake by sending the protocol
     * version, the VM identifier and the current call site; otherwise the byte read is pushed back.
     *
     * @throws IOException whenever thrown by writeShort/writeInt/writeLong
     */
    public CallSite writeAndEnterCallSite(ProbeThreadManager threadManager) throws IOException {
        // Both the buffered and the underlying stream are flushed so the peer receives the
        // operation code before this thread blocks on read.
        flush();
        connection.getOutputStream().flush();
        // A pushback stream is needed so that a byte that is not a handshake reply can be returned
        // to the normal RMI reader.
        PushbackInputStream inputStream = (PushbackInputStream) connection.getInputStream();
        int returnValue = inputStream.read();
        if (returnValue == ZendeNoConnectionInputStream.RETURN_REPLACEMENT) {
            // read protocol version
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            // The smaller of the two versions is used, so both sides stay within what each
            // supports.
            int protocolVersion = Math.min(dataInputStream.readShort(), this.protocolVersion);
            dataInputStream.readLong(); // VM identifier of the peer
            dataInputStream.readInt();

            // create reply
            writeShort(protocolVersion);
            writeInt(0); // agent ID
            writeLong(Agent.vmIdentifier);

            CallSite callSite = threadManager.enterCallSite(RmiProbe.UNICAST_REF_CLASS, RmiProbe.INVOKE_METHOD, false);

            if (callSite == null) {
                // Zeros signal "no call site", and the receiving side turns them into null.
                this.writeInt(0);
                this.writeLong(0);
            } else {
                this.writeInt(callSite.getId());
                this.writeLong(callSite.getMethodId());
            }

            flush();
            return callSite;
        } else {
            inputStream.unread(returnValue);
        }
        return null;
    }
}
