package com.zendeno.api.agent;

/**
 * Fluent, mutable options for probe recording. All options start off; EVENTS turns on event
 * recording only.
 */
public class ProbeRecordingOptions
{
	/**
	 * Presets are frozen so shared instances cannot be changed; build a new instance to combine
	 * options.
	 */
	public final static ProbeRecordingOptions NONE = new ProbeRecordingOptions().freeze();
	public final static ProbeRecordingOptions EVENTS = new ProbeRecordingOptions().events(true).freeze();

	private boolean events = false;
	/**
	 * Only used by the JDBC probe.
	 */
	private boolean connectionLeaks = false;

	/**
	 * Once frozen, every setter throws UnsupportedOperationException.
	 */
	private boolean frozen=false;

	public ProbeRecordingOptions events(boolean b)
	{
		checkFrozen();
		this.events = b;
		return this;
	}

	public ProbeRecordingOptions connectionLeaks(boolean b)
	{
		checkFrozen();
		this.connectionLeaks = b;
		return this;
	}

	public boolean isEvents()
	{
		return events;
	}

	public boolean isConnectionLeaks()
	{
		return connectionLeaks;
	}

	public ProbeRecordingOptions freeze()
	{
		frozen=true;
		return this;
	}

	private void checkFrozen()
	{
		if( frozen )
			throw new UnsupportedOperationException("parameters are frozen");
	}
}
