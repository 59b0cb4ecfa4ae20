/*
 * Pairs each agent probe with a localized label that CommonMessages looks up when the enum first
 * initializes. The value stored as configKey is the resolved message for keys such as
 * "probe.jdbc", not the key itself. It therefore reflects whatever bundle and locale are in effect
 * at that moment and does not change afterwards.
 */
package com.zendeno.platform;

import com.zendeno.agent.AgentProbe;

public enum ProbeType {
    JDBC(AgentProbe.JDBC, CommonMessages.getString("probe.jdbc")),
    PERSISTENCE(AgentProbe.PERSISTENCE, CommonMessages.getString("probe.persistence")),
    MONGO_DB(AgentProbe.MONGO_DB, CommonMessages.getString("probe.mongodb")),
    CASSANDRA(AgentProbe.CASSANDRA, CommonMessages.getString("probe.cassandra")),
    HBASE(AgentProbe.HBASE, CommonMessages.getString("probe.hbase")),
    HTTP_SERVER(AgentProbe.HTTP_SERVER, CommonMessages.getString("probe.http.server")),
    HTTP_CLIENT(AgentProbe.HTTP_CLIENT, CommonMessages.getString("probe.http.client")),
    WS(AgentProbe.WS, CommonMessages.getString("probe.web.services")),
    JNDI(AgentProbe.JNDI, CommonMessages.getString("probe.jndi")),
    JMS(AgentProbe.JMS, CommonMessages.getString("probe.jms")),
    RMI(AgentProbe.RMI, CommonMessages.getString("probe.rmi")),
    CLASS_LOADER(AgentProbe.CLASS_LOADER, CommonMessages.getString("probe.class.loaders")),
    EXCEPTIONS(AgentProbe.EXCEPTIONS, CommonMessages.getString("probe.exceptions")),
    SOCKET(AgentProbe.SOCKET, CommonMessages.getString("probe.sockets")),
    FILE(AgentProbe.FILE, CommonMessages.getString("probe.files")),
    PROCESS(AgentProbe.PROCESS, CommonMessages.getString("probe.processes")),
    ALL_CUSTOM(AgentProbe.ALL_CUSTOM, CommonMessages.getString("probe.all.custom"));
    /**
     * Holds the text that CommonMessages.getString returned; no code here reassigns either field
     * after construction.
     */
    private String configKey;
    private AgentProbe agentProbe;

    ProbeType(AgentProbe agentProbe, String configKey) {
        this.configKey = configKey;
        this.agentProbe = agentProbe;
    }

    public String getConfigKey() {
        return configKey;
    }

    public AgentProbe getAgentProbe() {
        return agentProbe;
    }
}
