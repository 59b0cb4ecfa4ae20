/*
 * Records socket opens, connects and the byte counts of reads and writes as events and payloads,
 * for plain sockets and NIO channels. getInterceptionMethods names the JDK methods to hook and the
 * handler for each, and getMetaData defines the Read and Write event types and the telemetries
 * built on them. Read and write handlers work in pairs on a per-thread state: an enter or return
 * callback creates a payload and stores it in the thread's slot, a count callback then records an
 * event and that payload, and an error callback empties the slot. Every handler does nothing while
 * the context is disabled or on threads whose names start with "_zendeno".
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.event.EventType;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.probe.structures.ProbeMetaData;

import java.net.ServerSocket;
import java.net.SocketAddress;
import java.nio.channels.ServerSocketChannel;

public class SocketProbe extends AbstractProbe {
	public static final String SOCKET_CLASS = "java/net/Socket";
	public static final String SERVER_SOCKET_CLASS = "java/net/ServerSocket";
	public static final String SOCKET_INPUT_STREAM_CLASS = "java/net/SocketInputStream";
	public static final String SOCKET_OUTPUT_STREAM_CLASS = "java/net/SocketOutputStream";
	public static final String SERVER_SOCKET_CHANNEL_CLASS = "sun/nio/ch/ServerSocketChannelImpl";
	public static final String SOCKET_CHANNEL_CLASS = "sun/nio/ch/SocketChannelImpl";

	/**
	 * The directions double as custom event type indexes: 0 is "Read" and 1 is "Write" in the
	 * names given to customTypeNames, and they select the telemetry and sum groups in getMetaData.
	 */
	public static final int READ_DIRECTION = 0;
	public static final int WRITE_DIRECTION = 1;

	/**
	 * Passed as the mode when an open event is recorded for an accepted socket; recordConnect
	 * takes its mode from its caller.
	 */
	public static final int CLIENT_SIDE = 0;
	public static final int SERVER_SIDE = 1;

	/**
	 * One state per thread, created on the first get on that thread, so its internal flag reflects
	 * the name that thread had at that moment.
	 */
	private ThreadLocal<SocketThreadState> threadState = new ThreadLocal() {
		protected SocketThreadState createThreadState() {
			return new SocketThreadState(SocketProbe.this);
		}

		@Override
		protected Object initialValue() {
			return createThreadState();
		}
	};

	@Override
	public ProbeMetaData getMetaData() {
		ProbeMetaData metaData = ProbeMetaData.create("Sockets").payload(true).events(true).telemetry(true).controlObjectView(true);
		metaData.openTypeName("Socket opened").closeTypeName("Socket closed");
		metaData.customTypeNames(new String[]{"Read", "Write"});
		metaData.getEventMetaData().setExtraNames(new String[]{"Socket", "SocketChannel"});
		metaData.getEventMetaData().setMode(EventType.THROUGHPUT);

		// Single-element arrays selecting the event type, WRITE_DIRECTION or READ_DIRECTION, that
		// each telemetry and sum group counts.
		int[] writeGroup = new int[]{WRITE_DIRECTION};
		int[] readGroup = new int[]{READ_DIRECTION};

		metaData.startTelemetryGroup("Invocation Count");
		metaData.addCountTelemetry("Write Operations", writeGroup,
			                              "wo", false);
		metaData.addCountTelemetry("Read Operations", readGroup,
			                              "ro", false);

		metaData.startTelemetryGroup("Throughput");
		metaData.addThroughputTelemetry("Write Throughput", writeGroup,
			                                       "wt", false, true);
		metaData.addThroughputTelemetry("Read Throughput", readGroup,
			                                       "rt", false, true);

		metaData.startTelemetryGroup("Open Sockets");
		metaData.addOpenControlObjectTelemetry("Recorded Open Sockets", "os");
		metaData.addSumGroup("read", readGroup);
		metaData.addSumGroup("write", writeGroup);

		return metaData;
	}

	public InterceptionDefinition[] getInterceptionMethods() {
		// Several hooks share a handler name, such as "getStream", "close" and "readInt", so one
		// callback serves more than one hooked method. The connect hooks pass parameter 0, the
		// SocketAddress, at exit; the socketWrite hook passes no parameters on entry and parameter
		// 2 on exit.
		InterceptionDefinition[] methods = {
			new InterceptionDefinition("java/net/Socket", "getInputStream",
			                              "()Ljava/io/InputStream;", 70656).
				handlerName("getStream"),
			new InterceptionDefinition("java/net/Socket", "getOutputStream",
			                              "()Ljava/io/OutputStream;", 70656).
				handlerName("getStream"),
			new InterceptionDefinition("java/net/Socket", "connect", "(Ljava/net/SocketAddress;I)V",
			                              70912).
				handlerName("connect_0").exitParameters(new int[]{0}),
			new InterceptionDefinition("sun/nio/ch/SocketChannelImpl", "connect", "(Ljava/net/SocketAddress;)Z",
			                              70912).
				handlerName("connect_1").exitParameters(new int[]{0}),
			new InterceptionDefinition("java/net/Socket", "close", "()V", 70656).
				handlerName("close"),
			new InterceptionDefinition("sun/nio/ch/SocketChannelImpl", "implCloseSelectableChannel", "()V",
			                              70656).
				handlerName("close"), 
			new InterceptionDefinition("java/net/ServerSocket", "accept", "()Ljava/net/Socket;", 70656).
				handlerName("socketAccept"), 
			new InterceptionDefinition("sun/nio/ch/ServerSocketChannelImpl", "accept", "()Ljava/nio/channels/SocketChannel;",
			                              70656).
				handlerName("channelAccept"), 
			new InterceptionDefinition("java/net/SocketInputStream", "read", "([BII)I", 65536).
				handlerName("readInt"),
			new InterceptionDefinition("java/net/SocketOutputStream", "socketWrite", "([BII)V", 65536).
				handlerName("socketWrite").entryParameters(new int[0]).exitParameters(new int[]{2}), 
			new InterceptionDefinition("sun/nio/ch/SocketChannelImpl", "write", "(Ljava/nio/ByteBuffer;)I",
			                              65536).
				handlerName("writeInt"),
			new InterceptionDefinition("sun/nio/ch/SocketChannelImpl", "write", "([Ljava/nio/ByteBuffer;II)J",
			                              65536).
				handlerName("writeLong"),
			new InterceptionDefinition("sun/nio/ch/SocketChannelImpl", "read", "(Ljava/nio/ByteBuffer;)I", 65536).
				handlerName("readInt"),
			new InterceptionDefinition("sun/nio/ch/SocketChannelImpl", "read", "([Ljava/nio/ByteBuffer;II)J",
			                              65536).
				handlerName("readLong") };

		return methods;
	}

	public void onReadEnter(Class targetClass, Object targetObject) {
		recordDirectionEvent(targetObject, READ_DIRECTION);
	}

	/**
	 * Expects onReadEnter to have run on the same thread; without a stored payload the count is
	 * dropped.
	 */
	public void onReadCount(long count, Class targetClass, Object targetObject) {
		recordTimedEvent(targetObject, READ_DIRECTION, (int)count);
	}

	/**
	 * Emptying the slot keeps a failed read's payload from being used by a later count callback on
	 * this thread.
	 */
	public void onReadError(Throwable t, Class targetClass, Object targetObject) {
		clearThreadState();
	}

	public void onReadReturn(Class clazz, Object socketImpl) {
		recordDirectionEvent(socketImpl, READ_DIRECTION);
	}

	public void onReadReturnCount(int result, Class clazz, Object socketImpl) {
		recordTimedEvent(socketImpl, READ_DIRECTION, result);
	}

	public void onReadReturnError(Throwable throwable, Class clazz, Object socketImpl) {
		clearThreadState();
	}

	public void onWriteEnter(Class clazz, Object socketImpl) {
		recordDirectionEvent(socketImpl, WRITE_DIRECTION);
	}

	public void onWriteReturnCount(long result, Class clazz, Object socketImpl) {
		recordTimedEvent(socketImpl, WRITE_DIRECTION, (int) result);
	}

	public void onWriteError(Throwable throwable, Class clazz, Object socketImpl) {
		clearThreadState();
	}

	public void onWriteReturn(Class clazz, Object socketImpl) {
		recordDirectionEvent(socketImpl, WRITE_DIRECTION);
	}

	public void onWriteReturnIntCount(int result, Class clazz, Object socketImpl) {
		recordTimedEvent(socketImpl, WRITE_DIRECTION, result);
	}

	public void onWriteReturnError(Throwable throwable, Class clazz, Object socketImpl) {
		clearThreadState();
	}

	public void onWriteDone(Class clazz, Object socketImpl) {
		recordDirectionEvent(socketImpl, WRITE_DIRECTION);
	}

	public void onWriteCount(Class clazz, Object socketImpl, int count) {
		recordTimedEvent(socketImpl, WRITE_DIRECTION, count);
	}

	public void onWriteCountError(Throwable throwable, Class clazz, Object socketImpl, int count) {
		clearThreadState();
	}

	/**
	 * Builds a payload from the socket's state value for this direction and stores it in the
	 * thread's slot, replacing any earlier one; recordTimedEvent uses it next.
	 */
	private void recordDirectionEvent(Object targetObject, int direction) {
		SocketThreadState state = getThreadState();
		if (state != null) {
			Object info = contextImpl.stateValue(state.threadManager, targetObject, direction, true);
			SocketPayload payload = new SocketPayload(info);
			ProbeHandler.fillTimingAndId(contextImpl, payload);
			state.setPayload(payload);
		}
	}

	/**
	 * Uses the payload stored by recordDirectionEvent; after an error, or with no earlier call on
	 * this thread, nothing is recorded.
	 */
	private void recordTimedEvent(Object targetObject, int direction, int count) {
		SocketThreadState state = getThreadState();
		if (state != null) {
			SocketPayload payload = state.payload;
			if (payload != null) {
				PayloadProbeEvent event = contextImpl.recordInfoEvent(state.threadManager, payload, direction, targetObject);
				// Negative counts are recorded as 0; for example a read returning -1 at end of
				// stream gives an event with count 0.
				event.withCount(count >= 0 ? count : 0);
				contextImpl.attach(state.threadManager, event);
				contextImpl.recordPayload(state.threadManager, payload.calculateTime(contextImpl));
			}
		}
	}

	private void clearThreadState() {
		SocketThreadState state = getThreadState();
		if (state != null) {
			state.payload = null;
		}
	}

	/**
	 * Records an open event for an accepted socket, described by the server socket's local
	 * address, or with a null description when that address is null; a null socket records
	 * nothing.
	 */
	public void recordServerSocketOpen(Object socket, Class serverSocketClass, ServerSocket serverSocket) {
		if (socket != null) {
			SocketThreadState state = getThreadState();
			if (state != null) {
				SocketAddress localSocketAddress = serverSocket.getLocalSocketAddress();
				String description = null;
				if (localSocketAddress != null) {
					description = localSocketAddress.toString();
				}
				contextImpl.attach(state.threadManager, contextImpl.recordNamedWithArgs(state.threadManager, description, socket, CLIENT_SIDE, null));
			}
		}
	}

	/**
	 * For channels the description comes from the channel's ServerSocket and stays null when that
	 * socket or its address is null; a null accepted object records nothing.
	 */
	public void recordServerSocketChannelOpen(Object socket, Class serverSocketClass,
	                                                 ServerSocketChannel serverSocket) {
		if (socket != null) {
			SocketThreadState state = getThreadState();
			if (state != null) {
				ServerSocket socket2 = serverSocket.socket();
				String description = null;
				if ((socket2 != null) && (socket2.getLocalSocketAddress() != null)) {
					description = socket2.getLocalSocketAddress().toString();
				}
				contextImpl.attach(state.threadManager, contextImpl.recordNamedWithArgs(state.threadManager, description, socket, SERVER_SIDE, null));
			}
		}
	}

	public void recordControlObjectEvent(Class clazz, Object socket) {
		SocketThreadState state = getThreadState();
		if (state != null) {
			PayloadProbeEvent event = contextImpl.recordValueEvent(state.threadManager, socket);
			if (event.getId() > 0) {
				contextImpl.attach(state.threadManager, event);
			}
		}
	}

	/**
	 * The address text from toString becomes the event description; a null address gives a null
	 * description.
	 */
	public void recordConnect(int mode, Class clazz, Object socket, SocketAddress socketAddress) {
		SocketThreadState state = getThreadState();
		if (state != null) {
			String description = null;
			if (socketAddress != null) {
				description = socketAddress.toString();
			}
			// only sockets that are not tracked yet get an open event
			Object payload = contextImpl.stateValue(state.threadManager, socket, -1, false);
			if (payload == null) {
				contextImpl.attach(state.threadManager, contextImpl.recordNamedWithArgs(state.threadManager, description, socket, mode, null));
			}
		}
	}

	public void recordSocketIdentity(Object socketChannelObject, Class socketChannelObjectClass,
	                                               Object socketObject) {
		SocketThreadState state = getThreadState();
		if (state != null) {
			contextImpl.linkObject(socketChannelObject, socketObject, true, false);
		}
	}

	/**
	 * Returns null when recording is off or on the profiler's own threads (names starting with
	 * "_zendeno"), so the agent's own socket traffic is never recorded.
	 */
	private SocketThreadState getThreadState() {
		if (contextImpl.isEnabled()) {
			// initialValue means get never returns null here, so internal can be read without a
			// null check.
			SocketThreadState state = threadState.get();
			if (!state.internal) {
				return state;
			}
		}
		return null;
	}

	/**
	 * Payload type for socket events; its identity object is the value returned by stateValue for
	 * the socket.
	 */
	protected static class SocketPayload extends BasePayloadInfo {
		private SocketPayload(Object identityObject) {
			super(identityObject);
		}

		@Override
		public int getType() {
			return -11;
		}
	}

	static class SocketThreadState extends AbstractProbe.PayloadSlot<SocketProbe.SocketPayload> {
		/**
		 * Evaluated once, when the state is created on its thread; a state whose thread name
		 * starts with "_zendeno" is never returned by getThreadState.
		 */
		final boolean internal = Thread.currentThread().getName().startsWith("_zendeno");

		private SocketThreadState(AbstractProbe probe) {
			super(probe);
		}
	}
}
