/*
 * Keeps one request's raw object and its request string. It splits that string at the first '?'
 * into a URI and a query string, but only when one of them is first read. setRequest clears the
 * cached parts, so an instance can be reused for the next request.
 */
package com.zendeno.agent.probe.delegate;

import com.zendeno.api.agent.HttpRequest;

abstract class AbstractHttpRequest implements HttpRequest
{
	protected Object requestObject;
	private String requestString;
	private String requestUri;
	private String queryString;
	protected String pathInfo;

	protected final Object[] argsHolder = new Object[1];

	protected void setRequest(Object requestObject, String path)
	{
		this.requestObject = requestObject;
		requestString = path;
		requestUri = null;
		queryString = null;
		pathInfo = null;
	}

	private void splitRequestUri()
	{
		String path = requestUri;
		// A non-null requestUri means the split has already run. A null request string leaves both
		// parts null.
		if (path != null || requestString == null)
		{
			return;
		}
		String queryString;
		int i = requestString.indexOf('?');
		if (i == -1)
		{
			path = requestString;
			queryString = null;
		} else
		{
			path = requestString.substring(0, i);
			queryString = requestString.substring(i + 1);
		}
		requestUri = path;
		this.queryString = queryString;
	}

	public String getRequestURI()
	{
		splitRequestUri();
		return requestUri;
	}

	public String getQueryString()
	{
		splitRequestUri();
		return queryString;
	}

	public String getRequestString()
	{
		return requestString;
	}

	public Object getRequestObject()
	{
		return requestObject;
	}
}
