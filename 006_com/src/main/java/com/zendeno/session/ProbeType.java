/*
 * Enumerates the built-in probe kinds, each with display texts, a configuration category, a
 * numeric id, a probe key, a built-in class name, an agent probe class and a weight. Static
 * lookups scan values() by id, by class name or by category. getMetaData2 lazily instantiates the
 * probe class and caches its metadata. Per-kind rules, such as object tracking, unavailability
 * messages, event recording and short names, are decided by identity checks or switches on the
 * constant.
 */
package com.zendeno.session;

import com.zendeno.settings.ConfigCategory;
import com.google.common.collect.Lists;
import com.zendeno.agent.probe.MetaDataProvider;
import com.zendeno.agent.probe.hooks.ClassLoadProbe;
import com.zendeno.agent.probe.jdbc.FileProbe;
import com.zendeno.agent.probe.hbase.HBaseProbe;
import com.zendeno.agent.probe.jdbc.MongoAsyncProbe;
import com.zendeno.agent.probe.jdbc.ProcessProbe;
import com.zendeno.agent.probe.servlet.request.ServletProbe;
import com.zendeno.agent.probe.hibernate.SocketProbe;
import com.zendeno.agent.probe.jdbc.WebServicesTracker;
import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.probe.config.ProbeConfig;

import java.util.List;

public enum ProbeType {
    /**
     * Type ids are negative and distinct across all constants, so fromId finds at most one match.
     */
    JDBC(
            "JDBC",
            "JDBC connections and execution of statements",
            ConfigCategory.DATABASES,
            "Connections",
            "Connection",
            "Connection String",
            "JDBC calls",
            -1,
            "probe_jdbc",
            "builtin.JdbcProbe",
            com.zendeno.agent.probe.jdbc.JdbcConnectionProbe.class,
            1.00),
    /**
     * PERSISTENCE passes empty labels while the NoSQL and several other constants pass null, so
     * label getters may return either.
     */
    PERSISTENCE("JPA/Hibernate", "JPA/Hibernate operations and statistics", ConfigCategory.DATABASES, "",
            "", "", "Persistence operations",
            -14, "probe_persistence", "builtin.PersistenceProbe", JpaProbe.class, 2.00),
    /**
     * MONGO_DB, CASSANDRA and HBASE share the probe key "probe_nosql", so the probe key does not
     * identify a single constant.
     */
    MONGO_DB("MongoDB", "Database operations for MongoDB",ConfigCategory.DATABASES, null,
            null, null,
            "MongoDB database operations", -35, "probe_nosql", "builtin.MongoDbProbe",
            MongoAsyncProbe.class, 0.80),
    CASSANDRA("Cassandra", "Database operations for Cassandra",ConfigCategory.DATABASES, null,
            null, null,
            "Cassandra database operations", -36, "probe_nosql", "builtin.CassandraProbe",
            com.zendeno.agent.probe.jdbc.CassandraProbe.class, 0.80),
    HBASE("HBase", "Database operations for HBase",ConfigCategory.DATABASES, null, null, null,
            "HBase database operations", -37, "probe_nosql", "builtin.HbaseProbe",
            HBaseProbe.class, 0.80),
    SERVLET("Servlets", "URLs from servlet and JSP invocations", ConfigCategory.PROBES,
            "Servlet", null, null,
            "URL invocation", -4, "probe_url", "builtin.ServletProbe",
            ServletProbe.class, 0.50),
    JNDI("JNDI", "JNDI bindings, searches, lookups and other operations", ConfigCategory.PROBES,
            null, null, null,
            "JNDI calls", -3, "probe_jndi", "builtin.JndiProbe",
            com.zendeno.agent.probe.jdbc.JndiProbe.class, 0.80),
    JMS("JMS", "JMS messages including message driven beans", ConfigCategory.PROBES,
            null, null, null,
            "JMS calls", -2, "probe_jms", "builtin.JmsProbe",
            com.zendeno.agent.probe.jdbc.JmsProbe.class, 0.80),
    /**
     * RMI is the only constant without a probe class, so getProbeClass returns null for it.
     */
    RMI("RMI", "RMI client and server calls", ConfigCategory.PROBES,
            null, null, null,
            "RMI calls", -32, "probe_rmi", "builtin.RmiProbe",
            null, 1.00),
    WS("Web Services", "JAX-WS client calls", ConfigCategory.PROBES,
            null, null, null,
            "Web service calls", -33, "probe_ws", "builtin.WsProbe",
            WebServicesTracker.class, 1.00),
    CLASS_LOADER("Class Loaders", "Class loaders and their loaded classes", ConfigCategory.PROBES,
            "Class Loaders", "Class Loader", "Class Loader Class",
            "Loaded classes", -5, "probe_classes", "builtin.ClassLoaderProbe",
            ClassLoadProbe.class, 0.50),
    SOCKET("Sockets", "I/O operations for sockets", ConfigCategory.PROBES,
            "Sockets", "Socket", "Socket Address",
            "Socket operations", -11, "probe_socket", "builtin.SocketProbe",
            SocketProbe.class, 1.20),
    FILE("Files", "File I/O operations in streams and channels", ConfigCategory.PROBES,
            "Files", "File", "File Name",
            "File operations", -10, "probe_file", "builtin.FileProbe",
            FileProbe.class, 2.00),
    PROCESS("Processes", "Launched processes with stream I/O", ConfigCategory.PROBES,
            "Processes", "Process", "Command Line" ,
            "Process operations", -12, "probe_process", "builtin.ProcessProbe",
            ProcessProbe.class, 1.20);

    private String displayName, description;

    private ConfigCategory category;

    private String pluralLabel, singularLabel;

    private String keyLabel, operationLabel;

    private int typeId;

    private String probeKey;

    private String probeClassName;

    private Class probeClass;

    private double weight;

    // created lazily from a probe instance
    private transient ProbeMetaData metaData;

    /**
     * Linear scan: fromId(-14) returns PERSISTENCE, and an unknown id such as 0 returns null.
     */
    public static ProbeType fromId(int id)
    {
        for(ProbeType type : values())
        {
            if (type.getId() == id)
                return type;
        }
        return null;
    }

    /**
     * Every constant has a non-null class name, so a null or unknown argument yields null;
     * "builtin.FileProbe" yields FILE.
     */
    public static ProbeType fromProbeClassName(String probeClassName)
    {
        for(ProbeType type : values())
        {
            if (type.getProbeClassName().equals(probeClassName))
                return type;
        }
        return null;
    }

    /**
     * Returns a new mutable list in declaration order; for DATABASES it holds JDBC, PERSISTENCE,
     * MONGO_DB, CASSANDRA and HBASE.
     */
    public static List ofCategory(ConfigCategory category) {
        List result = Lists.newArrayList();
        for (ProbeType type : values()) {
            if (type.getCategory() == category) {
                result.add(type);
            }
        }
        return result;
    }



    /**
     * Argument order: display name, description, category, plural, singular, key and operation
     * labels, id, probe key, class name, probe class, weight.
     */
    ProbeType(String displayName, String description, ConfigCategory category, String pluralLabel, String singularLabel, String keyLabel,
              String operationLabel, int typeId, String probeKey, String probeClassName,
              Class probeClass, double weight) {
        this.displayName = displayName;
        this.description = description;
        this.category = category;
        this.pluralLabel = pluralLabel;
        this.singularLabel = singularLabel;
        this.keyLabel = keyLabel;
        this.operationLabel = operationLabel;
        this.typeId = typeId;
        this.probeKey = probeKey;
        this.probeClassName = probeClassName;
        this.probeClass = probeClass;
        this.weight = weight;
    }

    public ConfigCategory getCategory() {
        return category;
    }

    /**
     * Creates one probe instance on the first call and caches its metadata. If instantiation
     * fails, the trace is printed and null is returned, and the next call tries again.
     */
    public ProbeMetaData getMetaData2() {
        if(metaData == null) {
            try {
                // The probe class must implement MetaDataProvider, because a ClassCastException
                // here is not caught.
                MetaDataProvider probe = (MetaDataProvider) this.getProbeClass().newInstance();
                metaData = probe.getMetaData();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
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

    public int getId() {
        return typeId;
    }

    public String getProbeClassName() {
        return probeClassName;
    }

    public String getDescription() {
        return description;
    }

    public String getPluralLabel() {
        return pluralLabel;
    }

    public String getSingularLabel() {
        return singularLabel;
    }

    public String getKeyLabel () {
        return keyLabel;
    }

    public String getOperationLabel() {
        return operationLabel;
    }

    public Class getProbeClass(){
        return probeClass;
    }

    public boolean isFileProbe() {
        return this == FILE;
    }

    @Override
    public String toString() {
        return displayName;
    }

    public boolean isClassLoaderProbe() {
        return this == CLASS_LOADER;
    }

    /**
     * Only CLASS_LOADER and SERVLET report no object tracking.
     */
    public boolean supportsObjectTracking() {
        switch(this) {
            case CLASS_LOADER:
            case SERVLET:
                return false;
            default:
                return true;
        }
    }

    /**
     * Only PROCESS can get a message. A restricted interface level gives the fixed IBM text,
     * checked first. In attach mode the text becomes "In attach mode, data for process I/O is not
     * available." plus the integration-wizard hint. Without attach mode and below JVMTI11 it gets
     * the Java 1.5 prefix. Any other case returns null.
     */
    public String getUnavailableMessage(boolean attachMode, AgentInterface jvmTiLevel) {
        if (this == PROCESS) {
            if (jvmTiLevel == AgentInterface.JVMTI11_RESTRICTED) {
                return "On IBM VMs, data for process I/O is not available.";
            }
            if (attachMode || !jvmTiLevel.isAtLeast(AgentInterface.JVMTI11)) {
                StringBuilder sb = new StringBuilder();
                appendModePrefix(attachMode, sb);
                sb.append("data for process I/O is not available.");
                appendLimitationSuffix(attachMode, sb);
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * The non-attach prefix is reached only when the level is below JVMTI11, because
     * getUnavailableMessage checks that first.
     */
    private void appendModePrefix(boolean attachMode, StringBuilder sb) {
        if (attachMode) {
            sb.append("In attach mode, ");
        } else {
            sb.append("With Java 1.5 and lower, ");
        }
    }

    private void appendLimitationSuffix(boolean attachMode, StringBuilder sb) {
        if (attachMode) {
            sb.append(" Please use an integration wizard to avoid this limitation.");
        } else {
            sb.append(" Please profile with Java 1.6 or higher to avoid this limitation.");
        }
    }

    /**
     * Only turns event recording on, for JDBC, JMS, PERSISTENCE and JNDI; for other kinds the
     * config is left untouched rather than switched off.
     */
    public void configureSettings(ProbeConfig probeConfig) {
        if (this == JDBC || this == JMS || (this == PERSISTENCE) || (this == JNDI)) {
            probeConfig.setRecordEvents(true);
        }
    }

    /**
     * Same test as isFileProbe: true only for FILE.
     */
    public boolean isFileProbeFlag() {
        return this == FILE;
    }


    /**
     * PERSISTENCE and WS get the short names "JPA" and "WS"; every other constant returns its
     * display name.
     */
    public String getSingularName() {
        switch (this) {
            case PERSISTENCE : return "JPA";
            case WS: return "WS";
            default : return displayName;

        }

    }
}
