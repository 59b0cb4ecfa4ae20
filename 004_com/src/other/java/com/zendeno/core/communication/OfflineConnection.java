/*
 * Connects to an agent running in the same process: the superclass is set up with no host and port
 * -1, the handshake is performed at once and sends nothing, and the agent class is then looked up
 * by reflection and told to start its offline listener on this connection's listen port.
 */
package com.zendeno.core.communication;

import com.zendeno.core.comm.event.CommandPayload;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.net.SocketFactory;

/** A connection to an offline agent. */
public class OfflineConnection extends SocketConnection {
    public OfflineConnection(CommandPayload commandPayloadExtra) {
        super(commandPayloadExtra, null, -1, 10000, true, SocketFactory.getDefault());
        performHandshake();
        try {
            // A missing class or method or a failed invocation aborts construction with an
            // unchecked exception; only IllegalAccessException is printed and ignored.
            Class.forName("Com.zendeno.agent.Agent".replace('C', 'c')).getMethod("startOfflineListener", int.class).invoke(null, getListenPort());
        } catch (IllegalAccessException exc) {
            exc.printStackTrace();
        } catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    protected boolean handshake() {
        return true;
    }

    @Override
    public File getCacheFile() {
        return null;
    }
}
