/*
 * Creates connections of three kinds. The local connection is built once and shared. A snapshot
 * connection reads a data file and an index file, after the native library has been loaded. A
 * remote connection turns off thread recording before the caller gets it.
 */
package com.zendeno.api.platform.connection;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.comm.Command;
import com.zendeno.core.comm.parameters.ConnectOptions;
import com.zendeno.core.comm.parameters.RecordThreadParameter;
import com.zendeno.core.comm.connection.LocalConnection;
import com.zendeno.core.comm.connection.RemoteConnection;
import com.zendeno.core.comm.connection.SnapshotConnection;

import java.io.File;
import java.io.IOException;

public abstract class ConnectionFactory {

  /**
   * Built on the first call to getLocalConnection, and the same object is returned on every later
   * call.
   */
  private static LocalConnection localConnection;

  private static final String ZENDENO_LIBRARY_PATH = "zendeno.library.path";

  /**
   * Set to true only after a load returns without error, so a failed load is tried again on the
   * next snapshot connection.
   */
  private static boolean libraryLoaded = false;

  public static Connection getLocalConnection() throws IOException {
    if (localConnection == null) {
      localConnection = new LocalConnection();
    }
    return localConnection;
  }

  public static Connection createSnapshotConnection(File data, File index) throws IOException {
    if (!libraryLoaded) {
      try {
        // Tries java.library.path first. On UnsatisfiedLinkError it falls back to the
        // zendeno.library.path property, and rethrows the first error if that property is unset.
        NativeLibraryLoader.load(System.getProperty("java.library.path"));
      } catch (UnsatisfiedLinkError e) {
        String path = System.getProperty(ZENDENO_LIBRARY_PATH);
        if (path == null) {
          throw e;
        }
        NativeLibraryLoader.load(path);
      }
      libraryLoaded = true;
    }
    return new SnapshotConnection(data, index);
  }

  public static Connection createRemoteConnection(String host, int port, int timeout) throws IOException {
    RemoteConnection result =
        new RemoteConnection(host, port, timeout, i -> new ConnectOptions(false), false);
    // Every remote connection is sent SET_RECORD_THREAD(false) before it is returned.
    result.sendCommand(Command.SET_RECORD_THREAD, new RecordThreadParameter(false));
    return result;
  }

  public static Connection createRemoteConnection(String host, int port, int timeout, int maxConnectionAttempts,
      File socketFile) throws IOException {
    // Unlike the three-argument overload, the connect options come from a factory built from the
    // attempt limit and the socket file.
    RemoteConnection result = new RemoteConnection(host, port, timeout, RemoteConnection.createOptionsFactory(maxConnectionAttempts, socketFile), false);
    result.sendCommand(Command.SET_RECORD_THREAD, new RecordThreadParameter(false));
    return result;
  }
}
