/*
 * Shared base for HotSpot descriptors that fixes the vm id at construction and always reports the
 * HOTSPOT process type. Equality and hash code depend only on vmId, so two descriptors of
 * different subclasses with the same id are equal, and displayName never affects equality.
 */
package com.zendeno.attach.hotspot;

import com.zendeno.attach.VmProvider;

public abstract class BaseHotspotDescriptor implements HotspotDescriptor {
    private final int vmId;
    /**
     * Subclasses assign this; getDisplayName returns null until they do.
     */
    protected String displayName;

    public BaseHotspotDescriptor(int vmId) {
        this.vmId = vmId;
    }

    @Override
    public int getVmId() {
        return vmId;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public VmProvider.VmType getProcessType() {
        return VmProvider.VmType.HOTSPOT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BaseHotspotDescriptor)) return false;

        BaseHotspotDescriptor that = (BaseHotspotDescriptor) o;

        return this.vmId == that.vmId;
    }

    @Override
    public int hashCode() {
        // Using the id itself as the hash keeps hashCode consistent with equals, which compares
        // only vmId.
        return vmId;
    }

    @Override
    public String toString() {
        return "BaseHotspotDescriptor{" +
                "vmId=" + vmId +
                ", displayName='" + displayName + '\'' +
                '}';
    }
}
