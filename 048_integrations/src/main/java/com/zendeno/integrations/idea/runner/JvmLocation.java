package com.zendeno.integrations.idea.runner;

/**
 * The JVM a profiled run starts: whether it can be used, and the text that names it.
 */
public interface JvmLocation {
    boolean isValid();

    String getPath();
}
