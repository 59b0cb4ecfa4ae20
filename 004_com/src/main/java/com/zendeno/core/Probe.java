package com.zendeno.core;

import com.zendeno.agent.AgentConstants;
import com.zendeno.settings.ProbeCategory;

import java.util.ArrayList;
import java.util.List;

/**
 * The built-in probes as the frontend shows them: each has the agent's probe name, which keys both
 * the probe configurations of a session and the probe names stored in a recording profile, the
 * category it is listed under, a display name and the name of its payloads. ALL_CUSTOM stands for
 * all custom probes together; it has no category, so it is never listed with the built-in probes.
 */
public enum Probe {
    JDBC(AgentConstants.PROBE_NAME_JDBC, ProbeCategory.DATABASES, "probe.jdbc", "JDBC", "result.jdbc.calls", "JDBC calls"),
    PERSISTENCE(AgentConstants.PROBE_NAME_PERSISTENCE, ProbeCategory.DATABASES, "probe.persistence", "JPA/Hibernate", "result.persistence.operations", "Persistence operations"),
    MONGO_DB(AgentConstants.PROBE_NAME_MONGO_DB, ProbeCategory.DATABASES, "probe.mongodb", "MongoDB", "result.mongodb.operations", "MongoDB operations"),
    CASSANDRA(AgentConstants.PROBE_NAME_CASSANDRA, ProbeCategory.DATABASES, "probe.cassandra", "Cassandra", "result.cassandra.operations", "Cassandra operations"),
    HBASE(AgentConstants.PROBE_NAME_HBASE, ProbeCategory.DATABASES, "probe.hbase", "HBase", "result.hbase.operations", "HBase operations"),
    HTTP_SERVER(AgentConstants.PROBE_NAME_HTTP_SERVER, ProbeCategory.HTTP_RPC_JEE, "probe.http.server", "HTTP Server", "result.http.requests", "HTTP requests"),
    HTTP_CLIENT(AgentConstants.PROBE_NAME_HTTP_CLIENT, ProbeCategory.HTTP_RPC_JEE, "probe.http.client", "HTTP Client", "result.http.requests", "HTTP requests"),
    WS(AgentConstants.PROBE_NAME_WS, ProbeCategory.HTTP_RPC_JEE, "probe.web.services", "Web Services", "result.web.service.calls", "Web service calls"),
    JNDI(AgentConstants.PROBE_NAME_JNDI, ProbeCategory.HTTP_RPC_JEE, "probe.jndi", "JNDI", "result.jndi.calls", "JNDI calls"),
    JMS(AgentConstants.PROBE_NAME_JMS, ProbeCategory.HTTP_RPC_JEE, "probe.jms", "JMS", "result.jms.calls", "JMS calls"),
    RMI(AgentConstants.PROBE_NAME_RMI, ProbeCategory.HTTP_RPC_JEE, "probe.rmi", "RMI", "result.rmi.calls", "RMI calls"),
    CLASS_LOADER(AgentConstants.PROBE_NAME_CLASS_LOADER, ProbeCategory.JVM_AND_CUSTOM, "probe.class.loaders", "Class Loaders", "result.loaded.classes", "Loaded classes"),
    EXCEPTIONS(AgentConstants.PROBE_NAME_EXCEPTION, ProbeCategory.JVM_AND_CUSTOM, "probe.exceptions", "Exceptions", "result.exceptions", "Exceptions"),
    SOCKET(AgentConstants.PROBE_NAME_SOCKET, ProbeCategory.JVM_AND_CUSTOM, "probe.sockets", "Sockets", "result.sockets.operations", "Socket operations"),
    FILE(AgentConstants.PROBE_NAME_FILE, ProbeCategory.JVM_AND_CUSTOM, "probe.files", "Files", "result.file.operations", "File operations"),
    PROCESS(AgentConstants.PROBE_NAME_PROCESS, ProbeCategory.JVM_AND_CUSTOM, "probe.processes", "Processes", "result.process.operations", "Process operations"),
    ALL_CUSTOM(AgentConstants.PROBE_NAME_ALL_CUSTOM, null, "probe.all.custom", "All custom probes", "result.payload", "Payload");

    private final String name;
    private final ProbeCategory type;
    private final String displayName;
    private final String payloadName;

    Probe(String name, ProbeCategory type, String displayKey, String displayText, String payloadKey, String payloadText) {
        this.name = name;
        this.type = type;
        this.displayName = CoreMessages.text(displayKey, displayText);
        this.payloadName = CoreMessages.text(payloadKey, payloadText);
    }

    /**
     * The probe of a stored probe configuration. A configuration is only made for a built-in
     * probe, so an unknown id throws.
     */
    public static Probe forId(String id) {
        Probe probe = forName(id);
        if (probe == null) {
            throw new IllegalArgumentException("Unknown probe " + id);
        }
        return probe;
    }

    /**
     * Returns null for a name of no built-in probe, such as the name of another recording.
     */
    public static Probe forName(String name) {
        for (Probe probe : values()) {
            if (probe.name.equals(name)) {
                return probe;
            }
        }
        return null;
    }

    /**
     * The probes of one category in declaration order.
     */
    public static List<Probe> getProbes(ProbeCategory type) {
        List<Probe> probes = new ArrayList<>();
        for (Probe probe : values()) {
            if (probe.type == type) {
                probes.add(probe);
            }
        }
        return probes;
    }

    /**
     * The key of the probe's configuration in a session.
     */
    public String getId() {
        return name;
    }

    /**
     * The name stored in a recording profile; the same as the id.
     */
    public String getName() {
        return name;
    }

    /**
     * Null for ALL_CUSTOM.
     */
    public ProbeCategory getType() {
        return type;
    }

    /**
     * The class loader probe records its events always, so it offers no choice to record them.
     */
    public boolean isAlwaysRecorded() {
        return this == CLASS_LOADER;
    }

    /**
     * Whether payloads can be annotated into the call tree. The HTTP server probe splits the call
     * tree instead; class loads and exceptions have no payloads to annotate.
     */
    public boolean supportsAnnotation() {
        switch (this) {
            case CLASS_LOADER:
            case EXCEPTIONS:
            case HTTP_SERVER:
                return false;
            default:
                return true;
        }
    }

    /**
     * What one payload of this probe is called, e.g. "JDBC calls".
     */
    public String getPayloadName() {
        return payloadName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
