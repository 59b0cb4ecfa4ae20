/*
 * Extracts the path segments between two indexes of an escaped path and returns them as a new
 * string, built by PathEncoder.
 */
package com.zendeno.api.agent;

import com.zendeno.agent.util.PathEncoder;

public class HttpUtil
{
	public static String getPathSegments(String escapedPath, int beginIndex, int endIndex, boolean dropSegmentParameters)
	{
		// Null or empty input comes back unchanged.
		if (escapedPath == null || escapedPath.length() == 0)
		{
			return escapedPath;
		}
		StringBuilder result = new StringBuilder();
		PathEncoder
				.appendPathSegments(result, escapedPath, beginIndex, endIndex, dropSegmentParameters, PathEncoder.PATH_SEGMENT_CHARS);
		return result.toString();
	}
}
