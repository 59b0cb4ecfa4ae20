/*
 * Decodes the agent's startup details: the Java version, the attach and no-wait modes, optional
 * class-filter data for retransformation and optional configured session parameters.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.base.session.SessionParameters;

import java.io.IOException;

public class LoadInfo extends ProfilingData
{
	private String javaVersion;
	private boolean attach;
	private boolean nowait;
	private SessionParameters configuredSessionParameters;
	private ClassFilterData retransformInfo;
	private boolean configuredSessionModifiable;

	@Override
	public void readData(AgentEvent event, int version) throws IOException
	{
		// The order is fixed: the version, the modifiable flag, attach, no-wait, then two blocks
		// that are each preceded by a presence flag.
		javaVersion = event.readUTF();
		configuredSessionModifiable = event.readBoolean();
		attach = event.readBoolean();
		nowait = event.readBoolean();
		if (event.readBoolean())
		{
			retransformInfo = new ClassFilterData();
			retransformInfo.read(event);
		}
		if (event.readBoolean())
		{
			configuredSessionParameters = new SessionParameters();
			configuredSessionParameters.readData(event, version);
			// Parameters without settings are treated as absent.
			if (configuredSessionParameters.getSettings() == null)
				configuredSessionParameters = null;
		}
	}

	public ClassFilterData getRetransformInfo()
	{
		return retransformInfo;
	}

	/**
	 * Also true whenever no configured parameters were read or kept, for example when their
	 * settings were null.
	 */
	public boolean isConfiguredSessionModifiable()
	{
		return configuredSessionModifiable || configuredSessionParameters == null;
	}

	public boolean isAttach()
	{
		return attach;
	}

	public boolean isNowait()
	{
		return nowait;
	}

	public String getJavaVersion()
	{
		return javaVersion;
	}

	public SessionParameters getConfiguredSessionParameters()
	{
		return configuredSessionParameters;
	}

	@Override
	public String toString()
	{
		return "LoadInfo{" +
		       "javaVersion='" + javaVersion + '\'' +
		       ", attach=" + attach +
		       ", nowait=" + nowait +
		       ", configuredSessionParameters=" + configuredSessionParameters +
		       ", retransformInfo=" + retransformInfo +
		       ", configuredSessionModifiable=" + configuredSessionModifiable +
		       '}';
	}

	@Override
	public boolean expectsResponse()
	{
		return false;
	}

	@Override
	public boolean isRequest()
	{
		return false;
	}
}
