/*
 * Holds one JMX connector and its MBean server connection for subclasses, which connect by calling
 * connectWithCredentials with a service URL and an environment map. connectInternal creates a new
 * connector per attempt, registers the notification listener and connects, retrying an rmi URL
 * once with an SSL socket factory after an IOException. A SecurityException makes
 * connectWithCredentials ask the CredentialsProvider and retry with the returned user and password
 * until a connection succeeds or the user cancels. The environment map is modified in place, so
 * the caller's map keeps added credentials and socket factory.
 */
package com.zendeno.frontend.attach;

import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public abstract class JmxConnectionManager {

    private static final SslRMIClientSocketFactory SSL_SOCKET_FACTORY = new SslRMIClientSocketFactory();
    private NotificationListener notificationListener;

    private JMXConnector connector;
    /**
     * Null until a connect call succeeds; assigned only as the last step of connectInternal.
     */
    private MBeanServerConnection connection;
    private CredentialsProvider credentialsProvider;

    public JmxConnectionManager(CredentialsProvider credentialsProvider,
                                NotificationListener notificationListener) {
        this.credentialsProvider = credentialsProvider;
        this.notificationListener = notificationListener;
    }

    public MBeanServerConnection getConnection() {
        return connection;
    }

    /**
     * @return null until a connection has been attempted
     */
    public JMXConnector getConnector() {
        return connector;
    }

    public void close() {
        try {
            connector.close();
        } catch (IOException ignored) {
            ;
        }
    }

    /**
     * Attempts to make a connection. If a SecurityException occurs and the credentialsProvider is non-null, retries
     * with the credentials it returns.
     *
     * @param serviceUrl the service URL of the JMX connector
     */
    protected void connectWithCredentials(JMXServiceURL serviceUrl, HashMap<String, Object> environment)
            throws IOException, UserCanceledException {
        try {
            connectInternal(serviceUrl, environment);
        } catch (SecurityException e) {
            if (credentialsProvider != null) {
                Credentials credentials = credentialsProvider.getCredentials();
                if (credentials == null) {
                    throw new UserCanceledException();
                } else {
                    // Stored under the standard JMX credentials key as a String array of user and
                    // password, replacing the values from any earlier attempt.
                    environment.put(
                            "jmx.remote.credentials",
                            new String[] { credentials.getUser(),
                                    credentials.getPassword() });
                    connectWithCredentials(serviceUrl, environment);
                }
            }
        }
    }

    private void connectInternal(JMXServiceURL serviceUrl, HashMap<String, Object> environment)
            throws IOException {
        // A new connector replaces the field on every attempt, so getConnector returns the latest
        // one even when it failed to connect.
        connector = JMXConnectorFactory.newJMXConnector(serviceUrl, environment);
        connector.addConnectionNotificationListener(notificationListener, null, null);

        try {
            connector.connect(environment);
        } catch (IOException e) {
            if (!"rmi".equals(serviceUrl.getProtocol())) {
                throw e;
            }
            environment.put("com.sun.jndi.rmi.factory.socket", SSL_SOCKET_FACTORY);
            connector.connect(environment);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            // A login failure is recognized only by that class name in the exception text and
            // becomes a SecurityException, which sends the caller to the credentials prompt.
            if (e.toString().contains("com.sun.enterprise.security.LoginException")) {
                throw new SecurityException("Authentication failed");
            } else {
                throw new IOException(e);
            }
        }
        connection = connector.getMBeanServerConnection();
    }

}
