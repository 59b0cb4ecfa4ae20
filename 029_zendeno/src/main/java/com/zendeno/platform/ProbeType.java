/*
 * Maps each probe type of the agent's enum onto the same-named platform constant that also carries
 * display text. Callers pass getAgentType to the agent and show getProbeName to users. Both values
 * are fixed per constant and never change after class initialisation.
 */
package com.zendeno.platform;


/**
 * Pairs each agent probe type with its localized display name. The name is read from CommonMessages
 * once, when the enum is initialised.
 */
public enum ProbeType {

    /**
     * Constants sit in three groups separated by blank lines. The constructor takes the agent type
     * first and the display text second, so new entries must keep that order.
     */
    JDBC(com.zendeno.agent.ProbeType.JDBC, CommonMessages.getString("probe.jdbc")),
    PERSISTENCE(com.zendeno.agent.ProbeType.PERSISTENCE, CommonMessages.getString("probe.persistence")),
    MONGO_DB(com.zendeno.agent.ProbeType.MONGO_DB, CommonMessages.getString("probe.mongodb")),
    CASSANDRA(com.zendeno.agent.ProbeType.CASSANDRA, CommonMessages.getString("probe.cassandra")),
    HBASE(com.zendeno.agent.ProbeType.HBASE, CommonMessages.getString("probe.hbase")),

    HTTP_SERVER(com.zendeno.agent.ProbeType.HTTP_SERVER, CommonMessages.getString("probe.http.server")),
    HTTP_CLIENT(com.zendeno.agent.ProbeType.HTTP_CLIENT, CommonMessages.getString("probe.http.client")),
    WS(com.zendeno.agent.ProbeType.WS, CommonMessages.getString("probe.web.services")),
    JNDI(com.zendeno.agent.ProbeType.JNDI, CommonMessages.getString("probe.jndi")),

    JMS(com.zendeno.agent.ProbeType.JMS, CommonMessages.getString("probe.jms")),
    KAFKA_PRODUCER(com.zendeno.agent.ProbeType.KAFKA_PRODUCER, CommonMessages.getString("probe.kafka.producer")),
    KAFKA_CONSUMER(com.zendeno.agent.ProbeType.KAFKA_CONSUMER, CommonMessages.getString("probe.kafka.consumer")),
    RMI(com.zendeno.agent.ProbeType.RMI, CommonMessages.getString("probe.rmi")),
    GRPC(com.zendeno.agent.ProbeType.GRPC, CommonMessages.getString("probe.grpc")),
    AI(com.zendeno.agent.ProbeType.AI, CommonMessages.getString("probe.ai")),
    CLASS_LOADER(com.zendeno.agent.ProbeType.CLASS_LOADER, CommonMessages.getString("probe.class.loaders")),
    EXCEPTIONS(com.zendeno.agent.ProbeType.EXCEPTIONS, CommonMessages.getString("probe.exceptions")),
    SOCKET(com.zendeno.agent.ProbeType.SOCKET, CommonMessages.getString("probe.sockets")),
    FILE(com.zendeno.agent.ProbeType.FILE, CommonMessages.getString("probe.files")),
    PROCESS(com.zendeno.agent.ProbeType.PROCESS, CommonMessages.getString("probe.processes")),
    GC(com.zendeno.agent.ProbeType.GC, CommonMessages.getString("probe.gc")),

    /**
     * Represents all custom probes collectively.
     */
    ALL_CUSTOM(com.zendeno.agent.ProbeType.ALL_CUSTOM, CommonMessages.getString("probe.all.custom"));

    /**
     * The lookups run while the enum initialises. If any getString call throws there, the enum
     * fails to initialise and every later use of the type fails too.
     */
    private final String probeName;
    private final com.zendeno.agent.ProbeType agentType;

    ProbeType(com.zendeno.agent.ProbeType agentType, String probeName) {
        this.probeName = probeName;
        this.agentType = agentType;
    }

    public String getProbeName() {
        return probeName;
    }

    /**
     * Returns the agent's own enum value, e.g. HTTP_CLIENT here gives
     * com.zendeno.agent.ProbeType.HTTP_CLIENT.
     */
    public com.zendeno.agent.ProbeType getAgentType() {
        return agentType;
    }
}
