/*
 * Client side of a helper service process reached over a loopback socket. On first use it finds
 * the Windows service whose binary matches the expected executable, installs or starts it if
 * needed, and waits for the service to rewrite its config file with a port. It then connects and
 * exchanges serialized objects with the service. getInstance returns null before Windows XP, and a
 * failed creation propagates without caching an instance. execute is synchronized so each request
 * is paired with its own reply.
 */
package com.zendeno.frontend.elevation;

import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.Win32Services;
import com.install4j.runtime.installer.platform.win32.Win32UserInfo;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.rmi.RemoteException;

public class HelperClient {

  private static HelperClient instance;
  /**
   * Base name; further services are tried as "ZendeNo Helper 2", "ZendeNo Helper 3" and so on.
   */
  private static final String serviceName = "ZendeNo Helper";

  private ObjectInputStream input;
  private ObjectOutputStream output;

  public static boolean hasInstance() {
    return instance != null;
  }

  public static void reset() {
    instance = null;
  }

  public static synchronized HelperClient getInstance() throws IOException, NoElevationException, AccessDeniedException {
    if (instance == null && Util.isAtLeastWindowsXP()) {
      instance = new HelperClient();
    }
    return instance;
  }

  private HelperClient() throws NoElevationException, IOException, AccessDeniedException {

    // Up to three attempts: an IOException on the third (i == 2) is rethrown, and earlier ones
    // retry.
    for (int i = 0; i < 3; i++) {
      try {
        // The timestamp is taken before the service is queried, so a rewrite caused by starting it
        // can be detected.
        long lastModified = HelperConfig.getConfigFile().lastModified();

        ElevationStatus state = queryServiceState();
        switch (state) {
        case NO_ELEVATION:
          throw new NoElevationException();
        case ACCESS_DENIED:
          throw new AccessDeniedException();
        case STARTED:
          try {
            // the service writes its port to the config file once it is up
            int ctr = 0;
            while (lastModified == HelperConfig.getConfigFile().lastModified()) {
              Thread.sleep(100);
              // Polls every 100 ms, at most 1000 times, which is about 100 seconds; setting i to 2
              // makes the catch below rethrow instead of retrying.
              if (++ctr > 10 * 100) {
                i = 2;
                throw new IOException("timeout waiting for service");
              }
            }

            Thread.sleep(300);
          } catch (InterruptedException e) {
            // An interruption is only printed; the code still goes on to read the port and
            // connect.
            e.printStackTrace();
          }
          break;
        // ALREADY_RUNNING skips the wait, because the config file should already hold the port.
        default:
        }

        HelperConfig config = new HelperConfig();
        // If no port was saved, getPort throws NumberFormatException, which is not an IOException
        // and so is not retried.
        Socket s = new Socket(InetAddress.getByName("127.0.0.1"), config.getPort());

        // Output is created before input: ObjectOutputStream writes its header at once, and the
        // handler creates its input stream first, so reversing this order would leave both sides
        // blocked on a header.
        output = new ObjectOutputStream(s.getOutputStream());
        input = new ObjectInputStream(s.getInputStream());
        break;
      } catch (IOException e) {
        if (i == 2)
          throw e;
      }
    }
  }

  /**
   * Tries the base name, then " 2", " 3" and so on until a service's binary equals the expected
   * executable. If "ZendeNo Helper" points elsewhere and "ZendeNo Helper 2" does not exist, the
   * 1060 error leads to installing under "ZendeNo Helper 2".
   */
  private static ElevationStatus queryServiceState() throws IOException {
    String name = serviceName;
    File expectedBinary = HelperConfig.getServiceExecutable().getCanonicalFile();
    try {
      File currentBinary = new File(Win32Services.getServiceBinary(name)).getCanonicalFile();
      int i = 2;
      while (!currentBinary.equals(expectedBinary)) {
        name = serviceName + " " + (i++);
        currentBinary = new File(Win32Services.getServiceBinary(name)).getCanonicalFile();
      }
    } catch (Win32Services.ServiceException e) {
      if (e.getErrorCode() == 1060) { // service not installed
        return ensureServiceRunning(expectedBinary, name, true);
      } else {
        throw new IOException("service exception", e);
      }
    }
    // A matching service exists, so it only needs to be running.
    return ensureServiceRunning(expectedBinary, name, false);
  }

  private static ElevationStatus ensureServiceRunning(File expectedBinary, String name, boolean notInstalled) throws IOException {
    try {
      if (notInstalled || !Win32Services.isRunning(name)) {
        // On Vista or later with UAC on, the service binary itself is launched elevated with
        // "/install-and-start <name>" or "/start <name>". Otherwise the service is installed and
        // started directly.
        if (Util.isAtLeastWindowsVista() && !Win32UserInfo.isUACDisabled()) {
          if (Win32UserInfo.executeElevated(expectedBinary.getAbsolutePath(), (notInstalled ? "/install-and-start " : "/start ") + name, expectedBinary.getParent(), 0))
            return ElevationStatus.STARTED;
          else
            return ElevationStatus.NO_ELEVATION;
        } else {
          try {
            if (notInstalled) {
              Win32Services.installService(name, name, expectedBinary.getAbsolutePath());
            }
            try {
              Win32Services.startService(name);
            } catch (Win32Services.ServiceException e) {
              if (e.getErrorCode() != 1056) // already running
                throw e;
            }
          } catch (Win32Services.ServiceException e) {
            // Error 5 (access denied) or 1060 maps to ACCESS_DENIED; any other service error
            // becomes an IOException.
            if (e.getErrorCode() == 5 || e.getErrorCode() == 1060)
              return ElevationStatus.ACCESS_DENIED;
            else
              throw new IOException("service exception", e);
          }
        }
        return ElevationStatus.STARTED;
      } else {
        return ElevationStatus.ALREADY_RUNNING;
      }
    } catch (Win32Services.ServiceException e) {
      throw new IOException("service exception", e);
    }
  }

  public synchronized Object execute(RemoteTask task) throws IOException {
    output.writeObject(task);
    try {
      // A reply whose class cannot be loaded raises ClassNotFoundException, which is wrapped in an
      // IOException below.
      Object result = input.readObject();
      if (result instanceof Throwable) {
        // RemoteException is a subclass of IOException, so a remote failure reaches callers
        // through the declared throws.
        throw new RemoteException("remote", (Throwable) result);
      }
      return result;
    } catch (ClassNotFoundException e) {
      throw new IOException("error", e);
    }
  }

}
