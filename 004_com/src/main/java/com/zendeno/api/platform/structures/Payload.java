package com.zendeno.api.platform.structures;

/**
 * <p> Payloads of trees store descriptions and times for payloads like JDBC queries or HTTP requests
 * per node. There are builtin payloads for common technologies and for custom probes. </p>
 *
 */
public interface Payload {

    /** Payload type ID of JDBC probe payloads. */
    int PAYLOAD_TYPE_JDBC = -1;

    /** Payload type ID of JMS probe payloads. */
    int PAYLOAD_TYPE_JMS = -2;

    /** Payload type ID of JNDI probe payloads. */
    int PAYLOAD_TYPE_JNDI = -3;

    /** Payload type ID of HTTP server probe payloads. */
    int PAYLOAD_TYPE_HTTP_SERVER = -4;

    /** Payload type ID of HTTP client probe payloads. */
    int PAYLOAD_TYPE_HTTP_CLIENT = -21;

    /** Internal payload name of JDBC probe payloads. */
    String PAYLOAD_NAME_JDBC = "builtin.JdbcProbe";

    /** Internal payload name of JMS probe payloads. */
    String PAYLOAD_NAME_JMS = "builtin.JmsProbe";

    /** Internal payload name of JNDI probe payloads. */
    String PAYLOAD_NAME_JNDI = "builtin.JndiProbe";

    /** Internal payload name of HTTP server payloads. */
    String PAYLOAD_NAME_HTTP_SERVER = "builtin.HttpServerProbe";

    /** Internal payload name of HTTP client payloads. */
    String PAYLOAD_NAME_HTTP_CLIENT = "builtin.HttpClientProbe";

    /** Internal payload name of exception payloads. */
    String PAYLOAD_NAME_EXCEPTION = "builtin.ExceptionProbe";

    /** Internal payload name that stands for all custom probes. */
    String PAYLOAD_NAME_ALL_CUSTOM_PROBES = "builtin.AllCustom";

    /**
     * <p>Obtain the type of this payload.</p>
     *
     * <p>Negative types indicate built-in payload types, such as {@link #PAYLOAD_TYPE_JDBC},
     * {@link #PAYLOAD_TYPE_JMS} and {@link #PAYLOAD_TYPE_JNDI}.</p>
     *
     * @return the type of this payload
     */
    int getType();

    /**
     * Obtain the description of this payload.
     * @return the description of this payload
     */
    String getDescription();

    /**
     * Return the number of payload calls represented by this payload.
     * @return the call count of this payload
     */
    int getCount();

    /**
     * Return the runnable time in microseconds.
     * @return the runnable time of this payload
     */
    long getRunnableMicro();

    /**
     * Return the waiting time in microseconds.
     * @return the waiting time of this payload
     */
    long getWaitingMicro();

    /**
     * Return the blocked time in microseconds.
     * @return the blocked time of this payload
     */
    long getBlockedMicro();

    /**
     * Return the network I/O time in microseconds.
     * @return the network I/O time of this payload
     */
    long getNetioMicro();

    /**
     * Return the timestamp of this payload in microseconds.
     * @return the timestamp of this payload
     */
    long getTimeStampMicro();

}
