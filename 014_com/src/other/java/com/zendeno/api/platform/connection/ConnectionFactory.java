package com.zendeno.api.platform.connection;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.comm.AgentCommand;
import com.zendeno.core.connection.LocalAgentConnection;
import com.zendeno.core.connection.RemoteAgentConnection;
import com.zendeno.core.connection.SnapshotConnection;
import com.zendeno.core.comm.recording.LoadInfo;
import com.zendeno.core.recording.TriggerList;

import java.io.File;
import java.io.IOException;

/**
 * Static factory for Connection instances. The cached local connection and the library-loaded flag
 * are shared by every caller in the JVM.
 */
public abstract class ConnectionFactory {
    /**
     * Created on first request and then reused for the rest of the JVM's life.
     */
    private static LocalAgentConnection localConnection;
    
    private static final String ZENDENO_LIBRARY_PATH = "zendeno.library.path";
    /**
     * Set only after a load succeeds, so a failed attempt is tried again on the next snapshot
     * connection.
     */
    private static boolean libraryLoaded = false;

    /**
     * Returns a connection to the agent running in this JVM.
     */
    public static Connection getLocalConnection() throws IOException {
        if (localConnection == null) {
            localConnection = new LocalAgentConnection();
        }
        return localConnection;
    }

    /**
     * Creates a connection to profiling data stored in a snapshot file.
     * Loads the native library first, falling back to the zendeno.library.path property.
     *
     * @param snapshotFile snapshot file name
     */
    public static Connection createSnapshotConnection(File snapshotFile, File tempDir) throws IOException {
        if (!libraryLoaded) {
            try {
                // java.library.path is tried first. On UnsatisfiedLinkError the code falls back to
                // zendeno.library.path, and if that property is unset the original error is
                // rethrown.
                NativeLibraryLoader.load(System.getProperty("java.library.path"));
            } catch (UnsatisfiedLinkError e) {
                String libraryPath = System.getProperty(ZENDENO_LIBRARY_PATH);
                if (libraryPath != null) {
                    NativeLibraryLoader.load(libraryPath);
                } else {
                    throw e;
                }
            }
            libraryLoaded = true;
        }
        return new SnapshotConnection(snapshotFile, tempDir);
    }

    /**
     * Creates a connection to the agent running in a remote JVM.
     */
    public static Connection createRemoteConnection(String hostname, int port, int timeout) throws IOException {
        // The load-info provider ignores its argument and always answers new LoadInfo(false).
        RemoteAgentConnection connection = new RemoteAgentConnection(hostname, port, timeout, loadInfo -> new LoadInfo(false), false);
        // Both remote variants send this same command before returning, so callers never see a
        // connection that has not received it.
        connection.sendCommand(AgentCommand.SET_RECORD_THREAD, new TriggerList(false));
        return connection;
    }

    /**
     * Creates a connection to the agent running in a remote JVM with the given load configuration.
     */
    public static Connection createRemoteConnection(String hostname, int port, int timeout, int gcMode, File classPath) throws IOException {
        // Same as the shorter overload, except that load info comes from gcMode and classPath.
        RemoteAgentConnection connection = new RemoteAgentConnection(hostname, port, timeout, RemoteAgentConnection.createLoadInfoProvider(gcMode, classPath), false);
        connection.sendCommand(AgentCommand.SET_RECORD_THREAD, new TriggerList(false));
        return connection;
    }
}
