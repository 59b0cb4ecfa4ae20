/*
 * Connects to an agent inside the same JVM: the constructor picks a free port, looks up the agent
 * class by name through reflection and calls its static startOfflineListener with that port;
 * initializeSession always returns true.
 */
package com.zendeno.core.client;

import com.zendeno.core.events.AgentConfig;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.net.SocketFactory;

public class OfflineConnection extends SocketClient {
    public OfflineConnection(AgentConfig agentConfig) {
        super(agentConfig, null, -1, 10000, true, SocketFactory.getDefault());

        assignFreePort();

        // An access failure is only printed, while any other reflection failure aborts the
        // constructor.
        try {
            Class<?> agentClass = Class.forName("Com.zendeno.agent.Agent".replace('C', 'c'));
            Method startOfflineListener = agentClass.getMethod("startOfflineListener", int.class);
            startOfflineListener.invoke(null, getPort());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException | NoSuchMethodException | ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean initializeSession() {
        return true;
    }
}
