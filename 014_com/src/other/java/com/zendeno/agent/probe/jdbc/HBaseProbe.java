/*
 * Records HBase client calls as timed custom events and payloads, and feeds two telemetry values:
 * operations per interval and their mean time. getInterceptionMethods lists the HTable, scanner,
 * map-reduce and aggregation-client methods to hook, each with a callback name, and this class
 * provides begin and end callback pairs for them. A begin callback runs only while recording and
 * while the thread's CallState is idle. It builds an OperationPayload whose text looks like
 * "[table] GET" and parks it in that state. The matching end callback takes the payload, computes
 * its time, adds an event and the payload, and updates the shared counters, which
 * fillTelemetryData drains. Objects from the target library are read through reflection, and table
 * names and scan descriptions are cached per thread in weak maps.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.events.CustomEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.tracking.ProbeContext2;
import com.zendeno.agent.util.InterceptionMethodBuilder;
import com.zendeno.agent.util.reflection.ReflectionHelper;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class HBaseProbe extends AbstractProbe implements TelemetryProvider {
	/**
	 * Event type codes. Each value is the index of its name in the customTypeNames call in
	 * getMetaData and is passed to getTypeName when a payload is named, so the order of these
	 * constants and of those names must stay in step.
	 */
	private static final int SCANNER_OPEN_TYPE = 0;
	private static final int SCANNER_FETCH_TYPE = 1;
	private static final int QUERY_TYPE = 2;
	private static final int MODIFY_TYPE = 3;
	private static final int MAP_REDUCE_TYPE = 4;
	private static final int AGGREGATION_TYPE = 5;

	/**
	 * Indexes for single-row table calls. The interception list appends them to "query_" callback
	 * names, e.g. "query_1" for both get(Get) and getRowOrBefore. operationName and
	 * telemetryTypeOf map them back.
	 */
	private static final int OP_EXISTS = 0;
	private static final int OP_GET = 1;
	private static final int OP_DELETE = 2;
	private static final int OP_MUTATE = 3;
	private static final int OP_APPEND = 4;

	/**
	 * Indexes for list-taking table calls, appended to "batch_" callback names and mapped by
	 * batchOperationName and batchTelemetryTypeOf.
	 */
	private static final int BATCH_OP_BATCH = 0;
	private static final int BATCH_OP_GET = 1;
	private static final int BATCH_OP_DELETE = 2;

	/**
	 * Indexes for aggregation-client calls, used in both the "aggregation_" and
	 * "aggregationTable_" callback names and turned into text by aggregationName.
	 */
	private static final int AGG_MAX = 0;
	private static final int AGG_MIN = 1;
	private static final int AGG_ROW_COUNT = 2;
	private static final int AGG_SUM = 3;
	private static final int AGG_AVG = 4;
	private static final int AGG_STD = 5;
	private static final int AGG_MEDIAN = 6;

	/**
	 * Scans and scanner loads on this table are not recorded; beginScan and describeTable both
	 * check it.
	 */
	public static final String META_TABLE_NAME = "hbase:meta";
	/**
	 * Declaring class handed to findMethodIn and findFieldIn when a scanner's table, scan and
	 * cache are read; also one of the three loadCache targets.
	 */
	public static final String CLIENT_SCANNER_CLASS_NAME = "org.apache.hadoop.hbase.client.ClientScanner";

	/**
	 * One CallState per thread holds the pending payload and the per-thread caches, so callbacks
	 * on different threads never share them; each state is built against this probe instance.
	 */
	private ThreadLocal<CallState> threadState = new ThreadLocal<HBaseProbe.CallState>() {

		@Override
		protected CallState initialValue() {
			return new CallState(HBaseProbe.this);
		}

	};

	/**
	 * Maps a Job object to its table name and scan description, filled by registerMapReduceJob and
	 * read by beginMapReduce. It is shared across threads, unlike CallState, and weak keys let
	 * jobs drop out once unreachable.
	 */
	private Map<Object, MapReduceJob> mapReduceJobs = new CacheMapBuilder().initialCapacity(16).weakKeys().makeMap();

	/**
	 * Operations reported since the last telemetry read; each report adds payload.getCount().
	 */
	private AtomicLong operationCount = new AtomicLong();
	/**
	 * Sum of getTime(4) over the same reports, divided by operationCount to form the average.
	 */
	private AtomicLong totalExecutionTime = new AtomicLong();

	/**
	 * Returns the calling thread's state, creating it on first use through initialValue.
	 */
	public CallState currentState() {
		return threadState.get();
	}

	@Override
	public ProbeMetaData getMetaData() {
		// Turns on payloads, events and telemetry for this probe and turns off the control object
		// view.
		MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("HBase").payload(true).events(true)
				.telemetry(true).controlObjectView(false);
		// Names indexed 0 to 5, matching SCANNER_OPEN_TYPE through AGGREGATION_TYPE.
		metaData.customTypeNames("Scanner open", "Scanner fetch", "Query", "Modify", "Map-reduce", "Aggregation");
		// Telemetry order fixes the slots in fillTelemetryData: this one is data[0].
		metaData.addCustomTelemetry("Executed Operations", Unit.PER_SECOND, 0, "eo", true);
		// Filled as data[1] by fillTelemetryData.
		metaData.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 0, "at", true);
		return metaData;
	}

	/**
	 * Writes the count and the mean time per operation for the interval since the last call, and
	 * restarts both counters.
	 */
	public void fillTelemetryData(ProbeContext context, long[] data) {
		// getAndSet reads and zeroes each counter in one atomic step, so reports that land
		// afterwards count toward the next interval.
		long ec = operationCount.getAndSet(0);
		long tt = totalExecutionTime.getAndSet(0);
		data[0] = ec;
		// Integer mean: 4 operations totalling 1000 give 250. With no operations the slot gets
		// Long.MIN_VALUE, and no division takes place.
		if (ec > 0) {
			data[1] = tt / ec;
		} else {
			data[1] = Long.MIN_VALUE;
		}
	}

	@Override
	public void setRecording(boolean recording, boolean overheadChanged, boolean overheadReductionChanged) {
		super.setRecording(recording, overheadChanged, overheadReductionChanged);
		// Turning recording off clears the counters, so values from before the pause never reach
		// the next telemetry read.
		if (!recording) {
			operationCount.set(0);
			totalExecutionTime.set(0);
		}
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		// Kind value shared by most entries; the scanner call, mapper and loadCache entries pass
		// their own numbers.
		int intercepMethodsKind = 24832;

		// Each entry names the target class, method, JVM descriptor, kind and callback name;
		// overloads such as get(Get) and get(List) are told apart only by descriptor.
		// extractArguments selects argument positions. For example, 0, 1 and 5 from
		// initTableMapperJob give the table name String, the Scan and the Job, and 0, 2 from
		// aggregation calls give the table (byte array or Table) and the Scan. Job.submit and
		// waitForCompletion share one callback, as do the three loadCache targets.
		return new InterceptionMethod[] {

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "flushCommits", "()V",
						intercepMethodsKind).callbackName("put"),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "mutateRow",
						"(Lorg/apache/hadoop/hbase/client/RowMutations;)V", intercepMethodsKind).callbackName("query_"
								+ OP_MUTATE),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "append",
						"(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;",
						intercepMethodsKind).callbackName("query_" + OP_APPEND),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "exists",
						"(Lorg/apache/hadoop/hbase/client/Get;)Z", intercepMethodsKind).callbackName("query_" + OP_EXISTS),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "get",
						"(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;",
						intercepMethodsKind).callbackName("query_" + OP_GET),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "getRowOrBefore",
						"([B[B)Lorg/apache/hadoop/hbase/client/Result;", intercepMethodsKind).callbackName("query_" + OP_GET),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "get",
						"(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;", intercepMethodsKind)
						.extractArguments(new int[] { 0 }).callbackName("batch_" + BATCH_OP_GET),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "delete",
						"(Lorg/apache/hadoop/hbase/client/Delete;)V", intercepMethodsKind).callbackName("query_" + OP_DELETE),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "delete", "(Ljava/util/List;)V",
						intercepMethodsKind).extractArguments(new int[] { 0 }).callbackName("batch_" + BATCH_OP_DELETE),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "batch",
						"(Ljava/util/List;)[Ljava/lang/Object;", intercepMethodsKind).extractArguments(new int[] { 0 }).callbackName(
						"batch_" + BATCH_OP_BATCH),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.HTable", "batch",
						"(Ljava/util/List;[Ljava/lang/Object;)V", intercepMethodsKind).extractArguments(new int[] { 0 }).callbackName(
						"batch_" + BATCH_OP_BATCH),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.ScannerCallable", "call",
						"()Ljava/lang/Object;", 24576).callbackName("scanner"),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil",
						"initTableMapperJob",
						"(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V",
						6400).extractArguments(new int[] { 0, 1, 5 })
						.callbackName("mapper"),

				new InterceptionMethodBuilder("org.apache.hadoop.mapreduce.Job", "waitForCompletion", "(Z)Z",
						intercepMethodsKind).callbackName("mapReduceWait"),

				new InterceptionMethodBuilder("org.apache.hadoop.mapreduce.Job", "submit", "()V", intercepMethodsKind)
						.callbackName("mapReduceWait"),

				// AggregationClient methods with an explicit table name argument
				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregation_" + AGG_MAX),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregation_" + AGG_MIN),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"rowCount",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregation_" + AGG_ROW_COUNT),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregation_" + AGG_SUM),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregation_" + AGG_AVG),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregation_" + AGG_STD),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"median",
						"([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregation_" + AGG_MEDIAN),

				// AggregationClient methods with a single Table parameter
				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "max",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
								+ "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregationTable_" + AGG_MAX),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "min",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
								+ "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregationTable_" + AGG_MIN),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
						"rowCount",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
								+ "Lorg/apache/hadoop/hbase/client/Scan;)J",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregationTable_" + AGG_ROW_COUNT),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "sum",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
								+ "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregationTable_" + AGG_SUM),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "avg",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
								+ "Lorg/apache/hadoop/hbase/client/Scan;)D",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregationTable_" + AGG_AVG),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "std",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
								+ "Lorg/apache/hadoop/hbase/client/Scan;)D",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregationTable_" + AGG_STD),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.coprocessor.AggregationClient", "median",
						"(Lorg/apache/hadoop/hbase/client/Table;Lorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;"
								+ "Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
						intercepMethodsKind).extractArguments(new int[] { 0, 2 }).callbackName("aggregationTable_" + AGG_MEDIAN),

				new InterceptionMethodBuilder(CLIENT_SCANNER_CLASS_NAME, "loadCache", "()V",
						73728).callbackName("loadCache"),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.ClientSmallReversedScanner",
						"loadCache", "()V", 73728).callbackName("loadCache"),

				new InterceptionMethodBuilder("org.apache.hadoop.hbase.client.ClientSmallScanner", "loadCache", "()V",
						73728).callbackName("loadCache") };
	}

	// HTable callbacks

	public void beginFlushCommits(Class clazz, Object thisReference) {
		// Begin half of a flush. Nothing is recorded when the HTable's write buffer is missing or
		// empty or the thread state is not idle. For example, a flush of 3 buffered puts on table
		// t gets the name suffix "[t] PUT" and the text "[t] PUT 3 operations".
		if (!contextImpl.isRecording())
			return;
		CallState state = currentState();
		List writeBuffer = state.readWriteBuffer(thisReference);
		if (writeBuffer == null || writeBuffer.size() <= 0 || !state.isIdle())
			return;

		// Marks this flush so that endFlushCommits reports only a payload it began; the other end
		// callbacks do not look at the flag.
		state.batchPending = true;

		String payloadText = describeOperation(state, thisReference, "PUT");

		StringBuilder buf = appendOperationCount(payloadText, writeBuffer);

		// The suffix is the bare "[t] PUT"; the count appears only in the event text.
		OperationPayload payload = new OperationPayload(contextImpl, MODIFY_TYPE, payloadText, buf.toString(), metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;
	}

	/**
	 * Reports only while the flag from beginFlushCommits is set, and clears it only after a
	 * payload was actually reported. If reporting returns false, the flag stays set for the next
	 * flush end.
	 */
	public void endFlushCommits(Class clazz) {
		CallState state = currentState();
		if (state.batchPending && reportPendingCall(state))
			state.batchPending = false;
	}

	/**
	 * Begin half for single-row HTable calls: builds "[table] OP" from the cached table name and
	 * parks it until endOperation.
	 */
	public void beginOperation(int opIndex, Class clazz, Object thisReference) {
		if (!contextImpl.isRecording()) {
			return;
		}
		CallState state = currentState();
		if (!state.isIdle()) {
			return;
		}

		String payloadText = describeOperation(state, thisReference, operationName(opIndex));
		// Payload name and text are the same string. telemetryTypeOf files MUTATE, DELETE and
		// APPEND under Modify and the rest under Query.
		OperationPayload payload = new OperationPayload(contextImpl, telemetryTypeOf(opIndex), payloadText,
				payloadText, metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;

	}

	/**
	 * Reports whatever payload the thread has pending; opIndex is not consulted.
	 */
	public void endOperation(int opIndex, Class clazz) {
		reportPendingCall(null);
	}

	/**
	 * On an exception the pending payload is taken from the thread state and dropped, so the
	 * failed call produces no event, payload or counter change.
	 */
	public void onError(Throwable exception, Class clazz, Object thisReference) {
		if (contextImpl.isRecording()) {
			currentState().takePendingPayload(this);
		}
	}

	// HTable batch callbacks

	public void beginBatch(int opIndex, Class clazz, Object thisReference, List operationList) {
		// Begin half for list-taking HTable calls. The list picked by extractArguments supplies
		// the count, e.g. delete of 2 Deletes on t gives "[t] DELETE 2 operations" as text.
		if (!contextImpl.isRecording()) {
			return;
		}
		CallState state = currentState();
		if (!state.isIdle()) {
			return;
		}

		String payloadText = describeOperation(state, thisReference, batchOperationName(opIndex));
		StringBuilder buf = appendOperationCount(payloadText, operationList);

		// Single-row and list variants share the names GET and DELETE, but batchTelemetryTypeOf
		// sends list GETs to Query and everything else to Modify.
		OperationPayload payload = new OperationPayload(contextImpl, batchTelemetryTypeOf(opIndex), payloadText,
				buf.toString(), metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;

	}

	/**
	 * Same reporting path as endOperation; opIndex is unused.
	 */
	public void endBatch(int opIndex, Class clazz) {
		reportPendingCall(null);
	}

	// ScannerCallable callbacks

	public void beginScan(Class clazz, Object thisReference) {
		// Begin half for ScannerCallable.call. It reads the scanner's table and Scan by reflection
		// and describes them as "[table] " plus the scan range, always typed Scanner fetch.
		if (!contextImpl.isRecording())
			return;
		CallState state = currentState();
		if (!state.isIdle())
			return;

		String tableName = toKeyString(state.readScannerTable(thisReference));
		// A missing table name or the meta table stops here; a missing Scan stops just below.
		if (tableName == null || META_TABLE_NAME.equals(tableName))
			return;

		Object theScan = state.readScannerScan(thisReference);
		if (theScan == null)
			return;

		StringBuilder buf = new StringBuilder();
		appendTag(tableName, buf);
		appendScanRange(state, theScan, buf);

		String payloadText = buf.toString();
		OperationPayload payload = new OperationPayload(contextImpl, SCANNER_FETCH_TYPE, payloadText, payloadText,
				metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;
	}

	/**
	 * Reports the pending scanner call together with the number of rows in the
	 * scanner cache. Calls that fetched no rows are not reported.
	 */
	public void endScan(Class clazz, Object thisReference) {
		if (!contextImpl.isRecording())
			return;
		CallState state = currentState();
		// Taking the payload first clears it from the thread state, even when it ends up
		// unreported below.
		OperationPayload payload = (OperationPayload) state.takePendingPayload(this);
		if (payload == null)
			return;

		payload.calculateTime(contextImpl);

		int type = payload.getOperationType();
		// Unlike reportPendingCall, scanner results go through the thread-level event and payload
		// calls with the state's threadContext.
		CustomEvent event = (CustomEvent) contextImpl.createThreadCustomEvent(state.threadContext, payload, type, null);
		String text = payload.takePayloadText();

		Object cache = state.readScannerCache(thisReference);
		// The row count comes from the scanner's cache field when it is a Collection; e.g. 3
		// cached rows turn "[t] ALL_ROWS" into "[t] ALL_ROWS 3 rows".
		if (cache instanceof Collection) {
			int rows = ((Collection) cache).size();
			// Zero rows returns before the payload info and the counters are updated.
			if (rows == 0)
				return;

			text = text + ' ' + rows + " row" + (rows == 1 ? "" : "s");
			event.setText(contextImpl, text);
			contextImpl.addEvent(event);
		}

		// Also reached when the cache is not a Collection; then no event is added, but the payload
		// and counters still are.
		contextImpl.addThreadPayloadInfo(state.threadContext, payload);
		totalExecutionTime.addAndGet((int) payload.getTime(4));
		operationCount.addAndGet(payload.getCount());
	}

	// ClientScanner callbacks
	public void beginLoadCache(Class clazz, Object thisReference) {
		// Begin half for scanner loadCache. The first load of a given scanner on this thread is
		// Scanner open and carries the table and range as text. Later loads of that scanner are
		// Scanner fetch with empty text, and the cached description serves only as the payload
		// name.
		if (!contextImpl.isRecording())
			return;
		CallState state = currentState();
		if (!state.isIdle())
			return;

		String payloadText;
		int type;

		// Weak per-thread cache keyed by scanner, so each description is built once and forgotten
		// when its scanner is unreachable.
		Map<Object, String> cache = state.getScanDescriptionCache();
		String cachedValue = cache.get(thisReference);
		if (cachedValue == null) {
			payloadText = describeTable(state, thisReference);
			// null here means the meta table. Nothing is cached, so every load of such a scanner
			// is checked again.
			if (payloadText == null)
				return;

			cache.put(thisReference, payloadText);
			cachedValue = payloadText;
			type = SCANNER_OPEN_TYPE;
		} else {
			payloadText = "";
			type = SCANNER_FETCH_TYPE;
		}

		// The description always goes into the payload name; only opens also carry it as text.
		OperationPayload payload = new OperationPayload(contextImpl, type, cachedValue, payloadText, metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;
	}

	public void endLoadCache(Object cache, Class clazz) {
		if (!contextImpl.isRecording()) {
			return;
		}
		CallState state = currentState();
		OperationPayload payload = (OperationPayload) state.takePendingPayload(this);
		if (payload == null) {
			return;
		}

		payload.calculateTime(contextImpl);

		int type = payload.getOperationType();
		CustomEvent event = (CustomEvent) contextImpl.createThreadCustomEvent(state.threadContext, payload, type, null);
		String text = payload.takePayloadText();

		// The cache is read as an Object array whose length is the row count; null counts as zero.
		int rows = cache != null ? ((Object[]) cache).length : 0;
		// A fetch with no rows is dropped after its payload was taken, while an open is always
		// reported with its description text. For example, a fetch of 1 row gets the text "1 row"
		// and one of 5 rows gets "5 rows".
		if (type == SCANNER_FETCH_TYPE) {
			if (rows == 0) {
				return;
			}
			text = rows + " row" + (rows == 1 ? "" : "s");
		}

		event.setText(contextImpl, text);
		// Thread-level event and payload calls, as in endScan.
		contextImpl.addEvent(event);
		contextImpl.addThreadPayloadInfo(state.threadContext, payload);
		totalExecutionTime.addAndGet((int) payload.getTime(4));
		operationCount.addAndGet(payload.getCount());
	}

	// Map-Reduce callbacks

	public void registerMapReduceJob(Class clazz, Object thisReference, String tableName, Object theScan, Object job) {

		// Runs for initTableMapperJob with arguments 0, 1 and 5. The scan range text is computed
		// here at setup and stored for the Job, whether or not recording is on, so a job set up
		// during a pause is still described later.
		StringBuilder buf = new StringBuilder();

		appendScanRange(currentState(), theScan, buf);

		String jobDetails = buf.toString();

		// Keyed by the Job so that beginMapReduce can find the entry from the submit or
		// waitForCompletion receiver. A second registration for the same Job replaces the first.
		mapReduceJobs.put(job, new MapReduceJob(tableName, jobDetails));
	}

	public void beginMapReduce(Class clazz, Object thisReference) {
		if (!contextImpl.isRecording())
			return;

		// Jobs not set up through initTableMapperJob have no entry and are not recorded.
		MapReduceJob mrJob = mapReduceJobs.get(thisReference);
		if (mrJob == null)
			return;

		CallState state = currentState();
		if (!state.isIdle())
			return;

		StringBuilder buf = new StringBuilder();

		appendTag(mrJob.jobName, buf);

		// Mapper and reducer classes are read from the Job by reflection when the job starts, not
		// when it is registered.
		Class mapperClass = state.readMapperClass(thisReference);

		Class reducerClass = state.readReducerClass(thisReference);

		if (mapperClass != null) {
			buf.append("MAPPER '").append(mapperClass.getSimpleName()).append("' ");
		}

		// The base Reducer class is left out, so only a custom reducer is named, e.g. "[t] MAPPER
		// 'M' REDUCER 'R' START_ROW".
		if (reducerClass != null && !reducerClass.getName().equals("org.apache.hadoop.mapreduce.Reducer")) {
			buf.append("REDUCER '").append(reducerClass.getSimpleName()).append("' ");
		}

		buf.append(mrJob.jobDetails);

		String payloadText = buf.toString();
		OperationPayload payload = new OperationPayload(contextImpl, MAP_REDUCE_TYPE, payloadText, payloadText,
				metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;

	}

	/**
	 * Reports the map-reduce payload through the shared path.
	 */
	public void endMapReduce(Class clazz) {
		reportPendingCall(null);
	}

	// AggregationClient callbacks

	public void beginAggregation(int opIndex, Class clazz, Object thisReference, Object tableName, Object scan) {
		// Begin half for aggregation calls that take the table name as a byte array (argument 0);
		// the Scan argument is accepted but not described. For example, rowCount on t gives "[t]
		// ROW_COUNT", and a null name gives "[<unknown>] ROW_COUNT".
		if (!contextImpl.isRecording())
			return;
		CallState state = currentState();
		if (!state.isIdle())
			return;

		String payloadText = describeBytesOperation((byte[]) tableName, aggregationName(opIndex));

		OperationPayload payload = new OperationPayload(contextImpl, AGGREGATION_TYPE, payloadText, payloadText,
				metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;
	}

	/**
	 * Shared reporting path; opIndex is unused.
	 */
	public void endAggregation(int opIndex, Class clazz) {
		reportPendingCall(null);
	}

	// Aggregation with explicit Table argument callbacks

	public void beginAggregationTable(int opIndex, Class clazz, Object thisReferance, Object table,
			Object scan) {

		// Same as beginAggregation for the overloads that take a Table, whose getName result is
		// turned into text. A null name prints as "[null]" through string concatenation.
		if (!contextImpl.isRecording())
			return;
		CallState state = currentState();
		if (!state.isIdle())
			return;

		String payloadText = formatTagged(state.readTableNameFromTable(table), aggregationName(opIndex));
		OperationPayload payload = new OperationPayload(contextImpl, AGGREGATION_TYPE, payloadText, payloadText,
				metaData);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
		state.pendingPayload = payload;

	}

	/**
	 * Shared reporting path; opIndex is unused.
	 */
	public void endAggregationTable(int opIndex, Class clazz) {
		reportPendingCall(null);
	}

	// +---------------------------------------------------------------------------
	// | Helper methods
	// +---------------------------------------------------------------------------

	private boolean reportPendingCall(CallState state) {
		// Shared end half: takes the thread's pending payload, times it, adds an event whose text
		// is the payload text, adds the payload and updates telemetry. Returns true only when a
		// payload was reported, which endFlushCommits relies on.
		if (!contextImpl.isRecording())
			return false;
		// Callers that already hold the state pass it; the others pass null, and the current
		// thread's state is fetched.
		if (state == null) {
			state = currentState();
		}

		OperationPayload payload = (OperationPayload) state.takePendingPayload(this);
		if (payload == null)
			return false;

		payload.calculateTime(contextImpl);

		CustomEvent event = (CustomEvent) contextImpl.createCustomEvent(payload,
				payload.getOperationType(), null);
		// takePayloadText clears the text, so it is handed over only once.
		event.setText(contextImpl, payload.takePayloadText());

		contextImpl.addEvent(event);
		contextImpl.addPayloadInfo(payload);

		// getTime(4) is narrowed to int before it is added.
		totalExecutionTime.addAndGet((int) payload.getTime(4));
		operationCount.addAndGet(payload.getCount());
		return true;
	}

	/**
	 * Builds "[table] " plus the scan range for a scanner from its tableName field and getScan, or
	 * returns null for the meta table.
	 */
	private String describeTable(CallState state, Object scanner) {
		String tableName = toKeyString(state.readTableNameField(scanner));
		if (META_TABLE_NAME.equals(tableName)) {
			return null;
		}

		Object scan = state.readScan(scanner);

		StringBuilder buf = new StringBuilder();
		appendTag(tableName, buf);
		appendScanRange(state, scan, buf);

		return buf.toString();
	}

	/**
	 * Turns a table-name value into text: byte arrays are decoded as UTF-8 by bytesToString, other
	 * objects use toString, and null stays null.
	 */
	private String toKeyString(Object keyComponent) {
		String tableName = null;

		if (keyComponent instanceof byte[]) {
			tableName = bytesToString((byte[]) keyComponent);
		} else if (keyComponent != null) {
			tableName = keyComponent.toString();
		}

		return tableName;
	}

	/**
	 * Brackets the tag and adds a trailing space, e.g. "t" becomes "[t] ".
	 */
	private void appendTag(String tag, StringBuilder buf) {
		buf.append("[").append(tag).append("] ");
	}

	/**
	 * Lists which parts of the scan are restricted, not their values, in the fixed order
	 * TIME_RANGE, START_ROW, STOP_ROW, FILTER, separated by commas. With none set it writes
	 * ALL_ROWS. For example, a start row plus a filter give "START_ROW, FILTER PrefixFilter".
	 */
	private void appendScanRange(CallState state, Object scan, StringBuilder buf) {
		boolean any = false;

		Object timeRange = state.readTimeRange(scan);
		Long minStamp = state.readMinStamp(timeRange);
		Long maxStamp = state.readMaxStamp(timeRange);
		// Unreadable stamps, or the full span from 0 to Long.MAX_VALUE, count as no time
		// restriction.
		if (minStamp == null || maxStamp == null) {
		} else if (minStamp == 0 && maxStamp == Long.MAX_VALUE) {
		} else {
			appendSeparator(any, buf);
			buf.append("TIME_RANGE");
			any = true;
		}

		byte[] startRow = state.readStartRow(scan);
		// An empty row key counts the same as a missing one.
		if (startRow != null && startRow.length > 0) {
			appendSeparator(any, buf);
			buf.append("START_ROW");
			any = true;
		}

		byte[] stopRow = state.readStopRow(scan);
		if (stopRow != null && stopRow.length > 0) {
			appendSeparator(any, buf);
			buf.append("STOP_ROW");
			any = true;
		}

		Object filter = state.readFilter(scan);
		if (filter != null) {
			appendSeparator(any, buf);
			buf.append("FILTER ");
			appendFilter(state, filter, buf);
			any = true;
		}

		// any records whether a part was written; it also drives the separators.
		if (!any) {
			buf.append("ALL_ROWS");
		}
	}

	/**
	 * A comma goes before every part except the first.
	 */
	private void appendSeparator(boolean any, StringBuilder buf) {
		if (any) {
			buf.append(", ");
		}
	}

	/**
	 * Renders a filter tree. A FilterList becomes its members in parentheses, joined by AND when
	 * the operator text is MUST_PASS_ALL and by OR otherwise. The two wrapper filters show their
	 * inner filter in braces, and any other filter is its simple class name. For example, an
	 * all-must-pass list of a PrefixFilter and a SkipFilter around a ValueFilter gives
	 * "(PrefixFilter AND SkipFilter {ValueFilter})".
	 */
	private void appendFilter(CallState state, Object filter, StringBuilder buf) {
		Class filterClass = filter.getClass();
		String className = filterClass.getName();

		// Classes are matched by exact name, so subclasses of these three fall through to the
		// simple-name branch.
		if (className.equals("org.apache.hadoop.hbase.filter.FilterList")) {
			Object operator = state.readOperator(filter);
			List filterList = state.readFilters(filter);
			// If the member list cannot be read, nothing is written for this filter.
			if (filterList != null) {
				buf.append('(');
				boolean first = true;
				for (Object f : filterList) {
					// Null members are skipped and get no separator.
					if (f == null) {
						continue;
					}
					if (first) {
						first = false;
					} else {
						// The operator is read only from the second member on, so a one-member
						// list never consults it.
						if (operator.toString().equals("MUST_PASS_ALL")) {
							buf.append(" AND ");
						} else {
							buf.append(" OR ");
						}
					}
					appendFilter(state, f, buf);
				}
				buf.append(')');
			}
		} else if (className.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter")) {
			appendWrappedFilter(state, filterClass, state.readWhileMatchFilter(filter), buf);
		} else if (className.equals("org.apache.hadoop.hbase.filter.SkipFilter")) {
			appendWrappedFilter(state, filterClass, state.readSkipFilter(filter), buf);
		} else {
			buf.append(filterClass.getSimpleName());
		}
	}

	/**
	 * A null inner filter writes nothing, not even the wrapper's name.
	 */
	private void appendWrappedFilter(CallState state, Class<?> filterClass, Object filter, StringBuilder buf) {
		if (filter != null) {
			buf.append(filterClass.getSimpleName()).append(" {");
			appendFilter(state, filter, buf);
			buf.append('}');
		}
	}

	/**
	 * The table name comes from the per-thread cache keyed by the HTable instance.
	 */
	private String describeOperation(CallState state, Object thisReference, String op) {
		return "[" + cachedTableName(state, thisReference) + "] " + op;
	}

	private String describeBytesOperation(byte[] tableName, String op) {
		return "[" + bytesToString(tableName) + "] " + op;
	}

	private String formatTagged(String tag, String op) {
		return "[" + tag + "] " + op;
	}

	/**
	 * Unknown indexes give "<unknown>" rather than failing.
	 */
	private String operationName(int opIndex) {
		switch (opIndex) {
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
		}
		return "<unknown>";
	}

	/**
	 * MUTATE, DELETE and APPEND count as modifications; EXISTS, GET and unknown indexes count as
	 * queries.
	 */
	private int telemetryTypeOf(int opIndex) {
		switch (opIndex) {
		case OP_MUTATE:
		case OP_DELETE:
		case OP_APPEND:
			return MODIFY_TYPE;
		}
		return QUERY_TYPE;
	}

	/**
	 * Reuses the single-row names, so a list get reads "GET" like a single one.
	 */
	private String batchOperationName(int opIndex) {
		switch (opIndex) {
		case BATCH_OP_BATCH:
			return "BATCH";
		case BATCH_OP_GET:
			return operationName(OP_GET);
		case BATCH_OP_DELETE:
			return operationName(OP_DELETE);
		}
		return "<unknown>";
	}

	/**
	 * Only list GETs are queries; BATCH, DELETE and unknown indexes are all modifications.
	 */
	private int batchTelemetryTypeOf(int opIndex) {
		switch (opIndex) {
		case BATCH_OP_GET:
			return QUERY_TYPE;
		case BATCH_OP_DELETE:
		case BATCH_OP_BATCH:
			return MODIFY_TYPE;
		}
		return MODIFY_TYPE;
	}

	/**
	 * Unknown indexes give "<unknown>".
	 */
	private String aggregationName(int opIndex) {
		switch (opIndex) {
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
		}
		return "<unknown>";
	}

	/**
	 * Copies the prefix and appends the list size, using "operation" for counts up to 1 and
	 * "operations" above. For example, 1 gives " 1 operation", 0 gives " 0 operation" and 4 gives
	 * " 4 operations". The list must not be null.
	 */
	private StringBuilder appendOperationCount(String payloadText, List operationList) {
		StringBuilder buf = new StringBuilder(payloadText);
		int count = operationList.size();
		buf.append(' ').append(count);
		if (count > 1) {
			buf.append(" operations");
		} else {
			buf.append(" operation");
		}
		return buf;
	}

	/**
	 * Reads getTableName from the table object once per thread and caches the result weakly by
	 * instance. A null name is stored as null, which reads back as a miss, so it is looked up
	 * again next time.
	 */
	private String cachedTableName(CallState state, Object thisReference) {
		Map<Object, String> cache = state.getTableNameCache();
		String key = cache.get(thisReference);
		if (key == null) {
			key = toKeyString(state.readTableNameBytes(thisReference));
			cache.put(thisReference, key);
		}
		return key;
	}

	/**
	 * null gives "<unknown>" and a decoding failure gives "<error>"; the catch exists because this
	 * String constructor declares the checked exception.
	 */
	private String bytesToString(byte[] tableName) {
		String str;
		if (tableName != null) {
			try {
				str = new String(tableName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				str = "<error>";
			}
		} else {
			str = "<unknown>";
		}
		return str;
	}

	/**
	 * Holds what registerMapReduceJob learned: the table name, stored as jobName, and the scan
	 * range text.
	 */
	private class MapReduceJob {
		private String jobName;
		private String jobDetails;

		private MapReduceJob(String jobName, String jobDetails) {
			this.jobName = jobName;
			this.jobDetails = jobDetails;
		}
	}

	/**
	 * Per-thread call state. The inherited part supplies the pending payload field and
	 * getAccessor, and this class adds two lazily created weak caches and the flush flag. Each
	 * instance is used by one thread only, so its maps need no locking.
	 */
	private static class CallState extends AbstractProbe.BaseCallState {
		private Map<Object, String> scanDescriptionCache;
		private Map<Object, String> tableNameCache;
		/**
		 * Set by beginFlushCommits and cleared by endFlushCommits after a successful report.
		 */
		boolean batchPending;

		private CallState(AbstractProbe probe) {
			super(probe);
		}

		/**
		 * Accessor factory for the base class; it delegates to newReflector so that a subclass can
		 * supply another ReflectionAccessor.
		 */
		@Override
		protected ReflectionAccessor createAccessor() {
			return newReflector();
		}

		protected ReflectionAccessor newReflector() {
			return new ReflectionAccessor();
		}

		/**
		 * Created on first use; weak keys let a scanner's cached description go once the scanner
		 * is unreachable.
		 */
		public Map<Object, String> getScanDescriptionCache() {
			if (scanDescriptionCache == null)
				scanDescriptionCache = new WeakHashMap<Object, String>();
			return scanDescriptionCache;
		}

		/**
		 * Created on first use; weak keys let a table object's cached name go once the table is
		 * unreachable.
		 */
		public Map<Object, String> getTableNameCache() {
			if (tableNameCache == null)
				tableNameCache = new WeakHashMap<Object, String>();
			return tableNameCache;
		}

		// Each reader first tries plain reflective access and retries with
		// accessibility enabled if that is rejected.
		private List readWriteBuffer(Object thisReference) {
			try {
				// The same flag goes to getAccessor and to the reader, so the retry uses the
				// accessible-mode accessor and the accessible invocation together.
				return ((ReflectionAccessor) getAccessor(thisReference, false)).readWriteBuffer(false, thisReference);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(thisReference, true)).readWriteBuffer(true, thisReference);
			}
		}

		public Class readMapperClass(Object thisReference) {
			try {
				return ((ReflectionAccessor) getAccessor(thisReference, false)).readMapperClass(false, thisReference);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(thisReference, true)).readMapperClass(true, thisReference);
			}
		}

		public Class readReducerClass(Object thisReference) {
			try {
				return ((ReflectionAccessor) getAccessor(thisReference, false)).readReducerClass(false, thisReference);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(thisReference, true)).readReducerClass(true, thisReference);
			}
		}

		public Object readTableNameField(Object scanner) {
			try {
				return ((ReflectionAccessor) getAccessor(scanner, false)).readTableNameField(false, scanner);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scanner, true)).readTableNameField(true, scanner);
			}
		}

		public Object readScan(Object scanner) {
			try {
				return ((ReflectionAccessor) getAccessor(scanner, false)).readScan(false, scanner);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scanner, true)).readScan(true, scanner);
			}
		}

		public Object readTimeRange(Object scan) {
			try {
				return ((ReflectionAccessor) getAccessor(scan, false)).readTimeRange(false, scan);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scan, true)).readTimeRange(true, scan);
			}
		}

		/**
		 * appendScanRange passes the TimeRange object obtained from readTimeRange here.
		 */
		public Long readMinStamp(Object scan) {
			try {
				return ((ReflectionAccessor) getAccessor(scan, false)).readMinStamp(false, scan);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scan, true)).readMinStamp(true, scan);
			}
		}

		public Long readMaxStamp(Object scan) {
			try {
				return ((ReflectionAccessor) getAccessor(scan, false)).readMaxStamp(false, scan);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scan, true)).readMaxStamp(true, scan);
			}
		}

		public byte[] readStartRow(Object scan) {
			try {
				return ((ReflectionAccessor) getAccessor(scan, false)).readStartRow(false, scan);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scan, true)).readStartRow(true, scan);
			}
		}

		public byte[] readStopRow(Object scan) {
			try {
				return ((ReflectionAccessor) getAccessor(scan, false)).readStopRow(false, scan);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scan, true)).readStopRow(true, scan);
			}
		}

		public Object readFilter(Object scan) {
			try {
				return ((ReflectionAccessor) getAccessor(scan, false)).readFilter(false, scan);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scan, true)).readFilter(true, scan);
			}
		}

		public List readFilters(Object filterList) {
			try {
				return ((ReflectionAccessor) getAccessor(filterList, false)).readFilters(false, filterList);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(filterList, true)).readFilters(true, filterList);
			}
		}

		public Object readOperator(Object filterList) {
			try {
				return ((ReflectionAccessor) getAccessor(filterList, false)).readOperator(false, filterList);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(filterList, true)).readOperator(true, filterList);
			}
		}

		public Object readWhileMatchFilter(Object whileMatchFilter) {
			try {
				return ((ReflectionAccessor) getAccessor(whileMatchFilter, false)).readWhileMatchFilter(false,
						whileMatchFilter);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(whileMatchFilter, true)).readWhileMatchFilter(true, whileMatchFilter);
			}
		}

		public Object readSkipFilter(Object skipFilter) {
			try {
				return ((ReflectionAccessor) getAccessor(skipFilter, false)).readSkipFilter(false, skipFilter);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(skipFilter, true)).readSkipFilter(true, skipFilter);
			}
		}

		public byte[] readTableNameBytes(Object thisReference) {
			try {
				return ((ReflectionAccessor) getAccessor(thisReference, false)).readTableNameBytes(false, thisReference);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(thisReference, true)).readTableNameBytes(true, thisReference);
			}
		}

		/**
		 * Returns the Table's getName result as text, or null when getName returns null.
		 */
		public String readTableNameFromTable(Object table) {
			try {
				return ((ReflectionAccessor) getAccessor(table, false)).readTableNameFromTable(false, table);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(table, true)).readTableNameFromTable(true, table);
			}
		}

		/**
		 * This reader and the two below pass CLIENT_SCANNER_CLASS_NAME to the lookup as the class
		 * to search in.
		 */
		public Object readScannerTable(Object scanner) {
			try {
				return ((ReflectionAccessor) getAccessor(scanner, false)).readScannerTable(false, scanner);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scanner, true)).readScannerTable(true, scanner);
			}
		}

		public Object readScannerScan(Object scanner) {
			try {
				return ((ReflectionAccessor) getAccessor(scanner, false)).readScannerScan(false, scanner);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scanner, true)).readScannerScan(true, scanner);
			}
		}

		public Object readScannerCache(Object scanner) {
			try {
				return ((ReflectionAccessor) getAccessor(scanner, false)).readScannerCache(false, scanner);
			} catch (IllegalArgumentException e) {
				return ((ReflectionAccessor) getAccessor(scanner, true)).readScannerCache(true, scanner);
			}
		}
	}

	/**
	 * Resolves and keeps reflective handles for members of the target classes. Each field starts
	 * at an unresolved sentinel and is replaced by the lookup's result, and the lookup gets the
	 * previous value back so a resolved handle can be reused. getFilter has three separate fields
	 * because Scan, WhileMatchFilter and SkipFilter are different classes.
	 */
	static class ReflectionAccessor extends ReflectionHelper {
		Method writeBufferMethod = UNRESOLVED_METHOD;
		Method tableNameMethod = UNRESOLVED_METHOD;
		Field tableNameField = UNRESOLVED_FIELD;
		Method scanMethod = UNRESOLVED_METHOD;
		Method filterMethod = UNRESOLVED_METHOD;

		Method timeRangeMethod = UNRESOLVED_METHOD;
		Field minStampField = UNRESOLVED_FIELD;
		Field maxStampField = UNRESOLVED_FIELD;

		Method startRowMethod = UNRESOLVED_METHOD;
		Method stopRowMethod = UNRESOLVED_METHOD;

		Method filtersMethod = UNRESOLVED_METHOD;
		Method operatorMethod = UNRESOLVED_METHOD;

		Method whileMatchFilterMethod = UNRESOLVED_METHOD;
		Method skipFilterMethod = UNRESOLVED_METHOD;

		Method mapperClassMethod = UNRESOLVED_METHOD;
		Method reducerClassMethod = UNRESOLVED_METHOD;
		Method tableGetNameMethod = UNRESOLVED_METHOD;

		Method scannerTableMethod = UNRESOLVED_METHOD;
		Method scannerScanMethod = UNRESOLVED_METHOD;
		Field scannerCacheField = UNRESOLVED_FIELD;

		private List readWriteBuffer(boolean accessible, Object thisReference) {
			// The class is taken from the live object on each call, while the handle is kept
			// across calls.
			writeBufferMethod = findMethod(writeBufferMethod, thisReference.getClass(), "getWriteBuffer");
			return (List) invoke(accessible, writeBufferMethod, thisReference);
		}

		public Class readMapperClass(boolean accessible, Object thisReference) {
			mapperClassMethod = findMethod(mapperClassMethod, thisReference.getClass(), "getMapperClass");
			return (Class) invoke(accessible, mapperClassMethod, thisReference);
		}

		public Class readReducerClass(boolean accessible, Object thisReference) {
			reducerClassMethod = findMethod(reducerClassMethod, thisReference.getClass(), "getReducerClass");
			return (Class) invoke(accessible, reducerClassMethod, thisReference);
		}

		public Object readTableNameField(boolean accessible, Object scanner) {
			// A field read, not a getter; toKeyString accepts the value as bytes or as any object.
			tableNameField = findField(tableNameField, scanner.getClass(), "tableName");
			return getValue(accessible, tableNameField, scanner);
		}

		public Object readScan(boolean accessible, Object scanner) {
			scanMethod = findMethod(scanMethod, scanner.getClass(), "getScan");
			return invoke(accessible, scanMethod, scanner);
		}

		public Object readTimeRange(boolean accessible, Object scan) {
			timeRangeMethod = findMethod(timeRangeMethod, scan.getClass(), "getTimeRange");
			return invoke(accessible, timeRangeMethod, scan);
		}

		public Long readMinStamp(boolean accessible, Object timeRange) {
			minStampField = findField(minStampField, timeRange.getClass(), "minStamp");
			return (Long) getValue(accessible, minStampField, timeRange);
		}

		public Long readMaxStamp(boolean accessible, Object timeRange) {
			maxStampField = findField(maxStampField, timeRange.getClass(), "maxStamp");
			return (Long) getValue(accessible, maxStampField, timeRange);
		}

		public byte[] readStartRow(boolean accessible, Object scan) {
			startRowMethod = findMethod(startRowMethod, scan.getClass(), "getStartRow");
			return (byte[]) invoke(accessible, startRowMethod, scan);
		}

		public byte[] readStopRow(boolean accessible, Object scan) {
			stopRowMethod = findMethod(stopRowMethod, scan.getClass(), "getStopRow");
			return (byte[]) invoke(accessible, stopRowMethod, scan);
		}

		public Object readFilter(boolean accessible, Object scan) {
			filterMethod = findMethod(filterMethod, scan.getClass(), "getFilter");
			return invoke(accessible, filterMethod, scan);
		}

		public List readFilters(boolean accessible, Object filterList) {
			filtersMethod = findMethod(filtersMethod, filterList.getClass(), "getFilters");
			return (List) invoke(accessible, filtersMethod, filterList);
		}

		public Object readOperator(boolean accessible, Object filterList) {
			operatorMethod = findMethod(operatorMethod, filterList.getClass(), "getOperator");
			return invoke(accessible, operatorMethod, filterList);
		}

		public Object readWhileMatchFilter(boolean accessible, Object whileMatchFilter) {
			whileMatchFilterMethod = findMethod(whileMatchFilterMethod, whileMatchFilter.getClass(),
					"getFilter");
			return invoke(accessible, whileMatchFilterMethod, whileMatchFilter);
		}

		public Object readSkipFilter(boolean accessible, Object skipFilter) {
			skipFilterMethod = findMethod(skipFilterMethod, skipFilter.getClass(), "getFilter");
			return invoke(accessible, skipFilterMethod, skipFilter);
		}

		public byte[] readTableNameBytes(boolean accessible, Object thisReference) {
			tableNameMethod = findMethod(tableNameMethod, thisReference.getClass(), "getTableName");
			return (byte[]) invoke(accessible, tableNameMethod, thisReference);
		}

		public String readTableNameFromTable(boolean accessible, Object table) {
			// The lookup is told to search the Table type for getName, so the receiver's concrete
			// class need not declare it.
			tableGetNameMethod = findMethodIn(tableGetNameMethod, table.getClass(),
					"org.apache.hadoop.hbase.client.Table", "getName");
			Object name = invoke(accessible, tableGetNameMethod, table);
			return name == null ? null : name.toString();
		}

		public Object readScannerTable(boolean accessible, Object scanner) {
			scannerTableMethod = findMethodIn(scannerTableMethod, scanner.getClass(),
					CLIENT_SCANNER_CLASS_NAME, "getTable");
			return invoke(accessible, scannerTableMethod, scanner);
		}

		public Object readScannerScan(boolean accessible, Object scanner) {
			scannerScanMethod = findMethodIn(scannerScanMethod, scanner.getClass(),
					CLIENT_SCANNER_CLASS_NAME, "getScan");
			return invoke(accessible, scannerScanMethod, scanner);
		}

		public Object readScannerCache(boolean accessible, Object scanner) {
			// Reads the scanner's cache field; endScan counts it only when it is a Collection.
			scannerCacheField = findFieldIn(scannerCacheField, scanner.getClass(),
					CLIENT_SCANNER_CLASS_NAME, "cache");
			return getValue(accessible, scannerCacheField, scanner);
		}
	}

	/**
	 * Payload for one HBase call: besides what BasePayloadInfo keeps, it carries the event type
	 * and the text that becomes the event text.
	 */
	protected static class OperationPayload extends BasePayloadInfo {
		private int operationType;
		private String payloadText;

		public OperationPayload(ProbeContext2 contextIntern, int operationType, String payloadTextSuffix,
				String payloadText, MetaDataImpl metaData) {
			// The name is the type name registered for operationType with payloadTextSuffix
			// appended directly, with no separator between them.
			super(contextIntern, metaData.getEventMetaData().getTypeName(operationType) + payloadTextSuffix);
			this.operationType = operationType;
			this.payloadText = payloadText;
		}

		private int getOperationType() {
			return operationType;
		}

		@Override
		public int getType() {
			return -37;
		}

		/**
		 * Hands the text out once: the finally block nulls the field after the return value is
		 * taken, so a second call gets null.
		 */
		public String takePayloadText() {
			try {
				return payloadText;
			} finally {
				payloadText = null;
			}
		}

	}

}
