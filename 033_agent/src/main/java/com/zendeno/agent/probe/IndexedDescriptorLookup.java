/*
 * Resolves a Descriptor by int index; NamedDescriptorLookup adds lookup by name.
 */
package com.zendeno.agent.probe;

public interface IndexedDescriptorLookup
{
    Descriptor getDescriptor(int i);
}
