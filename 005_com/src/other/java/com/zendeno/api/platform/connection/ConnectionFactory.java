/*
 * Creates API connections: one shared in-process connection, snapshot connections that read saved
 * files after loading the agent libraries, and remote connections to a host and port. Static
 * fields remember the shared local connection and whether the libraries loaded, so repeated calls
 * reuse both. Before a remote connection is returned, it is sent a SET_RECORD_THREAD command
 * carrying a RecordAllocationRequest built with false.
 */
package com.zendeno.api.platform.connection;

import com.zendeno.agent.AgentLibraries;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.request.LoadInfo;
import com.zendeno.core.calltree.request.RecordAllocationRequest;
import com.zendeno.core.connection.ConfiguredConnection;
import com.zendeno.core.connection.LocalConnection;
import com.zendeno.core.connection.SnapshotLoader;

import java.io.File;
import java.io.IOException;

/**
 * Creates internal connections.
 *
 */
public abstract class ConnectionFactory {

    private static LocalConnection localConnection;
    private static final String ZENDENO_LIBRARY_PATH = "zendeno.library.path";
    private static boolean libraryLoaded = false;

    
    // Repeated invocations of this method return the same local connection instance
    public static Connection getLocalConnection() throws IOException {
        if (localConnection == null) {
            localConnection = new LocalConnection();
        }
        return localConnection;
    }

    public static Connection createSnapshotConnection(File historyFile,
                                                      File subSetFile) throws IOException {

        // if loading from java.library.path fails, fall back to zendeno.library.path
        if (!libraryLoaded) {
            try {
                AgentLibraries.load(System.getProperty("java.library.path"));
            } catch (UnsatisfiedLinkError e) {
                String path = System.getProperty(ZENDENO_LIBRARY_PATH);
                if (path != null) {
                    // An UnsatisfiedLinkError from this second load is not caught; it propagates,
                    // and libraryLoaded stays false.
                    AgentLibraries.load(path);
                } else {
                    // With no zendeno.library.path property set, the original link error is
                    // rethrown and libraryLoaded stays false, so the next call retries.
                    throw e;
                }
            }
            libraryLoaded = true;
        }
        // The library step is skipped once any earlier call has succeeded, so only the first
        // successful call pays for loading.
        return new SnapshotLoader(historyFile, subSetFile);
    }
    
    public static Connection createRemoteConnection(String host,
                                                    int port,
                                                    int nStartFlags) throws IOException {
        // This variant needs no properties file: its session config returns new LoadInfo(false)
        // for any input.
        ConfiguredConnection connection = new ConfiguredConnection(host, port, nStartFlags, info -> new LoadInfo(false), false);
        connection.sendCommand(CommandType.SET_RECORD_THREAD, new RecordAllocationRequest(false));
        return connection;
    }
    
    public static Connection createRemoteConnection(String host,
                                                    int nPort,
                                                    int nStartFlags,
                                                    int nSessionIndex,
                                                    File propertiesFile) throws IOException {
        // The session config is whatever readSessionConfig returns for this index and file, read
        // before the connection is built.
        ConfiguredConnection connection = new ConfiguredConnection(
                host, nPort, nStartFlags, ConfiguredConnection.readSessionConfig(nSessionIndex, propertiesFile), false
        );
        connection.sendCommand(CommandType.SET_RECORD_THREAD, new RecordAllocationRequest(false));
        return connection;
    }
}
