/*
 * Compile-time constants shared across the agent: protocol and version numbers, connection
 * defaults, numeric codes for time, heap, probe, interceptor, component, telemetry and snapshot
 * kinds, system property names, probe names and naming prefixes. Interface fields are implicitly
 * public static final. Java inlines the primitive and String values into the classes that read
 * them, so changing one means recompiling those classes. Several groups reuse the same numbers, so
 * a code only has meaning inside its own group.
 */
package com.zendeno.agent;

public interface AgentConstants {

    int PROTOCOL_VERSION = 63;
    String MESSAGE_PREFIX = "ZendeNo> ";
    int MAJOR_VERSION = 11;
    /**
     * This is built from MAJOR_VERSION at compile time, so 11 gives ".zendeno11". Changing the
     * major version therefore changes the directory name.
     */
    String USER_CONFIG_DIR = ".zendeno" + MAJOR_VERSION;
    /**
     * The loopback address is a literal IP, so using it needs no host name lookup.
     */
    String HOST_LOCAL_HOST = "127.0.0.1";
    int DEFAULT_PORT = 8849;
    int ZENDENO_MAGIC_NUMBER = -889270259;


    /**
     * These codes overlap TIME_TYPE_ELAPSED and TIME_TYPE_CPU below: 1 is both running and
     * elapsed, and 2 is both sleeping and CPU. A field must therefore hold only one of the two
     * groups.
     */
    int TIME_TYPE_RUNNING = 1;
    int TIME_TYPE_SLEEPING = 2;
    int TIME_TYPE_BLOCKING = 3;
    int TIME_TYPE_ALL_STATES = 4;
    int TIME_TYPE_NET_IO = 5;

    int HEAP_TYPE_LIVE = 1;
    int HEAP_TYPE_GC = 2;
    int HEAP_TYPE_ALL = 3;

    /**
     * Probe and interceptor types share one numbering space that is zero or negative, so no two of
     * them may take the same value. The assigned values run from -1 to -23 and from -32 to -44; -8
     * and -24 through -31 are not assigned here.
     */
    int PROBE_TYPE_UNDEFINED = 0;
    int PROBE_TYPE_JDBC = -1;
    int PROBE_TYPE_JMS = -2;
    int PROBE_TYPE_JNDI = -3;
    int PROBE_TYPE_SERVLET = -4;
    int PROBE_TYPE_CLASS_LOADER = -5;

    int INTERCEPTOR_TYPE_THREAD = -6;
    int INTERCEPTOR_TYPE_TRIGGER = -7;
    int INTERCEPTOR_TYPE_TRACKING = -9;

    int PROBE_TYPE_FILE = -10;
    int PROBE_TYPE_SOCKET = -11;
    int PROBE_TYPE_PROCESS = -12;
    int PROBE_TYPE_POJO = -13;
    int PROBE_TYPE_PERSISTENCE = -14;

    int PROBE_TYPE_SECONDARY_PERSISTENCE_HIBERNATE4 = -15;
    int PROBE_TYPE_SECONDARY_PERSISTENCE_ECLIPSELINK23 = -16;
    int PROBE_TYPE_SECONDARY_PERSISTENCE_OPENJPA21 = -17;
    int PROBE_TYPE_SECONDARY_PERSISTENCE_MOCK = -18;
    int PROBE_TYPE_EXCEPTION = -19;
    int PROBE_TYPE_SECONDARY_NETTY = -20;
    int PROBE_TYPE_HTTP_CLIENT = -21;
    int PROBE_TYPE_SECONDARY_APACHE_HTTP_CLIENT4 = -22;
    int PROBE_TYPE_SECONDARY_APACHE_HTTP_CLIENT5 = -23;

    int PROBE_TYPE_RMI = -32;
    int PROBE_TYPE_WS = -33;
    int INTERCEPTOR_TYPE_REMOTE_EJB = -34;

    int PROBE_TYPE_MONGO_DB = -35;
    int PROBE_TYPE_CASSANDRA = -36;
    int PROBE_TYPE_HBASE = -37;
    int INTERCEPTOR_TYPE_COMPONENT = -38;
    int INTERCEPTOR_TYPE_MBEAN = -39;
    int PROBE_TYPE_EMBEDDED = -40;

    int PROBE_TYPE_ALL_CUSTOM = -41;

    int INTERCEPTOR_TYPE_CONTROLLER = -42;
    int INTERCEPTOR_TYPE_SCRIPT_PROBE = -43;
    int INTERCEPTOR_TYPE_COROUTINES = -44;

    /**
     * Component codes fall into three bands: 0 to 14, then 50 to 53, then 80 to 85.
     */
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

    int CUMULATION_NONE = 0;
    int CUMULATION_CLASS = 1;
    int CUMULATION_PACKAGE = 2;
    int CUMULATION_COMPONENT = 3;

    /**
     * Only 1, 3 and 4 are assigned; 2 is not a recording type here.
     */
    int METHOD_CALL_RECORDING_TYPE_INSTRUMENTATION = 1;
    int METHOD_CALL_RECORDING_TYPE_SAMPLING = 3;
    int METHOD_CALL_RECORDING_TYPE_ASYNC_SAMPLING = 4;

    int TIME_TYPE_ELAPSED = 1;
    int TIME_TYPE_CPU = 2;

    int ALLOC_TREE_RECORDING_LIVE_ONLY = 1;
    int ALLOC_TREE_RECORDING_LIVE_AND_GCED_WO_CLASS_RES = 2;
    int ALLOC_TREE_RECORDING_LIVE_AND_GCED = 3;

    int VM_EXIT_HANDLING_NONE = 1;
    int VM_EXIT_HANDLING_KEEP_ALIVE = 2;
    int VM_EXIT_HANDLING_SAVE_SNAPSHOT = 3;

    String PROPNAME_ZENDENO_LOADED = "zendeno.loaded";
    String PROPNAME_PERFINO = "perfino";

    String PROPNAME_ZENDENO_GUI_CONNECTED = "zendeno.guiConnected";
    String PROPNAME_ZENDENO_OFFLINE = "zendeno.offline";
    String PROPNAME_ZENDENO_PORT = "zendeno.port";
    String PROPNAME_ZENDENO_PROTOCOL = "zendeno.protocol";

    /**
     * Telemetry codes are not contiguous: 3, 6 and 9 are not assigned.
     */
    int TELEMETRY_TYPE_MEMORY_HEAP_USED = 1;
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

    /**
     * Exceptional line numbers are negative so they cannot clash with real source lines. START and
     * END bound a band from -505 to -6, which holds 500 values if both ends count, and it lies
     * below the single markers -4 and -5.
     */
    int LINE_NUMBER_CURRENT_EXCEPTIONAL = -4;
    int LINE_NUMBER_MERGED_EXCEPTIONAL = -5;
    int LINE_NUMBER_EXCEPTIONAL_START = -505;
    int LINE_NUMBER_EXCEPTIONAL_END = -6;

    String PROBE_NAME_PREFIX_SCRIPT = "script.";
    String PROBE_NAME_PREFIX_BUILTIN = "builtin.";

    /**
     * Each builtin name repeats the literal "builtin." rather than concatenating
     * PROBE_NAME_PREFIX_BUILTIN. Changing the prefix does not update these names, and a startsWith
     * check against the prefix would then stop matching them.
     */
    String PROBE_NAME_PERSISTENCE = "builtin.PersistenceProbe";
    String PROBE_NAME_JDBC = "builtin.JdbcProbe";
    String PROBE_NAME_JMS = "builtin.JmsProbe";
    String PROBE_NAME_JNDI = "builtin.JndiProbe";
    String PROBE_NAME_SERVLET = "builtin.ServletProbe";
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


    int COMMAND_RECORD = 87;

    int COMMAND_PROBE_TRACKING = 90;

    int COMMAND_CONFIGURE_CALL_TREE_TRACKING = 126;
    int COMMAND_CHANGE_HTTP_CLIENT_TIMING = 127;

    String ZENDENO_PROBE_DEBUG = "zendeno.probeDebug";

    byte[] COMM_MAGIC_NUMBER = {-68, -64, -119, 48, 119, 113, 23, -6};

    // Snapshot

    int SNAPSHOT_ERROR = 0;
    /**
     * Snapshot result codes run from 0 to 3, with SNAPSHOT_NO_DATA set apart at 10.
     */
    int SNAPSHOT_CONTENT = 1;
    int SNAPSHOT_FILENAME = 2;
    int SNAPSHOT_DEFLATED_CONTENT = 3;
    int SNAPSHOT_NO_DATA = 10;

    String SERVLET_PROBE_PREFIX = "HTTP: ";

    /**
     * Both site prefixes are three characters long, so removing the first three characters strips
     * either one.
     */
    String EXECUTION_SITE_LOCAL_PREFIX = "C1:";
    String EXECUTION_SITE_REMOTE_PREFIX = "R1:";

    String NATIVE_METHOD_PREFIX = "__ejt_nmp_";
    String TRANSIENT_CACHE_FIELD = "__ejt_transient_cache";
    /**
     * The value ends with a dot, so a simple class name can be appended directly to form a class
     * name in the com.zendeno.agent.callee package.
     */
    String JP_TARGET_PREFIX = "com.zendeno.agent.callee.";
    String TARGET_PROBE_FIELD = "probe";

    int TOTAL_EVENT_CAP_MULTIPLIER = 4;

    boolean DEFAULT_GC = true;
    boolean DEFAULT_RETAIN_SOFT = true;
    boolean DEFAULT_RETAIN_WEAK = false;
    boolean DEFAULT_RETAIN_PHANTOM = false;
    boolean DEFAULT_RETAIN_FINALIZER = false;
    boolean DEFAULT_CALCULATE_RETAINED = true;

    int INTERCEPTION_METHOD_TYPE_LEGACY_SPLIT = 0;
    int INTERCEPTION_METHOD_TYPE_URL_DEFAULT_SPLIT = 1;
    int INTERCEPTION_METHOD_TYPE_RMI_DEFAULT_SPLIT = 2;
    int INTERCEPTION_METHOD_TYPE_EXECUTION_TRACKING = 3;
    int INTERCEPTION_METHOD_TYPE_HTTP_TRACKING = 4;
    int INTERCEPTION_METHOD_TYPE_EJB_TRACKING = 5;
    int INTERCEPTION_METHOD_TYPE_RMI_TRACKING = 6;
    int INTERCEPTION_METHOD_TYPE_COROUTINE = 7;
    int INTERCEPTION_METHOD_TYPE_COROUTINE_SUB = 8;
    int INTERCEPTION_METHOD_TYPE_COROUTINE_FILTERED = 9;
    int INTERCEPTION_METHOD_TYPE_COROUTINE_SUB_FILTERED = 10;
    /**
     * TRACKING_MIN and TRACKING_MAX bound the types 3 to 10, covering execution, HTTP, EJB and RMI
     * tracking plus all four coroutine variants. For example, type 7 (coroutine) is inside the
     * range and type 2 (RMI default split) is outside it. MAX_BUILTIN equals TRACKING_MAX, so a
     * new builtin type above 10 has to move both.
     */
    int INTERCEPTION_METHOD_TYPE_TRACKING_MIN = 3;
    int INTERCEPTION_METHOD_TYPE_TRACKING_MAX = 10;
    int INTERCEPTION_METHOD_TYPE_MAX_BUILTIN = 10;
    /**
     * URL split types start at 20 and custom split types at 1000, each with its own upper value,
     * so the three ranges never overlap.
     */
    int INTERCEPTION_METHOD_TYPE_URL_SPLIT_START = 20;
    int INTERCEPTION_METHOD_TYPE_MAX_VALUE = 200;

    int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_START = 1000;
    int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_MAX_VALUE = 1200;

    /**
     * The string follows JMX ObjectName syntax, a domain, a colon, then key=value pairs.
     */
    String MBEAN_NAME = "com.zendeno.api.agent.mbean:type=RemoteController";

    /**
     * The context ids run from 1 to 6, one for each listed library area.
     */
    int CLASS_LOADER_CONTEXT_ID_SCRIPT = 1;
    int CLASS_LOADER_CONTEXT_ID_COROUTINES = 2;
    int CLASS_LOADER_CONTEXT_ID_APACHE_5_HTTP = 3;
    int CLASS_LOADER_CONTEXT_ID_MONGO_SYNC = 4;
    int CLASS_LOADER_CONTEXT_ID_MONGO_3_ASYNC = 5;
    int CLASS_LOADER_CONTEXT_ID_MONGO_4_ASYNC = 6;

    String DEFAULT_UNRECORDED_METHOD_NAME = "unrecorded";
}
