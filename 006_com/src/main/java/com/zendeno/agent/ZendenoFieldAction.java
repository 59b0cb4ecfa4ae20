package com.zendeno.agent;

import java.security.PrivilegedExceptionAction;

/**
 * Looks up the private zendenoCallAgent field on String and makes it accessible, inside a
 * privileged block so that a security manager does not block the reflection.
 */
final class ZendenoFieldAction implements PrivilegedExceptionAction {
    public Object run() throws NoSuchFieldException {
        InstrumentationCallee.zendenoCallAgentField = String.class.getDeclaredField("zendenoCallAgent");
        InstrumentationCallee.zendenoCallAgentField.setAccessible(true);
        return null;
    }
}
