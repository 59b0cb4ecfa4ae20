/*
 * Lists the kinds of probes that settings can refer to, each tied to a constant of the platform
 * probe type and carrying display strings, a probe key, a probe class and a weight. Code and name
 * are not stored here but read through the platform type's agent type, so lookups by code or name
 * follow that mapping. Static helpers find constants by index, code, name or group, and instance
 * helpers answer type checks, short names and whether a probe's data is available for a recording
 * version, JVM interface or attach mode.
 */
package com.zendeno.settings;

import com.welneria.framework.listener.EnumLookup;
import com.google.common.collect.Lists;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.hibernate.AbstractJpaInterceptionProbe;
import com.zendeno.agent.probe.jdbc.CassandraProbe;
import com.zendeno.agent.probe.hooks.ClassLoadProbe;
import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.jdbc.ExceptionProbe;
import com.zendeno.agent.probe.jdbc.FileProbe;
import com.zendeno.agent.probe.hbase.HBaseProbe;
import com.zendeno.agent.probe.jdbc.JmsProbe;
import com.zendeno.agent.probe.jdbc.JndiProbe;
import com.zendeno.agent.probe.jdbc.MongoAsyncProbe;
import com.zendeno.agent.probe.jdbc.ProcessProbe;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.probe.jdbc.SocketProbe;
import com.zendeno.agent.probe.jdbc.WebServicesTracker;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.core.comm.AgentInterface;

import java.util.EnumSet;
import java.util.List;

public enum ProbeType {
	/**
	 * Arguments run: platform type, description, group, plural name, singular name, attribute
	 * name, operation name, probe key, probe class, weight; the group comes third here but is
	 * stored apart from the other names.
	 */
	JDBC(com.zendeno.platform.ProbeType.JDBC, "JDBC connections and execution of statements", ConfigCategory.DATABASES, "Connections", "Connection", "Connection String", "JDBC calls", "probe_jdbc", JdbcConnectionProbe.class, 1.0d),
	PERSISTENCE(com.zendeno.platform.ProbeType.PERSISTENCE, "JPA/Hibernate operations and statistics", ConfigCategory.DATABASES, "", "", "", "Persistence operations", "probe_persistence", AbstractJpaInterceptionProbe.class, 2.0d),
	MONGO_DB(com.zendeno.platform.ProbeType.MONGO_DB, "Database operations for MongoDB", ConfigCategory.DATABASES, null, null, null, "MongoDB database operations", "probe_nosql", MongoAsyncProbe.class, 0.8d),
	CASSANDRA(com.zendeno.platform.ProbeType.CASSANDRA, "Database operations for Cassandra", ConfigCategory.DATABASES, null, null, null, "Cassandra database operations", "probe_nosql", CassandraProbe.class, 0.8d),
	HBASE(com.zendeno.platform.ProbeType.HBASE, "Database operations for HBase", ConfigCategory.DATABASES, null, null, null, "HBase database operations", "probe_nosql", HBaseProbe.class, 0.8d),
	SERVLET(com.zendeno.platform.ProbeType.HTTP_SERVER, "URLs from servlet and JSP invocations", ConfigCategory.PROBES, "Servlet", null, null, "URL invocation", "probe_url", ServletProbe.class, 0.5d),
	JNDI(com.zendeno.platform.ProbeType.JNDI, "JNDI bindings, searches, lookups and other operations", ConfigCategory.PROBES, null, null, null, "JNDI calls", "probe_jndi", JndiProbe.class, 0.8d),
	JMS(com.zendeno.platform.ProbeType.JMS, "JMS messages including message driven beans", ConfigCategory.PROBES, null, null, null, "JMS calls", "probe_jms", JmsProbe.class, 0.8d),
	/**
	 * No probe class: the agent's RmiProbe builds only patched into java.rmi, so like ALL_CUSTOM this
	 * type has no metadata from getMetaData2.
	 */
	RMI(com.zendeno.platform.ProbeType.RMI, "RMI client and server calls", ConfigCategory.PROBES, null, null, null, "RMI calls", "probe_rmi", null, 1.0d),
	WS(com.zendeno.platform.ProbeType.WS, "JAX-WS client calls", ConfigCategory.PROBES, null, null, null, "Web service calls", "probe_ws", WebServicesTracker.class, 1.0d),
	CLASS_LOADER(com.zendeno.platform.ProbeType.CLASS_LOADER, "Class loaders and their loaded classes", ConfigCategory.PROBES, "Class Loaders", "Class Loader", "Class Loader Class", "Loaded classes", "probe_classes", ClassLoadProbe.class, 0.5d),
	EXCEPTIONS(com.zendeno.platform.ProbeType.EXCEPTIONS, "Thrown exceptions", ConfigCategory.PROBES, null, null, null, "Exceptions", "probe_exception", ExceptionProbe.class, 0.3d),
	SOCKET(com.zendeno.platform.ProbeType.SOCKET, "I/O operations for sockets", ConfigCategory.PROBES, "Sockets", "Socket", "Socket Address", "Socket operations", "probe_socket", SocketProbe.class, 1.2d),
	FILE(com.zendeno.platform.ProbeType.FILE, "File I/O operations in streams and channels", ConfigCategory.PROBES, "Files", "File", "File Name", "File operations", "probe_file", FileProbe.class, 2.0d),
	PROCESS(com.zendeno.platform.ProbeType.PROCESS, "Launched processes with stream I/O", ConfigCategory.PROBES, "Processes", "Process", "Command Line", "Process operations", "probe_process", ProcessProbe.class, 1.2d),
	ALL_CUSTOM(com.zendeno.platform.ProbeType.ALL_CUSTOM, "All custom probes", null, null, null, null, "Payload", "probe_custom", null, 0.5d);
	
	/**
	 * Holds the fifteen constants other than ALL_CUSTOM, in declaration order.
	 */
	public static final EnumSet<ProbeType> nonCustomProbes = EnumSet.complementOf(EnumSet.of(ALL_CUSTOM));
	/**
	 * Built from values(), so fromIndex and allNames follow the declaration order of the
	 * constants.
	 */
	private static final EnumLookup<ProbeType> lookup = new EnumLookup<>(values());
	
	private com.zendeno.platform.ProbeType agentType;
	private String description;
	private String pluralName;
	private String singularName;
	private String attributeName;
	private String operationName;
	private String probeKey;
	private Class<? extends ProbeBase> probeClass;
	private ConfigCategory group;
	private double weight;
	
	/**
	 * Caches the metadata built by getMetaData2; null until the first successful creation.
	 */
	private transient ProbeMetaData metaData;
	
	public static String[] allNames() {
		return lookup.getNames();
	}
	
	public static ProbeType fromIndex(int index) {
		return lookup.get(index);
	}
	
	/**
	 * Scans the constants in declaration order and returns the first whose agent type id equals
	 * code, or null when none matches.
	 */
	public static ProbeType fromCode(int code) {
		for (ProbeType type : values()) {
			if (type.getCode() == code) {
				return type;
			}
		}
		return null;
	}
	
	/**
	 * Same search as findByName, but an unknown name ends in a RuntimeException instead of null.
	 */
	public static ProbeType getByName(String name) {
		ProbeType type = findByName(name);
		if (type != null) {
			return type;
		}
		throw new RuntimeException("Unknown probe " + name);
	}
	
	public static ProbeType findByName(String name) {
		for (ProbeType type : values()) {
			// Case-sensitive match against the agent type's name, not the enum constant's own
			// name.
			if (type.getName().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Compares groups by identity and keeps declaration order: DATABASES gives JDBC, PERSISTENCE,
	 * MONGO_DB, CASSANDRA and HBASE, while a null group matches only ALL_CUSTOM.
	 */
	public static List<ProbeType> listByGroup(ConfigCategory group) {
		List<ProbeType> result = Lists.newArrayList();
		
		for (ProbeType type : values()) {
			if (type.getGroup() == group) {
				result.add(type);
			}
		}
		return result;
	}

	private ProbeType(com.zendeno.platform.ProbeType agentType, String description, ConfigCategory group, String pluralName, String singularName, String attributeName, String operationName, String probeKey, Class<? extends ProbeBase> probeClass, double weight) {
		this.agentType = agentType;
		this.description = description;
		this.group = group;
		this.pluralName = pluralName;
		this.singularName = singularName;
		this.attributeName = attributeName;
		this.operationName = operationName;
		this.probeKey = probeKey;
		this.probeClass = probeClass;
		this.weight = weight;
	}

	public ConfigCategory getGroup() {
		return group;
	}	
	
	/**
	 * Creates one instance of the probe class through its no-argument constructor and keeps its
	 * metadata; if instantiation fails, the trace is printed, null is returned and the next call
	 * tries again.
	 */
	public ProbeMetaData getMetaData2() {
		if (metaData == null) {
			try {
				metaData = getProbeClass().newInstance().getMetaData();
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		
		return metaData;
	}
	
	public double getWeight() {
		return weight;
	}

	public String getProbeKey() {
		return probeKey;
	}

	/**
	 * Derived on each call from the platform type, and it is the value fromCode matches against.
	 */
	public int getCode() {
		return agentType.getAgentType().getId();
	}
	
	public String getName() {
		return agentType.getAgentType().getName();
	}
	
	public String getDescription() {
		return description;
	}
	
	public String getPluralName() {
		return pluralName;
	}
	
	/**
	 * Only JDBC swaps its plural name, Connections, for this label; every other constant returns
	 * its plural name, which may be null.
	 */
	public String getDisplayLabel() {
		if(this ==  JDBC) return "Physical connections";
		return pluralName;
	}
	
	public String getSingularName() {
		return singularName;
	}
	
	public String getAttributeName() {
		return attributeName;
	}
	
	public String getOperationName() {
		return operationName;
	}

	public Class<? extends ProbeBase> getProbeClass() {
		return probeClass;
	}
	
	/**
	 * Only FILE is affected: a recording version of 7 gives true, 8 or higher gives false, and
	 * every other constant always gives false.
	 */
	public boolean isUnavailableForVersion(int recordingVersion) {
		return this == FILE && recordingVersion < 8;
	}
	
	@Override
	public String toString() {
		// Shows the platform type's probe name, which getShortName also falls back to.
		return agentType.getProbeName();
	}
	
	/**
	 * Only PROCESS ever gets a message; the IBM check comes first, so it wins even in attach mode.
	 * For PROCESS with attach true the result is "In attach mode, data for process I/O is not
	 * available. Please use an integration wizard to avoid this limitation." With attach false and
	 * an interface below JVMTI11, the Java 1.5 prefix and the Java 1.6 suffix are used instead.
	 * Null means no limitation.
	 */
	public String getUnavailableMessage(boolean attach, AgentInterface jvmVersion) {
		if (this == PROCESS) {
			if (jvmVersion == AgentInterface.JVMTI11_RESTRICTED) {
				return "On IBM VMs, data for process I/O is not available.";
			} else if (attach || !jvmVersion.isAtLeast(AgentInterface.JVMTI11)) {
				StringBuilder b = new StringBuilder();
				appendPrefix(attach, b);
				
				b.append("data for process I/O is not available.");
				
				appendSuffix(attach, b);
				
				return b.toString();
			}
		}
		return null;
	}

	/**
	 * The prefix and appendSuffix both switch on the same attach flag, so the two halves of a
	 * message always describe the same cause.
	 */
	private void appendPrefix(boolean attach, StringBuilder b) {
		if (attach) {
			b.append("In attach mode, ");
		} else {
			b.append("With Java 1.5 and lower, ");
		}
	}

	private void appendSuffix(boolean attach, StringBuilder b) {
		if (attach) {
			b.append(" Please use an integration wizard to avoid this limitation.");
		} else {
			b.append(" Please profile with Java 1.6 or higher to avoid this limitation.");
		}
	}

	public boolean isFile() {
		return (this == FILE);
	}

	/**
	 * PERSISTENCE and WS get fixed abbreviations; every other constant falls back to the same
	 * probe name that toString gives.
	 */
	public String getShortName() {
		switch (this) {
		case PERSISTENCE:
			return "JPA";
		case WS:
			return "WS";
		default:
			return agentType.getProbeName();
		}
	}

	public boolean isClassLoader() {
		return (this == CLASS_LOADER);
	}

	/**
	 * CLASS_LOADER, EXCEPTIONS and SERVLET answer false; the other thirteen constants, ALL_CUSTOM
	 * included, answer true.
	 */
	public boolean isInstrumentable() {
		switch (this) {
		case CLASS_LOADER:
		case EXCEPTIONS:
		case SERVLET:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Gives 1 for JDBC and 0 for every other constant, as a numeric form of isJdbc.
	 */
	public int getJdbcValue() {
		return (this == JDBC) ? 1 : 0;
	}

	public boolean isJdbc() {
		return (this == JDBC);
	}

	/**
	 * True for every constant except SERVLET, so ALL_CUSTOM counts as generic too.
	 */
	public boolean isGeneric() {
		return (this != SERVLET);
	}

	public boolean isServlet() {
		return (this == SERVLET);
	}

	/**
	 * Answers exactly as isServlet does, since only SERVLET is matched.
	 */
	public boolean isServletRelated() {
		return (this == SERVLET);
	}
}
