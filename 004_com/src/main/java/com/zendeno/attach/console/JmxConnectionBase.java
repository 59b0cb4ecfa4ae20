/*
 * Holds the connection logic shared by the host and attach connections. A subclass constructor
 * calls connectWithCredentials once; it first connects without credentials and, each time the
 * server rejects the login, asks the provider and tries again with what it returns. The connector
 * is created at the start of each attempt, and the MBean server connection is set only once
 * connect succeeds. The notification listener is registered on every connector created.
 */
package com.zendeno.attach.console;

import com.zendeno.cli.console.EndOfInputException;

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
     * One SSL socket factory is shared by all connections and is used only for the RMI retry.
     */
    private static final SslRMIClientSocketFactory sslSocketFactory = new SslRMIClientSocketFactory();

    private MBeanServerConnection serverConnection;
    private JMXConnector connector;
    private CredentialsProvider credentialsProvider;
    private NotificationListener listener;

    public JmxConnectionBase(CredentialsProvider credentialsProvider, NotificationListener listener) {
        this.credentialsProvider = credentialsProvider;
        this.listener = listener;
    }

    public MBeanServerConnection getServerConnection() {
        return serverConnection;
    }

    public JMXConnector getConnector() {
        return connector;
    }

    public void close() {
        try {
            connector.close();
        } catch (IOException ioEx) {
            // ignore
        }
    }

    /**
     * Recurses once per rejected login, so the user is asked again until a login succeeds, the
     * provider returns null, or another error ends it. The same env map travels through every
     * attempt.
     */
    protected void connectWithCredentials(JMXServiceURL serviceURL, HashMap<String, Object> env) throws IOException, EndOfInputException {
        try {
            doConnect(serviceURL, env);
        } catch (SecurityException ex) {
            if (credentialsProvider != null) {
                Credentials credentials = credentialsProvider.getCredentials();
                if (credentials == null) {
                    // no credentials supplied
                    throw new EndOfInputException();
                }
                // Credentials go in as a two-element username and password array under the
                // standard JMX credentials key.
                env.put("jmx.remote.credentials", new String[]{credentials.getUsername(), credentials.getPassword()});
                connectWithCredentials(serviceURL, env);
            }
        }
    }

    private void doConnect(JMXServiceURL serviceURL, HashMap<String, Object> env) throws IOException {
        connector = JMXConnectorFactory.newJMXConnector(serviceURL, env);
        connector.addConnectionNotificationListener(listener, null, null);
        try {
            connector.connect(env);
        } catch (IOException e) {
            if (!"rmi".equals(serviceURL.getProtocol())) {
                throw e;
            }
            // retry RMI connections with SSL sockets
            env.put("com.sun.jndi.rmi.factory.socket", sslSocketFactory);
            connector.connect(env);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception ex) {
            // A login failure reported by a non-JMX exception is turned into a SecurityException,
            // so that connectWithCredentials will ask for credentials.
            if (ex.toString().contains("com.sun.enterprise.security.LoginException")) {
                throw new SecurityException("Authentication failed");
            } else {
                throw new IOException(ex);
            }
        }
        serverConnection = connector.getMBeanServerConnection();
    }
}
