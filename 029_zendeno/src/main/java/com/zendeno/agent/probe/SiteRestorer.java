package com.zendeno.agent.probe;

public interface SiteRestorer {
	/**
	 * All parameters are untyped, so implementations cast them themselves.
	 */
	Object apply(Object siteId, Object depth, Object op);

	void accept(Object siteId, Object depth, Object op, Object consumer);
}
