/*
 * Tracks HTTP/1 and HTTP/2 requests handled through Netty by hooking the decoder, encoder,
 * frame-listener and executor methods listed in getInterceptionMethods. When a request is decoded,
 * startRequestTracking resolves a name for it, enters timed interception methods and builds a
 * timing array or an AsyncHttpPayload. That state is stored on the channel attribute (HTTP/1) or
 * on the stream property (HTTP/2), so later reads and writes on the connection can restore it, and
 * Runnables handed to an EventExecutor are wrapped with it. Each entry hook pushes the state it
 * set onto the per-thread ProbeThreadState stack in a finally block, and the matching exit hook
 * pops it and leaves the entered methods in reverse order. The response status is mapped to a
 * category when headers are written, and the payload is recorded as an event once the last content
 * or end of stream is seen.
 */
package com.zendeno.agent.probe.delegate;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.callee.NettyRunnableTracking;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.instrument.PayloadAccessor;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.probe.servlet.SplitResolution;
import com.zendeno.agent.probe.structures.RemoteCallSite;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.ProbeFeature;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class NettyHttpProbe extends AbstractProbe
{
	/**
	 * Internal, slash-separated class name whose onHeadersRead and onDataRead methods are
	 * intercepted below.
	 */
	public static final String HTTP2_LISTENER_CLASS = "com/jprofiler/agent/callee/NettyHttp2FrameListener";
	public static final String HTTP2_LISTENER_CLIENT_CLASS = "com/jprofiler/agent/callee/NettyHttp2FrameListenerClient";

	private static final String FIRE_CHANNEL_READ = "fireChannelRead";

	/**
	 * Passed to accessor.getHeader when startRequestTracking reads the tracing header.
	 */
	private final Object[] args;

	/**
	 * Request state kept while recording: the entered-method timings, a status category for the
	 * event, and a finished flag that onHttp1Write uses so the payload is recorded once.
	 */
	static class AsyncHttpPayload extends BasePayloadInfo
	{
		/**
		 * Holds the constructor's queryString argument, not its path. finishPayload records it as
		 * the event value, and startRequestTracking passes the full path here only when
		 * ServletProbe.includeQuery is set.
		 */
		final String path;
		public int statusCategory = 0;
		public boolean finished = false;
		/**
		 * Pairs of (method id, async time) in consecutive slots, as filled by
		 * startRequestTracking. restoreState and exitInterceptionMethods walk the array two slots
		 * at a time.
		 */
		final long[] timings;

		public AsyncHttpPayload(ProbeContext context, String path, String queryString, long[] timings)
		{
			super(context, path);
			this.path = queryString;
			this.timings = timings;
		}

		public int getType()
		{
			return -4;
		}

		/**
		 * 404 maps to 3, any other status of 400 or more maps to 1, and everything below 400 maps
		 * to 0. For example, 500 gives 1 and 200 gives 0.
		 */
		public void setStatusCategory(int status)
		{
			if (status == 404)
			{
				statusCategory = 3;
			} else if (status >= 400)
			{
				statusCategory = 1;
			} else
			{
				statusCategory = 0;
			}
		}
	}

	/**
	 * One ProbeThreadState per thread, created on first use and bound to the global thread
	 * manager.
	 */
	private final ThreadLocal<ProbeThreadState> threadState = new ThreadLocal<ProbeThreadState>()
	{
		protected ProbeThreadState createState()
		{
			return new ProbeThreadState(ZendeNoThreadManager.getZendeNoThreadManager());
		}

		@Override
		protected ProbeThreadState initialValue()
		{
			return createState();
		}
	};

	public NettyHttpProbe(Object[] args)
	{
		super(true);
		this.args = args;
	}

	public InterceptionDefinition[] getInterceptionMethods()
	{
		// The CodecOutputList variant of fireChannelRead is reused below as overriddenBy for the
		// java.util.List variant of the same method.
		InterceptionDefinition decodeHttp1 = new InterceptionDefinition("io.netty.handler.codec.ByteToMessageDecoder", "fireChannelRead", "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/handler/codec/CodecOutputList;I)V",
				16384).handler("fireChannelRead").arguments(new int[]{0, 1, 2}).feature(ProbeFeature.NETTY_HTTP1);

		return new InterceptionDefinition[]{
				decodeHttp1,
				new InterceptionDefinition("io.netty.handler.codec.ByteToMessageDecoder", "fireChannelRead", "(Lio/netty/channel/ChannelHandlerContext;Ljava/util/List;I)V", 16384).handler("fireChannelRead").arguments(new int[]{0, 1, 2}).feature(ProbeFeature.NETTY_HTTP1).overriddenBy(decodeHttp1),
				new InterceptionDefinition("io.netty.handler.codec.ByteToMessageDecoder", "channelReadComplete", "(Lio/netty/channel/ChannelHandlerContext;)V",
						16384)
						.handler("channelReadComplete").arguments(new int[]{0}).feature(ProbeFeature.NETTY_HTTP1).excludeWithin(new InterceptionMethod[]{new InterceptionMethod(FIRE_CHANNEL_READ, "")}),
				new InterceptionDefinition("io.netty.handler.codec.MessageToMessageEncoder", "write", "(Lio/netty/channel/ChannelHandlerContext;Ljava/lang/Object;Lio/netty/channel/ChannelPromise;)V",
						6144).handler("encoderWrite").arguments(new int[]{0, 1}).feature(ProbeFeature.NETTY_HTTP1),
				new InterceptionDefinition("io.netty.util.concurrent.EventExecutor", "execute", "(Ljava/lang/Runnable;)V", 14352).handler("execute").arguments(new int[]{0}).replaceArgument(0),

				new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder", "decodeFrame", "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/buffer/ByteBuf;Ljava/util/List;)V",
						6144).handler("http2DecodeFrame").arguments(new int[]{0}).instanceFields(new String[]{
						"listener"
				}).feature(ProbeFeature.NETTY_HTTP2),

				new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionDecoder", "frameListener", "()Lio/netty/handler/codec/http2/Http2FrameListener;",
						268440576).handler("http2FrameListener"),


				new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder", "writeHeaders", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;IZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;",
						6144).handler("http2WriteHeaders").arguments(new int[]{0, 1, 2, 4}).feature(ProbeFeature.NETTY_HTTP2),
				new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder", "writeHeaders", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;ISZIZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;",
						6144).handler("http2WriteHeaders").arguments(new int[]{0, 1, 2, 7}).feature(ProbeFeature.NETTY_HTTP2),
				new InterceptionDefinition("io.netty.handler.codec.http2.DefaultHttp2ConnectionEncoder", "writeData", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/buffer/ByteBuf;IZLio/netty/channel/ChannelPromise;)Lio/netty/channel/ChannelFuture;",
						6144).handler("http2WriteData").arguments(new int[]{0, 1, 4}).feature(ProbeFeature.NETTY_HTTP2),

				new InterceptionDefinition(HTTP2_LISTENER_CLASS, "onHeadersRead", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;ISZIZ)V", 16384).handler("http2OnHeadersRead").arguments(new int[]{1, 2, 7}).feature(ProbeFeature.NETTY_HTTP2),
				new InterceptionDefinition(HTTP2_LISTENER_CLASS, "onHeadersRead", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/handler/codec/http2/Http2Headers;IZ)V", 16384).handler("http2OnHeadersRead").arguments(new int[]{1, 2, 4}).feature(ProbeFeature.NETTY_HTTP2),
				new InterceptionDefinition(HTTP2_LISTENER_CLASS, "onDataRead", "(Lio/netty/channel/ChannelHandlerContext;ILio/netty/buffer/ByteBuf;IZ)I", 16640).handler("http2OnDataRead").arguments(new int[]{1}).feature(ProbeFeature.NETTY_HTTP2)
		};
	}

	/**
	 * Starts tracking when HTTP/2 request headers arrive, but only if remote tracking, servlet
	 * timing or recording is on and no state is active on this thread. The stream is looked up
	 * when recording or when the headers don't end the stream, and the new state becomes that
	 * stream's property so later frames can find it. The finally block pushes tmpAsyncState even
	 * when it is null, keeping the pop in exitHttp2Request balanced.
	 */
	public void onHttp2Request(Class callingClass, Http2Accessor accessor, Object listenerObject, int streamId, Object request, boolean finished)
	{
		PayloadAccessor listener = (PayloadAccessor) listenerObject;
		ProbeThreadState probeThreadState = threadState.get();
		Object tmpAsyncState = null;
		try
		{
			boolean isClient = isRemoteTracking();
			boolean embedded = recording;
			boolean time = ServletProbe.active;
			if (!isClient && (!time && !embedded))
			{
				return;
			}
			if (probeThreadState.asyncState == null)
			{
				CharSequence requestUri = accessor.getPath(request);
				if (requestUri != null)
				{
					String requestUriString = String.valueOf(requestUri);
					Object streamProperty = null;
					if (embedded || !finished)
					{
						streamProperty = accessor.getStream(listener, streamId);
					}
					tmpAsyncState = startRequestTracking(accessor, requestUriString, request, probeThreadState, isClient, embedded, time);
					if (tmpAsyncState != null && streamProperty != null)
					{
						accessor.setProperty(listener, streamProperty, tmpAsyncState);
					}
				}
			}
		} finally
		{
			probeThreadState.setState(tmpAsyncState);
		}
	}

	public void exitHttp2Request(Class c, Http2Accessor accessor)
	{
		exitInterceptionMethods();
	}

	/**
	 * A delegate that is already a PayloadAccessor is registered as the context's wrapper only
	 * while recording, when its second data slot is null and its first is set. Any other non-null
	 * delegate is wrapped through the accessor.
	 */
	public void wrapListener(Class c, Http2Accessor accessor, Object instance, Object context, Object delegateListener)
	{
		if (delegateListener != null)
		{
			if (delegateListener instanceof PayloadAccessor)
			{
				if (recording)
				{
					PayloadAccessor listenerWrapper = (PayloadAccessor) delegateListener;
					if (listenerWrapper.__ejt_getData2() == null && listenerWrapper.__ejt_getData() != null)
					{
						accessor.setWrapperAttribute(context, listenerWrapper);
					}
				}
			} else
			{
				// wrap original delegate
				accessor.wrapFrameListener(context, instance, delegateListener, recording);
			}
		}
	}

	/**
	 * Returns the delegate inside a PayloadAccessor wrapper, or the object unchanged.
	 */
	public Object unwrapDelegate(Object object, Class clazz, Class c2)
	{
		if (object instanceof PayloadAccessor)
		{
			return ((PayloadAccessor) object).__ejt_getDelegate();
		}
		return object;
	}

	/**
	 * Wraps the Runnable in a NettyRunnableTracking that holds this thread's current state. With
	 * no state, a null Runnable or an already-wrapped one, the Runnable is returned unchanged, so
	 * a resubmitted task is not wrapped twice.
	 */
	public Object wrapRunnable(Class c, Object payloadObject, Runnable runnable, Class threadManagerClass)
	{
		Object probeState = threadState.get().asyncState;
		if (probeState != null && runnable != null)
		{
			if (!(runnable instanceof NettyRunnableTracking))
			{
				runnable = new NettyRunnableTracking(runnable, this, probeState);
			}
		}
		return runnable;
	}

	/**
	 * Cuts at the first '?', so "/a/b?x=1" gives "/a/b" and a path without '?' is returned
	 * unchanged.
	 */
	private static String stripQuery(String requestUri)
	{
		int queryIndex = requestUri.indexOf('?');
		if (queryIndex == -1)
		{
			return requestUri;
		}
		return requestUri.substring(0, queryIndex);
	}

	/**
	 * Enters a timed method named "HTTP: " plus the name, storing the id at offset and the
	 * returned async time at offset+1. A null name leaves both slots zero, and the restore and
	 * exit walks skip zero times.
	 */
	private void enterHttp1Method(String method, int argIndex, ProbeThreadState probeThreadState, long[] timings, int offset)
	{
		if (method != null)
		{
			timings[offset + 1] = probeThreadState.threadManager.enterInterceptionMethod("HTTP: " + method, argIndex, true);
			timings[offset] = argIndex;
		}
	}

	/**
	 * Before a frame is handled, restores the state stored as the stream's property and re-enters
	 * its timed methods. The finally push, which may be null, pairs with the pop in
	 * exitHttp2Frame.
	 */
	public void enterHttp2Frame(Class c, Http2Accessor accessor, Object listenerObject, int streamId)
	{
		ProbeThreadState probeThreadState = threadState.get();
		Object tmpAsyncState = null;
		try
		{
			boolean isClient = isRemoteTracking();
			boolean embedded = recording;
			boolean time = ServletProbe.active;
			if (!isClient && (!time && !embedded))
			{
				return;
			}
			if (probeThreadState.asyncState == null)
			{
				PayloadAccessor listener = (PayloadAccessor) listenerObject;
				Object streamProperty = accessor.getStream(listener, streamId);
				if (streamProperty != null)
				{
					tmpAsyncState = accessor.getProperty(listener, streamProperty);
					restoreState(probeThreadState, tmpAsyncState);
				}
			}
		} finally
		{
			probeThreadState.setState(tmpAsyncState);
		}
	}

	public void exitHttp2Frame(Class clazz, Http2Accessor accessor)
	{
		exitInterceptionMethods();
	}

	/**
	 * Acts only on an end-of-stream data frame while recording, finishing the payload stored on
	 * the stream's property.
	 */
	public void onHttp2Data(Class callingClass, Http2Accessor accessor, Object listenerObject, Object buf, int streamId, boolean endOfStream)
	{
		if (!endOfStream)
		{
			return;
		}
		if (!recording)
		{
			return;
		}
		// Stream 1 starts with the fallback on, and finding an AsyncHttpPayload on the stream
		// turns it off. The fallback reads the HTTP/1 channel attribute instead.
		boolean tmpLegacyHandling = streamId == 1;
		PayloadAccessor listener = accessor.getWrapperFromContext(buf);
		if (listener != null)
		{
			Object streamProperty = accessor.getStream(listener, streamId);
			if (streamProperty != null)
			{
				Object tmpRequestInfo = accessor.getProperty(listener, streamProperty);
				if (tmpRequestInfo instanceof AsyncHttpPayload)
				{
					tmpLegacyHandling = false;
					finishPayload((AsyncHttpPayload) tmpRequestInfo);
				}
			}
		}
		// no stream property found, fall back to the context attribute
		if (tmpLegacyHandling)
		{
			AsyncHttpPayload payloadInfo = getHttp1Payload(accessor, buf);
			if (payloadInfo != null)
			{
				finishPayload(payloadInfo);
			}
		}
	}

	/**
	 * While recording, applies the response status from written HTTP/2 headers to the stream's
	 * payload and finishes it when the headers end the stream. Stream 1 uses the same HTTP/1
	 * fallback as onHttp2Data.
	 */
	public void onHttp2Headers(Class callingClass, Http2Accessor accessor, Object listenerObject, Object frameListener, int streamId, Object headers, boolean endStream)
	{
		if (!recording)
		{
			return;
		}
		boolean tmpLegacyHandling = streamId == 1;
		PayloadAccessor listener = accessor.getWrapperFromContext(frameListener);
		if (listener != null)
		{
			Object streamProperty = accessor.getStream(listener, streamId);
			if (streamProperty != null)
			{
				Object tmpRequestInfo = accessor.getProperty(listener, streamProperty);
				if (tmpRequestInfo instanceof AsyncHttpPayload)
				{
					tmpLegacyHandling = false;
					applyResponseStatus(accessor, headers, endStream, (AsyncHttpPayload) tmpRequestInfo);
				}
			}
		}
		// no stream property found, fall back to the context attribute
		if (tmpLegacyHandling)
		{
			AsyncHttpPayload payloadInfo = getHttp1Payload(accessor, frameListener);
			if (payloadInfo != null)
			{
				applyResponseStatus(accessor, headers, endStream, payloadInfo);
			}
		}
	}

	/**
	 * A status that does not parse as an integer is ignored, but the payload still finishes on end
	 * of stream.
	 */
	private void applyResponseStatus(Http2Accessor accessor, Object headers, boolean endOfStream, AsyncHttpPayload payload)
	{
		CharSequence status = accessor.getStatus(headers);
		if (status != null)
		{
			try
			{
				payload.setStatusCategory(Integer.parseInt(String.valueOf(status)));
			} catch (NumberFormatException ignored)
			{
			}
		}
		if (endOfStream)
		{
			finishPayload(payload);
		}
	}

	/**
	 * For a non-empty decoded batch, the first element the accessor accepts as a request starts
	 * tracking, and its state is stored in the channel attribute. A batch with no request restores
	 * the attribute's existing state instead. A null attribute or an already active state does
	 * nothing except the balancing push.
	 */
	public void onHttp1Decode(Class callingClass, Http1Accessor accessor, Object listenerObject, Object ctx, List decoded, int size)
	{
		ProbeThreadState probeThreadState = threadState.get();
		Object tmpAsyncState = null;
		try
		{
			if (size == 0)
			{
				return;
			}
			boolean isClient = isRemoteTracking();
			boolean embedded = recording;
			boolean timed = ServletProbe.active;
			if (!isClient && (!timed && !embedded))
			{
				return;
			}
			if (probeThreadState.asyncState == null)
			{
				AtomicReference attribute = accessor.getAttributeHttp1(ctx);
				if (attribute != null)
				{
					Object msg = null;
					// Only the first request in a batch is tracked; any later request in the same
					// batch is ignored.
					for (int i = 0; i < size; i++)
					{
						Object el = decoded.get(i);
						if (accessor.isRequest(el))
						{
							msg = el;
							break;
						}
					}
					if (msg != null)
					{
						String path = accessor.getPath(msg);
						if (path != null)
						{
							tmpAsyncState = startRequestTracking(accessor, path, msg, probeThreadState, isClient, embedded, timed);
							if (tmpAsyncState != null)
							{
								attribute.set(tmpAsyncState);
							}
						}
					} else
					{
						// response handling
						tmpAsyncState = takeAttribute(probeThreadState, attribute);
					}
				}
			}
		} finally
		{
			probeThreadState.setState(tmpAsyncState);
		}
	}

	/**
	 * Takes whatever the attribute holds, null included, re-enters its timed methods and makes it
	 * the thread's active state.
	 */
	private Object takeAttribute(ProbeThreadState probeThreadState, AtomicReference attribute)
	{
		Object tmpAsyncState;
		tmpAsyncState = attribute.get();
		restoreState(probeThreadState, tmpAsyncState);
		return tmpAsyncState;
	}

	/**
	 * Reloads the resolver scripts when the global names or mode changed, then reads the tracing
	 * header when timing or remote tracking is on, and enters the timed methods. It returns a
	 * payload when recording produced a name, or the bare timings array otherwise. The result also
	 * becomes the thread's asyncState, and any Throwable leaves it null.
	 */
	private Object startRequestTracking(HttpAccessor accessor, String path, Object request, ProbeThreadState probeThreadState, boolean remoteTracking, boolean embedded, boolean time)
	{
		Object tmpAsyncState = null;
		try
		{
			String requestURI = null;
			// Scripts are cached per thread and compared by reference with ServletProbe's current
			// names and mode, so they reload only after those fields are replaced.
			if (request != null && (ServletProbe.scriptNames != probeThreadState.resolverNames || ServletProbe.scriptMode != probeThreadState.scriptMode))
			{
				probeThreadState.resolverNames = ServletProbe.scriptNames;
				probeThreadState.scriptMode = ServletProbe.scriptMode;
				probeThreadState.resolvers = ServletProbe.loadScripts(probeThreadState.resolverNames, accessor.getClass().getClassLoader());
			}
			Object headersObject = null;
			RemoteCallSite headerInfo = null;
			String javaScriptInfo = null;
			if (time || remoteTracking)
			{
				headersObject = accessor.getHeaderObject(request);
				String tracingHeader = accessor.getHeader(headersObject, args);
				if (tracingHeader != null)
				{
					// JavaScript tracing header
					if (tracingHeader.startsWith("J1:"))
					{
						javaScriptInfo = tracingHeader;
					} else
					{
						headerInfo = RemoteCallSite.parse(tracingHeader);
					}
				}
			}
			boolean restoreJavaScript = javaScriptInfo != null && time;
			boolean restoreHeader = headerInfo != null && remoteTracking;
			// Counts the timing pairs to allocate: one each for the JavaScript and header
			// restores, plus one per resolver or one for the path. For example, a header plus two
			// resolvers while timing gives 3 pairs and a 6-slot array.
			int restored = 0;
			int offset = 0;
			if (restoreJavaScript)
			{
				restored++;
			}
			if (restoreHeader)
			{
				restored++;
			}
			long[] scriptTimings = null;
			if (time || embedded)
			{
				RequestResolverScript[] resolvers = probeThreadState.resolvers;
				// With no cached resolvers, or in any mode other than SCRIPT_GENERIC, the name is
				// the path up to '?'.
				if (resolvers == null || ServletProbe.scriptMode != SplitResolution.SCRIPT_GENERIC)
				{
					requestURI = stripQuery(path);
					if (time)
					{
						restored++;
						scriptTimings = new long[restored * 2];
						int scriptId = 19;
						enterHttp1Method(requestURI, scriptId, probeThreadState, scriptTimings, offset);
						offset += 2;
					}
				} else
				{
					// fallback stays true only when every resolver threw. A resolver that returns
					// null still clears it.
					boolean fallback = true;
					StringBuilder combined = null;
					if (time)
					{
						restored += resolvers.length;
						scriptTimings = new long[restored * 2];
					}
					for (int i = 0; i < resolvers.length; i++)
					{
						try
						{
							String result = resolvers[i].getName(DefaultScriptContext.getInstance(), accessor.getRequestObject(probeThreadState, request, headersObject, path));
							fallback = false;
							if (result != null)
							{
								if (time)
								{
									int scriptId = 150 + i;
									enterHttp1Method(result, scriptId, probeThreadState, scriptTimings, offset);
									offset += 2;
								}
								// With several resolvers, the non-null names are joined with tabs,
								// so "a" and "b" give "a\tb". A single resolver's name is used as
								// is.
								if (resolvers.length > 1)
								{
									if (combined == null)
									{
										combined = new StringBuilder(result);
									} else
									{
										combined.append('\t').append(result);
									}
								} else
								{
									requestURI = result;
								}
							}
						} catch (Throwable tt)
						{
							if (ServletProbe.DEBUG_SPLITTING)
							{
								tt.printStackTrace();
							}
						}
					}
					// An empty resolver array leaves requestURI null, so no payload is built
					// below.
					if (combined != null)
					{
						requestURI = combined.toString();
					} else if (fallback && resolvers.length > 0)
					{
						requestURI = stripQuery(path);
						if (time)
						{
							Arrays.fill(scriptTimings, 0L);
							int scriptId = 19;
							enterHttp1Method(requestURI, scriptId, probeThreadState, scriptTimings, 0);
							offset = 2;
						}
					}
				}
			}
			// The JavaScript restore is stored as id 0 with the JavaScript method id in the time
			// slot.
			if (restoreJavaScript)
			{
				long javaScriptMethodId = ProbeHandler.getJavaScriptMethodId(javaScriptInfo);
				probeThreadState.threadManager.enterSpecialMethod(javaScriptMethodId, 0, true, true);
				if (scriptTimings == null)
				{
					scriptTimings = new long[restored * 2];
				}
				scriptTimings[offset] = 0;
				scriptTimings[offset + 1] = javaScriptMethodId;
				offset += 2;
			}
			// The header pair is written last, so offset is not advanced after it.
			if (restoreHeader)
			{
				int methodId = 4;
				long asyncTime = probeThreadState.threadManager.enterInterceptionMethod(headerInfo, methodId, true);
				if (scriptTimings == null)
				{
					scriptTimings = new long[restored * 2];
				}
				scriptTimings[offset] = methodId;
				scriptTimings[offset + 1] = asyncTime;
			}
			// A payload is built only when recording and a name was resolved. Otherwise the bare
			// timings, possibly null, become the state.
			if (embedded && requestURI != null)
			{
				String pathInfo = ServletProbe.includeQuery ? path : null;
				AsyncHttpPayload payload = new AsyncHttpPayload(contextImpl, requestURI, pathInfo, scriptTimings);
				probeThreadState.threadManager.fillAsyncNoStack(payload);
				tmpAsyncState = payload;
			} else
			{
				tmpAsyncState = scriptTimings;
			}
		} catch (Throwable ignored)
		{
		}
		return probeThreadState.asyncState = tmpAsyncState;
	}

	/**
	 * Before a read, restores the channel attribute's state when none is active. The finally push,
	 * null included, pairs with an exit hook.
	 */
	public void onHttp1ChannelRead(Class callingClass, Http1Accessor accessor, Object listenerObject, Object ctx)
	{
		ProbeThreadState probeThreadState = threadState.get();
		Object tmpAsyncState = null;
		try
		{
			if (probeThreadState.asyncState != null)
			{
				return;
			}

			AtomicReference attribute = accessor.getAttributeHttp1(ctx);
			if (attribute != null)
			{
				// response handling
				tmpAsyncState = takeAttribute(probeThreadState, attribute);
			}
		} finally
		{
			probeThreadState.setState(tmpAsyncState);
		}
	}

	/**
	 * While recording, a response message sets the status category on the channel's payload. A 101
	 * status skips finishing even when the same message is also the last content. The last content
	 * finishes the payload once, guarded by the finished flag.
	 */
	public void onHttp1Write(Class callingClass, Http1Accessor accessor, Object listenerObject, Object ctx, Object message)
	{
		if (message == null || ctx == null)
		{
			return;
		}
		if (recording)
		{
			AsyncHttpPayload payload = null;
			boolean upgrade = false;
			boolean responseHandled = false;
			if (accessor.isHttpResponse(message))
			{
				responseHandled = true;
				payload = getHttp1Payload(accessor, ctx);
				if (payload != null)
				{
					int state = accessor.getStatusCode(message);
					payload.setStatusCategory(state);
					if (state == 101)
					{
						upgrade = true;
					}
				}
			}
			if (!upgrade && accessor.isLastHttpContent(message))
			{
				if (!responseHandled)
				{
					payload = getHttp1Payload(accessor, ctx);
				}
				if (payload != null)
				{
					if (!payload.finished)
					{
						payload.finished = true;
						finishPayload(payload);
					}
				}
			}
		}
	}

	/**
	 * Returns the attribute's value only when it is a payload; a bare timings array, or no
	 * attribute, gives null.
	 */
	private static AsyncHttpPayload getHttp1Payload(HttpAccessor accessor, Object ctx)
	{
		AtomicReference attribute = accessor.getAttributeHttp1(ctx);
		if (attribute != null)
		{
			Object attr = attribute.get();
			if (attr instanceof AsyncHttpPayload)
			{
				return (AsyncHttpPayload) attr;
			}
		}
		return null;
	}

	/**
	 * Computes the async time and records an info event carrying the status category. When event
	 * recording is on, it adds the stored query value, then attaches the event and hands the
	 * payload to the context.
	 */
	private void finishPayload(AsyncHttpPayload payload)
	{
		ZendeNoThreadManager.calculateAsyncTime(payload);

		PayloadProbeEvent event = contextImpl.recordInfoEvent((ProbeThreadManager) null, payload, payload.statusCategory, (Object) null);

		if (eventRecording)
		{
			String path = payload.path;
			if (path != null)
			{
				event.recordValue(contextImpl, path);
			}
		}
		contextImpl.attach((ProbeThreadManager) null, event);
		contextImpl.addPayload(payload);
	}

	public void onHttp1ReadComplete(Class callingClass, Http1Accessor accessor)
	{
		exitInterceptionMethods();
	}

	public void exitHttp1Read(Class callingClass, Http1Accessor accessor)
	{
		exitInterceptionMethods();
	}

	/**
	 * Re-enters each recorded method in array order, skipping pairs whose time is zero, then makes
	 * requestInfo the active state. A value of any other type only sets the state.
	 */
	private void restoreState(ProbeThreadState probeThreadState, Object requestInfo)
	{
		long[] timings = null;
		if (requestInfo instanceof long[])
		{
			timings = (long[]) requestInfo;
		} else if (requestInfo instanceof AsyncHttpPayload)
		{
			timings = ((AsyncHttpPayload) requestInfo).timings;
		}
		if (timings != null)
		{
			for (int i = 0, length = timings.length; i < length; i += 2)
			{
				int methodId = (int) timings[i];
				long asyncTime = timings[i + 1];
				if (asyncTime != 0)
				{
					probeThreadState.threadManager.enterSpecialMethod(asyncTime, methodId, false, false);
				}
			}
		}
		probeThreadState.asyncState = requestInfo;
	}

	/**
	 * Pops the state pushed by the matching entry hook and clears asyncState only when that popped
	 * state is non-null. A hook that pushed null therefore leaves an outer active state in place.
	 * It then exits the entered methods from the last pair back, so [a,t1,b,t2] exits t2 before
	 * t1.
	 */
	private void exitInterceptionMethods()
	{
		ProbeThreadState probeThreadState = threadState.get();
		long[] timings = null;
		Object asyncState = probeThreadState.getState();
		if (asyncState instanceof long[])
		{
			timings = (long[]) asyncState;
		} else if (asyncState instanceof AsyncHttpPayload)
		{
			timings = ((AsyncHttpPayload) asyncState).timings;
		}
		if (asyncState != null)
		{
			probeThreadState.asyncState = null;
		}
		if (timings != null)
		{
			for (int i = timings.length - 2; i >= 0; i -= 2)
			{
				long asyncTime = timings[i + 1];
				if (asyncTime != 0)
				{
					probeThreadState.threadManager.exitInterceptionMethod(asyncTime, null);
				}
			}
		}
	}

	/**
	 * Adopts a carried state only when none is active on this thread. Otherwise it pushes null, so
	 * the matching exit leaves the current state alone.
	 */
	public void setAsyncState(Object fillAsyncObject)
	{
		ProbeThreadState probeThreadState = threadState.get();
		if (probeThreadState.asyncState == null)
		{
			restoreState(probeThreadState, fillAsyncObject);
		} else
		{
			fillAsyncObject = null; // mark as not in recovered state
		}
		probeThreadState.setState(fillAsyncObject);
	}

	public void exitAll()
	{
		exitInterceptionMethods();
	}

}
