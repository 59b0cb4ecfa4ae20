package com.zendeno.attach.jmx;

import com.install4j.api.context.UserCanceledException;
import com.zendeno.attach.ProgressReporter;

import java.io.IOException;
import java.util.HashMap;

import javax.management.NotificationListener;
import javax.management.remote.JMXServiceURL;

import static com.zendeno.attach.LocalizedMessages.message;

/**
 * Connects to the RMI connector bound as "jmxrmi" in the RMI registry at host:port.
 */
public class RemoteJmxConnection extends JmxConnectionBase {

    public RemoteJmxConnection(String host, int port, ConnectionSettings connectionSettings, NotificationListener connectionListener, ProgressReporter progressReporter) throws IOException, UserCanceledException {
        super(connectionSettings, connectionListener);
        progressReporter.report(message("connecting.to.0.console", new Object[]{host + ":" + port}));
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        connectWithCredentials(url, new HashMap<>());
    }
}
