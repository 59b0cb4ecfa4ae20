package com.zendeno.platform;


/**
 * Pairs each agent probe type with its localized display name. The name is read from Messages
 * once, when the enum is initialised.
 */
public enum ProbeType {

    JDBC(com.zendeno.agent.ProbeType.JDBC, Messages.getString("probe.jdbc")),
    PERSISTENCE(com.zendeno.agent.ProbeType.PERSISTENCE, Messages.getString("probe.persistence")),
    MONGO_DB(com.zendeno.agent.ProbeType.MONGO_DB, Messages.getString("probe.mongodb")),
    CASSANDRA(com.zendeno.agent.ProbeType.CASSANDRA, Messages.getString("probe.cassandra")),

    HTTP_SERVER(com.zendeno.agent.ProbeType.HTTP_SERVER, Messages.getString("probe.http.server")),
    HTTP_CLIENT(com.zendeno.agent.ProbeType.HTTP_CLIENT, Messages.getString("probe.http.client")),
    WS(com.zendeno.agent.ProbeType.WS, Messages.getString("probe.web.services")),
    JNDI(com.zendeno.agent.ProbeType.JNDI, Messages.getString("probe.jndi")),

    JMS(com.zendeno.agent.ProbeType.JMS, Messages.getString("probe.jms")),
    KAFKA_PRODUCER(com.zendeno.agent.ProbeType.KAFKA_PRODUCER, Messages.getString("probe.kafka.producer")),
    KAFKA_CONSUMER(com.zendeno.agent.ProbeType.KAFKA_CONSUMER, Messages.getString("probe.kafka.consumer")),
    RMI(com.zendeno.agent.ProbeType.RMI, Messages.getString("probe.rmi")),
    GRPC(com.zendeno.agent.ProbeType.GRPC, Messages.getString("probe.grpc")),
    AI(com.zendeno.agent.ProbeType.AI, Messages.getString("probe.ai")),
    CLASS_LOADER(com.zendeno.agent.ProbeType.CLASS_LOADER, Messages.getString("probe.class.loaders")),
    EXCEPTIONS(com.zendeno.agent.ProbeType.EXCEPTIONS, Messages.getString("probe.exceptions")),
    SOCKET(com.zendeno.agent.ProbeType.SOCKET, Messages.getString("probe.sockets")),
    FILE(com.zendeno.agent.ProbeType.FILE, Messages.getString("probe.files")),
    PROCESS(com.zendeno.agent.ProbeType.PROCESS, Messages.getString("probe.processes")),
    GC(com.zendeno.agent.ProbeType.GC, Messages.getString("probe.gc")),

    /**
     * Represents all custom probes collectively.
     */
    ALL_CUSTOM(com.zendeno.agent.ProbeType.ALL_CUSTOM, Messages.getString("probe.all.custom"));

    private final String probeName;
    private final com.zendeno.agent.ProbeType agentType;

    ProbeType(com.zendeno.agent.ProbeType agentType, String probeName) {
        this.probeName = probeName;
        this.agentType = agentType;
    }

    public String getProbeName() {
        return probeName;
    }

    public com.zendeno.agent.ProbeType getAgentType() {
        return agentType;
    }
}
