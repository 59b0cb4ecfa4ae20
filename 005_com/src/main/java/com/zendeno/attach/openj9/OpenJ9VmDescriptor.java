package com.zendeno.attach.openj9;

import com.zendeno.attach.AttachProvider;
import com.zendeno.attach.JvmInfo;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.elevated.AgentTempDirs;

import java.util.Properties;

/**
 * Built from a VM's attachInfo properties. processId and displayName are required: if either is
 * missing the constructor throws IllegalArgumentException, and a non-numeric pid throws
 * NumberFormatException.
 */
class OpenJ9VmDescriptor implements JvmInfo {
    
    private final Properties properties;
    private final int pid;
    private final boolean attachable;
    private final String displayName;
    private final ProfiledJvm attachInfo;
    
    /**
     * Shares the base's properties and replaces only the profiled-JVM info.
     */
    public OpenJ9VmDescriptor(OpenJ9VmDescriptor base, boolean elevated, ProfiledJvm attachInfo) {
        this(base.properties, elevated, attachInfo);
    }
    
    public OpenJ9VmDescriptor(Properties properties, boolean elevated) {
        this(properties, elevated, null);
    }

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
    public int getPid() {
        return pid;
    }
    
    @Override
    public boolean isAttachable() {
        return attachable;
    }
    
    @Override
    public String getDisplayName() {
        return displayName;
    }
    
    @Override
    public AttachProvider.VmType getType() {
        return AttachProvider.VmType.OPENJ9;
    }
    
    /**
     * Without profiled-JVM info these accessors return false, null or -1.
     */
    @Override
    public boolean isLocal() {
        return attachInfo != null ? attachInfo.isAutoStart() : false;
    }
    
    @Override
    public boolean isTerminated() {
        return attachInfo != null ? attachInfo.isSecure() : false;
    }
    
    @Override
    public boolean isStale() {
        return attachInfo != null ? attachInfo.isDebug() : false;
    }
    
    @Override
    public String getProtocolVersion() {
        return attachInfo != null ? attachInfo.getHost() : null;
    }
    
    @Override
    public int getProfilingPort() {
        return attachInfo != null ? attachInfo.getBufferSize() : -1;
    }
    
    @Override
    public String getNameWithPort() {
        return null;
    }
    
    @Override
    public boolean isSelected() {
        return false;
    }
    
    public String getProperty(String key) {
        return properties.getProperty(key);
    }    
}
