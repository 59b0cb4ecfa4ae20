package com.zendeno.api.platform.connection;

import com.zendeno.agent.AgentLibraryLoader;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.parameters.SessionSettings;
import com.zendeno.core.config.parameters.RecordThreadParameter;
import com.zendeno.core.connection.LocalConnection;
import com.zendeno.core.connection.RemoteConnection;
import com.zendeno.core.connection.SnapshotConnection;

import java.io.File;
import java.io.IOException;

/**
 * <p>The <code>ConnectionFactory</code> is used to obtain
 * {@link Connection}s.</p>
 *
 */
public abstract class ConnectionFactory {

    /**
     * Created lazily and shared by every caller of getLocalConnection; the check-then-create is
     * not synchronized.
     */
    private static LocalConnection localConnection;

    /**
     * System property naming a fallback directory, consulted only when loading from
     * java.library.path fails.
     */
    private static final String ZENDENO_LIBRARY_PATH = "zendeno.library.path";

    /**
     * Set only after a load succeeds, so a failed load is retried on the next snapshot connection.
     */
    private static boolean libraryLoaded = false;

    /**
     * Obtain a connection that connects to the current VM &ndash; the "local connection".
     * @throws IOException if there was an I/O error
     * @return a connection to the local VM, never <code>null</code>
     */
    public static Connection getLocalConnection() throws IOException {
        if (localConnection == null) {
            localConnection = new LocalConnection();
        }
        return localConnection;
    }

    /**
     * Create a connection to load a snapshot.
     * @param snapshot the snapshot file to load
     * @param liveDatabase the second file passed to the snapshot connection
     * @throws IOException if there was an I/O error
     * @return a connection to a loaded snapshot, never <code>null</code>
     */
    public static Connection createSnapshotConnection(File snapshot, File liveDatabase) throws IOException {
        if (!libraryLoaded) {
            try {
                // The first attempt uses the standard JVM library path.
                AgentLibraryLoader.load(System.getProperty("java.library.path"));
            } catch (UnsatisfiedLinkError e) {
                // The fallback is used only for UnsatisfiedLinkError; if the property is unset,
                // the original error propagates unchanged.
                String libPath = System.getProperty(ZENDENO_LIBRARY_PATH);
                if (libPath != null) {
                    AgentLibraryLoader.load(libPath);
                } else {
                    throw e;
                }
            }
            libraryLoaded = true;
        }
        return new SnapshotConnection(snapshot, liveDatabase);
    }

    /**
     * Create a connection to connect to a remote VM.
     * @param host the host where the JVM runs
     * @param port the port
     * @param connectTimeout the connection timeout
     * @throws IOException if there was an I/O error or a connection could not be established
     * @return a connection to the remote VM, never <code>null</code>
     */
    public static Connection createRemoteConnection(String host, int port, int connectTimeout) throws IOException {
        // The session settings supplier ignores its context and always yields default settings
        // built with false.
        RemoteConnection connection = new RemoteConnection(host, port, connectTimeout, sessionContext -> new SessionSettings(false), false);
        // Sent right after connecting and before the connection is handed out, so callers never
        // see it with thread recording enabled.
        connection.sendCommand(CommandType.SET_RECORD_THREAD, new RecordThreadParameter(false));

        return connection;
    }

    /**
     * Create a connection to connect to a remote VM that uses a custom session.
     * @param host the host where the JVM runs
     * @param port the port
     * @param connectTimeout the connection timeout
     * @param sessionId the session ID
     * @param configFile a configuration file that contains the session configurations
     * @throws IOException if there was an I/O error or a connection could not be established
     * @return a connection to the remote VM, never <code>null</code>
     * @see ConnectionFactory#createRemoteConnection(String, int, int)
     */
    public static Connection createRemoteConnection(String host, int port, int connectTimeout, int sessionId, File configFile) throws IOException {
        // The session configuration is loaded from the file before connecting, so a bad ID or file
        // fails before any command is sent.
        RemoteConnection connection = new RemoteConnection(host, port, connectTimeout, RemoteConnection.loadSessionConfig(sessionId, configFile), false);
        connection.sendCommand(CommandType.SET_RECORD_THREAD, new RecordThreadParameter(false));

        return connection;
    }

}
