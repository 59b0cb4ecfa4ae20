/*
 * Connects to a JMX agent over RMI at a given host and port, reporting progress first and leaving
 * the credential and SSL retries to the inherited connect.
 */
package com.zendeno.attach.jmx;

import com.zendeno.attach.ProgressReporter;
import com.zendeno.attach.console.CredentialsProvider;
import com.zendeno.cli.console.EndOfInputException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

public class RemoteConnection extends JmxConnection {
    public RemoteConnection(String host, int port, CredentialsProvider credentialsProvider,
                            NotificationListener listener, ProgressReporter progressSink)
            throws IOException, EndOfInputException
    {
        super(credentialsProvider, listener);
        progressSink.report("Connecting to " + host + ":" + port + " ...");
        JMXServiceURL serviceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        connect(serviceURL, new HashMap<>());
    }
}
