/*
 * SessionData calls onSave before writing and onLoad after activating or reading.
 */
package com.zendeno.core.session;

public interface SessionListener
{
	public void onSave(SessionData data);
	public void onLoad(SessionData data);
}
