/*
 * Turns intercepted MongoDB driver calls into timed operation payloads. getInterceptionMethods
 * lists the driver methods, the arguments to capture and a handler name for each, and each trace
 * method starts an operation that its matching end method finishes. A trace method takes the
 * calling thread's MongoContext (null while recording is off) and enters it. It then builds a
 * label such as "[orders] find {status: ?}" from the collection and the query, lets a subclass
 * turn that into a payload, and sets timing and id on it. The end method exits the same context,
 * computes the elapsed time and hands the payload to onOperationFinished and then
 * completeOperation. Driver objects are read by reflection through ReflectionCache slots kept in a
 * per-context ContextState, and each extract method repeats its read on a fallback state when the
 * first read throws IllegalArgumentException.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.probe.AbstractProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.define.ToggleState;
import com.zendeno.agent.probe.mongo.MongoProbeConfig;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.TelemetryType;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.SafeReflector;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.reflect.AccessUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

/**
 * Abstract base: subclasses decide how a payload is built from a label and where it goes once
 * finished. This class decides when an operation starts and ends, how its label is formatted and
 * how driver objects are read.
 */
public abstract class MongoProbe extends AbstractProbe
{
	/**
	 * Event types 0 to 5. Their order matches the six names passed to customTypeNames in
	 * getMetaData, so TYPE_DELETE (4) is shown as "Delete" and TYPE_OTHER (5) as "Other".
	 */
	public static final int TYPE_QUERY = 0;
	public static final int TYPE_RETRIEVE = 1;
	public static final int TYPE_UPDATE = 2;
	public static final int TYPE_INSERT = 3;
	public static final int TYPE_DELETE = 4;
	public static final int TYPE_OTHER = 5;

	/**
	 * Passed as the kind or category of named operations. KIND_FIND and KIND_OTHER are also used
	 * directly as label-prefix indexes when extended events are on.
	 */
	protected static final int KIND_FIND = 0;
	protected static final int KIND_COUNT = 1;
	protected static final int KIND_MAP = 2;
	protected static final int KIND_OTHER = 3;

	/**
	 * Telemetry id under which addTelemetryDefinitions registers the executed-operations rate. It
	 * is public, so code outside this class can refer to the same id.
	 */
	public static final String EXECUTED_OPERATIONS_ID = "eo";
	/**
	 * appendCollectionName searches a collection object's class hierarchy for one of these two
	 * type names, and its async flag decides which one.
	 */
	private static final String MONGO_COLLECTION_CLASS = "com.mongodb.client.MongoCollection";
	private static final String ASYNC_COLLECTION_CLASS = "com.mongodb.async.client.MongoCollection";

	/**
	 * Copied from the configuration's isKeepPrimitiveData in setConfiguration. It is
	 * package-private, so other classes in this package can read it.
	 */
	boolean detailedEvents;

	/**
	 * Holds one MongoContext per thread, so the trace and end calls made on one thread share the
	 * same enter/exit state and the same reflection caches.
	 */
	private ThreadLocal<MongoContext> contextHolder = new ThreadLocal()
	{
		// Binds the new context to the probe instance that owns this thread-local through
		// MongoProbe.this.
		protected MongoContext createContext()
		{
			return new MongoContext(MongoProbe.this);
		}

		// ThreadLocal calls this on a thread's first get(), so a thread that never reaches
		// getContext never creates a context.
		@Override
		protected Object initialValue()
		{
			return createContext();
		}
	};

	/**
	 * Called by finishOperation only when exit returned a payload, after its time has been
	 * computed and after onOperationFinished has run.
	 */
	protected abstract void completeOperation(MongoContext c, OperationPayload p);
	/**
	 * Used for message-level events and for inserts. It receives the label so far, the query
	 * object (null for inserts) and the event type that picks the label prefix.
	 */
	protected abstract OperationPayload buildOperation(MongoContext c, Object o1, StringBuilder b, int t);
	/**
	 * Used for counts. The query object is passed through unformatted, and the builder holds only
	 * the bracketed collection name, plus a prefix when extended events are on.
	 */
	protected abstract OperationPayload buildOperationForObject(Object o, MongoContext c, StringBuilder b);
	/**
	 * Builds a payload from the collection or namespace, the operation name, the raw argument and
	 * the kind. The last string is always the label that buildOperationDescription produced for
	 * the same values.
	 */
	protected abstract OperationPayload buildNamedOperation(MongoContext c, Object o, String s,
	                                                        Object o2, int t, String s2);
	/**
	 * Used for bulk writes. It receives the captured list and a label that already ends with "bulk
	 * write operation".
	 */
	protected abstract OperationPayload buildBulkOperation(List o, MongoContext c, StringBuilder b);

	/**
	 * Returns null while the probe's context is disabled, so a trace method that checks for null
	 * enters nothing and builds no payload.
	 */
	protected MongoContext currentContext()
	{
		return contextImpl.isEnabled() ? getContext() : null;
	}

	/**
	 * Always returns a context and creates it for the thread if needed. End methods use this, so
	 * an operation entered before the context was disabled is still exited.
	 */
	public MongoContext getContext()
	{
		return contextHolder.get();
	}

	@Override
	public ProbeMetaData getMetaData()
	{
		// Declares payload, event and telemetry support with the object view turned off. The
		// custom type names line up by position with TYPE_QUERY through TYPE_OTHER.
		ProbeMetaData metaData = ProbeMetaData.create("MongoDB").payload(true).events(true).telemetry(true)
				.controlObjectView(false);
		metaData.customTypeNames("Query", "Retrieve data", "Update", "Insert", "Delete", "Other");
		// Subclasses can override addTelemetryDefinitions to change the telemetries registered
		// here.
		addTelemetryDefinitions(metaData);
		return metaData;
	}

	/**
	 * Registers two custom telemetries: executed operations per second under id "eo", and average
	 * operation execution time in microseconds under id "at".
	 */
	protected void addTelemetryDefinitions(ProbeMetaData metaData)
	{
		metaData.addCustomTelemetry("Executed Operations", TelemetryType.PER_SECOND, 0, EXECUTED_OPERATIONS_ID,
				true);
		metaData.addCustomTelemetry("Average Operation Execution Time", TelemetryType.MICROSECONDS, 0,
				"at", true);
	}

	/**
	 * Each entry names a driver class, a method and its JVM descriptor, the argument positions to
	 * capture and a handler name. Overloads and driver layouts that do the same work share one
	 * handler name. Where a ClientSession is the first parameter, the captured index moves from 0
	 * to 1, so the same filter, document or list is captured.
	 */
	public InterceptionDefinition[] getInterceptionMethods()
	{
		// interception flags shared by all intercepted methods
		int flags = 24832;
		// A new array is built on every call, and every entry uses the same flags value. Captured
		// indexes follow each descriptor: the executeBulkWriteOperation overload that starts with
		// a boolean and a Boolean captures index 2, its List. The two DBPort entries capture both
		// the message and the collection.
		return new InterceptionDefinition[]
				{
						new InterceptionDefinition("com/mongodb/DBPort", "go",
								"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
								flags)
								.captureArguments(0, 1)
								.handlerName("go"),
						new InterceptionDefinition("com/mongodb/DBPort", "call",
								"(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;",
								flags)
								.captureArguments(0, 1)
								.handlerName("go"),
						new InterceptionDefinition("com.mongodb.DB", "command",
								"(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;",
								flags)
								.captureArguments(0)
								.handlerName("command"),
						new InterceptionDefinition("com.mongodb.connection.DefaultServerConnection", "command",
								"(Ljava/lang/String;Lorg/bson/BsonDocument;ZLorg/bson/FieldNameValidator;Lorg/bson/codecs/Decoder;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("command"),
						new InterceptionDefinition("com.mongodb.connection.DefaultServerConnection", "command",
								"(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("command"),
						new InterceptionDefinition("com.mongodb.internal.connection.DefaultServerConnection", "command",
								"(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/session/SessionContext;ZLcom/mongodb/connection/SplittablePayload;Lorg/bson/FieldNameValidator;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("command"),
						new InterceptionDefinition("com.mongodb.operation.QueryBatchCursor", "getMore",
								"()V",
								flags)
								.handlerName("retrieve"),
						new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "__find",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_0"),
						new InterceptionDefinition("com.mongodb.DBCollectionImpl", "find",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_0"),
						new InterceptionDefinition("com.mongodb.operation.FindOperation", "execute",
								"(Lcom/mongodb/binding/ReadBinding;)Lcom/mongodb/operation/BatchCursor;",
								flags)
								.handlerName("find_0"),
						new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "update",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.DBCollectionImpl", "update",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.DBCollection", "update",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateOne",
								"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateMany",
								"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateOne",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "updateMany",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeUpdate",
								"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "replaceOne",
								"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "replaceOne",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeReplaceOne",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeReplaceOne",
								"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_1"),
						new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "remove",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.DBCollectionImpl", "remove",
								"(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.DBCollection", "remove",
								"(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.DBCollection", "remove",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne",
								"(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany",
								"(Lorg/bson/conversions/Bson;)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne",
								"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany",
								"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteOne",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "deleteMany",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeDelete",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeDelete",
								"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_2"),
						new InterceptionDefinition("com.mongodb.DBCollection", "getCount",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_3"),
						new InterceptionDefinition("com.mongodb.DBCollection", "getCount",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionCountOptions;)J",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_3"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "count",
								"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
								flags)
								.captureArguments(0)
								.handlerName("queryOp_3"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "count",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_3"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeCount",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_3"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl", "executeCount",
								"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J",
								flags)
								.captureArguments(1)
								.handlerName("queryOp_3"),
						new InterceptionDefinition("com.mongodb.DBCollection", "findAndModify",
								"(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;",
								flags)
								.captureArguments(0, 3)
								.handlerName("findAndModify"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndUpdate",
								"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(0)
								.handlerName("findOneAndUpdate"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndReplace",
								"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(0)
								.handlerName("findOneAndReplace"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndDelete",
								"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(0)
								.handlerName("findOneAndDelete"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndUpdate",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndUpdate"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndReplace",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndReplace"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "findOneAndDelete",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndDelete"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeFindOneAndUpdate",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndUpdate"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeFindOneAndReplace",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndReplace"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeFindOneAndDelete",
								"(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndDelete"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeFindOneAndUpdate",
								"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndUpdate"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeFindOneAndReplace",
								"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndReplace"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeFindOneAndDelete",
								"(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;",
								flags)
								.captureArguments(1)
								.handlerName("findOneAndDelete"),
						new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce",
								"(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;",
								flags)
								.captureArguments(0)
								.handlerName("mapReduce"),
						new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce",
								"(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;",
								flags)
								.captureArguments(0)
								.handlerName("mapReduce"),
						new InterceptionDefinition("com.mongodb.MapReduceIterableImpl", "iterator",
								"()Lcom/mongodb/client/MongoCursor;",
								flags)
								.handlerName("mapReduceIterator"),
						new InterceptionDefinition("com.mongodb.MapReduceIterableImpl", "forEach",
								"(Lcom/mongodb/Block;)V",
								flags)
								.handlerName("mapReduceIterator"),
						new InterceptionDefinition("com.mongodb.DistinctIterableImpl", "iterator",
								"()Lcom/mongodb/client/MongoCursor;",
								flags)
								.handlerName("distinctIterator"),
						new InterceptionDefinition("com.mongodb.DistinctIterableImpl", "forEach",
								"(Lcom/mongodb/Block;)V",
								flags)
								.handlerName("distinctIterator"),
						new InterceptionDefinition("com.mongodb.MongoIterableImpl", "iterator",
								"()Lcom/mongodb/client/MongoCursor;",
								flags)
								.handlerName("mongoIterableImpl"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoIterableImpl", "iterator",
								"()Lcom/mongodb/client/MongoCursor;",
								flags)
								.handlerName("mongoIterableImpl"),
						new InterceptionDefinition("com.mongodb.DBCollection", "group",
								"(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;",
								flags)
								.captureArguments(0)
								.handlerName("group"),
						new InterceptionDefinition("com.mongodb.DBCollection", "group",
								"(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;",
								flags)
								.captureArguments(0)
								.handlerName("group"),
						new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "insert",
								"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.DBCollectionImpl", "insert",
								"(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.DBCollection", "insert",
								"(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertMany",
								"(Ljava/util/List;)V",
								flags)
								.captureArguments(0)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertOne",
								"(Ljava/lang/Object;)V",
								flags)
								.captureArguments(0)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertMany",
								"(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
								flags)
								.captureArguments(0)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertOne",
								"(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
								flags)
								.captureArguments(0)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertMany",
								"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
								flags)
								.captureArguments(1)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "insertOne",
								"(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
								flags)
								.captureArguments(1)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeInsertMany",
								"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
								flags)
								.captureArguments(1)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeInsertOne",
								"(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
								flags)
								.captureArguments(1)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeInsertMany",
								"(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)V",
								flags)
								.captureArguments(1)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeInsertOne",
								"(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V",
								flags)
								.captureArguments(1)
								.handlerName("insert"),
						new InterceptionDefinition("com.mongodb.DBCollection", "aggregate",
								"(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;",
								flags)
								.captureArguments(0)
								.handlerName("aggregate"),
						new InterceptionDefinition("com.mongodb.DBCollectionImpl", "aggregate",
								"(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
								flags)
								.captureArguments(0)
								.handlerName("aggregate"),
						new InterceptionDefinition("com.mongodb.DBCollection", "aggregate",
								"(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;",
								flags)
								.captureArguments(0)
								.handlerName("aggregate"),
						new InterceptionDefinition("com.mongodb.DBCollectionImpl", "executeBulkWriteOperation",
								"(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;",
								flags)
								.captureArguments(1)
								.handlerName("bulk"),
						new InterceptionDefinition("com.mongodb.DBCollection", "executeBulkWriteOperation",
								"(ZLjava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;",
								flags)
								.captureArguments(1)
								.handlerName("bulk"),
						new InterceptionDefinition("com.mongodb.DBCollection", "executeBulkWriteOperation",
								"(ZLjava/lang/Boolean;Ljava/util/List;Lcom/mongodb/WriteConcern;)Lcom/mongodb/BulkWriteResult;",
								flags)
								.captureArguments(2)
								.handlerName("bulk"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "bulkWrite",
								"(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
								flags)
								.captureArguments(0)
								.handlerName("bulk"),
						new InterceptionDefinition("com.mongodb.MongoCollectionImpl", "bulkWrite",
								"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
								flags)
								.captureArguments(1)
								.handlerName("bulk"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeBulkWrite",
								"(Lcom/mongodb/session/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
								flags)
								.captureArguments(1)
								.handlerName("bulk"),
						new InterceptionDefinition("com.mongodb.client.internal.MongoCollectionImpl",
								"executeBulkWrite",
								"(Lcom/mongodb/client/ClientSession;Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;",
								flags)
								.captureArguments(1)
								.handlerName("bulk")
				};
	}

	/**
	 * Handles a raw driver message. The opcode and the query are read from the message through
	 * getOpCode() and getQuery(), and the opcode's integer value picks the event type; for
	 * example, a value of 2004 gives TYPE_QUERY. The collection argument is only null-checked,
	 * while the collection name in the label comes from p4.
	 */
	public void traceQueryMessage(Class<?> c, Object collection, Object message, Object p4)
	{
		MongoContext context = currentContext();
		// Every check runs before any reflection, so a call on a disabled context, on a null
		// collection or on a context that refuses enter does no member lookups.
		if (context == null || collection == null || !context.enter())
			return;

		// A null opcode, or one whose getValue() gives null, falls through to TYPE_OTHER in
		// mapOpCodeToType.
		Object opCode = extractOpCode(context, false, message);
		Object query = extractQueryObject(context, false, message);
		int type = mapOpCodeToType(context, opCode);

		// With extended events, the label starts with the metadata prefix for the derived type.
		// Otherwise it starts with the bracketed collection name.
		StringBuilder builder = isExtendedEvents() ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(type)) :
				new StringBuilder();
		// appendCollectionName reads p4 as a String, as a MongoCollection through getNamespace(),
		// or through getName(), in that order.
		appendCollectionName(context, false, p4, builder);
		OperationPayload payload = buildOperation(context, query, builder, type);
		// Sets timing and id on the payload. finishOperation later calls calculateTime on the same
		// payload when the end call arrives.
		ProbeHandler.fillTimingAndId(contextImpl, payload);
	}

	/**
	 * Exits whatever traceQueryMessage entered on this thread. If nothing was entered, exit yields
	 * no payload and nothing is recorded.
	 */
	public void endQueryMessage(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * Records a command under the collection name "$cmd". Because buildOperationDescription drops
	 * the operation word for "$cmd", small integers in a Map argument stay visible; for example, a
	 * Map {ping=1} holding Integer 1 gives "[$cmd] {ping: 1}".
	 */
	public void traceCommand(Class<?> c, Object p1, Object p2)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordOperation(context, "$cmd", null, p2, KIND_FIND);
	}

	public void endCommand(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * Returns false here, so labels start with the collection name. An override that returns true
	 * makes every builder in this class start with the metadata label prefix for the event's type
	 * or kind.
	 */
	protected boolean isExtendedEvents()
	{
		return false;
	}

	/**
	 * Counts use the KIND_OTHER prefix when extended events are on. The query is handed unchanged
	 * to buildOperationForObject instead of being formatted into the label here.
	 */
	public void traceCount(Class<?> c, Object collection, Object query)
	{
		MongoContext context = currentContext();
		if (context == null ||
				collection == null || !context.enter())
			return;

		StringBuilder builder = isExtendedEvents() ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(KIND_OTHER)) :
				new StringBuilder();
		appendCollectionName(context, false, collection, builder);
		OperationPayload payload = buildOperationForObject(query, context, builder);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
	}

	public void endCount(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * Reads the collection name through getNamespace() and then getCollectionName() on the
	 * captured object, and the query through getFilter(). It records them with the name and
	 * category derived from index. If no collection name is found, recordOperation returns before
	 * entering, so the matching end call records nothing.
	 */
	public void traceIndexedQuery(int index, Class<?> c, Object p2)
	{
		MongoContext context = currentContext();
		if (context != null)
		{
			String collectionName = extractGetNamespace(context, false, p2);
			Object query = extractGetFilter(context, false, p2);
			recordOperation(context, collectionName, operationName(index), query, operationCategory(index));
		}
	}

	public void endIndexedQuery(int index, Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * This method and traceIndexedQuery both turn the index into a name through operationName and
	 * a category through operationCategory, so overriding those two changes every indexed event.
	 */
	public void traceIndexedOperation(int index, Class<?> c, Object collection, Object query)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordOperation(context, collection, operationName(index), query, operationCategory(index));
	}

	public void endIndexedOperation(int index, Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * The boolean argument selects the category: true records TYPE_DELETE and false records
	 * TYPE_UPDATE, both under the name findAndModify.
	 */
	public void traceFindAndModify(Class<?> c, Object collection, Object query, boolean p3)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordOperation(context, collection, "findAndModify", query, p3 ? TYPE_DELETE : TYPE_UPDATE);
	}

	public void endFindAndModify(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * findOneAndUpdate and findOneAndReplace pass KIND_MAP as their kind, and findOneAndDelete
	 * passes TYPE_DELETE. Within this class the kind only picks the label prefix and is handed on
	 * to buildNamedOperation.
	 */
	public void traceFindOneAndUpdate(Class<?> c, Object collection, Object query)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordOperation(context, collection, "findOneAndUpdate", query, KIND_MAP);
	}

	public void endFindOneAndUpdate(Class<?> c)
	{
		finishOperation(getContext());
	}

	public void traceFindOneAndReplace(Class<?> c, Object collection, Object query)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordOperation(context, collection, "findOneAndReplace", query, KIND_MAP);
	}

	public void endFindOneAndReplace(Class<?> c)
	{
		finishOperation(getContext());
	}

	public void traceFindOneAndDelete(Class<?> c, Object collection, Object query)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordOperation(context, collection, "findOneAndDelete", query, TYPE_DELETE);
	}

	public void endFindOneAndDelete(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * A Map argument supplies its "query" entry. Any other argument is asked for getQuery()
	 * through a cache slot separate from the one used for messages. A null query is shown as {} in
	 * the label.
	 */
	public void traceMapReduce(Class<?> c, Object collection, Object p2)
	{
		MongoContext context = currentContext();
		if (context != null)
		{
			Object query;
			if (p2 instanceof Map)
				query = ((Map) p2).get("query");
			else
				query = extractQueryObjectAlt(context, false, p2);
			recordOperation(context, collection, "mapReduce", query, KIND_FIND);
		}
	}

	public void endMapReduce(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * Passes the captured object to recordMapReduce, which reads the collection and the filter
	 * from the object itself rather than from a collection argument.
	 */
	public void traceMapReduceCall(Class<?> c, Object collection)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordMapReduce(context, collection);
	}

	public void endMapReduceCall(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * Reads the collection name through the object's namespace field and then getCollectionName(),
	 * and the filter through its filter field. The operation word is "mapReduce", so a Map filter
	 * is masked; for example, {region=5} on collection sales gives "[sales] mapReduce {region:
	 * ?}".
	 */
	private void recordMapReduce(MongoContext context, Object o)
	{
		if (o != null && context.enter())
		{
			String ns = extractNamespace(context, false, o);
			// If no namespace can be read, no payload is built for this call.
			if (ns != null)
			{
				Object query = extractFilter(context, false, o);
				String name = "mapReduce";
				int category = KIND_FIND;
				OperationPayload p = buildNamedOperation(context, ns, name, query, category,
						buildOperationDescription(context, false, ns, name, query, category, false));
				ProbeHandler.fillTimingAndId(contextImpl, p);
			}
		}
	}

	/**
	 * Passes the captured object to recordDistinct.
	 */
	public void traceDistinct(Class<?> c, Object o)
	{
		MongoContext context = currentContext();
		if (context != null)
			recordDistinct(context, o);
	}

	public void endDistinct(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * Takes the collection from the object's namespace field or, when its class has none, from
	 * operations.operations.namespace. The fieldName field is appended: fieldName "city" gives the
	 * name "distinct city", and with a null filter a label such as "[users] distinct city {}".
	 */
	private void recordDistinct(MongoContext context, Object o)
	{
		if (o != null && context.enter())
		{
			String ns = extractNamespaceOrOperations(context, false, o);
			if (ns != null)
			{
				Object query = extractQuery(context, false, o);
				int category = KIND_FIND;
				String name = extractFieldName(context, false, o);
				// A missing fieldName leaves the plain name "distinct", so the label still says
				// what kind of operation ran.
				if (name != null)
					name = "distinct " + name;
				else
					name = "distinct";
				OperationPayload p = buildNamedOperation(context, ns, name, query, category,
						buildOperationDescription(context, false, ns, name, query, category, false));
				ProbeHandler.fillTimingAndId(contextImpl, p);
			}
		}
	}

	/**
	 * Shared by the iterator handlers, which pass the iterable itself. The suffix of its runtime
	 * class name decides between map-reduce and distinct. For any other class nothing is entered
	 * and operationUnhandled is set, so endIterator skips the exit.
	 */
	public void traceIterator(Class<?> c, Object o)
	{
		MongoContext context = currentContext();
		if (context != null && o != null)
		{
			String className = o.getClass().getName();
			if (className.endsWith("MapReduceIterableImpl"))
				recordMapReduce(context, o);
			else if (className.endsWith("DistinctIterableImpl"))
				recordDistinct(context, o);
			else
				context.operationUnhandled = true;
		}
	}

	/**
	 * A true operationUnhandled flag means traceIterator entered nothing, so finishOperation is
	 * skipped. The flag is cleared first, so the next iterator call on this thread starts from
	 * false.
	 */
	public void endIterator(Class<?> c)
	{
		MongoContext context = getContext();
		boolean handled = context.operationUnhandled;
		context.operationUnhandled = false;
		if (!handled)
			finishOperation(context);
	}

	/**
	 * A Map argument supplies its "key" entry, and any other argument is read through its keys
	 * field. The keys, not a query, are what the label shows after "group".
	 */
	public void traceGroup(Class<?> c, Object collection, Object p2)
	{
		MongoContext context = currentContext();
		if (context != null)
		{
			Object keys;
			if (p2 instanceof Map)
				keys = ((Map) p2).get("key");
			else
				keys = extractKeys(context, false, p2);
			recordOperation(context, collection, "group", keys, KIND_FIND);
		}
	}

	public void endGroup(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * The pipeline is the captured List, which buildOperationDescription prints as a bracketed
	 * list of masked maps; for example, [{$match={status=A}}] on orders gives "[orders] aggregate
	 * [{$match: {status: ?}}]".
	 */
	public void traceAggregate(Class<?> c, Object collection, Object pipeline)
	{
		MongoContext context = getContext();
		if (context != null)
			recordOperation(context, collection, "aggregate", pipeline, KIND_FIND);
	}

	public void endAggregate(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * The label is the collection name followed by "bulk write operation", for example "[orders]
	 * bulk write operation". The list itself is left to buildBulkOperation.
	 */
	public void traceBulkWrite(Class<?> c, Object collection, List p2)
	{
		MongoContext context = currentContext();
		if (context == null || collection == null || !context.enter())
			return;

		StringBuilder builder = isExtendedEvents() ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(KIND_OTHER))
				: new StringBuilder();
		appendCollectionName(context, false, collection, builder);
		builder.append("bulk write operation");
		OperationPayload payload = buildBulkOperation(p2, context, builder);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
	}

	public void endBulkWrite(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * Reads the collection name through the collection's namespace field and getCollectionName().
	 * The payload is built with a null query and TYPE_RETRIEVE, so the builder holds only the
	 * bracketed name, plus a prefix when extended events are on.
	 */
	public void traceInsert(Class<?> c, Object collection)
	{
		MongoContext context = currentContext();
		if (context == null || collection == null || !context.enter())
			return;

		String ns = extractNamespaceField(context, false, collection);

		StringBuilder builder = isExtendedEvents() ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(TYPE_RETRIEVE))
				: new StringBuilder();
		appendCollectionName(context, false, ns, builder);
		OperationPayload payload = buildOperation(context, null, builder, TYPE_RETRIEVE);
		ProbeHandler.fillTimingAndId(contextImpl, payload);
	}

	public void endInsert(Class<?> c)
	{
		finishOperation(getContext());
	}

	/**
	 * The context's exit returns the payload from the matching enter, or null when nothing was
	 * entered (recording off, null collection, or a nested call). Timing is computed before the
	 * listeners run so they see the final duration.
	 */
	private void finishOperation(MongoContext context)
	{
		OperationPayload p = (OperationPayload) context.exit(this);
		if (p != null)
		{
			p.calculateTime(contextImpl);
			// The hook runs before completeOperation, so an override sees the timed payload before
			// it is handed on.
			onOperationFinished(context, p);
			completeOperation(context, p);
		}

	}

	/**
	 * Empty hook. Subclasses can override it to act on each finished payload once its time is set.
	 */
	protected void onOperationFinished(MongoContext context, OperationPayload p)
	{
	}

	/**
	 * Index 0 gives "find" and index 3 gives "count". Any other index returns null, which leaves
	 * the operation word out of the label and lets Integer -1, 0 and 1 in a Map argument show
	 * unmasked.
	 */
	protected String operationName(int index)
	{
		switch (index)
		{
			case 0:
				return "find";
			case 3:
				return "count";
		}
		return null;
	}

	/**
	 * Index 1 gives TYPE_UPDATE and index 2 gives TYPE_DELETE, and every other index falls back to
	 * KIND_FIND. Together with operationName, index 1 on collection orders with query {qty=1,
	 * note=x} gives "[orders] {qty: 1, note: ?}".
	 */
	protected int operationCategory(int index)
	{
		switch (index)
		{
			case 1:
				return TYPE_UPDATE;
			case 2:
				return TYPE_DELETE;
		}
		return KIND_FIND;
	}

	/**
	 * Common path for named operations. A null collection or a refused enter returns at once.
	 * Otherwise the label is built and passed, together with the raw argument, to
	 * buildNamedOperation, and the payload gets timing and id.
	 */
	private void recordOperation(MongoContext context, Object collection, String operation, Object arg, int kind)
	{
		if (collection == null || !context.enter())
			return;

		OperationPayload p = buildNamedOperation(context, collection, operation, arg, kind,
				buildOperationDescription(context, false, collection, operation, arg, kind, false));
		ProbeHandler.fillTimingAndId(contextImpl, p);
	}

	/**
	 * Builds "[collection] operation argument". The operation word is dropped for "$cmd" and for
	 * names starting with "system.". A non-null operation masks every non-Map value inside a Map
	 * as "?", while a null operation keeps Integer -1, 0 and 1.
	 */
	protected String buildOperationDescription(MongoContext context, boolean async, Object collectionOrNamespace,
	                                           String operation, Object arg, int kind, boolean mapReduce)
	{
		StringBuilder builder = isExtendedEvents() ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(kind))
				: new StringBuilder();
		// appendCollectionName substitutes "<unknown>" for a missing name, so the string checks
		// below always get a non-null value.
		String collectionName = appendCollectionName(context, async, collectionOrNamespace, builder);
		// Clearing the operation here also changes masking in appendMap. For example, collection
		// system.indexes with {v=1} gives "[system.indexes] {v: 1}" rather than "{v: ?}".
		if (collectionName.equals("$cmd") || collectionName.startsWith("system."))
			operation = null;
		if (operation != null)
			builder.append(operation).append(" ");
		// A List argument, such as an aggregate pipeline, is printed inside brackets, with each
		// element formatted like a single argument and separated by ", ". An empty list gives
		// "[]".
		if (arg instanceof List)
		{
			builder.append('[');
			boolean first = true;
			for (Object item : (List) arg)
			{
				if (!first)
					builder.append(", ");
				else
					first = false;
				appendValue(operation, item, mapReduce, builder);
			}
			builder.append(']');
		}
		else
		{
			// Every argument that is not a List, null included, goes straight to appendValue.
			appendValue(operation, arg, mapReduce, builder);
		}
		return builder.toString();
	}

	/**
	 * A Map goes to appendMap unless mapReduce is set, in which case it is printed with its own
	 * toString like any other value. null prints as "{}". Every call to buildOperationDescription
	 * in this class passes false.
	 */
	private void appendValue(String operation, Object value, boolean mapReduce, StringBuilder builder)
	{
		if (!mapReduce && value instanceof Map)
			appendMap((Map<?, ?>) value, operation, builder);
		else
		{
			if (value == null)
				builder.append("{}");
			else
				builder.append(value);
		}
	}

	/**
	 * Prints entries in the map's iteration order as {key: value, ...} and recurses into nested
	 * Maps. For example, {a=1, b={c=0}} gives "{a: 1, b: {c: 0}}" with a null operation and "{a:
	 * ?, b: {c: ?}}" with "find". Lists inside a map are not expanded and show as "?".
	 */
	@SuppressWarnings("unchecked")
	private void appendMap(Map<?, ?> map, String operation, StringBuilder builder)
	{
		builder.append("{");
		boolean first = true;
		for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) map).entrySet())
		{
			if (!first)
				builder.append(", ");
			else
				first = false;
			builder.append(entry.getKey());
			builder.append(": ");
			Object value = entry.getValue();
			if (value instanceof Map)
				appendMap((Map) value, operation, builder);
			else if (operation != null || !isSmallInteger(value))
				builder.append("?");
			else
				builder.append(value);
		}
		builder.append("}");
	}

	/**
	 * Only a boxed Integer qualifies. A Long or Double with value 1 returns false and is masked.
	 */
	private boolean isSmallInteger(Object value)
	{
		if (value instanceof Integer)
		{
			Integer i = (Integer) value;
			return i == 0 || i == 1 || i == -1;
		}
		return false;
	}

	/**
	 * Appends "[name] " and returns the name. A String is used as is; an object whose hierarchy
	 * contains the sync or async MongoCollection type is read through
	 * getNamespace().getCollectionName(); anything else through getName(). A null result becomes
	 * "<unknown>". Any argument that is not a String must be non-null, because it reaches
	 * getClass().
	 */
	protected String appendCollectionName(MongoContext context, boolean async, Object o, StringBuilder builder)
	{
		builder.append("[");
		String collectionName;
		if (o instanceof String)
		{
			collectionName = (String) o;
		}
		else if (AccessUtil.findTypeInHierarchy(o.getClass(), async ? ASYNC_COLLECTION_CLASS : MONGO_COLLECTION_CLASS) != null)
		{
				collectionName = extractDbNamespace(context, async, o);
		}
		else
		{
			collectionName = extractName(context, async, o);
		}
		if (collectionName != null)
			builder.append(collectionName);
		else
		{
			builder.append("<unknown>");
			collectionName = "<unknown>";
		}
		builder.append("] ");
		return collectionName;
	}

	/**
	 * Reads the opcode's integer through getValue() by reflection. A null opcode or value gives
	 * TYPE_OTHER. 2001 gives TYPE_UPDATE, 2002 TYPE_INSERT, 2004 TYPE_QUERY, 2005 TYPE_RETRIEVE
	 * and 2006 TYPE_DELETE; any other value gives TYPE_OTHER.
	 */
	private int mapOpCodeToType(MongoContext context, Object o)
	{
		if (o == null)
			return TYPE_OTHER;

		Integer data = extractValue(context, false, o);
		if (data == null)
			return TYPE_OTHER;
		// Switching on the Integer unboxes it, so the null check above is what keeps this line
		// from throwing.
		switch (data)
		{
			case 2001:
				return TYPE_UPDATE;
			case 2002:
				return TYPE_INSERT;
			case 2004:
				return TYPE_QUERY;
			case 2005:
				return TYPE_RETRIEVE;
			case 2006:
				return TYPE_DELETE;
			default:
				return TYPE_OTHER;
		}
	}

	/**
	 * The configuration passed in must be a MongoProbeConfig, or the cast throws ClassCastException.
	 */
	@Override
	public void setConfiguration(ProbeConfiguration probe2, ToggleState state, boolean b)
	{
		// The superclass is configured first, and then the primitive-data setting is copied into
		// detailedEvents.
		super.setConfiguration(probe2, state, b);
		MongoProbeConfig mongoDbProbe = (MongoProbeConfig) probe2;
		detailedEvents = mongoDbProbe.isKeepPrimitiveData();
	}

	// each extractor retries with the fallback cache if the first lookup rejects the object
	public Object extractFilter(MongoContext context, boolean async, Object collection)
	{
		// The fallback flag goes both to reflectionFor and to the read itself. An exception thrown
		// by the second attempt, or any exception other than IllegalArgumentException from the
		// first, reaches the caller.
		try
		{
			return context.reflectionFor(async, collection, false).readFilter(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readFilter(true, collection);
		}
	}

	/**
	 * Reads the namespace field and then getCollectionName(); recordMapReduce uses it on
	 * map-reduce iterables.
	 */
	public String extractNamespace(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readNamespace(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readNamespace(true, collection);
		}
	}

	/**
	 * Reads a field named filter through a slot separate from extractFilter's; recordDistinct uses
	 * it.
	 */
	public Object extractQuery(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readSecondaryFilter(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readSecondaryFilter(true, collection);
		}
	}

	/**
	 * recordDistinct uses this. readNamespaceOrOperations explains its two lookup paths.
	 */
	public String extractNamespaceOrOperations(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readNamespaceOrOperations(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readNamespaceOrOperations(true, collection);
		}
	}

	/**
	 * Reads the fieldName field and casts the value to String.
	 */
	public String extractFieldName(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readFieldName(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readFieldName(true, collection);
		}
	}

	/**
	 * Calls getNamespace() and then getCollectionName(); traceIndexedQuery uses it.
	 */
	public String extractGetNamespace(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readGetNamespace(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readGetNamespace(true, collection);
		}
	}

	/**
	 * Makes the same two calls as extractGetNamespace through its own slot; appendCollectionName
	 * uses it for MongoCollection objects.
	 */
	public String extractDbNamespace(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readDbNamespace(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readDbNamespace(true, collection);
		}
	}

	/**
	 * Calls getCollectionName() directly on the object, with no namespace step.
	 */
	public String extractCollectionName(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readCollectionName(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readCollectionName(true, collection);
		}
	}

	/**
	 * Calls getFilter(); traceIndexedQuery uses it for the query.
	 */
	public Object extractGetFilter(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readGetFilter(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readGetFilter(true, collection);
		}
	}

	/**
	 * Calls getOpCode() on a message. mapOpCodeToType then reads the opcode's integer through
	 * extractValue.
	 */
	public Object extractOpCode(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readOpCode(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readOpCode(true, collection);
		}
	}

	/**
	 * Calls getQuery() on a message for traceQueryMessage.
	 */
	public Object extractQueryObject(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readQuery(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readQuery(true, collection);
		}
	}

	/**
	 * Calls getQuery() through a second slot for map-reduce commands that are not Maps.
	 */
	public Object extractQueryObjectAlt(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readQueryAlt(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readQueryAlt(true, collection);
		}
	}

	/**
	 * Reads the keys field for group commands that are not Maps.
	 */
	public Object extractKeys(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readKeys(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readKeys(true, collection);
		}
	}

	/**
	 * Calls getName() and casts the result to String; appendCollectionName uses it as its last
	 * resort.
	 */
	public String extractName(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readName(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readName(true, collection);
		}
	}

	/**
	 * Casts the result of getValue() to Integer. A non-Integer result throws ClassCastException,
	 * which the catch below does not handle.
	 */
	public Integer extractValue(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readValue(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readValue(true, collection);
		}
	}

	/**
	 * Reads the namespace field and then getCollectionName() for traceInsert.
	 */
	public String extractNamespaceField(MongoContext context, boolean async, Object collection)
	{
		try
		{
			return context.reflectionFor(async, collection, false).readNamespaceField(false, collection);
		}
		catch (IllegalArgumentException e)
		{
			return context.reflectionFor(async, collection, true).readNamespaceField(true, collection);
		}
	}
	/**
	 * Keeps one slot per member it reads. Each read method resolves its slot against the object's
	 * class, stores the result back and reads through the SafeReflector helpers, passing the
	 * fallback flag on. Reads of the same member name, such as "namespace" or getQuery(), use
	 * separate slots, so each call site keeps its own resolved member.
	 */
	protected static class ReflectionCache extends SafeReflector
	{
		// members start out unresolved; after lookup a null value means the member does not exist
		Method opCodeMethod = NO_METHOD;
		Method valueMethod = NO_METHOD;
		Method nameMethod = NO_METHOD;
		Method queryMethod = NO_METHOD;
		Method secondaryQueryMethod = NO_METHOD;
		Method filterMethod = NO_METHOD;
		Method namespaceMethod = NO_METHOD;
		Method collectionNameMethod = NO_METHOD;
		Method fallbackNamespaceMethod = NO_METHOD;

		Field keysField = NO_FIELD;
		Field filterField = NO_FIELD;
		Field namespaceField = NO_FIELD;
		Field secondaryNamespaceField = NO_FIELD;
		Field secondaryFilterField = NO_FIELD;
		Field primaryNamespaceField = NO_FIELD;
		Field fieldNameField = NO_FIELD;
		Field operationsField = NO_FIELD;
		Field operationsFieldAlt = NO_FIELD;
		Field namespaceFieldAlt = NO_FIELD;

		public Object readFilter(boolean fallback, Object o)
		{
			filterField = resolveField(filterField, o.getClass(), "filter");
			return getFieldValue(fallback, filterField, o);
		}

		/**
		 * Reads the namespace field and then calls getCollectionName() on its value. A null at
		 * either step gives null.
		 */
		public String readNamespace(boolean fallback, Object o)
		{
			namespaceField = resolveField(namespaceField, o.getClass(), "namespace");
			Object namespace = getFieldValue(fallback, namespaceField, o);
			if (namespace != null)
				return readCollectionName(fallback, namespace);
			return null;
		}

		/**
		 * Resolves the same member name as readFilter but keeps its own slot, so recordDistinct
		 * and recordMapReduce can each resolve "filter" on their own object class.
		 */
		public Object readSecondaryFilter(boolean fallback, Object o)
		{
			secondaryFilterField = resolveField(secondaryFilterField, o.getClass(), "filter");
			return getFieldValue(fallback, secondaryFilterField, o);
		}

		/**
		 * Third step of the operations path: reads the namespace field of the inner operations
		 * object through its own slot, then gets its collection name.
		 */
		protected String readCollectionNamespace(boolean fallback, Object o)
		{
			namespaceFieldAlt = resolveField(namespaceFieldAlt, o.getClass(), "namespace");
			Object namespace = getFieldValue(fallback, namespaceFieldAlt, o);
			if (namespace != null)
				return readCollectionName(fallback, namespace);
			return null;

		}

		/**
		 * Second step of the operations path: reads the operations field of the outer operations
		 * value and passes the result on to readCollectionNamespace.
		 */
		private String readOperationsCollection(boolean fallback, Object o)
		{
			operationsFieldAlt = resolveField(operationsFieldAlt, o.getClass(), "operations");
			Object operationsCollection = getFieldValue(fallback, operationsFieldAlt, o);
			if (operationsCollection != null)
				return readCollectionNamespace(fallback, operationsCollection);
			return null;
		}

		/**
		 * First step of the path used when the object has no namespace field: reads its operations
		 * field.
		 */
		private String readOperations(boolean fallback, Object o)
		{
			operationsField = resolveField(operationsField, o.getClass(), "operations");
			Object operations = getFieldValue(fallback, operationsField, o);
			if (operations != null)
				return readOperationsCollection(fallback, operations);
			return null;
		}

		/**
		 * A null slot means an earlier lookup found no namespace field on this state's class, so
		 * later calls go straight to the operations path without another lookup. An unresolved
		 * slot is looked up first. If the namespace field exists but holds null, the result is
		 * null and the operations path is not tried.
		 */
		public String readNamespaceOrOperations(boolean fallback, Object o)
		{
			if (primaryNamespaceField == null)
				return readOperations(fallback, o);
			primaryNamespaceField = resolveField(primaryNamespaceField, o.getClass(), "namespace");
			if (primaryNamespaceField == null)
				return readOperations(fallback, o);
			Object namespaceOrCollection = getFieldValue(fallback, primaryNamespaceField, o);
			if (namespaceOrCollection != null)
				return readCollectionName(fallback, namespaceOrCollection);
			return null;
		}

		/**
		 * Casts the field value to String, so a non-String value throws ClassCastException.
		 */
		public String readFieldName(boolean fallback, Object o)
		{
			fieldNameField = resolveField(fieldNameField, o.getClass(), "fieldName");
			return (String) getFieldValue(fallback, fieldNameField, o);
		}

		/**
		 * Kept in a separate slot from readDbNamespace, so each call site caches its own resolved
		 * getNamespace method.
		 */
		public String readGetNamespace(boolean fallback, Object o)
		{
			namespaceMethod = resolveMethod(namespaceMethod, o.getClass(), "getNamespace");
			Object namespace = invokeMethod(fallback, namespaceMethod, o);
			if (namespace != null)
				return readCollectionName(fallback, namespace);
			return null;
		}

		public String readDbNamespace(boolean fallback, Object o)
		{
			fallbackNamespaceMethod = resolveMethod(fallbackNamespaceMethod, o.getClass(), "getNamespace");
			Object namespace = invokeMethod(fallback, fallbackNamespaceMethod, o);
			if (namespace != null)
				return readCollectionName(fallback, namespace);
			return null;
		}

		/**
		 * Last step of every namespace read in this class. The result's toString() is returned, so
		 * a non-String name object still becomes text.
		 */
		public String readCollectionName(boolean fallback, Object o)
		{
			collectionNameMethod = resolveMethod(collectionNameMethod, o.getClass(), "getCollectionName");
			Object collectionName = invokeMethod(fallback, collectionNameMethod, o);
			if (collectionName != null)
				return collectionName.toString();
			return null;
		}

		public Object readGetFilter(boolean fallback, Object o)
		{
			filterMethod = resolveMethod(filterMethod, o.getClass(), "getFilter");
			return invokeMethod(fallback, filterMethod, o);
		}

		/**
		 * The returned opcode object is later passed to readValue, which reads its integer.
		 */
		public Object readOpCode(boolean fallback, Object o)
		{
			opCodeMethod = resolveMethod(opCodeMethod, o.getClass(), "getOpCode");
			return invokeMethod(fallback, opCodeMethod, o);
		}

		public Object readQuery(boolean fallback, Object o)
		{
			queryMethod = resolveMethod(queryMethod, o.getClass(), "getQuery");
			return invokeMethod(fallback, queryMethod, o);
		}

		/**
		 * A second getQuery() slot, used for map-reduce commands while readQuery serves messages.
		 */
		public Object readQueryAlt(boolean fallback, Object o)
		{
			secondaryQueryMethod = resolveMethod(secondaryQueryMethod, o.getClass(), "getQuery");
			return invokeMethod(fallback, secondaryQueryMethod, o);
		}

		public Object readKeys(boolean fallback, Object o)
		{
			keysField = resolveField(keysField, o.getClass(), "keys");
			return getFieldValue(fallback, keysField, o);
		}

		public String readName(boolean fallback, Object o)
		{
			nameMethod = resolveMethod(nameMethod, o.getClass(), "getName");
			return (String) invokeMethod(fallback, nameMethod, o);
		}

		/**
		 * Casts the invoked result to Integer for the switch in mapOpCodeToType.
		 */
		public Integer readValue(boolean fallback, Object o)
		{
			valueMethod = resolveMethod(valueMethod, o.getClass(), "getValue");
			return (Integer) invokeMethod(fallback, valueMethod, o);
		}

		/**
		 * Behaves like readNamespace but through its own slot, and traceInsert is its only caller
		 * here.
		 */
		public String readNamespaceField(boolean fallback, Object o)
		{
			secondaryNamespaceField = resolveField(this.secondaryNamespaceField, o.getClass(), "namespace");
			Object namespace = getFieldValue(fallback, secondaryNamespaceField, o);
			if (namespace != null)
				return readCollectionName(fallback, namespace);
			return null;
		}
	}


	/**
	 * Bundles a sync cache and an async cache. MongoContext creates one through createHandle and
	 * picks one of the two caches by the async flag.
	 */
	static class ContextState
	{
		final ReflectionCache reflectionCache = new ReflectionCache();
		/**
		 * reflectionFor returns this as a ReflectionCache, so MongoFieldReader has to be a
		 * ReflectionCache subtype.
		 */
		final MongoAsyncProbe.MongoFieldReader operationCache = new MongoAsyncProbe.MongoFieldReader();
	}

	/**
	 * Per-thread state held by contextHolder. The enter/exit bookkeeping comes from
	 * CachedPayloadHandle, and the handles it creates are ContextState objects holding the
	 * reflection caches.
	 */
	protected static class MongoContext extends CachedPayloadHandle<BasePayloadInfo, Object>
	{
		/**
		 * Set by traceIterator when it records nothing, and read and cleared by endIterator.
		 */
		public boolean operationUnhandled;

		WeakReference cachedSessionRef;

		/**
		 * Protected, so a subclass can return its own state. createHandle delegates here.
		 */
		protected ContextState createState()
		{
			return new ContextState();
		}

		/**
		 * resolveForObject, from the superclass, returns the state for the object with the
		 * fallback flag passed through. The async flag then picks operationCache over
		 * reflectionCache.
		 */
		public ReflectionCache reflectionFor(boolean async, Object o, boolean fallback)
		{
			ContextState state = (ContextState) resolveForObject(o, fallback);
			return async ? state.operationCache : state.reflectionCache;
		}

		/**
		 * Like reflectionFor with async set, but typed as MongoFieldReader so callers can reach
		 * its own methods.
		 */
		public MongoAsyncProbe.MongoFieldReader operationCacheFor(Object o, boolean fallback)
		{
			return ((ContextState) resolveForObject(o, fallback)).operationCache;
		}

		/**
		 * Private, so contexts are only created from code inside MongoProbe, here the
		 * thread-local's createContext.
		 */
		private MongoContext(AbstractProbe probe)
		{
			super(probe);
		}

		/**
		 * Each handle the superclass asks for is a fresh ContextState whose slots all start
		 * unresolved.
		 */
		@Override
		protected Object createHandle()
		{
			return createState();
		}
	}

	/**
	 * Payload carrying an event index and a one-shot pending string. reset lets an existing
	 * instance be reinitialized instead of allocating a new one.
	 */
	protected static class OperationPayload extends BasePayloadInfo
	{
		private int eventIndex;
		private String pendingValue;

		public OperationPayload(ProbeContext contextImpl, int eventIndex, String displayString,
		                        String pendingValue, ProbeMetaData metaData)
		{
			// With metadata, the label prefix for eventIndex is put in front of the display
			// string. With null metadata, the string is used as is.
			super(contextImpl, metaData == null ? displayString : metaData.getEventMetaData().getLabelPrefix(eventIndex) +
					displayString);
			this.eventIndex = eventIndex;
			this.pendingValue = pendingValue;
		}

		protected int getEventIndex()
		{
			return eventIndex;
		}

		@Override
		public int getType()
		{
			// Fixed payload type code returned for every operation payload.
			return -35;
		}

		/**
		 * Hands out the pending value once. A second call returns null until reset stores a new
		 * value.
		 */
		public String takePendingValue()
		{
			String value = this.pendingValue;
			this.pendingValue = null;
			return value;
		}

		/**
		 * Sets all three values as the constructor does and returns this, so a reused payload can
		 * be reinitialized and passed on in one expression.
		 */
		public OperationPayload reset(ProbeContext contextImpl, int eventIndex, String displayString,
		                              String pendingValue, ProbeMetaData metaData)
		{
			this.eventIndex = eventIndex;
			this.pendingValue = pendingValue;
			setDescription(contextImpl, metaData == null ? displayString : metaData.getEventMetaData().getLabelPrefix(eventIndex) +
					displayString);
			return this;
		}
	}
}
