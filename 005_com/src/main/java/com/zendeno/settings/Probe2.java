/*
 * Lists the profiler's probes as enum constants, each tying a platform ProbeType to display texts,
 * a category, a tag string, an optional probe class and a weight. The text arguments go through
 * MessageBundle.getMessage when the enum class initializes, so the fields named *Key hold resolved
 * text, not bundle keys. Identity comes from the ProbeType: getId and getKey read its agent type,
 * and fromId, findByKey and parseProbe scan values() in declaration order. Instance methods answer
 * per-probe questions such as attach support, availability against an AgentConnection and lazily
 * created metadata.
 */
package com.zendeno.settings;

import com.zendeno.backend.MessageBundle;

import com.welneria.framework.listener.EnumLookup;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.jdbc.CassandraProbe;
import com.zendeno.agent.probe.hooks.ClassLoadProbe;
import com.zendeno.agent.probe.jdbc.ExceptionProbe;
import com.zendeno.agent.probe.jdbc.FileProbe;
import com.zendeno.agent.probe.hbase.HBaseProbe;
import com.zendeno.agent.probe.jdbc.JdbcConnectionProbe;
import com.zendeno.agent.probe.jdbc.JmsProbe;
import com.zendeno.agent.probe.jdbc.JndiProbe;
import com.zendeno.agent.probe.jdbc.ProcessProbe;
import com.zendeno.agent.probe.jdbc.SocketProbe;
import com.zendeno.agent.probe.http.ApacheHttpClientProbe;
import com.zendeno.agent.probe.jdbc.MongoAsyncProbe;
import com.zendeno.agent.probe.hibernate.AbstractJpaInterceptionProbe;
import com.zendeno.agent.probe.grpc.GrpcProbe;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.probe.jdbc.WebServicesTracker;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.core.model.AgentConnection;
import com.zendeno.platform.ProbeType;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum Probe2 {
	JDBC(ProbeType.JDBC, MessageBundle.getMessage("probe.jdbc.description"), ProbeCategory.DATABASES,
            MessageBundle.getMessage("control.objects.connections"), MessageBundle.getMessage("control.object.connection"),
            MessageBundle.getMessage("control.object.header.connection.string"), MessageBundle.getMessage("result.jdbc.calls"),
            "probe_jdbc", JdbcConnectionProbe.class, 1),
    /**
     * Unlike most constants, PERSISTENCE passes empty strings rather than null for its object
     * texts, so a caller testing for a missing text has to handle both.
     */
    PERSISTENCE(ProbeType.PERSISTENCE, MessageBundle.getMessage("probe.persistence.description"), ProbeCategory.DATABASES, "", "", "",
            MessageBundle.getMessage("result.persistence.operations"), "probe_persistence", AbstractJpaInterceptionProbe.class, 2),
    MONGO_DB(ProbeType.MONGO_DB, MessageBundle.getMessage("probe.mongodb.description"), ProbeCategory.DATABASES, null, null, null,
            MessageBundle.getMessage("result.mongodb.operations"), "probe_nosql", MongoAsyncProbe.class, 0.8),
    CASSANDRA(ProbeType.CASSANDRA, MessageBundle.getMessage("probe.cassandra.description"), ProbeCategory.DATABASES, null, null, null,
            MessageBundle.getMessage("result.cassandra.operations"), "probe_nosql", CassandraProbe.class, 0.8),
    HBASE(ProbeType.HBASE, MessageBundle.getMessage("probe.hbase.description"), ProbeCategory.DATABASES, null, null, null,
            MessageBundle.getMessage("result.hbase.operations"), "probe_nosql", HBaseProbe.class, 0.8),
    HTTP_SERVER(ProbeType.HTTP_SERVER, MessageBundle.getMessage("probe.http.server.description"), ProbeCategory.HTTP_RPC_JEE,
            MessageBundle.getMessage("control.objects.servlets"), null, null, MessageBundle.getMessage("result.http.requests"),
            "probe_servlet", ServletProbe.class, 0.5),
    HTTP_CLIENT(ProbeType.HTTP_CLIENT, MessageBundle.getMessage("probe.http.client.description"), ProbeCategory.HTTP_RPC_JEE, null, null, null,
            MessageBundle.getMessage("result.http.requests"), "probe_http", ApacheHttpClientProbe.class, 0.5),
    WS(ProbeType.WS, MessageBundle.getMessage("probe.web.services.description"), ProbeCategory.HTTP_RPC_JEE, null, null, null,
            MessageBundle.getMessage("result.web.service.calls"), "probe_ws", WebServicesTracker.class, 1),
    JNDI(ProbeType.JNDI, MessageBundle.getMessage("probe.jndi.description"), ProbeCategory.HTTP_RPC_JEE, null, null, null,
            MessageBundle.getMessage("result.jndi.calls"), "probe_jndi", JndiProbe.class, 0.8),
    JMS(ProbeType.JMS, MessageBundle.getMessage("probe.jms.description"), ProbeCategory.HTTP_RPC_JEE, null, null, null, MessageBundle.getMessage("result.jms.calls"),
            "probe_jms", JmsProbe.class, 0.8),
    /**
     * No metadata class, as in the settings ProbeType: the agent's RmiProbe is only patched into
     * java.rmi, so like GC getMetaData2 must not be called on it.
     */
    RMI(ProbeType.RMI, MessageBundle.getMessage("probe.rmi.description"), ProbeCategory.HTTP_RPC_JEE, null, null, null,
        MessageBundle.getMessage("result.rmi.calls"), "probe_rmi", null, 1),
    GRPC(ProbeType.GRPC, MessageBundle.getMessage("probe.grpc.description"), ProbeCategory.HTTP_RPC_JEE, null, null, null,
       MessageBundle.getMessage("result.grpc.calls"), "probe_rmi", GrpcProbe.class, 1),
    CLASS_LOADER(ProbeType.CLASS_LOADER, MessageBundle.getMessage("probe.class.loaders.description"), ProbeCategory.JVM_AND_CUSTOM,
            MessageBundle.getMessage("control.objects.class.loaders"), MessageBundle.getMessage("control.object.class.loader"),
            MessageBundle.getMessage("control.object.header.class.loader.class"), MessageBundle.getMessage("result.loaded.classes"),
            "probe_classes", ClassLoadProbe.class, 0.5),
    EXCEPTIONS(ProbeType.EXCEPTIONS, MessageBundle.getMessage("probe.exceptions.description"), ProbeCategory.JVM_AND_CUSTOM, null, null, null,
            MessageBundle.getMessage("result.exceptions"), "probe_exception", ExceptionProbe.class, 0.3),
    SOCKET(ProbeType.SOCKET, MessageBundle.getMessage("probe.sockets.description"), ProbeCategory.JVM_AND_CUSTOM, MessageBundle.getMessage("control.objects.sockets"),
            MessageBundle.getMessage("control.object.socket"), MessageBundle.getMessage("control.object.header.socket.address"),
            MessageBundle.getMessage("result.sockets.operations"), "probe_socket", SocketProbe.class, 1.2),
    FILE(ProbeType.FILE, MessageBundle.getMessage("probe.files.description"), ProbeCategory.JVM_AND_CUSTOM, MessageBundle.getMessage("control.objects.files"),
            MessageBundle.getMessage("control.object.file"), MessageBundle.getMessage("control.object.header.file.name"),
            MessageBundle.getMessage("result.file.operations"), "probe_file", FileProbe.class, 2),
    PROCESS(ProbeType.PROCESS, MessageBundle.getMessage("probe.processes.description"), ProbeCategory.JVM_AND_CUSTOM,
            MessageBundle.getMessage("control.objects.processes"), MessageBundle.getMessage("control.object.process"),
            MessageBundle.getMessage("control.object.header.command.line"), MessageBundle.getMessage("result.process.operations"),
            "probe_process", ProcessProbe.class, 1.2),
    /**
     * GC has neither a result text nor a probe class, so getResultKey and getMetaData2 both return
     * null for it.
     */
    GC(ProbeType.GC, MessageBundle.getMessage("probe.gc.description"), ProbeCategory.JVM_AND_CUSTOM, null, null, null, null, "probe_gc",
            null, 0.5),
    /**
     * ALL_CUSTOM is the only constant with a null category, and the only one left out of
     * nonCustomProbes.
     */
    ALL_CUSTOM(ProbeType.ALL_CUSTOM, MessageBundle.getMessage("probe.all.custom.description"), null, null, null, null, MessageBundle.getMessage("result.payload"),
            "probe_custom", null, 0.5);

    private final ProbeType probeType;
    private final String description;
    private final ProbeCategory category;
    private final String objectsKey;
    private final String objectKey;
    private final String headerKey;
    private final String resultKey;
    private final String probeTag;
    /**
     * Instantiated reflectively, and only by getMetaData2; it is null for RMI, GC and ALL_CUSTOM.
     */
    private final Class<? extends ProbeBase> metaDataClass;
    /**
     * Cache filled on the first successful getMetaData2 call.
     */
    private transient ProbeMetaData metaData;
    /**
     * Relative weight per probe; among these constants it runs from 0.3 for EXCEPTIONS up to 2 for
     * PERSISTENCE and FILE.
     */
    private final double weight;

    /**
     * Result of getAttachStatus: YES, not supported at all, or not supported because the agent is
     * attached.
     */
    public enum AttachStatus {
        YES,
        NO_GENERAL,
        NO_ATTACH;
    }


    public boolean supportsVersion(int version) {
        // True only for FILE with a version below 8; e.g. FILE with 7 gives true, while FILE with
        // 8 or any other probe gives false.
        return this == FILE && version < 8;
    }

    /**
     * Created from values() during class initialization, after every constant has been
     * constructed.
     */
    private static final EnumLookup<Probe2> probeNames = new EnumLookup<Probe2>(values());

    public static String[] getNames() {
        return probeNames.getNames();
    }

    public static Probe2 fromId(int id) {
        // A linear scan in declaration order that returns the first probe whose agent type id
        // matches, or null when none matches.
        for (Probe2 probe : values()) {
            if (probe.getId() == id) {
                return probe;
            }
        }
        return null;
    }

    public boolean isClassLoader() {
        return this == CLASS_LOADER;
    }

    public boolean supportsAttach() {
        // Answers from the constant alone, without any agent, so EXCEPTIONS reports false here
        // even though getAttachStatus can return YES for it.
        switch (this) {
            case CLASS_LOADER:
            case EXCEPTIONS:
            case HTTP_SERVER:
                return false;
            default:
                return true;
        }
    }

    public int getPriority() {
        // JDBC ranks 1 and every other probe ranks 0.
        return this == JDBC ? 1 : 0;
    }

    /**
     * Holds the 18 constants other than ALL_CUSTOM, computed once at class initialization.
     */
    public static final EnumSet<Probe2> nonCustomProbes = EnumSet.complementOf(EnumSet.of(ALL_CUSTOM));

    private Probe2(ProbeType probeType, String description, ProbeCategory category, String objectsKey, String objectKey,
                   String headerKey, String resultKey, String probeTag, Class<? extends ProbeBase> metaDataClass,
                   double weight) {
        this.probeType = probeType;
        this.description = description;
        this.category = category;
        this.objectsKey = objectsKey;
        this.objectKey = objectKey;
        this.headerKey = headerKey;
        this.resultKey = resultKey;
        this.probeTag = probeTag;
        this.metaDataClass = metaDataClass;
        this.weight = weight;
    }

    public ProbeCategory getCategory() {
        return category;
    }

    /**
     * The first call instantiates the probe class through its no-arg constructor and caches the
     * metadata it returns. If reflection fails, the stack trace is printed, null is returned, and
     * the next call retries. A probe without a metaDataClass (GC, RMI, ALL_CUSTOM) has no
     * metadata: null is returned.
     */
    public ProbeMetaData getMetaData2() {
        if (metaData == null && metaDataClass != null) {
            try {
                metaData = metaDataClass.getDeclaredConstructor().newInstance().getMetaData();
            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
                e.printStackTrace();

            }
        }
        return metaData;
    }

    public double getWeight() {
        return weight;
    }

    public String getProbeTag() {
        return probeTag;
    }

    @Override
    public String toString() {
        return probeType.getProbeName();
    }

    public int getId() {
        // The id is read through the ProbeType's agent type, so ids are only as distinct as those
        // agent types; fromId depends on this.
        return probeType.getAgentType().getId();
    }

    public static Probe2 parseProbe(String tormentedProbeKey) {
        // Unlike findByKey, an unknown key is an error here: a RuntimeException naming the key is
        // thrown instead of returning null.
        Probe2 p = findByKey(tormentedProbeKey);
        if (p != null) {
            return p;
        }
        throw new RuntimeException("Unknown probe " + tormentedProbeKey);
    }

    public String getKey() {
        return probeType.getAgentType().getName();
    }

    public String getDescription() {
        return description;
    }

    public String getObjectsKey() {
        return objectsKey;
    }

    public String getPhysicalObjectsKey() {
        if (this == JDBC) {
            // Only JDBC swaps in a physical-connections text, which is looked up on every call;
            // every other probe returns the same value as getObjectsKey.
            return MessageBundle.getMessage("control.object.physical.connections");
        }
        return objectsKey;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getHeaderKey() {
        return headerKey;
    }

    public String getResultKey() {
        return resultKey;
    }

    public static Probe2 findByKey(String key) {
        for (Probe2 probe : values()) {
            // The first match in declaration order wins; a key that matches nothing yields null,
            // which parseProbe turns into an exception.
            if (probe.getKey().equals(key)) {
                return probe;
            }
        }
        return null;
    }

    public static List<Probe2> byCategory(ProbeCategory category) {
        // The result keeps declaration order; passing null collects the probes without a category,
        // which here is only ALL_CUSTOM.
        List l = new ArrayList<>();
        for (Probe2 probe : values()) {
            if (probe.getCategory() == category) {
                l.add(probe);
            }
        }
        return l;
    }

    public String getUnavailableReason(boolean isAttach, AgentConnection capabilities) {
        // Only PROCESS can be unavailable; every other probe returns null without touching
        // capabilities.
        if (this == PROCESS) {
            if (!capabilities.isProcessIoSupported()) {
                return MessageBundle.getMessage("on.0.process.io.data.not.available", new Object[]{capabilities.getVmDescription()});
            }
            // Trace for PROCESS with I/O support: launched on Java 6 or higher gives null,
            // attached gives the attach-mode message whatever the Java version, and launched on an
            // older VM falls through to the older-Java message.
            if (!isAttach && capabilities.isJava6OrHigher()) {
                return null;
            } else if (isAttach) {
                return MessageBundle.getMessage("in.attach.mode.process.io.data.not.available");
            }
            return MessageBundle.getMessage("with.0.process.io.data.not.available.java15", new Object[]{capabilities.getVmDescription()});
        }
        return null;
    }

    public AttachStatus getAttachStatus(AgentConnection agentCapabilities) {
        // FILE depends only on agent support and never reports NO_ATTACH.
        if (this == FILE) {
            return agentCapabilities.isFileProbeSupported() ? AttachStatus.YES : AttachStatus.NO_GENERAL;
        }
        if (this == EXCEPTIONS) {
            if (agentCapabilities.isExceptionProbeSupported()) {
                return AttachStatus.YES;
            }
            // An unsupported exception probe is put down to attach mode only when the agent
            // reports attach state TRUE; any other state gives NO_GENERAL.
            if (agentCapabilities.getAttachState() == AgentConnection.AttachState.TRUE) {
                return AttachStatus.NO_ATTACH;
            }
            return AttachStatus.NO_GENERAL;
        }
        // Every remaining probe counts as attachable here.
        return AttachStatus.YES;
    }


    public boolean isJdbc() {
        return this == JDBC;
    }

    public boolean isNotHttpServer() {

        return this != HTTP_SERVER;
    }

    public String getShortName() {
        // WS and PERSISTENCE get fixed abbreviations; every other probe reuses its ProbeType name,
        // the same text that toString returns.
        switch (this) {
            case WS:
                return "WS";
            case PERSISTENCE:
                return "JPA";
            default:
                return probeType.getProbeName();
        }
    }

    public boolean isHttpServer() {
        return this == HTTP_SERVER;
    }

    public boolean isWebServer() {
        // The same test as isHttpServer; both are true only for HTTP_SERVER.
        return this == HTTP_SERVER;
    }

    public boolean isGc() {
        return this == GC;
    }
}
