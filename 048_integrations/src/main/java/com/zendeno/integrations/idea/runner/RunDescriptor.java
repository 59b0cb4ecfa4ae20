package com.zendeno.integrations.idea.runner;

/**
 * Describes the JVM that a run configuration starts; the profiler's command line templates are looked up
 * and cached by its key.
 */
public interface RunDescriptor {
    /**
     * The key under which the templates for this JVM are cached, for example its home directory.
     */
    String getKey();

    /**
     * Whether the JVM exists, so that templates can be queried for it.
     */
    boolean isValid();
}
