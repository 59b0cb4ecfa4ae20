/*
 * Common base for HotSpot VM descriptors that keeps the pid, display name, version and attachable
 * flag, with identity based on the pid alone.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.AttachProvider;

abstract class VmInfo implements VmDescriptor {
	private final int vmId;
	protected String displayName;
	protected String version;
	/**
	 * False until setAttachable is called, for example by VmDescriptorStore.mergeStatuses when a
	 * status file exists for the pid.
	 */
	private boolean attachable;

	public VmInfo(int vmId) {
		this.vmId = vmId;
	}

	@Override
	public int getPid() {
		return vmId;
	}

	@Override
	public String getDisplayName() {
		return displayName;
	}

	@Override
	public AttachProvider.VmType getVmType() {
		return AttachProvider.VmType.HOTSPOT;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isAttachable() {
		return attachable;
	}

	public void setAttachable(boolean attachable) {
		this.attachable = attachable;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Any two VmInfo subclasses with the same pid are equal, which matches hashCode returning
		// the pid.
		if (!(obj instanceof VmInfo)) {
			return false;
		}
		VmInfo other = (VmInfo) obj;
		return vmId == other.vmId;
	}

	@Override
	public int hashCode() {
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
