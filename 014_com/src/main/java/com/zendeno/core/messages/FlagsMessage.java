/*
 * Immutable request carrying an id and two independent boolean flags, primary and secondary, each
 * exposed through its own getter.
 */
package com.zendeno.core.messages;

public class FlagsMessage extends BaseRequest
{

	private final boolean primary;
	private final boolean secondary;


	public FlagsMessage(int id, boolean primary, boolean secondary)
	{
		super(id);
		this.primary = primary;
		this.secondary = secondary;
	}

	public boolean isPrimary()
	{
		return primary;
	}

	public boolean isSecondary()
	{
		return secondary;
	}
}
