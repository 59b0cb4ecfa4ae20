/*
 * Opens a JMX connection to an RMI registry at a given host and port, reporting progress to the
 * message listener first and then connecting with an empty environment map.
 */
package com.zendeno.frontend.attach;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

public class JmxAttachConnection2 extends AbstractJmxConnection {

    public JmxAttachConnection2(String host, int port, CredentialsProvider credentialsProvider,
            NotificationListener notificationListener, MessageListener messageListener)
            throws IOException, UserCanceledException {
        super(credentialsProvider, notificationListener);
        messageListener.accept("Connecting to " + host + ":" + port + " ...");
        JMXServiceURL serviceUrl = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        connect(serviceUrl, new HashMap());
    }

}
