/*
 * Registers its single native boolean switch with the agent when the class loads.
 */
package com.zendeno.core.util;

public class TrackingRemovalNatives
{
	static
	{
		NativeSupport.registerAgent(TrackingRemovalNatives.class, 11);
	}

	public static native void forceTrackingRemovalVisitor(boolean enabled);
}
