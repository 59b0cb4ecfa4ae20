/*
 * Tracks JDBC connections and the statements run on them: it defines which driver, pool and
 * statement methods are intercepted, records an open event per connection, reports closes,
 * captures bound statement parameters and writes "unclosed" records for connections held open too
 * long. Open events live in connectionEntries, a weak-keyed cache of ConnectionData; its removal
 * listener queues records that were in special recording into pendingEntries. writeSpecialData
 * later drains both. Cross-call handoffs (open target, close target, deferred connection,
 * suppression, argument maps) go through the ProbeState from currentState(), so a set* call must
 * precede its matching finish/report/reset call. Per-call counts and durations feed
 * fillTelemetryData.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ConnectionProbe;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.jdbc.impl.JdbcProbeImpl;
import com.zendeno.agent.probe.event.ProbeValue;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.recording.EventRecorder;
import com.zendeno.agent.probe.recording.PoolIdProvider;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.recording.ProbeLog;
import com.zendeno.agent.probe.recording.ProbeStore;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.structures.ControlObjectInfo;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.ProbeDataType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.agent.probe.structures.StateHolder;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collect.cache.concurrent.Cache;
import com.zendeno.agent.util.collect.cache.concurrent.CacheBuilder;
import com.zendeno.agent.util.reflect.ReflectionHelper;
import it.unimi.dsi.fastutil.longs.Long2LongMap;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

/**
 * Connection probe whose handlers are bound by name through buildInterceptions; open, close and
 * bind callbacks all gate on contextImpl.isEnabled() except where noted.
 */
public class JdbcConnectionProbe
        extends AbstractConnectionProbe
        implements ConnectionProbe
{
    /**
     * Not read in this class; it has the same value as the priority(300) given to the close
     * interceptions.
     */
    private static final int CLOSE_PARAM_INDEX = 300;
    /**
     * Minimum age, computed as curTime minus an open event's start time, before writeSpecialData
     * reports a still-open connection; read once at class load from the system property
     * zendeno.jdbcUnclosedCutoff, defaulting to 10000000.
     */
    public static final long unclosedCutoff = Long.getLong("zendeno.jdbcUnclosedCutoff", 10000000L).longValue();

    public static final int DEFAULT_TYPE = 0;
    /**
     * Record kind written for entries still present in connectionEntries whose age passes the
     * cutoff; writeSpecialData passes the literal 10.
     */
    private static final int RECORD_TYPE_UNCLOSED = 10;
    /**
     * Record kind written for entries drained from pendingEntries, i.e. ones the cache removed;
     * writeSpecialData passes the literal 11.
     */
    private static final int RECORD_TYPE_UNCLOSED_COLLECTED = 11;
    /**
     * Orders the keys of per-statement argument maps so captured parameters print in a stable
     * order.
     */
    private static final Comparator<Object> KEY_ORDER;

    static {
        // String keys sort before Integer keys
        KEY_ORDER = ((a, b) -> {
            // Integer keys compare numerically, so index 10 sorts after index 2 rather than before
            // it as text would; for keys 2, 10 and "x" the order is "x", 2, 10.
            if (a instanceof Integer && b instanceof Integer) return ((Integer) a).compareTo((Integer) b);
            if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
            if (a instanceof Integer && b instanceof String) return 1;
            // Any pair not matched above, including mixed or other key types, reports the first as
            // smaller.
            return -1;
        });
    }

    /**
     * Filled by the cache's removal listener and written as "collected" records by
     * writeSpecialData; every access is synchronized on the list itself because the listener may
     * run on a different thread from the writer.
     */
    private final List<ConnectionData> pendingEntries = new ArrayList<>();

    /**
     * Maps a connection object to its ConnectionData. Keys are weak, so the cache does not keep a
     * connection alive; on removal, only entries flagged specialRecorded are copied to
     * pendingEntries so they can still be reported after their key is gone.
     */
    private final Cache<Object, ConnectionData> connectionEntries = (Cache) new CacheBuilder().initialCapacity(16).weakKeys().removalListener(e -> {
        ConnectionData data = (ConnectionData) e.getValue();
        if (data.specialRecorded) {
            synchronized (pendingEntries) {
                pendingEntries.add(data);
            }
        }
    }, true).build();

    /**
     * Set from configuration; when false, shouldCaptureArgs rejects every bind call and
     * completeCall adds no argument text.
     */
    private boolean captureArgs;
    /**
     * True unless the configuration hides open stacks; completeCall only names events with a
     * close-side stack when this is false and reportCloseStacks is true.
     */
    private boolean reportOpenStacks = true;
    private boolean reportCloseStacks = true;
    /**
     * Number of calls since the last telemetry read or since recording stopped; paired with
     * durationSum to give a mean.
     */
    private final LongAdder callCounter = new LongAdder();
    /**
     * Sum of call durations over the same window as callCounter.
     */
    private final LongAdder durationSum = new LongAdder();

    /**
     * Passes the implementation and initial enabled flag straight to AbstractConnectionProbe.
     */
    public JdbcConnectionProbe(JdbcProbeImpl probeImpl, boolean enabled) {
        super(probeImpl, enabled);
    }

    /**
     * No-argument form that leaves all setup to the superclass defaults.
     */
    public JdbcConnectionProbe() {}

    /**
     * Extends the inherited metadata with one special-event structure carrying two labels and a
     * single interned-string "Class name" descriptor; ConnectionData.getAttribute supplies the
     * class name for that descriptor when records are written.
     */
    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = super.getMetaData();
        metaData.addSpecialEventMetaData((new ProbeStructure()).setLabels(new String[] { "Unclosed", "Unclosed collected"
                        }).setIds(new int[] { 16744448, 12845311
                        }).addDescriptor("Class name", ProbeDataType.INTERNED_STRING, true,
                        ""));
        return metaData;
    }

    /**
     * The full interception list is the superclass's definitions followed by this class's own,
     * joined by combine.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return combine(super.getInterceptionMethods(), buildInterceptions());
    }

    /**
     * Builds the JDBC-specific interception table. Each entry gives a class pattern (slash or dot
     * form), a method name, a method descriptor (null for some factory methods) and a flag word,
     * then names the handler to invoke; captureArguments lists which argument positions are passed
     * on, priority orders entries, and overriddenBy links an entry to a more specific one.
     */
    private InterceptionDefinition[] buildInterceptions() {
        // Flag word shared by every PreparedStatement-style bind method further down.
        long bindFlags = 34359752768L;
        // Bind setters that pass a value capture both the parameter index (position 0) and the
        // value (position 1).
        int[] indexAndValue = { 0, 1 };
        // Stream and null setters capture only the parameter index, so the value itself is never
        // read.
        int[] indexOnly = { 0 };
        // Base flags for the three generic close() entries; extra bits are ORed in where used.
        long closeFlags = 14400L;
        long openFlags = 13376L;

        // useGetConnection comes from the superclass and selects which handler the two generic
        // DataSource.getConnection entries call.
        String getConnectionMethod = useGetConnection ? "getConnection" : "getConnectionDS";

        // Kept as a variable because it appears twice: in the array on its own and as the
        // overriding definition for the generic Driver.connect entry.
        InterceptionDefinition maria1 = new InterceptionDefinition("org/mariadb/jdbc/Driver", "connect", "(Lorg/mariadb/jdbc/Configuration;)Lorg/mariadb/jdbc/Connection;",
                8589939712L).handler("connectMaria");

        // Same pattern as maria1: listed in the array and named as the override of the
        // three-argument Oracle connect entry.
        InterceptionDefinition oracle1 = new InterceptionDefinition("oracle.jdbc.driver.OracleDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;Lorg/ietf/jgss/GSSCredential;Ljavax/net/ssl/SSLContext;)Ljava/sql/Connection;",
                8589939712L).handler("connect");

        // The class pattern "javax/sql/DataSource|-org.mariadb.jdbc.MariaDbDataSource" names
        // MariaDbDataSource after "|-", and that class has its own getConnection entries with
        // handler getConnectionMaria. Close entries use priority 300. The bind setters at the end
        // are matched on java/sql/Statement and most object-typed setters share the setObject
        // handler.
        return new InterceptionDefinition[] {
                (new InterceptionDefinition("java/sql/Connection", "close", "()V", closeFlags | 0x100000000L | 0x800000000L)).handler("close").priority(300),
                (new InterceptionDefinition("weblogic.jdbc.wrapper.PoolConnection", "close", "()V", closeFlags | 0x100000000L | 0x800000000L)).handler("close").priority(300),
                (new InterceptionDefinition("com.ibm.ws.rsadapter.jdbc.WSJdbcObject", "close", "()V", closeFlags | 0x100000000L | 0x800000000L)).handler("close").priority(300),
                (new InterceptionDefinition("java/sql/Driver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", openFlags | 0x200000000L))
                        .handler("connect")
                        .overriddenBy(new InterceptionDefinition[] { maria1 }),
                (new InterceptionDefinition("javax/sql/DataSource|-org.mariadb.jdbc.MariaDbDataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", openFlags | 0x80000L | 0x200000000L))
                        .handler(getConnectionMethod),
                (new InterceptionDefinition("javax/sql/DataSource|-org.mariadb.jdbc.MariaDbDataSource", "getConnection", "()Ljava/sql/Connection;", openFlags | 0x80000L | 0x200000000L))
                        .handler(getConnectionMethod),
                (new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", 8589947904L))
                        .handler("getConnection"),
                (new InterceptionDefinition("org.apache.tomcat.jdbc.pool.DataSourceProxy", "getConnection", "()Ljava/sql/Connection;", 8589947904L))
                        .handler("getConnection"),
                (new InterceptionDefinition("com.jolbox.bonecp.BoneCP", "getConnection", "()Ljava/sql/Connection;", 8589947904L))
                        .handler("getConnection"),
                (new InterceptionDefinition("org.mariadb.jdbc.MariaDbDataSource", "getConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;", 8589946880L))
                        .handler("getConnectionMaria"),
                (new InterceptionDefinition("org.mariadb.jdbc.MariaDbDataSource", "getConnection", "()Ljava/sql/Connection;", 8589946880L))
                        .handler("getConnectionMaria"), maria1,
                (new InterceptionDefinition("org.mariadb.jdbc.internal.util.pool.Pool", "createPoolConnection", "(Lorg/mariadb/jdbc/MariaDbConnection;)Lorg/mariadb/jdbc/MariaDbPooledConnection;",
                        4294981632L))
                        .handler("mariaCreatePoolConnection").captureArguments(new int[] { 0 }),
                (new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.h2.jdbcx.JdbcDataSource", "getXAConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/XAConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.h2.jdbc.JdbcConnection", "closeOld", "()V", 38654711808L))
                        .handler("connectThis"),
                (new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.h2.jdbcx.JdbcXAConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;", 8589947904L))
                        .handler("connect"),
                (new InterceptionDefinition("org.apache.derby.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 8589947904L))
                        .handler("connect"),
                (new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "openRealConnection", "()V", 34359762944L))
                        .handler("initPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.jdbc.EmbedPooledConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.apache.derby.jdbc.EmbedXAConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.apache.derby.iapi.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;", 8589947904L))
                        .handler("connect"),
                (new InterceptionDefinition("org.apache.derby.iapi.jdbc.InternalDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 8589947904L))
                        .handler("connect"),
                (new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection", "openRealConnection", "()V", 34359762944L))
                        .handler("initPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedXAConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedPooledConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.apache.derby.impl.jdbc.EmbedXAConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newNetConnection", (String) null, 8590078976L))
                        .handler("connect"),
                (new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientPooledConnection", (String) null, 139264L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl", "newClientXAConnection", (String) null, 139264L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newNetConnection", (String) null, 8590078976L))
                        .handler("connect"),
                (new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientPooledConnection", (String) null, 139264L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40", "newClientXAConnection", (String) null, 139264L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.apache.derby.client.ClientPooledConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.apache.derby.client.am.ClientConnection", "closeResources", "()V", 38654720016L))
                        .handler("close"),
                (new InterceptionDefinition("org.apache.derby.client.am.Connection", "closeResources", "()V", 38654720016L))
                        .handler("close"),
                (new InterceptionDefinition("org.hsqldb.jdbc.JDBCDriver", "getConnection", "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;", 8589939712L))
                        .handler("connect"),
                (new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCPooledConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXADataSource", "getXAConnection", "()Ljavax/sql/XAConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("org.hsqldb.jdbc.pool.JDBCXAConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("org.postgresql.ds.jdbc23.AbstractJdbc23PoolingDataSource", "getConnection", "()Ljava/sql/Connection;", 8589947904L))
                        .handler("getConnection"), oracle1,
                (new InterceptionDefinition("oracle.jdbc.driver.OracleDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;Lorg/ietf/jgss/GSSCredential;)Ljava/sql/Connection;", 8589939712L))
                        .overriddenBy(new InterceptionDefinition[] { oracle1
                        }).handler("connect"),
                (new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.pool.OracleConnectionPoolDataSource", "getPooledConnection", "(Loracle/jdbc/pool/OracleConnectionBuilderImpl;)Loracle/jdbc/pool/OraclePooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.driver.OracleDriver", "connect", "(Ljava/lang/String;Ljava/util/Properties;Loracle/jdbc/internal/AbstractConnectionBuilder;)Ljava/sql/Connection;", 8589939712L))
                        .handler("connect"),
                (new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource", "getPooledConnection", "()Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.datasource.impl.OracleConnectionPoolDataSource", "getPooledConnection", "(Loracle/jdbc/datasource/impl/OracleConnectionBuilderImpl;)Loracle/jdbc/pool/OraclePooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.xa.client.OracleXADataSource", "getPooledConnection", "(Ljava/util/Properties;Loracle/jdbc/xa/OracleXAConnectionBuilderImpl;)Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.xa.client.OracleXADataSource", "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;", 8192L))
                        .handler("getPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("oracle.jdbc.pool.OraclePooledConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("com.ibm.db2.jcc.DB2ConnectionPoolDataSource", "getPooledConnectionX", (String) null, 144384L))
                        .handler("db2GetPooled"),
                (new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getXAConnection", (String) null, 144384L))
                        .handler("db2GetXa"),
                (new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getDB2XAConnection", (String) null, 144384L))
                        .handler("db2GetXa"),
                (new InterceptionDefinition("com.ibm.db2.jcc.DB2XADataSource", "getDB2TrustedXAConnection", (String) null, 144384L))
                        .handler("db2GetTrustedXa"),
                (new InterceptionDefinition("com.ibm.db2.jcc.am.Connection", "closeResources", "()V", 38654711808L))
                        .handler("close"),
                (new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerDataSource", "getConnectionInternal", "(Ljava/lang/String;Ljava/lang/String;Lcom/microsoft/sqlserver/jdbc/SQLServerPooledConnection;)Lcom/microsoft/sqlserver/jdbc/SQLServerConnection;", 8192L))
                        .handler("msGetConnection").captureArguments(new int[] { 2 }),
                (new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "getConnection", "()Ljava/sql/Connection;", 34359746560L))
                        .handler("getFromPooledConnection"),
                (new InterceptionDefinition("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection", "close", "()V", 38654720000L))
                        .handler("closePooled"),
                (new InterceptionDefinition("java/sql/Statement", "setBoolean", "(IZ)V", bindFlags))
                        .handler("setBoolean").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setByte", "(IB)V", bindFlags))
                        .handler("setByte").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setShort", "(IS)V", bindFlags))
                        .handler("setShort").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setInt", "(II)V", bindFlags))
                        .handler("setInt").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setLong", "(IJ)V", bindFlags))
                        .handler("setLong").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setFloat", "(IF)V", bindFlags))
                        .handler("setFloat").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setDouble", "(ID)V", bindFlags))
                        .handler("setDouble").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setBigDecimal", "(ILjava/math/BigDecimal;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setString", "(ILjava/lang/String;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;I)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setObject", "(ILjava/lang/Object;II)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setURL", "(ILjava/net/URL;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setRowId", "(ILjava/sql/RowId;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setNString", "(ILjava/lang/String;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setSQLXML", "(ILjava/sql/SQLXML;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;Ljava/util/Calendar;)V", bindFlags))
                        .handler("setObject").captureArguments(indexAndValue),
                (new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;I)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setAsciiStream", "(ILjava/io/InputStream;J)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;I)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;J)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;J)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setUnicodeStream", "(ILjava/io/InputStream;I)V", bindFlags))
                        .handler("setStream").captureArguments(indexOnly),
                (new InterceptionDefinition("java/sql/Statement", "setNull", "(II)V", bindFlags))
                        .handler("setNull").captureArguments(new int[] { 0
                        }),
                (new InterceptionDefinition("java/sql/Statement", "setNull", "(IILjava/lang/String;)V", bindFlags))
                        .handler("setNull").captureArguments(new int[] { 0
                        })
        };
    }

    /**
     * Clears every tracked connection and every queued collected record after the superclass
     * reset, so no record from before the reset is written afterwards.
     */
    @Override
    public void reset() {
        super.reset();
        this.connectionEntries.clear();
        // pendingEntries is guarded by its own monitor because the cache listener adds to it
        // concurrently.
        synchronized (this.pendingEntries) {
            this.pendingEntries.clear();
        }
    }

    /**
     * Looks for a physicalConnection_ field declared on the object's own class and opens a record
     * for the value found there.
     */
    public void trackObject(Object node) {
        if (!this.contextImpl.isEnabled() || node == null) {
            return;
        }
        openPhysicalConnection(node, node.getClass());
    }

    /**
     * Same as trackObject but reads the field from the direct superclass, for wrappers whose field
     * is inherited.
     */
    public void trackSuperclassObject(Object node) {
        if (!this.contextImpl.isEnabled() || node == null) {
            return;
        }
        openPhysicalConnection(node, node.getClass().getSuperclass());
    }

    /**
     * Expects an argument array of at least two elements; takes element 0 and reads
     * physicalConnection_ from its superclass. Non-arrays, shorter arrays and a null first element
     * are ignored.
     */
    public void trackFirstArgument(Object args) {
        if (!this.contextImpl.isEnabled() || !(args instanceof Object[])) {
            return;
        }
        Object[] argArray = (Object[]) args;
        if (argArray.length < 2)
            return;
        Object target = argArray[0];
        if (target == null)
            return;
        openPhysicalConnection(target, target.getClass().getSuperclass());
    }

    /**
     * Builds the call description from the stack plus the formatted arguments; if formatting
     * throws, the error is logged and the bare stack is used, so a description is always set and
     * the count is always 1.
     */
    @Override
    protected void fillDescription(CallRecord out, CallArgs args) {
        String description = null;
        try {
            description = DescriptionFormatter.format(args.getStack(), describeArgs());
        }
        catch (Throwable t) {
            ProbeLog.logThrowable(t);
            description = args.getStack();
        }
        out.setDescription(this.contextImpl, description);
        out.setCount(1);
    }

    // Reads the "physicalConnection_" field of the given class and records it as an opened connection
    private void openPhysicalConnection(Object dataSource, Class<?> clazz) {
        // Covers a superclass lookup on Object, whose superclass is null.
        if (clazz == null) {
            return;
        }
        try {
            final Field field = clazz.getDeclaredField("physicalConnection_");
            // setAccessible is retried inside a privileged action only if the direct attempt
            // raises SecurityException.
            try {
                ReflectionHelper.setAccessible(field, true);
            }
            catch (SecurityException e) {
                ThreadSupportProvider.getSupport().doPrivileged((Supplier<Object>) () -> {
                    ReflectionHelper.setAccessible(field, true);
                    return null;
                });
            }
            // A missing field, access failure or any other Throwable in this block is swallowed by
            // the empty catch, so the call simply records nothing.
            Object connection = field.get(dataSource);
            if (connection != null) {
                // Recorded as a special open with no target class and a fresh state lookup, so the
                // className-based rules in openRecord see null.
                openRecord(connection, (Class) null, true, (ProbeState) null);
            }
        }
        catch (Throwable t) {}
    }

    /**
     * Stores the object that openRecord links to when a special open follows on the same state;
     * cleared by finishOpen, resetOpenTarget or clearOpenTarget.
     */
    public void setOpenTarget(Object target) {
        ProbeState state = currentState();
        state.openTarget = target;
    }

    /**
     * Records the target as a special open, then always clears openTarget, even when the probe is
     * disabled, so a stale target cannot leak into a later open.
     */
    public void finishOpen(Object target) {
        ProbeState state = currentState();
        if (this.contextImpl.isEnabled()) {
            openRecord(target, (Class) null, true, (ProbeState) null);
        }
        state.openTarget = null;
    }

    /**
     * Drops the pending open target without recording anything.
     */
    public void resetOpenTarget() {
        ProbeState state = currentState();
        state.openTarget = null;
    }

    /**
     * Remembers the object being closed until reportClose or clearCloseTarget runs.
     */
    public void setCloseTarget(Object target) {
        ProbeState state = currentState();
        state.closeTarget = target;
    }

    /**
     * Links the returned entry to the object saved by setCloseTarget. The saved target is cleared
     * before the enabled and null checks, so it is consumed exactly once even if nothing is
     * linked; with no saved target the call does nothing.
     */
    public void reportClose(Object entry) {
        ProbeState state = currentState();
        Object target = state.closeTarget;
        if (target == null) {
            return;
        }
        state.closeTarget = null;

        if (this.contextImpl.isEnabled() && entry != null) {
            // The two boolean flags passed here are false, true; reportAndReset passes false,
            // false for its link.
            this.contextImpl.linkObject(entry, target, false, true);
        }
    }

    public void clearCloseTarget() {
        ProbeState state = currentState();
        state.closeTarget = null;
    }

    /**
     * Same effect as setOpenTarget on the current state.
     */
    public void setPendingOpenTarget(Object target) {
        ProbeState state = currentState();
        state.openTarget = target;
    }

    public void clearOpenTarget() {
        ProbeState state = currentState();
        state.openTarget = null;
    }

    /**
     * While deferOpen is set, openRecord stores the connection in deferredConnection instead of
     * linking it to openTarget.
     */
    public void markRecordingStarted() {
        ProbeState state = currentState();
        state.deferOpen = true;
    }

    /**
     * Links the entry to the connection captured during deferral, if any; the finally block clears
     * the deferral state even when linking throws.
     */
    public void reportAndReset(Object entry) {
        ProbeState state = currentState();
        try {
            if (entry != null && this.contextImpl.isEnabled() && state.deferredConnection != null) {
                this.contextImpl.linkObject(entry, state.deferredConnection, false, false);
            }
        } finally {
            clearState(state);
        }
    }

    /**
     * Abandons a deferral without linking anything.
     */
    public void resetDeferred() {
        ProbeState state = currentState();
        clearState(state);
    }

    /**
     * Both fields are reset together so a later deferral never sees a connection from an earlier
     * one.
     */
    private void clearState(ProbeState state) {
        state.deferOpen = false;
        state.deferredConnection = null;
    }

    /**
     * Opens a non-special record only when JdbcClasses.isConnectionClass accepts the given class.
     */
    public void trackByClass(Object target, Class<?> targetClass) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        if (!JdbcClasses.isConnectionClass(targetClass))
            return;
        openRecord(target, targetClass, false, (ProbeState) null);
    }

    /**
     * Re-enables trackUnlessSuppressed after markOpenedSpecial set the suppression flag; does
     * nothing while disabled.
     */
    public void clearSuppressed() {
        if (!this.contextImpl.isEnabled())
            return;
        ProbeState state = currentState();
        state.suppressed = false;
    }

    /**
     * Skips the open while the state is suppressed, so a connection already recorded by
     * markOpenedSpecial is not opened a second time; the looked-up state is passed on to
     * openRecord, whose threadManager is then used if the record is a special one.
     */
    public void trackUnlessSuppressed(Object target, Class<?> targetClass) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        ProbeState state = currentState();
        if (state.suppressed)
            return;
        openRecord(target, targetClass, false, state);
    }

    /**
     * Opens a non-special record with no class filter; openRecord may still treat it as special
     * based on the class name.
     */
    public void trackWithClass(Object target, Class<?> targetClass) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        openRecord(target, targetClass, false, (ProbeState) null);
    }

    /**
     * Opens the target as special; the argument order is class first, unlike trackWithClass.
     */
    public void trackUnwrapped(Class<?> cls, Object target) {
        if (!this.contextImpl.isEnabled()) {
            return;
        }
        openRecord(target, cls, true, (ProbeState) null);
    }

    /**
     * Despite its name, this passes a value that JdbcClasses.isConnection accepts to
     * untrackConnection, which may report it closed.
     */
    public void trackIfValid(Class<?> targetClass, Object target) {
        if (!JdbcClasses.isConnection(target))
            return;
        untrackConnection(targetClass, target);
    }

    /**
     * Unconditional variant of the above: hands any target to untrackConnection.
     */
    public void closeByClass(Class<?> targetClass, Object target) {
        untrackConnection(targetClass, target);
    }

    /**
     * Opens a special record unless the filter class is in a weblogic. package; a null filter
     * class is allowed and reaches openRecord as a null class.
     */
    public void trackIfFiltered(Object target, Class<?> filterClass) {
        if (!this.contextImpl.isEnabled() || (filterClass != null && filterClass.getName().startsWith("weblogic.")))
            return;
        openRecord(target, (Class) filterClass, true, (ProbeState) null);
    }

    /**
     * Same as trackIfFiltered with the arguments in class-then-target order.
     */
    public void trackExceptWeblogic(Class<?> cls, Object target) {
        trackIfFiltered(target, cls);
    }

    /**
     * Opens the target as special and marks the returned state suppressed; the null check covers
     * openRecord returning null when the target is not a connection.
     */
    public void markOpenedSpecial(Object target, Class<?> targetClass) {
        if (this.contextImpl.isEnabled()) {
            ProbeState state = openRecord(target, targetClass, true, (ProbeState) null);
            if (state != null) {
                state.suppressed = true;
            }
        }
    }

    /**
     * Reports a close for a connection known to the context, unless it is being handed back to a
     * pool. Removal from connectionEntries happens whether or not the probe is enabled.
     */
    protected void untrackConnection(Class<?> targetClass, Object target) {
        if (this.contextImpl.isEnabled()) {
            StateHolder entry = this.contextImpl.findState(target);
            // Only state of type ControlObjectInfo is treated as a tracked connection; any other
            // holder or none skips the report.
            if (entry instanceof ControlObjectInfo) {
                // connections handed back to a pool are not reported as closed
                if (!matchesPooledConnection(targetClass, target, entry)) {
                    // The close is recorded as a value event on the target and attached with no
                    // thread manager.
                    this.contextImpl.attach((ProbeThreadManager) null, this.contextImpl.recordValueEvent((ProbeThreadManager) null, target));
                }
            }
        }

        // With the entry gone, writeSpecialData no longer writes an unclosed record for this
        // connection from the live map.
        this.connectionEntries.remove(target);
    }

    /**
     * Decides, by exact class name, whether a connection belongs to a pool. Each case reads one
     * driver-specific field by reflection; most then ask the pool registry whether that object
     * pools the given state, while the two MariaDB cases only test the field for null. Unknown
     * class names, a null class or any reflection failure give false.
     */
    private boolean matchesPooledConnection(Class<?> targetClass, Object target, StateHolder entry) {
        if (targetClass == null) {
            return false;
        }
        String className = targetClass.getName(); try {
            Object pooled;
            Object descriptor;
            Object pooledResource;
            Object parentTraceable;
            Object dataRetriever;
            switch (className) {
                case "org.mariadb.jdbc.MySQLConnection":
                case "org.mariadb.jdbc.MariaDbConnection":
                    return (ReflectionHelper.getFieldValueOrDefault(target, targetClass, (String) null, "pooledConnection", (Object) null) != null);
                case "org.mariadb.jdbc.Connection":
                    return (ReflectionHelper.getFieldValueOrDefault(target, targetClass, (String) null, "poolConnection", (Object) null) != null);
                case "oracle.jdbc.driver.LogicalConnection":
                    pooled = ReflectionHelper.getFieldValueOrDefault(target, targetClass, (String) null, "pooledConnection", (Object) null);
                    return (pooled != null) ? this.contextImpl.getPoolRegistry().isPooledBy(pooled, entry) : false;
                case "com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolProxy":
                    descriptor = ReflectionHelper.getFieldValueOrDefault(target, targetClass, (String) null, "wrappedConnection", (Object) null);
                    if (descriptor != null) {
                        // For the SQL Server proxy the wrapped connection's own
                        // pooledConnectionParent field is read, looked up on the class named in
                        // the third argument.
                        pooledResource = ReflectionHelper.getFieldValueOrDefault(descriptor, descriptor.getClass(), "com.microsoft.sqlserver.jdbc.SQLServerConnection", "pooledConnectionParent", (Object) null);

                        return (pooledResource != null) ? this.contextImpl.getPoolRegistry().isPooledBy(pooledResource, entry) : false;
                    }
                    return false;
                case "org.apache.derby.iapi.jdbc.BrokeredConnection":
                    parentTraceable = ReflectionHelper.getFieldValueOrDefault(target, targetClass, (String) null, "control", (Object) null);
                    return (parentTraceable != null) ? this.contextImpl.getPoolRegistry().isPooledBy(parentTraceable, entry) : false;
                case "org.h2.jdbcx.JdbcXAConnection$PooledJdbcConnection":
                    // this$0 is the field a non-static inner class uses for its enclosing
                    // instance; here it is the enclosing XA connection that the registry is asked
                    // about.
                    dataRetriever = ReflectionHelper.getFieldValueOrDefault(target, targetClass, (String) null, "this$0", (Object) null);
                    return (dataRetriever != null) ? this.contextImpl.getPoolRegistry().isPooledBy(dataRetriever, entry) : false;
                case "org.hsqldb.jdbc.JDBCConnection":
                    pooled = ReflectionHelper.getFieldValueOrDefault(target, targetClass, (String) null, "poolEventListener", (Object) null);
                    return (pooled != null) ? this.contextImpl.getPoolRegistry().isPooledBy(pooled, entry) : false;
            }

            return false;
        }
        catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Parameters are captured only when capture is configured, the probe is enabled and
     * JdbcClasses.isStatement accepts the object; otherwise each record* call is a no-op.
     */
    private boolean shouldCaptureArgs(Object consumer) {
        return (this.captureArgs && this.contextImpl.isEnabled() && JdbcClasses.isStatement(consumer));
    }

    /**
     * Stores the text "null" for the index; the SQL type argument of setNull is not captured.
     */
    public void recordNull(Object statement, int index) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), "null");
    }

    /**
     * Each primitive setter stores String.valueOf of the value under its Integer index; a later
     * call for the same index overwrites the earlier value in the statement's map.
     */
    public void recordBoolean(Object statement, int index, boolean value) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), String.valueOf(value));
    }

    public void recordByte(Object statement, int index, byte value) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), String.valueOf(value));
    }

    public void recordShort(Object statement, int index, short value) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), String.valueOf(value));
    }

    public void recordInt(Object statement, int index, int value) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), String.valueOf(value));
    }

    public void recordLong(Object statement, int index, long value) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), String.valueOf(value));
    }

    public void recordFloat(Object statement, int index, float value) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), String.valueOf(value));
    }

    public void recordDouble(Object statement, int index, double value) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), String.valueOf(value));
    }

    /**
     * Object values are stringified eagerly; a toString that throws leaves the placeholder text
     * instead of failing the application's bind call.
     */
    public void recordObject(Object statement, int index, Object value) {
        if (!shouldCaptureArgs(statement)) {
            return;
        }
        String stringified = "<exception in toString>";
        try {
            stringified = String.valueOf(value);
        }
        catch (Throwable throwable) {}

        getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), stringified);
    }

    /**
     * Stream contents are never read, which keeps the stream intact for the driver; only a
     * "<stream>" marker is stored.
     */
    public void recordStream(Object statement, int index) {
        if (shouldCaptureArgs(statement))
            getArgumentMap(currentState(), statement, true).put(Integer.valueOf(index), "<stream>");
    }

    /**
     * Pool classes recognised by exact name; in openRecord they turn on leastSpecialRecording when
     * special recording is active and the open is not special.
     */
    private static boolean isPoolClass(String className) {
        return ("org.h2.jdbcx.JdbcConnectionPool".equals(className) ||
                "org.hsqldb.jdbc.JDBCPool".equals(className) ||
                isMariaPoolDataSource(className));
    }

    /**
     * Prefix test used in openRecord to decide isSecondCall; a null name gives false.
     */
    private static boolean isMariaDbPackage(String className) {
        return (className != null && (className.startsWith("org.mariadb.jdbc") || className
                .startsWith("com.mysql.")));
    }

    /**
     * Classes in org.mariadb.jdbc (except MariaDbPoolDataSource) or com.ibm.db2.jcc are always
     * opened as special, whatever the caller's isSpecial flag; null gives false.
     */
    private static boolean isMariaDbOrDb2(String className) {
        return (className != null && ((className.startsWith("org.mariadb.jdbc") && !
                isMariaPoolDataSource(className)) || className.startsWith("com.ibm.db2.jcc")));
    }

    private static boolean isMariaPoolDataSource(String className) {
        return "org.mariadb.jdbc.MariaDbPoolDataSource".equals(className);
    }

    /**
     * Records the opening of a JDBC connection. Special opens go straight to the context as named
     * events; other opens are kept as ConnectionData in connectionEntries so a later creation-info
     * request or writeSpecialData can use them. Returns the state used, or the passed state
     * unchanged (possibly null) when the object is not a connection.
     */
    private ProbeState openRecord(Object connection, Class<?> targetClass, boolean isSpecial, ProbeState state) {
        if (JdbcClasses.isConnection(connection)) {

            String className = (targetClass == null) ? null : targetClass.getName();

            // Example: class "org.mariadb.jdbc.Connection" with isSpecial false gives useSpecial
            // true and, because the name also matches isMariaDbPackage, isSecondCall true; class
            // "org.h2.jdbcx.JdbcConnectionPool" with special recording on gives useSpecial false
            // and leastSpecialRecording true.
            boolean useSpecial = (isSpecial || isMariaDbOrDb2(className));
            boolean leastSpecialRecording = (!useSpecial && this.specialRecording && isPoolClass(className));

            boolean isSecondCall = (useSpecial && isMariaDbPackage(className));

            ConnectionData data = null;
            // A connection is normally recorded only if the context has no state for it yet;
            // MariaDB-package special opens bypass that check and record again.
            if (isSecondCall || this.contextImpl.findState(connection) == null) {
                if (useSpecial) {
                    String creationInfo = describeObject(connection);
                    // The thread manager comes from the caller's state when one was passed;
                    // trackUnlessSuppressed passes it, other callers pass null.
                    this.contextImpl.attach((state == null) ? null : state.threadManager, this.contextImpl.recordNamed(creationInfo, connection));
                }
                else if (this.contextImpl.isEnabled()) {
                    String creationInfo = describeObject(connection);
                    // The specialRecorded flag mirrors whether special recording is active now, so
                    // writeSpecialData and the removal listener only consider entries created
                    // during special recording.
                    data = new ConnectionData(
                            this.contextImpl.namedEvent(creationInfo), connection
                            .getClass().getName(), this.specialRecording, leastSpecialRecording);

                    this.connectionEntries.put(connection, data);
                }
            }

            // During special recording every non-special open must end up with an entry: one is
            // created here if the block above did not, for example because the context already had
            // state for the connection.
            if (this.specialRecording && !useSpecial) {
                if (data == null) {
                    String creationInfo = describeObject(connection);
                    data = new ConnectionData(
                            this.contextImpl.namedEvent(creationInfo), connection
                            .getClass().getName(), true, leastSpecialRecording);

                    this.connectionEntries.put(connection, data);
                } else if (leastSpecialRecording) {
                    // An entry that already existed gets a fresh special open event; one just
                    // created above already took its openEvent as specialOpenEvent in the
                    // constructor, and that is replaced here by a new named event.
                    data.specialOpenEvent = this.contextImpl.namedEvent(
                            describeObject(connection));
                }
            }

            if (state == null) {
                state = currentState();
            }

            // Deferral wins over linking: while deferred the connection is only stored, and
            // reportAndReset links it later.
            if (state.deferOpen) {
                state.deferredConnection = connection;
            }
            else if (state.openTarget != null && useSpecial) {
                this.contextImpl.linkObject(state.openTarget, connection, false, false);
            }
        }

        return state;
    }

    /**
     * Any failure while describing the connection yields an empty description, so opening never
     * fails because of it.
     */
    private String describeObject(Object o) {
        try {
            return JdbcClasses.describe(o);
        }
        catch (Throwable t) {
            return "";
        }
    }

    /**
     * Reads the JDBC-specific switches after the superclass has applied the common ones; the cast
     * assumes the configuration is a JdbcProbeConfiguration.
     */
    @Override
    public void setConfiguration(ProbeConfiguration config, ToggleState settings, boolean active) {
        super.setConfiguration(config, settings, active);
        JdbcProbeConfiguration configuration = (JdbcProbeConfiguration) config;

        this.captureArgs = configuration.isCaptureArguments();
        this.reportOpenStacks = !configuration.isHideOpenStacks();
        this.reportCloseStacks = configuration.isReportCloseStacks();

        // The system property, when present, overrides the configured value; Boolean.parseBoolean
        // turns anything other than "true" (any case) into false.
        String propertyValue = System.getProperty("zendeno.jdbcRemoveLeadingComment");
        if (propertyValue != null) {
            removeLeadingComment = Boolean.parseBoolean(propertyValue);
        } else {
            removeLeadingComment = configuration.isRemoveLeadingComment();
        }
    }

    /**
     * Keeps the initiator and the new record on the state so completeCall can read them;
     * resetCallRecord clears both.
     */
    @Override
    protected CallRecord startCall(String statement, String callInitiator, ProbeState state) {
        state.callInitiator = callInitiator;
        return state.callRecord = new CallRecord(this.contextImpl, statement, 1);
    }

    @Override
    protected boolean reportsOpenStacks() {
        return this.reportOpenStacks;
    }

    /**
     * Statements are passed through unchanged.
     */
    @Override
    protected String normalizeSql(String statement) {
        return statement;
    }

    @Override
    protected void resetCallRecord(ProbeState state) {
        state.callRecord = null;
        state.callInitiator = null;
    }

    /**
     * Per-statement parameter maps live in the state's entries keyed by statement object. A null
     * statement always yields null; with forceCreate false a missing map yields null instead of an
     * empty map.
     */
    @Override
    protected SortedMap<Object, String> getArgumentMap(ProbeState state, Object statement, boolean forceCreate) {
        if (statement == null) {
            return null;
        }
        SortedMap<Object, String> result = (SortedMap<Object, String>) state.getEntries().get(statement);
        if (result == null && forceCreate) {
            result = new TreeMap<>(KEY_ORDER);
            state.getEntries().put(statement, result);
        }
        return result;
    }

    /**
     * Records an info event for the finished call and picks its name by source code: 1 appends
     * captured parameters to the description, 0 uses the initiator's stack when only close stacks
     * are shown, and any other code uses the call's argument description or stack under the same
     * rules. Counting and attaching happen whether or not the probe is enabled.
     */
    @Override
    protected void completeCall(int sourceCode, ProbeState state, CallRecord callRecord, Object statement, Object resultSet, CallArgs args) {
        PayloadProbeEvent openEvent = this.contextImpl.recordInfoEvent(state.threadManager, callRecord, sourceCode, resultSet);

        if (this.contextImpl.isEnabled()) {
            if (sourceCode == 1) {
                if (this.captureArgs) {
                    // forceCreate is false, so a statement with no bound parameters passes a null
                    // map to formatArguments.
                    SortedMap<Object, String> argumentMap = getArgumentMap(state, statement, false);
                    openEvent.recordName(this.contextImpl, callRecord.getDescription() +
                            formatArguments(argumentMap, (StringBuilder) null));
                }

            }
            else if (sourceCode == 0) {
                if (!this.reportOpenStacks && this.reportCloseStacks && state.callInitiator != null) {

                    openEvent.recordName(this.contextImpl, formatStack(state.callInitiator));
                }
            }
            else if (args != null) {
                if (this.captureArgs && args.getDescription() != null) {
                    openEvent.recordName(this.contextImpl, callRecord.getDescription() + args.getDescription());
                } else if (!this.reportOpenStacks && this.reportCloseStacks && args.getStack() != null) {

                    openEvent.recordName(this.contextImpl, args.getStack());
                }
            }
        }
        // The event carries the record's primary count before it is attached.
        openEvent.withCount(callRecord.getPrimaryCount());
        this.contextImpl.attach(state.threadManager, openEvent);
    }

    @Override
    protected void finishCall(ProbeState state, CallRecord callRecord, Object closeEvent) {
        // Records the payload first, then adds this call's duration and count to the telemetry
        // accumulators.
        this.contextImpl.recordPayload(state.threadManager, callRecord);

        // getTime(4) is cast to int before it is added to the sum.
        this.durationSum.add((int) callRecord.getTime(4));
        this.callCounter.add(callRecord.getPrimaryCount());
    }

    /**
     * Marks the resolved deferred target in the context; resolution or marking failures are
     * swallowed so finishing a call is never interrupted.
     */
    @Override
    protected void finishDeferred(ProbeState state) {
        try {
            Object d = resolveTarget(state, state.deferredTarget);
            if (d != null) {
                this.contextImpl.markState(state.threadManager, d);
            }
        } catch (Throwable throwable) {}
    }

    @Override
    protected void recordStatus(int internalErrorCode, ProbeState state, Object connection) {
        this.contextImpl.setState(state.threadManager, connection, internalErrorCode);
    }

    /**
     * Reports call count and mean duration since the previous read and resets both accumulators.
     * Example: 5 calls summing to 250 give outData[0] = 5 and outData[1] = 50; with no calls the
     * mean slot holds Long.MIN_VALUE.
     */
    @Override
    public void fillTelemetryData(ProbeContext context, long[] outData) {
        // Despite its name, avgDuration holds the reset sum; the division below turns it into a
        // mean.
        long callCount = this.callCounter.sumThenReset();
        long avgDuration = this.durationSum.sumThenReset();

        outData[0] = callCount;
        if (callCount > 0L) {
            outData[1] = avgDuration / callCount;
        } else {
            outData[1] = Long.MIN_VALUE;
        }
    }

    /**
     * Supplies creation info for a connection the context is about to track. A stored
     * ConnectionData supplies its open event, given the structure and attached; otherwise a named
     * event is built from getUnrecordedCreationText.
     */
    @Override
    public EventRecorder.CreationInfoSource getOpenEventCreator() {
        return new EventRecorder.CreationInfoSource() {
            @Override
            public PayloadProbeEvent createCreationInfo(Object target, ControlObjectInfo structure) {
                if (JdbcConnectionProbe.this.contextImpl.isEnabled()) {
                    JdbcConnectionProbe.ConnectionData data = (JdbcConnectionProbe.ConnectionData) JdbcConnectionProbe.this.connectionEntries.get(target);
                    if (data != null) {
                        // Outside special recording the entry is no longer needed once its event
                        // is handed over; during special recording it stays so writeSpecialData
                        // can still report it as unclosed.
                        if (!JdbcConnectionProbe.this.specialRecording) {
                            JdbcConnectionProbe.this.connectionEntries.remove(target);
                        }
                        PayloadProbeEvent openEvent = data.openEvent;
                        openEvent.setStructure(structure);
                        JdbcConnectionProbe.this.contextImpl.attach((ProbeThreadManager) null, openEvent);

                        return openEvent;
                    }
                }
                String creationInfo = JdbcConnectionProbe.this.getUnrecordedCreationText(target);
                return JdbcConnectionProbe.this.contextImpl.namedEvent(creationInfo);
            }
        };
    }

    /**
     * Starting recording, or switching on special mode while special recording is off, discards
     * queued collected records and clears every entry's specialRecorded flag, so only connections
     * opened from now on are reported. The check reads recording and specialRecording before
     * super.setRecording runs.
     */
    @Override
    public void setRecording(boolean newValue, boolean specialAvailable, boolean specialModeActive) {
        if (newValue && !this.recording || (newValue && specialModeActive && !this.specialRecording))
        {
            synchronized (this.pendingEntries) {
                this.pendingEntries.clear();
            }
            for (ConnectionData d : this.connectionEntries.values()) {
                d.specialRecorded = false;
            }
        }

        super.setRecording(newValue, specialAvailable, specialModeActive);

        // Stopping recording also zeroes the telemetry accumulators so the next session starts
        // from zero.
        if (!newValue) {
            this.callCounter.reset();
            this.durationSum.reset();
        }
    }

    /**
     * Reads special data back through a ConnectionLeakProbe, which also serves as the returned
     * SpecialDataIo.
     */
    @Override
    public ProbeBase.SpecialDataIo loadSpecial(DataInput in, Long2LongMap stringIdMap, NodeRegistry tracer, int versionId) throws IOException {
        ConnectionLeakProbe result = new ConnectionLeakProbe();
        result.readSpecial(in, stringIdMap, tracer, versionId);
        return result;
    }

    /**
     * Writes the special-record metadata, then one record per qualifying connection, each preceded
     * by a true marker, and ends with a single false marker. Example with the default cutoff:
     * curTime 25000000 and start time 12000000 give age 13000000, which is at least 10000000, so
     * that entry is written.
     */
    @Override
    public void writeSpecialData(EventRecorder.EventConsumer eventCollector, ProbeMetaData metaData, DataOutputStream out, ProbeStore obfuscationStore, long curTime) throws IOException {
        ProbeStructure specialMetaData = metaData.getSpecialEventMetaData().get(0);
        EventDescriptor.writeEventMetaData(specialMetaData, out);

        for (Map.Entry<Object, ConnectionData> entry : this.connectionEntries.entrySet()) {

            ConnectionData data = entry.getValue();

            PayloadProbeEvent specialOpenEvent = data.specialOpenEvent;
            // Entries with a special open event are judged only by that event's age and never fall
            // through to the openEvent check.
            if (specialOpenEvent != null) {

                if (curTime - specialOpenEvent.getStartTime() >= unclosedCutoff) {

                    writeRecord(eventCollector, specialMetaData, out, obfuscationStore, curTime, data, specialOpenEvent, 10);
                }
                continue;
            }
            PayloadProbeEvent openEvent = data.openEvent;
            // Entries without a special open event qualify only if they were created during
            // special recording, are old enough and the context has no handle for the connection.
            if (data.specialRecorded && openEvent != null && curTime - openEvent
                    .getStartTime() >= unclosedCutoff &&
                    this.contextImpl.lookupHandle(entry
                        .getKey()) == null) {

                writeRecord(eventCollector, specialMetaData, out, obfuscationStore, curTime, data, openEvent, 10);
            }
        }
        // cleanUp is called after the live entries are written and before pendingEntries is read.
        this.connectionEntries.cleanUp();

        synchronized (this.pendingEntries) {
            // Queued entries are written with the collected record type using their original open
            // event; the list is read under its own lock so the removal listener cannot add to it
            // mid-iteration.
            for (ConnectionData pendingEntry : this.pendingEntries) {
                writeRecord(eventCollector, specialMetaData, out, obfuscationStore, curTime, pendingEntry, pendingEntry.openEvent, 11);
            }
        }
        out.writeBoolean(false);
    }

    /**
     * Dispatches the event to the store, writes the true continuation marker and the event with
     * its age at timeStamp, then hands the event to the collector when one is given.
     */
    private static void writeRecord(EventRecorder.EventConsumer eventCollector, ProbeStructure specialMetaData, DataOutputStream out, ProbeStore obfuscationStore, long timeStamp, ConnectionData data, PayloadProbeEvent openEvent, int recordType) throws IOException {
        openEvent.dispatch(obfuscationStore);
        out.writeBoolean(true);
        openEvent.writeEvent(recordType, timeStamp - openEvent.getStartTime(), data, out, specialMetaData, PoolIdProvider.NONE);

        if (eventCollector != null) {
            eventCollector.accept(openEvent);
        }
    }

    /**
     * Per-connection record stored in connectionEntries and written as the ProbeValue of special
     * records.
     */
    private static class ConnectionData
            implements ProbeValue
    {
        private PayloadProbeEvent openEvent;
        /**
         * Set only when the open happened under leastSpecialRecording; its presence changes how
         * writeSpecialData filters the entry.
         */
        private PayloadProbeEvent specialOpenEvent;
        /**
         * Controls both whether the removal listener queues the entry and whether writeSpecialData
         * considers it; setRecording clears it on all live entries.
         */
        private boolean specialRecorded;
        private String className;

        /**
         * When specialOpen is true the same event serves as both open and special open event.
         */
        public ConnectionData(PayloadProbeEvent openEvent, String className, boolean specialRecorded, boolean specialOpen) {
            this.openEvent = openEvent;
            this.className = className;
            this.specialRecorded = specialRecorded;
            if (specialOpen) {
                this.specialOpenEvent = openEvent;
            }
        }

        @Override
        public String toString() {
            return "ConnectionData{openEvent=" + this.openEvent + ", specialRecorded=" + this.specialRecorded + ", className='" + this.className + '\'' + '}';
        }

        /**
         * Every attribute index yields the connection's class name, matching the single "Class
         * name" descriptor declared in getMetaData.
         */
        @Override
        public Object getAttribute(int attributeIndex) {
            return this.className;
        }
    }
}
