/*
 * Supplies a username and password after a JMX login is rejected; null ends the attempt.
 */
package com.zendeno.attach.console;

public interface CredentialsProvider {
    Credentials getCredentials();
}
