/*
 * Describes one VM found in the attach directory, built from the properties of its attachInfo file
 * and optionally carrying session data. The constructor requires processId, parsed as an int, and
 * displayName, and throws IllegalArgumentException when either is missing. Session-dependent
 * queries delegate to the SessionInfo when one is present and otherwise return false, null or -1.
 * getProperty exposes the raw properties, which connect reads for vmId, processId, globalSemaphore
 * and attachNotificationSync.
 */
package com.zendeno.attach.openj9;

import com.zendeno.attach.SessionInfo;
import com.zendeno.attach.elevated.AgentDeployer;

import java.util.Properties;

class VmDescriptor implements com.zendeno.attach.VmDescriptor {

    private final Properties properties;
    private final int processId;
    private final boolean attachable;
    private final String displayName;
    private final SessionInfo descriptor;

    /**
     * Reuses the properties of an existing descriptor and adds session data; the namespace check
     * is run again rather than copied.
     */
    public VmDescriptor(VmDescriptor jvmInfo, boolean newTempFolder, SessionInfo descriptor) {
        this(jvmInfo.properties, newTempFolder, descriptor);
    }

    public VmDescriptor(Properties properties, boolean newTempFolder) {
        this(properties, newTempFolder, null);
    }

    private VmDescriptor(Properties properties, boolean newTempFolder, SessionInfo descriptor) {
        this.properties = properties;
        String vmId = properties.getProperty("processId");
        if (vmId == null) {
            throw new IllegalArgumentException();
        }
        // A non-numeric processId throws NumberFormatException here, before displayName is
        // checked.
        processId = Integer.parseInt(vmId);
        // Computed once at construction and reported by isLocal.
        attachable = AgentDeployer.shouldCheckNamespace(processId, newTempFolder);
        displayName = properties.getProperty("displayName");
        this.descriptor = descriptor;
        if (displayName == null) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public int getVmId() {
        return processId;
    }

    @Override
    public boolean isLocal() {
        return attachable;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public com.zendeno.attach.AttachProvider.VmType getVmType() {
        return com.zendeno.attach.AttachProvider.VmType.OPENJ9;
    }

    @Override
    public boolean isAttachable() {
        return descriptor == null ? false : descriptor.isAttachable();
    }

    @Override
    public boolean isSupported() {
        return descriptor == null ? false : descriptor.isSupported();
    }

    @Override
    public boolean isReady() {
        return descriptor == null ? false : descriptor.isReady();
    }

    @Override
    public String getCommandLine() {
        return descriptor == null ? null : descriptor.getCommandLine();
    }

    @Override
    public int getSessionId() {
        return descriptor == null ? -1 : descriptor.getSessionId();
    }

    @Override
    public boolean isCurrentSession() {
        return descriptor != null && descriptor.isCurrentSession();
    }

    /**
     * No user is resolved, so this always returns null.
     */
    @Override
    public String getUser() {
        return null;
    }

    @Override
    public boolean isAttachEnabled() {
        // Always false here, whatever the session data says.
        return false;
    }

    public String getProperty(String propertyName) {
        return properties.getProperty(propertyName);
    }
}
