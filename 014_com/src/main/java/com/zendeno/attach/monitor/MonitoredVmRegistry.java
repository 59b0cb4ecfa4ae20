/*
 * Lookup contract for a monitored VM's named values: one by name, or a list matching a pattern.
 */
package com.zendeno.attach.monitor;

import com.zendeno.attach.support.ReturnTypeRef;

import java.util.List;

public interface MonitoredVmRegistry
{
    @ReturnTypeRef(NamedValue.class)
    List<NamedValue> findByPattern(String pattern) throws MonitorException;

    NamedValue findByName(String name) throws MonitorException;
}
