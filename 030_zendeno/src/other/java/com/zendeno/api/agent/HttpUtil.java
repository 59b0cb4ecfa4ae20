package com.zendeno.api.agent;

import com.zendeno.agent.util.HttpUtilImpl;

/**
 * A class for processing http URLs
 */
public class HttpUtil
{
	/**
	 * Converts the path of a URL into a string made of the selected path segments.
	 *
	 * @param requestURI the request URI; a <b>null</b> or empty value is returned unchanged
	 * @param fromSegment the first segment selector passed on to the segment builder
	 * @param toSegment the last segment selector passed on to the segment builder
	 * @param replaceNumericIds if this is <b>true</b>, numeric parameters in the
	 *                          resulting URI are replaced by an id placeholder
	 * @return a segmented URI
	 */
	public static String getPathSegments(String requestURI, int fromSegment, int toSegment, boolean replaceNumericIds)
	{
		// A null or empty URI is returned as is, so null stays null and the builder never sees an
		// empty path.
		if (requestURI == null || requestURI.length() == 0)
		{
			return requestURI;
		}
		StringBuilder result = new StringBuilder();
		// Segment selection and id replacement happen in the builder, which appends into result;
		// the placeholder passed is always the shared constant.
		HttpUtilImpl.addSegments(result, requestURI, fromSegment, toSegment, replaceNumericIds, HttpUtilImpl.ID_PLACEHOLDER);
		return result.toString();
	}
}
