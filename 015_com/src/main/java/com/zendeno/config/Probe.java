/*
 * A catalog of built-in probes. Each constant bundles its agent ProbeType, its UI texts, its
 * category, a key, the agent probe class and an overhead factor. Static lookups find constants by
 * list index, agent id, name or category. The id and name are taken from the probe type's agent
 * type, so they follow ProbeType rather than the constant names. Instance methods answer UI
 * questions: labels, whether a probe works on a given connection, and why it does not.
 */
package com.zendeno.config;

import com.welneria.framework.listener.EnumLookup;
import com.zendeno.platform.ProbeType;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.jdbc.CassandraProbe;
import com.zendeno.agent.probe.hooks.ClassLoadProbe;
import com.zendeno.agent.probe.jdbc.ExceptionProbe;
import com.zendeno.agent.probe.jdbc.FileProbe;
import com.zendeno.agent.probe.hbase.HBaseProbe;
import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.jdbc.JmsProbe;
import com.zendeno.agent.probe.jdbc.JndiProbe;
import com.zendeno.agent.probe.jdbc.MongoAsyncProbe;
import com.zendeno.agent.probe.jdbc.ProcessProbe;
import com.zendeno.agent.probe.jdbc.SocketProbe;
import com.zendeno.agent.probe.http.ApacheHttpClientProbe;
import com.zendeno.agent.probe.hibernate.AbstractJpaInterceptionProbe;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.probe.jdbc.WebServicesTracker;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.core.model.AgentConnection;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Constructor arguments run: probe type, description, category, tree label, item label, item
 * detail label, operation label, probe key, probe class and overhead factor. A null label means
 * the probe has no such view; RMI and ALL_CUSTOM have no probe class, and ALL_CUSTOM has no
 * category.
 */
public enum Probe {
    JDBC(ProbeType.JDBC, "JDBC connections and execution of statements", ProbeCategory.DATABASES, "Connections", "Connection", "Connection String", "JDBC calls", "probe_jdbc", JdbcConnectionProbe.class, 1.0D),
    PERSISTENCE(ProbeType.PERSISTENCE, "JPA/Hibernate operations and statistics", ProbeCategory.DATABASES, "", "", "", "Persistence operations", "probe_persistence", AbstractJpaInterceptionProbe.class, 2.0D),
    MONGO_DB(ProbeType.MONGO_DB, "Database operations for MongoDB", ProbeCategory.DATABASES, (String)null, (String)null, (String)null, "MongoDB database operations", "probe_nosql", MongoAsyncProbe.class, 0.8D),
    CASSANDRA(ProbeType.CASSANDRA, "Database operations for Cassandra", ProbeCategory.DATABASES, (String)null, (String)null, (String)null, "Cassandra database operations", "probe_nosql", CassandraProbe.class, 0.8D),
    HBASE(ProbeType.HBASE, "Database operations for HBase", ProbeCategory.DATABASES, (String)null, (String)null, (String)null, "HBase database operations", "probe_nosql", HBaseProbe.class, 0.8D),
    SERVLET(ProbeType.HTTP_SERVER, "URLs from servlet and JSP invocations", ProbeCategory.PROBES, "Servlet", (String)null, (String)null, "URL invocation", "probe_servlet", ServletProbe.class, 0.5D),
    HTTP_CLIENT(ProbeType.HTTP_CLIENT, "Outgoing HTTP Requests", ProbeCategory.PROBES, (String)null, (String)null, (String)null, "HTTP Requests", "probe_http", ApacheHttpClientProbe.class, 0.5D),
    WS(ProbeType.WS, "JAX-WS client calls", ProbeCategory.PROBES, (String)null, (String)null, (String)null, "Web service calls", "probe_ws", WebServicesTracker.class, 1.0D),
    JNDI(ProbeType.JNDI, "JNDI bindings, searches, lookups and other operations", ProbeCategory.PROBES, (String)null, (String)null, (String)null, "JNDI calls", "probe_jndi", JndiProbe.class, 0.8D),
    JMS(ProbeType.JMS, "JMS messages including message driven beans", ProbeCategory.PROBES, (String)null, (String)null, (String)null, "JMS calls", "probe_jms", JmsProbe.class, 0.8D),
    RMI(ProbeType.RMI, "RMI client and server calls", ProbeCategory.PROBES, (String)null, (String)null, (String)null, "RMI calls", "probe_rmi", (Class)null, 1.0D),
    CLASS_LOADER(ProbeType.CLASS_LOADER, "Class loaders and their loaded classes", ProbeCategory.PROBES, "Class Loaders", "Class Loader", "Class Loader Class", "Loaded classes", "probe_classes", ClassLoadProbe.class, 0.5D),
    EXCEPTIONS(ProbeType.EXCEPTIONS, "Thrown exceptions", ProbeCategory.PROBES, (String)null, (String)null, (String)null, "Exceptions", "probe_exception", ExceptionProbe.class, 0.3D),
    SOCKET(ProbeType.SOCKET, "I/O operations for sockets", ProbeCategory.PROBES, "Sockets", "Socket", "Socket Address", "Socket operations", "probe_socket", SocketProbe.class, 1.2D),
    FILE(ProbeType.FILE, "File I/O operations in streams and channels", ProbeCategory.PROBES, "Files", "File", "File Name", "File operations", "probe_file", FileProbe.class, 2.0D),
    PROCESS(ProbeType.PROCESS, "Launched processes with stream I/O", ProbeCategory.PROBES, "Processes", "Process", "Command Line", "Process operations", "probe_process", ProcessProbe.class, 1.2D),
    ALL_CUSTOM(ProbeType.ALL_CUSTOM, "All custom probes", (ProbeCategory)null, (String)null, (String)null, (String)null, "Payload", "probe_custom", (Class)null, 0.5D);

    /**
     * Every constant except ALL_CUSTOM.
     */
    public static final EnumSet<Probe> standardProbes = EnumSet.complementOf(EnumSet.of(ALL_CUSTOM));
    /**
     * Built over values() in declaration order; names and ofIndex go through this lookup.
     */
    private static final EnumLookup<Probe> probeLookup = new EnumLookup<>(values());
    private ProbeType probeType;
    private String description;
    private ProbeCategory category;
    private String treeLabel;
    private String itemLabel;
    private String itemDetailLabel;
    private String operationLabel;
    private String probeKey;
    private Class<? extends ProbeBase> probeClass;
    private double overheadFactor;
    private transient ProbeMetaData metaData;

    public static String[] names() {
        return probeLookup.getNames();
    }

    public static Probe ofIndex(int selectedIndex) {
        return (Probe)probeLookup.get(selectedIndex);
    }

    /**
     * A linear scan over all constants that compares each agent id; it returns null when none
     * matches, and the first match in declaration order wins.
     */
    public static Probe findById(int id) {
        Probe[] probes = values();
        int count = probes.length;

        for(int index = 0; index < count; ++index) {
            Probe p = probes[index];
            if (p.getId() == id) {
                return p;
            }
        }

        return null;
    }

    /**
     * The throwing variant of findByName, for callers that treat an unknown name as an error.
     */
    public static Probe getByName(String n) {
        Probe result = findByName(n);
        if (result != null) {
            return result;
        } else {
            throw new RuntimeException("Unknown probe " + n);
        }
    }

    public static Probe findByName(String n) {
        Probe[] probes = values();
        int count = probes.length;

        for(int index = 0; index < count; ++index) {
            Probe p = probes[index];
            // The comparison is exact and case-sensitive against the agent type's name, not the
            // constant name.
            if (p.getName().equals(n)) {
                return p;
            }
        }

        return null;
    }

    /**
     * Keeps declaration order; passing null returns only ALL_CUSTOM, the one constant without a
     * category.
     */
    public static List<Probe> getByCategory(ProbeCategory category) {
        List<Probe> result = new ArrayList();
        Probe[] probes = values();
        int count = probes.length;

        for(int index = 0; index < count; ++index) {
            Probe p = probes[index];
            if (p.getCategory() == category) {
                result.add(p);
            }
        }

        return result;
    }

    private Probe(ProbeType probeType, String description, ProbeCategory category, String treeLabel, String itemLabel, String itemDetailLabel, String operationLabel, String probeKey, Class<? extends ProbeBase> probeClass, double overheadFactor) {
        this.probeType = probeType;
        this.description = description;
        this.category = category;
        this.treeLabel = treeLabel;
        this.itemLabel = itemLabel;
        this.itemDetailLabel = itemDetailLabel;
        this.operationLabel = operationLabel;
        this.probeKey = probeKey;
        this.probeClass = probeClass;
        this.overheadFactor = overheadFactor;
    }

    public ProbeCategory getCategory() {
        return this.category;
    }

    /**
     * Creates a throwaway probe instance once and caches its metadata in the transient field. If
     * instantiation fails, the stack trace is printed and null is returned, and the next call
     * tries again.
     */
    public ProbeMetaData getMetaData2() {
        if (this.metaData == null) {
            try {
                this.metaData = this.probeClass.newInstance().getMetaData();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return this.metaData;
    }

    public double getOverheadFactor() {
        return this.overheadFactor;
    }

    public String getProbeKey() {
        return this.probeKey;
    }

    public int getId() {
        return this.probeType.getAgentType().getId();
    }

    public String getName() {
        return this.probeType.getAgentType().getName();
    }

    public String getDescription() {
        return this.description;
    }

    public String getTreeLabel() {
        return this.treeLabel;
    }

    /**
     * Only JDBC replaces its tree label with "Physical connections".
     */
    public String getConnectionLabel() {
        return this == JDBC ? "Physical connections" : this.treeLabel;
    }

    public String getItemLabel() {
        return this.itemLabel;
    }

    public String getItemDetailLabel() {
        return this.itemDetailLabel;
    }

    public String getOperationLabel() {
        return this.operationLabel;
    }

    @Override
    public String toString() {
        return this.probeType.getProbeName();
    }

    /**
     * Only FILE is limited, and only for platform types below 8: type 7 gives true, type 8 gives
     * false.
     */
    public boolean isLimitedFor(int platformType) {
        return this == FILE && platformType < 8;
    }

    /**
     * Only PROCESS can produce a message; null means nothing to report. An unsupported VM is
     * checked first. Then attach mode, or a VM below Java 6, gives for example "In attach mode,
     * data for process I/O is not available. Please use an integration wizard to avoid this
     * limitation."
     */
    public String getUnavailableMessage(boolean attachMode, AgentConnection profilingConnection) {
        if (this == PROCESS) {
            if (!profilingConnection.isProcessIoSupported()) {
                return "On " + profilingConnection.getVmDescription() + ", data for process I/O is not available.";
            }
            if (attachMode || !profilingConnection.isJava6OrHigher()) {
                StringBuilder builder = new StringBuilder();
                this.appendModeDescription(attachMode, profilingConnection, builder);
                builder.append("data for process I/O is not available.");
                this.appendLimitation(attachMode, builder);
                return builder.toString();
            }
        }
        return null;
    }

    private void appendModeDescription(boolean attachMode, AgentConnection profilingConnection, StringBuilder builder) {
        if (attachMode) {
            builder.append("In attach mode, ");
        } else {
            builder.append("With ").append(profilingConnection.getVmDescription()).append(", ");
        }

    }

    private void appendLimitation(boolean attachMode, StringBuilder builder) {
        if (attachMode) {
            builder.append(" Please use an integration wizard to avoid this limitation.");
        } else {
            builder.append(" Please profile with Java 1.6 or higher to avoid this limitation.");
        }

    }

    /**
     * Only FILE and EXCEPTIONS depend on the connection. An unsupported exception probe on a
     * connection whose attach state is TRUE reports NO_ATTACH, so the UI can tell an attach
     * limitation apart from a general one.
     */
    public Availability getAvailability(AgentConnection connection) {
        if (this == FILE) {
            return connection.isFileProbeSupported() ? Availability.YES : Availability.NO_GENERAL;
        } else if (this != EXCEPTIONS) {
            return Availability.YES;
        } else if (connection.isExceptionProbeSupported()) {
            return Availability.YES;
        } else if (connection.getAttachState() == AgentConnection.AttachState.TRUE) {
            return Availability.NO_ATTACH;
        } else {
            return Availability.NO_GENERAL;
        }
    }

    /**
     * PERSISTENCE and WS get short names; every other constant uses the same probe name as
     * toString.
     */
    public String getDisplayName() {
        switch(this) {
            case PERSISTENCE:
                return "JPA";
            case WS:
                return "WS";
            default:
                return this.probeType.getProbeName();
        }
    }

    public boolean isClassLoader() {
        return this == CLASS_LOADER;
    }

    /**
     * CLASS_LOADER, EXCEPTIONS and SERVLET return false; every other constant returns true.
     */
    public boolean supportsSelection() {
        switch(this) {
            case CLASS_LOADER:
            case EXCEPTIONS:
            case SERVLET:
                return false;
            default:
                return true;
        }
    }

    /**
     * JDBC ranks 1 and all other probes rank 0.
     */
    public int getPriority() {
        return this == JDBC ? 1 : 0;
    }

    public boolean isJdbc() {
        return this == JDBC;
    }

    public boolean isGenericProbe() {
        return this != SERVLET;
    }

    public boolean isServletProbe() {
        return this == SERVLET;
    }

    public boolean hasServletUrls() {
        return this == SERVLET;
    }

    /**
     * NO_ATTACH marks a probe that is unavailable because the session is attached; NO_GENERAL
     * marks one that is unavailable for any other reason.
     */
    public static enum Availability {
        YES,
        NO_GENERAL,
        NO_ATTACH
    }
}
