/*
 * Points the JMS destination resolver at the jakarta.jms.Message class, loaded by Class.forName,
 * which throws ClassNotFoundException when that class is absent.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.apache5.JmsProbe;

public class JakartaJmsLoaderContextImpl extends JmsProbe.MessageDestinationResolver {

    public final static JakartaJmsLoaderContextImpl INSTANCE = new JakartaJmsLoaderContextImpl();

    @Override
    protected Class loadMessageClass() throws ClassNotFoundException {
        return Class.forName("jakarta.jms.Message");
    }
}
