/*
 * Opens an offline session by using reflection to start the agent's listener inside this JVM, then
 * connecting to it on a local port.
 */
package com.zendeno.core.comm;

import com.zendeno.core.comm.event.ConnectionContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.net.SocketFactory;

public class OfflineConnection extends SocketConnection {
  public OfflineConnection(ConnectionContext context) {
    super(context, null, -1, 10000, true, SocketFactory.getDefault());
    // This picks a fresh local port in place of the one the superclass chose, and that port is
    // passed to the listener.
    useLocalPort();
    try {
      Class.forName("Com.zendeno.agent.Agent".replace('C', 'c')).getMethod("startOfflineListener", int.class).invoke(null, getPort());
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e);
    } catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }


  @Override
  protected boolean awaitConnection() {
    return true;
  }


  @Override
  public File getRecordingFile() {
    return null;
  }
}
