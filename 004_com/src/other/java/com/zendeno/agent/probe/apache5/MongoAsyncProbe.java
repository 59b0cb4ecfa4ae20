/*
 * Traces asynchronous MongoDB driver calls. Interception tables send each hooked driver method to
 * an enter handler here. That handler builds an EventPayload describing the operation and returns
 * the callback or result wrapped in a generated proxy that carries the payload. When the driver
 * later delivers a result through a wrapper, handleAsyncEvent reads the payload back and does one
 * of three things: records the event at once, parks it in pendingOperations under the returned
 * object, or finishes a parked one once a null result arrives. Every enter handler has an exit
 * handler that only detaches the probe. Recorded events also feed two counters that
 * fillTelemetryData reads and resets.
 */
package com.zendeno.agent.probe.apache5;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.event.RequestEvent;
import com.zendeno.agent.probe.instrument.FrameListenerFactory;
import com.zendeno.agent.probe.instrument.PayloadAccessor;
import com.zendeno.agent.probe.instrument.ProxyGenerator;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.MethodGroup;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extends MongoProbe and reuses inherited helpers and state, such as describeOperation,
 * appendCollection, finishDbCount, recording, captureEnabled, contextImpl and metaData. The
 * overrides near the end route payload creation and event recording through the async counters and
 * the thread context's lastPayload slot.
 */
public class MongoAsyncProbe extends MongoProbe implements Probe
{
  /**
   * Slash-form internal class names used by the Mongo 3 table. cloneForSessions matches
   * definitions against exactly these two strings, so renaming one changes which entries get
   * session twins.
   */
  private static final String collectionClassName = "com/mongodb/async/client/MongoCollectionImpl";
  private static final String databaseClassName = "com/mongodb/async/client/MongoDatabaseImpl";
  /**
   * Each Mongo 4 operation class is hooked on executeAsync with one of the two binding descriptors
   * below. In every such entry the callback is parameter 1, after the binding.
   */
  private static final String executeAsyncName = "executeAsync";
  private static final String asyncWriteBindingSignature = "(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V";
  private static final String asyncReadBindingSignature = "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V";

  /**
   * Number of events recorded and their summed time since the last telemetry read. recordEvent
   * adds to both, while fillTelemetryData and setRecording(false) reset them.
   */
  private final AtomicLong operationCount = new AtomicLong();
  private final AtomicLong totalAsyncTime = new AtomicLong();

  /**
   * Classes whose onResult(Object, Throwable) is hooked. The first entry of the Mongo 3 table uses
   * the first class and the first entry of the Mongo 4 table uses the second, each capturing both
   * arguments.
   */
  public static final String mongo3CallbackClass = "com/jprofiler/agent/callee/Mongo3Callback";
  public static final String mongo4CallbackClass = "com/jprofiler/agent/callee/Mongo4Callback";

  /**
   * Action codes that wrapWithFactory stores in each wrapper and handleAsyncEvent reads back.
   * FINISH records the event on a successful result. STORE parks the payload under the returned
   * object. RESUME finishes the parked payload once a null result arrives. REPLAY has no case in
   * handleAsyncEvent, so it leaves parked entries alone.
   */
  private static final int ACTION_FINISH = 0;
  private static final int ACTION_STORE = 1;
  private static final int ACTION_RESUME = 2;
  private static final int ACTION_REPLAY = 3;

  /**
   * Keys: results of asynchronous operations (e.g. batch cursors)
   * Values: EventPayload objects of the operations that produced them
   */
  private final Map<Object, EventPayload> pendingOperations = new com.zendeno.agent.util.a.a.b.g().f(8).j().e();

  public MongoAsyncProbe()
  {
    super(true);
  }

  /**
   * Both values are taken with getAndSet, so each recorded event is counted in exactly one read.
   * Slot 0 gets the event count and slot 1 the mean time per event: with 4 events totalling 1000,
   * slot 1 gets 250. With no events, slot 1 gets Long.MIN_VALUE instead of a division by zero.
   */
  public void fillTelemetryData(ProbeContext probeContext, long[] telemetryData)
  {
    long i = operationCount.getAndSet(0);
    long ms = totalAsyncTime.getAndSet(0);
    telemetryData[0] = i;
    if (i > 0)
      telemetryData[1] = ms / i;
    else
      telemetryData[1] = Long.MIN_VALUE;
  }

  /**
   * Clearing both counters when recording stops keeps leftover counts from the old session out of
   * the next fillTelemetryData read.
   */
  @Override
  public void setRecording(boolean recording, boolean captureDetails, boolean captureStackTraces)
  {
    super.setRecording(recording, captureDetails, captureStackTraces);
    if (!recording) {
      operationCount.set(0);
      totalAsyncTime.set(0);
    }
  }

  @Override
  public ProbeMetaData getMetaData()
  {
    // The parent's metadata must be a MetaDataImpl for this cast to succeed. It is flagged
    // deferred and async because events here finish later, on the result callback, rather than on
    // the hooked call.
    MetaDataImpl probeMetaData = ((MetaDataImpl)super.getMetaData());
    probeMetaData.deferredOperations(true);
    probeMetaData.async(true);
    return probeMetaData;
  }

  @Override
  public InterceptionMethod[] getInterceptionMethods()
  {
    // The result holds the parent's definitions first, then the Mongo 3 async set with its session
    // clones, then the Mongo 4 async set.
    return combine(combine(super.getInterceptionMethods(), buildMongo3Methods()), buildMongo4Methods());
  }

  private InterceptionMethod[] buildMongo3Methods()
  {
    // The batch cursor entries at the end use their own flag value. They are not cloned for
    // sessions, because cloneForSessions only copies database and collection entries.
    String abcClass = "com/mongodb/async/AsyncBatchCursor";
    // Index sets passed to setEnterParameterIndices. argAndCallbackN hands the enter handler
    // argument 0 together with the callback at position N. callbackN hands over the callback
    // alone.
    int[] argAndCallback2 = {0, 2};
    int[] argAndCallback3 = {0, 3};
    int[] callback0 = {0};
    int[] callback1 = {1};
    int[] callback2 = {2};
    // Flag value shared by the collection, database and iterable hooks. The onResult entry and the
    // cursor entries pass different values.
    int flags = 24832;
    // Each entry gives the owning class, method name, JVM descriptor, flags, the parameters passed
    // on entry, the handler name and the callback position. Overloads that differ only by an
    // options argument share one handler name and differ in callback position. For example,
    // createCollection with options has its callback at 2, and without options at 1.
    InterceptionDefinition[] mongoMethods = {
        new InterceptionDefinition(mongo3CallbackClass, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 6144)
            .handlerName("onResult").setEnterParameterIndices(new int[]{0, 1}),

        new InterceptionDefinition(collectionClassName, "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback2).handlerName("queryOpAsync_3").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback2).handlerName("bulkAsync").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback2).handlerName("insertAsync").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback2).handlerName("insertAsync").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback2).handlerName("queryOpAsync_2").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback2).handlerName("queryOpAsync_2").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("queryOpAsync_1").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("queryOpAsync_1").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("queryOpAsync_1").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "updateOne", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("queryOpAsync_1").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("queryOpAsync_1").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "updateMany", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("queryOpAsync_1").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback2).handlerName("findOneAndDeleteAsync").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("findOneAndReplaceAsync").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("findOneAndUpdateAsync").callbackIndex(3),
        new InterceptionDefinition(collectionClassName, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("findOneAndUpdateAsync").callbackIndex(3),

        new InterceptionDefinition(collectionClassName, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback0).handlerName("otherOpAsync_drop").callbackIndex(0),
        new InterceptionDefinition(collectionClassName, "createIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback2).handlerName("otherOpAsync_createIndex").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "createIndexes", "(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback1).handlerName("otherOpAsync_createIndexes").callbackIndex(1),
        new InterceptionDefinition(collectionClassName, "createIndexes", "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback2).handlerName("otherOpAsync_createIndexes").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback1).handlerName("otherOpAsync_dropIndex").callbackIndex(1),
        new InterceptionDefinition(collectionClassName, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback2).handlerName("otherOpAsync_dropIndex").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback1).handlerName("otherOpAsync_dropIndex").callbackIndex(1),
        new InterceptionDefinition(collectionClassName, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback2).handlerName("otherOpAsync_dropIndex").callbackIndex(2),
        new InterceptionDefinition(collectionClassName, "dropIndexes", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback0).handlerName("otherOpAsync_dropIndexes").callbackIndex(0),
        new InterceptionDefinition(collectionClassName, "dropIndexes", "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback1).handlerName("otherOpAsync_dropIndexes").callbackIndex(1),
        new InterceptionDefinition(collectionClassName, "renameCollection", "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback2).handlerName("otherOpAsync_renameCollection").callbackIndex(2),

        new InterceptionDefinition(databaseClassName, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback0).handlerName("dbOpAsync_drop").callbackIndex(0),
        new InterceptionDefinition(databaseClassName, "createCollection", "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback2).handlerName("dbOpAsync_createCollection").callbackIndex(2),
        new InterceptionDefinition(databaseClassName, "createCollection", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback1).handlerName("dbOpAsync_createCollection").callbackIndex(1),
        new InterceptionDefinition(databaseClassName, "createView", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(new int[]{4}).handlerName("dbOpAsync_createView").callbackIndex(4),
        new InterceptionDefinition(databaseClassName, "runCommand", "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(argAndCallback3).handlerName("runCommandAsync").callbackIndex(3),

        new InterceptionDefinition("com/mongodb/async/client/MongoIterableImpl", "batchCursor", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback0).handlerName("batchCursor").callbackIndex(0),
        new InterceptionDefinition("com/mongodb/async/client/MapReduceIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback0).handlerName("mrToCollection").callbackIndex(0),
        new InterceptionDefinition("com/mongodb/async/client/AggregateIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
            .setEnterParameterIndices(callback0).handlerName("aggregateToCollection").callbackIndex(0),

        new InterceptionDefinition(abcClass, "next", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
            .handlerName("nextBatch").setEnterParameterIndices(callback0).callbackIndex(0),
        new InterceptionDefinition(abcClass, "tryNext", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
            .handlerName("tryNextBatch").setEnterParameterIndices(callback0).callbackIndex(0),
        new InterceptionDefinition(abcClass, "close", "()V", 6160)
            .handlerName("closeCursor")
    };
    // The array is copied into an ArrayList because Arrays.asList alone is fixed-size and could
    // not take the session clones appended below.
    List<InterceptionMethod> list = new ArrayList<InterceptionMethod>(Arrays.asList(mongoMethods));
    // Cloning runs once per session class name, so each collection and database entry ends up
    // three times: plain, and once for each session type.
    list.addAll(cloneForSessions(mongoMethods, "com/mongodb/session/ClientSession", databaseClassName, collectionClassName));
    list.addAll(cloneForSessions(mongoMethods, "com/mongodb/async/client/ClientSession", databaseClassName, collectionClassName));

    // Tagging happens after both clone batches are added, so the session variants are also marked
    // MONGO_3_ASYNC. Every element must be an InterceptionDefinition for the cast in
    // setMethodGroup.
    setMethodGroup(list, MethodGroup.MONGO_3_ASYNC);

    return list.toArray(new InterceptionMethod[0]);
  }

  /**
   * Every element must be an InterceptionDefinition, because the cast fails for any other InterceptionMethod.
   */
  private void setMethodGroup(List<InterceptionMethod> list, MethodGroup group)
  {
    for (InterceptionMethod interceptionMethod : list)
      ((InterceptionDefinition)interceptionMethod).methodGroup(group);
  }

  /**
   * Builds session-taking twins of the database and collection definitions. Entries for every
   * other class, such as the onResult callback, the iterables and the batch cursor, are skipped.
   */
  private Collection<? extends InterceptionMethod> cloneForSessions(InterceptionDefinition[] pendingMethods,
                                                                    String clientSessionClass,
                                                                    String databaseClass,
                                                                    String collectionClass)
  {
    List<InterceptionDefinition> list = new ArrayList<InterceptionDefinition>();

    for (InterceptionDefinition spec : pendingMethods) {
      if (spec.getClassName().equals(databaseClass) || spec.getClassName().equals(collectionClass)) {
        // prepend the session parameter and shift all parameter indices by one
        InterceptionDefinition clone = spec.copy();
        // substring(1) drops the opening parenthesis so the session type becomes the first
        // parameter. For example, drop's (Lcom/mongodb/async/SingleResultCallback;)V becomes
        // (Lcom/mongodb/session/ClientSession;Lcom/mongodb/async/SingleResultCallback;)V.
        clone.methodSignature("(L" + clientSessionClass + ";" + clone.getMethodSignature().substring(1));
        // A value of -1 means no callback and is kept as it is. Any real position moves up by one,
        // so drop's callback goes from 0 to 1.
        int hook = clone.getCallbackIndex();
        if (hook > -1)
          clone.callbackIndex(hook + 1);
        // The captured and wrapped index arrays shift by one as well. argAndCallback2, {0, 2},
        // becomes {1, 3} and still points at the filter and the callback.
        clone.capturedParameters(shiftIndices(clone.getCapturedParameters()));
        clone.wrappedParameters(shiftIndices(clone.getWrappedParameters()));
        list.add(clone);
      }
    }

    return list;
  }

  /**
   * Mongo 4 hooks sit on internal operation classes, named here in dotted form, and all hook
   * executeAsync. This array never passes through cloneForSessions or setMethodGroup, so each
   * entry sets MONGO_4_ASYNC itself.
   */
  private InterceptionMethod[] buildMongo4Methods()
  {
    int flags = 24832;
    // The enter handler receives only the callback at position 1. Each handler reads namespace and
    // filter from the operation instance rather than from the arguments.
    int[] callback = {1};
    return new InterceptionDefinition[]{
        new InterceptionDefinition(mongo4CallbackClass, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 6144)
            .handlerName("onResult").setEnterParameterIndices(new int[]{0, 1}).methodGroup(MethodGroup.MONGO_4_ASYNC),

        new InterceptionDefinition("com.mongodb.internal.operation.DropDatabaseOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("dbOpAsync_drop").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.CreateViewOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("dbOpAsync_createView").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.CreateCollectionOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("dbOpAsync_createCollection").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),

        new InterceptionDefinition("com.mongodb.internal.operation.MixedBulkWriteOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("bulkAsync4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.CreateIndexesOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("createIndexes4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.BaseFindAndModifyOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("findAndModify4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),

        new InterceptionDefinition("com.mongodb.internal.operation.FindOperation", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("find4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.CountOperation", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("count4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("mapInline4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.MapReduceToCollectionOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("mapCollection4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.AggregateOperationImpl", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("aggregate4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.AggregateToCollectionOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("aggregateCollection4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.DistinctOperation", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("distinct4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.CommandReadOperation", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("commandRead4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.CommandWriteOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("commandWrite4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),

        new InterceptionDefinition("com.mongodb.internal.operation.DropIndexOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("dropIndex4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.RenameCollectionOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("renameCollection4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.DropCollectionOperation", executeAsyncName, asyncWriteBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("dropCollection4").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),

        new InterceptionDefinition("com.mongodb.internal.operation.CountDocumentsOperation", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("countDoc43").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC),
        new InterceptionDefinition("com.mongodb.internal.operation.EstimatedDocumentCountOperation", executeAsyncName, asyncReadBindingSignature, flags)
            .setEnterParameterIndices(callback).handlerName("countEst43").callbackIndex(1).methodGroup(MethodGroup.MONGO_4_ASYNC)
    };
  }

  /**
   * Returns a new array instead of adding in place, so the array passed in is left unchanged. Null
   * and empty arrays are returned as they are, which keeps a missing index list missing.
   */
  private int[] shiftIndices(int[] array)
  {
    if (array == null || array.length == 0)
      return array;

    int[] result = new int[array.length];
    for (int i = 0; i < result.length; i++)
      result[i] = array[i] + 1;
    return result;
  }

  /**
   * Completes and removes the payload parked under async, ignoring wrapperClass and result. If
   * nothing is parked nothing happens. While recording is off the entry is neither removed nor
   * completed and stays in the map.
   */
  public void finishPendingOperation(Class wrapperClass, MongoWrapperBase result, Object async)
  {
    if (recording) {
      EventPayload mapReduceTrace = pendingOperations.remove(async);
      if (mapReduceTrace != null)
        completeOperation(getThreadContext(), mapReduceTrace);
    }
  }

  /**
   * Wraps originalResult with ACTION_RESUME and async as the wrapper's data. The null result that
   * ends the stream can then look up and complete the payload parked under async.
   */
  public Object resumeAsync(Class ignored, MongoWrapperBase result, Object async,
                            Object originalResult, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    return resumeTracked(result, async, originalResult, wrapperClass, ACTION_RESUME);
  }

  /**
   * Like resumeAsync but with ACTION_REPLAY. handleAsyncEvent has no case for that code, so the
   * parked payload stays pending after results pass through this wrapper.
   */
  public Object continueAsync(Class ignored, MongoWrapperBase result, Object async,
                              Object originalResult, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    return resumeTracked(result, async, originalResult, wrapperClass, ACTION_REPLAY);
  }

  private Object resumeTracked(MongoWrapperBase result, Object async, Object originalResult,
                               Class wrapperClass, int actionCode)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    // Only an object present in pendingOperations gets wrapped, and it is put there by an
    // ACTION_STORE result. Unknown objects, and every call while recording is off, return
    // originalResult untouched.
    if (recording) {
      EventPayload eventPayload = pendingOperations.get(async);
      if (eventPayload != null) {
        // Restarts the payload's async timing before re-wrapping. The next successful result then
        // runs calculateAsyncTime on it again in handleAsyncEvent.
        ZendeNoThreadManager.restartAsyncTime(eventPayload);
        return wrapWithFactory(originalResult, wrapperClass, result, eventPayload, async, actionCode);
      }
    }
    return originalResult;
  }

  /**
   * Reads namespace and filter from the map-reduce iterable through the thread's reader. If the
   * namespace cannot be read, no event is built and originalResult passes through unwrapped.
   */
  public Object mapReduceCursor(Class ignored, MongoWrapperBase result, Object iterable,
                              Object originalResult, Class asyncMryIterWrapper)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(iterable, originalResult);
    if (threadContext != null) {
      MongoOperationReader r = threadContext.getReader(result);
      String namespace = r.getNamespace(iterable);
      if (namespace != null) {
        Object filter = r.getFilter(iterable);
        // A missing filter becomes an empty string, so both description calls receive a value.
        if (filter == null)
          filter = "";
        // Event type 0 with label mapReduce. The short description is built with its final flag
        // false, and createOperationTrace adds the detailed one only when capture is on.
        EventPayload eventPayload = createOperationTrace(r, namespace, "mapReduce", filter, 0,
                                                         describeOperation(r, namespace, "mapReduce", filter, 0, false));
        threadContext.threadContext.fillAsync(eventPayload, 4096);
        // ACTION_FINISH, with no async key, means the first successful result through this wrapper
        // records the event directly, without parking it.
        return wrapWithFactory(originalResult, asyncMryIterWrapper, result, eventPayload, null, ACTION_FINISH);
      }
    }
    return originalResult;
  }

  /**
   * Like every exit handler in this class, this only detaches the probe from the thread context.
   * It pairs with the enter handler of the same name.
   */
  public void mapReduceCursorExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * Same flow as mapReduceCursor, but the payload comes from cursorTrace. A null payload, when no
   * namespace is readable, leaves originalResult unwrapped.
   */
  public Object cursorOperation(Class ignored, MongoWrapperBase result, Object cursor,
                                Object originalResult, Class cursorWrapper)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(cursor, originalResult);
    if (threadContext != null) {
      EventPayload payload = cursorTrace(threadContext, result, cursor);
      if (payload != null) {
        threadContext.threadContext.fillAsync(payload, 4096);
        return wrapWithFactory(originalResult, cursorWrapper, result, payload, null, ACTION_FINISH);
      }
    }
    return originalResult;
  }

  public void cursorOperationExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * Aggregation cursors are described by collection namespace and pipeline, with an empty method
   * label. The result is null when the namespace cannot be read.
   */
  private EventPayload cursorTrace(ThreadContext threadContext, MongoWrapperBase result, Object cursor)
  {
    MongoOperationReader r = threadContext.getReader(result);
    String namespace = r.getCollectionNamespace(cursor);
    if (namespace != null) {
      Object pipeline = r.getPipeline(cursor);
      // A null pipeline becomes an empty string so the descriptions still build.
      if (pipeline == null)
        pipeline = "";
      return createOperationTrace(r, namespace, "", pipeline, 0, describeOperation(r, namespace, "", pipeline, 0, false));
    } else
      return null;
  }

  /**
   * Uses ACTION_STORE, so a successful result, such as a batch cursor, is parked in
   * pendingOperations with this payload. It is finished later through resumeAsync, with a null
   * result, or through finishPendingOperation.
   */
  public Object iterableOperation(Class ignored,
                                  MongoWrapperBase result, Object iterable,
                                  Object originalResult, Class iterableWrapper)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(iterable, originalResult);
    if (threadContext != null) {
      EventPayload payload = iterableTrace(threadContext, result, iterable);
      if (payload != null) {
        threadContext.threadContext.fillAsync(payload, 4096);
        return wrapWithFactory(originalResult, iterableWrapper, result, payload, null, ACTION_STORE);
      }
    }
    return originalResult;
  }

  public void iterableOperationExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * Chooses reader methods by the suffix of the iterable's runtime class name. Any other class
   * leaves namespace null, so no payload is returned.
   */
  private EventPayload iterableTrace(ThreadContext threadContext, MongoWrapperBase result, Object iterable)
  {
    MongoOperationReader r = threadContext.getReader(result);
    String cname = iterable.getClass().getName();
    String namespace = null;
    Object filter = null;
    String desc = "";
    // Find iterables take their namespace from getOperationsName and their filter from
    // getOperationsNamespace, which reads the field named filter.
    if (cname.endsWith("FindIterableImpl")) {
      namespace = r.getOperationsName(iterable);
      filter = r.getOperationsNamespace(iterable);
      desc = "find";
    }
    else if (cname.endsWith("AggregateIterableImpl")) {
      namespace = r.getCollectionNamespace(iterable);
      filter = r.getPipeline(iterable);
      desc = "";
    }
    else if (cname.endsWith("MapReduceIterableImpl")) {
      namespace = r.getNamespace(iterable);
      filter = r.getFilter(iterable);
      desc = "mapReduce";
    }
    else if (cname.endsWith("DistinctIterableImpl")) {
      namespace = r.getCommandNamespace(iterable);
      filter = r.getOperationFilter(iterable);
      desc = r.getFieldName(iterable);
      if (desc != null)
        desc = "distinct " + desc;
      else
        desc = "distinct";
    }
    // Without a namespace nothing is traced. A missing filter is replaced by an empty string, as
    // in the other trace builders.
    if (namespace != null) {
      if (filter == null)
        filter = "";
      return createOperationTrace(r, namespace, desc, filter, 0, describeOperation(r, namespace, desc, filter, 0, false));
    } else
      return null;
  }

  /**
   * Commands use the $cmd namespace label, an empty method name and event type 5, with the command
   * document as the body. A null command, or no usable context, returns the callback unwrapped.
   */
  public Object runCommand(Class ignored, MongoWrapperBase result, Object operator, Object command, Object callback, Class callbackWrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(operator, callback);
    if (threadContext != null && command != null)
      return traceOperation(threadContext, result, "$cmd", "", command, 5, callback, callbackWrapperClass);
    else
      return callback;
  }

  public void runCommandExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * The label is the type name for event 5 when finishDbCount() is true, then [$cmd] , then
   * methodName. For example, it reads [$cmd] createView when the prefix is off.
   */
  public Object commandWithoutCollection(String methodName, Class ignored, MongoWrapperBase result, Object self, Object content, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(self, content);
    if (threadContext != null) {
      StringBuilder description = finishDbCount() ?
                                  new StringBuilder(metaData.getEventMetaData().getTypeName(5))
                                  : new StringBuilder();
      description.append("[$cmd] ");
      return finishLabelledOperation(result, methodName, content, wrapperClass, threadContext, description);
    }
    return content;
  }

  public void commandWithoutCollectionExit(String methodName, Class ignored, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * Works like commandWithoutCollection, except that the bracketed part comes from the collection
   * appendCollection reads off self.
   */
  public Object collectionCommand(String methodName, Class ignored, MongoWrapperBase result, Object self, Object content, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(self, content);
    if (threadContext != null) {
      StringBuilder description = finishDbCount() ?
                                  new StringBuilder(metaData.getEventMetaData().getTypeName(5))
                                  : new StringBuilder();
      appendCollection(threadContext.getReader(result), self, description);
      return finishLabelledOperation(result, methodName, content, wrapperClass, threadContext, description);
    }
    return content;
  }

  /**
   * Builds a type 5 payload whose short and full descriptions are the same string, because these
   * calls have no filter or body to add. It wraps the content with ACTION_FINISH.
   */
  private Object finishLabelledOperation(MongoWrapperBase result, String methodName, Object payload, Class wrapperClass, ThreadContext threadContext, StringBuilder description)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    description.append(methodName);
    String desc = description.toString();
    EventPayload eventPayload = new EventPayload(contextImpl, 5, desc, desc, metaData);
    threadContext.threadContext.fillAsync(eventPayload, 4096);
    return wrapWithFactory(payload, wrapperClass, result, eventPayload, null, ACTION_FINISH);
  }

  public void collectionCommandExit(String methodName, Class ignored, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * findOneAndUpdate and findOneAndReplace record event type 2 and findOneAndDelete records type
   * 4. In all three, operator is passed on as the body to describe.
   */
  public Object findOneAndUpdate(Class ignored, MongoWrapperBase result, Object self, Object operator, Object callback, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(self, callback);
    if (threadContext != null) {
      return traceOperation(threadContext, result, self, "findOneAndUpdate", operator, 2, callback, wrapperClass);
    }
    return callback;
  }

  public void findOneAndUpdateExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  public Object findOneAndReplace(Class ignored, MongoWrapperBase result, Object self, Object operator, Object callback, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(self, callback);
    if (threadContext != null) {
      return traceOperation(threadContext, result, self, "findOneAndReplace", operator, 2, callback, wrapperClass);
    }
    return callback;
  }

  public void findOneAndReplaceExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  public Object findOneAndDelete(Class ignored, MongoWrapperBase result, Object self, Object operator, Object callback, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(self, callback);
    if (threadContext != null) {
      return traceOperation(threadContext, result, self, "findOneAndDelete", operator, 4, callback, wrapperClass);
    }
    return callback;
  }

  public void findOneAndDeleteExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * operationId is turned into a method label and an event type by the inherited operationName and
   * operationKind, so one handler serves several table entries.
   */
  public Object dispatchOperation(int operationId, Class ignored, MongoWrapperBase result, Object self, Object operator, Object callback, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(self, callback);
    if (threadContext != null) {
      return traceOperation(threadContext, result, self, operationName(operationId), operator, operationKind(operationId), callback, wrapperClass);
    }
    return callback;
  }

  public void dispatchOperationExit(int operationId, Class ignored, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * Common path for most handlers. It computes the short description (final flag false), builds
   * the payload through createOperationTrace, and wraps the callback with ACTION_FINISH. self may
   * be a collection object or, as the Mongo 4 handlers pass it, a plain namespace string.
   */
  private Object traceOperation(ThreadContext threadContext, MongoWrapperBase result, Object self, String methodName, Object operator, int eventType, Object callback, Class wrapperClass)
      throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
  {
    MongoOperationReader r = threadContext.getReader(result);
    String originalPrimary = describeOperation(r, self, methodName, operator, eventType, false);
    EventPayload eventPayload = createOperationTrace(r, self, methodName, operator, eventType, originalPrimary);
    threadContext.threadContext.fillAsync(eventPayload, 4096);
    return wrapWithFactory(callback, wrapperClass, result, eventPayload, null, ACTION_FINISH);
  }

  /**
   * Picks the event from the operation name read off the write requests. INSERT gives an insert
   * payload that counts the requests. BULK_WRITE gives a type 3 bulk summary. DELETE gives type 4,
   * and any other name gives type 2.
   */
  public Object mixedBulkWrite(Class ignored, MongoOperationAccessor result, Object operator, Object callback, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(operator, callback);
    if (threadContext != null) {
      EventPayload eventPayload;
      String namespace = result.getCollectionNameFromMixedBulkWriteOperation(operator);
      List writeRequestList = result.getWriteRequestsFromMixedBulkWriteOperation(operator);
      String operationName = result.getOperationNameFromWriteRequests(writeRequestList);
      Object filter = "";
      int eventType = 3;
      boolean isInsert = operationName.equals("INSERT");
      if (!isInsert && !operationName.equals("BULK_WRITE")) {
        if (operationName.equals("DELETE")) {
          eventType = 4;
          // A filter is shown only when there is exactly one request. With three delete requests
          // the filter stays the empty string.
          if (writeRequestList.size() == 1)
            filter = result.getFilterFromDeleteRequest(writeRequestList.get(0));
        } else {
          eventType = 2;
          if (writeRequestList.size() == 1)
            filter = result.getFilterFromUpdateRequest(writeRequestList.get(0));
        }
      }
      // INSERT is checked before eventType, because inserts also carry type 3. Both of these
      // branches start from the [namespace] label built by startLabel.
      if (isInsert) {
        eventPayload = createInsertPayload((Object)writeRequestList, threadContext, startLabel(namespace, eventType));
      } else if (eventType == 3) {
        StringBuilder stringBuilder = startLabel(namespace, eventType);
        stringBuilder.append("bulk write operation");
        eventPayload = bulkWriteSummary(writeRequestList, stringBuilder);
      } else {
        // This branch describes the operation through the accessor's async reflection holder, not
        // through the thread context's reader.
        MongoOperationReader mongoOperationReader = result.getAsyncReflectionHolder();
        String originalPrimary = describeOperation(mongoOperationReader, namespace, null, filter, eventType, false);
        eventPayload = createOperationTrace(mongoOperationReader, namespace, null, filter, eventType, originalPrimary);
      }
      threadContext.threadContext.fillAsync(eventPayload, 4096);
      // The wrapped callback replaces the original, so the driver reports its result through the
      // wrapper carrying this payload.
      callback = wrapWithFactory(callback, wrapperClass, result, eventPayload, null, ACTION_FINISH);
    }
    return callback;
  }

  /**
   * The label has an optional type-name prefix followed by the bracketed namespace. For example,
   * namespace db.users with finishDbCount() false gives [db.users] , with a trailing space for
   * whatever follows.
   */
  private StringBuilder startLabel(String namespace, int eventType)
  {
    StringBuilder stringBuilder = finishDbCount() ?
                                  new StringBuilder(metaData.getEventMetaData().getTypeName(eventType))
                                  : new StringBuilder();
    stringBuilder.append('[');
    stringBuilder.append(namespace);
    stringBuilder.append("] ");
    return stringBuilder;
  }

  public void mixedBulkWriteExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * The parameter names do not match their roles: callback is the operation the namespace is read
   * from, and wrapper is the callback that gets wrapped. The same holds in the other handlers
   * whose third parameter is named callback.
   */
  public Object createIndexes(Class ignored, MongoOperationAccessor result, Object callback, Object wrapper, Class resultRequestWrapper)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(callback, wrapper);
    if (threadContext != null) {
      String namespace = result.getCollectionNameFromCreateIndexesOperation(callback);
      wrapper = traceOperation(threadContext, result, namespace, "createIndexes", "", 5, wrapper, resultRequestWrapper);
    }
    return wrapper;
  }

  public void createIndexesExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * Traced as event type 0 with label find. The filter and collection name are read off the find
   * operation object.
   */
  public Object find(Class ignored, MongoOperationAccessor result, Object operator, Object callback, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(operator, callback);
    if (threadContext != null) {
      Object filterFromFindOperation = result.getFilterFromFindOperation(operator);
      String namespace = result.getCollectionNameFromFindOperation(operator);
      callback = traceOperation(threadContext, result, namespace, "find", filterFromFindOperation, 0, callback, wrapperClass);
    }
    return callback;
  }

  public void findExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * Inline map-reduce is traced as type 0 with label mapReduce. The operation object is in
   * callback and the real callback is in wrapper.
   */
  public Object mapReduceInline(Class ignored, MongoOperationAccessor result, Object callback, Object wrapper, Class mapReduceInlineWrapper)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(callback, wrapper);
    if (threadContext != null) {
      Object filter = result.getFilterFromMapReduceInline(callback);
      String namespace = result.getCollectionNameFromMapReduceInline(callback);
      wrapper = traceOperation(threadContext, result, namespace, "mapReduce", filter, 0, wrapper, mapReduceInlineWrapper);
    }
    return wrapper;
  }

  public void mapReduceInlineExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  public Object mapReduceCollection(Class ignored, MongoOperationAccessor result, Object callback, Object wrapper, Class mapReduceCollectionWrapper)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(callback, wrapper);
    if (threadContext != null) {
      Object filter = result.getFilterFromMapReduceCollection(callback);
      String namespace = result.getCollectionNameFromMapReduceCollection(callback);
      wrapper = traceOperation(threadContext, result, namespace, "mapReduce", filter, 0, wrapper, mapReduceCollectionWrapper);
    }
    return wrapper;
  }

  public void mapReduceCollectionExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * The method label is empty, so the description shows only the namespace and the pipeline read
   * from the operation.
   */
  public Object aggregate(Class ignored, MongoOperationAccessor result,
                          Object aggregateOperationImpl, Object callback, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(aggregateOperationImpl, callback);
    if (threadContext != null) {
      Object pipeline = result.getPipelineFromAggregateOperationImpl(aggregateOperationImpl);
      String namespace = result.getCollectionNameFromAggregateOperationImpl(aggregateOperationImpl);
      callback = traceOperation(threadContext, result, namespace, "", pipeline, 0, callback, wrapperClass);
    }
    return callback;
  }

  public void aggregateExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  public Object aggregateToCollection(Class ignored, MongoOperationAccessor result,
                                      Object aggregateOperation, Object callback, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(aggregateOperation, callback);
    if (threadContext != null) {
      Object pipeline = result.getPipelineFromAggregateToCollectionOperation(aggregateOperation);
      String namespace = result.getCollectionNameFromAggregateToCollectionOperation(aggregateOperation);
      callback = traceOperation(threadContext, result, namespace, "", pipeline, 0, callback, wrapperClass);
    }
    return callback;
  }

  public void aggregateToCollectionExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * distinctOperationName, inherited, turns the field name read from the operation into the method
   * label passed to traceOperation.
   */
  public Object distinct(Class ignored, MongoOperationAccessor result,
                         Object distinctOperation, Object callback, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(distinctOperation, callback);
    if (threadContext != null) {
      Object filter = result.getFilterFromDistinctOperation(distinctOperation);
      String namespace = result.getCollectionNameFromDistinctOperation(distinctOperation);
      String operationName = distinctOperationName(result.getFieldNameFromDistinctOperation(distinctOperation));
      callback = traceOperation(threadContext, result, namespace, operationName, filter, 0, callback, wrapperClass);
    }
    return callback;
  }

  public void distinctExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * Index and collection maintenance handlers record event type 5 with an empty body, so only the
   * namespace and the method label describe them.
   */
  public Object dropIndex(Class ignored, MongoOperationAccessor result, Object dropIndexOperation, Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(dropIndexOperation, wrapper);
    if (threadContext != null) {
      String namespace = result.getCollectionNameFromDropIndexOperation(dropIndexOperation);
      wrapper = traceOperation(threadContext, result, namespace, "dropIndex", "", 5, wrapper, wrapperClass);
    }
    return wrapper;
  }

  public void dropIndexExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  public Object renameCollection(Class ignored, MongoOperationAccessor result, Object renameOperation, Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(renameOperation, wrapper);
    if (threadContext != null) {
      String namespace = result.getCollectionNameFromRenameCollectionOperation(renameOperation);
      wrapper = traceOperation(threadContext, result, namespace, "renameCollection", "", 5, wrapper, wrapperClass);
    }
    return wrapper;
  }

  public void renameCollectionExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  public Object dropCollection(Class ignored, MongoOperationAccessor result, Object dropCollectionOperation, Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(dropCollectionOperation, wrapper);
    if (threadContext != null) {
      String namespace = result.getCollectionNameFromDropCollectionOperation(dropCollectionOperation);
      wrapper = traceOperation(threadContext, result, namespace, "drop", "", 5, wrapper, wrapperClass);
    }
    return wrapper;
  }

  public void dropCollectionExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * Command reads and writes pass $cmd as namespace and a null method label, with the command
   * document as the body.
   */
  public Object commandRead(Class ignored, MongoOperationAccessor result, Object commandReadOperation,
                            Object wrapper, Class commandReadWrapper)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(commandReadOperation, wrapper);
    if (threadContext != null) {
      Object command = result.getCommandFromCommandReadOperation(commandReadOperation);
      wrapper = traceOperation(threadContext, result, "$cmd", null, command, 5, wrapper, commandReadWrapper);
    }
    return wrapper;
  }

  public void commandReadExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  public Object commandWrite(Class ignored, MongoOperationAccessor result, Object commandWriteOperation,
                             Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(commandWriteOperation, wrapper);
    if (threadContext != null) {
      Object command = result.getCommandFromCommandWriteOperation(commandWriteOperation);
      wrapper = traceOperation(threadContext, result, "$cmd", null, command, 5, wrapper, wrapperClass);
    }
    return wrapper;
  }

  public void commandWriteExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * Legacy count, countDocuments and estimatedCount all use label count and event type 0, and
   * differ only in where the filter comes from.
   */
  public Object count(Class ignored, MongoOperationAccessor result, Object countOperation,
                      Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(countOperation, wrapper);
    if (threadContext != null) {
      Object filterFromCountOperation = result.getFilterFromCountOperation(countOperation);
      String namespace = result.getCollectionNameFromCountOperation(countOperation);
      wrapper = traceOperation(threadContext, result, namespace, "count", filterFromCountOperation, 0, wrapper, wrapperClass);
    }
    return wrapper;
  }

  public void countExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  public Object countDocuments(Class ignored, MongoOperationAccessor result, Object countDocumentsOperation,
                               Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(countDocumentsOperation, wrapper);
    if (threadContext != null) {
      Object filter = result.getFilterFromCountDocumentsOperation(countDocumentsOperation);
      String namespace = result.getCollectionNameFromCountDocumentsOperation(countDocumentsOperation);
      wrapper = traceOperation(threadContext, result, namespace, "count", filter, 0, wrapper, wrapperClass);
    }
    return wrapper;
  }

  public void countDocumentsExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * This operation has no filter to read, so the literal {} is shown as the body.
   */
  public Object estimatedCount(Class ignored, MongoOperationAccessor result, Object estimatedDocumentCountOperation,
                               Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(estimatedDocumentCountOperation, wrapper);
    if (threadContext != null) {
      String namespace = result.getCollectionNameFromEstimatedDocumentCountOperation(estimatedDocumentCountOperation);
      wrapper = traceOperation(threadContext, result, namespace, "count", "{}", 0, wrapper, wrapperClass);
    }
    return wrapper;
  }

  public void estimatedCountExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * If no operation name can be read, nothing is traced. Otherwise the name picks the event type,
   * which defaults to 2, and the reader for the filter.
   */
  public Object findAndModify(Class ignored, MongoOperationAccessor result, Object findAndModifyOperation,
                              Object wrapper, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(findAndModifyOperation, wrapper);
    if (threadContext != null) {
      String operationName = result.getOperationNameFromBaseFindAndModifyOperation(findAndModifyOperation);
      if (operationName != null) {
        int operationId = 2;
        Object filter;
        if (operationName == "findOneAndDelete") {
          operationId = 4;
          filter = result.getFilterFromFindAndDeleteOperation(findAndModifyOperation);
        } else if (operationName == "findOneAndReplace") {
          filter = result.getFilterFromFindAndReplaceOperation(findAndModifyOperation);
        } else
          filter = result.getFilterFromFindAndUpdateOperation(findAndModifyOperation);
        String namespace = result.getCollectionNameFromBaseFindAndModifyOperation(findAndModifyOperation);
        wrapper = traceOperation(threadContext, result, namespace, operationName, filter, operationId, wrapper, wrapperClass);
      }
    }
    return wrapper;
  }

  public void findAndModifyExit(Class wrapperClass, MongoOperationAccessor result)
  {
    detachProbe();
  }

  /**
   * Mongo 3 bulk writes get a label made of the optional type prefix, the collection, and bulk
   * write operation. bulkWriteSummary then appends the request count for the full description.
   */
  public Object bulkWrite(Class ignored, MongoWrapperBase result, Object operator, List writeRequests, Object callback, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(operator, callback);
    if (threadContext != null) {
      StringBuilder stringBuilder = finishDbCount() ?
                                    new StringBuilder(metaData.getEventMetaData().getTypeName(3))
                                    : new StringBuilder();
      appendCollection(threadContext.getReader(result), operator, stringBuilder);
      stringBuilder.append("bulk write operation");
      EventPayload eventPayload = bulkWriteSummary(writeRequests, stringBuilder);
      threadContext.threadContext.fillAsync(eventPayload, 4096);
      callback = wrapWithFactory(callback, wrapperClass, result, eventPayload, null, ACTION_FINISH);
    }
    return callback;
  }

  public void bulkWriteExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * originalPrimary is the inserted document or list. createInsertPayload turns it into an object
   * count: a list's size, 1 for a single object, 0 for null.
   */
  public Object insertOperation(Class ignored, MongoWrapperBase result, Object operator,
                                Object originalPrimary, Object callback, Class wrapperClass)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    ThreadContext threadContext = findContext(operator, callback);
    if (threadContext != null) {
      StringBuilder stringBuilder = finishDbCount() ?
                                    new StringBuilder(metaData.getEventMetaData().getTypeName(3))
                                    : new StringBuilder();
      appendCollection(threadContext.getReader(result), operator, stringBuilder);
      EventPayload eventPayload = createInsertPayload(originalPrimary, threadContext, stringBuilder);
      threadContext.threadContext.fillAsync(eventPayload, 4096);
      callback = wrapWithFactory(callback, wrapperClass, result, eventPayload, null, ACTION_FINISH);
    }
    return callback;
  }

  public void insertOperationExit(Class wrapperClass, MongoWrapperBase result)
  {
    detachProbe();
  }

  /**
   * Keeps one factory cached on result. It is rebuilt through ProxyGenerator.getOrCreate when
   * missing or when it was made for another wrapper class, so alternating wrapper classes replace
   * the cache each time. The created wrapper holds instance, payload, async and actionCode, which
   * handleAsyncEvent reads back through PayloadAccessor.
   */
  private static Object wrapWithFactory(Object instance, Class wrapperClass, MongoWrapperBase result, EventPayload payload, Object async, int actionCode)
      throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
  {
    FrameListenerFactory factory = result.getWrapperFactory();
    if (factory == null || factory.getWrappedClass() != wrapperClass) {
      factory = ProxyGenerator.getOrCreate(wrapperClass, result.getWrapperClassName(), true, ProxyGenerator.AccessMode.FINAL,
                                           ProxyGenerator.AccessMode.NONE, ProxyGenerator.AccessMode.FINAL);
      result.setWrapperFactory(factory);
    }
    return factory.create(instance, payload, async, actionCode);
  }

  /**
   * param is the wrapper from wrapWithFactory; the cast fails if it is not a PayloadAccessor. A
   * non-null error skips all handling, so a failed operation is never recorded and any parked
   * entry it refers to stays in the map.
   */
  public void handleAsyncEvent(Class ignored, MongoWrapperBase result, Object param, Object data, Object error)
  {
    ThreadContext threadContext = currentContext();
    if (threadContext != null && param != null) {
      PayloadAccessor payloadAccessor = (PayloadAccessor)param;
      EventPayload eventPayload = (EventPayload)payloadAccessor.__ejt_getPayload();
      if (eventPayload != null && error == null) {
        // The time is updated for every successful result before the action is chosen, including
        // STORE results that record nothing yet.
        ZendeNoThreadManager.calculateAsyncTime(eventPayload);
        // the wrapper type decides whether the result completes, stores or resumes an operation
        switch (payloadAccessor.__ejt_getType()) {
          case ACTION_FINISH:
            completeOperation(threadContext, eventPayload);
            break;
          case ACTION_STORE:
            // A null result gives nothing to key on, so the payload is not parked.
            if (data != null)
              pendingOperations.put(data, eventPayload);
            break;
          case ACTION_RESUME:
            // Only the null result that ends a stream finishes the entry. The key is the async
            // object resumeTracked stored as the wrapper's data, and an entry already removed is
            // skipped.
            if (data == null) {
              EventPayload payload = pendingOperations.remove(payloadAccessor.__ejt_getData());
              if (payload != null)
                completeOperation(threadContext, payload);
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Records the event first and then hands the payload to contextImpl.completePayload.
   * handleAsyncEvent and finishPendingOperation both end here.
   */
  protected void completeOperation(ThreadContext threadContext, EventPayload eventPayload)
  {
    recordEvent(threadContext, eventPayload);
    contextImpl.completePayload(eventPayload);
  }

  /**
   * Called by every exit handler so the thread context stops treating this probe as active once
   * the hooked method returns.
   */
  private void detachProbe()
  {
    getThreadContext().exitProbe(this);
  }

  /**
   * Returns null when there is no context, when it is inactive, when the traced object is null, or
   * when the value to be wrapped already is a wrapper. The last case stops a callback that already
   * carries a payload from getting a second one.
   */
  private ThreadContext findContext(Object extra, Object result)
  {
    ThreadContext threadContext = currentContext();
    if (threadContext == null || !threadContext.isActive() || extra == null || result instanceof PayloadAccessor)
      return null;
    return threadContext;
  }

  /**
   * Builds a RequestEvent from the payload's operation and taken description, adds it to the
   * context, and feeds the telemetry counters. getTime(4) is narrowed to int before it is added to
   * totalAsyncTime, and getCount() is added to operationCount.
   */
  @Override
  protected void recordEvent(ThreadContext threadContext, EventPayload eventPayload)
  {
    RequestEvent requestEvent =
        (RequestEvent)contextImpl.createEvent(threadContext.threadContext, eventPayload, eventPayload.getOperation(), null);
    requestEvent.setDescription(contextImpl, eventPayload.takeDescription());
    contextImpl.addEvent(requestEvent);
    totalAsyncTime.addAndGet((int)eventPayload.getTime(4));
    operationCount.addAndGet(eventPayload.getCount());
  }

  /**
   * Hands an unfinished payload back to the context instead of recording it, so it adds nothing to
   * the telemetry counters.
   */
  @Override
  protected void cancelEvent(ThreadContext threadContext, EventPayload eventPayload)
  {
    contextImpl.abandonPayload(threadContext.threadContext, eventPayload);
  }

  /**
   * For action 0 the short label gets other operations appended, and the full one gets rsPromise
   * appended when present. For example, [db.c]  with action 0 gives the short label [db.c]  other
   * operations. The payload is also stored as the thread's lastPayload.
   */
  @Override
  protected EventPayload createPayload(ThreadContext threadContext, Object rsPromise, StringBuilder description, int action)
  {
    String referencedEvent = action == 0 ? description.toString() + " other operations" : description.toString();
    if (rsPromise != null)
      description.append(rsPromise);
    String fullDescription = description.toString();

    EventPayload payload = new EventPayload(contextImpl, action, referencedEvent, fullDescription, metaData);
    threadContext.lastPayload = payload;
    return payload;
  }

  /**
   * The short label is taken before the count is appended. For example, [db.c]  with a list of 5
   * documents gives the full description [db.c] 5 objects with event type 3.
   */
  @Override
  protected EventPayload createInsertPayload(Object primarySingleTarget, ThreadContext threadContext, StringBuilder description)
  {
    String referencedEvent = description.toString();
    description.append(isSmallInteger(primarySingleTarget)).append(" objects");

    EventPayload eventPayload = new EventPayload(contextImpl, 3, referencedEvent, description.toString(), metaData);
    threadContext.lastPayload = eventPayload;
    return eventPayload;
  }

  /**
   * Counts inserted objects: a List gives its size, any other non-null value counts as 1, and null
   * gives 0.
   */
  private int isSmallInteger(Object primarySingleTarget)
  {
    if (primarySingleTarget != null) {
      if (primarySingleTarget instanceof List)
        return ((List)primarySingleTarget).size();
      else
        return 1;
    }
    else
      return 0;
  }

  /**
   * Differs from createOperationTrace only by storing the new payload as the thread's lastPayload,
   * which the enter handlers above do not do.
   */
  @Override
  protected EventPayload createOperationPayload(ThreadContext threadContext, ReflectionAccessor r, Object collection, String methodName, Object content, int actionCode, String description)
  {
    EventPayload eventPayload = createOperationTrace(r, collection, methodName, content, actionCode, description);
    threadContext.lastPayload = eventPayload;
    return eventPayload;
  }

  /**
   * The detailed description, with the final flag true, is built only when captureEnabled is set.
   * Otherwise the short description passed in serves as both labels, which avoids the extra
   * description work.
   */
  private EventPayload createOperationTrace(ReflectionAccessor r, Object collection, String methodName, Object content, int actionCode, String referencedEvent)
  {
    String desc;
    if (captureEnabled)
      desc = describeOperation(r, collection, methodName, content, actionCode, true);
    else
      desc = referencedEvent;
    return new EventPayload(contextImpl, actionCode, referencedEvent, desc, metaData);
  }

  /**
   * Same summary as bulkWriteSummary, also remembered as the thread's lastPayload.
   */
  @Override
  protected EventPayload createBulkPayload(List list, ThreadContext threadContext, StringBuilder description)
  {
    EventPayload eventPayload = bulkWriteSummary(list, description);
    threadContext.lastPayload = eventPayload;
    return eventPayload;
  }

  /**
   * The short label is the text before the count. For example, [db.c] bulk write operation with
   * three requests gives the full text [db.c] bulk write operation 3 requests. A null list counts
   * as 0 requests.
   */
  private EventPayload bulkWriteSummary(List list, StringBuilder description)
  {
    String desc = description.toString();
    description.append(' ');
    description.append(list == null ? 0 : list.size()).append(" requests");
    return new EventPayload(contextImpl, 3, desc, description.toString(), metaData);
  }

  /**
   * Reads driver internals by field name through the inherited findField and readField. Each Field
   * is cached in its own slot, starting from UNRESOLVED_FIELD, so a lookup by name happens while a
   * slot is unresolved rather than on every call.
   */
  public static class MongoOperationReader extends ReflectionAccessor
  {
    private Field namespaceField = UNRESOLVED_FIELD;
    private Field filterField = UNRESOLVED_FIELD;
    private Field collectionNamespaceField = UNRESOLVED_FIELD;
    private Field pipelineField = UNRESOLVED_FIELD;

    /**
     * Separate cache slots for the two levels of fields named operations that the find-iterable
     * fallback walks through, one slot per level.
     */
    Field nestedOperationsField = UNRESOLVED_FIELD;
    Field operationsField = UNRESOLVED_FIELD;

    public MongoOperationReader(String collectionFieldName)
    {
      super(collectionFieldName);
    }

    /**
     * Reads the operations field and then the namespace from the object found there. A null value
     * gives null.
     */
    private String readNamespaceFromOperations(Object operations)
    {
      operationsField = findField(operationsField, operations.getClass(), "operations");
      Object namespace = readField(false, operationsField, operations);
      if (namespace != null)
        return getOperationNamespace(namespace);
      else
        return null;
    }

    /**
     * Walks one level deeper: reads the operations field here, then passes its value to
     * readNamespaceFromOperations, which reads another operations field.
     */
    private String readNamespaceFromNestedOperations(Object operations)
    {
      nestedOperationsField = findField(nestedOperationsField, operations.getClass(), "operations");
      Object namespace = readField(false, nestedOperationsField, operations);
      if (namespace != null)
        return readNamespaceFromOperations(namespace);
      else
        return null;
    }

    /**
     * Returns the collection name from the namespace field. When namespaceField is null, either on
     * entry or after findField, the name is read through the nested operations fields instead.
     */
    public String getOperationsName(Object operations)
    {
      // namespace.collectionName, falling back to the nested operations if there is no namespace field
      if (namespaceField == null)
        return readNamespaceFromNestedOperations(operations);
      namespaceField = findField(namespaceField, operations.getClass(), "namespace");
      if (namespaceField == null)
        return readNamespaceFromNestedOperations(operations);
      Object namespace = readField(false, namespaceField, operations);
      if (namespace != null)
        return getCollectionName(namespace);
      else
        return null;
    }

    /**
     * Reads the field named filter, which iterableTrace uses as the find filter. The value may be
     * null, and callers replace null with an empty string.
     */
    public Object getOperationsNamespace(Object operations)
    {
      // filter
      filterField = findField(filterField, operations.getClass(), "filter");
      return readField(false, filterField, operations);
    }

    /**
     * Reads the namespace field into its own slot, separate from namespaceField, and returns the
     * collection name, or null when the namespace is null.
     */
    public String getCollectionNamespace(Object operations)
    {
      // namespace.collectionName
      collectionNamespaceField = findField(collectionNamespaceField, operations.getClass(), "namespace");
      Object namespace = readField(false, collectionNamespaceField, operations);
      if (namespace != null)
        return getCollectionName(namespace);
      else
        return null;
    }

    /**
     * Reads the field named pipeline for aggregation iterables and cursors. A null result is
     * replaced by an empty string by the callers.
     */
    public Object getPipeline(Object operations)
    {
      // pipeline
      pipelineField = findField(pipelineField, operations.getClass(), "pipeline");
      return readField(false, pipelineField, operations);
    }
  }
}
