package com.zendeno.api.platform.connection;

import com.zendeno.agent.AgentLibraryLoader;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.protocol.connection.CallContext;
import com.zendeno.core.protocol.connection.LocalConnection;
import com.zendeno.core.protocol.connection.RemoteConnection;
import com.zendeno.core.protocol.messages.RecordThreadParameters;
import com.zendeno.core.messages.SessionParameters;

import java.io.File;
import java.io.IOException;

/**
 * This class is used to obtain connections to profiling agents.
 */
public abstract class ConnectionFactory {

    /**
     * Created lazily by getLocalConnection and then shared by every caller; the check-then-assign
     * is not synchronized.
     */
    private static LocalConnection localConnection;

    private static final String ZENDENO_LIBRARY_PATH = "zendeno.library.path";
    private static boolean libraryLoaded = false;

    /**
     * Get a connection to the local profiling agent.
     */
    public static Connection getLocalConnection() throws IOException {
        // Only the first call constructs a LocalConnection; later calls return the same instance.
        if (localConnection == null) {
            localConnection = new LocalConnection();
        }
        return localConnection;
    }

    /**
     * Return a connection used to create offline snapshots.
     *
     * @param snapshotFile   the input snapshot
     * @param outputSnapshot the output snapshot
     * @return a connection
     * @throws IOException an IO error occurred
     */
    public static Connection createSnapshotConnection(File snapshotFile, File outputSnapshot) throws IOException {
        // The native library is loaded at most once per class loader; the flag is set only after a
        // load succeeds, so a failed load is retried on the next call.
        if (libraryLoaded == false) {
            try {
                AgentLibraryLoader.loadNativeLibrary(System.getProperty("java.library.path"));
            } catch (UnsatisfiedLinkError ex) {
                // Fallback for when java.library.path does not hold the agent library. Without the
                // zendeno.library.path property, the original UnsatisfiedLinkError is rethrown
                // unchanged.
                String zendenoLibraryPath = System.getProperty(ZENDENO_LIBRARY_PATH);
                if (zendenoLibraryPath == null) {
                    throw ex;
                }
                // A failure here propagates as its own UnsatisfiedLinkError and leaves
                // libraryLoaded false.
                AgentLibraryLoader.loadNativeLibrary(zendenoLibraryPath);
            }
            libraryLoaded = true;
        }
        return new CallContext(snapshotFile, outputSnapshot);
    }

    /**
     * Attach to a JVM host and port.
     *
     * @param host                address
     * @param port                port
     * @param connectionTimeoutMs connection timeout
     */
    public static Connection createRemoteConnection(String host, int port, int connectionTimeoutMs) throws IOException {
        // Thread-state recording is switched off right after connecting, before the connection is
        // handed out, so callers start from a known state.
        RemoteConnection remoteConnection = new RemoteConnection(host, port, connectionTimeoutMs, cc -> new SessionParameters(false), false);
        remoteConnection.sendCommand(CommandType.SET_RECORD_THREAD, new RecordThreadParameters(false));
        return remoteConnection;
    }

    /**
     * Attach to a JVM host and port.
     *
     * @param host                address
     * @param port                port
     * @param connectionTimeoutMs connection timeout
     */
    public static Connection createRemoteConnection(String host, int port, int connectionTimeoutMs, int mode,
                                                    File private_key_file) throws IOException {
        // Same as the three-argument overload, except the session parameters come from the given
        // mode and key file instead of fixed defaults.
        RemoteConnection remoteConnection = new RemoteConnection(host, port, connectionTimeoutMs, RemoteConnection.createParametersProvider(mode, private_key_file), false);
        remoteConnection.sendCommand(CommandType.SET_RECORD_THREAD, new RecordThreadParameters(false));
        return remoteConnection;
    }
}
