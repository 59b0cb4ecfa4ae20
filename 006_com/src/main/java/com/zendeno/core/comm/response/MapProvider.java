/*
 * Exposes three maps: primary, secondary, and whichever is currently active.
 */
package com.zendeno.core.comm.response;

import java.util.Map;

public interface MapProvider
{
	public Map getPrimaryMap();

	public Map getSecondaryMap();

	public Map getActiveMap();
}
