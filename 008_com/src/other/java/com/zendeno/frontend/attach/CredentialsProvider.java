package com.zendeno.frontend.attach;

/**
 * Asked after every rejected login, so each returned pair replaces the previous one.
 */
public interface CredentialsProvider {
    /**
     * @return the credentials, or null if the user cancels
     */
    public Credentials getCredentials();
}
