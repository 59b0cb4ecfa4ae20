package com.zendeno.api.platform.structures;

/**
 * Represents a single payload in a method nested in the call tree.
 */
public interface Payload {
    /**
     * Payload type id for JDBC.
     */
    int PAYLOAD_TYPE_JDBC = -1;
    /**
     * Payload type id for JMS.
     */
    int PAYLOAD_TYPE_JMS = -2;
    /**
     * Payload type id for JNDI.
     */
    int PAYLOAD_TYPE_JNDI = -3;
    /**
     * Payload type id for servlet.
     */
    int PAYLOAD_TYPE_SERVLET = -4;

    /**
     * Payload name for JDBC.
     */
    String PAYLOAD_NAME_JDBC = "builtin.JdbcProbe";
    /**
     * Payload name for JMS.
     */
    String PAYLOAD_NAME_JMS = "builtin.JmsProbe";
    /**
     * Payload name for JNDI.
     */
    String PAYLOAD_NAME_JNDI = "builtin.JndiProbe";
    /**
     * Payload name for servlet.
     */
    String PAYLOAD_NAME_SERVLET = "builtin.ServletProbe";
    /**
     * Payload name for exceptions.
     */
    String PAYLOAD_NAME_EXCEPTION = "builtin.ExceptionProbe";
    /**
     * Payload name for all user-defined probes.
     */
    String PAYLOAD_NAME_ALL_CUSTOM_PROBES = "builtin.AllCustom";

    /**
     * Returns the type id of the payload group.
     */
    int getType();

    /**
     * Returns the description of the payload group.
     */
    String getDescription();

    /**
     * Returns the invocation count of the payload group.
     */
    int getCount();

    /**
     * Returns the accumulated runnable time of the payload group.
     */
    long getRunnableMicro();

    /**
     * Returns the accumulated wait time of the payload group.
     */
    long getWaitingMicro();

    /**
     * Returns the accumulated blocked time of the payload group.
     */
    long getBlockedMicro();

    /**
     * Returns the accumulated net I/O time of the payload group.
     */
    long getNetioMicro();

    /**
     * Returns the timestamp of the payload group.
     */
    long getTimeStampMicro();
}
