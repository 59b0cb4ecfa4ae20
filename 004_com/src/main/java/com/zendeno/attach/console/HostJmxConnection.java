/*
 * Connects over RMI to the JMX agent at a given host and port, reporting progress before
 * connecting.
 */
package com.zendeno.attach.console;

import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.ProgressReporter;
import com.zendeno.cli.console.EndOfInputException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

public class HostJmxConnection extends JmxConnectionBase {

    public HostJmxConnection(String host, int port, CredentialsProvider credentialsProvider,
                             NotificationListener listener, ProgressReporter progressReporter)
        throws IOException, EndOfInputException {
        super(credentialsProvider, listener);

        progressReporter.report(AttachMessages.getString("connecting.to.0.console", new Object[] { host + ":" + port }));
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");

        connectWithCredentials(url, new HashMap<>());
    }
}
