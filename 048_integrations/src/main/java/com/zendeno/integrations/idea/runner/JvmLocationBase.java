package com.zendeno.integrations.idea.runner;

/**
 * A JVM on this machine, given by its home directory (null when none is known).
 */
public abstract class JvmLocationBase implements JvmLocation {
    public abstract String getLocation();
}
