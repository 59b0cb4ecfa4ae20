/*
 * Shared base for the JMX connection classes. Subclasses build a service URL and call
 * connectWithCredentials from their constructors, which fills the connector and server connection
 * fields read by the getters. connect creates a connector from the environment, registers the
 * connection listener and connects; for RMI URLs it retries once with an SSL socket factory after
 * an IOException. A SecurityException makes connectWithCredentials fetch credentials through the
 * connection settings and retry recursively with them, while a null answer ends in
 * UserCanceledException.
 */
package com.zendeno.attach.jmx;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public abstract class JmxConnectionBase {
    /**
     * One SSL socket factory is shared by all instances and is put into the environment only for
     * the RMI retry.
     */
    private static final SslRMIClientSocketFactory sslSocketFactory = new SslRMIClientSocketFactory();

    private ConnectionSettings connectionSettings;
    private NotificationListener connectionListener;

    private MBeanServerConnection serverConnection;
    private JMXConnector jmxConnector;

    public JmxConnectionBase(ConnectionSettings connectionSettings, NotificationListener connectionListener) {
        this.connectionSettings = connectionSettings;
        this.connectionListener = connectionListener;
    }

    public MBeanServerConnection getServerConnection() {
        return serverConnection;
    }

    public JMXConnector getConnector() {
        return jmxConnector;
    }

    public void close() {
        try {
            jmxConnector.close();
        } catch (IOException ex) {
            // ignore
        }
    }

    protected void connectWithCredentials(JMXServiceURL url, HashMap<String, Object> env) throws IOException, UserCanceledException {
        try {
            connect(url, env);
        } catch (SecurityException e) {
            if (connectionSettings != null) {
                Credentials credentials = connectionSettings.getCredentials();
                if (credentials == null) {
                    throw new UserCanceledException();
                } else {
                    // Credentials go in as a username and password String array under the standard
                    // JMX credentials key. The same env map is reused, so an SSL factory added by
                    // an earlier attempt stays in it.
                    env.put("jmx.remote.credentials", new String[] {credentials.getUsername(), credentials.getPassword()});
                    connectWithCredentials(url, env);
                }
            }
        }
    }

    private void connect(JMXServiceURL url, HashMap<String, Object> env) throws IOException {
        jmxConnector = JMXConnectorFactory.newJMXConnector(url, env);
        jmxConnector.addConnectionNotificationListener(connectionListener, null, null);
        try {
            jmxConnector.connect(env);
        } catch (IOException e) {
            // for RMI, retry with an SSL socket factory
            if (!"rmi".equals(url.getProtocol())) {
                throw e;
            } else {
                env.put("com.sun.jndi.rmi.factory.socket", sslSocketFactory);
                jmxConnector.connect(env);
            }
        } catch (SecurityException e) {
            // pass on
            throw e;
        } catch (Exception e) {
            // A failure whose text names that login exception class is turned into a
            // SecurityException, so connectWithCredentials asks for credentials.
            if (e.toString().contains("com.sun.enterprise.security.LoginException")) {
                throw new SecurityException("Authentication failed");
            } else {
                throw new IOException(e);
            }
        }

        // Until this line runs, getServerConnection returns null.
        serverConnection = jmxConnector.getMBeanServerConnection();
    }
}
