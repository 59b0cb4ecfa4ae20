package com.zendeno.agent;

/**
 * This interface contains all constants that are used across different agent classes.
 */
public interface AgentConstants {

    /** Protocol version. Increment here when the protocol between agent and main program changes */
    public static final int PROTOCOL_VERSION = 59;

    /** Prefix for informational messages sent by the agent. */
    public static final String MESSAGE_PREFIX = "ZendeNo> ";

    /** Major version. */
    public static final int MAJOR_VERSION = 10;

    /** The subdirectory where user-specific files are found. */
    public static final String USER_CONFIG_DIR = ".zendeno" + MAJOR_VERSION;

    /** "Localhost" representation supported by the agent. */
    public static final String HOST_LOCAL_HOST = "127.0.0.1";

    /** Default port that the agent listens on. */
    public static final int DEFAULT_PORT = 8849;

    /** A magic number used for verification of the ZendeNo protocol. */
    public static final int ZENDENO_MAGIC_NUMBER = 0xCAFED00D;

    /* begin time-related constants */

    /** A time type for running time */
    public static final int TIME_TYPE_RUNNING = 1;

    /** A time type for sleeping time */
    public static final int TIME_TYPE_SLEEPING = 2;

    /** A time type for blocking time */
    public static final int TIME_TYPE_BLOCKING = 3;

    /** A time type for all states */
    public static final int TIME_TYPE_ALL_STATES = 4;

    /** A time type for net IO. Used for socket recording */
    public static final int TIME_TYPE_NET_IO = 5;

    /* begin heap constants */

    /** The live heap is to be dumped */
    public static final int HEAP_TYPE_LIVE = 1;

    /** The heap directly after the GC is to be dumped */
    public static final int HEAP_TYPE_GC = 2;

    /** The full heap is to be dumped */
    public static final int HEAP_TYPE_ALL = 3;

    /* begin probe constants */

    /** 0 is an undefined probe type */
    public static final int PROBE_TYPE_UNDEFINED = 0;

    /** A JDBC probe type */
    public static final int PROBE_TYPE_JDBC = -1;

    /** A JMS probe type */
    public static final int PROBE_TYPE_JMS = -2;

    /** A JNDI probe type */
    public static final int PROBE_TYPE_JNDI = -3;

    /** A Servlet probe type */
    public static final int PROBE_TYPE_SERVLET = -4;

    /** An HTTP server probe type (the servlet probe type under its newer name) */
    public static final int PROBE_TYPE_HTTP_SERVER = -4;

    /** A class loader probe type */
    public static final int PROBE_TYPE_CLASS_LOADER = -5;

    /** An interceptor for threads */
    public static final int INTERCEPTOR_TYPE_THREAD = -6;

    /** An interceptor for triggers */
    public static final int INTERCEPTOR_TYPE_TRIGGER = -7;

    /** An interceptor for execution tracking. */
    public static final int INTERCEPTOR_TYPE_TRACKING = -9;

    /** A file probe type. */
    public static final int PROBE_TYPE_FILE = -10;

    /** A socket probe type. */
    public static final int PROBE_TYPE_SOCKET = -11;

    /** A process probe type. */
    public static final int PROBE_TYPE_PROCESS = -12;

    /** A POJO probe type. */
    public static final int PROBE_TYPE_POJO = -13;

    /**
     * A persistence probe type, see also {@link #PROBE_TYPE_SECONDARY_PERSISTENCE_HIBERNATE4}.
     */
    public static final int PROBE_TYPE_PERSISTENCE = -14;

    /** A secondary persistence probe type for Hibernate 4. See {@link #PROBE_TYPE_PERSISTENCE} */
    public static final int PROBE_TYPE_SECONDARY_PERSISTENCE_HIBERNATE4 = -15;

    /** A secondary persistence probe type for EclipseLink. See {@link #PROBE_TYPE_PERSISTENCE} */
    public static final int PROBE_TYPE_SECONDARY_PERSISTENCE_ECLIPSELINK23 = -16;

    /** A secondary persistence probe type for OpenJPA. See {@link #PROBE_TYPE_PERSISTENCE} */
    public static final int PROBE_TYPE_SECONDARY_PERSISTENCE_OPENJPA21 = -17;

    /** A secondary persistence probe mock type. See {@link #PROBE_TYPE_PERSISTENCE} */
    public static final int PROBE_TYPE_SECONDARY_PERSISTENCE_MOCK = -18;

    /** An exception probe type. */
    public static final int PROBE_TYPE_EXCEPTION = -19;

    /** An HTTP client probe type */
    public static final int PROBE_TYPE_HTTP_CLIENT = -21;

    /** An RMI probe type. */
    public static final int PROBE_TYPE_RMI = -32;

    /** A WebServices probe type. */
    public static final int PROBE_TYPE_WS = -33;

    /** An interceptor for remote EJB */
    public static final int INTERCEPTOR_TYPE_REMOTE_EJB = -34;

    /** A MongoDB probe type. */
    public static final int PROBE_TYPE_MONGO_DB = -35;

    /** A Cassandra probe type. */
    public static final int PROBE_TYPE_CASSANDRA = -36;

    /** An HBASE probe type. */
    public static final int PROBE_TYPE_HBASE = -37;

    /** A component interceptor */
    public static final int INTERCEPTOR_TYPE_COMPONENT = -38;

    /** A MBean interceptor */
    public static final int INTERCEPTOR_TYPE_MBEAN = -39;

    /** The Embedded probe type (not an actual probe) */
    public static final int PROBE_TYPE_EMBEDDED = -40;

    /** Sentinel for combining all custom probes (not an actual probe) */
    public static final int PROBE_TYPE_ALL_CUSTOM = -41;

    /** An interceptor for the controller */
    public static final int INTERCEPTOR_TYPE_CONTROLLER = -42;
    
    /** An interceptor for script probes */
    public static final int INTERCEPTOR_TYPE_SCRIPT_PROBE = -43;

    /** A GC probe type */
    public static final int PROBE_TYPE_GC = -46;

    /** A gRPC probe type */
    public static final int PROBE_TYPE_GRPC = -47;

    /** A Kafka producer probe type */
    public static final int PROBE_TYPE_KAFKA_PRODUCER = -48;

    /** A Kafka consumer probe type */
    public static final int PROBE_TYPE_KAFKA_CONSUMER = -49;

    /** An AI probe type */
    public static final int PROBE_TYPE_AI = -50;

    // Component types

    /** Component type for no component. */
    public static final int COMPONENT_NONE = 0;

    /** Component type for servlets */
    public static final int COMPONENT_SERVLET = 1;

    /** Component type for JSP pages */
    public static final int COMPONENT_JSP = 2;

    /** Component type for EJB objects of session beans */
    public static final int COMPONENT_EJB_OBJECT = 3;

    /** Component type for EJB homes */
    public static final int COMPONENT_EJB_HOME = 4;

    /** Component type for filters */
    public static final int COMPONENT_FILTER = 5;

    /** Component type for Stateful EJBs */
    public static final int COMPONENT_EJB_STATEFUL = 6;

    /** Component type for Stateless EJBs */
    public static final int COMPONENT_EJB_STATELESS = 7;

    /** Component type for message-driven EJBs */
    public static final int COMPONENT_EJB_MESSAGE_DRIVEN = 8;

    /** Component type for entity EJBs */
    public static final int COMPONENT_EJB_ENTITY = 9;

    /** Component type for classes implementing Remote interfaces. */
    public static final int COMPONENT_RMI_REMOTE = 10;

    /** Component type for RMI implementation classes */
    public static final int COMPONENT_RMI_IMPL = 11;

    /** Component type for classes implementing a WebService. */
    public static final int COMPONENT_WEB_SERVICE = 12;

    /** Component type for Remote EJBs */
    public static final int COMPONENT_EJB_REMOTE = 13;

    /** Component type for Singleton EJBs */
    public static final int COMPONENT_EJB_SINGLETON = 14;

    /** Component type for annotation classes. */
    public static final int COMPONENT_ANNOTATION_CLASS = 50;

    /** Split constant for filtered classes, not an actual type. */
    public static final int COMPONENT_SPLIT_FILTERED_CLASS = 51;

    /** Split constant for unfiltered classes, not an actual type. */
    public static final int COMPONENT_SPLIT_UNFILTERED_CLASS = 52;

    /** Component type for javascript components. Split constant, not an actual type. */
    public static final int COMPONENT_SPLIT_JAVA_SCRIPT = 53;

    /* begin component types for cumulation */

    /** Component type for cumulating classes. */
    public static final int COMPONENT_CUMULATION_CLASS = 80;

    /** Component type for unrecorded classes. */
    public static final int COMPONENT_UNRECORDED = 81;

    /** Component type for cumulating filtered stack pieces. */
    public static final int COMPONENT_FILTERED_STACK = 82;

    /* begin cumulation types */

    /** No cumulation */
    public static final int CUMULATION_NONE = 0;

    /** Cumulate by classes */
    public static final int CUMULATION_CLASS = 1;

    /** Cumulate by packages */
    public static final int CUMULATION_PACKAGE = 2;

    /** Cumulate by component types */
    public static final int CUMULATION_COMPONENT = 3;

    /* begin instrumentation types */

    /** VM registered with type "dynamic" */
    public static final int INSTRUMENTATION_TYPE_DYNAMIC = 1;

    /** VM registered with type "sampling" */
    public static final int INSTRUMENTATION_TYPE_SAMPLING = 3;

    /* begin VM-exit handling types */

    /** No action on exit. */
    public static final int VM_EXIT_HANDLING_NONE = 1;

    /** Keep the profiled program alive. */
    public static final int VM_EXIT_HANDLING_KEEP_ALIVE = 2;

    /** Keep the profiled program alive and actively save the snapshot. */
    public static final int VM_EXIT_HANDLING_SAVE_SNAPSHOT = 3;

    /* begin measure times */

    /** Wall-clock time measurement. */
    public static final int TIME_TYPE_ELAPSED = 1;

    /** CPU time measurement. */
    public static final int TIME_TYPE_CPU = 2;

    /* Begin allocation tree recording types */

    /** Record only live objects */
    public static final int ALLOC_TREE_RECORDING_LIVE_ONLY = 1;

    /**
     * Record live and garbage collected objects without class resolution.
     */
    public static final int ALLOC_TREE_RECORDING_LIVE_AND_GCED_WO_CLASS_RES = 2;

    /** Record live and garbage collected objects */
    public static final int ALLOC_TREE_RECORDING_LIVE_AND_GCED = 3;

    /* Begin property names */

    /** Property that indicates the presence of the ZendeNo API. */
    public static final String PROPNAME_ZENDENO_LOADED = "zendeno.loaded";

    /** Property that indicates the agent name. */
    public static final String PROPNAME_PERFINO = "perfino";

    /** Property that indicates the presence of a GUI connection. */
    public static final String PROPNAME_ZENDENO_GUI_CONNECTED = "zendeno.guiConnected";

    /** Property that indicates offline recording. */
    public static final String PROPNAME_ZENDENO_OFFLINE = "zendeno.offline";

    /** Property that indicates the port of the ZendeNo API listener. */
    public static final String PROPNAME_ZENDENO_PORT = "zendeno.port";

    /** Property that indicates the protocol version of the ZendeNo API. */
    public static final String PROPNAME_ZENDENO_PROTOCOL = "zendeno.protocol";

    /* begin telemetry types */

    public static final int TELEMETRY_TYPE_MEMORY_HEAP_USED = 1;
    /**
     * As compile-time constants, these values are copied into every class that reads them, so
     * changing a number means recompiling all of those classes as well.
     */
    public static final int TELEMETRY_TYPE_MEMORY_HEAP_COMMITTED = 2;
    public static final int TELEMETRY_TYPE_MEMORY_NON_HEAP_USED = 4;
    /**
     * The values are not contiguous: 3, 6 and 9 are not assigned here, so code must not treat the
     * types as a dense range or use them directly as array indexes.
     */
    public static final int TELEMETRY_TYPE_MEMORY_NON_HEAP_COMMITTED = 5;
    public static final int TELEMETRY_TYPE_CPU_USAGE = 7;
    public static final int TELEMETRY_TYPE_GC_ACTIVITY = 8;
    /**
     * Telemetry types after the memory, CPU and GC group start at 10.
     */
    public static final int TELEMETRY_TYPE_DEVOPS = 10;
    public static final int TELEMETRY_TYPE_MBEAN = 11;
    public static final int TELEMETRY_TYPE_SCRIPT = 12;

    /** The maximum expansion of Strings that is permitted on the grounds of packed data (used for integrity checks) . */
    public static final int MAXIMUM_EXPANSION = 10000;

    // special line numbers at runtime

    /** Current exceptional line number */
    public static final int LINE_NUMBER_CURRENT_EXCEPTIONAL = -4;

    /** Merged exceptional line numbers */
    public static final int LINE_NUMBER_MERGED_EXCEPTIONAL = -5;

    /** Start of block for locating exceptions in execution tracking */
    public static final int LINE_NUMBER_EXCEPTIONAL_START = -505;

    /** End of block for locating exceptions in execution tracking */
    public static final int LINE_NUMBER_EXCEPTIONAL_END = -6;

    // Probe names

    /** The prefix of a script probe name. */
    public static final String PROBE_NAME_PREFIX_SCRIPT = "script.";

    /** The prefix of a builtin probe name. */
    public static final String PROBE_NAME_PREFIX_BUILTIN = "builtin.";

    /** JPA */
    public static final String PROBE_NAME_PERSISTENCE = "builtin.PersistenceProbe";

    /** JDBC */
    public static final String PROBE_NAME_JDBC = "builtin.JdbcProbe";

    /** JMS */
    public static final String PROBE_NAME_JMS = "builtin.JmsProbe";

    /** JNDI */
    public static final String PROBE_NAME_JNDI = "builtin.JndiProbe";

    /** Servlet */
    public static final String PROBE_NAME_SERVLET = "builtin.ServletProbe";

    /** HTTP server */
    public static final String PROBE_NAME_HTTP_SERVER = "builtin.HttpServerProbe";

    /** HTTP client */
    public static final String PROBE_NAME_HTTP_CLIENT = "builtin.HttpClientProbe";

    /** gRPC */
    public static final String PROBE_NAME_GRPC = "builtin.GrpcProbe";

    /** Kafka producer */
    public static final String PROBE_NAME_KAFKA_PRODUCER = "builtin.KafkaProducerProbe";

    /** Kafka consumer */
    public static final String PROBE_NAME_KAFKA_CONSUMER = "builtin.KafkaConsumerProbe";

    /** AI */
    public static final String PROBE_NAME_AI = "builtin.AiProbe";

    /** GC */
    public static final String PROBE_NAME_GC = "builtin.GCProbe";

    /** RMI */
    public static final String PROBE_NAME_RMI = "builtin.RmiProbe";

    /** WebServices */
    public static final String PROBE_NAME_WS = "builtin.WsProbe";

    /** MongoDb */
    public static final String PROBE_NAME_MONGO_DB = "builtin.MongoDbProbe";

    /** Cassandra */
    public static final String PROBE_NAME_CASSANDRA = "builtin.CassandraProbe";

    /** HBase */
    public static final String PROBE_NAME_HBASE = "builtin.HbaseProbe";

    /** File */
    public static final String PROBE_NAME_FILE = "builtin.FileProbe";

    /** Socket */
    public static final String PROBE_NAME_SOCKET = "builtin.SocketProbe";

    /** Process */
    public static final String PROBE_NAME_PROCESS = "builtin.ProcessProbe";

    /** POJO */
    public static final String PROBE_NAME_POJO = "builtin.PojoProbe";

    /** Class Loader */
    public static final String PROBE_NAME_CLASS_LOADER = "builtin.ClassLoaderProbe";

    /** Exceptions */
    public static final String PROBE_NAME_EXCEPTION = "builtin.ExceptionProbe";

    /** Sentinel to denote all custom probes combined */
    public static final String PROBE_NAME_ALL_CUSTOM = "builtin.AllCustom";

    // Special internal probes

    /** Tracking interceptor. */
    public static final String INTERCEPTOR_NAME_TRACKING = "builtin.TrackingInterceptor";

    /** Embedded probe */
    public static final String PROBE_NAME_EMBEDDED = "builtin.EmbeddedProbe";

    /** Command to start measurement */
    public static final int COMMAND_RECORD = 87;

    /** Command to start tracking */
    public static final int COMMAND_TRACKING = 90;

    /** Property that activates the probe debugging output */
    public static final String ZENDENO_PROBE_DEBUG = "zendeno.probeDebug";

    /** Used to mark data at socket level that is not considered part of the protocol. */
    public static final byte[] COMM_MAGIC_NUMBER = {(byte) 0xbc, (byte) 0xc0, (byte) 0x89, 0x30, 0x77, 0x71, 0x17, (byte) 0xfa};

    /** Return code on error */
    public static final int SNAPSHOT_ERROR = 0;

    /** Return code if full content was written */
    public static final int SNAPSHOT_CONTENT = 1;

    /** Return code if filename was returned */
    public static final int SNAPSHOT_FILENAME = 2;

    /** Return code if deflated content was returned */
    public static final int SNAPSHOT_DEFLATED_CONTENT = 3;

    /** Return code if no data was returned */
    public static final int SNAPSHOT_NO_DATA = 10;

    /** Used to identify servlet probe events in recordings. */
    public static final String SERVLET_PROBE_PREFIX = "HTTP: ";

    /** Indicates a local execution site. */
    public static final String EXECUTION_SITE_LOCAL_PREFIX = "C1:";

    /** Indicates a remote execution site. */
    public static final String EXECUTION_SITE_REMOTE_PREFIX = "R1:";

    /** Prefix for native method stubs */
    public static final String NATIVE_METHOD_PREFIX = "__ejt_nmp_";

    /** Package name for probe interception callee (callee) */
    public static final String JP_TARGET_PREFIX = "com.zendeno.agent.callee.";

    /** Name of primary probe field (callee) */
    public static final String TARGET_PROBE_FIELD = "probe";

    /** Multiplier for the total event cap. */
    public static final int TOTAL_EVENT_CAP_MULTIPLIER = 4;

    /** Default for whether garbage collections should be processed. */
    public static final boolean DEFAULT_GC = true;

    /** Default for whether soft references should be retained. */
    public static final boolean DEFAULT_RETAIN_SOFT = true;

    /** Default for whether weak references should be retained. */
    public static final boolean DEFAULT_RETAIN_WEAK = false;

    /** Default for whether phantom references should be retained. */
    public static final boolean DEFAULT_RETAIN_PHANTOM = false;

    /** Whether finalizer references should be retained. */
    public static final boolean DEFAULT_RETAIN_FINALIZER = false;

    /** Default for whether retained sizes should be calculated. */
    public static final boolean DEFAULT_CALCULATE_RETAINED = true;

    // method type identifiers for splitting.

    /** For legacy splitting */
    public static final int INTERCEPTION_METHOD_TYPE_LEGACY_SPLIT = 0;

    /** For URL splitting */
    public static final int INTERCEPTION_METHOD_TYPE_URL_DEFAULT_SPLIT = 1;

    /** For RMI splitting */
    public static final int INTERCEPTION_METHOD_TYPE_RMI_DEFAULT_SPLIT = 2;

    /** For execution tracking */
    public static final int INTERCEPTION_METHOD_TYPE_EXECUTION_TRACKING = 3;

    /** For Web Services tracking */
    public static final int INTERCEPTION_METHOD_TYPE_WS_TRACKING = 4;

    /** For EJBs tracking */
    public static final int INTERCEPTION_METHOD_TYPE_EJB_TRACKING = 5;

    /** For RMI tracking */
    public static final int INTERCEPTION_METHOD_TYPE_RMI_TRACKING = 6;

    /** Start of range for split ids for URL splitting */
    public static final int INTERCEPTION_METHOD_TYPE_URL_SPLIT_START = 20;

    /** Max permissible split ID. */
    public static final int INTERCEPTION_METHOD_TYPE_MAX_VALUE = 200;

    /** Start of range for custom split ids */
    public static final int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_START = 1000;

    /** Absolute max permissible split ID */
    public static final int INTERCEPTION_METHOD_TYPE_CUSTOM_SPLIT_MAX_VALUE = 1200;

    // JMX
    /** The name of the management bean. */
    public static final String MBEAN_NAME = "com.zendeno.api.agent.mbean:type=RemoteController";

}
