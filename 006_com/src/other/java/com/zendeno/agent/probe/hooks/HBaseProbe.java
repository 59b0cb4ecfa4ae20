/*
 * Records HBase client activity as timed custom events: table operations, write-buffer flushes,
 * scanner calls, table map-reduce jobs and aggregation-client calls. Each intercepted call runs a
 * before hook and an after hook. The before hook builds an HBaseOperationPayload and parks it in
 * the per-thread ProbeState, but only while recording and only when canStart allows. The after
 * hook, mostly through finishOperation, takes the payload back, times it, and adds the event and
 * payload to the context. The after hook also feeds the two counters that fillTelemetryData
 * drains. For map-reduce, rememberScan must run before beforeMapReduce, since the job's scan
 * description is looked up by job object.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.span.ProbeState;
import com.zendeno.agent.probe.span.ThreadLocalHandle;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.lib.common.collect.MapBuilder;
import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.MethodInvoker;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.Unit;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HBaseProbe extends BaseInterceptorProbe implements TelemetryProbe
{
	// Single-row operations
	private static final int ACTION_EXISTS           = 0;
	private static final int ACTION_GET              = 1;
	private static final int ACTION_DELETE           = 2;
	private static final int ACTION_MUTATE           = 3;
	private static final int ACTION_APPEND           = 4;

	// Batch operations
	private static final int BATCH_ALL               = 0;
	private static final int BATCH_GET               = 1;
	private static final int BATCH_DELETE            = 2;

	// Event types
	private static final int SCAN_KIND_OPEN    = 0;
	private static final int SCAN_KIND_FETCH   = 1;
	private static final int KIND_QUERY                = 2;
	private static final int KIND_MODIFY               = 3;
	private static final int KIND_MAP_REDUCE           = 4;
	private static final int KIND_AGGREGATION          = 5;

	// Aggregation operations
	private static final int AGG_MAX       = 0;
	private static final int AGG_MIN       = 1;
	private static final int AGG_ROW_COUNT = 2;
	private static final int AGG_SUM       = 3;
	private static final int AGG_AVG       = 4;
	private static final int AGG_STD       = 5;
	private static final int AGG_MEDIAN    = 6;

	/**
	 * Static copy of this probe's metadata, set in the constructor, so HBaseOperationPayload can
	 * build payload names without holding a probe reference.
	 */
	static MetaDataImpl metaDataRef;

	/**
	 * Per-thread Boolean that beforePut sets when it starts recording a flush, so afterPut only
	 * finishes flushes that were actually recorded.
	 */
	private ThreadLocal                  recordingFlag    = new RecordingFlagThreadLocal(this);
	/**
	 * Per-thread ProbeState holding the payload between a before hook and its after hook;
	 * takePayload removes it, so each payload is finished at most once.
	 */
	private ThreadLocalHandle            spanHolder       = new ThreadLocalHandle();
	/**
	 * Per-thread cache from table object to decoded table name, filled by tableNameOf.
	 */
	private ThreadLocal                  tableNameCache   = new TableNameCacheThreadLocal(this);

	/**
	 * Per-thread cache from scanner object to its scan label. The label's presence marks that
	 * scanner's open event as already recorded.
	 */
	private ThreadLocal                  rowCache         = new RowCacheThreadLocal(this);

	/**
	 * Shared by all threads and keyed weakly by job object: rememberScan fills it and
	 * beforeMapReduce reads it, so job objects can still be collected.
	 */
	private Map                          pendingScans     =
	    new MapBuilder().concurrencyLevel(4).weakKeys().makeMap();
	/**
	 * Both counters accumulate since the last fillTelemetryData call, which resets them to zero.
	 */
	private AtomicInteger                operationCount          = new AtomicInteger();
	private AtomicInteger                executionTimeTotal      = new AtomicInteger();

	/**
	 * Reflection handles are resolved on first use from the class of the first object seen, then
	 * reused for every later call.
	 */
	private MethodInvoker writeBufferAccessor;
	private MethodInvoker tableNameGetter;
	private FieldAccessor tableNameField;
	private MethodInvoker scanGetter;
	private MethodInvoker filterGetter;
	private MethodInvoker timeRangeGetter;
	private FieldAccessor      minStampGetter;
	private FieldAccessor      maxStampGetter;
	private MethodInvoker startRowGetter;
	private MethodInvoker stopRowGetter;
	private MethodInvoker filtersGetter;

	private MethodInvoker operatorGetter;
	private MethodInvoker whileMatchFilterGetter;
	private MethodInvoker skipFilterGetter;
	private MethodInvoker mapperClassGetter;
	private MethodInvoker reducerClassGetter;



	public HBaseProbe()
	{
		// metaData comes from the base class; publishing it here is what HBaseOperationPayload
		// relies on.
		metaDataRef = metaData;
	}



	public ProbeMetaData getMetaData()
	{
		MetaDataImpl result = (MetaDataImpl) ProbeMetaData.create("HBase")
		                               .payload(true)
		                               .events(true)
		                               .telemetry(true)
		                               .controlObjectView(false);
		// Names are listed in the order of the kind constants, SCAN_KIND_OPEN (0) through
		// KIND_AGGREGATION (5), so the kind passed to createCustomEvent selects its name by
		// position.
		result.customTypeNames(new String[]{"Scanner open", "Scanner fetch", "Query", "Modify", "Map-reduce", "Aggregation"});
		// The two telemetry entries are listed in the same order as slots 0 and 1 written by
		// fillTelemetryData.
		result.addCustomTelemetry("Executed Operations", Unit.PLAIN, 1.0f, "eo", true);
		result.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 1.0f, "at", true);

		return result;
	}



	public void fillTelemetryData(ProbeContext context, int[] telemetryValues)
	{
		// getAndSet reads and resets in one step, so each report covers only operations since the
		// previous report.
		int count = operationCount.getAndSet(0);
		int total = executionTimeTotal.getAndSet(0);
		telemetryValues[0] = count;
		// Integer average: 4 operations totalling 1000 give 250. With no operations the average is
		// 0, which also avoids dividing by zero.
		if (count > 0)
		{
			telemetryValues[1] = total / count;
		}
		else
		{
			telemetryValues[1] = 0;
		}
	}



	public InterceptionMethod[] getInterceptionMethods()
	{
		int accessFlags = 24832;
		// The numeric part of each tag is the matching constant, e.g. "query_" + ACTION_MUTATE
		// gives "query_3". For initTableMapperJob, indices 0, 1 and 5 pick the table name, Scan
		// and Job arguments. The aggregation indices 0 and 2 pick the table-name bytes and the
		// Scan.
		final InterceptionMethod[] interceptionMethods = {
																   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "flushCommits",
														            "()V", accessFlags)
														            .setTag("put"),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "mutateRow",
														            "(Lorg/apache/hadoop/hbase/client/RowMutations;)V",
														            accessFlags)
														            .setTag("query_" + ACTION_MUTATE),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "append",
														            "(Lorg/apache/hadoop/hbase/client/Append;)Lorg/apache/hadoop/hbase/client/Result;",
														            accessFlags)
														            .setTag("query_" + ACTION_APPEND),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "exists",
														            "(Lorg/apache/hadoop/hbase/client/Get;)Z",
														            accessFlags)
														            .setTag("query_" + ACTION_EXISTS),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "get",
														            "(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;",
														            accessFlags)
														            .setTag("query_" + ACTION_GET),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "getRowOrBefore",
														            "([B[B)Lorg/apache/hadoop/hbase/client/Result;",
														            accessFlags)
														            .setTag("query_" + ACTION_GET),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "get",
														            "(Ljava/util/List;)[Lorg/apache/hadoop/hbase/client/Result;",
														            accessFlags)
														            .setEnterParameterIndices(new int[]{0})
														            .setTag("batch_" + BATCH_GET),
														   new InterceptionDefinition(
																	"org.apache.hadoop.hbase.client.HTable",
																	"delete",
																	"(Lorg/apache/hadoop/hbase/client/Delete;)V",
																	accessFlags)
																	.setTag("query_" + ACTION_DELETE),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "delete",
														            "(Ljava/util/List;)V",
														            accessFlags)
														            .setEnterParameterIndices(new int[]{0})
														            .setTag("batch_" + BATCH_DELETE),


														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "batch",
														            "(Ljava/util/List;)[Ljava/lang/Object;",
														            accessFlags)
														            .setEnterParameterIndices(new int[]{0})
														            .setTag("batch_" + BATCH_ALL),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.HTable",
														            "batch",
														            "(Ljava/util/List;[Ljava/lang/Object;)V",
														            accessFlags)
														            .setEnterParameterIndices(new int[]{0})
														            .setTag("batch_" + BATCH_ALL),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.ScannerCallable",
														            "call",
														            "()Ljava/lang/Object;",
														            24576)
														            .setTag("scanner"),

														   // Map-reduce operations with HTable input
														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil",
														            "initTableMapperJob",
														            "(Ljava/lang/String;Lorg/apache/hadoop/hbase/client/Scan;Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;Lorg/apache/hadoop/mapreduce/Job;ZLjava/lang/Class;)V",
														            0x1900)
														            .setEnterParameterIndices(0, 1, 5)
														            .setTag("mapper"),
														   new InterceptionDefinition(
														            "org.apache.hadoop.mapreduce.Job",
														            "waitForCompletion",
														            "(Z)Z",
														            accessFlags)
														            .setTag("mapReduceWait"),
														   new InterceptionDefinition(
														            "org.apache.hadoop.mapreduce.Job",
														            "submit",
														            "()V",
														            accessFlags)
														            .setTag("mapReduceWait"),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
														            "max",
														            "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
														            accessFlags)
														            .setEnterParameterIndices(0, 2)
														            .setTag("aggregation_" + AGG_MAX),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
														            "min",
														            "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
														            accessFlags)
														            .setEnterParameterIndices(0, 2)
														            .setTag("aggregation_" + AGG_MIN),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
														            "rowCount",
														            "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)J",
														            accessFlags)
														            .setEnterParameterIndices(0, 2)
														            .setTag("aggregation_" + AGG_ROW_COUNT),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
														            "sum",
														            "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
														            accessFlags)
														            .setEnterParameterIndices(0, 2)
														            .setTag("aggregation_" + AGG_SUM),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
														            "avg",
														            "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
														            accessFlags)
														            .setEnterParameterIndices(0, 2)
														            .setTag("aggregation_" + AGG_AVG),

														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
														            "std",
														            "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)D",
														            accessFlags)
														            .setEnterParameterIndices(0, 2)
														            .setTag("aggregation_" + AGG_STD),


														   new InterceptionDefinition(
														            "org.apache.hadoop.hbase.client.coprocessor.AggregationClient",
														            "median",
														            "([BLorg/apache/hadoop/hbase/coprocessor/ColumnInterpreter;Lorg/apache/hadoop/hbase/client/Scan;)Ljava/lang/Object;",
														            accessFlags)
														            .setEnterParameterIndices(0, 2)
														            .setTag("aggregation_" + AGG_MEDIAN)
		};

	    return interceptionMethods;
	}



	public void beforePut(Class cls, Object htable)
	{
		if (contextImpl.isRecording())
		{
			// The getter is resolved once, from the first HTable's class.
			if (writeBufferAccessor == null)
			{
				writeBufferAccessor = ReflectionUtil.findMethod(htable.getClass(), "getWriteBuffer", new Class[0]);
			}

			List writeBuffer = (List) writeBufferAccessor.invoke(htable);
			// Only record when flushCommits has outstanding writes.
			ProbeState holder = (ProbeState) spanHolder.get();

			// Only a flush with pending writes is recorded, and only when the holder allows a new
			// payload; an empty buffer records nothing.
			if (writeBuffer != null && writeBuffer.size() > 0 && holder.canStart())
			{
				// Set before the payload is parked, so afterPut sees that this thread started a
				// recording.
				recordingFlag.set(Boolean.TRUE);
				String tableName = formatWithTable(htable, "PUT");
				// For three buffered writes on table users this yields "[users] PUT 3 operations",
				// while the payload name ends in "[users] PUT".
				StringBuilder buffer = describeBatch(tableName, writeBuffer);
				HBaseOperationPayload payload = new HBaseOperationPayload(contextImpl, KIND_MODIFY, tableName, buffer.toString());
				ProbeHandler.fillTimingAndId(contextImpl, payload);
				holder.payload = payload;
			}
		}
	}



	public void afterPut(Class cls, Object htable)
	{
		// The flag is reset only when finishOperation actually recorded an event.
		if (((Boolean) recordingFlag.get()).booleanValue() && finishOperation())
		{
			recordingFlag.set(Boolean.FALSE);
		}
	}



	public void beforeOperation(int action, Class cls, Object htable)
	{
		if (contextImpl.isRecording())
		{
			ProbeState holder = (ProbeState) spanHolder.get();
			if (holder.canStart())
			{
				// For a get on table users the text is "[users] GET"; it serves as both the name
				// suffix and the description.
				String tableName = formatWithTable(htable, operationName(action));
				HBaseOperationPayload payload = new HBaseOperationPayload(contextImpl, operationKind(action), tableName, tableName);
				ProbeHandler.fillTimingAndId(contextImpl, payload);
				holder.payload = payload;
			}
		}
	}



	public void afterOperation(int action, Class cls, Object htable)
	{
		finishOperation();
	}



	public void beforeBatchOperation(int action, Class cls, Object htable, List operations)
	{
		if (contextImpl.isRecording())
		{
			ProbeState holder = (ProbeState) spanHolder.get();
			if (holder.canStart())
			{
				// For batch_1 over two Gets on users the title is "[users] GET" and the
				// description is "[users] GET 2 operations".
				String title = formatWithTable(htable, batchName(action));
				StringBuilder buffer = describeBatch(title, operations);
				// mapReduceKind turns the batch action into QUERY for gets and MODIFY otherwise.
				HBaseOperationPayload payload = new HBaseOperationPayload(contextImpl, mapReduceKind(action), title, buffer.toString());
				ProbeHandler.fillTimingAndId(contextImpl, payload);
				holder.payload = payload;
			}
		}
	}



	public void afterBatchOperation(int action, Class cls, Object htable)
	{
		finishOperation();
	}



	// The first call for a scanner records an open event with the scan description,
	// later calls for the same scanner record fetch events.
	public void beforeRowOperation(Class cls, Object scanner)
	{
		if (contextImpl.isRecording())
		{
			ProbeState holder = (ProbeState) spanHolder.get();
			if (holder.canStart())
			{
				Map cache = (Map) rowCache.get();
				String description = (String) cache.get(scanner);
				String waitingText;
				int kind;

				// First call for this scanner: build the label, cache it, and record an open event
				// whose description is the label.
				if (description == null)
				{
					waitingText = description = scanLabel(scanner);
					cache.put(scanner, description);
					kind = SCAN_KIND_OPEN;
				}
				else
				{
					// Later calls reuse the cached label as the name suffix. Their empty
					// description is replaced in afterQuery by a row count.
					waitingText = "";
					kind = SCAN_KIND_FETCH;
				}

				HBaseOperationPayload payload = new HBaseOperationPayload(contextImpl, kind, description, waitingText);
				ProbeHandler.fillTimingAndId(contextImpl, payload);
				holder.payload = payload;
			}
		}
	}



	public void afterQuery(Object rows, Class cls, Object scanner)
	{
		if (contextImpl.isRecording())
		{
			// Taking the payload clears the holder, even when the event is later dropped.
			HBaseOperationPayload payload = (HBaseOperationPayload) spanHolder.takePayload();
			if (payload != null)
			{
				payload.calculateTime(contextImpl);
				int operationType = payload.getOperationType();
				BaseProbeEvent event = (BaseProbeEvent) contextImpl.createCustomEvent(payload, operationType, null);
				String descriptor = payload.takeDescription();
				// The call's result is treated as an array of rows; a null result counts as zero
				// rows.
				int rowCount = rows != null ? ((Object[]) (Object[]) rows).length : 0;
				if (operationType == SCAN_KIND_FETCH)
				{
					// Fetches without rows are not recorded
					if (rowCount == 0)
					{
						// The payload is already taken, so an empty fetch leaves no event and adds
						// nothing to the telemetry counters.
						return;
					}

					// 1 row gives "1 row" and 5 rows give "5 rows"; open events keep the scan
					// label instead.
					descriptor = rowCount + " row" + (rowCount != 1 ? "s" : "");
				}

				event.setDescriptor(contextImpl, descriptor);
				contextImpl.addEvent(event);
				contextImpl.addPayloadInfo(payload);
				// Adds the payload's getTime(4) value, narrowed to int, plus its count, to the
				// running telemetry totals.
				executionTimeTotal.addAndGet((int) payload.getTime(4));
				operationCount.addAndGet(payload.getCount());
			}
		}
	}



	public void rememberScan(Class cls, Object htable, String tableName, Object scan, Object mapReduce)
	{
		// Runs even when not recording, so a job set up before recording starts can still be
		// labelled when it is submitted or awaited.
		StringBuilder buffer = new StringBuilder();
		describeScan(scan, buffer);
		String scanDescription = buffer.toString();
		pendingScans.put(mapReduce, new ScanDescriptor(this, tableName, scanDescription));
	}



	public void beforeMapReduce(Class cls, Object mapReduce)
	{
		if (contextImpl.isRecording())
		{
			// Only jobs registered through rememberScan are recorded; any other job skips this
			// hook.
			ScanDescriptor scanDescriptor = (ScanDescriptor) pendingScans.get(mapReduce);
			if (scanDescriptor != null)
			{
				ProbeState holder = (ProbeState) spanHolder.get();
				if (holder.canStart())
				{
					StringBuilder buffer = new StringBuilder();
					// Starts with the bracketed table name, e.g. "[users] ".
					appendBracketed(scanDescriptor.scanText, buffer);

					if (mapperClassGetter == null)
					{
						// Both getters come from the first job's class and are reused for later
						// jobs.
						mapperClassGetter = ReflectionUtil.findMethod(mapReduce.getClass(), "getMapperClass", new Class[0]);
						reducerClassGetter = ReflectionUtil.findMethod(mapReduce.getClass(), "getReducerClass", new Class[0]);
					}

					Class mapper = (Class) mapperClassGetter.invoke(mapReduce);
					Class reducer = (Class) reducerClassGetter.invoke(mapReduce);

					if (mapper != null)
					{
						buffer.append("MAPPER '").append(mapper.getSimpleName()).append("' ");
					}
					// The base Reducer class counts as no reducer, so only a custom reducer is
					// named.
					if (reducer != null && !reducer.getName().equals("org.apache.hadoop.mapreduce.Reducer"))
					{
						buffer.append("REDUCER '").append(reducer.getSimpleName()).append("' ");
					}

					// A job with mapper MyMapper and no custom reducer on table users with an
					// unrestricted scan gives "[users] MAPPER 'MyMapper' ALL_ROWS".
					buffer.append(scanDescriptor.suffix);
					String text = buffer.toString();
					HBaseOperationPayload payload = new HBaseOperationPayload(contextImpl, KIND_MAP_REDUCE, text, text);
					ProbeHandler.fillTimingAndId(contextImpl, payload);
					holder.payload = payload;
				}
			}
		}
	}



	public void afterMapReduce(Class cls, Object obj)
	{
		finishOperation();
	}



	public void beforeAggregation(int action, Class cls, Object client, Object tableName, Object scan)
	{
		if (contextImpl.isRecording())
		{
			ProbeState holder = (ProbeState) spanHolder.get();
			if (holder.canStart())
			{
				// The table-name argument is a byte array; a sum over table users gives "[users]
				// SUM".
				String title = formatBytesWithTable(((byte[]) (byte[]) tableName), aggregationName(action));
				HBaseOperationPayload payload = new HBaseOperationPayload(contextImpl, KIND_AGGREGATION, title, title);
				ProbeHandler.fillTimingAndId(contextImpl, payload);
				holder.payload = payload;
			}
		}
	}



	public void afterAggregation(int action, Class cls, Object client)
	{
		finishOperation();
	}



	/**
	 * Shared tail of the after hooks: it times the parked payload, turns it into an event with the
	 * stored description, records both, and updates the counters. It returns true only when a
	 * payload was recorded.
	 */
	private boolean finishOperation()
	{
		if (contextImpl.isRecording())
		{
			HBaseOperationPayload payload = (HBaseOperationPayload) spanHolder.takePayload();
			if (payload != null)
			{
				payload.calculateTime(contextImpl);
				BaseProbeEvent event = (BaseProbeEvent) contextImpl.createCustomEvent(payload, payload.getOperationType(), null);
				event.setDescriptor(contextImpl, payload.takeDescription());
				contextImpl.addEvent(event);
				contextImpl.addPayloadInfo(payload);
				executionTimeTotal.addAndGet((int) payload.getTime(4));
				operationCount.addAndGet(payload.getCount());
				return true;
			}
		}

		return false;
	}



	private String scanLabel(Object scanner)
	{
		if (tableNameField == null)
		{
			tableNameField = ReflectionUtil.findField(scanner.getClass(), "tableName");
		}
		// Reads the scanner's tableName field directly and its Scan through getScan, then prefixes
		// the scan description with the bracketed table name.
		byte[] tableNameBuf = (byte[]) (byte[]) tableNameField.get(scanner);
		if (scanGetter == null)
		{
			scanGetter = ReflectionUtil.findMethod(scanner.getClass(), "getScan", new Class[0]);
		}
		Object scan = scanGetter.invoke(scanner);
		String tableName = bytesToString(tableNameBuf);
		StringBuilder buffer = new StringBuilder();
		appendBracketed(tableName, buffer);
		describeScan(scan, buffer);
		return buffer.toString();
	}



	private void appendBracketed(String text, StringBuilder target)
	{
		target.append("[").append(text).append("] ");
	}



	/**
	 * Names which restrictions the Scan has, not their values, in the fixed order TIME_RANGE,
	 * START_ROW, STOP_ROW, FILTER, separated by commas; e.g. "START_ROW, FILTER PrefixFilter".
	 */
	private String describeScan(Object scan, StringBuilder target)
	{
		boolean appended = false;
		if (timeRangeGetter == null)
		{
			timeRangeGetter = ReflectionUtil.findMethod(scan.getClass(), "getTimeRange", new Class[0]);
		}
		Object timeRange = timeRangeGetter.invoke(scan);
		if (minStampGetter == null)
		{
			minStampGetter = ReflectionUtil.findField(timeRange.getClass(), "minStamp");
			maxStampGetter = ReflectionUtil.findField(timeRange.getClass(), "maxStamp");
		}
		long minStamp = ((Long) minStampGetter.get(timeRange)).longValue();
		long maxStamp = ((Long) maxStampGetter.get(timeRange)).longValue();

		// A range from 0 up to Long.MAX_VALUE is the unrestricted range and is not reported; any
		// other bound adds TIME_RANGE.
		if (minStamp != 0 || maxStamp != Long.MAX_VALUE)
		{
			appendSeparator(appended, target);
			target.append("TIME_RANGE");
			appended = true;
		}

		if (startRowGetter == null)
		{
			startRowGetter = ReflectionUtil.findMethod(scan.getClass(), "getStartRow", new Class[0]);
		}
		byte[] startRowBuf = (byte[]) (byte[]) startRowGetter.invoke(scan);
		// A null or empty row key means that end of the scan is open.
		if (startRowBuf != null && startRowBuf.length > 0)
		{
			appendSeparator(appended, target);
			target.append("START_ROW");
			appended = true;
		}

		if (stopRowGetter == null)
		{
			stopRowGetter = ReflectionUtil.findMethod(scan.getClass(), "getStopRow", new Class[0]);
		}
		byte[] stopRowBuf = (byte[]) (byte[]) stopRowGetter.invoke(scan);
		if (stopRowBuf != null && stopRowBuf.length > 0)
		{
			appendSeparator(appended, target);
			target.append("STOP_ROW");
			appended = true;
		}

		if (filterGetter == null)
		{
			filterGetter = ReflectionUtil.findMethod(scan.getClass(), "getFilter", new Class[0]);
		}
		Object filter = filterGetter.invoke(scan);
		if (filter != null)
		{
			appendSeparator(appended, target);
			target.append("FILTER ");
			appendFilter(filter, target);
			appended = true;
		}

		// A scan with none of the restrictions is labelled ALL_ROWS.
		if (!appended)
		{
			target.append("ALL_ROWS");
		}

		return target.toString();
	}



	private void appendSeparator(boolean appended, StringBuilder target)
	{
		// A comma is written only when an earlier restriction was already written.
		if (appended)
		{
			target.append(", ");
		}
	}



	/**
	 * Renders a filter tree recursively: lists become parenthesised AND/OR chains, and wrapping
	 * filters become "Name {inner}". Any other filter is shown by its simple class name.
	 */
	private void appendFilter(Object filter, StringBuilder target)
	{
		Class filterClass = filter.getClass();
		String name = filterClass.getName();

		if (name.equals("org.apache.hadoop.hbase.filter.FilterList"))
		{
			if (filtersGetter == null)
			{
				filtersGetter = ReflectionUtil.findMethod(filterClass, "getFilters", new Class[0]);
				operatorGetter = ReflectionUtil.findMethod(filterClass, "getOperator", new Class[0]);
			}
			Object operator = operatorGetter.invoke(filter);
			List subFilters = (List) filtersGetter.invoke(filter);
			// A null list writes nothing; an empty list writes "()".
			if (subFilters != null)
			{
				target.append('(');
				boolean first = true;
				for (Iterator it = subFilters.iterator(); it.hasNext();)
				{
					Object subFilter = it.next();
					if (subFilter != null)
					{
						// Null entries are skipped, and the joiner goes only between written
						// entries.
						if (first)
						{
							first = false;
						}
						else
						{
							// MUST_PASS_ALL joins with AND; any other operator joins with OR. E.g.
							// a non-ALL list of PrefixFilter and SkipFilter around ValueFilter
							// renders as "(PrefixFilter OR SkipFilter {ValueFilter})".
							if (operator.toString().equals("MUST_PASS_ALL"))
							{
								target.append(" AND ");
							}
							else
							{
								target.append(" OR ");
							}
						}

						appendFilter(subFilter, target);
					}
				}

				target.append(')');
			}
		}
		else if (name.equals("org.apache.hadoop.hbase.filter.WhileMatchFilter"))
		{
			if (whileMatchFilterGetter == null)
			{
				// The two wrapping filter types keep separate getters because each is resolved
				// from its own class.
				whileMatchFilterGetter = ReflectionUtil.findMethod(filterClass, "getFilter", new Class[0]);
			}
			Object subFilter = whileMatchFilterGetter.invoke(filter);

			appendWrappedFilter(filterClass, subFilter, target);
		}
		else if (name.equals("org.apache.hadoop.hbase.filter.SkipFilter"))
		{
			if (skipFilterGetter == null)
			{
				skipFilterGetter = ReflectionUtil.findMethod(filterClass, "getFilter", new Class[0]);
			}
			Object subFilter = skipFilterGetter.invoke(filter);
			appendWrappedFilter(filterClass, subFilter, target);
		}
		else
		{
			target.append(filterClass.getSimpleName());
		}
	}



	private void appendWrappedFilter(Class filterClass, Object subFilter, StringBuilder target)
	{
		// A wrapper with no inner filter writes nothing at all.
		if (subFilter != null)
		{
			target.append(filterClass.getSimpleName()).append(" {");
			appendFilter(subFilter, target);
			target.append('}');
		}
	}



	private String formatWithTable(Object htable, String method)
	{
		return "[" + tableNameOf(htable) + "] " + method;
	}



	private String formatBytesWithTable(byte[] tableNameBuf, String method)
	{
		// A null table name renders as "[<unknown>] ...".
		return "[" + bytesToString(tableNameBuf) + "] " + method;
	}



	private String operationName(int action)
	{
		switch (action)
		{
			case ACTION_EXISTS:
				return "EXISTS";
			case ACTION_GET:
				return "GET";
			case ACTION_DELETE:
				return "DELETE";
			case ACTION_MUTATE:
				return "MUTATE";
			case ACTION_APPEND:
				return "APPEND";
			default:
				return "<unknown>";
		}
	}



	private int operationKind(int action)
	{
		// MUTATE, APPEND and DELETE are modifications; EXISTS, GET and any unknown action count as
		// queries.
		switch (action)
		{
			case ACTION_MUTATE:
			case ACTION_APPEND:
			case ACTION_DELETE:
				return KIND_MODIFY;
			default:
				return KIND_QUERY;
		}
	}



	private String batchName(int action)
	{
		// Single-type batches reuse the single-row names, so their titles match plain GET or
		// DELETE titles.
		switch (action)
		{
			case BATCH_ALL:
				return "BATCH";
			case BATCH_GET:
				return operationName(ACTION_GET);
			case BATCH_DELETE:
				return operationName(ACTION_DELETE);
			default:
				return "<unknown>";
		}
	}



	private int mapReduceKind(int action)
	{
		// Only a get batch is a query; mixed batches, deletes and unknown actions count as
		// modifications.
		switch (action)
		{
			case BATCH_ALL:
			case BATCH_DELETE:
				return KIND_MODIFY;
			case BATCH_GET:
				return KIND_QUERY;
			default:
				return KIND_MODIFY;
		}
	}



	private String aggregationName(int action)
	{
		switch (action)
		{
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



	private StringBuilder describeBatch(String tableName, List operations)
	{
		StringBuilder buffer = new StringBuilder(tableName);

		int size = operations.size();
		buffer.append(' ').append(size);
		// Plural only above one, so sizes 0 and 1 both read "operation".
		if (size > 1)
		{
			buffer.append(" operations");
		}
		else
		{
			buffer.append(" operation");
		}

		return buffer;
	}



	private String tableNameOf(Object htable)
	{
		Map cache = (Map) tableNameCache.get();
		String result = (String) cache.get(htable);

		// On a cache miss, the name is read through getTableName and decoded once per table object
		// and thread.
		if (result == null)
		{
			if (tableNameGetter == null)
			{
				tableNameGetter = ReflectionUtil.findMethod(htable.getClass(), "getTableName", new Class[0]);
			}
			result = bytesToString((byte[]) (byte[]) tableNameGetter.invoke(htable));
			cache.put(htable, result);
		}

		return result;
	}



	private String bytesToString(byte[] bytes)
	{
		String result;
		// Table names are decoded as UTF-8; a null array becomes "<unknown>".
		if (bytes != null)
		{
			try
			{
				result = new String(bytes, "UTF-8");
			}
			catch (UnsupportedEncodingException ex)
			{
				// Should not happen, UTF-8 is supported.
				result = "<error>";
			}
		}
		else
		{
			result = "<unknown>";
		}

		return result;
	}
}
