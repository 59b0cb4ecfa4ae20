/*
 * Turns intercepted HBase client calls (single gets, puts, deletes, batches, scanner opens and
 * fetches, table map-reduce jobs and coprocessor aggregations) into timed payloads and events. It
 * also reports a per-interval operation count and average time as telemetry. Each start hook
 * checks that the probe is enabled, reserves the calling thread's ThreadState with enter, builds a
 * "[table] COMMAND" text through an OperationAccessor and parks one OperationPayload in that slot.
 * The matching end hook takes the payload back with exit, computes its time, records an event and
 * the payload, and adds to two shared atomic counters that fillTelemetryData drains. Start and end
 * must run on the same thread, since the slot is thread-local.
 */
package com.zendeno.agent.probe.hbase;

import com.zendeno.agent.AgentTiming;
import com.zendeno.agent.ThreadSupportProvider;
import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;
import com.zendeno.agent.util.collect.cache.concurrent.Cache;
import com.zendeno.agent.util.collect.cache.concurrent.CacheBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as both the probe that builds HBase payloads and the TelemetryFiller that reports their
 * counts, so the same two AtomicLong counters are written by the end hooks and read by
 * fillTelemetryData.
 */
public class HBaseProbe extends AbstractProbe implements TelemetryFiller {

    /**
     * Payload type codes, passed to OperationPayload and recordInfoEvent; their values follow the
     * order of the names given to customTypeNames in getMetaData, so 0 is "Scanner open" and 3 is
     * "Modify".
     */
    private static final int OPEN_TYPE = 0;
    private static final int FETCH_TYPE = 1;
    private static final int QUERY_TYPE = 2;
    private static final int MODIFY_TYPE = 3;
    
    /**
     * Continues the same sequence as the four codes above: 4 is "Map-reduce" and 5 is
     * "Aggregation" in the customTypeNames list.
     */
    private static final int MAP_REDUCE_TYPE = 4;
    private static final int AGGREGATION_TYPE = 5;

    /**
     * Single-operation codes for startOperation; the handler names "query_0" to "query_4" in
     * getInterceptionMethods carry the same numbers, e.g. HTable.exists maps to "query_0" and
     * HTable.append to "query_4".
     */
    private static final int EXISTS_OP = 0;
    private static final int GET_OP = 1;
    private static final int DELETE_OP = 2;
    private static final int MUTATE_OP = 3;
    private static final int APPEND_OP = 4;
    
    /**
     * Batch kinds for startBatchOperation, matching the handler suffixes "batch_0" (HTable.batch),
     * "batch_1" (get of a List) and "batch_2" (delete of a List).
     */
    private static final int BATCH_KIND = 0;
    private static final int SINGLE_GET_KIND = 1;
    private static final int SINGLE_DELETE_KIND = 2;
    
    /**
     * Aggregation codes, numbered like the "aggregation_N" and "aggregationTable_N" handler
     * suffixes; aggregationName turns them into the command text, e.g. 3 becomes "SUM".
     */
    private static final int MAX_OP = 0;
    private static final int MIN_OP = 1;
    private static final int ROW_COUNT_OP = 2;
    private static final int SUM_OP = 3;
    private static final int AVG_OP = 4;
    private static final int STD_OP = 5;
    private static final int MEDIAN_OP = 6;

    /**
     * Table name whose scans are skipped by recordScanOpen and describeScan, so lookups against
     * this table produce no payloads.
     */
    public static final String META_TABLE_NAME = "hbase:meta";
    
    public static final String SCANNER_CLASS_NAME = "org.apache.hadoop.hbase.client.ClientScanner";

    /**
     * One ThreadState per thread, created on first use, holding that thread's single pending
     * payload and the put flag; because it is thread-local, a start and its end must run on the
     * same thread.
     */
    private ThreadLocal<ThreadState> threadState = ThreadSupportProvider.getSupport().createThreadLocal(new AgentTiming.InitialValueSupplier<ThreadState>() {
        @Override
		public ThreadState initialValue() {
            return new ThreadState(HBaseProbe.this);
        }
    });
    /**
     * Per-thread cache of scanner descriptions used by recordKeyedOperation; keeping it per thread
     * lets the non-synchronized WeakHashMap inside be used without locking.
     */
    private ThreadLocal<KeyNameCache> keyNameCache = ThreadSupportProvider.getSupport().createThreadLocal(new AgentTiming.InitialValueSupplier<KeyNameCache>() {
        @Override
		public KeyNameCache initialValue() {
            return new KeyNameCache();
        }
    });
    
    // weakly keyed by job
    private Cache<Object, MapReduceInfo> mapReduceInfos =
    		new CacheBuilder().
    		initialCapacity(16).
    		weakKeys().
    		build();
    
    /**
     * Interval counters shared by all threads: every path that records a payload adds to them, and
     * fillTelemetryData reads and zeroes them.
     */
    private AtomicLong executedOperations = new AtomicLong();
    private AtomicLong totalExecutionTime = new AtomicLong();

    public HBaseProbe() {
        this(true);
    }

    public HBaseProbe(boolean enabled) {
        super(enabled);
    }

    /**
     * Returns the current thread's ThreadState, creating it on the first call from that thread.
     */
    private ThreadState threadState() {
        return threadState.get();
    }

    /**
     * Returns the current thread's KeyNameCache, created lazily like the thread state.
     */
    private KeyNameCache keyNames() {
        return keyNameCache.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The probe declares payloads, events and telemetry, but no control object view.
        ProbeMetaData metaData = ProbeMetaData.create("HBase")
            .payload(true).events(true).telemetry(true).controlObjectView(false);
        // Label order matters: the position of each name is the numeric payload type used by the
        // *_TYPE constants above.
        metaData.customTypeNames("Scanner open", "Scanner fetch", "Query", "Modify", "Map-reduce", "Aggregation");

        // The two telemetry entries are added in the order fillTelemetryData writes them: index 0
        // is the count, index 1 the average time.
        metaData.addCustomTelemetry("Executed Operations", TelemetryType.PER_SECOND, 0, "eo", true);
        metaData.addCustomTelemetry("Average Operation Execution Time", TelemetryType.MICROSECONDS, 0, "at", true);

        return metaData;
    }

    @Override
    public void fillTelemetryData(ProbeContext context, long[] valueBuffer) {
        // Both counters are read and reset to zero, so each call reports only the operations
        // finished since the previous call.
        long executedOperations = this.executedOperations.getAndSet(0);
        long totalExecutionTime = this.totalExecutionTime.getAndSet(0);

        // Index 0 gets the raw count and index 1 the mean; for example 4 operations with a total
        // of 1000 give valueBuffer = {4, 250}.
        valueBuffer[0] = executedOperations;
        // The average is only computed when at least one operation was counted, which avoids a
        // division by zero.
        if (executedOperations > 0) {
            valueBuffer[1] = totalExecutionTime / executedOperations;
        } else {
            // With no operations in the interval, Long.MIN_VALUE is written in place of an
            // average.
            valueBuffer[1] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setRecording(boolean recording, boolean clearProfilingData, boolean clearProbeData) {
        super.setRecording(recording, clearProfilingData, clearProbeData);

        // Stopping recording clears both counters, so values gathered before the stop never show
        // up in a later interval.
        if (!recording) {
            executedOperations.set(0);
            totalExecutionTime.set(0);
        }
    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // interception flag masks
        long aggregationFlags = 24832L;
        // Default flag mask shared by most HTable and Job definitions; the scanner, mapper and
        // loadCache entries use their own literal masks.
        long defaultFlags = 34359763200L;

        // Each definition names a class, a method, its JVM descriptor, a flag mask and a handler
        // name. Where argumentIndices is given, it selects parameter positions; for example, {0,
        // 1, 5} on initTableMapperJob point at the String table name, the Scan and the Job in that
        // descriptor. Overloads that share a handler, such as both batch methods or the three
        // loadCache scanners, are described the same way.
        return new InterceptionDefinition[] {
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "flushCommits", "()V", defaultFlags).handler("put").loaderContext(LoaderContextType.HBASE),

                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "mutateRow", "(Lorg/apache/hadoop/hbase/client/RowMutations;)V", defaultFlags).handler("query_3").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "append", "(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;", defaultFlags).handler("query_4").loaderContext(LoaderContextType.HBASE),

                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "exists", "(Lorg/apache/hadoop/hbase/client/Get;)Z", defaultFlags).handler("query_0").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "get", "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;", defaultFlags).handler("query_1").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "getRowOrBefore", "([B[B)Lorg/apache/hadoop/hbase/client/Result;", defaultFlags).handler("query_1").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "get", "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", defaultFlags).argumentIndices(new int[] {0}).handler("batch_1").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "delete", "(Lorg/apache/hadoop/hbase/client/Delete;)V", defaultFlags).handler("query_2").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "delete", "(Ljava/util/List;)V", defaultFlags).argumentIndices(new int[] {0}).handler("batch_2").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "batch", "(Ljava/util/List;)[Ljava/lang/Object;", defaultFlags).argumentIndices(new int[] {0}).handler("batch_0").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.HTable",
                        "batch", "(Ljava/util/List;[Ljava/lang/Object;)V", defaultFlags).argumentIndices(new int[] {0}).handler("batch_0").loaderContext(LoaderContextType.HBASE),

                new InterceptionDefinition("org.apache.hadoop.hbase.client.ScannerCallable",
                        "call", "()Ljava/lang/Object;", 34359762944L).handler("scanner").loaderContext(LoaderContextType.HBASE),

                new InterceptionDefinition("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil",
                        "initTableMapperJob", "(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V", 6400L).argumentIndices(new int[] {0, 1, 5}).handler("mapper").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.mapreduce.Job",
                        "waitForCompletion", "(Z)Z", defaultFlags).handler("mapReduceWait").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.mapreduce.Job",
                        "submit", "()V", defaultFlags).handler("mapReduceWait").loaderContext(LoaderContextType.HBASE),

                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"max", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregation_0"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"min", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregation_1"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"rowCount", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregation_2"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"sum", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregation_3"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"avg", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregation_4"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"std", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregation_5"),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"median", "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregation_6"),

                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"max", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregationTable_0").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"min", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregationTable_1").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"rowCount", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregationTable_2").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"sum", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregationTable_3").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"avg", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregationTable_4").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"std", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregationTable_5").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
                		"median", "(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
                		aggregationFlags).argumentIndices(new int[] {0}).handler("aggregationTable_6").loaderContext(LoaderContextType.HBASE),

                new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientScanner",
                        "loadCache", "()V", 171798765568L).handler("loadCache").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientSmallReversedScanner",
                        "loadCache", "()V", 171798765568L).handler("loadCache").loaderContext(LoaderContextType.HBASE),
                new InterceptionDefinition("org.apache.hadoop.hbase.client.ClientSmallScanner",
                        "loadCache", "()V", 171798765568L).handler("loadCache").loaderContext(LoaderContextType.HBASE),
        };
    }

    /**
     * Starts a PUT record from the rows the accessor pulls out of the operation; the payload stays
     * parked until endPut finishes it.
     */
    public void recordPut(OperationAccessor accessor, Object operation) {
        if (!contextImpl.isEnabled()) {
            return;
        }

        ThreadState threadState = threadState();
        // Reads the rows before any thread state is reserved; a null or empty list returns right
        // away.
        List rows = accessor.getRowList(operation);
        if (rows == null || rows.size() <= 0) {
        	return;
        }
        // The row list is checked before enter, so an empty or null put never reserves the
        // thread state or marks a put as in progress.
        if (!threadState.enter()) {
            return;
        }
        // Marks this thread's put so that endPut only finishes a payload that recordPut actually
        // parked.
        threadState.putInProgress = true;

        // Description and details differ here: the span gets "[t1] PUT", while the details add the
        // row count, e.g. "[t1] PUT 3 operations" for three rows.
        String description = formatOperation(accessor, operation, "PUT");
        StringBuilder details = describeBatch(description, rows);

        // Puts are always typed MODIFY_TYPE, whatever the rows contain.
        OperationPayload payload = new OperationPayload(contextImpl, MODIFY_TYPE, description, details.toString(), metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);

        // Parks the payload in the thread's slot; it stays there until an exit on the same thread
        // takes it.
        threadState.payload = payload;
    }

    /**
     * Finishes a put only if recordPut flagged one on this thread, which lets the end hook be
     * called for puts that were never recorded.
     */
    public void endPut() {
        ThreadState threadState = threadState();
        if (threadState.putInProgress) {
            // The flag is cleared only when endScannerRecord actually recorded a payload; if the
            // probe was disabled in between, or no payload was pending, the flag stays set.
            if (endScannerRecord(threadState)) {
                threadState.putInProgress = false;
            }
        }
    }

    /**
     * Starts a single keyed operation (exists, get, delete, mutate or append); operationType must
     * be one of the *_OP codes, or the text falls back to "<unknown>" and the type to QUERY_TYPE.
     */
    public void startOperation(int operationType, OperationAccessor accessor, Object operation) {
        if (!contextImpl.isEnabled()) {
            return;
        }
        
        ThreadState threadState = threadState();

        // enter returning false means the slot cannot be taken, and nothing is recorded for this
        // call.
        if (!threadState.enter()) {
            return;
        }

        // For example, GET_OP on table t1 gives the description "[t1] GET" and, through
        // telemetryTypeFor, type QUERY_TYPE; DELETE_OP gives "[t1] DELETE" with MODIFY_TYPE.
        String operationName = operationName(operationType);
        String description = formatOperation(accessor, operation, operationName);

        // The same text serves as span description and event description, since a single operation
        // has no count to add.
        OperationPayload payload = new OperationPayload(contextImpl, telemetryTypeFor(operationType), description, description, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);

        threadState.payload = payload;
    }

    /**
     * Passing null makes endScannerRecord look up the current thread's state itself.
     */
    public void endOperation() {
        endScannerRecord((ThreadState) null);
    }

    /**
     * Starts a multi-operation record; the operations list must not be null, because describeBatch
     * reads its size.
     */
    public void startBatchOperation(int kind, OperationAccessor accessor, Object operation, List operations) {
        if (!contextImpl.isEnabled()) {
            return;
        }
        
        ThreadState threadState = threadState();
        if (!threadState.enter()) {
            return;
        }

        String operationName = batchOperationName(kind);
        String description = formatOperation(accessor, operation, operationName);
        // For example, SINGLE_DELETE_KIND with three deletes on t1 gives the span "[t1] DELETE"
        // and the details "[t1] DELETE 3 operations".
        StringBuilder details = describeBatch(description, operations);

        // batchTypeFor makes a list of gets a QUERY_TYPE payload; plain batches and delete lists
        // are MODIFY_TYPE.
        OperationPayload payload = new OperationPayload(contextImpl, batchTypeFor(kind), description, details.toString(), metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);

        threadState.payload = payload;
    }

    /**
     * Finishes the batch payload parked by startBatchOperation on this thread.
     */
    public void endBatchOperation() {
        endScannerRecord((ThreadState) null);
    }

    /**
     * Parks a FETCH_TYPE payload describing the scan held by the callable; recordScanFetch on the
     * same thread records it along with the returned rows.
     */
    public void recordScanOpen(HBaseProbe.OperationAccessor accessor, Object callable) {
        if (!contextImpl.isEnabled()) {
            return;
        }

        ThreadState threadState = threadState();
        // The slot is reserved before the table and scan checks below, so the returns that follow
        // come after enter.
        if (!threadState.enter()) {
            return;
        }

        String tableName = accessor.getGetTableName(callable);
        // A scan with no table name, or one on hbase:meta, is not described.
        if (tableName == null || META_TABLE_NAME.equals(tableName)) {
            return;
        }

        // The scan is read from the callable; without one there is no range or filter to describe.
        Object nestedScan = accessor.getNestedScan(callable);
        if (nestedScan == null) {
            return;
        }

        StringBuilder details = new StringBuilder();
        appendTableName(tableName, details);
        appendScanRange(accessor, nestedScan, details);
        String detailsStr = details.toString();

        // Details look like "[t1] START_ROW, FILTER PrefixFilter" and serve as both span and event
        // description.
        OperationPayload payload = new OperationPayload(contextImpl, FETCH_TYPE, detailsStr, detailsStr, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);

        threadState.payload = payload;
    }

    /**
     * Finishes the pending scan payload and names the fetched row count; only results that are a
     * Collection get the row count.
     */
    public void recordScanFetch(HBaseProbe.OperationAccessor accessor, Object callable) {
        if (!contextImpl.isEnabled()) {
            return;
        }

        ThreadState threadState = threadState();
        // exit clears the pending slot whatever happens next, so an early return below
        // still drops the record instead of leaving it for another hook.
        OperationPayload operationPayload = threadState.exit(this);
        if (operationPayload != null) {
            operationPayload.calculateTime(contextImpl);

            int operationType = operationPayload.getOperationType();
            // The event is created before the row count is known, so its descriptor is overwritten
            // below with the count added.
            PayloadProbeEvent event = contextImpl.recordInfoEvent(threadState.threadManager, operationPayload, operationType, null);
            String description = operationPayload.consumeDescription();

            // The accessor is handed the callable, and its result collection decides whether this
            // fetch is shown.
            Object rows = accessor.getResultCollection(callable);
            if (rows instanceof Collection) {
                int rowSize = ((Collection) rows).size();

                // A fetch that returned no rows is dropped: the payload was already taken by exit,
                // and neither the payload nor the counters are recorded.
                if (rowSize == 0) {
                    return;
                }

                // For example, the description "[t1] ALL_ROWS" with one row becomes "[t1] ALL_ROWS
                // 1 row", and with five rows "[t1] ALL_ROWS 5 rows".
                String rowDescription = description + " " + rowSize + " row" + (rowSize == 1 ? "" : "s");

                event.setDescriptorByName(contextImpl, rowDescription);

                contextImpl.attach(threadState.threadManager, event);
            }


            // When the result is not a Collection, the event is neither renamed nor attached, but
            // the payload is still recorded and counted.
            contextImpl.recordPayload(threadState.threadManager, operationPayload);
            // The payload's time is narrowed to int before it is added to the interval total; the
            // count added is the payload's primary count.
            totalExecutionTime.addAndGet((int) operationPayload.getTime(4));
            executedOperations.addAndGet(operationPayload.getPrimaryCount());
        }
    }
    
    /**
     * Takes the thread's pending payload and throws it away without recording anything, which
     * frees the slot for the next operation.
     */
    public void endScannerRecordPending() {
        if (!contextImpl.isEnabled()) {
            return;
        }
        threadState().exit(this);
    }

    /**
     * Starts a scanner call keyed by the scanner object: its first sight on this thread opens it,
     * and later calls count as fetches.
     */
    public void recordKeyedOperation(OperationAccessor accessor, Object operation) {
        if (!contextImpl.isEnabled()) {
            return;
        }
    
        ThreadState threadState = threadState();
        if (!threadState.enter()) {
            return;
        }
        
        String description;
        String details;
        
        // The map belongs to this thread and has weak keys, so a description lasts only while the
        // scanner object is reachable, and a scanner first used on another thread is treated as
        // new there.
        Map keyNames = keyNames().getKeyNames();
        int operationType;
        description = (String) keyNames.get(operation);
        // first sight of a scanner is an open, later calls are fetches
        if (description == null) {
        	description = describeScan(accessor, operation);
        	if (description == null) {
        		return;
        	}
            // The description is cached only for scans that pass describeScan, so hbase:meta
            // scanners are checked again on every call.
            keyNames.put(operation, description);
        	details = description;
        	operationType = OPEN_TYPE;
        } else {
        	// Fetches carry empty details; recordFetchResults later replaces their description
        	// with the row count.
        	details = "";
        	operationType = FETCH_TYPE;
        }
        
        // The span description stays the cached scan text for both opens and fetches, e.g. "[t1]
        // ALL_ROWS".
        OperationPayload payload = new OperationPayload(contextImpl, operationType, description, details, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        
        threadState.payload = payload;
    }

    /**
     * Finishes the scanner payload parked by recordKeyedOperation; result must be null or an
     * Object[] array, since its length is read through a cast.
     */
    public void recordFetchResults(Object result) {
        if (!contextImpl.isEnabled()) {
            return;
        }

        ThreadState threadState = threadState();
        OperationPayload operationPayload = threadState.exit(this);
        if (operationPayload == null) {
        	return;
        }
        operationPayload.calculateTime(contextImpl);

        int operationType = operationPayload.getOperationType();
        PayloadProbeEvent event = contextImpl.recordInfoEvent(threadState.threadManager, operationPayload, operationType, null);
        String description = operationPayload.consumeDescription();
        // A null result counts as zero rows.
        int rowCount = result != null ? ((Object[]) result).length : 0;
        // Only fetches are reduced to a row count; an open keeps its scan description, whatever
        // the row count.
        if (operationType == FETCH_TYPE) {
            if (rowCount == 0) {
                return;
            }

            // For example, a fetch of 3 results is described as "3 rows", and a fetch of 1 as "1
            // row".
            description = rowCount + " row" + (rowCount == 1 ? "" : "s");
        }

        // Reached for every open and for fetches with rows; empty fetches returned above without
        // recording anything.
        event.setDescriptorByName(contextImpl, description);
        contextImpl.attach(threadState.threadManager, event);

        contextImpl.recordPayload(threadState.threadManager, operationPayload);
        totalExecutionTime.addAndGet((int) operationPayload.getTime(4));
        executedOperations.addAndGet(operationPayload.getPrimaryCount());
    }

    /**
     * Stores the description pieces for a job so recordMapReduce can use them later; unlike the
     * start hooks, it runs even when the probe is disabled.
     */
    public void registerMapReduce(OperationAccessor accessor, String kind, Object jobCallable, Object job) {
    	StringBuilder suffix = new StringBuilder();
    	// The suffix is the scan range of the object passed as jobCallable, e.g. "START_ROW,
    	// STOP_ROW" or "ALL_ROWS".
    	appendScanRange(accessor, jobCallable, suffix);
    	MapReduceInfo mapReduceInfo = new MapReduceInfo(kind, suffix.toString());
    	// The cache holds jobs weakly, so an entry goes away once its job is no longer reachable;
    	// registering the same job again replaces the earlier entry.
    	mapReduceInfos.put(job, mapReduceInfo);
    }

    /**
     * Starts a map-reduce payload for a job registered earlier; unknown jobs are ignored.
     */
    public void recordMapReduce(OperationAccessor accessor, Object job) {
        if (!contextImpl.isEnabled()) {
            return;
        }
        
        // The lookup comes before enter, so an unregistered job never reserves the thread's slot.
        MapReduceInfo mapReduceInfo = mapReduceInfos.get(job);
        if (mapReduceInfo == null) {
        	return;
        }

        ThreadState threadState = threadState();
        if (!threadState.enter()) {
            return;
        }
        
        StringBuilder description = new StringBuilder();
        appendTableName(mapReduceInfo.prefix, description);

        // Mapper and reducer classes are named by simple name only, e.g. "[t1] MAPPER 'RowMapper'
        // ALL_ROWS".
        Class mapperClass = accessor.getMapperClass(job);
        Class reducerClass = accessor.getReducerClass(job);
        if (mapperClass != null) {
            description.append("MAPPER '").append(mapperClass.getSimpleName()).append("' ");
        }
        // The base org.apache.hadoop.mapreduce.Reducer class is left out, so only a subclass set
        // on the job is named.
        if (reducerClass != null && !reducerClass.getName().equals("org.apache.hadoop.mapreduce.Reducer")) {
            description.append("REDUCER '").append(reducerClass.getSimpleName()).append("' ");
        }
        // The stored scan-range suffix always comes last, after the mapper and reducer parts.
        description.append(mapReduceInfo.suffix);
        String finalDescription = description.toString();

        OperationPayload payload = new OperationPayload(contextImpl, MAP_REDUCE_TYPE, finalDescription, finalDescription, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);

        threadState.payload = payload;
    }

    /**
     * Finishes the map-reduce payload parked on this thread by recordMapReduce.
     */
    public void endMapReduce() {
        endScannerRecord((ThreadState) null);
    }

    /**
     * Starts an aggregation whose bracketed name comes from decoding rowKey as UTF-8; rowKey must
     * be a byte array or null, and null shows as "<unknown>".
     */
    public void recordAggregation(int opType, Object rowKey) {
        if (!contextImpl.isEnabled()) {
            return;
        }
        
        ThreadState threadState = threadState();
        if (!threadState.enter()) {
            return;
        }
        
        // For example, opType SUM_OP with the bytes of "t1" gives "[t1] SUM".
        String description = formatRowOperation((byte[]) rowKey, aggregationName(opType));
        
        OperationPayload payload = new OperationPayload(contextImpl, AGGREGATION_TYPE, description, description, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);
        
        threadState.payload = payload;
    }

    /**
     * Finishes the aggregation payload parked by recordAggregation.
     */
    public void endAggregation() {
        endScannerRecord((ThreadState) null);
    }

    /**
     * Like recordAggregation, but the bracketed name is read from the input object through the
     * accessor instead of from raw bytes.
     */
    public void recordAggregationTable(int opType, HBaseProbe.OperationAccessor accessor, Object input) {
        if (!contextImpl.isEnabled()) {
            return;
        }
    
        ThreadState threadState = threadState();
        if (!threadState.enter()) {
            return;
        }

        // The table name is used as returned; a null name is rendered as "[null]" by string
        // concatenation.
        String tableName = accessor.getTableNameString(input);
        String description = formatTableOperation(tableName, aggregationName(opType));

        OperationPayload payload = new OperationPayload(contextImpl, AGGREGATION_TYPE, description, description, metaData);
        ProbeHandler.fillTimingAndId(contextImpl, payload);

        threadState.payload = payload;
    }

    /**
     * Finishes the aggregation payload parked by recordAggregationTable.
     */
    public void endAggregationTable() {
        endScannerRecord((ThreadState) null);
    }

    /**
     * Shared finishing path for puts, single operations, batches, map-reduce and aggregations; it
     * returns true only when a pending payload was recorded.
     */
    private boolean endScannerRecord(ThreadState threadState) {
        if (contextImpl.isEnabled()) {
            // Callers that already hold the thread state pass it in; the others pass null and it
            // is fetched here.
            if (threadState == null) {
                threadState = threadState();
            }
    
            // exit empties the slot; a null result means no start hook parked a payload, for
            // example because enter was refused.
            OperationPayload payload = threadState.exit(this);
            if (payload != null) {
                payload.calculateTime(contextImpl);
                
                int operationType = payload.getOperationType();
                // The event is created with the payload's own type code, so it falls under the
                // matching custom type label.
                PayloadProbeEvent event = contextImpl.recordInfoEvent(payload, operationType, null);
                // consumeDescription clears the stored text, so the description goes to this event
                // once and is not kept on the payload afterwards.
                event.setDescriptorByName(contextImpl, payload.consumeDescription());
                contextImpl.attach(threadState.threadManager, event);
 
                contextImpl.recordPayload(threadState.threadManager, payload);
                totalExecutionTime.addAndGet((int) payload.getTime(4));
                executedOperations.addAndGet(payload.getPrimaryCount());
                // Only this branch reports success; endPut relies on it to clear its flag.
                return true;
            }
        }
        
        // Also reached when the probe is disabled, in which case any parked payload is left in the
        // slot.
        return false;
    }

    /**
     * Builds "[table] range" text for a scanner, or returns null for hbase:meta, which tells
     * recordKeyedOperation to skip the call.
     */
    private String describeScan(OperationAccessor accessor, Object operation) {
    	String tableName = accessor.getScannerTableName(operation);
        if (META_TABLE_NAME.equals(tableName)) {
        	return null;
        }

    	Object scan = accessor.getScan(operation);
    	StringBuilder details =  new StringBuilder();
    	appendTableName(tableName, details);
        appendScanRange(accessor, scan, details);
        return details.toString();
    }
    
    /**
     * Wraps the name in brackets with a trailing space, e.g. "t1" becomes "[t1] ".
     */
    private void appendTableName(String tableName, StringBuilder details) {
        details.append("[").append(tableName).append("] ");
    }

    /**
     * Appends the scan's restrictions in a fixed order (time range, start row, stop row, filter),
     * separated by ", ", or "ALL_ROWS" when none apply.
     */
    private void appendScanRange(OperationAccessor accessor, Object scan, StringBuilder details) {
        // Records whether anything has been written yet, so the first part gets no separator and
        // the final ALL_ROWS check knows whether the scan was unrestricted.
        boolean appendSeparator = false;

        Object tr = accessor.getTimeRange(scan);
        Long minStamp = accessor.getMinStamp(tr);
        Long maxStamp = accessor.getMaxStamp(tr);
        if (minStamp != null && maxStamp != null) {
            // A range from 0 to Long.MAX_VALUE covers all times and is not shown; any narrower
            // bound adds TIME_RANGE.
            if (minStamp != 0 || maxStamp != Long.MAX_VALUE) {
                appendSeparator(appendSeparator, details);
                details.append("TIME_RANGE");
                appendSeparator = true;
            }
        }

        // Null and zero-length start or stop rows are both treated as unbounded and add nothing.
        byte[] startRow = accessor.getStartRow(scan);
        if (startRow != null && startRow.length > 0) {
            appendSeparator(appendSeparator, details);
            details.append("START_ROW");
            appendSeparator = true;
        }

        byte[] stopRow = accessor.getStopRow(scan);
        if (stopRow != null && stopRow.length > 0) {
            appendSeparator(appendSeparator, details);
            details.append("STOP_ROW");
            appendSeparator = true;
        }

        // For example, a scan with a start row and a PrefixFilter yields "START_ROW, FILTER
        // PrefixFilter".
        Object filter = accessor.getFilter(scan);
        if (filter != null) {
            appendSeparator(appendSeparator, details);
            details.append("FILTER ");
            appendFilter(accessor, filter, details);
            appendSeparator = true;
        }

        // Nothing was written above, so the scan is described as covering every row.
        if (!appendSeparator) {
            details.append("ALL_ROWS");
        }
    }

    /**
     * Writes ", " only when an earlier part was already written.
     */
    private void appendSeparator(boolean appendSeparator, StringBuilder builder) {
        if (appendSeparator) {
            builder.append(", ");
        }
    }

    /**
     * Renders a filter tree recursively: FilterList becomes a parenthesised list, the two wrapper
     * filters become "Name {inner}", and any other filter becomes its simple class name.
     */
    private void appendFilter(OperationAccessor accessor, Object filter, StringBuilder builder) {
        Class classType = filter.getClass();
        String className = classType.getName();
        // Matching is by exact class name, so a subclass of FilterList or of the wrappers is
        // printed by simple name only.
        if (className.equals("org.apache.hadoop.hbase.filter.FilterList")) {
            Object operator = accessor.getFilterOperator(filter);
            List children = accessor.getFilterChildren(filter);
            // With a null child list, nothing at all is appended for this FilterList.
            if (children != null) {
                builder.append('(');
                boolean first = true;
                for (Object child : children) {
                    // Null children are skipped, and no joiner is written for them.
                    if (child == null) {
                        continue;
                    }

                    // Children are joined with " AND " when the operator prints as MUST_PASS_ALL
                    // and " OR " otherwise; e.g. a PrefixFilter and a PageFilter under
                    // MUST_PASS_ONE give "(PrefixFilter OR PageFilter)".
                    if (first) {
                        first = false;
                    } else if (operator.toString().equals("MUST_PASS_ALL")) {
                        builder.append(" AND ");
                    } else {
                        builder.append(" OR ");
                    }

                    appendFilter(accessor, child, builder);
                }
                builder.append(')');
            }
        } else if (className.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
            // The inner filter is read through the accessor, then rendered inside the wrapper's
            // braces.
            Object inner = accessor.getWhileMatchInner(filter);
            appendWrappedFilter(accessor, classType, inner, builder);
        } else if (className.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
            // Handled the same way as WhileMatchFilter, only the inner filter comes from a
            // different accessor method.
            Object inner = accessor.getSkipInner(filter);
            appendWrappedFilter(accessor, classType, inner, builder);
        } else {
            // Any filter class not matched above is shown by its simple name without its
            // parameters.
            builder.append(classType.getSimpleName());
        }
    }

    /**
     * Writes "Wrapper {inner}", e.g. "WhileMatchFilter {PageFilter}", recursing into the inner
     * filter.
     */
    private void appendWrappedFilter(OperationAccessor accessor, Class classType, Object inner, StringBuilder builder) {
        // A wrapper without an inner filter writes nothing, not even its own name.
        if (inner == null) {
            return;
        }
        
        builder.append(classType.getSimpleName());
        builder.append(" {");
        appendFilter(accessor, inner, builder);
        builder.append('}');
    }

    /**
     * Builds "[table] COMMAND" with the table name taken from the operation through the accessor,
     * e.g. "[t1] GET".
     */
    private String formatOperation(OperationAccessor accessor, Object operation, String command) {
        return "[" + accessor.getTableNameString(operation) + "] " + command;
    }

    /**
     * Same layout as formatOperation, but the bracketed name is decoded from bytes.
     */
    private String formatRowOperation(byte[] rowKey, String command) {
        return "[" + decodeUtf8(rowKey) + "] " + command;
    }

    private String formatTableOperation(String tableName, String command) {
        return "[" + tableName + "] " + command;
    }

    /**
     * Maps *_OP codes to command words; the same codes are used by telemetryTypeFor.
     */
    private String operationName(int opType) {
        switch (opType) {
            case EXISTS_OP:
                return "EXISTS";
            case GET_OP:
                return "GET";
            case DELETE_OP:
                return "DELETE";
            case MUTATE_OP:
                return "MUTATE";
            case APPEND_OP:
                return "APPEND";
        }
        // Codes outside 0 to 4 fall through to this placeholder instead of throwing.
        return "<unknown>";
    }

    /**
     * Reads count as QUERY_TYPE, changes as MODIFY_TYPE; unknown codes default to QUERY_TYPE.
     */
    private int telemetryTypeFor(int opType) {
        switch (opType) {
            case EXISTS_OP:
                return QUERY_TYPE;
            case GET_OP:
                return QUERY_TYPE;
            case MUTATE_OP:
                return MODIFY_TYPE;
            case DELETE_OP:
                return MODIFY_TYPE;
            case APPEND_OP:
                return MODIFY_TYPE;
        }
        return QUERY_TYPE;
    }

    /**
     * Plain batches show as BATCH; the single-kind lists reuse the GET and DELETE words from
     * operationName.
     */
    private String batchOperationName(int kind) {
        switch (kind) {
            case BATCH_KIND:
                return "BATCH";
            case SINGLE_GET_KIND:
                return operationName(GET_OP);
            case SINGLE_DELETE_KIND:
                return operationName(DELETE_OP);
        }
        return "<unknown>";
    }

    /**
     * Only a list of gets is a query; every other kind, unknown ones included, is MODIFY_TYPE.
     */
    private int batchTypeFor(int operationType) {
        switch (operationType) {
            case BATCH_KIND:
                return MODIFY_TYPE;
            case SINGLE_GET_KIND:
                return QUERY_TYPE;
            case SINGLE_DELETE_KIND:
                return MODIFY_TYPE;
        }
        return MODIFY_TYPE;
    }

    private String aggregationName(int operationType) {
        switch (operationType) {
            case MAX_OP:
                return "MAX";
            case MIN_OP:
                return "MIN";
            case ROW_COUNT_OP:
                return "ROW_COUNT";
            case SUM_OP:
                return "SUM";
            case AVG_OP:
                return "AVG";
            case STD_OP:
                return "STD";
            case MEDIAN_OP:
                return "MEDIAN";
        }
        return "<unknown>";
    }

    /**
     * Appends the list size and a noun to the description: counts above 1 get "operations" and the
     * rest "operation", e.g. "[t1] PUT" with 3 entries becomes "[t1] PUT 3 operations".
     */
    private StringBuilder describeBatch(String description, List operations) {
        StringBuilder builder = new StringBuilder(description);
        int size = operations.size();
        builder.append(' ').append(size);
        
        // The size check decides only the plural form, never whether a payload is built.
        if (size > 1) {
        	builder.append(" operations");
        } else {
        	builder.append(" operation");
        }
        return builder;
    }

    /**
     * Turns a byte array into text for display, with a fixed placeholder for null.
     */
    private String decodeUtf8(byte[] source) {
        if (source != null) {
            try {
                // UTF-8 is a charset every Java platform must support, so this decode is expected
                // to succeed.
                return new String(source, "UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
            // Only reached when the charset lookup throws.
            return "<error>";
        } else {
            return "<unknown>";
        }
    }

    /**
     * Payload carrying the numeric type code and a one-time event description next to the labelled
     * span text that BasePayloadInfo stores.
     */
    protected static class OperationPayload extends BasePayloadInfo {

        private int operationType;
        private String description;

        public OperationPayload(ProbeContext context, int operationType, String spanDescription, String description, ProbeMetaData metaData) {
            // The span text is the type's label prefix followed by the span description, so
            // payloads of different types stay apart even when their text is the same.
            super(context, metaData.getEventMetaData().getLabelPrefix(operationType) + spanDescription);

            this.operationType = operationType;
            this.description = description;
        }

        private int getOperationType() {
            return operationType;
        }

        /**
         * The same constant is returned for every HBase payload, whatever its operation type.
         */
        @Override
        public int getType() {
            return -37;
        }

        // returns the description once and releases it
        public String consumeDescription() {
            // The finally block clears the field after the value is read, so a second call returns
            // null.
            try {
                return this.description;
            } finally {
                this.description = null;
            }
        }
    }
    
    /**
     * The thread's slot for one pending OperationPayload; enter and exit come from
     * AbstractProbe.PayloadSlot and guard against overlapping start hooks.
     */
    static class ThreadState extends AbstractProbe.PayloadSlot<HBaseProbe.OperationPayload> {

        /**
         * Set only by recordPut and cleared only by endPut after a successful record.
         */
        boolean putInProgress;
        
        private ThreadState(AbstractProbe probe) {
        	super(probe);
        }
    }

    /**
     * Holds one thread's scanner-to-description map, built on first request so threads that never
     * scan do not allocate it.
     */
    static class KeyNameCache {

        private Map<Object, String> keyNames;

        public Map<Object, String> getKeyNames() {
            // Weak keys let a scanner's entry disappear once the scanner object is collected, so
            // the map does not pin finished scanners.
            if (keyNames == null) {
                keyNames = new WeakHashMap<Object, String>();
            }

            return keyNames;
        }

    }
    
    /**
     * Every HBase and Hadoop object reaches this probe as a plain Object and is read through these
     * methods, so the probe itself never refers to those classes by type.
     */
    public static interface OperationAccessor {

        /**
         * Returns the rows of a put for recordPut; a null or empty result skips the record.
         */
        List getRowList(Object result);

        Class getMapperClass(Object config);
        Class getReducerClass(Object config);

        String getScannerTableName(Object callable);
        Object getScan(Object callable);

        /**
         * Time-range support: the min and max stamps are boxed, and a null stamp means the range
         * is not shown.
         */
        Object getTimeRange(Object scan);
        Long getMinStamp(Object range);
        Long getMaxStamp(Object range);

        byte[] getStartRow(Object scan);
        byte[] getStopRow(Object scan);

        Object getFilter(Object scan);

        /**
         * FilterList access; the operator is compared by its toString value, so only its printed
         * name matters.
         */
        List getFilterChildren(Object filter);
        Object getFilterOperator(Object filter);
        Object getWhileMatchInner(Object filter);
        Object getSkipInner(Object filter);

        String getTableNameString(Object operation);
        
        /**
         * Used by recordScanOpen on the scanner callable: the table name, the scan it holds, and
         * the collection whose size becomes the row count.
         */
        String getGetTableName(Object callable);
        Object getNestedScan(Object callable);
        Object getResultCollection(Object result);
    }
    
    /**
     * Per-job pieces kept between registerMapReduce and recordMapReduce: prefix is shown in
     * brackets first and suffix is the scan-range text shown last.
     */
    private static class MapReduceInfo {

    	private String prefix;
    	private String suffix;
    	
    	private MapReduceInfo(String prefix, String suffix) {
    		this.prefix = prefix;
    		this.suffix = suffix;
    	}


    }
}
