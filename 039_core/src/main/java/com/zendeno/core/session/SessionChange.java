package com.zendeno.core.session;

/**
 * A change of a session, handed to each SessionChangeListener.
 */
public class SessionChange {
}
