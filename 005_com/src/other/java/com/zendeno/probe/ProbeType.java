/*
 * Pairs each AgentProbe constant with a display name looked up from ProbeStrings by key, and
 * exposes both through getters. The lookups run once, while the enum class is initialized, so each
 * constant keeps the string returned at that time.
 */
package com.zendeno.probe;

import com.zendeno.agent.AgentProbe;

public enum ProbeType {

	JDBC(AgentProbe.JDBC, ProbeStrings.getString("probe.jdbc")),
	PERSISTENCE(AgentProbe.PERSISTENCE, ProbeStrings.getString("probe.persistence")),
	MONGO_DB(AgentProbe.MONGO_DB, ProbeStrings.getString("probe.mongodb")),
	CASSANDRA(AgentProbe.CASSANDRA, ProbeStrings.getString("probe.cassandra")),
	HBASE(AgentProbe.HBASE, ProbeStrings.getString("probe.hbase")),
	HTTP_SERVER(AgentProbe.HTTP_SERVER, ProbeStrings.getString("probe.http.server")),
	HTTP_CLIENT(AgentProbe.HTTP_CLIENT, ProbeStrings.getString("probe.http.client")),
	WS(AgentProbe.WS, ProbeStrings.getString("probe.web.services")),
	JNDI(AgentProbe.JNDI, ProbeStrings.getString("probe.jndi")),
	JMS(AgentProbe.JMS, ProbeStrings.getString("probe.jms")),
	RMI(AgentProbe.RMI, ProbeStrings.getString("probe.rmi")),
	GRPC(AgentProbe.GRPC, ProbeStrings.getString("probe.grpc")),
	CLASS_LOADER(AgentProbe.CLASS_LOADER, ProbeStrings.getString("probe.class.loaders")),
	EXCEPTIONS(AgentProbe.EXCEPTIONS, ProbeStrings.getString("probe.exceptions")),
	SOCKET(AgentProbe.SOCKET, ProbeStrings.getString("probe.sockets")),
	FILE(AgentProbe.FILE, ProbeStrings.getString("probe.files")),
	PROCESS(AgentProbe.PROCESS, ProbeStrings.getString("probe.processes")),
	GC(AgentProbe.GC, ProbeStrings.getString("probe.gc")),
	ALL_CUSTOM(AgentProbe.ALL_CUSTOM, ProbeStrings.getString("probe.all.custom"));

	private final String probeName;
	private final AgentProbe agentProbe;

	/**
	 * Parameters arrive as agent probe then name; both fields are final and are set only here.
	 */
	ProbeType(AgentProbe agentProbe, String probeName) {
		this.probeName = probeName;
		this.agentProbe = agentProbe;
	}

	public String getProbeName() {
		return probeName;
	}

	public AgentProbe getAgentProbe() {
		return agentProbe;
	}

}
