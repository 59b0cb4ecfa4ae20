/*
 * Sets up a local offline-profiling connection and tells the in-process agent which port to listen
 * on. The constructor resolves a port, then reflectively calls the agent's static
 * startOfflineListener with it.
 */
package com.zendeno.core.analysis;

import com.zendeno.core.model.events.EventSink;

import java.lang.reflect.InvocationTargetException;

import javax.net.SocketFactory;

/**
 * Starts the agent's offline listener on the port of this connection.
 */
public class OfflineSession extends SocketConnection {

    public OfflineSession(EventSink eventHandler) {
        // Host is null and port is -1 here, so resolvePort has to run before getPort is handed to
        // the agent.
        super(eventHandler, null, -1, 10000, true, SocketFactory.getDefault());
        resolvePort();
        try {
            // The agent class and method are looked up by name at runtime. An access failure is
            // only printed, while a missing class or method, or an exception from the listener, is
            // rethrown unchecked.
            Class.forName("Com.zendeno.agent.Agent".replace('C', 'c')).getMethod("startOfflineListener", Integer.TYPE)
                .invoke(null, getPort());
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean initializeAfterLoad() {
        return true;
    }

}
