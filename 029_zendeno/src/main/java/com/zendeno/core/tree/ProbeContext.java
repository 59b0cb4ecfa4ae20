package com.zendeno.core.tree;

/**
 * What the profiling settings exclude from the call trees: classes and packages, by name.
 */
public interface ProbeContext {

    /**
     * Whether the class, or the cumulated method, of the given name is excluded.
     */
    boolean isExcluded(String name);
}
