/*
 * Looks up a MonitorProxy by name, or a list of them by pattern, with the list's element type
 * declared through ElementClass.
 */
package com.zendeno.attach.proxy.monitor;

import com.zendeno.attach.proxy.core.ElementClass;

import java.util.List;

public interface MonitoredHostFinder
{
	MonitorProxy findByName(String name) throws MonitorException;

	@ElementClass(MonitorProxy.class)
	List<MonitorProxy> findByPattern(String pattern) throws MonitorException;
}
