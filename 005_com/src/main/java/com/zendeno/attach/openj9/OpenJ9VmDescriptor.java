/*
 * Holds one VM's attachInfo properties, optionally combined with the profiling entry that VM
 * published. Construction requires both processId and displayName and throws
 * IllegalArgumentException if either is missing. It also records the result of
 * AgentTempDirs.shouldCheckMountNamespace for the pid and the elevated flag. When no profiling
 * entry is present, the getters that read it return false, null or -1.
 */
package com.zendeno.attach.openj9;

import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.elevated.AgentTempDirs;

import java.util.Properties;

class OpenJ9VmDescriptor implements VmDescriptor {
    
    private final Properties properties;
    private final int pid;
    private final boolean attachable;
    private final String displayName;
    private final ProfiledJvm attachInfo;
    
    /**
     * Only the properties are taken from base; the profiling entry comes from the argument, and
     * the pid and the attachable flag are computed again.
     */
    public OpenJ9VmDescriptor(OpenJ9VmDescriptor base, boolean elevated, ProfiledJvm attachInfo) {
        this(base.properties, elevated, attachInfo);
    }
    
    public OpenJ9VmDescriptor(Properties properties, boolean elevated) {
        this(properties, elevated, null);
    }

    /**
     * A processId that is not a number makes parseInt throw NumberFormatException. A missing
     * displayName fails construction even though it is checked only after the other fields are
     * set.
     */
    private OpenJ9VmDescriptor(Properties properties, boolean elevated, ProfiledJvm attachInfo) {
        this.properties = properties;

        String pidString = properties.getProperty("processId");
        if (pidString != null) {
            pid = Integer.parseInt(pidString);
        } else {
            throw new IllegalArgumentException();
        }

        attachable = AgentTempDirs.shouldCheckMountNamespace(pid, elevated);
        
        displayName = properties.getProperty("displayName");

        this.attachInfo = attachInfo;
        
        if (displayName == null) {
            throw new IllegalArgumentException();
        }
    }
    
    @Override
    public int getVmId() {
        return pid;
    }
    
    public boolean isAttachable() {
        return attachable;
    }
    
    @Override
    public String getDisplayName() {
        return displayName;
    }
    
    @Override
    public VmProvider.VmType getProcessType() {
        return VmProvider.VmType.OPENJ9;
    }
    
    /**
     * The remaining getters each return one field of the published profiling entry; for example,
     * getPort returns its buffer size.
     */
    @Override
    public boolean isLoaded() {
        return attachInfo != null ? attachInfo.isAutoStart() : false;
    }
    
    @Override
    public boolean isOffline() {
        return attachInfo != null ? attachInfo.isSecure() : false;
    }
    
    @Override
    public boolean isGuiConnected() {
        return attachInfo != null ? attachInfo.isDebug() : false;
    }
    
    @Override
    public String getProtocol() {
        return attachInfo != null ? attachInfo.getHost() : null;
    }
    
    @Override
    public int getPort() {
        return attachInfo != null ? attachInfo.getBufferSize() : -1;
    }
    
    public String getNameWithPort() {
        return null;
    }
    
    public boolean isSelected() {
        return false;
    }
    
    /**
     * The attach info carries no connector address; it is read from the agent properties once
     * attached.
     */
    @Override
    public String getJmxAddress() {
        return null;
    }

    /**
     * The attach info names the owner by uid only.
     */
    @Override
    public String getUserName() {
        return null;
    }

    /**
     * Raw attachInfo lookup; the provider reads vmId, processId, globalSemaphore and
     * attachNotificationSync through it.
     */
    public String getProperty(String key) {
        return properties.getProperty(key);
    }    
}
