/*
 * Exposes a source, an integer id, and static and local flags.
 */
package com.zendeno.core.model;

public interface Sourced {
    SourceInfo getSource();
    int getId();
    boolean isStatic();
    boolean isLocal();
}
