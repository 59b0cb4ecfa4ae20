/*
 * Callbacks for entering and leaving a site, with untyped arguments.
 */
package com.zendeno.agent.probe;

public interface SiteRestorer {
	Object enter(Object siteId, Object depth, Object op);

	void exit(Object siteId, Object depth, Object op, Object consumer);
}
