package com.zendeno.frontend.attach;

/**
 * Supplies credentials when a JMX connection requires authentication.
 */
public interface CredentialsProvider {
    /**
     * Called when a connection requires authentication.
     *
     * @return the credentials or null if the user cancelled
     */
    Credentials getCredentials();
}
