/*
 * Adds lookup by name to lookup by index; ProbeSnapshot.readFrom passes one of these on to each
 * record reader.
 */
package com.zendeno.agent.probe;

public interface NamedDescriptorLookup
        extends IndexedDescriptorLookup
{
    Descriptor findDescriptorByName(String s);
}
