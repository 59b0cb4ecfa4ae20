/*
 * Callback interface through which a SessionChange is delivered to a listener.
 */
package com.zendeno.core.session;

public interface SessionChangeListener
{
	public void onChange(SessionChange change);
}
