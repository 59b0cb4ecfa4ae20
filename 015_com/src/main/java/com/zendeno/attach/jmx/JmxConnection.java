/*
 * Opens a JMX client connection for subclasses that supply the service URL, and retries in two
 * ways. An IOException on an rmi URL is retried once with an SSL socket factory, and a
 * SecurityException leads to a prompt for credentials and a whole new attempt. The same
 * environment map is changed and reused across attempts, so anything one attempt adds carries into
 * the next. The connector and MBean server connection are stored by connectOnce and are then read
 * through the getters or released by close.
 */
package com.zendeno.attach.jmx;

import com.zendeno.attach.console.Credentials;
import com.zendeno.attach.console.CredentialsProvider;
import com.zendeno.cli.console.EndOfInputException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public abstract class JmxConnection {
    /**
     * Shared by all instances and put into the environment only on the SSL retry.
     */
    private static final SslRMIClientSocketFactory sslSocketFactory = new SslRMIClientSocketFactory();

    private CredentialsProvider credentialsProvider;
    private NotificationListener listener;
    private MBeanServerConnection serverConnection;
    private JMXConnector connector;

    public JmxConnection(CredentialsProvider credentialsProvider, NotificationListener listener) {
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
            // IOExceptions while closing are swallowed, so closing does not report them to the
            // caller.
            connector.close();
        } catch (IOException ignored) {
        }
    }

    protected void connect(JMXServiceURL serviceURL, HashMap<String,Object> environment)
            throws IOException, EndOfInputException
    {
        try {
            connectOnce(serviceURL, environment);
        } catch (SecurityException e) {
            // Each refused attempt asks the provider again and recurses with the new username and
            // password. Prompting repeats until a login succeeds or the provider returns null,
            // which ends with EndOfInputException.
            if (credentialsProvider != null) {
                Credentials credentials = credentialsProvider.getCredentials();
                if (credentials == null) {
                    throw new EndOfInputException();
                }
                environment.put(JMXConnector.CREDENTIALS, new String[]{credentials.getUsername(), credentials.getPassword()});
                connect(serviceURL, environment);
            }
        }
    }

    private void connectOnce(JMXServiceURL serviceURL, HashMap<String, Object> environment) throws IOException {
        connector = JMXConnectorFactory.newJMXConnector(serviceURL, environment);
        // Registered before connect, so the listener is already in place for the connection's own
        // notifications.
        connector.addConnectionNotificationListener(listener, null, null);

        try {
            connector.connect(environment);
        } catch (IOException e) {
            if ("rmi".equals(serviceURL.getProtocol())) { // try with SslRMIClientSocketFactory
                environment.put("com.sun.jndi.rmi.factory.socket", sslSocketFactory);
                // A failure of this second attempt is thrown from inside the catch block. The
                // sibling handlers below do not catch it, so it reaches the caller as it is.
                connector.connect(environment);
            } else {
                throw e;
            }
        } catch (SecurityException e) {
            // Rethrown unchanged so the generic handler below does not wrap it; connect depends on
            // seeing a SecurityException to ask for credentials.
            throw e;
        } catch (Exception e) {
            // Other failures are told apart by their text. A login exception from an application
            // server's security layer becomes a SecurityException and so also leads to a
            // credentials prompt; anything else is wrapped in IOException.
            if (e.toString().contains("com.sun.enterprise.security.LoginException")) { // GlassFish
                throw new SecurityException("Authentication failed");
            } else {
                throw new IOException(e);
            }
        }

        serverConnection = connector.getMBeanServerConnection();
    }
}
