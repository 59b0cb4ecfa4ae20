/*
 * Turns probe codes into display names. ProbeType is checked first, then the map passed to
 * setNames, and if neither knows the code a fixed text is returned.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.settings.ProbeType;

import java.util.Map;

/**
 * id -> name map for retrieving probe names.
 */
public class ProbeNames
{
	private Map<Integer, String> names;
	
	public void setNames(Map<Integer, String> map)
	{
		names = map;
	}

	/**
	 * Returns null when the code is not a known ProbeType.
	 */
	public static String getProbeName(int data)
	{
		ProbeType type = ProbeType.fromCode(data);
		if (type != null)
			return type.getOperationName();
		return null;
	}
	
	public String getName(int data)
	{
		String typeName = getProbeName(data);
		if (typeName != null)
			return typeName;
		
		// The map is searched only when ProbeType has no name for the code, and it is skipped
		// while setNames has not been called.
		if (names != null)
			for (Map.Entry<Integer, String> entry : names.entrySet())
			{
				int type = entry.getKey();
				if (type == data)
					return entry.getValue();
			}
		
		return "Unknown probe type";
	}
}
