/*
 * Shared constants for the agent: a console message prefix, the loopback host, a default port and
 * an automatic port range, a magic number, and small integer codes for time, heap, annotation,
 * component, cumulation, instrumentation, allocation-recording and telemetry kinds. Interface
 * fields are implicitly public static final, so any class reads them as compile-time constants.
 */
package com.zendeno.agent;

public interface Agent_Interface
{
    String MESSAGE_PREFIX = "ZendeNo> ";

    String HOST_LOCAL_HOST = "127.0.0.1";

    int DEFAULT_PORT = 8849;
    /**
     * AUTO_PORT_START and AUTO_PORT_END bound a port range from 31756 to 40000, apart from the
     * fixed default.
     */
    int AUTO_PORT_START = 31756;
    int AUTO_PORT_END = 40000;

    int ZENDENO_MAGIC_NUMBER = 0xcafed00d;

    int TIME_TYPE_RUNNING = 1;
    int TIME_TYPE_SLEEPING = 2;
    int TIME_TYPE_BLOCKING = 3;
    int TIME_TYPE_ALL_STATES = 4;
    int TIME_TYPE_NET_IO = 5;

    int HEAP_TYPE_LIVE = 1;
    int HEAP_TYPE_GC = 2;
    int HEAP_TYPE_ALL = 3;

    int ANNOTATION_TYPE_UNDEFINED = 0;
    /**
     * Annotation codes are zero or negative, unlike the non-negative COMPONENT_ codes below.
     */
    int ANNOTATION_TYPE_JDBC = -1;
    int ANNOTATION_TYPE_JMS = -2;
    int ANNOTATION_TYPE_JNDI = -3;
    int ANNOTATION_TYPE_URL = -4;
    int ANNOTATION_TYPE_CLASS_LOAD = -5;
    int ANNOTATION_TYPE_THREAD = -6;
    int ANNOTATION_TYPE_TRIGGER = -7;

    int COMPONENT_NONE = 0;
    int COMPONENT_SERVLET = 1;
    int COMPONENT_JSP = 2;
    int COMPONENT_EJB_OBJECT = 3;
    int COMPONENT_EJB_HOME = 4;

    int COMPONENT_ANNOTATION_CLASS = 50;

    int COMPONENT_CUMULATION_CLASS = 80;

    int CUMULATION_NONE = 0;
    int CUMULATION_CLASS = 1;
    int CUMULATION_PACKAGE = 2;
    int CUMULATION_COMPONENT = 3;

    int INSTRUMENTATION_TYPE_DYNAMIC = 1;
    int INSTRUMENTATION_TYPE_SAMPLING = 3;

    /**
     * These reuse the values 1 and 2 of TIME_TYPE_RUNNING and TIME_TYPE_SLEEPING, so a time-type
     * int only has meaning together with the group it was taken from.
     */
    int TIME_TYPE_ELAPSED = 1;
    int TIME_TYPE_CPU = 2;

    int ALLOC_TREE_RECORDING_LIVE_ONLY = 1;
    int ALLOC_TREE_RECORDING_LIVE_AND_GCED_WO_CLASS_RES = 2;
    int ALLOC_TREE_RECORDING_LIVE_AND_GCED = 3;

    String PROPNAME_FORCE_JVMPI = "zendeno.jvmpi";

    int TELEMETRY_TYPE_MEMORY_HEAP_USED = 1;
    int TELEMETRY_TYPE_MEMORY_HEAP_COMMITED = 2;

    int TELEMETRY_TYPE_MEMORY_NON_HEAP_USED = 4;
    int TELEMETRY_TYPE_MEMORY_NON_HEAP_COMMITED = 5;

    int TELEMETRY_TYPE_CPU_USAGE = 7;
    int TELEMETRY_TYPE_GC_ACTIVITY = 8;

}
