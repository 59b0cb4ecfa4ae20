/*
 * Hands out connections: one reused local connection, a file-backed snapshot connection that first
 * ensures the native library is loaded, and a remote connection.
 */
package com.zendeno.api.platform.connection;

import com.zendeno.agent.NativeLibraryLoader;
import com.zendeno.core.comm.platform.LocalConnection;
import com.zendeno.core.comm.platform.FileConnection;
import com.zendeno.core.comm.platform.RemoteConnection;

import java.io.File;
import java.io.IOException;

/**
 *
 * This class creates local, snapshot and remote connections.
 *
 */
public abstract class ConnectionFactory {

  /**
   * System property giving a second library path, tried only when loading from java.library.path
   * fails.
   */
  private static final String ZENDENO_LIBRARY_PATH = "zendeno.library.path";
  
  private static LocalConnection localConnection;
  /**
   * Set only after a load succeeds, so a failed load is attempted again on the next snapshot
   * connection.
   */
  private static boolean libraryLoaded = false;

  public static Connection getLocalConnection() throws IOException {
    if (localConnection == null) {
      localConnection = new LocalConnection();
    }
    return localConnection;
  }

  public static Connection createSnapshotConnection(File snapshotFile, File indexFile) throws IOException {
    if (!libraryLoaded) {
      // Falls back to the zendeno.library.path property if the library is not on java.library.path
      try {
        NativeLibraryLoader.load("zendeno", System.getProperty("java.library.path"));
      } catch (UnsatisfiedLinkError e) {
        String libraryPath = System.getProperty(ZENDENO_LIBRARY_PATH);
        // Without the fallback property, the first link error reaches the caller unchanged.
        if (libraryPath == null) {
          throw e;
        } else {
          NativeLibraryLoader.load("zendeno", libraryPath);
        }
      }
      libraryLoaded = true;
    }
    return new FileConnection(snapshotFile, indexFile);
  }

  public static Connection createRemoteConnection(String hostname, int port, int timeoutInSeconds) throws IOException {
    // Each call opens a new remote connection; none is cached.
    return new RemoteConnection(hostname, port, timeoutInSeconds);
  }
}
