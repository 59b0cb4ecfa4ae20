/*
 * Records HBase client calls as timed custom events with payloads, and keeps two counters that
 * feed telemetry. getInterceptionMethods lists the HBase and map-reduce methods to intercept, with
 * a handler name for each. A trace method builds an HBaseEventPayload carrying a bracketed label
 * and parks it in the HBaseThreadState returned by getThreadState(). The matching end or finish
 * method on the same thread later takes it back through exit, times it, turns it into an event and
 * adds its time and count to the counters. Scanners also use a per-thread map of descriptions, and
 * map-reduce jobs use pendingLabels, which rememberMapReduce fills before the job is traced.
 */
package com.zendeno.agent.probe.hbase;

import com.zendeno.agent.AsyncContextHelper;
import com.zendeno.agent.InitialValueSupplier;
import com.zendeno.agent.probe.BaseProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.context.ProbeDescriptor;
import com.zendeno.agent.probe.events.CustomEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.AdviceSpec;
import com.zendeno.agent.util.ContextType;
import com.zendeno.agent.util.a.a.b.g;
import com.zendeno.api.agent.probe.PayloadInfo;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The trace methods return at once when contextImpl.isRecording() is false; rememberMapReduce does
 * not check it, so job labels are still stored while recording is off.
 */
public class HBaseProbe extends BaseProbe implements TelemetryProvider {
    /**
     * Event type codes, 0 to 5. getMetaData registers six type names in this same order, and
     * HBaseEventPayload looks a name up by this code, so the constants and that list must stay
     * aligned.
     */
    private static final int TYPE_SCANNER_OPEN = 0;
    private static final int TYPE_SCANNER_FETCH = 1;
    private static final int TYPE_QUERY = 2;
    private static final int TYPE_MODIFY = 3;
    private static final int TYPE_MAP_REDUCE = 4;
    private static final int TYPE_AGGREGATION = 5;

    /**
     * Single-operation codes passed to traceOperation. operationName turns them into label text
     * and eventTypeFor splits them into query or modify events.
     */
    private static final int OP_EXISTS = 0;
    private static final int OP_GET = 1;
    private static final int OP_DELETE = 2;
    private static final int OP_MUTATE = 3;
    private static final int OP_APPEND = 4;

    /**
     * Batch codes for traceBatch. Each value equals the numeric suffix of a "batch_" handler name
     * in getInterceptionMethods; for example, the List-taking get is "batch_1", which is
     * BATCH_KIND_GET.
     */
    private static final int BATCH_KIND_BATCH = 0;
    private static final int BATCH_KIND_GET = 1;
    private static final int BATCH_KIND_DELETE = 2;

    /**
     * Aggregation codes. The suffixes of the "aggregation_" and "aggregationTable_" handler names
     * use the same numbers, for example "aggregation_2" for rowCount and AGG_ROW_COUNT.
     */
    private static final int AGG_MAX = 0;
    private static final int AGG_MIN = 1;
    private static final int AGG_ROW_COUNT = 2;
    private static final int AGG_SUM = 3;
    private static final int AGG_AVG = 4;
    private static final int AGG_STD = 5;
    private static final int AGG_MEDIAN = 6;

    /**
     * Scans of this table are not reported: traceScan and describeScanStart both drop it by exact
     * name match.
     */
    public static final String META_TABLE_NAME = "hbase:meta";
    public static final String CLIENT_SCANNER_CLASS_NAME = "org.apache.hadoop.hbase.client.ClientScanner";

    /**
     * Per-thread holder of the payload that a trace method has started and an end or finish method
     * will complete.
     */
    private ThreadLocal<HBaseThreadState> threadStates;
    /**
     * Per-thread cache of scanner descriptions, used by traceRowLookup to tell the first lookup on
     * a scanner object from later ones.
     */
    private ThreadLocal<KeyNameCache> keyCaches;

    /**
     * Scan descriptions keyed by the map-reduce job object, written by rememberMapReduce and read
     * by traceMapReduce; entries are not removed in this class.
     */
    private Map<Object, PendingLabel> pendingLabels;

    /**
     * Used for telemetry.
     */
    private AtomicLong executedOps;
    /**
     * Sum of payload times, read and zeroed together with executedOps in fillTelemetryData to
     * compute a mean.
     */
    private AtomicLong totalExecutionTime;

    public HBaseProbe() {
        this(true);
    }

    /**
     * Both thread-local suppliers override initialValue to delegate to createValue, so each thread
     * gets a fresh HBaseThreadState bound to this probe and an empty KeyNameCache on first use.
     */
    public HBaseProbe(boolean isEnabled) {
        super(isEnabled);
        threadStates = AsyncContextHelper.getInstance().createThreadLocal(new InitialValueSupplier() {
            public HBaseThreadState createValue() {
                return new HBaseThreadState(HBaseProbe.this);
            }

            public Object initialValue() {
                return createValue();
            }
        });
        keyCaches = AsyncContextHelper.getInstance().createSimpleThreadLocal(new InitialValueSupplier() {
            public KeyNameCache createValue() {
                return new KeyNameCache();
            }

            public Object initialValue() {
                return createValue();
            }
        });
        pendingLabels = new g().f(16).j().e();
        executedOps = new AtomicLong();
        totalExecutionTime = new AtomicLong();
    }

    private HBaseThreadState getThreadState() {
        return threadStates.get();
    }

    private KeyNameCache getKeyCache() {
        return keyCaches.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Declares payload, event and telemetry support. The two custom telemetry entries are
        // declared in the order that fillTelemetryData writes data[0] and data[1].
        MetaDataImpl metaData = (MetaDataImpl)ProbeMetaData.create("HBase").payload(true).events(true).telemetry(true).controlObjectView(false);
        // Index n of this list is the name for TYPE constant n; for example, index 2, "Query",
        // belongs to TYPE_QUERY.
        metaData.customTypeNames("Scanner open", "Scanner fetch", "Query", "Modify", "Map-reduce", "Aggregation");
        metaData.addCustomTelemetry("Executed Operations", Unit.PER_SECOND, 0, "eo", true);
        metaData.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 0, "at", true);
        return metaData;
    }

    /**
     * {@inheritDoc}
     */
    public void fillTelemetryData(ProbeContext context, long[] data) {
        // Takes both counters and resets them to zero, so each sample covers only the operations
        // since the previous one. For example, 4 operations totalling 2000 give data[0] = 4 and
        // data[1] = 2000 / 4 = 500. With no operations, data[1] is Long.MIN_VALUE in place of an
        // average, which avoids dividing by zero.
        long eo = executedOps.getAndSet(0);
        long tot = totalExecutionTime.getAndSet(0);
        data[0] = eo;
        if (eo > 0) {
            data[1] = tot / eo;
        } else {
            data[1] = Long.MIN_VALUE;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setRecording(boolean track, boolean persist, boolean startDumpers) {
        super.setRecording(track, persist, startDumpers);
        // When tracking is switched off, the counters are zeroed so that counts gathered before
        // the switch do not show up in the first sample after tracking resumes.
        if (!track) {
            executedOps.set(0);
            totalExecutionTime.set(0);
        }
    }

    @Override
    public AdviceSpec[] getInterceptionMethods() {
        // The array size must match the number of entries filled, 0 through 31; a new entry needs
        // a larger array, or an unfilled slot stays null. Each entry gives class, method name and
        // JVM descriptor, and the handler name's numeric suffix selects the OP_, BATCH_KIND_ or
        // AGG_ constant.
        AdviceSpec[] advices = new AdviceSpec[32];
        advices[0] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable",
                "flushCommits", "()V", 34359763200L).handlerName("put").contextType(ContextType.HBASE);
        advices[1] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "mutateRow", "(Lorg/apache/hadoop/hbase/client/RowMutations;)V", 34359763200L).handlerName("query_3").contextType(ContextType.HBASE);
        advices[2] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "append", "(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;", 34359763200L).handlerName("query_4").contextType(ContextType.HBASE);
        advices[3] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "exists", "(Lorg/apache/hadoop/hbase/client/Get;)Z", 34359763200L).handlerName("query_0").contextType(ContextType.HBASE);
        advices[4] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "get", "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;", 34359763200L).handlerName("query_1").contextType(ContextType.HBASE);
        // getRowOrBefore shares the "query_1" handler with get, so it is reported as a GET query.
        advices[5] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "getRowOrBefore", "([B[B)Lorg/apache/hadoop/hbase/client/Result;", 34359763200L).handlerName("query_1").contextType(ContextType.HBASE);
        // The List-taking overloads capture argument 0, the list itself, so the batch size can be
        // shown in the label.
        advices[6] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "get", "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", 34359763200L).captureArgs(new int[]{0}).handlerName("batch_1").contextType(ContextType.HBASE);
        advices[7] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "delete", "(Lorg/apache/hadoop/hbase/client/Delete;)V", 34359763200L).handlerName("query_2").contextType(ContextType.HBASE);
        advices[8] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "delete", "(Ljava/util/List;)V", 34359763200L).captureArgs(new int[]{0}).handlerName("batch_2").contextType(ContextType.HBASE);
        advices[9] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "batch", "(Ljava/util/List;)[Ljava/lang/Object;", 34359763200L).captureArgs(new int[]{0}).handlerName("batch_0").contextType(ContextType.HBASE);
        advices[10] = new AdviceSpec("org.apache.hadoop.hbase.client.HTable", "batch", "(Ljava/util/List;[Ljava/lang/Object;)V", 34359763200L).captureArgs(new int[]{0}).handlerName("batch_0").contextType(ContextType.HBASE);
        advices[11] = new AdviceSpec("org.apache.hadoop.hbase.client.ScannerCallable", "call", "()Ljava/lang/Object;", 34359762944L).handlerName("scanner").contextType(ContextType.HBASE);
        advices[12] = new AdviceSpec("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil", "initTableMapperJob", "(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V", 6400L).captureArgs(new int[]{0, 1, 5}).handlerName("mapper").contextType(ContextType.HBASE);
        advices[13] = new AdviceSpec("org.apache.hadoop.mapreduce.Job", "waitForCompletion", "(Z)Z", 34359763200L).handlerName("mapReduceWait").contextType(ContextType.HBASE);
        advices[14] = new AdviceSpec("org.apache.hadoop.mapreduce.Job", "submit", "()V", 34359763200L).handlerName("mapReduceWait").contextType(ContextType.HBASE);
        advices[15] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 24832L).captureArgs(new int[]{0}).handlerName("aggregation_0");
        advices[16] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 24832L).captureArgs(new int[]{0}).handlerName("aggregation_1");
        advices[17] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J", 24832L).captureArgs(new int[]{0}).handlerName("aggregation_2");
        advices[18] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 24832L).captureArgs(new int[]{0}).handlerName("aggregation_3");
        advices[19] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", 24832L).captureArgs(new int[]{0}).handlerName("aggregation_4");
        advices[20] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", 24832L).captureArgs(new int[]{0}).handlerName("aggregation_5");
        advices[21] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 24832L).captureArgs(new int[]{0}).handlerName("aggregation_6");
        advices[22] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 34359763200L).captureArgs(new int[]{0}).handlerName("aggregationTable_0").contextType(ContextType.HBASE);
        advices[23] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 34359763200L).captureArgs(new int[]{0}).handlerName("aggregationTable_1").contextType(ContextType.HBASE);
        advices[24] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "rowCount", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J", 34359763200L).captureArgs(new int[]{0}).handlerName("aggregationTable_2").contextType(ContextType.HBASE);
        advices[25] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 34359763200L).captureArgs(new int[]{0}).handlerName("aggregationTable_3").contextType(ContextType.HBASE);
        advices[26] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", 34359763200L).captureArgs(new int[]{0}).handlerName("aggregationTable_4").contextType(ContextType.HBASE);
        advices[27] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D", 34359763200L).captureArgs(new int[]{0}).handlerName("aggregationTable_5").contextType(ContextType.HBASE);
        advices[28] = new AdviceSpec("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;", 34359763200L).captureArgs(new int[]{0}).handlerName("aggregationTable_6").contextType(ContextType.HBASE);
        // The three scanner classes share the "loadCache" handler, so ordinary, small and small
        // reversed scanners are traced the same way.
        advices[29] = new AdviceSpec("org.apache.hadoop.hbase.client.ClientScanner", "loadCache", "()V", 171798765568L).handlerName("loadCache").contextType(ContextType.HBASE);
        advices[30] = new AdviceSpec("org.apache.hadoop.hbase.client.ClientSmallReversedScanner", "loadCache", "()V", 171798765568L).handlerName("loadCache").contextType(ContextType.HBASE);
        advices[31] = new AdviceSpec("org.apache.hadoop.hbase.client.ClientSmallScanner", "loadCache", "()V", 171798765568L).handlerName("loadCache").contextType(ContextType.HBASE);
        return advices;
    }

    /*
     * Put/Delete Operations
     */

    public void tracePut(OperationAccessor executor, Object obj) {
        // Unlike the other trace methods, a put starts a payload only when the accessor reports at
        // least one operation, so an empty flush is never reported. The label reads, for example,
        // "[key] PUT 3 operations".
        if (!contextImpl.isRecording()) {
            return;
        }
        HBaseThreadState state = getThreadState();
        List ops = executor.getOperations(obj);
        if (ops != null && ops.size() > 0 && state.enter()) {
            // The flag tells endPut that this thread has a put payload waiting; endPut ignores
            // calls made while it is false.
            state.mutationPending = true;
            String label = labelWithTable(executor, obj, "PUT");
            StringBuilder text = describeBatch(label, ops);
            HBaseEventPayload payload = new HBaseEventPayload(contextImpl, TYPE_MODIFY, label, text.toString(), metaData);
            ProbeHandler.fillTimingAndId(contextImpl, payload);
            state.payload = payload;
        }
    }

    /**
     * The flag is cleared only when flushPending actually recorded something. If recording stopped
     * or exit returned no payload, the flag stays set and a later endPut tries again.
     */
    public void endPut() {
        HBaseThreadState state = getThreadState();
        if (state.mutationPending) {
            if (flushPending(state)) {
                state.mutationPending = false;
            }
        }
    }

    /**
     * The label is the bracketed getRowKey value followed by the operation name, for example
     * "[key] GET". It serves as both the payload's name part and its text. Nothing is stored when
     * enter() returns false.
     */
    public void traceOperation(int op, OperationAccessor executor, Object obj) {
        if (!contextImpl.isRecording()) {
            return;
        }
        HBaseThreadState state = getThreadState();
        if (!state.enter()) {
            return;
        }
        String label = labelWithTable(executor, obj, operationName(op));
        HBaseEventPayload payload = new HBaseEventPayload(contextImpl, eventTypeFor(op), label, label, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        state.payload = payload;
    }

    /**
     * Completes whatever payload traceOperation left in this thread's state, by way of
     * flushPending.
     */
    public void endOperation() {
        flushPending(null);
    }

    /*
     * Batch Operations
     */

    public void traceBatch(int kind, OperationAccessor executor, Object obj, List ops) {
        // Like traceOperation, but the text adds the list size through describeBatch, for example
        // "[key] BATCH 2 operations". batchEventType marks GET batches as queries and the other
        // kinds as modifications.
        if (!contextImpl.isRecording()) {
            return;
        }
        HBaseThreadState state = getThreadState();
        if (!state.enter()) {
            return;
        }
        String label = labelWithTable(executor, obj, batchOperationName(kind));
        StringBuilder text = describeBatch(label, ops);
        HBaseEventPayload payload = new HBaseEventPayload(contextImpl, batchEventType(kind), label, text.toString(), metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        state.payload = payload;
    }

    /**
     * Completes the payload left by traceBatch, by way of flushPending.
     */
    public void endBatch() {
        flushPending(null);
    }

    /*
     * Scan
     */

    public void traceScan(OperationAccessor executor, Object obj) {
        // Describes a scan as "[table] " plus its range, for example "[t] START_ROW, FILTER
        // PrefixFilter", and stores it as a scanner-fetch payload for finishScan. A null table
        // name, the meta table and a null scan are skipped; these checks come after enter().
        if (!contextImpl.isRecording()) {
            return;
        }
        HBaseThreadState state = getThreadState();
        if (!state.enter()) {
            return;
        }
        String tableName = executor.getTableName(obj);
        if (tableName == null || META_TABLE_NAME.equals(tableName)) {
            return;
        }
        Object scan = executor.getScan(obj);
        if (scan == null) {
            return;
        }

        // Only the presence of range parts is written, never row keys or timestamps, so the label
        // does not carry data values.
        StringBuilder sb = new StringBuilder();
        appendKey(tableName, sb);
        appendScanRange(executor, scan, sb);
        String name = sb.toString();

        HBaseEventPayload payload = new HBaseEventPayload(contextImpl, TYPE_SCANNER_FETCH, name, name, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        state.payload = payload;
    }

    /**
     * Pairs with traceScan. It takes the payload through exit, times it, and appends the result
     * count to the text, for example " 5 rows" or " 1 row".
     */
    public void finishScan(OperationAccessor executor, Object obj) {
        if (!contextImpl.isRecording()) {
            return;
        }

        HBaseThreadState state = getThreadState();
        HBaseEventPayload payload = state.exit(this);
        if (payload == null) {
            return;
        }
        payload.calculateTime(contextImpl);

        int kind = payload.getEventType();
        CustomEvent record = (CustomEvent) contextImpl.createEvent(state.invocationInfo, payload, kind, null);
        String text = payload.takeText();

        // The results are added as an event only when getResults returns a Collection; any other
        // value skips the event but still adds the payload and updates the counters.
        Object results = executor.getResults(obj);
        if (results instanceof Collection) {
            int numResults = ((Collection)results).size();
            // An empty result collection returns here, so neither event, payload nor counters are
            // recorded for a scan that returned no rows.
            if (numResults == 0) {
                return;
            }
            String suffix = numResults == 1 ? "" : "s";
            text = text + " " + numResults + " row" + suffix;

            record.setDescription(contextImpl, text);

            contextImpl.addEvent(record);
        }
        contextImpl.addPayload(state.invocationInfo, (PayloadInfo) payload);

        totalExecutionTime.addAndGet((int)payload.getTime(4));
        executedOps.addAndGet(payload.getCount());
    }

    /**
     * Takes the thread's pending payload through exit and drops it, without creating an event or
     * touching the counters.
     */
    public void finishPending() {
        if (!contextImpl.isRecording()) {
            return;
        }
        getThreadState().exit(this);
    }

    /*
     * Open Scan
     */

    public void traceRowLookup(OperationAccessor executor, Object obj) {
        // Reports a scanner lookup. The first lookup seen on a scanner object in this thread
        // becomes a "Scanner open" event whose text is the scan description. Later lookups reuse
        // the cached name as a "Scanner fetch" with empty text, which traceBatchResult then
        // replaces with a row count.
        if (!contextImpl.isRecording()) {
            return;
        }
        HBaseThreadState state = getThreadState();
        if (!state.enter()) {
            return;
        }
    
        String text;
        int kind;
        // The cache is a WeakHashMap keyed by the scanner object, so an entry is released once the
        // scanner is no longer reachable elsewhere.
        Map keyNames = getKeyCache().getCache();
        String name = (String)keyNames.get(obj);
        // A null description means a meta-table scanner; it returns without caching, so every
        // lookup on it is skipped the same way.
        if (name == null) {
            name = describeScanStart(executor, obj);
            if (name == null) {
                return;
            }
            keyNames.put(obj, name);
            text = name;
            kind = TYPE_SCANNER_OPEN;
        } else {
            text = "";
            kind = TYPE_SCANNER_FETCH;
        }

        HBaseEventPayload payload = new HBaseEventPayload(contextImpl, kind, name, text, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        state.payload = payload;
    }

    /**
     * Pairs with traceRowLookup. The results are treated as an Object array; null counts as zero
     * rows.
     */
    public void traceBatchResult(Object results) {
        if (!contextImpl.isRecording()) {
            return;
        }

        HBaseThreadState state = getThreadState();
        HBaseEventPayload payload = state.exit(this);
        if (payload == null) {
            return;
        }
        payload.calculateTime(contextImpl);

        int kind = payload.getEventType();
        CustomEvent record = (CustomEvent) contextImpl.createEvent(state.invocationInfo, payload, kind, null);
        String text = payload.takeText();

        int numResults = results != null ? ((Object[])results).length : 0;
        // For fetches, the text becomes the row count, for example 3 results give "3 rows" and 1
        // gives "1 row". A fetch with zero rows returns without recording anything. Open events
        // keep the scan description as their text.
        if (kind == TYPE_SCANNER_FETCH) {
            if (numResults == 0) {
                return;
            }
            String suffix = numResults == 1 ? "" : "s";
            text = numResults + " row" + suffix;
        }

        record.setDescription(contextImpl, text);

        contextImpl.addEvent(record);
        contextImpl.addPayload(state.invocationInfo, (PayloadInfo) payload);

        totalExecutionTime.addAndGet((int)payload.getTime(4));
        executedOps.addAndGet(payload.getCount());
    }

    /*
     * Map-reduce
     */

    public void rememberMapReduce(OperationAccessor executor, String regionName, Object scanObj, Object mapReduceObj) {
        // Runs when a table mapper job is set up and stores "[table]"-ready parts for that job
        // object: the table name and a scan range such as "ALL_ROWS". traceMapReduce needs this
        // entry and ignores jobs that have none.
        StringBuilder sb = new StringBuilder();
        appendScanRange(executor, scanObj, sb);
        String name = sb.toString();
        pendingLabels.put(mapReduceObj, new PendingLabel(regionName, name));
    }

    /**
     * Builds a label such as "[t] MAPPER 'MyMapper' REDUCER 'MyReducer' START_ROW" for a job found
     * in pendingLabels. Because the entry stays in the map, both submit and waitForCompletion on
     * the same job find it.
     */
    public void traceMapReduce(OperationAccessor executor, Object obj) {
        if (!contextImpl.isRecording()) {
            return;
        }

        PendingLabel label = pendingLabels.get(obj);
        if (label == null) {
            return;
        }
        HBaseThreadState state = getThreadState();
        if (!state.enter()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        appendKey(label.prefix, sb);

        Class mapperClass = executor.getMapperClass(obj);
        Class reducerClass = executor.getReducerClass(obj);
        if (mapperClass != null) {
            sb.append("MAPPER '");
            sb.append(mapperClass.getSimpleName());
            sb.append("' ");
        }
        // A reducer whose class is exactly org.apache.hadoop.mapreduce.Reducer is left out of the
        // label; any subclass is named.
        if (reducerClass != null) {
            if (!reducerClass.getName().equals("org.apache.hadoop.mapreduce.Reducer")) {
                sb.append("REDUCER '");
                sb.append(reducerClass.getSimpleName());
                sb.append("' ");
            }
        }
        sb.append(label.detail);

        String name = sb.toString();
        HBaseEventPayload payload = new HBaseEventPayload(contextImpl, TYPE_MAP_REDUCE, name, name, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        state.payload = payload;
    }

    /**
     * Completes the payload left by traceMapReduce, by way of flushPending.
     */
    public void endMapReduce() {
        flushPending(null);
    }

    /*
     * Aggregation
     */

    public void traceAggregation(int op, Object regionName) {
        // Labels the aggregation with the region name decoded from bytes, for example "[region]
        // SUM". A null array shows as "<unknown>".
        if (!contextImpl.isRecording()) {
            return;
        }
        HBaseThreadState state = getThreadState();
        if (!state.enter()) {
            return;
        }
        String name = labelWithRow((byte[])regionName, aggregationName(op));
        HBaseEventPayload payload = new HBaseEventPayload(contextImpl, TYPE_AGGREGATION, name, name, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        state.payload = payload;
    }

    /**
     * Completes the payload left by traceAggregation, by way of flushPending.
     */
    public void endAggregation() {
        flushPending(null);
    }

    /**
     * Same as traceAggregation, but the bracketed part comes from the accessor's getRowKey on the
     * table object instead of a byte array.
     */
    public void traceAggregationTable(int op, OperationAccessor executor, Object obj) {
        if (!contextImpl.isRecording()) {
            return;
        }
        HBaseThreadState state = getThreadState();
        if (!state.enter()) {
            return;
        }
        String name = labelWithKey(executor.getRowKey(obj), aggregationName(op));
        HBaseEventPayload payload = new HBaseEventPayload(contextImpl, TYPE_AGGREGATION, name, name, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        state.payload = payload;
    }

    /**
     * Completes the payload left by traceAggregationTable, by way of flushPending.
     */
    public void endAggregationTable() {
        flushPending(null);
    }

    /*
     * Helper methods
     */

    private boolean flushPending(HBaseThreadState state) {
        // Common completion for the end methods. It returns true only when a payload was taken,
        // timed, recorded as an event and payload, and added to the counters. It returns false
        // when not recording or when exit yields nothing.
        if (!contextImpl.isRecording()) {
            return false;
        }
        // endPut passes the state it already fetched; the other callers pass null and the state is
        // looked up here.
        if (state == null) {
            state = getThreadState();
        }
        HBaseEventPayload payload = state.exit(this);
        if (payload == null) {
            return false;
        }
        payload.calculateTime(contextImpl);

        // Unlike finishScan and traceBatchResult, which go through createEvent with the invocation
        // info, this path uses createCustomEvent. Text is taken once with takeText, which also
        // clears it.
        CustomEvent record = (CustomEvent) contextImpl.createCustomEvent(payload, payload.getEventType(), null);
        String text = payload.takeText();
        record.setDescription(contextImpl, text);

        contextImpl.addEvent(record);
        contextImpl.addPayload(state.invocationInfo, (PayloadInfo) payload);

        totalExecutionTime.addAndGet((int)payload.getTime(4));
        executedOps.addAndGet(payload.getCount());

        return true;
    }

    /**
     * Returns "[region] " plus the scan range, or null for the meta table so that traceRowLookup
     * skips it.
     */
    private String describeScanStart(OperationAccessor executor, Object obj) {
        String tableName = executor.getRegionName(obj);
        if (META_TABLE_NAME.equals(tableName)) {
            return null;
        }
        Object scan = executor.getScanSpec(obj);

        StringBuilder sb = new StringBuilder();
        appendKey(tableName, sb);
        appendScanRange(executor, scan, sb);
        return sb.toString();
    }

    /**
     * Writes the bracketed prefix with a trailing space, for example "[users] ".
     */
    private void appendKey(String name, StringBuilder sb) {
        sb.append("[").append(name).append("] ");
    }

    /**
     * Joins the parts that are present with ", " in a fixed order: TIME_RANGE, START_ROW,
     * STOP_ROW, FILTER. The flag any tracks whether a separator is needed before the next part.
     */
    private void appendScanRange(OperationAccessor executor, Object scan, StringBuilder sb) {
        boolean any = false;

        Object timeRange = executor.getTimeRange(scan);
        Long minStamp = executor.getMinStamp(timeRange);
        Long maxStamp = executor.getMaxStamp(timeRange);
        // A time range counts only when both stamps are known and differ from the full span 0 to
        // Long.MAX_VALUE. For example, 0 and Long.MAX_VALUE add nothing, while 1000 and
        // Long.MAX_VALUE add TIME_RANGE.
        if (minStamp != null && maxStamp != null) {
            if (minStamp != 0 || maxStamp != Long.MAX_VALUE) {
                appendSeparator(any, sb);
                sb.append("TIME_RANGE");
                any = true;
            }
        }

        // Null and zero-length row keys both mean "unbounded" here and add nothing.
        byte[] startRow = executor.getStartRow(scan);
        if (startRow != null && startRow.length > 0) {
            appendSeparator(any, sb);
            sb.append("START_ROW");
            any = true;
        }
        byte[] stopRow = executor.getStopRow(scan);
        if (stopRow != null && stopRow.length > 0) {
            appendSeparator(any, sb);
            sb.append("STOP_ROW");
            any = true;
        }

        Object filter = executor.getFilter(scan);
        if (filter != null) {
            appendSeparator(any, sb);
            sb.append("FILTER ");
            appendFilter(executor, filter, sb);
            any = true;
        }

        // A scan with no time range, bounds or filter is labelled ALL_ROWS.
        if (!any) {
            sb.append("ALL_ROWS");
        }
    }

    /**
     * Puts the comma before every part except the first.
     */
    private void appendSeparator(boolean any, StringBuilder sb) {
        if (any) {
            sb.append(", ");
        }
    }

    /**
     * Renders a filter tree by recursion. A FilterList becomes a parenthesised list, the two
     * wrapper filters become "Name {inner}", and anything else becomes its simple class name.
     * Matching is by exact class name, so subclasses of these three take the simple-name branch.
     */
    private void appendFilter(OperationAccessor executor, Object obj, StringBuilder sb) {
        Class cls = obj.getClass();
        String name = cls.getName();
        if (name.equals("org.apache.hadoop.hbase.filter.FilterList")) {
            Object operator = executor.getFilterOperator(obj);
            List filters = executor.getFilterOperations(obj);
            if (filters != null) {
                sb.append('(');
                boolean first = true;
                for (Object f : filters) {
                    if (f == null) {
                        continue;
                    }
                    if (first) {
                        first = false;
                    } else if (operator.toString().equals("MUST_PASS_ALL")) {
                        sb.append(" AND ");
                    } else {
                        sb.append(" OR ");
                    }
                    appendFilter(executor, f, sb);
                }
                sb.append(')');
            }
        } else if (name.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
            Object filter = executor.getWhileMatchFilterInner(obj);
            appendWrappedFilter(executor, cls, filter, sb);
        } else if (name.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
            Object filter = executor.getSkipFilterInner(obj);
            appendWrappedFilter(executor, cls, filter, sb);
        } else {
            // Filters without special handling show only the simple class name, not their
            // settings.
            sb.append(cls.getSimpleName());
        }
    }

    /**
     * Appends nothing at all, not even the wrapper name, when the inner filter is null.
     */
    private void appendWrappedFilter(OperationAccessor executor, Class<?> cls, Object filter, StringBuilder sb) {
        if (filter != null) {
            sb.append(cls.getSimpleName()).append(" {");
            appendFilter(executor, filter, sb);
            sb.append('}');
        }
    }

    /**
     * The bracketed part is whatever the accessor's getRowKey returns for obj; a null shows as
     * "null" through string concatenation.
     */
    private String labelWithTable(OperationAccessor executor, Object obj, String what) {
        return "[" + executor.getRowKey(obj) + "] " + what;
    }

    /**
     * Decodes the bytes through bytesToString before bracketing them.
     */
    private String labelWithRow(byte[] regionName, String what) {
        return "[" + bytesToString(regionName) + "] " + what;
    }

    private String labelWithKey(String key, String what) {
        return "[" + key + "] " + what;
    }

    /**
     * Codes outside 0 to 4 give "<unknown>" instead of failing.
     */
    private String operationName(int op) {
        switch (op) {
            case OP_EXISTS:
                return "EXISTS";
            case OP_GET:
                return "GET";
            case OP_DELETE:
                return "DELETE";
            case OP_MUTATE:
                return "MUTATE";
            case OP_APPEND:
                return "APPEND";
            default:
                return "<unknown>";
        }
    }

    /**
     * DELETE, MUTATE and APPEND count as modifications. EXISTS, GET and any unknown code count as
     * queries.
     */
    private int eventTypeFor(int op) {
        switch (op) {
            case OP_DELETE:
            case OP_MUTATE:
            case OP_APPEND:
                return TYPE_MODIFY;
            case OP_EXISTS:
            case OP_GET:
            default:
                return TYPE_QUERY;
        }
    }

    /**
     * GET and DELETE batches reuse the single-operation names, so a batch get reads "[key] GET 5
     * operations".
     */
    private String batchOperationName(int kind) {
        switch (kind) {
            case BATCH_KIND_BATCH:
                return "BATCH";
            case BATCH_KIND_GET:
                return operationName(OP_GET);
            case BATCH_KIND_DELETE:
                return operationName(OP_DELETE);
            default:
                return "<unknown>";
        }
    }

    /**
     * Unknown batch kinds are treated as modifications, the same as BATCH and DELETE.
     */
    private int batchEventType(int kind) {
        switch (kind) {
            case BATCH_KIND_BATCH:
            case BATCH_KIND_DELETE:
                return TYPE_MODIFY;
            case BATCH_KIND_GET:
                return TYPE_QUERY;
            default:
                return TYPE_MODIFY;
        }
    }

    /**
     * Codes outside 0 to 6 give "<unknown>".
     */
    private String aggregationName(int kind) {
        switch (kind) {
            case AGG_MAX:
                return "MAX";
            case AGG_MIN:
                return "MIN";
            case AGG_ROW_COUNT:
                return "ROW_COUNT";
            case AGG_SUM:
                return "SUM";
            case AGG_AVG:
                return "AVG";
            case AGG_STD:
                return "STD";
            case AGG_MEDIAN:
                return "MEDIAN";
            default:
                return "<unknown>";
        }
    }

    /**
     * Appends the size with a plural only when it is above one: 3 gives " 3 operations" and 1
     * gives " 1 operation". Returns the builder so that callers choose when to make the string.
     */
    private StringBuilder describeBatch(String start, List ops) {
        StringBuilder sb = new StringBuilder(start);
        int numOps = ops.size();
        String suffix = numOps > 1 ? " operations" : " operation"; 
        sb.append(' ').append(numOps).append(suffix);
        return sb;
    }

    /**
     * Decodes as UTF-8 and returns "<unknown>" for a null array.
     */
    private String bytesToString(byte[] bytes) {
        String s;
        if (bytes != null) {
            try {
                s = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // won't happen
                s = "<error>";
            }
        } else {
            s = "<unknown>";
        }
        return s;
    }

    /**
     * Key name cache.
     */
    static class KeyNameCache {
        /**
         * Created on first getCache call and then reused for the lifetime of the owning thread's
         * cache object.
         */
        private Map<Object, String> cache;

        public Map<Object, String> getCache() {
            if (cache == null) {
                cache = new WeakHashMap<Object, String>();
            }
            return cache;
        }
    }

    /**
     * Adds to the base payload the event type code and a one-time text used as the event
     * description.
     */
    protected static class HBaseEventPayload extends BasePayloadInfo {
        private int eventType;
        private String text;

        public HBaseEventPayload(ProbeDescriptor probe, int eventType, String classPart, String infoPart, MetaDataImpl metaData) {
            // The payload name is the registered type name followed by the label, for example the
            // "Query" name followed by "[key] GET".
            super(probe, metaData.getEventMetaData().getTypeName(eventType) + classPart);
            this.eventType = eventType;
            this.text = infoPart;
        }

        private int getEventType() {
            return eventType;
        }

        @Override
        public int getType() {
            return -37;
        }

        /**
         * Returns the text and clears it in the finally block, so a second call returns null and
         * the text is not kept after recording.
         */
        public String takeText() {
            try {
                return text;
            } finally {
                text = null;
            }
        }
    }

    /**
     * Scan description remembered for a map-reduce job.
     */
    private static class PendingLabel {
        /**
         * prefix holds the table name given to rememberMapReduce and is bracketed by appendKey;
         * detail is the scan range text placed at the end of the label.
         */
        private String prefix;
        private String detail;

        private PendingLabel(String prefix, String detail) {
            this.prefix = prefix;
            this.detail = detail;
        }
    }

    /**
     * Per-thread state.
     */
    static class HBaseThreadState extends BaseProbe.ProbeInvocation<HBaseEventPayload>
    {
        /**
         * Set while a put is being recorded.
         */
        boolean mutationPending;

        /**
         * Constructed only through the thread-local supplier in the HBaseProbe constructor, which
         * passes the owning probe.
         */
        private HBaseThreadState(BaseProbe probe)
        {
            super(probe);
        }
    }

    /**
     * Instances of this class are used as adapters on objects from the instrumented HBase code.
     */
    public interface OperationAccessor {
        /**
         * Each getter receives whichever object the caller has at that point (operation holder,
         * scanner, scan, time range or filter) and returns null when the value is not available;
         * callers here test most results for null.
         */
        List getOperations(Object obj);
        Class getMapperClass(Object obj);
        Class getReducerClass(Object obj);
        String getRegionName(Object scanner);
        Object getScanSpec(Object scanner);
        Object getTimeRange(Object scan);
        /**
         * appendScanRange passes the getTimeRange result straight into getMinStamp and getMaxStamp
         * without a null check, so these must accept whatever getTimeRange returns, including
         * null.
         */
        Long getMinStamp(Object timeRange);
        Long getMaxStamp(Object timeRange);
        byte[] getStartRow(Object scan);
        byte[] getStopRow(Object scan);
        Object getFilter(Object scan);
        List getFilterOperations(Object filterList);
        Object getFilterOperator(Object filterList);
        Object getWhileMatchFilterInner(Object filter);
        Object getSkipFilterInner(Object filter);
        String getRowKey(Object obj);
        String getTableName(Object obj);
        Object getScan(Object obj);
        Object getResults(Object obj);
    }
}
