/*
 * Marks a VM descriptor that also supplies a textual description.
 */
package com.zendeno.attach.process;

import com.zendeno.attach.VmDescriptor;

public interface ProcessTarget extends VmDescriptor {

    String getDescription();
}
