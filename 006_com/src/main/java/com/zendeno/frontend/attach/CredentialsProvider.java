package com.zendeno.frontend.attach;

import com.zendeno.attach.console.Credentials;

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
