/*
 * Maps each built-in probe to a numeric type id and a name taken from the shared agent constants,
 * plus a flag. Probes can be resolved back from their name by scanning the entries in declaration
 * order.
 */
package com.zendeno.agent;

import static com.zendeno.agent.AgentConstants.*;

public enum ProbeType implements ProbeDescriptor {

    JDBC(PROBE_TYPE_JDBC, PROBE_NAME_JDBC),
    /**
     * This entry spells its name out as a literal. Callers that look it up with
     * PROBE_NAME_PERSISTENCE only find it while the two strings stay equal.
     */
    PERSISTENCE(PROBE_TYPE_PERSISTENCE, "builtin.PersistenceProbe"),
    MONGO_DB(PROBE_TYPE_MONGO_DB, PROBE_NAME_MONGO_DB),
    CASSANDRA(PROBE_TYPE_CASSANDRA, PROBE_NAME_CASSANDRA),
    HBASE(PROBE_TYPE_HBASE, PROBE_NAME_HBASE),
    ALL_CUSTOM(PROBE_TYPE_ALL_CUSTOM, PROBE_NAME_ALL_CUSTOM),
    HTTP_SERVER(PROBE_TYPE_HTTP_SERVER, PROBE_NAME_HTTP_SERVER),
    HTTP_CLIENT(PROBE_TYPE_HTTP_CLIENT, PROBE_NAME_HTTP_CLIENT),
    JNDI(PROBE_TYPE_JNDI, PROBE_NAME_JNDI),
    JMS(PROBE_TYPE_JMS, PROBE_NAME_JMS),
    KAFKA_PRODUCER(PROBE_TYPE_KAFKA_PRODUCER, PROBE_NAME_KAFKA_PRODUCER),
    KAFKA_CONSUMER(PROBE_TYPE_KAFKA_CONSUMER, PROBE_NAME_KAFKA_CONSUMER),
    RMI(PROBE_TYPE_RMI, PROBE_NAME_RMI),
    GRPC(PROBE_TYPE_GRPC, PROBE_NAME_GRPC),
    AI(PROBE_TYPE_AI, PROBE_NAME_AI, true),
    WS(PROBE_TYPE_WS, PROBE_NAME_WS),
    CLASS_LOADER(PROBE_TYPE_CLASS_LOADER, PROBE_NAME_CLASS_LOADER, true),
    EXCEPTIONS(PROBE_TYPE_EXCEPTION, PROBE_NAME_EXCEPTION, true),
    SOCKET(PROBE_TYPE_SOCKET, PROBE_NAME_SOCKET),
    FILE(PROBE_TYPE_FILE, PROBE_NAME_FILE),
    PROCESS(PROBE_TYPE_PROCESS, PROBE_NAME_PROCESS),
    GC(PROBE_TYPE_GC, PROBE_NAME_GC),
    ;

    private final int id;
    private final String name;
    private final boolean special;

    /**
     * Entries built with two arguments get special set to false; only AI, CLASS_LOADER and
     * EXCEPTIONS pass true.
     */
    ProbeType(int id, String name) {
        this(id, name, false);
    }

    ProbeType(int id, String name, boolean special) {
        this.id = id;
        this.name = name;
        this.special = special;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Returns whether this probe is flagged as special.
     */
    public boolean isSpecial() {
        return special;
    }

    /**
     * Scans values() one by one and returns the first entry whose name equals the argument. A null
     * or unknown name returns null, because equals never matches null.
     */
    public static ProbeType findByName(String name) {
        for (ProbeType probe : values()) {
            if (probe.getName().equals(name)) {
                return probe;
            }
        }
        return null;
    }
}
