/*
 * Per-thread working state for the Netty probe: resolver scripts cached with the names and mode
 * they were loaded for, the active request state, and a stack of saved states. setState pushes and
 * getState pops, returning null when empty. The probe's entry hooks push in finally blocks and its
 * exit path pops, so the two pair up in last-in-first-out order. createRequest reuses one request
 * object per protocol, so each call overwrites the previous result on this thread.
 */
package com.zendeno.agent.probe.delegate;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.collections.NodeStack;
import com.zendeno.api.agent.HttpRequest;

class ProbeThreadState implements HttpAccessor.RequestFactory
{
	RequestResolverScript[] resolvers;
	String[] resolverNames;
	SplitResolution scriptMode;
	private final Http1RequestInfo genericRequest = new Http1RequestInfo();
	private final Http2RequestInfo http2Request = new Http2RequestInfo();
	NodeStack<Object> stateHolder = new NodeStack<Object>();
	/**
	 * Current request state: a timing array or an AsyncHttpPayload
	 */
	Object asyncState;

	final ZendeNoThreadManager threadManager;
	void setState(Object state)
	{
		stateHolder.push(state);
	}

	Object getState()
	{
		return stateHolder.isEmpty() ? null : stateHolder.pop();
	}

	public ProbeThreadState(ZendeNoThreadManager manager)
	{
		threadManager = manager;
	}

	public HttpRequest createRequest(Http1Accessor accessor, Object ctx, Object request, String path)
	{
		genericRequest.init(accessor, ctx, request, path);
		return genericRequest;
	}

	public HttpRequest createRequest(Http2Accessor accessor, Object request, String path)
	{
		http2Request.init(accessor, request, path);
		return http2Request;
	}
}
