/*
 * Collects the numeric codes, names and defaults the agent shares: protocol and version numbers,
 * probe and interceptor type ids, component, time and snapshot codes, system property keys and
 * probe names. Interface fields are implicitly public, static and final, so every initializer here
 * that is a constant expression is inlined by the compiler into each class that reads it. A
 * changed value only reaches classes that are compiled again against it. ProbeType builds its
 * entries from the PROBE_TYPE_ ids and PROBE_NAME_ strings. Many code families reuse the same
 * small numbers, so a value only has meaning within its family.
 */
package com.zendeno.agent;

public interface AgentConstants {

    /*C0JP------------- Protocol Version ---------------------------------------------------------------------------*/
    public final int PROTOCOL_VERSION = 70;
    /**
     * String.valueOf is a method call, so unlike PROTOCOL_VERSION this is not a compile-time
     * constant. It is computed as "70" when the interface is initialized, and readers fetch it at
     * run time instead of inlining it.
     */
    public final String PROTOCOL_VERSION_STRING = String.valueOf(PROTOCOL_VERSION);


    /**
     * Ends in a space, so text appended directly after "ZendeNo>" is separated from it.
     */
    public static final String MESSAGE_PREFIX = "ZendeNo> ";


    /**
     * The configuration directory name below is built from this, giving ".zendeno16"; changing
     * it moves that directory.
     */
    public final int MAJOR_VERSION = 16;

    /**
     * The name of the user configuration directory.
     */
    public final String USER_CONFIG_DIR = ".zendeno" + MAJOR_VERSION;

    public final String HOST_LOCAL_HOST = "127.0.0.1";
    public final int DEFAULT_PORT = 8849;

    public final int ZENDENO_MAGIC_NUMBER = 0xCAFED00D;

    /**
     * Thread-state time types run from 1 to 5 and the additional metric slots from 10 to 13.
     * TIME_TYPE_ELAPSED and TIME_TYPE_CPU further down reuse 1 and 2, so these groups are
     * distinguished only by the context that reads them.
     */
    public final int TIME_TYPE_RUNNING = 1;
    public final int TIME_TYPE_SLEEPING = 2;
    public final int TIME_TYPE_BLOCKING = 3;
    public final int TIME_TYPE_ALL_STATES = 4;
    public final int TIME_TYPE_NET_IO = 5;

    public final int TIME_TYPE_ADDITIONAL_METRICS_0 = 10;
    public final int TIME_TYPE_ADDITIONAL_METRICS_1 = 11;
    public final int TIME_TYPE_ADDITIONAL_METRICS_2 = 12;
    public final int TIME_TYPE_ADDITIONAL_METRICS_3 = 13;

    public final int HEAP_TYPE_LIVE = 1;
    public final int HEAP_TYPE_GC = 2;
    public final int HEAP_TYPE_ALL = 3;

    /**
     * Zero marks no type. The ids that follow run from -1 to -50, with the INTERCEPTOR_TYPE_ ids
     * interleaved in the same sequence, so a new value of either kind must not repeat any number
     * in the list. The values -8, -25 to -31 and -37 are not assigned here.
     */
    public final int PROBE_TYPE_UNDEFINED = 0;

    public final int PROBE_TYPE_JDBC = -1;
    public final int PROBE_TYPE_JMS = -2;
    public final int PROBE_TYPE_JNDI = -3;
    public final int PROBE_TYPE_HTTP_SERVER = -4;
    public final int PROBE_TYPE_CLASS_LOADER = -5;
    public final int INTERCEPTOR_TYPE_THREAD = -6;
    public final int INTERCEPTOR_TYPE_TRIGGER = -7;
    public final int INTERCEPTOR_TYPE_TRACKING = -9;
    public final int PROBE_TYPE_FILE = -10;
    public final int PROBE_TYPE_SOCKET = -11;
    public final int PROBE_TYPE_PROCESS = -12;
    public final int PROBE_TYPE_POJO = -13;
    public final int PROBE_TYPE_PERSISTENCE = -14;
    public final int PROBE_TYPE_SECONDARY_PERSISTENCE_HIBERNATE4 = -15;
    public final int PROBE_TYPE_SECONDARY_PERSISTENCE_ECLIPSELINK23 = -16;
    public final int PROBE_TYPE_SECONDARY_PERSISTENCE_OPENJPA21 = -17;
    public final int PROBE_TYPE_SECONDARY_PERSISTENCE_MOCK = -18;
    public final int PROBE_TYPE_EXCEPTION = -19;
    public final int PROBE_TYPE_SECONDARY_NETTY = -20;
    public final int PROBE_TYPE_HTTP_CLIENT = -21;
    public final int PROBE_TYPE_SECONDARY_APACHE_HTTP_CLIENT4 = -22;
    public final int PROBE_TYPE_SECONDARY_APACHE_HTTP_CLIENT5 = -23;
    public final int PROBE_TYPE_SECONDARY_REACTOR_CLIENT = -24;
    public final int PROBE_TYPE_RMI = -32;
    public final int PROBE_TYPE_WS = -33;
    public final int INTERCEPTOR_TYPE_REMOTE_EJB = -34;
    public final int PROBE_TYPE_MONGO_DB = -35;
    public final int PROBE_TYPE_CASSANDRA = -36;
    public final int INTERCEPTOR_TYPE_COMPONENT = -38;
    public final int INTERCEPTOR_TYPE_MBEAN = -39;
    public final int PROBE_TYPE_EMBEDDED = -40;
    public final int PROBE_TYPE_ALL_CUSTOM = -41;
    public final int INTERCEPTOR_TYPE_CONTROLLER = -42;
    public final int INTERCEPTOR_TYPE_SCRIPT_PROBE = -43;
    public final int INTERCEPTOR_TYPE_COROUTINES = -44;
    public final int INTERCEPTOR_TYPE_VIRTUAL_THREAD = -45;
    public final int PROBE_TYPE_GC = -46;
    public final int PROBE_TYPE_GRPC = -47;
    public final int PROBE_TYPE_KAFKA_PRODUCER = -48;
    public final int PROBE_TYPE_KAFKA_CONSUMER = -49;
    public final int PROBE_TYPE_AI = -50;

    /**
     * Component codes fall into three separate blocks: 0 to 15, 50 to 53 and 80 to 86.
     */
    public final int COMPONENT_NONE = 0;
    public final int COMPONENT_SERVLET = 1;
    public final int COMPONENT_JSP = 2;
    public final int COMPONENT_EJB_OBJECT = 3;
    public final int COMPONENT_EJB_HOME = 4;
    public final int COMPONENT_FILTER = 5;
    public final int COMPONENT_EJB_STATEFUL = 6;
    public final int COMPONENT_EJB_STATELESS = 7;
    public final int COMPONENT_EJB_MESSAGE_DRIVEN = 8;
    public final int COMPONENT_EJB_ENTITY = 9;
    public final int COMPONENT_RMI_REMOTE = 10;
    public final int COMPONENT_RMI_IMPL = 11;
    public final int COMPONENT_WEB_SERVICE = 12;
    public final int COMPONENT_EJB_REMOTE = 13;
    public final int COMPONENT_EJB_SINGLETON = 14;
    public final int COMPONENT_SPRING = 15;
    public final int COMPONENT_ANNOTATION_CLASS = 50;
    public final int COMPONENT_SPLIT_FILTERED_CLASS = 51;
    public final int COMPONENT_SPLIT_UNFILTERED_CLASS = 52;
    public final int COMPONENT_SPLIT_JAVA_SCRIPT = 53;
    public final int COMPONENT_CUMULATION_CLASS = 80;
    public final int COMPONENT_UNRECORDED = 81;
    public final int COMPONENT_FILTERED_STACK = 82;
    public final int COMPONENT_TRACKING_SUSPENDED = 83;
    public final int COMPONENT_SYNTHETIC_NODE = 84;
    public final int COMPONENT_TRUNCATED_TRACES = 85;
    public final int COMPONENT_SPECIAL = 86;

    public final int CUMULATION_NONE = 0;
    public final int CUMULATION_CLASS = 1;
    public final int CUMULATION_PACKAGE = 2;
    public final int CUMULATION_COMPONENT = 3;

    /**
     * The recording types are 1, 3, 4 and 5; 2 is not assigned in this group.
     */
    public final int METHOD_CALL_RECORDING_TYPE_INSTRUMENTATION = 1;
    public final int METHOD_CALL_RECORDING_TYPE_SAMPLING = 3;
    public final int METHOD_CALL_RECORDING_TYPE_ASYNC_SAMPLING = 4;
    public final int METHOD_CALL_RECORDING_TYPE_SAMPLING_MOUNTED_ONLY = 5;

    public final int TIME_TYPE_ELAPSED = 1;
    public final int TIME_TYPE_CPU = 2;

    public final int ALLOC_TREE_RECORDING_LIVE_ONLY = 1;
    public final int ALLOC_TREE_RECORDING_LIVE_AND_GCED_WO_CLASS_RES = 2;
    public final int ALLOC_TREE_RECORDING_LIVE_AND_GCED = 3;

    /**
     * Exit handling codes start at 1, so 0 is not among them.
     */
    public final int VM_EXIT_HANDLING_NONE = 1;
    public final int VM_EXIT_HANDLING_KEEP_ALIVE = 2;
    public final int VM_EXIT_HANDLING_SAVE_SNAPSHOT = 3;

    /*C0JP------------- Properties -------------------------------------------------------------------------------*/
    /**
     * Key of the system property flag that will be set to <code>true</code> when ZendeNo is loaded into a process.
     */
    public final String PROPNAME_ZENDENO_LOADED = "zendeno.loaded";
    public final String PROPNAME_ZENDENO_GUI_CONNECTED = "zendeno.guiConnected";
    public final String PROPNAME_ZENDENO_OFFLINE = "zendeno.offline";
    public final String PROPNAME_ZENDENO_PORT = "zendeno.port";
    public final String PROPNAME_ZENDENO_PROTOCOL = "zendeno.protocol";
    public final String PROPNAME_ZENDENO_IPV6 = "zendeno.ipv6";


    /*--------------------------------------------------------------------------------------------------------------*\
    | Telemetry availability
    \*--------------------------------------------------------------------------------------------------------------*/

    public final int TELEMETRY_TYPE_MEMORY_HEAP_USED = 1;
    /**
     * Counting HEAP_USED 1 above, the telemetry codes run up to 13 with 3, 6 and 9 left
     * unassigned.
     */
    public final int TELEMETRY_TYPE_MEMORY_HEAP_COMMITTED = 2;
    public final int TELEMETRY_TYPE_MEMORY_NON_HEAP_USED = 4;
    public final int TELEMETRY_TYPE_MEMORY_NON_HEAP_COMMITTED = 5;
    public final int TELEMETRY_TYPE_CPU_USAGE = 7;
    public final int TELEMETRY_TYPE_GC_ACTIVITY = 8;
    public final int TELEMETRY_TYPE_DEVOPS = 10;
    public final int TELEMETRY_TYPE_MBEAN = 11;
    public final int TELEMETRY_TYPE_SCRIPT = 12;
    public final int TELEMETRY_TYPE_SYSTEM_LOAD = 13;

    /*--------------------------------------------------------------------------------------------------------------*\
    | Call tree specific
    \*--------------------------------------------------------------------------------------------------------------*/

    public final int MAXIMUM_EXPANSION = 10000;

    /**
     * All of these are negative, so none can collide with a real source line number, which counts
     * from 1.
     */
    public final int LINE_NUMBER_CURRENT_EXCEPTIONAL = -4;
    public final int LINE_NUMBER_MERGED_EXCEPTIONAL = -5;
    /**
     * START -505 and END -6 bound a span of 500 values, -505 through -6 inclusive. The span lies
     * entirely below -5, so it does not overlap the two single codes above.
     */
    public final int LINE_NUMBER_EXCEPTIONAL_START = -505;
    public final int LINE_NUMBER_EXCEPTIONAL_END = -6;


    /*--------------------------------------------------------------------------------------------------------------*\
    | Probe names
    \*--------------------------------------------------------------------------------------------------------------*/
    public final String PROBE_NAME_PREFIX_SCRIPT = "script.";
    /**
     * Built-in names are this prefix plus a class-like name; for example, PROBE_NAME_JDBC is
     * "builtin.JdbcProbe". Script names use the "script." prefix instead.
     */
    public final String PROBE_NAME_PREFIX_BUILTIN = "builtin.";

    /**
     * Most names end in this suffix. PROBE_NAME_ALL_CUSTOM ("builtin.AllCustom") and
     * INTERCEPTOR_NAME_TRACKING ("builtin.TrackingInterceptor") do not.
     */
    public final String PROBE_NAME_SUFFIX = "Probe";
    public final String PROBE_NAME_PERSISTENCE = PROBE_NAME_PREFIX_BUILTIN + "PersistenceProbe";
    public final String PROBE_NAME_JDBC = PROBE_NAME_PREFIX_BUILTIN + "JdbcProbe";
    public final String PROBE_NAME_JMS = PROBE_NAME_PREFIX_BUILTIN + "JmsProbe";
    public final String PROBE_NAME_JNDI = PROBE_NAME_PREFIX_BUILTIN + "JndiProbe";
    /**
     * This string differs from PROBE_NAME_HTTP_SERVER, so an exact-name lookup with one never
     * matches the other.
     */
    public final String LEGACY_PROBE_NAME_SERVLET = PROBE_NAME_PREFIX_BUILTIN + "ServletProbe";
    public final String PROBE_NAME_HTTP_SERVER = PROBE_NAME_PREFIX_BUILTIN + "HttpServerProbe";
    public final String PROBE_NAME_HTTP_CLIENT = PROBE_NAME_PREFIX_BUILTIN + "HttpClientProbe";
    public final String PROBE_NAME_RMI = PROBE_NAME_PREFIX_BUILTIN + "RmiProbe";
    public final String PROBE_NAME_GRPC = PROBE_NAME_PREFIX_BUILTIN + "GrpcProbe";
    public final String PROBE_NAME_WS = PROBE_NAME_PREFIX_BUILTIN + "WsProbe";
    public final String PROBE_NAME_MONGO_DB = PROBE_NAME_PREFIX_BUILTIN + "MongoDbProbe";
    public final String PROBE_NAME_CASSANDRA = PROBE_NAME_PREFIX_BUILTIN + "CassandraProbe";
    public final String PROBE_NAME_KAFKA_PRODUCER = PROBE_NAME_PREFIX_BUILTIN + "KafkaProducerProbe";
    public final String PROBE_NAME_KAFKA_CONSUMER = PROBE_NAME_PREFIX_BUILTIN + "KafkaConsumerProbe";
    public final String PROBE_NAME_AI = PROBE_NAME_PREFIX_BUILTIN + "AiProbe";
    public final String PROBE_NAME_FILE = PROBE_NAME_PREFIX_BUILTIN + "FileProbe";
    public final String PROBE_NAME_SOCKET = PROBE_NAME_PREFIX_BUILTIN + "SocketProbe";
    public final String PROBE_NAME_PROCESS = PROBE_NAME_PREFIX_BUILTIN + "ProcessProbe";
    public final String PROBE_NAME_POJO = PROBE_NAME_PREFIX_BUILTIN + "PojoProbe";
    public final String PROBE_NAME_CLASS_LOADER = PROBE_NAME_PREFIX_BUILTIN + "ClassLoaderProbe";
    public final String PROBE_NAME_EXCEPTION = PROBE_NAME_PREFIX_BUILTIN + "ExceptionProbe";
    public final String PROBE_NAME_ALL_CUSTOM = PROBE_NAME_PREFIX_BUILTIN + "AllCustom";
    public final String PROBE_NAME_GC = PROBE_NAME_PREFIX_BUILTIN + "GCProbe";

    public final String INTERCEPTOR_NAME_TRACKING = PROBE_NAME_PREFIX_BUILTIN + "TrackingInterceptor";

    public final String PROBE_NAME_EMBEDDED = PROBE_NAME_PREFIX_BUILTIN + "EmbeddedProbe";

    /*--------------------------------------------------------------------------------------------------------------*\
    | Commands
    \*--------------------------------------------------------------------------------------------------------------*/
    public final int COMMAND_RECORD = 87;
    public final int COMMAND_PROBE_TRACKING = 90;
    public final int COMMAND_CONFIGURE_CALL_TREE_TRACKING = 126;
    public final int COMMAND_CHANGE_HTTP_CLIENT_TIMING = 127;


    public final String ZENDENO_PROBE_DEBUG = "zendeno.probeDebug";

    /**
     * Holds 8 bytes. As an array it is not a compile-time constant, so readers reach it at run
     * time rather than inlining its contents.
     */
    final byte[] COMM_MAGIC_NUMBER = {-68, -64, -119, 48, 119, 113, 23, -6};

    /**
     * Codes 0 to 3 are consecutive, and SNAPSHOT_NO_DATA stands apart at 10.
     */
    public final int SNAPSHOT_ERROR = 0;
    public final int SNAPSHOT_CONTENT = 1;
    public final int SNAPSHOT_FILENAME = 2;
    public final int SNAPSHOT_DEFLATED_CONTENT = 3;
    public final int SNAPSHOT_NO_DATA = 10;

    /**
     * Each prefix carries its own trailing separator, ": " or ":", so further text is appended
     * right after it.
     */
    public final String HTTP_SERVER_PROBE_PREFIX = "HTTP: ";
    public final String EXECUTION_SITE_LOCAL_PREFIX = "C1:";
    public final String EXECUTION_SITE_REMOTE_PREFIX = "R1:";

    public final String NATIVE_METHOD_PREFIX = "__ejt_nmp_";
    public final String TRANSIENT_CACHE_FIELD = "__ejt_transient_cache";
    /**
     * Ends with a dot, so appending a simple class name forms a fully qualified name in that
     * package.
     */
    public final String JP_TARGET_PREFIX = "com.zendeno.agent.callee.";
    public final String TARGET_PROBE_FIELD = "probe";
    public final int TOTAL_EVENT_CAP_MULTIPLIER = 4;

    public final boolean DEFAULT_GC = true;
    public final boolean DEFAULT_RETAIN_SOFT = true;
    public final boolean DEFAULT_RETAIN_WEAK = false;
    public final boolean DEFAULT_RETAIN_PHANTOM = false;
    public final boolean DEFAULT_RETAIN_FINALIZER = false;
    public final boolean DEFAULT_CALCULATE_RETAINED = true;



    /*-------------------------------------------------------------------------------------------------------------------*\
        Interception method types.
    \*-------------------------------------------------------------------------------------------------------------------*/
    public final int INTERCEPTION_METHOD_TYPE_LEGACY_SPLIT = 0;
    public final int INTERCEPTION_METHOD_TYPE_SERVLET_DEFAULT_SPLIT = 1;
    public final int INTERCEPTION_METHOD_TYPE_RMI_DEFAULT_SPLIT = 2;
    public final int INTERCEPTION_METHOD_TYPE_EXECUTION_TRACKING = 3;
    public final int INTERCEPTION_METHOD_TYPE_HTTP_TRACKING = 4;
    public final int INTERCEPTION_METHOD_TYPE_EJB_TRACKING = 5;
    public final int INTERCEPTION_METHOD_TYPE_RMI_TRACKING = 6;
    public final int INTERCEPTION_METHOD_TYPE_COROUTINE = 7;
    public final int INTERCEPTION_METHOD_TYPE_COROUTINE_SUB = 8;
    public final int INTERCEPTION_METHOD_TYPE_COROUTINE_FILTERED = 9;
    public final int INTERCEPTION_METHOD_TYPE_COROUTINE_SUB_FILTERED = 10;
    public final int INTERCEPTION_METHOD_TYPE_GRPC_TRACKING = 11;
    public final int INTERCEPTION_METHOD_TYPE_KAFKA_SPLIT = 12;
    /**
     * Sits at 19, just below INTERCEPTION_METHOD_TYPE_SERVLET_SPLIT_START at 20.
     */
    public final int INTERCEPTION_METHOD_TYPE_NETTY_DEFAULT_SPLIT = 19;

    /**
     * MIN and MAX give the span 3 to 11. That span also contains the four coroutine types 7 to 10,
     * so any range check against these bounds includes them too.
     */
    public final int INTERCEPTION_METHOD_TYPE_TRACKING_MIN = INTERCEPTION_METHOD_TYPE_EXECUTION_TRACKING;
    public final int INTERCEPTION_METHOD_TYPE_TRACKING_MAX = INTERCEPTION_METHOD_TYPE_GRPC_TRACKING;

    /**
     * The servlet start at 20 and the netty start at 150 leave 130 values between them, 20 through
     * 149. From NETTY_SPLIT_START to MAX_VALUE there are 50 more, 150 through 199.
     */
    public final int INTERCEPTION_METHOD_TYPE_SERVLET_SPLIT_START = 20;
    public final int INTERCEPTION_METHOD_TYPE_NETTY_SPLIT_START = 150;

    public final int INTERCEPTION_METHOD_TYPE_MAX_VALUE = 200;

    public final int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_START = 1000;
    /**
     * Evaluates to 1200 and stays a compile-time constant because both operands are. The span 1000
     * to 1200 lies well above INTERCEPTION_METHOD_TYPE_MAX_VALUE, which is 200.
     */
    public final int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_MAX_VALUE = INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_START + 200;

    /**
     * Uses JMX ObjectName syntax: the text before the colon is the domain, and
     * type=RemoteController is its single key property.
     */
    public String MBEAN_NAME = "com.zendeno.api.agent.mbean:type=RemoteController";

    /**
     * Declared without final, but as an interface field it is still public, static and final.
     */
    public String DEFAULT_UNRECORDED_METHOD_NAME = "unrecorded";
    /*--------------------------------------------------------------------------------------------------------------*\
        Call tree specials
    \*--------------------------------------------------------------------------------------------------------------*/
    public final int SPECIAL_METHOD_KAFKA_SPRING_LISTENER = 1;

    /**
     * Key of the JVM system property that holds the main class or jar of the running process
     * together with its arguments.
     */
    String SUN_JAVA_COMMAND = "sun.java.command";
}
