/*
 * Enumerates the probe kinds the backend can configure, pairing each with its platform probe type,
 * a localized description, a config category, optional localized keys for controlled objects and
 * headers, a result label, a probe id string, an optional metadata provider class and a weight.
 * Lookups go through the platform kind's agent type for ids and names, while toString and
 * getDisplayName use its probe name. The remaining methods encode per-constant rules, such as
 * availability and messages based on agent capabilities, traceability and priority, by testing for
 * specific constants rather than through fields.
 */
package com.zendeno.backend;

import com.zendeno.settings.ConfigCategory;

import com.zendeno.agent.probe.MetaDataProvider;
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
import com.zendeno.agent.probe.apache5.http.HttpClientProbe;
import com.zendeno.agent.probe.hibernate.AbstractJpaInterceptionProbe;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.probe.jdbc.WebServicesTracker;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.core.config.AgentCapabilities;
import com.welneria.framework.listener.EnumLookup;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public enum ProbeType {
    /**
     * Among the database probes only JDBC sets all three object keys, and getPhysicalObjectsKey
     * and getPriority single it out too.
     */
    JDBC(com.zendeno.platform.ProbeType.JDBC,
         MessageBundle.getMessage("probe.jdbc.description"),
         ConfigCategory.DATABASES,
         MessageBundle.getMessage("control.objects.connections"),
         MessageBundle.getMessage("control.object.connection"),
         MessageBundle.getMessage("control.object.header.connection.string"),
         MessageBundle.getMessage("result.jdbc.calls"),
         "probe_jdbc",
         JdbcConnectionProbe.class,
         1.0),

    /**
     * Uses empty strings for the three object keys where the other probes without them pass null,
     * so callers testing for absence see two different forms.
     */
    PERSISTENCE(com.zendeno.platform.ProbeType.PERSISTENCE,
                MessageBundle.getMessage("probe.persistence.description"),
                ConfigCategory.DATABASES, "",
                "",
                "",
                MessageBundle.getMessage("result.persistence.operations"),
                "probe_persistence", AbstractJpaInterceptionProbe.class, 2.0),

    /**
     * MONGO_DB, CASSANDRA and HBASE share the probe id probe_nosql, so probe ids are not unique
     * across constants.
     */
    MONGO_DB(com.zendeno.platform.ProbeType.MONGO_DB,
             MessageBundle.getMessage("probe.mongodb.description"),
             ConfigCategory.DATABASES,
             null,
             null,
             null,
             MessageBundle.getMessage("result.mongodb.operations"),
             "probe_nosql",
             MongoAsyncProbe.class,
             0.8),

    CASSANDRA(com.zendeno.platform.ProbeType.CASSANDRA,
              MessageBundle.getMessage("probe.cassandra.description"),
              ConfigCategory.DATABASES,
              null,
              null,
              null,
              MessageBundle.getMessage("result.cassandra.operations"),
              "probe_nosql",
              CassandraProbe.class,
              0.8),

    HBASE(com.zendeno.platform.ProbeType.HBASE,
          MessageBundle.getMessage("probe.hbase.description"),
          ConfigCategory.DATABASES,
          null,
          null,
          null,
          MessageBundle.getMessage("result.hbase.operations"),
          "probe_nosql",
          HBaseProbe.class,
          0.8),

    /**
     * HTTP_SERVER sets only the objects key, and shares its result label key with HTTP_CLIENT.
     */
    HTTP_SERVER(com.zendeno.platform.ProbeType.HTTP_SERVER,
                MessageBundle.getMessage("probe.http.server.description"),
                ConfigCategory.PROBES,
                MessageBundle.getMessage("control.objects.servlets"),
                null,
                null,
                MessageBundle.getMessage("result.http.requests"),
                "probe_servlet",
                ServletProbe.class,
                0.5),

    HTTP_CLIENT(com.zendeno.platform.ProbeType.HTTP_CLIENT,
                MessageBundle.getMessage("probe.http.client.description"),
                ConfigCategory.PROBES,
                null,
                null,
                null,
                MessageBundle.getMessage("result.http.requests"),
                "probe_http",
                HttpClientProbe.class,
                0.5),

    WS(com.zendeno.platform.ProbeType.WS,
       MessageBundle.getMessage("probe.web.services.description"),
       ConfigCategory.PROBES,
       null,
       null,
       null,
       MessageBundle.getMessage("result.web.service.calls"),
       "probe_ws",
       WebServicesTracker.class,
       1.0),

    JNDI(com.zendeno.platform.ProbeType.JNDI,
         MessageBundle.getMessage("probe.jndi.description"),
         ConfigCategory.PROBES,
         null,
         null,
         null,
         MessageBundle.getMessage("result.jndi.calls"),
         "probe_jndi",
         JndiProbe.class,
         0.8),

    JMS(com.zendeno.platform.ProbeType.JMS,
        MessageBundle.getMessage("probe.jms.description"),
        ConfigCategory.PROBES,
        null,
        null,
        null,
        MessageBundle.getMessage("result.jms.calls"),
        "probe_jms",
        JmsProbe.class,
        0.8),

    /**
     * No metadata class: the agent's RMI probe is built only patched into java.rmi, so like
     * ALL_CUSTOM this type has no metadata from getMetaData2.
     */
    RMI(com.zendeno.platform.ProbeType.RMI,
        MessageBundle.getMessage("probe.rmi.description"),
        ConfigCategory.PROBES,
        null,
        null,
        null,
        MessageBundle.getMessage("result.rmi.calls"),
        "probe_rmi",
        null,
        1.0),

    CLASS_LOADER(com.zendeno.platform.ProbeType.CLASS_LOADER,
                 MessageBundle.getMessage("probe.class.loaders.description"),
                 ConfigCategory.PROBES,
                 MessageBundle.getMessage("control.objects.class.loaders"),
                 MessageBundle.getMessage("control.object.class.loader"),
                 MessageBundle.getMessage("control.object.header.class.loader.class"),
                 MessageBundle.getMessage("result.loaded.classes"),
                 "probe_classes",
                 ClassLoadProbe.class,
                 0.5),

    EXCEPTIONS(com.zendeno.platform.ProbeType.EXCEPTIONS,
               MessageBundle.getMessage("probe.exceptions.description"),
               ConfigCategory.PROBES,
               null,
               null,
               null,
               MessageBundle.getMessage("result.exceptions"),
               "probe_exception",
               ExceptionProbe.class,
               0.3),

    SOCKET(com.zendeno.platform.ProbeType.SOCKET,
           MessageBundle.getMessage("probe.sockets.description"),
           ConfigCategory.PROBES,
           MessageBundle.getMessage("control.objects.sockets"),
           MessageBundle.getMessage("control.object.socket"),
           MessageBundle.getMessage("control.object.header.socket.address"),
           MessageBundle.getMessage("result.sockets.operations"),
           "probe_socket",
           SocketProbe.class,
           1.2),

    FILE(com.zendeno.platform.ProbeType.FILE,
         MessageBundle.getMessage("probe.files.description"),
         ConfigCategory.PROBES,
         MessageBundle.getMessage("control.objects.files"),
         MessageBundle.getMessage("control.object.file"),
         MessageBundle.getMessage("control.object.header.file.name"),
         MessageBundle.getMessage("result.file.operations"),
         "probe_file",
         FileProbe.class,
         2.0),

    PROCESS(com.zendeno.platform.ProbeType.PROCESS,
            MessageBundle.getMessage("probe.processes.description"),
            ConfigCategory.PROBES,
            MessageBundle.getMessage("control.objects.processes"),
            MessageBundle.getMessage("control.object.process"),
            MessageBundle.getMessage("control.object.header.command.line"),
            MessageBundle.getMessage("result.process.operations"),
            "probe_process",
            ProcessProbe.class,
            1.2),

    /**
     * ALL_CUSTOM has no category, which keeps it out of byCategory for every non-null category and
     * out of standardProbes.
     */
    ALL_CUSTOM(com.zendeno.platform.ProbeType.ALL_CUSTOM,
               MessageBundle.getMessage("probe.all.custom.description"),
               null,
               null,
               null,
               null,
               MessageBundle.getMessage("result.payload"),
               "probe_custom",
               null,
               0.5);


    /**
     * Every constant except ALL_CUSTOM, iterated in declaration order as EnumSet does.
     */
    public final static EnumSet<ProbeType> standardProbes = EnumSet.complementOf(EnumSet.of(ALL_CUSTOM));

    /**
     * Built from values() after all constants exist, since static fields of an enum initialize
     * after its constants.
     */
    private final static EnumLookup<ProbeType> probeIndex = new EnumLookup<>(values());

    public static String[] names() {
        return probeIndex.getNames();
    }

    /**
     * Linear scan comparing the agent type id; returns null when no constant matches rather than
     * throwing.
     */
    public static ProbeType fromId(int id) {
        for (ProbeType value : values()) {
            if (value.getId() == id) {
                return value;
            }
        }

        return null;
    }

    /**
     * Strict form of findByName: an unmatched name raises a RuntimeException that includes it.
     */
    public static ProbeType fromName(String name) {
        ProbeType probeType = findByName(name);
        if (probeType != null) {
            return probeType;
        }

        throw new RuntimeException("Unknown probe " + name);
    }

    /**
     * Compares against the agent type name from getName, not toString, so a probe name that
     * differs from it does not match.
     */
    public static ProbeType findByName(String name) {
        for (ProbeType value : values()) {
            if (value.getName().equals(name)) {
                return value;
            }
        }

        return null;
    }

    /**
     * Compares categories by identity; passing null returns just ALL_CUSTOM, the only constant
     * without a category.
     */
    public static List<ProbeType> byCategory(ConfigCategory category) {
        List<ProbeType> probeTypes = new ArrayList<>();
        for (ProbeType value : values()) {
            if (value.getCategory() == category) {
                probeTypes.add(value);
            }
        }

        return probeTypes;
    }

    /**
     * Platform probe type whose agent type supplies getId and getName, and whose probe name backs
     * toString.
     */
    private com.zendeno.platform.ProbeType kind;
    private String description;
    private ConfigCategory category;
    /**
     * The three object keys hold already localized text from MessageBundle, or null or empty for
     * probes without controlled objects.
     */
    private String objectsKey;
    private String objectKey;
    private String headerKey;
    private String resultKey;
    private String probeId;
    /**
     * Instantiated reflectively by getMetaData2, so it needs an accessible no-argument
     * constructor.
     */
    private Class<? extends MetaDataProvider> metaDataClass;
    /**
     * Values in the constants run from 0.3 for EXCEPTIONS to 2.0 for PERSISTENCE and FILE.
     */
    private double weight;

    /**
     * Stores arguments unchanged; the localized strings are resolved once, when the enum class
     * initializes and the constants call MessageBundle.
     */
    ProbeType(com.zendeno.platform.ProbeType kind,
              String description,
              ConfigCategory category,
              String objectsKey,
              String objectKey,
              String headerKey,
              String resultKey,
              String probeId,
              Class<? extends MetaDataProvider> metaDataClass,
              double weight) {
        this.kind = kind;
        this.description = description;
        this.category = category;
        this.objectsKey = objectsKey;
        this.objectKey = objectKey;
        this.headerKey = headerKey;
        this.resultKey = resultKey;
        this.probeId = probeId;
        this.metaDataClass = metaDataClass;
        this.weight = weight;
    }

    public ConfigCategory getCategory() {
        return category;
    }

    /**
     * Lazily filled cache for getMetaData2, held per constant.
     */
    private transient ProbeMetaData metaData;

    /**
     * Creates a provider from metaDataClass on first use and caches its metadata; if that throws
     * InstantiationException or IllegalAccessException, the stack trace is printed, null is
     * returned, and the next call tries again since the cache is still null.
     */
    public ProbeMetaData getMetaData2() {
        if (metaData == null) {
            try {
                MetaDataProvider metaDataProvider = metaDataClass.newInstance();
                metaData = metaDataProvider.getMetaData();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return metaData;
    }

    public double getWeight() {
        return weight;
    }

    public String getProbeId() {
        return probeId;
    }

    public int getId() {
        return kind.getAgentType().getId();
    }

    public String getName() {
        return kind.getAgentType().getName();
    }

    public String getDescription() {
        return description;
    }

    public String getObjectsKey() {
        return objectsKey;
    }

    /**
     * Only JDBC swaps in the physical connections label; every other constant returns objectsKey
     * unchanged.
     */
    public String getPhysicalObjectsKey() {
        if (this == JDBC) {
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

    @Override
    public String toString() {
        // toString yields the probe name, so names() and toString can differ for the same
        // constant.
        return kind.getProbeName();
    }

    /**
     * True only for FILE on fewer than 8 processors: FILE with 4 gives true, FILE with 8 or any
     * other constant gives false.
     */
    public boolean isLimitedTo(int processors) {
        return this == FILE && processors < 8;
    }

    /**
     * Only PROCESS can yield a message, checked in order: missing process I/O names the platform;
     * otherwise attach mode wins over a non Java 15 compatible agent; when process I/O works
     * outside attach mode on a compatible agent, or for any other constant, the result is null.
     */
    public String getUnavailableMessage(boolean attach, AgentCapabilities capabilities) {
        if (this == PROCESS) {
            if (!capabilities.isProcessIoAvailable()) {
                return MessageBundle.getMessage("on.0.process.io.data.not.available", capabilities.getPlatformName());
            } else if (attach || !capabilities.isJava15Compatible()) {
                if (attach) {
                    return MessageBundle.getMessage("in.attach.mode.process.io.data.not.available");
                } else {
                    return MessageBundle.getMessage("with.0.process.io.data.not.available.java15", capabilities.getPlatformName());
                }
            }
        }

        return null;
    }

    public enum Availability {
        YES, NO_GENERAL, NO_ATTACH
    }

    /**
     * FILE depends on file I/O support alone; EXCEPTIONS is YES when available, NO_ATTACH when
     * support reports TRUE yet it is not available, and NO_GENERAL otherwise; all other constants
     * are YES.
     */
    public Availability getAvailability(AgentCapabilities capabilities) {
        if (this == FILE) {
            return capabilities.isFileIoSupported() ? Availability.YES : Availability.NO_GENERAL;
        } else if (this == EXCEPTIONS) {
            if (capabilities.isExceptionsAvailable()) {
                return Availability.YES;
            } else if (capabilities.getExceptionsSupport() == AgentCapabilities.Tristate.TRUE) {
                return Availability.NO_ATTACH;
            } else {
                return Availability.NO_GENERAL;
            }
        } else {
            return Availability.YES;
        }
    }

    /**
     * PERSISTENCE and WS get fixed short names; the rest reuse the platform probe name, as
     * toString does.
     */
    public String getDisplayName() {
        switch (this) {
            case PERSISTENCE:
                return "JPA";
            case WS:
                return "WS";
            default:
                return kind.getProbeName();
        }
    }

    public boolean isClassLoader() {
        return this == CLASS_LOADER;
    }

    /**
     * CLASS_LOADER, EXCEPTIONS and HTTP_SERVER are the only untraceable probes; the switch has no
     * default, so every other constant falls through to true.
     */
    public boolean isTraceable() {
        switch (this) {
            case CLASS_LOADER:
            case EXCEPTIONS:
            case HTTP_SERVER:
                return false;
        }

        return true;
    }

    /**
     * JDBC ranks 1 and every other constant 0.
     */
    public int getPriority() {
        if (this == JDBC) {
            return 1;
        }

        return 0;
    }

    public boolean isJdbc() {
        return this == JDBC;
    }

    /**
     * True for every constant except HTTP_SERVER, including CLASS_LOADER, EXCEPTIONS and
     * ALL_CUSTOM; isServer and isServletProbe are its exact negation.
     */
    public boolean isClientProbe() {
        return this != HTTP_SERVER;
    }

    public boolean isServer() {
        return this == HTTP_SERVER;
    }

    public boolean isServletProbe() {
        return this == HTTP_SERVER;
    }
}
