/*
 * Watches JDBC connections being opened and closed across many drivers and pools, and watches
 * prepared-statement parameter setters, turning both into open, close and payload events plus a
 * report of connections left unclosed. An opened connection either gets an open event at once or
 * is stored in connectionData with a deferred OpenEvent. getOpenEventCreator emits that deferred
 * event on demand, and writeSpecialData reports it as unclosed once it has reached unclosedCutoff.
 * Per-thread ExecutionContext fields (handle, key, specialCall, specialConnection) carry state
 * from the hooks that run before or at a call to the hooks that run after it, and the matching end
 * or error hook clears them. Parameter values collect per statement in sorted maps that
 * onBatchRecord adds to event descriptions, and the call and time counters filled by
 * accumulateTelemetry are drained by fillTelemetryData.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.SpecialDataProbe;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.ValueLookup;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.events.OpenEvent;
import com.zendeno.agent.probe.events.PayloadEvent;
import com.zendeno.agent.probe.hibernate.ProbeContext2;
import com.zendeno.agent.probe.runtime.ErrorReporter;
import com.zendeno.agent.probe.tracking.EventCreator;
import com.zendeno.agent.probe.tracking.SumCollector;
import com.zendeno.agent.probe.structures.EventRecord;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.MetaDataWriter;
import com.zendeno.agent.probe.structures.ProbeEvent2;
import com.zendeno.agent.probe.structures.SpecialEventMetaData;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.a.a.b.g;
import com.zendeno.agent.util.a.a.b.n;
import com.zendeno.agent.util.a.b.ac;
import com.zendeno.agent.util.a.b.ap;
import com.zendeno.agent.util.reflect.AccessUtil;
import com.zendeno.api.agent.probe.DataType;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeEvent;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Probe for JDBC connections. Tracks opened and closed connections, reports
 * unclosed connections as special events and records prepared statement
 * parameters.
 */
public class ConnectionPoolProbe extends JdbcStatementProbe implements TelemetryProvider {
    /**
     * Age threshold for unclosed reporting: writeSpecialData reports an entry once now minus its
     * start time is at least this value. It can be overridden with the system property
     * zendeno.jdbcUnclosedCutoff, and Long.getLong falls back to the default when that property is
     * missing or not a valid long.
     */
    public static final long unclosedCutoff = Long.getLong("zendeno.jdbcUnclosedCutoff", 10000000L);

    public static final int EVENT_OPEN = 0;

    /**
     * The special event ID for "unclosed". Reported after the cutoff.
     */
    private static final int UNCLOSED_EVENT_ID = 10;

    /**
     * The special event ID for "unclosed collected". Reported when collected.
     */
    private static final int UNCLOSED_COLLECTED_EVENT_ID = 11;

    /**
     * Orders parameter-map keys: Integers by numeric value, Strings lexically, and a String before
     * an Integer. For example, the keys 2, "a" and 1 iterate as "a", 1, 2, so positional
     * parameters come out in index order.
     */
    private static final Comparator<Object> KEY_COMPARATOR = new Comparator<Object>() {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Integer && o2 instanceof Integer) {
                return ((Integer) o1).compareTo(((Integer) o2));
            } else if (o1 instanceof String && o2 instanceof String) {
                return ((String) o1).compareTo((String) o2);
            } else if (o1 instanceof Integer && o2 instanceof String) {
                // An Integer compared against a String returns 1, which places the Integer after
                // the String. This branch and the final -1 branch together give the mixed-type
                // ordering.
                return 1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Connections whose entries were removed from connectionData while special
     * recording was active.
     */
    private final List<ConnectionData> collectedEntries = new ArrayList<ConnectionData>();
    /**
     * Every opened connection object, plus the data to create its events.
     */
    private final n<Object, ConnectionData> connectionData = (n<Object, ConnectionData>) new g()
            .f(16).j().a(new g.e_2<Object, ConnectionData>() {
                // Callback handed to the map builder for each entry it passes in. It keeps the
                // ConnectionData in collectedEntries so that writeSpecialData can still report the
                // connection under the "collected" event ID.
                public void a(g.f<Object, ConnectionData> entry) {
                    ConnectionData connection = entry.getValue();
					// An entry is kept only while special recording is on and the entry is flagged
					// specialRecorded. The add is synchronized because writeSpecialData and
					// setRecording also touch collectedEntries under the same lock.
					if (contextImpl.isSpecialRecording() && connection.specialRecorded) {
                        synchronized (collectedEntries) {
                            collectedEntries.add(connection);
                        }
                    }
                }
            }, true).e();

    /**
     * Configuration field.
     * 
     * @see JdbcProbe#isRecordValues()
     */
    private boolean recordValues;

    /**
     * Configuration field.
     * 
     * @see JdbcProbe#isRecordDescriptions()
     */
    private boolean suppressDescriptions = true;

    /**
     * Configuration field.
     * 
     * @see JdbcProbe#isIncludeTextValues()
     */
    private boolean includeTextValues = true;

    /**
     * Used to implement TelemetryProvider.
     */
    private final AtomicLong callCount = new AtomicLong();

    /**
     * Used to implement TelemetryProvider.
     */
    private final AtomicLong totalTime = new AtomicLong();

    /**
     * Create a JDBC connection probe.
     * 
     * @param contextImpl
     *            passed to the super constructor
     */
    public ConnectionPoolProbe(ProbeContext2 contextImpl) {
        super(contextImpl);
    }

    public ConnectionPoolProbe() {
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Adds one special-event metadata block to the metadata from the superclass. The block has
        // two event names with two colours in the same order, and one interned-string attribute.
        // writeEntry fills that attribute with the connection's class name.
        MetaDataImpl data = (MetaDataImpl) super.getMetaData();
        SpecialEventMetaData eventData = new SpecialEventMetaData()
               .setNames(new String[] { "Unclosed",
                        "Unclosed collected" })
                .setColors(new int[] { 0xFF8000, 0xC400FF })
                .addAttribute("Class name", DataType.INTERNED_STRING);
        data.addSpecialEventMetaData(eventData);
        return data;
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // Returns the superclass interceptions followed by this class's own interceptions. For
        // example, 3 inherited entries and 2 local ones give an array of 5, with the inherited
        // entries at indices 0 to 2.
        InterceptionMethod[] a1 = super.getInterceptionMethods();
        InterceptionMethod[] a2 = createInterceptionMethods();
        InterceptionMethod[] a3 = new InterceptionMethod[a1.length + a2.length];
        System.arraycopy(a1, 0, a3, 0, a1.length);
        System.arraycopy(a2, 0, a3, a1.length, a2.length);
        return a3;
    }

    private InterceptionMethod[] createInterceptionMethods() {
        int flags2 = 14400;
        // Shared index array passed to every Statement setter entry below. The two setNull entries
        // use the one-element array {0} instead.
        int params[] = { 0, 1 };
        int flag3 = 14400;
        final int flag4 = 13312;
        int flag5 = 13376;
        InterceptionMethod interceptionMethods[] = new InterceptionMethod[] {
                // 关闭时捕获
                new InterceptionMethodBuilder("java/sql/Connection", "close",
                        "()V", flag3).handler("close"),
                new InterceptionMethodBuilder(
                        "weblogic.jdbc.wrapper.PoolConnection", "close",
                        "()V", flag3).handler("close"),
                new InterceptionMethodBuilder(
                        "com.ibm.ws.rsadapter.jdbc.WSJdbcObject", "close",
                        "()V", flag3).handler("close"),
                new InterceptionMethodBuilder("java/sql/Driver", "connect",
                                "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
                                flag5).handler("connect"),

                new InterceptionMethodBuilder("javax/sql/DataSource",
                                "getConnection",
                                "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;",
                                flag5).handler("getConnection"),
                new InterceptionMethodBuilder("javax/sql/DataSource",
                        "getConnection", "()Ljava/sql/Connection;", flag5)
                        .handler("getConnection"),

                new InterceptionMethodBuilder(
                        "org.apache.tomcat.jdbc.pool.DataSourceProxy",
                        "getConnection",
                        "(Ljava/lang/String;Ljava/lang/String;)Ljava/sql/Connection;",
                        flag4).handler("getConnection"),
                new InterceptionMethodBuilder(
                        "org.apache.tomcat.jdbc.pool.DataSourceProxy",
                        "getConnection", "()Ljava/sql/Connection;", flag4)
                        .handler("getConnection"),
                new InterceptionMethodBuilder("com.jolbox.bonecp.BoneCP",
                                "getConnection", "()Ljava/sql/Connection;", flag4)
                         .handler("getConnection"),

                new InterceptionMethodBuilder(
                        "org.h2.jdbcx.JdbcDataSource", "getXAConnection",
                        "()Ljavax/sql/XAConnection;", 8192)
                        .handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.h2.jdbcx.JdbcDataSource", "getJdbcConnection",
                        "(Ljava/lang/String;Ljava/lang/String;)Lorg/h2/jdbc/JdbcConnection;",
                        flag4).handler("connect"),
                new InterceptionMethodBuilder(
                        "org.h2.jdbcx.JdbcDataSource", "getJdbcConnection",
                        "(Ljava/lang/String;[C)Lorg/h2/jdbc/JdbcConnection;",
                        flag4).handler("connect"),
                new InterceptionMethodBuilder(
                        "org.h2.jdbcx.JdbcXAConnection", "getConnection",
                        "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.h2.jdbcx.JdbcXAConnection",
                                "close", "()V",
                                14336).handler("closePooled"),

                new InterceptionMethodBuilder(
                        "org.apache.derby.jdbc.InternalDriver",
                        "connect",
                        "(Ljava/lang/String;Ljava/util/Properties;I)Ljava/sql/Connection;",
                        flag4).handler("connect"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.jdbc.InternalDriver",
                        "connect",
                                "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
                                flag4).handler("connect"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.jdbc.EmbedPooledConnection",
                                "openRealConnection", "()V",
                                24576).handler("initPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.jdbc.EmbedPooledConnection",
                        "getConnection", "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.jdbc.EmbedXAConnection", "getConnection",
                        "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.jdbc.EmbedPooledConnection", "close",
                                "()V", 14336).handler("closePooled"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.jdbc.EmbedXAConnection", "close",
                                "()V", 14336).handler("closePooled"),

                new InterceptionMethodBuilder(
                        "org.apache.derby.client.net.ClientJDBCObjectFactoryImpl",
                        "newNetConnection", null,
                        144384).handler("connect"),

                new InterceptionMethodBuilder(
                        "org.apache.derby.client.net.ClientJDBCObjectFactoryImpl",
                        "newClientPooledConnection", null,
                        139264).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.client.net.ClientJDBCObjectFactoryImpl",
                        "newClientXAConnection", null,
                        139264).handler("getPooledConnection"),

                new InterceptionMethodBuilder(
                        "org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40",
                        "newNetConnection", null,
                        144384).handler("connect"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40",
                        "newClientPooledConnection", null,
                        139264).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.client.net.ClientJDBCObjectFactoryImpl40",
                        "newClientXAConnection", null,
                        139264).handler("getPooledConnection"),

                new InterceptionMethodBuilder(
                        "org.apache.derby.client.ClientPooledConnection",
                        "getConnection", "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.client.ClientPooledConnection",
                        "close", "()V", 14336).handler("closePooled"),
                new InterceptionMethodBuilder(
                        "org.apache.derby.client.am.ClientConnection",
                        "closeResources", "()V", flag3).handler("close"),

                new InterceptionMethodBuilder(
                        "org.apache.derby.client.am.Connection",
                        "closeResources", "()V", flag3).handler("close"),

                new InterceptionMethodBuilder("org.hsqldb.jdbc.JDBCDriver",
                                "getConnection",
                                "(Ljava/lang/String;Ljava/util/Properties;)Ljava/sql/Connection;",
                                5120)
                        .handler("connect"),
                new InterceptionMethodBuilder(
                        "org.hsqldb.jdbc.pool.JDBCPooledDataSource",
                        "getPooledConnection", "()Ljavax/sql/PooledConnection;",
                        8192).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.hsqldb.jdbc.pool.JDBCPooledDataSource",
                        "getPooledConnection",
                        "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;",
                        8192).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.hsqldb.jdbc.pool.JDBCPooledConnection",
                        "getConnection", "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.hsqldb.jdbc.pool.JDBCPooledConnection",
                                "close", "()V",
                                14336).handler("closePooled"),
                new InterceptionMethodBuilder(
                        "org.hsqldb.jdbc.pool.JDBCXADataSource",
                        "getXAConnection", "()Ljavax/sql/XAConnection;",
                        8192).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "org.hsqldb.jdbc.pool.JDBCXAConnection",
                        "getConnection", "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder("org.hsqldb.jdbc.pool.JDBCXAConnection",
                        "close", "()V",
                        14336).handler("closePooled"),

                new InterceptionMethodBuilder(
                        "org.postgresql.ds.jdbc23.AbstractJdbc23PoolingDataSource",
                        "getConnection", "()Ljava/sql/Connection;",
                        flag4)
                        .handler("getConnection"),
                new InterceptionMethodBuilder("oracle.jdbc.pool.OracleConnectionPoolDataSource",
                            "getPooledConnection",
                            "(Ljava/lang/String;Ljava/lang/String;)Ljavax/sql/PooledConnection;",
                            8192).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "oracle.jdbc.pool.OracleConnectionPoolDataSource",
                        "getPooledConnection", "()Ljavax/sql/PooledConnection;",
                        8192).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "oracle.jdbc.pool.OracleConnectionPoolDataSource",
                        "getPooledConnection", "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;",
                                8192).handler("getPooledConnection"),

                new InterceptionMethodBuilder(
                        "oracle.jdbc.xa.client.OracleXADataSource",
                        "getPooledConnection",
                        "(Ljava/util/Properties;)Ljavax/sql/PooledConnection;",
                        8192).handler("getPooledConnection"),
                new InterceptionMethodBuilder(
                        "oracle.jdbc.pool.OraclePooledConnection",
                        "getConnection", "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder(
                        "oracle.jdbc.pool.OraclePooledConnection", "close",
                                "()V", 14336).handler("closePooled"),

                new InterceptionMethodBuilder(
                        "com.ibm.db2.jcc.DB2ConnectionPoolDataSource", "getPooledConnectionX",
                        null, 144384).handler("db2GetPooled"),
                new InterceptionMethodBuilder("com.ibm.db2.jcc.DB2XADataSource",
                        "getXAConnection", null, 144384).handler("db2GetXa"),
                new InterceptionMethodBuilder("com.ibm.db2.jcc.DB2XADataSource",
                        "getDB2XAConnection", null, 144384).handler("db2GetXa"),
                new InterceptionMethodBuilder(
                        "com.ibm.db2.jcc.am.Connection", "closeResources",
                                "()V", 6144).handler("close"),

                 new InterceptionMethodBuilder(
                        "com.microsoft.sqlserver.jdbc.SQLServerDataSource",
                        "getConnectionInternal",
                        "(Ljava/lang/String;Ljava/lang/String;Lcom/microsoft/sqlserver/jdbc/SQLServerPooledConnection;)Lcom/microsoft/sqlserver/jdbc/SQLServerConnection;",
                        8192)
                        .handler("msGetConnection").parameters(new int[] { 2 }),
                new InterceptionMethodBuilder("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection",
                        "getConnection", "()Ljava/sql/Connection;",
                        8192).handler("getFromPooledConnection"),
                new InterceptionMethodBuilder("com.microsoft.sqlserver.jdbc.SQLServerPooledConnection",
                        "close", "()V",
                        14336).handler("closePooled"),

                // Statement
                new InterceptionMethodBuilder("java/sql/Statement", "setBoolean", "(IZ)V", flags2).handler("setBoolean").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setByte", "(IB)V", flags2).handler("setByte").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setShort", "(IS)V", flags2).handler("setShort").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setInt", "(II)V", flags2).handler("setInt").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setLong", "(IJ)V", flags2).handler("setLong").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setFloat", "(IF)V", flags2).handler("setFloat").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setDouble", "(ID)V", flags2).handler("setDouble").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setBigDecimal", "(ILjava/math/BigDecimal;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setString", "(ILjava/lang/String;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setDate", "(ILjava/sql/Date;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setTime", "(ILjava/sql/Time;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setTimestamp", "(ILjava/sql/Timestamp;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setObject", "(ILjava/lang/Object;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setObject", "(ILjava/lang/Object;I)V",flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setObject", "(ILjava/lang/Object;II)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setURL", "(ILjava/net/URL;)V",flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setRowId", "(ILjava/sql/RowId;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setNString", "(ILjava/lang/String;)V", flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setSQLXML", "(ILjava/sql/SQLXML;)V",flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setDate", "(ILjava/sql/Date;Ljava/util/Calendar;)V",flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setTime", "(ILjava/sql/Time;Ljava/util/Calendar;)V",flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setTimestamp","(ILjava/sql/Timestamp;Ljava/util/Calendar;)V",flags2).handler("setObject").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setAsciiStream","(ILjava/io/InputStream;)V",flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setAsciiStream","(ILjava/io/InputStream;I)V",flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setAsciiStream","(ILjava/io/InputStream;J)V",flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;)V",flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;I)V",flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setCharacterStream", "(ILjava/io/Reader;J)V",flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;)V",flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setNCharacterStream", "(ILjava/io/Reader;J)V", flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setUnicodeStream", "(ILjava/io/InputStream;I)V", flags2).handler("setStream").parameters(params),
                new InterceptionMethodBuilder("java/sql/Statement", "setNull", "(II)V", flags2).handler("setNull").parameters(new int[]{0}),
                new InterceptionMethodBuilder("java/sql/Statement", "setNull", "(IILjava/lang/String;)V", flags2).handler("setNull").parameters(new int[]{0})
        };
        return interceptionMethods;
    }

    /**
     * Records the physical connection held by the given wrapper object.
     * 
     * @param probeObject
     *            the wrapper object
     * @param clazz
     *            intercepted class
     */
    public void readSqlField(Object probeObject, Class clazz) {
        // Uses the object's runtime class, not clazz, so the physicalConnection_ field must be
        // declared directly on that class. A null object, or recording being off, does nothing.
        if (this.contextImpl.isRecording() && probeObject != null) {
            trackPhysicalConnection(probeObject, probeObject.getClass());
        }
    }

    /**
     * Like readSqlField, but reads the field declared in the superclass.
     * 
     * @param probeObject
     *            the wrapper object
     * @param clazz
     *            intercepted class
     */
    public void onSuperclassConstructed(Object probeObject, Class clazz) {
        if (this.contextImpl.isRecording() && probeObject != null) {
            // Same as readSqlField, but looks one level up the hierarchy. A null superclass is
            // handled by the null check in trackPhysicalConnection.
            trackPhysicalConnection(probeObject, probeObject.getClass()
                    .getSuperclass());
        }
    }

    @Override
    protected void describeBatch(StatementPayload payload, BatchState batchState) {
        String description;
        try {
            // Masks literal values in the batch SQL before it is used as the description. If
            // masking throws, the error is reported and the unmasked text is used, so the
            // description is never lost.
            description = SqlLiteralMasker.maskLiterals(batchState.getDescription(), supportsNativeSql());
        } catch (Throwable t) {
            ErrorReporter.report(t);
            description = batchState.getDescription();
        }
        payload.setDescription(this.contextImpl, description);
        // A batch description stands for a single counted payload, whatever number of statements
        // the batch holds.
        payload.setCount(1);
    }

    /**
     * Reads the field "physicalConnection_" declared by the given class and
     * records its value as an opened connection.
     * 
     * @param probeObject
     *            object holding the field
     * @param clazz
     *            class declaring the field
     */
    private void trackPhysicalConnection(Object probeObject, final Class clazz) {
        // A null class (for example, getSuperclass of a root class) ends tracking silently.
        if (clazz != null) {
            try {
                // getDeclaredField finds only fields declared on this exact class, not inherited
                // ones. A missing field throws NoSuchFieldException, which the outer catch
                // swallows, so classes without the field are ignored.
                final Field field = clazz.getDeclaredField("physicalConnection_");
                try {
                    // If the plain setAccessible call is refused with a SecurityException, it is
                    // retried inside a privileged action. A failure there also falls to the outer
                    // catch.
                    AccessUtil.setAccessible(field, true);
                } catch (SecurityException ignored) {
                    AccessController.doPrivileged(new PrivilegedAction<Object>() {
                        public Object run() {
                            AccessUtil.setAccessible(field, true);
                            return null;
                        }
                    });
                }
                Object physicalConnection = field.get(probeObject);
                if (physicalConnection != null) {
                    // Passes a null class with pooled set to true, so recordOpen treats the
                    // connection as local and creates its open event at once.
                    recordOpen(physicalConnection, null, true);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * See recordOpen().
     */
    public void setHandle(Class clazz, Object probeObject, Object handle) {
        // Stores the handle on the current thread only. A later recordOpen on the same thread
        // links it to a local connection, and onReturnClose or onConstructorError clears it.
        ExecutionContext threadContext = getThreadContext();
        threadContext.handle = handle;
    }

    /**
     * Records the returned connection as opened and clears the handle.
     * 
     * @param probeObject
     *            the returned connection
     * @param clazz
     *            intercepted class
     */
    public void onReturnClose(Object probeObject, Class clazz) {
        // Records the returned object as a local connection. recordOpen ignores it if it is not a
        // JDBC connection.
        ExecutionContext threadContext = getThreadContext();
        if (this.contextImpl.isRecording()) {
            recordOpen(probeObject, null, true);
        }
        // Cleared whether or not recording is on, so a stale handle never links to a later
        // connection opened on this thread.
        threadContext.handle = null;
    }

    /**
     * See onReturnClose.
     * 
     * @param e
     *            the exception that was thrown
     */
    public void onConstructorError(Throwable e, Class clazz) {
        // Failure path of the handle sequence: no connection is recorded, and the handle is just
        // dropped.
        ExecutionContext threadContext = getThreadContext();
        threadContext.handle = null;
    }

    /**
     * Stores the key that is mapped to the returned connection in
     * onRemoveKey.
     * 
     * @param probeObject
     *            the key object
     */
    public void setKey(Class clazz, Object probeObject) {
        ExecutionContext threadContext = getThreadContext();
        // The key stays on the thread until onRemoveKey or onClearError consumes it.
        threadContext.key = probeObject;
    }

    /**
     * See setKey above.
     * 
     * @param probeObject
     *            the returned object
     */
    public void onRemoveKey(Object probeObject, Class clazz) {
        ExecutionContext threadContext = getThreadContext();
        Object key = threadContext.key;
        // The key is consumed only when one was set. It is cleared before linking so that a
        // failure in linkHandles cannot leave it behind.
        if (key != null) {
            threadContext.key = null;
            if (this.contextImpl.isRecording() && probeObject != null) {
                // Links the returned object to the stored key. This happens only while recording
                // and only for a non-null returned object.
                this.contextImpl.linkHandles(probeObject, key, false, true);
            }
        }
    }

    /**
     * See onRemoveKey.
     * 
     * @param e
     *            the exception that was thrown
     */
    public void onClearError(Throwable e, Class clazz) {
        ExecutionContext threadContext = getThreadContext();
        // Error path of the key sequence, so the key does not leak into the next call on this
        // thread.
        threadContext.key = null;
    }

    /**
     * Stores the handle that opened connections are linked to.
     * 
     * @param probeObject
     *            the handle
     */
    public void setHandleFromArgs(Class clazz, Object probeObject) {
        ExecutionContext threadContext = getThreadContext();
        // Same thread slot as setHandle, but the handle is taken from the call's arguments rather
        // than from a separate handler.
        threadContext.handle = probeObject;
    }

    public void clearHandle(Class clazz) {
        // Clears the handle without recording anything.
        ExecutionContext threadContext = getThreadContext();
        threadContext.handle = null;
    }

    /**
     * Marks the current call so that the next opened connection is kept for
     * onCloseEnd.
     */
    public void markSpecial(Class clazz, Object probeObject) {
        ExecutionContext threadContext = getThreadContext();
        // While this flag is set, recordOpen stores the next connection in specialConnection
        // instead of linking it to the thread handle.
        threadContext.specialCall = true;
    }

    /**
     * Links the returned object to the connection opened during the call.
     * 
     * @param probeObject
     *            the returned object
     */
    public void onCloseEnd(Object probeObject, Class clazz) {
        ExecutionContext threadContext = getThreadContext();
        try {
            if (probeObject != null && this.contextImpl.isRecording()) {
                // specialConnection is set only if recordOpen ran for a connection during this
                // marked call. Otherwise nothing is linked.
                if (threadContext.specialConnection != null) {
                    this.contextImpl.linkHandles(probeObject,
                            threadContext.specialConnection, false, false);
                }
            }
        } finally {
            // In finally, so the flag and connection are reset even if linking throws.
            clearCallState(threadContext);
        }
    }

    public void onMethodError(Throwable e, Class clazz) {
        ExecutionContext threadContext = getThreadContext();
        // Resets the special-call state when the marked call throws, so the flag cannot apply to a
        // later call.
        clearCallState(threadContext);
    }

    /**
     * See usage.
     * 
     * @param threadContext
     *            thread context
     */
    private void clearCallState(ExecutionContext threadContext) {
        threadContext.specialCall = false;
        threadContext.specialConnection = null;
    }

    /**
     * Records the returned connection as opened.
     * 
     * @param rootObject
     *            the returned connection
     * @param rootClass
     *            intercepted class
     */
    public void onOpenEnd(Object rootObject, Class rootClass) {
        // Passes pooled as false. Unless the class name marks a DB2 or MariaDB class, the
        // connection is stored in connectionData with a deferred open event instead of an
        // immediate one.
        if (this.contextImpl.isRecording()) {
            recordOpen(rootObject, rootClass, false);
        }
    }

    /**
     * Records the returned connection as opened unless the intercepted class
     * is a WebLogic class.
     * 
     * @param rootObject
     *            the returned connection
     * @param rootClass
     *            intercepted class
     */
    public void onWeblogicOpen(Object rootObject, Class rootClass) {
        // A null class, or a class with a null name, still records. Only names starting with
        // "weblogic." are skipped, and the rest are recorded as local connections.
        if (this.contextImpl.isRecording()
                && (rootClass == null || rootClass.getName() == null || !rootClass
                        .getName().startsWith("weblogic."))) {
            recordOpen(rootObject, rootClass, true);
        }
    }

    /**
     * @param originClass
     *            class which is being closed
     * @param closeObject
     *            object which is being closed
     */
    public void recordIfMatched(Class originClass, Object closeObject) {
        // Only JDBC connections are closed here. Other closed objects are ignored and their
        // connectionData entries are left as they are.
        if (JdbcTypes.isConnection(closeObject)) {
            recordClose(originClass, closeObject);
        }
    }

    public void recordExit(Class originClass, Object rootObject) {
        // Unlike recordIfMatched, this closes without checking the object's type.
        recordClose(originClass, rootObject);
    }

    protected void recordClose(Class originClass, Object closeObject) {
        if (this.contextImpl.isRecording()) {
            // A close event is created only when an open event exists for the object and it is a
            // ProbeEvent2, since createCloseEvent needs that type.
            EventRecord origin = this.contextImpl.getOpenEvent(closeObject);
            if (origin instanceof ProbeEvent2) {
                // Closing a logical connection that belongs to a pooled connection does not emit a
                // close event.
                if (!matchesPooledConnection(originClass, closeObject, origin)) {
                    this.contextImpl.addEvent(this.contextImpl.createCloseEvent((ProbeEvent2) origin));
                }
            }
        }
        // Runs even when recording is off, so closed connections never stay in connectionData and
        // are never reported as unclosed.
        connectionData.remove(closeObject);
    }

    /**
     * Checks whether the closed connection belongs to a pooled connection. In
     * that case no close event is created.
     * 
     * @param clazz
     *            class which is being closed
     * @param handle
     *            object which is being closed
     * @param event
     *            existing open event of the closed object
     * @return true if the handle belongs to a pooled connection
     */
    private boolean matchesPooledConnection(Class clazz, final Object handle,
            final EventRecord event) {
        // Decides by the intercepted class's name, not by the handle's runtime class. Any
        // reflection failure falls through to false, so the close is then reported normally.
        if (clazz != null) {
            String closeClassName = clazz.getName();
            try {
                if (closeClassName.equals("org.mariadb.jdbc.MySQLConnection")
                        || clazz.getName().equals("org.mariadb.jdbc.MariaDbConnection")) {
                    Object pooledConnection = AccessUtil.fieldValueOr(handle, clazz, null, "pooledConnection", null);
                    // For MariaDB and MySQL class names, a non-null pooledConnection field is
                    // enough, and the event registry is not consulted.
                    return (pooledConnection != null);
                } else if (closeClassName.equals("oracle.jdbc.driver.LogicalConnection")) {
                    Object openPooledConnection = AccessUtil.fieldValueOr(handle, clazz, null, "pooledConnection", null);
                    // For the remaining drivers, the pooled object must also have this same open
                    // event registered in the event registry.
                    if (openPooledConnection != null) {
                        return this.contextImpl.getEventRegistry()
                                .hasOpenEvent(openPooledConnection, event);
                    }
                    return false;
                } else if (closeClassName
                        .equals("com.microsoft.sqlserver.jdbc.SQLServerConnectionPoolProxy")) {
                    // SQL Server takes two hops: from the proxy to its wrappedConnection, then to
                    // that object's pooledConnectionParent. A null at either hop means the
                    // connection is not pooled.
                    Object openPooledConnection = AccessUtil.fieldValueOr(handle, clazz, null, "wrappedConnection", null);
                    if (openPooledConnection != null) {
                        Object pooledConnection = AccessUtil.fieldValueOr(openPooledConnection, openPooledConnection.getClass(), null, "pooledConnectionParent", null);
                        if (pooledConnection != null) {
                            return this.contextImpl.getEventRegistry()
                                    .hasOpenEvent(pooledConnection, event);
                        }
                    }
                    return false;
                } else if (closeClassName
                        .equals("org.apache.derby.iapi.jdbc.BrokeredConnection")) {
                    Object openPooledConnection = AccessUtil.fieldValueOr(handle, clazz, null, "control", null);
                    if (openPooledConnection != null) {
                        return this.contextImpl.getEventRegistry()
                                .hasOpenEvent(openPooledConnection, event);
                    }
                    return false;
                } else if (closeClassName
                        .equals("org.h2.jdbcx.JdbcXAConnection$PooledJdbcConnection")) {
                    // The enclosing JdbcXAConnection
                    Object activeXaConnection = AccessUtil.fieldValueOr(handle, clazz, null, "this$0", null);
                    // Same registry check as the other drivers, applied to the enclosing XA
                    // connection.
                    if (activeXaConnection != null) {
                        return this.contextImpl.getEventRegistry().hasOpenEvent(activeXaConnection, event);
                    }
                    return false;
                } else if (closeClassName.equals("org.hsqldb.jdbc.JDBCConnection")) {
                    Object pooledConnection = AccessUtil.fieldValueOr(handle, clazz, null, "poolEventListener", null);
                    // HSQLDB stores its pool link in the poolEventListener field. Without it, the
                    // connection is treated as not pooled.
                    if (pooledConnection == null) {
                        return false;
                    }
                    return this.contextImpl.getEventRegistry()
                            .hasOpenEvent(pooledConnection, event);
                } else {
                    // Any other class is never treated as pooled.
                    return false;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * @return whether parameter values of the statement should be recorded
     */
    private boolean lookupSqlText(Object handle) {
        // All four conditions must hold: the recordValues configuration, recording, event
        // recording, and a handle that is a prepared statement. Otherwise every put*Value method
        // returns without storing anything.
        return recordValues && this.contextImpl.isRecording() && contextImpl.isEventRecording() && JdbcTypes.isPreparedStatement(handle);
    }

    /**
     * Store a null parameter.
     * 
     * @param index
     *            parameter index (2)
     */
    public void putNullValue(Class clazz, Object handle, int index) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle, true);
        // Stored as the literal text "null". The index is boxed to Integer, so KEY_COMPARATOR
        // orders it with the other positional keys.
        parameters.put(index, "null");
    }

    /**
     * Store a primative parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putBooleanValue(Class clazz, Object handle, int index,
            boolean value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle, true);
        // Created on demand for this statement on the current thread. Setting the same index again
        // replaces the earlier value.
        parameters.put(index, String.valueOf(value));
    }

    /**
     * Store a primative parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putByteValue(Class clazz, Object handle, int index, byte value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle, true);
        // Same pattern as putBooleanValue: the value is converted to its decimal string form
        // before it is stored.
        parameters.put(index, String.valueOf(value));
    }

    /**
     * Store a primative parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putShortValue(Class clazz, Object handle, int index, short value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle, true);
        // Same pattern: decimal text keyed by parameter index.
        parameters.put(index, String.valueOf(value));
    }

    /**
     * Store a primative parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putIntValue(Class clazz, Object handle, int index, int value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle,
                true);
        // Same pattern: decimal text keyed by parameter index.
        parameters.put(index, String.valueOf(value));
    }

    /**
     * Store a primative parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putLongValue(Class clazz, Object handle, int index, long value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle,
                true);
        // Same pattern: decimal text keyed by parameter index.
        parameters.put(index, String.valueOf(value));
    }

    /**
     * Store a primative parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putFloatValue(Class clazz, Object handle, int index, float value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle,true);
        // String.valueOf gives Java's float text, for example 1.5f becomes "1.5".
        parameters.put(index, String.valueOf(value));
    }

    /**
     * Store a primative parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putDoubleValue(Class clazz, Object handle, int index,
            double value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle, true);
        // String.valueOf gives Java's double text, for example 2.0 becomes "2.0".
        parameters.put(index, String.valueOf(value));
    }

    /**
     * Store an object parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putObjectValue(Class clazz, Object handle, int index,
            Object value) {
        if (!lookupSqlText(handle)) {
            return;
        }
        // Placeholder kept if the value's toString throws, so a faulty parameter type cannot stop
        // recording.
        String valString = "<exception in toString>";
        try {
            // String.valueOf turns a null object into "null" without calling toString.
            valString = String.valueOf(value);
        } catch (Throwable ignored) {
        }
        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle, true);
        parameters.put(index, valString);
    }

    /**
     * Store a placeholder for a stream parameter.
     * 
     * @param index
     *            parameter index (2)
     * @param value
     *            parameter value (3)
     */
    public void putStreamValue(Class clazz, Object handle, int index,
            Object value) {
        if (!lookupSqlText(handle)) {
            return;
        }

        SortedMap<Object, String> parameters = getBatchParameters(getThreadContext(), handle, true);
        // Stream contents are never read. Only a placeholder marks that the index was set.
        parameters.put(index, "<stream>");
    }

    /**
     * @param name the class name, may be <code>null</code>.
     * @return true if the class is the H2 or HSQLDB connection pool
     */
    private static boolean parseSqlText(String name) {
        // Exact match on the two pool class names. A null name gives false because equals is
        // called on the literal.
        return "org.h2.jdbcx.JdbcConnectionPool".equals(name)
                || "org.hsqldb.jdbc.JDBCPool".equals(name);
    }

    /**
     * @param name the class name, may be <code>null</code>.
     * @return true if the class belongs to the MariaDB or MySQL driver.
     */
    private static boolean classifySql(String name) {
        // Prefix match on MariaDB and MySQL driver packages. recordOpen uses this to mark a
        // connection for an open event on every call.
        return (name != null)
                && (name.startsWith("org.mariadb.jdbc") || name
                        .startsWith("com.mysql."));
    }

    /**
     * @param name the class name, may be <code>null</code>.
     * @return true if the class belongs to the MariaDB or DB2 drivers.
     */
    private static boolean isDb2Class(String name) {
        // Prefix match on the MariaDB and DB2 driver packages. recordOpen treats these classes as
        // local even when pooled is false.
        return (name != null)
                && (name.startsWith("org.mariadb.jdbc") || name.startsWith("com.ibm.db2.jcc"));
    }

    /**
     * Records an opened JDBC connection. Either an open event is created
     * immediately or the connection is stored in connectionData until its
     * open event is needed.
     * 
     * @param handle connection object
     * @param methodClass intercepted class, may be <code>null</code>
     * @param pooled whether the open event is created immediately
     */
    private void recordOpen(Object handle, final Class methodClass,
            boolean pooled) {
        // Non-connection objects are ignored, so handlers may pass any returned object.
        if (!JdbcTypes.isConnection(handle)) {
            return;
        }
        String closeClass = methodClass == null ? null : methodClass.getName();
        // A connection is local when the caller says it is pooled or the class is in the MariaDB
        // or DB2 packages. Local connections get an immediate open event, while non-local ones are
        // deferred in connectionData.
        boolean localConnection = pooled || isDb2Class(closeClass);
        boolean specialRecording = this.contextImpl.isSpecialRecording();
        // Applies only to non-local connections opened through the H2 or HSQLDB pool while special
        // recording is on. It makes the entry carry a specialEvent that writeSpecialData reports
        // by age alone.
        boolean parseSf = !localConnection && specialRecording && parseSqlText(closeClass);
        // For local MariaDB and MySQL connections, the already-open check below is skipped, so
        // every call emits a new open event.
        boolean directQuery = localConnection && classifySql(closeClass);
        ConnectionData data = null;

        // An existing open-event description means the connection was already seen. Unless
        // directQuery is set, no new event or entry is made.
        if (!directQuery && this.contextImpl.getOpenEventDescription(handle) != null) {
            // already open
        } else {
            if (localConnection) {
                String url = describeObject(handle);
                // Local connections get their open event added at once, described by the
                // connection URL or an empty string.
                this.contextImpl.addEvent(this.contextImpl.createOpenEvent(url, handle));
            } else {
                if (this.contextImpl.isEventRecording()) {
                    // The deferred entry copies the current special-recording state into
                    // specialRecorded. With parseSf, the same OpenEvent object also serves as
                    // specialEvent.
                    data = new ConnectionData(
                            (OpenEvent) this.contextImpl.createOpenEventData(describeObject(handle)),
                            handle.getClass().getName(), specialRecording, parseSf);
                    connectionData.put(handle, data);
                }
            }
        }
        // During special recording, every non-local connection must have an entry, even one that
        // was already open or was seen while event recording was off.
        if (specialRecording && !localConnection) {
            if (data == null) {
                // Covers both the already-open case and the event-recording-off case. The entry is
                // flagged specialRecorded so writeSpecialData considers it.
                data = new ConnectionData(
                        (OpenEvent) this.contextImpl.createOpenEventData(describeObject(handle)),
                        handle.getClass().getName(), true, parseSf);
                connectionData.put(handle, data);
            } else if (parseSf) {
                // Replaces specialEvent with a separately created OpenEvent, so it no longer
                // shares an object with openEvent.
                data.specialEvent = (OpenEvent) this.contextImpl
                        .createOpenEventData(describeObject(handle));
            }
        }

        ExecutionContext threadContext = getThreadContext();
        // A marked call takes priority: the connection is kept for onCloseEnd, and the thread
        // handle is not linked.
        if (threadContext.specialCall) {
            threadContext.specialConnection = handle;
        } else if (threadContext.handle != null) {
            // The thread handle is linked only to local connections. Deferred connections are left
            // unlinked here.
            if (localConnection) {
                this.contextImpl.linkHandles(threadContext.handle, handle, false, false);
            }
        }
    }

    /**
     * Utility method to safely get connection URL.
     */
    private String describeObject(Object connection) {
       try {
          // Any failure while reading the URL becomes an empty description rather than an
          // exception in the caller.
          return JdbcTypes.getUrl(connection);
       } catch (Throwable t) {
          return "";
       }
    }

    /**
     * Store the configuration of this probe.
     * 
     * @param settings
     *            probe settings
     * @param toggleSettings
     *            toggle state
     * @param isNonDebugVm
     *            passed to the super method
     */
    @Override
    public void setConfiguration(Probe2 settings,
            ToggleState toggleSettings, boolean isNonDebugVm) {
        super.setConfiguration(settings, toggleSettings, isNonDebugVm);
        // The settings object must be a JdbcProbe, or the cast throws ClassCastException.
        JdbcProbe jdbcSettings = (JdbcProbe) settings;
        recordValues = jdbcSettings.isRecordValues();
        // Stored inverted: suppressDescriptions is true when descriptions are not to be recorded,
        // and isDirectMode returns it unchanged.
        suppressDescriptions = !jdbcSettings.isRecordDescriptions();
        includeTextValues = jdbcSettings.isIncludeTextValues();
    }

    @Override
    protected StatementPayload createPayload(String sql, String templateIndex,
            ExecutionContext id) {
        // Keeps the template text on the thread so that onBatchRecord can use it as the
        // description for event ID 0. onRecordingEnd clears it.
        id.sqlText = templateIndex;
        // The new payload replaces any earlier one on this thread and starts with a count of 1.
        id.payload = new StatementPayload(this.contextImpl, sql, 1);
        return id.payload;
    }

    @Override
    protected boolean isDirectMode() {
        return suppressDescriptions;
    }

    @Override
    protected String getUnpreparedText(String sql) {
        return sql;
    }

    @Override
    protected void onRecordingEnd(ExecutionContext threadContext) {
        // Drops the per-thread payload and SQL text, so the next statement starts fresh.
        threadContext.payload = null;
        threadContext.sqlText = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected SortedMap<Object, String> getBatchParameters(
            ExecutionContext id, Object con, boolean createIfNecessary) {
        // A null statement has no map. Callers that pass createIfNecessary as false may also get
        // null when no parameter was set.
        if (con == null) {
            return null;
        }
        // Maps are stored per statement object in this thread's batch parameter map. A statement
        // used on two threads therefore has separate parameter maps.
        SortedMap<Object, String> batch = (SortedMap<Object, String>) id.getBatchParams()
                .get(con);
        if (batch == null && createIfNecessary) {
            // New maps use KEY_COMPARATOR, so iteration follows parameter order, with String keys
            // ahead of Integer keys.
            batch = new TreeMap<Object, String>(KEY_COMPARATOR);
            id.getBatchParams().put(con, batch);
        }
        return batch;
    }

    /**
     * Creates the event for a payload and sets its description.
     */
    @Override
    protected void onBatchRecord(int eventId, ExecutionContext id,
            StatementPayload payload, Object correlationId, Object transformResult,
            BatchState batchState) {
        // The event is created whether or not event recording is on. Only the description depends
        // on recordValues and the configuration flags below.
        PayloadEvent event = (PayloadEvent) this.contextImpl.createPayloadEvent(id.probeId, payload, eventId, transformResult);
        if (contextImpl.isEventRecording()) {
            // Event ID 1 appends the statement's stored parameters to the payload description, but
            // only when recordValues is set.
            if (eventId == 1) {
                if (recordValues) {
                    SortedMap<Object, String> mapped = getBatchParameters(id, correlationId,
                            false);
                    event.setDescription(this.contextImpl, payload.getDescription()
                            + appendParameters(mapped, (StringBuilder) null));
                }
            } else if (eventId == 0) {
                // Event ID 0 uses the template text saved by createPayload, and only when
                // descriptions are recorded with text values included and that text exists.
                if (suppressDescriptions || !includeTextValues) {
                } else if (id.sqlText == null) {
                } else {
                    event.setDescription(this.contextImpl, id.sqlText);
                }
            } else {
                // Any other ID with no batch state keeps the default description.
                if (batchState == null) {
                } else if (recordValues && batchState.getParamsBuilder() != null) {
                    event.setDescription(this.contextImpl, payload.getDescription()
                            + batchState.getParamsBuilder());
                } else if (suppressDescriptions || !includeTextValues) {
                } else if (batchState.getDescription() == null) {
                } else {
                    event.setDescription(this.contextImpl, batchState.getDescription());
                }
            }
        }
        // Recorded even when event recording is off, weighted by the payload's count.
        this.contextImpl.recordEvent(event, payload.getCount());
    }

    @Override
    protected void accumulateTelemetry(ExecutionContext id,
            StatementPayload payload, Object correlationId) {
        this.contextImpl.accumulatePayload(id.probeId, payload);
        // Adds the payload time to the shared total and the payload count to the call count.
        // fillTelemetryData later averages the two.
        this.totalTime.addAndGet((int) payload.getTime(4));
        this.callCount.addAndGet(payload.getCount());
    }

    @Override
    protected void onExecutionEnd(ExecutionContext id) {
        try {
            // Failures while resolving or attaching are swallowed, so the end of an execution
            // never throws into the application.
            Object currentResult = resolveStatement(id, id.statement);
            if (currentResult != null) {
                this.contextImpl.attachControlObject(id.probeId, currentResult);
            }
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onRecord(int eventId, ExecutionContext id, Object correlationId) {
        // Delegates to the context with the thread's probe ID. This class adds no filtering.
        this.contextImpl.recordControlEvent(id.probeId, correlationId, eventId);
    }

    public void fillTelemetryData(ProbeContext context, long[] telemetry) {
        // getAndSet(0) drains each counter as it reads it, so each report covers only the calls
        // since the previous report. The two reads are separate, so they are not one atomic
        // snapshot.
        long currentCallCount = this.callCount.getAndSet(0);
        long currentTotalTime = this.totalTime.getAndSet(0);
        telemetry[0] = currentCallCount;
        if (currentCallCount > 0) {
            // Integer average: 4 calls with a total of 102 give telemetry[1] = 25.
            telemetry[1] = currentTotalTime / currentCallCount;
        } else {
            // With no calls there is no average, so Long.MIN_VALUE is reported instead of dividing
            // by zero.
            telemetry[1] = Long.MIN_VALUE;
        }
    }

    @Override
    public EventCreator getOpenEventCreator() {
        return new EventCreator() {
            @Override
            public ProbeEvent createEvent(Object handle, final ProbeEvent2 firstEvent) {
                if (ConnectionPoolProbe.this.contextImpl.isRecording() && ConnectionPoolProbe.this.contextImpl.isEventRecording()) {
                    // Uses a deferred entry made by recordOpen, but only while both recording and
                    // event recording are on.
                    ConnectionData connData = connectionData.get(handle);
                    if (connData != null) {
                        // Outside special recording, the entry is removed once its open event is
                        // emitted. During special recording it is kept so writeSpecialData can
                        // still report the connection as unclosed.
                        if (!ConnectionPoolProbe.this.contextImpl.isSpecialRecording()) {
                            connectionData.remove(handle);
                        }
                        OpenEvent openEvent = connData.openEvent;
                        // Links the stored open event to the first event that needed it before the
                        // event is added.
                        openEvent.setFirstEvent(firstEvent);
                        ConnectionPoolProbe.this.contextImpl.addEvent(openEvent);
                        return openEvent;
                    }
                }
                // With no stored entry, a fresh open event is built from the creation text for an
                // unrecorded handle.
                return ConnectionPoolProbe.this.contextImpl.createOpenEvent(ConnectionPoolProbe.this
                        .getUnrecordedCreationText(handle), handle);
            }
        };
    }

    /**
     * Clears collected connections when recording is first enabled.
     */
    @Override
    public void setRecording(boolean recording, boolean specialRecording, boolean allSpecialRecordings) {
        // Compares against the superclass's current flags before super.setRecording updates them,
        // so this order matters. The reset runs when recording switches on, or when an all-special
        // recording starts while special recording is still off.
        if ((recording && !this.recording) || (recording && allSpecialRecordings && !this.specialRecording)) {
            synchronized (collectedEntries) {
                collectedEntries.clear();
            }
            // Clears specialRecorded on every stored entry, so connections opened before this
            // recording are not reported as unclosed in it.
            for (ConnectionData data : this.connectionData.values()) {
                data.specialRecorded = false;
            }
        }
        super.setRecording(recording, specialRecording, allSpecialRecordings);
        // Stopping recording also discards any undrained telemetry, so the next recording's first
        // report starts from zero.
        if (!recording) {
            this.callCount.set(0);
            this.totalTime.set(0);
        }
    }

    @Override
    public SpecialDataProbe.SpecialDataHandler loadSpecial(DataReader stream, ap metaData, ValueLookup valueLookup,
            int version) throws IOException {
        // Each call gets its own handler, which reads the special data from the stream before it
        // is returned.
        DerbyLeakFilter specialDataHandler = new DerbyLeakFilter();
        specialDataHandler.loadSpecialData(stream, metaData, valueLookup, version);
        return specialDataHandler;
    }

    /**
     * Writes the unclosed connection events.
     * 
     * @param buf
     *            buffer used for writing
     * @param sumCollectors
     *            receives the written events, may be <code>null</code>
     * @param metaData
     *            probe metadata
     * @param out
     *            data output
     * @param callTreeQueue
     *            passed on when writing the events
     * @param now
     *            current timestamp
     * @throws java.io.IOException
     *             if there is a problem writing the data
     */
    @Override
    public void writeSpecialData(byte[] buf,
            SumCollector sumCollectors, MetaDataImpl metaData,
            DataOutputStream out, ac<ProfileNode> callTreeQueue, long now)
            throws IOException {
        // Reads the first special-event metadata entry and writes it before any entry. writeEntry
        // gives each event one parameter, the class name.
        SpecialEventMetaData eventData = (SpecialEventMetaData) metaData.getSpecialEventMetaData()
                .get(0);
        MetaDataWriter.write(eventData, out);
        for (Map.Entry<Object, ConnectionData> entry: this.connectionData.entrySet()) {
            ConnectionData data = entry.getValue();
            OpenEvent specialEvent = data.specialEvent;
            // Entries with a specialEvent are judged by age alone and never by the openEvent
            // rules. For example, with a cutoff of 10000000, a start of 5 and a now of 10000010,
            // the age is 10000005, so the entry is written.
            if (specialEvent != null) {
                if (now-specialEvent.getStartTime() >= ConnectionPoolProbe.unclosedCutoff) {
                    writeEntry(buf, sumCollectors, eventData, out,
                            callTreeQueue, now, data, specialEvent, UNCLOSED_EVENT_ID);
                }
                // Skips the openEvent checks below even when the entry was too young to be
                // written.
                continue;
            }
            OpenEvent openEvent = data.openEvent;
            // The openEvent path needs all of these: the entry was flagged during this recording,
            // an open event exists, and it has reached the cutoff.
            if (!data.specialRecorded) {
            } else if (openEvent == null) {
            } else if (now - openEvent.getStartTime() < ConnectionPoolProbe.unclosedCutoff) {
            } else {
                // The entry is written only when the context has no open-event data for the
                // connection.
                if (this.contextImpl.findOpenEventData(entry.getKey()) == null) {
                    writeEntry(buf, sumCollectors, eventData, out,
                            callTreeQueue, now, data, openEvent, UNCLOSED_EVENT_ID);
                }
            }
        }
        this.connectionData.k();
        synchronized (collectedEntries) {
            // Collected entries are written under their own event ID, with no age check. The list
            // is not cleared here, only in setRecording.
            for (ConnectionData entry : collectedEntries) {
                writeEntry(buf, sumCollectors, eventData, out, callTreeQueue,
                        now, entry, entry.openEvent, UNCLOSED_COLLECTED_EVENT_ID);
            }
        }
        // A false marker ends the entry sequence, since writeEntry puts true before each entry.
        out.writeBoolean(false);
    }

    private static void writeEntry(byte[] buf,
            SumCollector sumCollectors, SpecialEventMetaData eventData, DataOutputStream out,
            ac<ProfileNode> callTreeQueue, long now,
            ConnectionData entry, OpenEvent event, int eventId) throws IOException {
        // Writes true before each event so a reader can loop until the closing false.
        out.writeBoolean(true);
        Object eventParams[] = new Object[] { entry.className };
        // The reported duration is now minus the event's start time, the same age the cutoff
        // checks use.
        event.writeSpecialEvent(eventId, now
                - event.getStartTime(), eventParams, out, buf, eventData,
                callTreeQueue);
        // The collector is optional, and a null one is skipped.
        if (sumCollectors != null) {
            sumCollectors.accumulate(event);
        }
    }

    /**
     * Data necessary to create the open and unclosed connection events.
     */
    private static class ConnectionData {

        /**
         * The open event of the connection.
         */
        private OpenEvent openEvent;

        /**
         * The event that will be sent if the connection is recognized as
         * unclosed after the cutoff.
         */
        private OpenEvent specialEvent;

        /**
         * Whether the connection is reported as unclosed. Reset when
         * recording starts.
         */
        private boolean specialRecorded;

        /**
         * Used to describe unclosed events.
         */
        private String className;

        /**
         * The last argument decides whether the open event also becomes specialEvent. When it is
         * true, both fields refer to the same OpenEvent object until recordOpen may replace
         * specialEvent.
         */
        public ConnectionData(OpenEvent event, String className,
                boolean earlySpecialWrite, boolean specialEvent) {
            this.openEvent = event;
            this.className = className;
            this.specialRecorded = earlySpecialWrite;
            if (specialEvent) {
                this.specialEvent = event;
            }
        }

        @Override
        public String toString() {
            // Leaves specialEvent out of the text and shows the other three fields.
            return "ConnectionData{" + "openEvent=" + openEvent
                    + ", specialRecorded=" + specialRecorded + ", className='"
                    + className + '\'' + '}';
        }
    }

}
