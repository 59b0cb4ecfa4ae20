/*
 * Serves one helper connection on its own thread: it reads RemoteTask objects, calls each one, and
 * writes back either the result or the Throwable it threw. A null object ends the loop. When
 * reading fails, for example because the client closed the socket, the owner's connection count
 * drops, and the process exits once it reaches zero.
 */
package com.zendeno.frontend.elevation;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

class HelperConnectionHandler extends Thread {
  private Socket socket;
  final HelperService owner;

  public HelperConnectionHandler(HelperService owner, Socket socket) {
    this.owner = owner;
    this.socket = socket;
  }

  @Override
  public void run()  {
    try {
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
      for (;;) {
        Object object = in.readObject();
        if (object == null)
          break;
        try {
          // An object that is not a RemoteTask fails this cast, and the ClassCastException is sent
          // back as the reply.
          Object result = ((RemoteTask)object).call();
          out.writeObject(result);
        } catch (Throwable t) {
          out.writeObject(t);
        }
      }
    } catch (Exception e) {
      synchronized (owner) {
        owner.connectionCount--;
      }
      if (owner.connectionCount == 0)
        System.exit(0);
    }
  }

}
