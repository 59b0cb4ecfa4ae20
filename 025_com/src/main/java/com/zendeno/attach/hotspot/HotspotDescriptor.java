package com.zendeno.attach.hotspot;

import com.zendeno.attach.VmDescriptor;

import javax.annotation.Nullable;

public interface HotspotDescriptor extends VmDescriptor {
    /**
     * Implemented by descriptors in the hotspot package; the user name may be null.
     */
    void printPerfData();
    boolean isSupported();
    String getProperty(String key);
    boolean is64Bit();
    @Nullable String getUserName();
}
