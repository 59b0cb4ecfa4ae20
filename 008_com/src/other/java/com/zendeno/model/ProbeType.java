/*
 * Fixed catalogue of built-in probes. Each constant bundles display texts (title, description,
 * category, item, detail and operation labels), a negative numeric code, a probe name, the
 * agent-side class name string and the probe implementation class. Lookups by code or agent class
 * name scan the constants and return null when nothing matches. describeLimitation builds a
 * warning for the process probe based on attach mode and agent interface level. configure switches
 * on settings in a ProbeSettings for some probes.
 */
package com.zendeno.model;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.hooks.FileProbe;
import com.zendeno.agent.probe.hooks.JdbcProbe;
import com.zendeno.agent.probe.hooks.JmsProbe;
import com.zendeno.agent.probe.hooks.JndiProbe;
import com.zendeno.agent.probe.hooks.PersistenceProbe;
import com.zendeno.agent.probe.hooks.ProcessProbe;
import com.zendeno.agent.probe.hooks.ServletProbe;
import com.zendeno.agent.probe.hibernate.SocketProbe;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.model.probe.ProbeSettings;

public enum ProbeType {
	/**
	 * Arguments follow constructor order. A null label marks a missing column or category, while
	 * PERSISTENCE uses empty strings, so callers must handle both. Codes are negative and
	 * distinct, so findByCode finds at most one match.
	 */
	JDBC("JDBC", "Shows JDBC connections and the execution of statements", "Connections", "Connection", "Connection String", "JDBC calls", -1, "probe_jdbc", "builtin.JdbcProbe", JdbcProbe.class),
	PERSISTENCE("JPA/Hibernate", "Shows JPA/Hibernate operations and statistics", "", "", "", "Persistence operations", -14, "probe_persistence", "builtin.PersistenceProbe", PersistenceProbe.class),
	JNDI("JNDI", "Shows JNDI bindings, searches, lookups and other operations", null, null, null, "JNDI calls", -3, "probe_jndi", "builtin.JndiProbe", JndiProbe.class),
	JMS("JMS", "Shows asynchronous and synchronous JMS messages including message driven beans", null, null, null, "JMS calls", -2, "probe_jms", "builtin.JmsProbe", JmsProbe.class),
	SERVLET("Servlets", "Detects URLs in servlet and JSP invocations and splits the call tree for each URL", "Servlet", null, null, "URL invocation", -4, "probe_url", "builtin.ServletProbe", ServletProbe.class),
	SOCKET("Sockets", "Shows I/O operations for sockets", "Sockets", "Socket", "Socket Address", "Socket operations", -11, "probe_socket", "builtin.SocketProbe", SocketProbe.class),
	FILE("Files", "Shows file I/O operations in streams and channels", "Files", "File", "File Name", "File operations", -10, "probe_file", "builtin.FileProbe", FileProbe.class),
	PROCESS("Processes", "Shows launched processes with I/O for their input and output streams", "Processes", "Process", "Command Line", "Process operations", -12, "probe_process", "builtin.ProcessProbe", ProcessProbe.class);

	private String title;
	private String description;
	private String category;
	private String itemName;
	private String detailLabel;
	private String operationLabel;
	private int code;
	private String probeName;
	private String agentClassName;
	private Class<? extends Probe> probeClass;

	/**
	 * Linear scan over values(). Returns null for an unknown code such as 0 or -5, so callers must
	 * check the result.
	 */
	public static ProbeType findByCode(int code) {
		for (ProbeType probeType : values()) {
			if (probeType.getCode() == code)
				return probeType;
		}
		return null;
	}

	/**
	 * Compares from the constant's side, so a null className matches nothing and returns null
	 * instead of throwing.
	 */
	public static ProbeType findByAgentClassName(String className) {
		for (ProbeType probeType : values()) {
			if (probeType.getAgentClassName().equals(className))
				return probeType;
		}
		return null;
	}

	private ProbeType(String title, String description, String category, String itemName, String detailLabel, String operationLabel,
			int code, String probeName, String agentClassName, Class<? extends Probe> probeClass) {
		this.title = title;
		this.description = description;
		this.category = category;
		this.itemName = itemName;
		this.detailLabel = detailLabel;
		this.operationLabel = operationLabel;
		this.code = code;
		this.probeName = probeName;
		this.agentClassName = agentClassName;
		this.probeClass = probeClass;
	}

	public String getProbeName() {
		return probeName;
	}

	public int getCode() {
		return code;
	}

	public String getAgentClassName() {
		return agentClassName;
	}

	public String getDescription() {
		return description;
	}

	public String getCategory() {
		return category;
	}

	public String getItemName() {
		return itemName;
	}

	public String getDetailLabel() {
		return detailLabel;
	}

	public String getOperationLabel() {
		return operationLabel;
	}

	public Class<? extends Probe> getProbeClass() {
		return probeClass;
	}

	@Override
	public String toString() {
		return title;
	}

	public boolean isFileProbe() {
		return this == FILE;
	}

	/**
	 * Only PROCESS can have a limitation. It returns null when not in attach mode and the agent
	 * interface is at least JVMTI11_RESTRICTED. In attach mode the text is "In attach mode, data
	 * for process I/O is not available. Please use an integration wizard to avoid this
	 * limitation.", and jvmtiVersion is never read there, so it may be null.
	 */
	public String describeLimitation(boolean isAttachMode, AgentInterface jvmtiVersion) {
		if (this == PROCESS) {
			if (!isAttachMode && jvmtiVersion.isAtLeast(AgentInterface.JVMTI11_RESTRICTED))
				return null;
			StringBuilder sb = new StringBuilder();
			appendModePrefix(isAttachMode, sb);
			sb.append("data for process I/O is not available.");
			appendModeSuffix(isAttachMode, sb);
			return sb.toString();
		}
		return null;
	}

	private void appendModePrefix(boolean isAttachMode, StringBuilder sb) {
		if (isAttachMode)
			sb.append("In attach mode, ");
		else
			sb.append("With Java 1.5 and lower, ");
	}

	private void appendModeSuffix(boolean isAttachMode, StringBuilder sb) {
		if (isAttachMode)
			sb.append(" Please use an integration wizard to avoid this limitation.");
		else
			sb.append(" Please profile with Java 1.6 or higher to avoid this limitation.");
	}

	public void configure(ProbeSettings target) {
		// Only turns settings on, never off. JDBC, JMS and JNDI get events and hotspots,
		// PERSISTENCE gets hotspots only, and every other probe leaves target unchanged.
		if (this == JDBC || this == JMS || this == JNDI) {
			target.setEventsEnabled(true);
			target.setHotspotsEnabled(true);
		}
		else if (this == PERSISTENCE)
			target.setHotspotsEnabled(true);
	}

}
