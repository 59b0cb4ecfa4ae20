/*
 * Read-only description of one discovered JVM, as returned by the listing methods of
 * AttachProvider.
 */
package com.zendeno.attach;

public interface JvmInfo {
    int getPid();
    boolean isAttachable();
    String getDisplayName();
    AttachProvider.VmType getType();
    boolean isLocal();
    boolean isTerminated();
    boolean isStale();

    String getProtocolVersion();
    int getProfilingPort();

    String getNameWithPort();
    boolean isSelected();
}
