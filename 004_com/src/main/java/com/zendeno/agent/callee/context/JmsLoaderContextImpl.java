/*
 * Binds the same JMS destination resolver to the javax.jms.Message class, loaded via
 * Class.forName, which throws ClassNotFoundException if it is missing.
 */
package com.zendeno.agent.callee.context;

import com.zendeno.agent.probe.apache5.JmsProbe;

public class JmsLoaderContextImpl extends JmsProbe.MessageDestinationResolver {

    public final static JmsLoaderContextImpl INSTANCE = new JmsLoaderContextImpl();

    @Override
    protected Class loadMessageClass() throws ClassNotFoundException {
        return Class.forName("javax.jms.Message");
    }
}
