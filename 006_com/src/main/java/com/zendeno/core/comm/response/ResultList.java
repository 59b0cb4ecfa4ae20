/*
 * Reads ThreadSampleSeries records after the ProfilingData header, keeping only those whose
 * isValid returns true; the results list is created once, so further reads append.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.ThreadSampleSeries;

import java.io.IOException;
import java.util.ArrayList;

public class ResultList extends ProfilingData
{
	private ArrayList results;

	public ResultList()
	{
		results = new ArrayList();
	}

	public ArrayList getResults()
	{
		return results;
	}

	@Override
	public void read(DataReader reader, int agentVersion) throws IOException
	{
		super.read(reader, agentVersion);
		// Each series is preceded by true and a false ends the list; invalid series are still read
		// so the stream stays aligned.
		while (reader.readBoolean())
		{
			ThreadSampleSeries series = new ThreadSampleSeries();
			series.read(reader, agentVersion);
			if (series.isValid())
			{
				results.add(series);
			}
		}
	}

	@Override
	public boolean isCacheable()
	{
		return true;
	}

	@Override
	public boolean isBlocking()
	{
		return true;
	}
}
