/*
 * Tracks Netty HTTP requests across decoder callbacks and executor hand-offs by storing a request
 * id in a per-channel attribute. When a channel read carries a decoded HttpRequest in its output
 * list, an id is derived from the URI, a request span is opened on the calling thread through the
 * thread manager, and the id is written to the channel attribute. Later reads on the same channel
 * that carry no request reuse the stored id. Every entry pushes one id onto a per-thread stack, 0
 * when it opened nothing, and every completion pops one, so entries and completions must pair.
 * Runnables submitted to an event executor while a request is current are wrapped with that id,
 * and enterRunnable/exitRunnable follow the same push/pop pairing.
 */
package com.zendeno.agent.probe.servlet;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.callee.NettyRunnableTracking;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.mode.ProbeMode;
import com.zendeno.agent.util.SimpleInterceptionMethod;
import com.zendeno.agent.util.collections.LongStack;
import com.zendeno.agent.util.logging.MessageUtil;
import com.zendeno.agent.util.reflect.MethodLookup;
import com.zendeno.agent.util.reflect.ReflectionPlaceholders;
import com.zendeno.agent.probe.structures.InterceptionMethod;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class NettyProbe extends ProbeBase
{
    /**
     * Name passed to AttributeKey.valueOf in resolveAttributeAccessor; the resulting key addresses
     * the attribute that holds a channel's request id.
     */
    public static final String ATTRIBUTE_KEY = "__zendeno_id";
    private final ServletProbe servletProbe;

    public NettyProbe(ServletProbe servletProbe)
    {
        super(true);
        this.servletProbe = servletProbe;
    }

    /**
     * Registers four hooks: both fireChannelRead overloads (CodecOutputList and List) passing
     * parameters 0 and 1, channelReadComplete passing the context, and EventExecutor.execute. Only
     * execute is marked replacingParameter(0); wrapRunnable returns a Runnable that is either the
     * one passed in or a tracking wrapper.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return 	new InterceptionMethod[] {
        		new SimpleInterceptionMethod("io.netty.handler.codec.ByteToMessageDecoder", "fireChannelRead", "(Lio/netty/channel/ChannelHandlerContext;Lio/netty/handler/codec/CodecOutputList;I)V", 16384)
        			.withCallback("fireChannelRead")
        			.withParameters(0, 1),

        		new SimpleInterceptionMethod("io.netty.handler.codec.ByteToMessageDecoder", "fireChannelRead", "(Lio/netty/channel/ChannelHandlerContext;Ljava/util/List;I)V", 16384)
        			.withCallback("fireChannelRead")
        			.withParameters(0, 1),
        		
        		new SimpleInterceptionMethod("io.netty.handler.codec.ByteToMessageDecoder", "channelReadComplete", "(Lio/netty/channel/ChannelHandlerContext;)V", 16384)
        			.withCallback("channelReadComplete")
                    .withParameters(0),
                    
                new SimpleInterceptionMethod("io.netty.util.concurrent.EventExecutor", "execute", "(Ljava/lang/Runnable;)V", 14352)
                    .withCallback("execute")
                    .withParameters(0)
                    .replacingParameter(0)
                
        };
    }

	/**
	 * Per-thread bookkeeping: timeStack holds one entry per open read, decode or runnable, and
	 * currentRequestId is nonzero while this thread has a span open.
	 */
	static class ThreadState {
		public LongStack timeStack = new LongStack();
		public long currentRequestId;
		private final ZendeNoThreadManager threadManager;
		
		public ThreadState(ZendeNoThreadManager threadManager) {
			this.threadManager = threadManager;
		}
		
		void pushId(long id) {
			timeStack.push(id);
		}
		
		/**
		 * Fallback 0 is what clearRequestContext treats as nothing to exit.
		 */
		long popId() {
			return timeStack.pop(0L);
		}
	}
	
	/**
	 * Each thread gets its own ThreadState, bound to the agent thread manager, on its first get().
	 */
	private final ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>() {
		protected ThreadState createState() {
			ThreadState result = new ThreadState(ZendeNoThreadManager.getZendeNoThreadManager());
			return result;
		}
		@Override
		protected ThreadState initialValue() {
			return createState();
		}
	};
	
	/**
	 * Reflective accessors for Netty types, resolved through the intercepted class's loader. The
	 * no-argument constructor fills placeholders and is used only for the UNINITIALIZED and
	 * UNAVAILABLE sentinels, which callers compare by identity.
	 */
	static class ThreadAttribute {
		public ThreadAttribute() {
			this(ReflectionPlaceholders.PLACEHOLDER_CLASS, null, ReflectionPlaceholders.PLACEHOLDER_METHOD, ReflectionPlaceholders.PLACEHOLDER_METHOD,
					ReflectionPlaceholders.PLACEHOLDER_METHOD, ReflectionPlaceholders.PLACEHOLDER_METHOD);
		}
		public ThreadAttribute(Class requestClass, Object attributeKey, Method uriMethod, Method attrMethod, Method getMethod, Method setMethod) {
			this.requestClass = requestClass;
			this.attributeKey = attributeKey;
			this.uriMethod = uriMethod;
			this.attrMethod = attrMethod;
			this.getMethod = getMethod;
			this.setMethod = setMethod;
		}
		final Class requestClass;
		final Object attributeKey;
		final Method uriMethod;
		final Method attrMethod;
		final Method getMethod;
		final Method setMethod;
		
		/**
		 * Returns the Attribute object for attributeKey, not its value; any reflective failure
		 * yields null. Callers treat the result as an AtomicReference<Long>.
		 */
		Object getAttribute(Object attributeMap) {
			try {
				return attrMethod.invoke(attributeMap, attributeKey);
			} catch (Throwable e) {
				return null;
			}
		}
		public String getUri(Object request) {
			try {
				return (String) uriMethod.invoke(request);
			} catch (Throwable e) {
				return null;
			}
		}
	}
	private static final ThreadAttribute UNINITIALIZED = new ThreadAttribute();
	private static final ThreadAttribute UNAVAILABLE = new ThreadAttribute();
	/**
	 * Resolved once by resolveAttributeAccessor; afterwards it holds either the working accessors
	 * or UNAVAILABLE, and is never reset to UNINITIALIZED.
	 */
	private volatile ThreadAttribute attributeCache = UNINITIALIZED;
	
	private boolean suppressed = false;

	/**
	 * Wraps only when this thread has a current request, the runnable is non-null and it is not
	 * already a tracking wrapper, so a resubmitted wrapper is not wrapped twice. Example: with
	 * current id 42, execute(r) receives NettyRunnableTracking(r, this, 42); with id 0 it receives
	 * r unchanged.
	 */
	public Object wrapRunnable(Class target, Object handlerContext, Runnable runnable, Class signature)
	{
		ThreadState state = threadState.get();
		MessageUtil.debugOut("execute");
		long currentId = state.currentRequestId;
		if (currentId != 0 && runnable != null && !(runnable instanceof NettyRunnableTracking))
		{
			runnable = new NettyRunnableTracking(runnable, this, currentId);
			MessageUtil.debugOut("execute replace");
		}
		return runnable;
	}
	
	public void onChannelRead(Class target, Object handlerContext, Object message, List out)
	{
		ThreadState state = threadState.get();
		long id = 0;

		try {
			// A thread already inside a request opens no second span, but the finally still pushes
			// 0, so the matching channelReadComplete pops that 0 and leaves the outer span open.
			if (state.currentRequestId != 0)
				return;
			
			
			if (suppressed)
				return;
			ThreadAttribute attr = resolveAttributeAccessor(target);
			if (attr == UNAVAILABLE)
			{
				return;
			}
			AtomicReference<Long> attribute = (AtomicReference<Long>) attr.getAttribute(message);
			MessageUtil.debugOut("attribute: " + attribute + ", " + attribute.getClass());
			Object request = null;
			// Takes the first element of the decoder output that is an HttpRequest; any later ones
			// are ignored.
			for (int i = 0; i < out.size(); i++)
			{
				Object otmp = out.get(i);
				if (attr.requestClass.isInstance(otmp))
				{
					request = otmp;
					break;
				}
			}
			if (request != null)
			{
				String uri = attr.getUri(request);
				if (uri != null)
				{
					// The URI becomes the method name, e.g. "/a" gives "HTTP: /a". The span is
					// entered as a request start and the id is stored on the channel, so later
					// reads of the same request can find it.
					id = ProbeHandler.getInterceptionMethodId("HTTP: " + uri, 1);
					id = enterRequestSpan(state, id, true);
					attribute.set(id);
				}
			}
			else
			{
				// No request was decoded in this read, so this is a continuation; it re-enters the
				// id stored by an earlier read, if any, with request=false.
				Long otherId = attribute.get();
				if (otherId != null)
					id = enterRequestSpan(state, otherId, false);
			}
		} finally {
			state.pushId(id);
		}
	}

	public void onChannelReadComplete(Class target)
	{
		clearRequestContext();
	}

	/**
	 * Same entry pattern as onChannelRead without scanning for a request, so it can only continue
	 * an id already stored on the channel.
	 */
	public void onDecode(Class target, Object handlerContext, Object message)
	{
		ThreadState state = threadState.get();
		long id = 0;

		try {
			if (state.currentRequestId != 0)
				return;

			if (suppressed)
				return;

			ThreadAttribute attr = resolveAttributeAccessor(target);
			if (attr == UNAVAILABLE)
			{
				return;
			}
			AtomicReference<Long> attribute = (AtomicReference<Long>) attr.getAttribute(message);
			MessageUtil.debugOut("attribute: " + attribute + ", " + attribute.getClass());
			Long otherId = attribute.get();
			if (otherId != null)
				id = enterRequestSpan(state, otherId, false);
		} finally {
			state.pushId(id);
		}
	}

	public void onRequestDone(Class target)
	{
		clearRequestContext();
	}

	/**
	 * Returns the id so the caller pushes it; that nonzero value is what later lets
	 * clearRequestContext exit the span.
	 */
	private long enterRequestSpan(ThreadState state, long id, boolean request)
	{
		state.threadManager.enterSpecialMethod(id, 1, request, false);
		state.currentRequestId = id;
		return id;
	}

	/**
	 * Pops the value pushed by the matching entry. Example: an outer read pushes 42 and a nested
	 * read pushes 0. The first completion pops 0 and does nothing; the second pops 42, clears the
	 * current id and exits the span.
	 */
	private void clearRequestContext()
	{
		ThreadState state = threadState.get();
		long id = state.popId();
		if (id != 0)
		{
			state.currentRequestId = 0;
			state.threadManager.exitInterceptionMethod(id, null);
		}
	}

	/**
	 * On first use, looks up HttpRequest.uri (falling back to getUri), AttributeKey.valueOf,
	 * AttributeMap.attr and Attribute get/set without initializing the classes. Any failure caches
	 * UNAVAILABLE, so later calls return at once and resolution is never retried.
	 */
	private ThreadAttribute resolveAttributeAccessor(Class target)
	{
		ThreadAttribute result = attributeCache;
		if (result == UNINITIALIZED)
		{
			try
			{
				Class requestClass = Class.forName("io.netty.handler.codec.http.HttpRequest", false, target.getClassLoader());
				Method uriMethod = MethodLookup.find(requestClass, "uri", new Class[0]).method;
				if (uriMethod == null)
				{
					uriMethod = MethodLookup.find(requestClass, "getUri", new Class[0]).method;
					if (uriMethod == null)
					{
						throw new RuntimeException("uri method not found");
					}
				}
				Class keyClass = Class.forName("io.netty.util.AttributeKey", false, target.getClassLoader());
				// AttributeKey.valueOf is static and returns the same key for the same name, so
				// every channel is looked up under one key.
				Object key = MethodLookup.find(keyClass, "valueOf", String.class)
						.invoke(null, ATTRIBUTE_KEY);
				if (key == null)
				{
					throw new RuntimeException("attribute key not found");
				}
				MessageUtil.debugOut("attr key: " + key);
				Class attributeMapClass = Class.forName("io.netty.util.AttributeMap", false, target.getClassLoader());
				Method attrMethod = MethodLookup.find(attributeMapClass, "attr", keyClass).method;
				if (attrMethod == null)
					throw new RuntimeException("attr method not found");
				Class attributeClass = Class.forName("io.netty.util.Attribute", false, target.getClassLoader());
				Method getMethod = MethodLookup.find(attributeClass, "get", new Class[0]).method;
				if (getMethod == null)
					throw new RuntimeException("attribute get method not found");
				Method setMethod = MethodLookup.find(attributeClass, "set", Object.class).method;
				if (setMethod == null)
					throw new RuntimeException("attribute get method not found");
				result = new ThreadAttribute(requestClass, key, uriMethod, attrMethod, getMethod, setMethod);
			}
			catch (Throwable ignored)
			{
				result = UNAVAILABLE;
			}
			attributeCache = result;
		}
		return result;
	}

	@Override
	public void setConfiguration(ProbeSettings probeSettings, ProbeMode mode, boolean global)
	{
		super.setConfiguration(probeSettings, mode, global);
		if (probeSettings instanceof ServletProbeSettings)
		{
			ServletProbeSettings settings = (ServletProbeSettings) probeSettings;
		}
	}

	/**
	 * Opens a span for the carried id only when the thread has none; otherwise it pushes 0 so
	 * exitRunnable leaves the existing span alone. Each call must be followed by exitRunnable.
	 */
	public void enterRunnable(long id) {
		MessageUtil.debugOut("enter runnable " + id);
		ThreadState state = threadState.get();
		if  (state.currentRequestId == 0) {
			id = enterRequestSpan(state, id, false);
		} else {
			id = 0;
		}
		state.pushId(id);
	}
	
	public void exitRunnable() {
		clearRequestContext();
	}
	
}
