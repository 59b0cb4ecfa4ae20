/*
 * Entry point of the helper process. It binds a server socket on a free loopback port, saves that
 * port to the config file so HelperClient can find it, then accepts connections forever, starting
 * one handler thread per connection. Any IOException while binding, saving or accepting prints a
 * trace and exits with status 1.
 */
package com.zendeno.frontend.elevation;

import com.welneria.framework.platform.SystemUtil;
import com.zendeno.core.comm.internal.RetryingSocketConnection;
import com.zendeno.frontend.FrontendApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HelperService {
  /**
   * Count of live connections; raised here under this object's lock and lowered by the handlers.
   */
  int connectionCount = 0;

  static void initEnvironment() {
    FrontendApplication.initForGui();
    SystemUtil.addToLibraryPath(SystemUtil.getNativeLibDir());
  }

  private void serve() throws IOException, ClassNotFoundException {
    initEnvironment();

    ServerSocket ss = null;
    int port;

    try {
      port = RetryingSocketConnection.findFreePort();

      ss = new ServerSocket();
      ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));

      HelperConfig config = new HelperConfig();
      config.setPort(port);
      // Saving rewrites the config file, which changes the modification time HelperClient polls
      // for.
      config.save();

      for (;;) {
        Socket s = ss.accept();
        synchronized (this) {
          connectionCount++;
        }
        new HelperConnectionHandler(this, s).start();
      }

    } catch (IOException e) {
      e.printStackTrace();
      System.exit(1);
    } finally {
      if (ss != null)
        ss.close();
    }

  }

  public static void main(String[] args) throws IOException, ClassNotFoundException {
    new HelperService().serve();
  }
}
