/*
 * Request with an id, a timestamp and two flags. The timestamp is stored in a Long field but is
 * taken in and returned as a primitive long.
 */
package com.zendeno.core.messages;

public class TimedFlagsMessage extends BaseRequest
{

	private Long timestamp;
	private boolean enabled;
	private boolean active;

	public TimedFlagsMessage(int id, long timestamp, boolean enabled, boolean active)
	{
		super(id);
		this.timestamp = timestamp;
		this.enabled = enabled;
		this.active = active;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isActive()
	{
		return active;
	}
}
