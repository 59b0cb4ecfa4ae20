/*
 * Instruments the asynchronous MongoDB driver by intercepting collection, database, iterable and
 * batch-cursor methods and swapping each SingleResultCallback argument for a generated wrapper
 * that carries an OperationPayload describing the call. A start handler builds the payload and the
 * wrapper, and its paired end handler releases the context that the start handler entered. When
 * the wrapper's onResult runs, onProbeEvent either finishes the payload, parks it in
 * pendingOperations under the result, or completes a parked one, and resumeAsyncOperation re-wraps
 * later cursor callbacks with a parked payload. finishAsync records an event and feeds counters
 * that fillTelemetryData drains.
 */
package com.zendeno.agent.probe.jdbc;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.async.AsyncPayloadHolder;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.probe.wrapper.WrapperGenerator;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.collections.common.maps.CacheMapBuilder;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.api.agent.probe.ProbeContext;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Extends MongoProbe's interception list and payload builders for the async driver; the
 * contextImpl field, metaData and the recording and detailedEvents flags used throughout are
 * inherited rather than declared here.
 */
public class MongoAsyncProbe extends MongoProbe implements TelemetryProvider {

    /**
     * Summed from getPrimaryCount() of each payload passed to onOperationFinished, and zeroed by
     * fillTelemetryData and when recording is switched off.
     */
    private final AtomicLong callCount;
    /**
     * Sum of getTime(4) over the same payloads as callCount, kept in step with it so
     * fillTelemetryData can average the two over one window.
     */
    private final AtomicLong totalTime;

    /**
     * Payloads parked by onProbeEvent type 1, keyed by the result object; resumeAsyncOperation
     * reads entries without removing them, while completePending and onProbeEvent type 2 remove
     * them.
     */
    private final Map<Object, OperationPayload> pendingOperations;

    public MongoAsyncProbe() {
        callCount = new AtomicLong();
        totalTime = new AtomicLong();
        // Requested with weakKeys, so this map is not meant to be what keeps a parked key
        // reachable; the capacity of 8 is only a starting size.
        pendingOperations = new CacheMapBuilder().initialCapacity(8).weakKeys().makeMap();
    }

    /**
     * Called from finishAsync before the payload itself is recorded: records an info event at the
     * payload's own event index, sets its descriptor from takePendingValue, attaches the event to
     * the context's thread manager, then adds the elapsed time and primary count to the counters.
     */
    @Override
    protected void onOperationFinished(MongoContext mongoContext, OperationPayload operationPayload) {
        PayloadProbeEvent event =
                contextImpl.recordInfoEvent(mongoContext.threadManager, operationPayload,
                        operationPayload.getEventIndex(), null);
        event.setDescriptorByName(contextImpl, operationPayload.takePendingValue());
        contextImpl.attach(mongoContext.threadManager, event);
        totalTime.addAndGet((int) operationPayload.getTime(4));
        callCount.addAndGet(operationPayload.getPrimaryCount());
    }

    /**
     * Drains both counters with getAndSet(0), so each call reports only operations finished since
     * the previous call. Slot 0 gets the count and slot 1 the mean time; for 4 calls totalling
     * 1000, slot 1 is 250, and integer division drops any remainder.
     */
    public void fillTelemetryData(ProbeContext probeContext, long[] telemetryData) {
        long callCountValue = this.callCount.getAndSet(0);
        long totalTimeValue = this.totalTime.getAndSet(0);
        telemetryData[0] = callCountValue;
        if (callCountValue > 0) {
            telemetryData[1] = totalTimeValue / callCountValue;
        } else {
            // Long.MIN_VALUE marks an empty window instead of dividing by zero, so a reader of
            // slot 1 must treat it as no data rather than as a time.
            telemetryData[1] = Long.MIN_VALUE;
        }
    }

    /**
     * The superclass applies the flags first; turning recording off also zeroes both counters, so
     * a later enable does not report operations finished before the pause.
     */
    @Override
    public void setRecording(boolean recording, boolean detailedEvents, boolean extendedMetadata) {
        super.setRecording(recording, detailedEvents, extendedMetadata);
        if (!recording) {
            this.callCount.set(0);
            this.totalTime.set(0);
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Both flags are set on whatever the superclass returned before it is handed back.
        ProbeMetaData metaData = super.getMetaData();
        metaData.deferredOperations(true);
        metaData.async(true);
        return metaData;
    }

    /**
     * Slash-separated internal names, because COLLECTION_CLASS and DATABASE_CLASS are compared
     * against definition class names in wrapSessionMethods and CALLBACK_CLASS is passed to
     * WrapperGenerator as the base for generated wrappers.
     */
    private static final String COLLECTION_CLASS = "com/mongodb/async/client/MongoCollectionImpl";
    private static final String DATABASE_CLASS = "com/mongodb/async/client/MongoDatabaseImpl";
    private static final String CALLBACK_CLASS = "com/zendeno/agent/callee/MongoCallback";
    /**
     * Values used as wrapper types or filter kinds: resumeAsync passes 2 and resumeAsyncKind3
     * passes 3, and the findOneAndUpdate and findOneAndReplace handlers pass 2 as the filter kind.
     */
    private static final int KIND_OTHER2 = 0;
    private static final int KIND_UPDATE = 1;
    private static final int KIND_FIND2 = 2;
    private static final int KIND_AGGREGATE = 3;

    /**
     * Superclass definitions come first and the async ones follow, both copied into one new array;
     * neither source array is modified.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        InterceptionDefinition[] interceptionMethods = super.getInterceptionMethods();
        InterceptionDefinition[] asyncInterceptionMethods = buildMethods();
        InterceptionDefinition[] combinedInterceptionMethods =
                new InterceptionDefinition[interceptionMethods.length + asyncInterceptionMethods.length];
        System.arraycopy(interceptionMethods, 0, combinedInterceptionMethods, 0, interceptionMethods.length);
        System.arraycopy(asyncInterceptionMethods, 0, combinedInterceptionMethods, interceptionMethods.length,
                asyncInterceptionMethods.length);
        return combinedInterceptionMethods;
    }

    /**
     * Each definition names a driver class, method and JVM descriptor; arguments() lists the
     * parameter positions handed to the handler and replaceParameter() the position of the
     * SingleResultCallback, which in every definition here that sets it matches the descriptor,
     * e.g. 2 in count(Bson, CountOptions, callback) and 3 in replaceOne(Bson, Object,
     * UpdateOptions, callback).
     */
    private InterceptionDefinition[] buildMethods() {
        String asyncCursorInterfaceName = "com/mongodb/async/AsyncBatchCursor";
        // One flag word shared by every collection, database and iterable definition; the onResult
        // and cursor definitions use their own values.
        int resultCallbackVisiblePluginFlags = 24832;
        // Shared position sets: {0, 2} passes the first argument and a third-place callback, {0,
        // 3} the first argument and a fourth-place callback, and each single-element set passes
        // just the callback's position. These arrays are reused by many definitions, which is why
        // offsetIndexes builds new ones instead of editing them.
        int[] bindValueParameterAndCallback = new int[] { 0, 2 };
        int[] bindFileParameterAndCallback = new int[] { 0, 3 };
        int[] bindDirectory = new int[] { 0 };
        int[] bindMapName = new int[] { 1 };
        int[] bindFileName = new int[] { 2 };
        // Overloads share handler names: both replaceOne descriptors, updateOne and updateMany all
        // route to queryOpAsync_1, and the four dropIndex overloads all route to
        // otherOpAsync_dropIndex.
        InterceptionDefinition[] builders = new InterceptionDefinition[] {

                new InterceptionDefinition(CALLBACK_CLASS, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V",
                        6144)
                        .handlerName("onResult").arguments(0, 1),

                new InterceptionDefinition(COLLECTION_CLASS, "count",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindValueParameterAndCallback)
                        .handlerName("queryOpAsync_3").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "bulkWrite",
                        "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindValueParameterAndCallback)
                        .handlerName("bulkAsync").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "insertOne",
                        "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindValueParameterAndCallback)
                        .handlerName("insertAsync").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "insertMany",
                        "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindValueParameterAndCallback)
                        .handlerName("insertAsync").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "deleteOne",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindValueParameterAndCallback)
                        .handlerName("queryOpAsync_2").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "deleteMany",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindValueParameterAndCallback)
                        .handlerName("queryOpAsync_2").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "replaceOne",
                        "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileParameterAndCallback)
                        .handlerName("queryOpAsync_1").replaceParameter(3),

                new InterceptionDefinition(COLLECTION_CLASS, "replaceOne",
                        "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileParameterAndCallback)
                        .handlerName("queryOpAsync_1").replaceParameter(3),

                new InterceptionDefinition(COLLECTION_CLASS, "updateOne",
                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileParameterAndCallback)
                        .handlerName("queryOpAsync_1").replaceParameter(3),

                new InterceptionDefinition(COLLECTION_CLASS, "updateMany",
                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileParameterAndCallback)
                        .handlerName("queryOpAsync_1").replaceParameter(3),

                new InterceptionDefinition(COLLECTION_CLASS, "findOneAndDelete",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindValueParameterAndCallback)
                        .handlerName("findOneAndDeleteAsync").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "findOneAndReplace",
                        "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileParameterAndCallback)
                        .handlerName("findOneAndReplaceAsync").replaceParameter(3),

                new InterceptionDefinition(COLLECTION_CLASS, "findOneAndUpdate",
                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileParameterAndCallback)
                        .handlerName("findOneAndUpdateAsync").replaceParameter(3),

                new InterceptionDefinition(COLLECTION_CLASS, "drop",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindDirectory)
                        .handlerName("otherOpAsync_drop").replaceParameter(0),

                new InterceptionDefinition(COLLECTION_CLASS, "createIndex",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileName)
                        .handlerName("otherOpAsync_createIndex").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "createIndexes",
                        "(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindMapName)
                        .handlerName("otherOpAsync_createIndexes").replaceParameter(1),

                new InterceptionDefinition(COLLECTION_CLASS, "createIndexes",
                        "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileName)
                        .handlerName("otherOpAsync_createIndexes").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "dropIndex",
                        "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindMapName)
                        .handlerName("otherOpAsync_dropIndex").replaceParameter(1),

                new InterceptionDefinition(COLLECTION_CLASS, "dropIndex",
                        "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileName)
                        .handlerName("otherOpAsync_dropIndex").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "dropIndex",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindMapName)
                        .handlerName("otherOpAsync_dropIndex").replaceParameter(1),

                new InterceptionDefinition(COLLECTION_CLASS, "dropIndex",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileName)
                        .handlerName("otherOpAsync_dropIndex").replaceParameter(2),

                new InterceptionDefinition(COLLECTION_CLASS, "dropIndexes",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindDirectory)
                        .handlerName("otherOpAsync_dropIndexes").replaceParameter(0),

                new InterceptionDefinition(COLLECTION_CLASS, "dropIndexes",
                        "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindMapName)
                        .handlerName("otherOpAsync_dropIndexes").replaceParameter(1),

                new InterceptionDefinition(COLLECTION_CLASS, "renameCollection",
                        "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileName)
                        .handlerName("otherOpAsync_renameCollection").replaceParameter(2),

                new InterceptionDefinition(DATABASE_CLASS, "drop",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindDirectory)
                        .handlerName("dbOpAsync_drop").replaceParameter(0),

                new InterceptionDefinition(DATABASE_CLASS, "createCollection",
                        "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileName)
                        .handlerName("dbOpAsync_createCollection").replaceParameter(2),

                new InterceptionDefinition(DATABASE_CLASS, "createCollection",
                        "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindMapName)
                        .handlerName("dbOpAsync_createCollection").replaceParameter(1),

                new InterceptionDefinition(DATABASE_CLASS, "createView",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(new int[] { 4 })
                        .handlerName("dbOpAsync_createView").replaceParameter(4),

                new InterceptionDefinition(DATABASE_CLASS, "runCommand",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindFileParameterAndCallback)
                        .handlerName("runCommandAsync").replaceParameter(3),

                new InterceptionDefinition("com/mongodb/async/client/MongoIterableImpl", "batchCursor",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindDirectory)
                        .handlerName("batchCursor").replaceParameter(0),

                new InterceptionDefinition("com/mongodb/async/client/MapReduceIterableImpl", "toCollection",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindDirectory)
                        .handlerName("mrToCollection").replaceParameter(0),

                new InterceptionDefinition("com/mongodb/async/client/AggregateIterableImpl", "toCollection",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        resultCallbackVisiblePluginFlags).arguments(bindDirectory)
                        .handlerName("aggregateToCollection").replaceParameter(0),

                new InterceptionDefinition(
                        asyncCursorInterfaceName, "next", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
                        .handlerName("nextBatch").arguments(bindDirectory).replaceParameter(0),

                new InterceptionDefinition(
                        asyncCursorInterfaceName, "tryNext", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
                        .handlerName("tryNextBatch").arguments(bindDirectory).replaceParameter(0),

                new InterceptionDefinition(
                        asyncCursorInterfaceName, "close", "()V", 6160)
                        .handlerName("closeCursor") };
        // A mutable copy is needed because session variants are appended next, and Arrays.asList
        // on its own is fixed-size.
        List<InterceptionDefinition> builderList = new ArrayList<InterceptionDefinition>(
                Arrays.asList(builders));
        // Both passes read the original builders array, not builderList, so session variants are
        // never themselves re-wrapped; the two session class names give two extra copies of each
        // collection and database definition.
        builderList.addAll(wrapSessionMethods(builders, "com/mongodb/session/ClientSession"));
        builderList.addAll(wrapSessionMethods(builders, "com/mongodb/async/client/ClientSession"));
        return builderList.toArray(new InterceptionDefinition[0]);
    }

    // Session overloads take the client session as an additional first parameter, so all indices shift by one.
    private Collection<? extends InterceptionDefinition> wrapSessionMethods(InterceptionDefinition[] source,
            String sessionClassName) {
        // Only MongoCollectionImpl and MongoDatabaseImpl definitions are copied; the onResult,
        // iterable and cursor entries are skipped. Each copy comes from copy() before editing, so
        // the source definition keeps its own descriptor and positions.
        List<InterceptionDefinition> methods = new ArrayList<InterceptionDefinition>();
        for (InterceptionDefinition builder : source) {
            if (builder.getClassName().equals(DATABASE_CLASS)
                    || builder.getClassName().equals(COLLECTION_CLASS)) {
                InterceptionDefinition wrappedBuilder = builder.copy();
                // substring(1) drops the opening parenthesis, so
                // "(Lcom/mongodb/async/SingleResultCallback;)V" becomes
                // "(Lcom/mongodb/session/ClientSession;Lcom/mongodb/async/SingleResultCallback;)V"
                // for the first session class.
                wrappedBuilder.methodSignature(
                        "(L" + sessionClassName + ";" + wrappedBuilder.getMethodSignature().substring(1));

                // -1 means no replaced parameter and is left as is; otherwise drop's 0 becomes 1
                // to follow the inserted session argument.
                if (wrappedBuilder.getReplacedArgument() > -1) {
                    wrappedBuilder.replaceParameter(wrappedBuilder.getReplacedArgument() + 1);
                }
                // Enter and exit position lists shift together so the handler keeps receiving the
                // same logical arguments as for the plain overload.
                wrappedBuilder.arguments(offsetIndexes(wrappedBuilder.getEnterParameterIndices()));
                wrappedBuilder.setExitParameterIndices(offsetIndexes(wrappedBuilder.getExitParameterIndices()));

                methods.add(wrappedBuilder);
            }
        }
        return methods;
    }

    /**
     * Returns null or an empty array as given, otherwise a new array with every position plus one,
     * e.g. {0, 2} becomes {1, 3}; the input array is never written.
     */
    private int[] offsetIndexes(int[] original) {
        if (original == null || original.length == 0) {
            return original;
        }
        int[] offsetArray = new int[original.length];
        for (int i = 0; i < offsetArray.length; i++) {
            offsetArray[i] = original[i] + 1;
        }
        return offsetArray;
    }

    /**
     * Removes rather than reads the parked payload, so a second call with the same key finds
     * nothing and records nothing. While recording is off, the entry is left in place.
     */
    public void completePending(Class javaClass, Object localData) {
        if (recording) {
            OperationPayload operationPayload = pendingOperations.remove(localData);
            if (operationPayload != null) {
                finishAsync(getContext(), operationPayload);
            }
        }
    }

    /**
     * Both entry points share resumeAsyncOperation and differ only in the wrapper type they
     * request: 2 here and 3 in resumeAsyncKind3.
     */
    public Object resumeAsync(Class thisClass, Object remoteData, Object callback, Class callbackClass)
            throws NoSuchFieldException, IllegalAccessException {
        return resumeAsyncOperation(remoteData, callback, callbackClass, KIND_FIND2);
    }

    public Object resumeAsyncKind3(Class thisClass, Object remoteData, Object callback, Class callbackClass)
            throws NoSuchFieldException, IllegalAccessException {
        return resumeAsyncOperation(remoteData, callback, callbackClass, KIND_AGGREGATE);
    }

    /**
     * Looks up the payload parked under remoteData without removing it, restarts its async timing,
     * and wraps the new callback with remoteData passed as the wrapper's local data. With
     * recording off or no parked entry, the driver's callback is returned unchanged.
     */
    private Object resumeAsyncOperation(Object remoteData, Object callback, Class callbackClass, int kind2)
            throws IllegalAccessException, NoSuchFieldException {
        if (recording) {
            OperationPayload operationPayload = pendingOperations.get(remoteData);
            if (operationPayload != null) {
                ZendeNoThreadManager.restartAsyncTime(operationPayload);
                return invokeCallback(callback, callbackClass, getContext(), operationPayload, remoteData, kind2);
            }
        }
        return callback;
    }

    /**
     * With no readable namespace the driver callback is returned unwrapped; a null filter is
     * described as an empty string. The wrapper gets type 0, so the first result finishes the
     * payload.
     */
    public Object mapReduce(Class thisClass, Object host, Object callback, Class callbackClass)
            throws NoSuchFieldException, IllegalAccessException {
        // This local shadows the inherited contextImpl field: in this method the name means the
        // MongoContext, while helpers such as createOperationWithFlag still use the field.
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            String collectionName = extractNamespace(contextImpl, true, host);
            if (collectionName != null) {
                Object filter = extractFilter(contextImpl, true, host);
                String command = "mapReduce";
                Object query = filter == null ? "" : filter;
                OperationPayload operationPayload = createOperationWithFlag(contextImpl, true, collectionName, command,
                        query, 0, buildOperationDescription(contextImpl, true, collectionName, command, query, 0, false));
                ((ZendeNoThreadManager) contextImpl.threadManager).fillAsync(operationPayload, 4096);
                return invokeCallback(callback, callbackClass, contextImpl, operationPayload, null, 0);
            }
        }
        return callback;
    }

    /**
     * End hooks only release the context; they run whether or not the start hook wrapped anything,
     * which matches findSession entering the context before its other checks.
     */
    public void endAggregateScope(Class thisClass) {
        releaseContext();
    }

    /**
     * Reads the host's fields first with the flag false and, if that throws
     * IllegalArgumentException, once more with true; an exception from the second attempt
     * propagates. A null payload leaves the callback unwrapped.
     */
    public Object findRetry(Class thisClass, Object host, Object callback, Class callbackClass)
            throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            OperationPayload operationPayload = null;
            try {
                operationPayload = buildQueryOperation(contextImpl, false, host);
            } catch (IllegalArgumentException nsfe) {
                operationPayload = buildQueryOperation(contextImpl, true, host);
            }
            if (operationPayload != null) {
                ((ZendeNoThreadManager) contextImpl.threadManager).fillAsync(operationPayload, 4096);
                return invokeCallback(callback, callbackClass, contextImpl, operationPayload, null, 0);
            }
        }
        return callback;
    }

    public void endFindScope(Class thisClass) {
        releaseContext();
    }

    /**
     * Uses the namespace and pipeline fields with an empty command, so the description carries
     * only collection and pipeline; returns null when the namespace read yields null.
     */
    private OperationPayload buildQueryOperation(MongoContext mongoContext, boolean methodUsed, Object host) {
        MongoFieldReader operationsCache = mongoContext.operationCacheFor(host, methodUsed);
        String collectionName = operationsCache.readCollectionNamespace2(methodUsed, host);
        if (collectionName != null) {
            Object filter = operationsCache.readPipeline(methodUsed, host);
            String command = "";
            Object query = filter == null ? "" : filter;
            OperationPayload operationPayload = createOperationWithFlag(mongoContext, true, collectionName, command, query,
                    0, buildOperationDescription(mongoContext, true, collectionName, command, query, 0, false));
            return operationPayload;
        }
        return null;
    }

    /**
     * Same retry as findRetry but over buildIterableOperation, and the wrapper gets type 1, so its
     * result is parked in pendingOperations for later cursor calls instead of being finished at
     * once.
     */
    public Object findRetryIterable(Class thisClass, Object host, Object callback, Class callbackClass)
            throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            OperationPayload operationPayload = null;
            try {
                operationPayload = buildIterableOperation(contextImpl, false, host);
            } catch (IllegalArgumentException nsfe) {
                operationPayload = buildIterableOperation(contextImpl, true, host);
            }
            if (operationPayload != null) {
                ((ZendeNoThreadManager) contextImpl.threadManager).fillAsync(operationPayload, 4096);
                return invokeCallback(callback, callbackClass, contextImpl, operationPayload, null, 1);
            }
        }
        return callback;
    }

    public void endDistinctScope(Class thisClass) {
        releaseContext();
    }

    /**
     * Chooses field readers by the host's class-name suffix. For a DistinctIterableImpl host whose
     * field name reads "status" the command is "distinct status", or "distinct" when the name is
     * null; aggregate hosts keep an empty command. A host matching no suffix leaves collectionName
     * null and yields null.
     */
    private OperationPayload buildIterableOperation(MongoContext mongoContext, boolean methodUsed, Object host) {
        MongoFieldReader operationsCache = mongoContext.operationCacheFor(host, methodUsed);
        String collectionName = null;
        Object query = null;
        String command = "";

        String hostClassName = host.getClass().getName();

        // The four suffixes differ at their ends, so at most one branch applies to any host.
        if (hostClassName.endsWith("FindIterableImpl")) {
            collectionName = operationsCache.readOperationsCollection(methodUsed, host);
            query = operationsCache.readOperations(methodUsed, host);
            command = "find";
        } else if (hostClassName.endsWith("AggregateIterableImpl")) {
            collectionName = operationsCache.readCollectionNamespace2(methodUsed, host);
            query = operationsCache.readPipeline(methodUsed, host);
        } else if (hostClassName.endsWith("MapReduceIterableImpl")) {
            collectionName = operationsCache.readNamespace(methodUsed, host);
            query = operationsCache.readFilter(methodUsed, host);
            command = "mapReduce";
        } else if (hostClassName.endsWith("DistinctIterableImpl")) {
            collectionName = operationsCache.readNamespaceOrOperations(methodUsed, host);
            query = operationsCache.readSecondaryFilter(methodUsed, host);
            String fieldName = operationsCache.readFieldName(methodUsed, host);
            command = fieldName != null ? "distinct " + fieldName : "distinct";
        }

        if (collectionName != null) {
            // An empty string replaces a null query, so the description builders below are not
            // given a null query.
            if (query == null) {
                query = "";
            }
            OperationPayload operationPayload = createOperationWithFlag(mongoContext, true, collectionName, command, query,
                    0, buildOperationDescription(mongoContext, true, collectionName, command, query, 0, false));
            return operationPayload;
        }
        return null;
    }

    /**
     * Requires a non-null command document; passes the literal "$cmd" as host and an empty
     * command, with category 5, the same number the command-log handlers use for their label
     * prefix.
     */
    public Object runCommand(Class thisClass, Object host, Object filter, Object callback,
            Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null && filter != null) {
            return finishOperation(contextImpl, "$cmd", "", filter, 5, callback, callbackClass);
        }
        return callback;
    }

    public void endCommandScopeNoop(Class thisClass) {
        releaseContext();
    }

    /**
     * The label is the optional prefix, then "[$cmd] ", then commandName, appended in
     * finishCommandOperation; without extended events and with commandName "ping" the text is
     * "[$cmd] ping".
     */
    public Object startCommandLog(String commandName, Class thisClass, Object host, Object callback,
            Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            StringBuilder stringBuilder = isExtendedEvents()
                    ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(5)) : new StringBuilder();
            stringBuilder.append("[$cmd] ");
            return finishCommandOperation(commandName, callback, callbackClass, contextImpl, stringBuilder);
        }
        return callback;
    }

    public void endCommandLog(String commandName, Class thisClass) {
        releaseContext();
    }

    /**
     * Same as startCommandLog, except that appendCollectionName's output takes the place of the
     * "[$cmd] " marker.
     */
    public Object startCommandLogWithBuilder(String commandName, Class thisClass, Object host, Object callback,
            Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            StringBuilder stringBuilder = isExtendedEvents()
                    ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(5)) : new StringBuilder();
            appendCollectionName(contextImpl, true, host, stringBuilder);
            return finishCommandOperation(commandName, callback, callbackClass, contextImpl, stringBuilder);
        }
        return callback;
    }

    public void endCommandScope(String commandName, Class thisClass) {
        releaseContext();
    }

    /**
     * One string serves as both name and description, so detailedEvents has no effect here, unlike
     * payloads built through createOperationWithFlag. The payload takes the inherited contextImpl
     * field, since the context parameter here is named mongoContext.
     */
    private Object finishCommandOperation(String commandName, Object callback, Class callbackClass,
            MongoContext mongoContext, StringBuilder stringBuilder)
            throws IllegalAccessException, NoSuchFieldException {
        stringBuilder.append(commandName);
        String str = stringBuilder.toString();
        OperationPayload operationPayload2 = new OperationPayload(contextImpl, 5, str, str, metaData);
        ((ZendeNoThreadManager) mongoContext.threadManager).fillAsync(operationPayload2, 4096);
        return invokeCallback(callback, callbackClass, mongoContext, operationPayload2, null, 0);
    }

    /**
     * The parameter named callback is the operation's first driver argument and is passed on as
     * the filter; callback2 is the driver callback, which findSession checks and which is either
     * wrapped or returned.
     */
    public Object findOneAndUpdate(Class thisClass, Object host, Object callback, Object callback2,
            Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback2);
        if (contextImpl != null) {
            return finishOperation(contextImpl, host, "findOneAndUpdate", callback, KIND_FIND2, callback2, callbackClass);
        }
        return callback2;
    }

    public void endUpdateScope(Class thisClass) {
        releaseContext();
    }

    public Object findOneAndReplace(Class thisClass, Object host, Object callback, Object callback2,
            Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback2);
        if (contextImpl != null) {
            return finishOperation(contextImpl, host, "findOneAndReplace", callback, KIND_FIND2, callback2, callbackClass);
        }
        return callback2;
    }

    public void endReplaceScope(Class thisClass) {
        releaseContext();
    }

    /**
     * Differs from the update and replace handlers only by using filter kind 4 instead of
     * KIND_FIND2.
     */
    public Object findOneAndDelete(Class thisClass, Object host, Object callback, Object callback2,
            Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback2);
        if (contextImpl != null) {
            return finishOperation(contextImpl, host, "findOneAndDelete", callback, 4, callback2, callbackClass);
        }
        return callback2;
    }

    public void endDeleteScope(Class thisClass) {
        releaseContext();
    }

    /**
     * kind selects both the command text and the category through the inherited operationName and
     * operationCategory, so one handler serves several driver methods.
     */
    public Object runByKind(int kind, Class thisClass, Object host, Object filter, Object callback,
            Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            return finishOperation(contextImpl, host, operationName(kind), filter, operationCategory(kind), callback,
                    callbackClass);
        }
        return callback;
    }

    public void endByKind(int kind, Class thisClass) {
        releaseContext();
    }

    /**
     * Shared tail for the filter-based handlers: build a payload named by the non-detailed
     * description, pass it to the thread manager's fillAsync, and wrap with type 0 so the first
     * result finishes it.
     */
    private Object finishOperation(MongoContext mongoContext, Object host, String command, Object filter,
            int filterKind, Object callback, Class callbackClass) throws NoSuchFieldException, IllegalAccessException {
        OperationPayload operationPayload2 = createOperationWithFlag(mongoContext, true, host, command, filter,
                filterKind, buildOperationDescription(mongoContext, true, host, command, filter, filterKind, false));
        ((ZendeNoThreadManager) mongoContext.threadManager).fillAsync(operationPayload2, 4096);
        return invokeCallback(callback, callbackClass, mongoContext, operationPayload2, null, 0);
    }

    /**
     * Label prefix index 3 is shared with insertOneOrMany. With a collection label L and three
     * requests, the name is L followed by "bulk write operation" and the description adds " 3
     * requests".
     */
    public Object bulkWrite(Class thisClass, Object host, List filters, Object callback, Class callbackClass)
            throws IllegalAccessException, NoSuchFieldException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            StringBuilder stringBuilder = isExtendedEvents()
                    ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(3)) : new StringBuilder();
            appendCollectionName(contextImpl, true, host, stringBuilder);
            stringBuilder.append("bulk write operation");
            OperationPayload operationPayload2 = createListBatch(filters, stringBuilder);
            ((ZendeNoThreadManager) contextImpl.threadManager).fillAsync(operationPayload2, 4096);
            // Reassigning callback lets the single return cover both the wrapped and the unwrapped
            // case.
            callback = invokeCallback(callback, callbackClass, contextImpl, operationPayload2, null, 0);
        }
        return callback;
    }

    public void endBulkScope(Class thisClass) {
        releaseContext();
    }

    /**
     * filter is the document or list given to insertOne or insertMany; buildOperationForObject
     * counts it, so a five-element list yields "5 objects" and a single document "1 objects".
     */
    public Object insertOneOrMany(Class thisClass, Object host, Object filter, Object callback,
            Class callbackClass) throws IllegalAccessException, NoSuchFieldException {
        MongoContext contextImpl = findSession(host, callback);
        if (contextImpl != null) {
            StringBuilder stringBuilder = isExtendedEvents()
                    ? new StringBuilder(metaData.getEventMetaData().getLabelPrefix(3)) : new StringBuilder();
            appendCollectionName(contextImpl, true, host, stringBuilder);
            OperationPayload operationPayload2 = buildOperationForObject(filter, contextImpl, stringBuilder);
            ((ZendeNoThreadManager) contextImpl.threadManager).fillAsync(operationPayload2, 4096);
            callback = invokeCallback(callback, callbackClass, contextImpl, operationPayload2, null, 0);
        }
        return callback;
    }

    public void endInsertScope(Class thisClass) {
        releaseContext();
    }

    // Wraps the driver's callback in a generated MongoCallback; the generated wrapper class is cached per context.
    private static Object invokeCallback(Object original, Class wrapped, MongoContext mongoContext,
            OperationPayload operationPayload, Object localData, int kind)
            throws IllegalAccessException, NoSuchFieldException {
        // Only one wrapper factory is kept per context: calls alternating between two callback
        // classes regenerate it each time, and a cleared weak reference also causes regeneration.
        // The payload, local data and type are given to each new wrapper instance.
        WeakReference cachedWrapRef = mongoContext.cachedSessionRef;
        WrapperFactory wrapClassInfo = cachedWrapRef == null ? null : (WrapperFactory) cachedWrapRef.get();
        if (wrapClassInfo == null || wrapClassInfo.getWrappedClass() != wrapped) {
            wrapClassInfo = WrapperGenerator.generate(wrapped, CALLBACK_CLASS, true);
            mongoContext.cachedSessionRef = new WeakReference<>(wrapClassInfo);
        }
        return wrapClassInfo.create(original, operationPayload, localData, kind);
    }

    /**
     * Handles the wrapper's onResult and ignores it without a current context, a proxy or a
     * payload, or when remoteData is non-null. Async time is calculated, then the wrapper type
     * decides: 0 finishes at once, 1 parks the payload under a non-null localData, 2 finishes the
     * payload parked under the holder's data only when localData is null; other types get only the
     * time calculation.
     */
    public void onProbeEvent(Class thisClass, Object proxy, Object localData, Object remoteData) {
        MongoContext mongoContext = currentContext();
        if (mongoContext != null && proxy != null) {
            AsyncPayloadHolder callback = (AsyncPayloadHolder) proxy;
            OperationPayload operationPayload = (OperationPayload) callback.__ejt_getPayload();
            if (operationPayload != null && remoteData == null) {
                ZendeNoThreadManager.calculateAsyncTime(operationPayload);
                switch (callback.__ejt_getType()) {
                    case 0:
                        finishAsync(mongoContext, operationPayload);
                        break;
                    case 1:
                        if (localData != null) {
                            // A null localData parks nothing, so later resume calls for that
                            // operation find no entry and pass their callbacks through unwrapped.
                            pendingOperations.put(localData, operationPayload);
                        }
                        break;
                    case 2:
                        if (localData == null) {
                            // remove, not get, so this path finishes a parked payload at most
                            // once.
                            OperationPayload currentOperationPayload = pendingOperations.remove(callback.__ejt_getData());
                            if (currentOperationPayload != null) {
                                finishAsync(mongoContext, currentOperationPayload);
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Event and counters first, then the payload record; completeOperation performs only the
     * second step.
     */
    protected void finishAsync(MongoContext mongoContext, OperationPayload operationPayload) {
        onOperationFinished(mongoContext, operationPayload);
        contextImpl.recordPayload(mongoContext.threadManager, operationPayload);
    }

    /**
     * Pairs with the enter() in findSession; each end hook here calls it exactly once.
     */
    private void releaseContext() {
        getContext().exit(this);
    }

    /**
     * enter() runs whenever a current context exists, before the host and callback checks, so a
     * null host or an already-wrapped callback still leaves the context entered for the end hook
     * to exit. Returning null for an AsyncPayloadHolder callback keeps a callback from being
     * wrapped twice.
     */
    private MongoContext findSession(Object host, Object callback) {
        MongoContext contextImpl = currentContext();
        if (contextImpl != null && contextImpl.enter() && host != null && !(callback instanceof AsyncPayloadHolder)) {
            return contextImpl;
        } else {
            return null;
        }
    }

    /**
     * Records the payload without calling onOperationFinished, so no info event is attached and
     * the telemetry counters are not touched.
     */
    @Override
    protected void completeOperation(MongoContext mongoContext, OperationPayload operationPayload) {
        contextImpl.recordPayload(mongoContext.threadManager, operationPayload);
    }

    /**
     * command is fixed before the filter is appended, so it never contains the filter: with text
     * "users", number 0 and filter F, command is "users other operations" and description is
     * "users" followed directly by F. The payload is also stored on mongoContext.payload.
     */
    @Override
    protected OperationPayload buildOperation(MongoContext mongoContext, Object filter, StringBuilder stringBuilder,
            int number) {
        String command = number == 0 ? stringBuilder.toString() + " other operations" : stringBuilder.toString();
        if (filter != null) {
            stringBuilder.append(filter);
        }
        String description = stringBuilder.toString();
        OperationPayload payload = new OperationPayload(contextImpl, number, command, description, metaData);
        mongoContext.payload = payload;
        return payload;
    }

    /**
     * The name is the label before the count, the description appends the count with no separator,
     * and category 3 is fixed; the payload is also stored on the context.
     */
    @Override
    protected OperationPayload buildOperationForObject(Object callback, MongoContext mongoContext,
            StringBuilder stringBuilder) {
        String originalName = stringBuilder.toString();
        stringBuilder.append(isSmallInteger(callback)).append(" objects");
        OperationPayload payload = new OperationPayload(contextImpl, 3, originalName, stringBuilder.toString(),
                metaData);
        mongoContext.payload = payload;
        return payload;
    }

    /**
     * Returns a count: a List's size, 1 for any other non-null object and 0 for null; an empty
     * list also gives 0.
     */
    private int isSmallInteger(Object object) {
        if (object != null) {
            if (object instanceof List) {
                return ((List) object).size();
            } else {
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Uses the flag false, unlike the async handlers, and passes its String parameter named filter
     * into the helper's command slot and its Object named command into the helper's filter slot.
     */
    @Override
    protected OperationPayload buildNamedOperation(MongoContext mongoContext, Object original, String filter,
            Object command, int number, String name) {
        OperationPayload payload =
                createOperationWithFlag(mongoContext, false, original, filter, command, number, name);
        mongoContext.payload = payload;
        return payload;
    }

    /**
     * name always becomes the payload name; the description is rebuilt with the final flag true
     * only when detailedEvents is on, otherwise it equals name. The payload takes the inherited
     * contextImpl field, not mongoContext.
     */
    private OperationPayload createOperationWithFlag(MongoContext mongoContext, boolean methodUsed, Object host, String command,
            Object filter, int number, String name) {
        String description = detailedEvents
                ? buildOperationDescription(mongoContext, methodUsed, host, command, filter, number, true) : name;
        return new OperationPayload(contextImpl, number, name, description, metaData);
    }

    /**
     * Same text as bulkWrite produces, but the payload is also stored on the context.
     */
    @Override
    protected OperationPayload buildBulkOperation(List filter, MongoContext mongoContext, StringBuilder stringBuilder) {
        OperationPayload payload = createListBatch(filter, stringBuilder);
        mongoContext.payload = payload;
        return payload;
    }

    /**
     * The name is the text before the count; the description adds a space and the list size, so a
     * null list gives " 0 requests" after the label. The builder passed in is changed, so its text
     * afterwards includes the count.
     */
    private OperationPayload createListBatch(List filter, StringBuilder stringBuilder) {
        String originalName = stringBuilder.toString();
        stringBuilder.append(' ');
        stringBuilder.append(filter == null ? 0 : filter.size()).append(" requests");
        return new OperationPayload(contextImpl, 3, originalName, stringBuilder.toString(), metaData);
    }

    /**
     * Caches reflective Field lookups for the async iterable classes; each slot starts at NO_FIELD
     * and is replaced by whatever resolveField returns for the host's class. The same field name
     * read at different object levels gets separate slots, e.g. namespaceField2 and
     * collectionNamespaceField both read "namespace".
     */
    static class MongoFieldReader extends MongoProbe.ReflectionCache {

        private Field namespaceField2 = NO_FIELD;

        private Field filterField2 = NO_FIELD;

        private Field collectionNamespaceField = NO_FIELD;

        private Field pipelineField = NO_FIELD;
        private Field resultField = NO_FIELD;
        /**
         * Package-private slots for the operations chain: nestedOperationsField is used for the
         * outer object and operationsField2 for the inner one.
         */
        Field nestedOperationsField = NO_FIELD;
        Field operationsField2 = NO_FIELD;

        /**
         * Reads host.operations and hands it to readCollectionNamespace, returning null when that
         * field's value is null.
         */
        private String readOperationsString(boolean methodUsed, Object host) {
            operationsField2 = resolveField(operationsField2, host.getClass(), "operations");
            Object operations = getFieldValue(methodUsed, operationsField2, host);
            if (operations != null) {
                return readCollectionNamespace(methodUsed, operations);
            } else {
                return null;
            }
        }

        /**
         * Walks two levels, host.operations.operations, then applies the namespace reader above to
         * the inner object.
         */
        private String readNestedOperationsString(boolean methodUsed, Object host) {
            nestedOperationsField = resolveField(nestedOperationsField, host.getClass(), "operations");
            Object nestedOperations = getFieldValue(methodUsed, nestedOperationsField, host);
            if (nestedOperations != null) {
                return readOperationsString(methodUsed, nestedOperations);
            } else {
                return null;
            }
        }

        // Falls back to the nested operations object when the iterable has no namespace field.
        public String readOperationsCollection(boolean methodUsed, Object host) {
            // A null slot, left by an earlier resolveField, skips the lookup and goes straight to
            // the nested operations chain on every later call.
            if (namespaceField2 == null) {
                return readNestedOperationsString(methodUsed, host);
            }
            namespaceField2 = resolveField(namespaceField2, host.getClass(), "namespace");
            if (namespaceField2 == null) {
                return readNestedOperationsString(methodUsed, host);
            }
            // A field that exists but holds null yields null without trying the nested fallback.
            Object operationsNamespace = getFieldValue(methodUsed, namespaceField2, host);
            if (operationsNamespace != null) {
                return readCollectionName(methodUsed, operationsNamespace);
            } else {
                return null;
            }
        }

        /**
         * Reads the host's "filter" field, which buildIterableOperation uses as the query for find
         * iterables.
         */
        public Object readOperations(boolean methodUsed, Object host) {
            filterField2 = resolveField(filterField2, host.getClass(), "filter");
            return getFieldValue(methodUsed, filterField2, host);
        }

        /**
         * Has its own "namespace" slot, shared by the aggregate path and buildQueryOperation and
         * kept apart from namespaceField2, which serves find iterables.
         */
        public String readCollectionNamespace2(boolean methodUsed, Object host) {
            collectionNamespaceField = resolveField(collectionNamespaceField, host.getClass(), "namespace");
            Object collectionNamespace = getFieldValue(methodUsed, collectionNamespaceField, host);
            if (collectionNamespace != null) {
                return readCollectionName(methodUsed, collectionNamespace);
            } else {
                return null;
            }
        }

        /**
         * Reads "pipeline", the query for aggregate hosts and buildQueryOperation; both callers
         * turn a null result into an empty string.
         */
        public Object readPipeline(boolean methodUsed, Object host) {
            pipelineField = resolveField(pipelineField, host.getClass(), "pipeline");
            return getFieldValue(methodUsed, pipelineField, host);
        }
    }
}
