package com.zendeno.core.calltree;

/**
 * Decides by class name which classes a call tree filter leaves out, so that their calls are
 * merged into the calling node.
 */
public interface FilterProvider {
    boolean isExcluded(String className);
}
