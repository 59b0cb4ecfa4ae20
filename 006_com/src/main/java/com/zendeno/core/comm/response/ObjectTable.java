/*
 * Holds method records decoded from a byte-flagged stream and keyed by id, plus a secondary map of
 * execution-site descriptors for the records whose names carry one of the two prefixes.
 * getActiveMap returns the override map when one is set, else the primary map. Records read since
 * the last applyChanges stay pending. applyChanges resolves declaring classes through the
 * CallTreeReader's ClassLookup: only for pending records when the reader has no matchings,
 * otherwise for every primary record. It then clears the matchings and the pending list.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.core.util.collections.lookup.ClassLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ObjectTable implements Message, MapProvider
{
	private Map primaryMap;
	private Map overrideMap;
	private List pendingEntries = new ArrayList();
	private Map secondaryMap = new HashMap();

	public ObjectTable()
	{
		this.primaryMap = new HashMap();
	}

	@Override
	public Map getPrimaryMap()
	{
		return primaryMap;
	}

	@Override
	public Map getSecondaryMap()
	{
		return secondaryMap;
	}

	@Override
	public Map getActiveMap()
	{
		return overrideMap != null ? overrideMap : primaryMap;
	}

	public void setOverrideMap(Map m)
	{
		this.overrideMap = m;
	}

	@Override
	public void read(DataReader reader, int agentVersion) throws IOException
	{
		// Records continue while the flag byte is 1; any other value ends the list.
		while (reader.readByte() == 1)
		{
			MethodInfo2 methodRecord = new MethodInfo2();
			methodRecord.read(reader, agentVersion);
			Long methodId = methodRecord.getId();
			primaryMap.put(methodId, methodRecord);

			// Only names with the "C1:" or "R1:" prefix describe execution sites.
			String methodName = methodRecord.getMethodName();
			ExecutionSiteDescriptor descriptor = methodName.startsWith("C1:") || methodName.startsWith("R1:")
					? ExecutionSiteDescriptor.parse(methodName) : null;
			// A null result from parse adds nothing to secondaryMap, but the record is still
			// stored and left pending.
			if (descriptor != null)
			{
				secondaryMap.put(methodId, descriptor);
			}
			pendingEntries.add(methodRecord);
		}
	}

	@Override
	public void write(DataWriter writer, int agentVersion) throws IOException
	{
		// Only decoding is supported; writing always throws.
		throw new UnsupportedOperationException();
	}

	public void applyChanges(CallTreeReader callTreeReader)
	{
		ClassLookup index = callTreeReader.getIndex();
		Collection matchings = callTreeReader.getMatched();
		if (matchings.size() == 0)
		{
			for (Iterator it = pendingEntries.iterator(); it.hasNext();)
			{
				MethodInfo2 methodRecord = (MethodInfo2) it.next();
				methodRecord.resolveDeclaringClass(index);
			}
		}
		else
		{
			for (Iterator it = primaryMap.values().iterator(); it.hasNext();)
			{
				MethodInfo2 methodRecord = (MethodInfo2) it.next();
				methodRecord.resolveDeclaringClass(index);
			}
			// Clears the collection returned by getMatched, so a later call with no new matchings
			// takes the pending-only path.
			matchings.clear();
		}
		pendingEntries.clear();
	}
}
