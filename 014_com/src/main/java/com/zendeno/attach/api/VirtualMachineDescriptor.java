/*
 * Proxy-facing view of one listed virtual machine: its id and display name.
 */
package com.zendeno.attach.api;

public interface VirtualMachineDescriptor
{
    public String id();
    public String displayName();
}
