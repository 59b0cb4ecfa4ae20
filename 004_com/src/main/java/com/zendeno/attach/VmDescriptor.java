package com.zendeno.attach;

/**
 * A JVM found by a {@link VmProvider} on this machine, as listed before any attach.
 */
public interface VmDescriptor {
    int getVmId();
    String getDisplayName();
    VmProvider.VmType getProcessType();
    boolean isLoaded();
    boolean isOffline();
    boolean isGuiConnected();
    String getProtocol();
    int getPort();
    String getJmxAddress();
    String getUserName();
}
