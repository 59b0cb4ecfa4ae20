package com.zendeno.platform;

import com.zendeno.agent.AgentProbeType;

/**
 * Pairs each agent probe type with its localized display name. The name is read from Messages
 * once, when the enum is initialised.
 */
public enum ProbeType {

    JDBC(AgentProbeType.JDBC, Messages.getString("probe.jdbc")),
    PERSISTENCE(AgentProbeType.PERSISTENCE, Messages.getString("probe.persistence")),
    MONGO_DB(AgentProbeType.MONGO_DB, Messages.getString("probe.mongodb")),
    CASSANDRA(AgentProbeType.CASSANDRA, Messages.getString("probe.cassandra")),

    HTTP_SERVER(AgentProbeType.HTTP_SERVER, Messages.getString("probe.http.server")),
    HTTP_CLIENT(AgentProbeType.HTTP_CLIENT, Messages.getString("probe.http.client")),
    WS(AgentProbeType.WS, Messages.getString("probe.web.services")),
    JNDI(AgentProbeType.JNDI, Messages.getString("probe.jndi")),

    JMS(AgentProbeType.JMS, Messages.getString("probe.jms")),
    KAFKA_PRODUCER(AgentProbeType.KAFKA_PRODUCER, Messages.getString("probe.kafka.producer")),
    KAFKA_CONSUMER(AgentProbeType.KAFKA_CONSUMER, Messages.getString("probe.kafka.consumer")),
    RMI(AgentProbeType.RMI, Messages.getString("probe.rmi")),
    GRPC(AgentProbeType.GRPC, Messages.getString("probe.grpc")),
    AI(AgentProbeType.AI, Messages.getString("probe.ai")),
    CLASS_LOADER(AgentProbeType.CLASS_LOADER, Messages.getString("probe.class.loaders")),
    EXCEPTIONS(AgentProbeType.EXCEPTIONS, Messages.getString("probe.exceptions")),
    SOCKET(AgentProbeType.SOCKET, Messages.getString("probe.sockets")),
    FILE(AgentProbeType.FILE, Messages.getString("probe.files")),
    PROCESS(AgentProbeType.PROCESS, Messages.getString("probe.processes")),
    GC(AgentProbeType.GC, Messages.getString("probe.gc")),

    /**
     * Represents all custom probes collectively.
     */
    ALL_CUSTOM(AgentProbeType.ALL_CUSTOM, Messages.getString("probe.all.custom"));

    private final String probeName;
    private final AgentProbeType agentType;

    ProbeType(AgentProbeType agentType, String probeName) {
        this.probeName = probeName;
        this.agentType = agentType;
    }

    public String getProbeName() {
        return probeName;
    }

    public AgentProbeType getAgentType() {
        return agentType;
    }
}
