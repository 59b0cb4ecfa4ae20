/*
 * Describes a listed container for display and lookup, including namespace-only placeholder
 * entries.
 */
package com.zendeno.frontend.docker;

public interface ContainerInfo {
    String getContainerName();
    String getLabel();
    String getKey();
    boolean isNamespaceOnly();
}
