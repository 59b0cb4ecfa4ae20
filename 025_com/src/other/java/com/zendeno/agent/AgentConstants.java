/*
 * Gathers the agent's shared named constants: version and port numbers, magic numbers, ids for
 * probes, interceptors, components, telemetry, snapshots and interception method types, system
 * property names, probe names and reserved name prefixes. There are no methods; every field is
 * implicitly public, static and final, and each one with a constant initializer is copied into the
 * classes that read it at compile time, so changing such a value only takes effect in those
 * classes once they are recompiled. Several groups reuse the same small integers, so a value means
 * something only within its own group.
 */
package com.zendeno.agent;

public interface AgentConstants {
	String MESSAGE_PREFIX = "ZendeNo> ";

	/**
	 * USER_CONFIG_DIR joins this value with a string literal, so it is a compile-time constant as
	 * well and is inlined into its callers like this one.
	 */
	int MAJOR_VERSION = 13;
	/**
	 * Kept apart from MAJOR_VERSION, which only names the user config directory below, e.g.
	 * ".zendeno13".
	 */
	int PROTOCOL_VERSION = 65;

	/**
	 * Configuration directory in the user's home directory
	 */
	String USER_CONFIG_DIR = ".zendeno" + MAJOR_VERSION;

	/**
	 * The loopback host address.
	 */
	String HOST_LOCAL_HOST = "127.0.0.1";

	/**
	 * The default port for the network channel
	 */
	int DEFAULT_PORT = 8849;

	
	/** 
	 * Constants used for time type settings.
	 */
	int TIME_TYPE_RUNNING = 1;
	int TIME_TYPE_SLEEPING = 2;
	int TIME_TYPE_BLOCKING = 3;
	int TIME_TYPE_ALL_STATES = 4;
	int TIME_TYPE_NET_IO = 5;


	/**
	 * Constants for heap types
	 */
	int HEAP_TYPE_LIVE = 1;
	int HEAP_TYPE_GC = 2;
	int HEAP_TYPE_ALL = 3;


	/**
	 * The literal is above Integer.MAX_VALUE, so Java reads it as a negative int with the same 32
	 * bits; comparisons against it must use int, not long.
	 */
	int ZENDENO_MAGIC_NUMBER = 0xcafed00d;

	// probe type ids

	int PROBE_TYPE_UNDEFINED = 0;

	/**
	 * All probe, secondary probe and interceptor type ids are negative, and none of them repeats
	 * another across the three lists; -44 is the lowest in use, and -8 and -25 to -31 are unused.
	 */
	int PROBE_TYPE_ALL_CUSTOM = -41;
	int PROBE_TYPE_CASSANDRA = -36;
	int PROBE_TYPE_CLASS_LOADER = -5;
	int PROBE_TYPE_EMBEDDED = -40;
	int PROBE_TYPE_EXCEPTION = -19;
	int PROBE_TYPE_FILE = -10;
	int PROBE_TYPE_HBASE = -37;
	int PROBE_TYPE_HTTP_CLIENT = -21;
	int PROBE_TYPE_HTTP_SERVER = -4;
	int PROBE_TYPE_JDBC = -1;
	int PROBE_TYPE_JMS = -2;
	int PROBE_TYPE_JNDI = -3;
	int PROBE_TYPE_MONGO_DB = -35;
	int PROBE_TYPE_PERSISTENCE = -14;
	int PROBE_TYPE_POJO = -13;
	int PROBE_TYPE_PROCESS = -12;
	int PROBE_TYPE_RMI = -32;
	int PROBE_TYPE_SOCKET = -11;
	int PROBE_TYPE_WS = -33;

	int PROBE_TYPE_SECONDARY_APACHE_HTTP_CLIENT4 = -22;
	int PROBE_TYPE_SECONDARY_APACHE_HTTP_CLIENT5 = -23;
	int PROBE_TYPE_SECONDARY_PERSISTENCE_ECLIPSELINK23 = -16;
	int PROBE_TYPE_SECONDARY_PERSISTENCE_HIBERNATE4 = -15;
	int PROBE_TYPE_SECONDARY_NETTY = -20;
	int PROBE_TYPE_SECONDARY_PERSISTENCE_OPENJPA21 = -17;
	int PROBE_TYPE_SECONDARY_PERSISTENCE_MOCK = -18;
	int PROBE_TYPE_SECONDARY_REACTOR_CLIENT = -24;

	// interceptor types

	int INTERCEPTOR_TYPE_COMPONENT = -38;
	int INTERCEPTOR_TYPE_MBEAN = -39;
	int INTERCEPTOR_TYPE_REMOTE_EJB = -34;
	int INTERCEPTOR_TYPE_TRIGGER = -7;
	int INTERCEPTOR_TYPE_TRACKING = -9;
	int INTERCEPTOR_TYPE_CONTROLLER = -42;
	int INTERCEPTOR_TYPE_THREAD = -6;
	int INTERCEPTOR_TYPE_SCRIPT_PROBE = -43;
	int INTERCEPTOR_TYPE_COROUTINES = -44;

	// component topology types

	int COMPONENT_NONE = 0;
	int COMPONENT_SERVLET = 1;
	int COMPONENT_JSP = 2;
	int COMPONENT_EJB_OBJECT = 3;
	int COMPONENT_EJB_HOME = 4;
	int COMPONENT_FILTER = 5;
	int COMPONENT_EJB_STATEFUL = 6;
	int COMPONENT_EJB_STATELESS = 7;
	int COMPONENT_EJB_MESSAGE_DRIVEN = 8;
	int COMPONENT_EJB_ENTITY = 9;
	int COMPONENT_RMI_REMOTE = 10;
	int COMPONENT_RMI_IMPL = 11;
	int COMPONENT_WEB_SERVICE = 12;
	int COMPONENT_EJB_REMOTE = 13;
	int COMPONENT_EJB_SINGLETON = 14;
	int COMPONENT_SPRING = 15;

	/**
	 * Component ids come in separate blocks: 0 to 15, 50, 51 to 53, and 80 to 85.
	 */
	int COMPONENT_ANNOTATION_CLASS = 50;

	int COMPONENT_SPLIT_FILTERED_CLASS = 51;
	int COMPONENT_SPLIT_UNFILTERED_CLASS = 52;
	int COMPONENT_SPLIT_JAVA_SCRIPT = 53;

	int COMPONENT_CUMULATION_CLASS = 80;
	int COMPONENT_UNRECORDED = 81;
	int COMPONENT_FILTERED_STACK = 82;
	int COMPONENT_TRACKING_SUSPENDED = 83;
	int COMPONENT_SYNTHETIC_NODE = 84;
	int COMPONENT_TRUNCATED_TRACES = 85;

	/**
	 * These cumulation values 0 to 3 are the same integers as COMPONENT_NONE to
	 * COMPONENT_EJB_OBJECT, so the two groups can't be told apart by value alone.
	 */
	int CUMULATION_NONE = 0;
	int CUMULATION_CLASS = 1;
	int CUMULATION_PACKAGE = 2;
	int CUMULATION_COMPONENT = 3;

	// method call recording types

	int METHOD_CALL_RECORDING_TYPE_INSTRUMENTATION = 1;
	int METHOD_CALL_RECORDING_TYPE_SAMPLING = 3;
	int METHOD_CALL_RECORDING_TYPE_ASYNC_SAMPLING = 4;

	// constants for time types

	int TIME_TYPE_ELAPSED = 1;
	/**
	 * These reuse the values 1 and 2 of the thread-state time types above, such as
	 * TIME_TYPE_RUNNING and TIME_TYPE_SLEEPING, under different names.
	 */
	int TIME_TYPE_CPU = 2;

	int ALLOC_TREE_RECORDING_LIVE_ONLY = 1;
	int ALLOC_TREE_RECORDING_LIVE_AND_GCED_WO_CLASS_RES = 2;
	int ALLOC_TREE_RECORDING_LIVE_AND_GCED = 3;

	int VM_EXIT_HANDLING_NONE = 1;
	int VM_EXIT_HANDLING_KEEP_ALIVE = 2;
	int VM_EXIT_HANDLING_SAVE_SNAPSHOT = 3;

    /*
     * System properties
     */
    public static final String PROPNAME_ZENDENO_LOADED = "zendeno.loaded";
    /**
     * Each system property name is written out in full with the "zendeno." prefix rather than
     * built from a shared constant.
     */
    public static final String PROPNAME_ZENDENO_GUI_CONNECTED = "zendeno.guiConnected";
    public static final String PROPNAME_ZENDENO_OFFLINE = "zendeno.offline";

    public static final String PROPNAME_ZENDENO_PORT = "zendeno.port";
    public static final String PROPNAME_ZENDENO_PROTOCOL = "zendeno.protocol";

    /*
	 * Telemetry types
	 */

	int TELEMETRY_TYPE_MEMORY_HEAP_USED = 1;
	/**
	 * Telemetry type values skip 3, 6 and 9.
	 */
	int TELEMETRY_TYPE_MEMORY_HEAP_COMMITTED = 2;
	int TELEMETRY_TYPE_MEMORY_NON_HEAP_USED = 4;
	int TELEMETRY_TYPE_MEMORY_NON_HEAP_COMMITTED = 5;
	int TELEMETRY_TYPE_CPU_USAGE = 7;
	int TELEMETRY_TYPE_GC_ACTIVITY = 8;
	int TELEMETRY_TYPE_DEVOPS = 10;
	int TELEMETRY_TYPE_MBEAN = 11;
	int TELEMETRY_TYPE_SCRIPT = 12;
	int TELEMETRY_TYPE_SYSTEM_LOAD = 13;

	int MAXIMUM_EXPANSION = 10000;

	int LINE_NUMBER_CURRENT_EXCEPTIONAL = -4;
	int LINE_NUMBER_MERGED_EXCEPTIONAL = -5;
	/**
	 * START lies below END, so the span from -505 to -6 holds -6 - (-505) + 1 = 500 values and
	 * contains neither -4 nor -5.
	 */
	int LINE_NUMBER_EXCEPTIONAL_START = -505;
	int LINE_NUMBER_EXCEPTIONAL_END = -6;

	// probe names

	String PROBE_NAME_PREFIX_SCRIPT = "script.";
	/**
	 * Every built-in name below repeats the "builtin." text of this prefix as a literal, so the
	 * prefix and the names must be changed together.
	 */
	String PROBE_NAME_PREFIX_BUILTIN = "builtin.";
	String PROBE_NAME_PERSISTENCE = "builtin.PersistenceProbe";
	String PROBE_NAME_JDBC = "builtin.JdbcProbe";
	String PROBE_NAME_JMS = "builtin.JmsProbe";
	String PROBE_NAME_JNDI = "builtin.JndiProbe";
	
	String LEGACY_PROBE_NAME_SERVLET = "builtin.ServletProbe";

	String PROBE_NAME_HTTP_SERVER = "builtin.HttpServerProbe";
	String PROBE_NAME_HTTP_CLIENT = "builtin.HttpClientProbe";
	String PROBE_NAME_RMI = "builtin.RmiProbe";
	String PROBE_NAME_WS = "builtin.WsProbe";
	String PROBE_NAME_MONGO_DB = "builtin.MongoDbProbe";
	String PROBE_NAME_CASSANDRA = "builtin.CassandraProbe";
	String PROBE_NAME_HBASE = "builtin.HbaseProbe";
	String PROBE_NAME_FILE = "builtin.FileProbe";
	String PROBE_NAME_SOCKET = "builtin.SocketProbe";
	String PROBE_NAME_PROCESS = "builtin.ProcessProbe";
	String PROBE_NAME_POJO = "builtin.PojoProbe";
	String PROBE_NAME_CLASS_LOADER = "builtin.ClassLoaderProbe";
	String PROBE_NAME_EXCEPTION = "builtin.ExceptionProbe";
	String PROBE_NAME_ALL_CUSTOM = "builtin.AllCustom";
	String INTERCEPTOR_NAME_TRACKING = "builtin.TrackingInterceptor";
	String PROBE_NAME_EMBEDDED = "builtin.EmbeddedProbe";

	// Commands
	
	int COMMAND_RECORD = 87;
	int COMMAND_PROBE_TRACKING = 90;
	int COMMAND_CONFIGURE_CALL_TREE_TRACKING = 126;
	int COMMAND_CHANGE_HTTP_CLIENT_TIMING = 127;

    // properties
	
	String ZENDENO_PROBE_DEBUG = "zendeno.probeDebug";

	// snapshot types
	
	int SNAPSHOT_ERROR = 0;
	int SNAPSHOT_CONTENT = 1;
	int SNAPSHOT_FILENAME = 2;
	int SNAPSHOT_DEFLATED_CONTENT = 3;
	/**
	 * SNAPSHOT_NO_DATA stands apart at 10 from the consecutive values 0 to 3.
	 */
	int SNAPSHOT_NO_DATA = 10;

	/**
	 * The casts are needed because Java bytes are signed and only reach 127; the four entries
	 * above that, such as 0xbc, must be narrowed explicitly, while the others fit as plain
	 * literals.
	 */
	byte COMM_MAGIC_NUMBER[] = new byte[] { (byte) 0xbc, (byte) 0xc0, (byte) 0x89, 0x30, 0x77, 0x71, 0x17, (byte) 0xfa };

	String HTTP_SERVER_PROBE_PREFIX = "HTTP: ";

	String EXECUTION_SITE_LOCAL_PREFIX = "C1:";
	String EXECUTION_SITE_REMOTE_PREFIX = "R1:";

	/**
	 * This prefix and TRANSIENT_CACHE_FIELD share the same leading "__ejt_" text.
	 */
	String NATIVE_METHOD_PREFIX = "__ejt_nmp_";

	String TRANSIENT_CACHE_FIELD = "__ejt_transient_cache";

    /**
     * The trailing dot means that appending a simple name gives a name inside the
     * com.zendeno.agent.callee package.
     */
    String JP_TARGET_PREFIX = "com.zendeno.agent.callee.";

    String TARGET_PROBE_FIELD = "probe";


	int TOTAL_EVENT_CAP_MULTIPLIER = 4;
	
	boolean DEFAULT_GC = true;
	boolean DEFAULT_RETAIN_SOFT = true;
	/**
	 * Of the four retain defaults, only DEFAULT_RETAIN_SOFT is true.
	 */
	boolean DEFAULT_RETAIN_WEAK = false;
	boolean DEFAULT_RETAIN_PHANTOM = false;
	boolean DEFAULT_RETAIN_FINALIZER = false;
	boolean DEFAULT_CALCULATE_RETAINED = true;

	// interception module types

	int INTERCEPTION_METHOD_TYPE_LEGACY_SPLIT = 0;
	int INTERCEPTION_METHOD_TYPE_SERVLET_DEFAULT_SPLIT = 1;
	int INTERCEPTION_METHOD_TYPE_RMI_DEFAULT_SPLIT = 2;
	int INTERCEPTION_METHOD_TYPE_EXECUTION_TRACKING = 3;
	int INTERCEPTION_METHOD_TYPE_HTTP_TRACKING = 4;
	int INTERCEPTION_METHOD_TYPE_EJB_TRACKING = 5;
	int INTERCEPTION_METHOD_TYPE_RMI_TRACKING = 6;
	int INTERCEPTION_METHOD_TYPE_COROUTINE = 7;
	int INTERCEPTION_METHOD_TYPE_COROUTINE_SUB = 8;
	int INTERCEPTION_METHOD_TYPE_COROUTINE_FILTERED = 9;
	int INTERCEPTION_METHOD_TYPE_COROUTINE_SUB_FILTERED = 10;		
	int INTERCEPTION_METHOD_TYPE_NETTY_DEFAULT_SPLIT = 19;

	/**
	 * MIN and MAX point at existing constants, so the tracking range is 3 to 10, which is 10 - 3 +
	 * 1 = 8 types from EXECUTION_TRACKING to COROUTINE_SUB_FILTERED; NETTY_DEFAULT_SPLIT at 19
	 * lies outside it.
	 */
	int INTERCEPTION_METHOD_TYPE_TRACKING_MIN = INTERCEPTION_METHOD_TYPE_EXECUTION_TRACKING;
	int INTERCEPTION_METHOD_TYPE_TRACKING_MAX = INTERCEPTION_METHOD_TYPE_COROUTINE_SUB_FILTERED;
	
	/**
	 * Servlet split values start at 20, which leaves 150 - 20 = 130 values before the Netty start
	 * and 200 - 150 = 50 values from there up to INTERCEPTION_METHOD_TYPE_MAX_VALUE.
	 */
	int INTERCEPTION_METHOD_TYPE_SERVLET_SPLIT_START = 20;
	
	int INTERCEPTION_METHOD_TYPE_NETTY_SPLIT_START = 150;

	int INTERCEPTION_METHOD_TYPE_MAX_VALUE = 200;
	
	/**
	 * The custom split values sit well above INTERCEPTION_METHOD_TYPE_MAX_VALUE, with a span of
	 * 1200 - 1000 = 200.
	 */
	int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_START = 1000;
	int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_MAX_VALUE = 1200;

	// MBean-related

	String MBEAN_NAME = "com.zendeno.api.agent.mbean:type=RemoteController";

	String DEFAULT_UNRECORDED_METHOD_NAME = "unrecorded";

}
