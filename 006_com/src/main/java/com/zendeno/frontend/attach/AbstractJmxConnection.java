/*
 * Opens a JMX connection to a service URL and keeps the resulting connector and MBean server
 * connection for callers. A subclass calls connect, which runs tryConnect; when the login is
 * refused with a SecurityException, connect asks the credentials provider, stores the answer in
 * the caller's environment map and tries again. tryConnect itself retries once with an SSL socket
 * factory when the protocol is RMI. The connector field is replaced on each attempt, and the
 * connection field is set only after a connect succeeds.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.console.Credentials;
import com.install4j.api.context.UserCanceledException;

import java.io.IOException;
import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.NotificationListener;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;

public abstract class AbstractJmxConnection {
    /**
     * One factory shared by all instances; it goes into the environment only after a plain RMI
     * connect has failed.
     */
    private static final SslRMIClientSocketFactory sslSocketFactory = new SslRMIClientSocketFactory();

    private CredentialsProvider credentialsProvider;
    private NotificationListener listener;

    private MBeanServerConnection connection;
    private JMXConnector connector;

    public AbstractJmxConnection(CredentialsProvider credentialsProvider, NotificationListener listener) {
        this.credentialsProvider = credentialsProvider;
        this.listener = listener;
    }

    public MBeanServerConnection getConnection() {
        return connection;
    }

    public JMXConnector getConnector() {
        return connector;
    }

    public void disconnect() {
        try {
            connector.close();
        } catch (IOException ignore) {
        }
    }

    protected void connect(JMXServiceURL serviceURL, HashMap env) throws IOException, UserCanceledException {
        try {
            tryConnect(serviceURL, env);
        } catch (SecurityException e) {
            if (credentialsProvider != null) {
                Credentials credentials = credentialsProvider.getCredentials();

                if (credentials == null) {
                    throw new UserCanceledException();
                }

                // retry connection
                env.put(JMXConnector.CREDENTIALS, new String[] {credentials.getUsername(), credentials.getPassword()});
                // The recursion prompts again after each rejected login until one succeeds or the
                // provider returns null.
                connect(serviceURL, env);
            }
        }
    }

    private void tryConnect(JMXServiceURL serviceURL, HashMap env) throws IOException {
        connector = JMXConnectorFactory.newJMXConnector(serviceURL, env);

        connector.addConnectionNotificationListener(listener, null, null);

        try {
            connector.connect(env);
        } catch (IOException ioex) {
            // The env map keeps the SSL factory after this, so a later credentials retry in
            // connect also uses SSL.
            if ("rmi".equals(serviceURL.getProtocol())) {
                // for RMI, retry connection using ssl socket factory
                env.put("com.sun.jndi.rmi.factory.socket", sslSocketFactory);
                connector.connect(env);
            } else {
                throw ioex;
            }
        } catch (SecurityException e) {
            // Rethrown so that the generic catch below does not wrap a login failure in an
            // IOException, which connect would not retry.
            throw e;
        } catch (Exception e) {
            // Login failures reported through this exception type become a SecurityException so
            // that connect prompts for credentials.
            if (e.toString().contains("com.sun.enterprise.security.LoginException")) {
                throw new SecurityException("Authentication failed");
            } else {
                throw new IOException(e);
            }
        }

        connection = connector.getMBeanServerConnection();
    }
}
