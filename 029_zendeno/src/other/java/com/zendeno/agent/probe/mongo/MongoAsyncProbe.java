/*
 * Instruments the asynchronous MongoDB Java driver so that its calls become timed probe events.
 * The interception definitions send driver methods to the trace methods here, including the
 * ClientSession overloads and the internal executeAsync operations. Each trace method reads a
 * namespace and query through a resolver, builds a MongoEvent and queues it on the current
 * thread's buffer. It then returns the callback, wrapped so the event travels with it when the
 * resolver supplies a wrapper factory. When a wrapped callback fires, onEvent records the async
 * time and either finishes the event at once or parks it in pendingOperations until a matching end
 * call. Finished events feed two counters that fillTelemetryData drains into a count and an
 * average.
 */
package com.zendeno.agent.probe.mongo;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.TelemetryFiller;
import com.zendeno.agent.probe.event.PayloadProbeEvent;
import com.zendeno.agent.probe.recording.ProbeContext;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.wrapper.CallbackWrapperFactory;
import com.zendeno.agent.probe.wrapper.WrappedCallback;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LoaderContextType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

public class MongoAsyncProbe extends AbstractMongoProbe implements TelemetryFiller
{
    /**
     * Internal class name of the mongo3 async collection implementation. copyDefinitionsForSession
     * uses it to pick the entries that get ClientSession overloads.
     */
    private static final String collectionImplClass="com/mongodb/async/client/MongoCollectionImpl";

    /**
     * Internal class name of the mongo3 async database implementation. It is matched together with
     * collectionImplClass when the session copies are made.
     */
    private static final String databaseImplClass="com/mongodb/async/client/MongoDatabaseImpl";

    /**
     * Method name shared by every mongo4 operation class intercepted in
     * mongo4OperationDefinitions; only the class and the read or write binding signature differ
     * between those entries.
     */
    private static final String executeAsyncMethod="executeAsync";

    /** The number of operations we've seen **/
    private final LongAdder operationCount = new LongAdder();
    /** The sum of all the timers **/
    private final LongAdder totalAsyncTime = new LongAdder();

    /**
     * Class whose onResult(Object, Throwable) is hooked for mongo3, so the callback result can be
     * tied back to its request.
     */
    public static final String mongo3CallbackClass = "com/jprofiler/agent/callee/Mongo3Callback";
    /**
     * The same onResult hook as mongo3CallbackClass, registered in mongo4Definitions for the
     * mongo4 callback class.
     */
    public static final String mongo4CallbackClass="com/jprofiler/agent/callee/Mongo4Callback";

    /**
     * Wrapper type for events that onEvent finishes as soon as their callback fires. Several trace
     * methods also pass it as the event type.
     */
    private static final int OP_OTHER = 0;

    /**
     * Wrapper type for events that onEvent parks in pendingOperations under the correlation
     * object. Of the code shown, only traceCursorCall uses it.
     */
    private static final int OP_READ = 1;

    /**
     * Wrapper type, passed by resumeAsyncOperation, whose callback ends a parked operation found
     * by the wrapper's data. It is also the event type for updates and replaces, and the callback
     * index for some mongo3 definitions whose callback is argument 2.
     */
    private static final int OP_WRITE = 2;

    /**
     * Wrapper type passed by completeAsyncOperation; onEvent's switch has no case for it. It is
     * also the event type for bulk and insert events, and the callback index for definitions whose
     * callback is argument 3.
     */
    private static final int OP_COMMAND = 3;

    /** Pending operations by correlation object **/
    private final Map<Object,MongoEvent> pendingOperations=
            new com.zendeno.agent.util.a.a.b.g().f(8).j().e();

    public MongoAsyncProbe() {
        super(true);
    }

    /**
     * Drains both counters, so each call covers only the operations finished since the previous
     * call. For example, 4 operations with a total time of 100 give slot 0 = 4 and slot 1 = 100 /
     * 4 = 25. With no operations, slot 1 gets Long.MIN_VALUE so that it is not read as a zero
     * average.
     */
    @Override
    public void fillTelemetryData(ProbeContext context, long[] telemetryData)
    {
        long count = operationCount.sumThenReset();
        long overall = totalAsyncTime.sumThenReset();

        telemetryData[0]=count;
        if (count > 0)
        {
            // Integer division, so a total of 10 over 3 operations gives 3.
            telemetryData[1]=overall/count;
        }
        else
        {
            telemetryData[1]=Long.MIN_VALUE;
        }
    }

    /**
     * Passes the flags to the base probe first. When recording stops it clears both counters, so a
     * later session does not report time left over from the earlier one.
     */
    @Override
    public void setRecording(boolean recording, boolean includeStackTraces, boolean detailedEvents)
    {
        super.setRecording(recording, includeStackTraces, detailedEvents);
        if (!recording)
        {
            operationCount.reset();
            totalAsyncTime.reset();
        }
    }

    /**
     * Takes the base metadata and marks it for deferred and async operations. Events here are
     * finished in callbacks, after the intercepted call has returned.
     */
    @Override
    public ProbeMetaData getMetaData()
    {
        ProbeMetaData metaData = super.getMetaData();
        metaData.deferredOperations(true);
        metaData.async(true);
        return metaData;
    }

    /**
     * Joins the base probe's definitions with the mongo3 set, including its session copies, and
     * the mongo4 set, in that order.
     */
    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        return combine(super.getInterceptionMethods(),mongo3Definitions(),mongo4Definitions());
    }

    /**
     * Builds the mongo3 interception table. Each driver method that takes a SingleResultCallback
     * is sent to a named handler, with argumentIndexes choosing the arguments passed along and
     * callbackIndex giving the position of the callback to wrap. The three flag values are passed
     * to InterceptionDefinition unchanged: callback-taking methods share callbackFlags, the cursor
     * methods use cursorFlags, and the onResult hook uses resultFlags. Some entries give the
     * callback index as an OP_ constant whose value equals the callback position, such as OP_WRITE
     * for argument 2 and OP_COMMAND for argument 3.
     */
    private InterceptionDefinition[] mongo3Definitions() {
        final String  CALLEE=mongo3CallbackClass;
        final long resultFlags = 34359744512L;
        final long callbackFlags = 34359763200L;
        final long cursorFlags = 34359744528L;
        //Interception for the mongo3 callback
        InterceptionDefinition[] mongo3Interceptions=new InterceptionDefinition[]{

                // correlate the request with onResult
                new InterceptionDefinition(CALLEE,
                        "onResult",
                        "(Ljava/lang/Object;Ljava/lang/Throwable;)V", resultFlags).handler("onResult").argumentIndexes(new int[]{0,1}),


                new InterceptionDefinition(collectionImplClass,
                        "count",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,2}).handler("queryOpAsync_3").callbackIndex(2).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, // Bulk request
                        "bulkWrite",
                        "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,2}).handler("bulkAsync").callbackIndex(OP_WRITE).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, // Inserts
                        "insertOne",
                        "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,2}).handler("insertAsync").callbackIndex(OP_WRITE).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, // Inserts
                        "insertMany",
                        "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,2}).handler("insertAsync").callbackIndex(OP_WRITE).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, // Delete operations
                        "deleteOne",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,2}).handler("queryOpAsync_2").callbackIndex(OP_WRITE).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass, // Delete operations
                        "deleteMany",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,2}).handler("queryOpAsync_2").callbackIndex(OP_WRITE).loaderContext(LoaderContextType.MONGO_3_ASYNC),


                new InterceptionDefinition(collectionImplClass,
                        "replaceOne",
                        "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("queryOpAsync_1").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "replaceOne",
                        "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("queryOpAsync_1").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "updateOne",
                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("queryOpAsync_1").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "updateOne",
                        "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("queryOpAsync_1").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "updateMany",
                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("queryOpAsync_1").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "updateMany",
                        "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("queryOpAsync_1").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),


                new InterceptionDefinition(collectionImplClass,
                        "findOneAndDelete",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,2}).handler("findOneAndDeleteAsync").callbackIndex(OP_WRITE).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "findOneAndReplace",
                        "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("findOneAndReplaceAsync").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "findOneAndUpdate",
                        "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("findOneAndUpdateAsync").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "findOneAndUpdate",
                        "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("findOneAndUpdateAsync").callbackIndex(OP_COMMAND).loaderContext(LoaderContextType.MONGO_3_ASYNC),



                //Other operations
                new InterceptionDefinition(collectionImplClass,
                        "drop",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0}).handler("otherOpAsync_drop").callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "createIndex",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{2}).handler("otherOpAsync_createIndex").callbackIndex(2).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "createIndexes",
                        "(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{1}).handler("otherOpAsync_createIndexes").callbackIndex(1).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "createIndexes",
                        "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{2}).handler("otherOpAsync_createIndexes").callbackIndex(2).loaderContext(LoaderContextType.MONGO_3_ASYNC),


                new InterceptionDefinition(collectionImplClass,
                        "dropIndex",
                        "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{1}).handler("otherOpAsync_dropIndex").callbackIndex(1).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "dropIndex",
                        "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{2}).handler("otherOpAsync_dropIndex").callbackIndex(2).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "dropIndex",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{1}).handler("otherOpAsync_dropIndex").callbackIndex(1).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "dropIndex",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{2}).handler("otherOpAsync_dropIndex").callbackIndex(2).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "dropIndexes",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0}).handler("otherOpAsync_dropIndexes").callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "dropIndexes",
                        "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{1}).handler("otherOpAsync_dropIndexes").callbackIndex(1).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(collectionImplClass,
                        "renameCollection",
                        "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{2}).handler("otherOpAsync_renameCollection").callbackIndex(2).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass,
                        "drop",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0}).handler("dbOpAsync_drop").callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass,
                        "createCollection",
                        "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{2}).handler("dbOpAsync_createCollection").callbackIndex(2).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass,
                        "createCollection",
                        "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{1}).handler("dbOpAsync_createCollection").callbackIndex(1).loaderContext(LoaderContextType.MONGO_3_ASYNC),


                new InterceptionDefinition(databaseImplClass,
                        "createView",
                        "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{4}).handler("dbOpAsync_createView").callbackIndex(4).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition(databaseImplClass,
                        "runCommand",
                        "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0,3}).handler("runCommandAsync").callbackIndex(3).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                //Iterable class
                new InterceptionDefinition("com/mongodb/async/client/MongoIterableImpl",
                        "batchCursor",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0}).handler("batchCursor").callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition("com/mongodb/async/client/MapReduceIterableImpl",
                        "toCollection",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0}).handler("mrToCollection").callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition("com/mongodb/async/client/AggregateIterableImpl",
                        "toCollection",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        callbackFlags).argumentIndexes(new int[]{0}).handler("aggregateToCollection").callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                //Cursor
                new InterceptionDefinition("com/mongodb/async/AsyncBatchCursor",
                        "next",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        cursorFlags).handler("nextBatch").argumentIndexes(new int[]{0}).callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition("com/mongodb/async/AsyncBatchCursor",
                        "tryNext",
                        "(Lcom/mongodb/async/SingleResultCallback;)V",
                        cursorFlags).handler("tryNextBatch").argumentIndexes(new int[]{0}).callbackIndex(OP_OTHER).loaderContext(LoaderContextType.MONGO_3_ASYNC),

                new InterceptionDefinition("com/mongodb/async/AsyncBatchCursor",
                        "close",
                        "()V",
                        cursorFlags).handler("closeCursor")

        };

        // Starts from the plain definitions, then adds copies for the two ClientSession classes
        // the driver has used. After this, each collection and database entry appears three times:
        // without a session and with each session type.
        List<InterceptionDefinition> interceptions=new ArrayList<>(Arrays.asList(mongo3Interceptions));
        interceptions.addAll(copyDefinitionsForSession(mongo3Interceptions,"com/mongodb/session/ClientSession",databaseImplClass,collectionImplClass));
        interceptions.addAll(copyDefinitionsForSession(mongo3Interceptions,"com/mongodb/async/client/ClientSession",databaseImplClass,collectionImplClass));
        // Passing a zero-length array lets toArray allocate the array of the right size.
        return interceptions.toArray(new InterceptionDefinition[0]);
    }

    /**
     * Copies the database and collection definitions for the overloads that take a session as first parameter
     */
    private Collection<? extends InterceptionDefinition> copyDefinitionsForSession(final InterceptionDefinition[] mongo3Interceptions, final String sessionClass,
                                                                                   final String databaseImplClass, final String collectionImplClass) {
        // Collects the copies only; the input array is not changed, because each entry is copied
        // before it is edited.
        List<InterceptionDefinition> definitions=new ArrayList<>();
        for (InterceptionDefinition interceptionDefinition : mongo3Interceptions) {
            if (
                    interceptionDefinition.getClassName().equals(databaseImplClass) ||
                    interceptionDefinition.getClassName().equals(collectionImplClass))
            {
                final InterceptionDefinition id = interceptionDefinition.copy();
                // Inserts the session type as the new first parameter. For example,
                // "(Lorg/bson/conversions/Bson;...)V" becomes
                // "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;...)V".
                // substring(1) removes only the opening parenthesis.
                id.setDescriptor("(L"+sessionClass+";"+id.getDescriptor().substring(1));
                // A callback index of -1 or below is left as is, because it does not point at an
                // argument.
                if (id.getCallbackIndex()>-1)
                {
                    id.callbackIndex(id.getCallbackIndex()+1);
                }
                // Every argument moves one place to the right, so an index list {0,2} becomes
                // {1,3} and still points at the same values.
                id.argumentIndexes(shiftIndexes(id.getArgumentIndexes()));
                id.extraArgumentIndexes(shiftIndexes(id.getExtraArgumentIndexes()));
                definitions.add(id);
            }
        }
        return definitions;
    }

    /**
     * Builds the mongo4 table: the onResult hook for the mongo4 callback class, plus two copies of
     * the operation definitions. This covers an executeAsync signature with an OperationContext
     * parameter and one without it.
     */
    private InterceptionDefinition[] mongo4Definitions()
    {
        InterceptionDefinition[] callbacks=
                new InterceptionDefinition[]{

                // correlate the request with onResult
                new InterceptionDefinition(mongo4CallbackClass,
                        "onResult",
                        "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 34359744512L).handler("onResult").argumentIndexes(new int[]{0,1}),

                };

        // In the three-argument signatures the callback is at index 2; in the two-argument
        // signatures it is at index 1. That index is passed through as i.
        return combine(callbacks,
                mongo4OperationDefinitions("(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
                        "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
                        2),

                mongo4OperationDefinitions("(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V",
                        "(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V",
                        1)
        );
    }

    /**
     * Builds one definition per internal operation class, choosing the write or read binding
     * signature by what the operation does. The index i serves as both the only forwarded argument
     * and the callback position, so each handler receives just the callback.
     * AggregateToCollectionOperation is registered with both signatures, so it is matched
     * whichever binding it uses.
     */
    private InterceptionDefinition[] mongo4OperationDefinitions(String signatureWrite, String signatureRead, int i)
    {
        // Uses the same flag value as the mongo3 callback-taking methods.
        final long callbackFlags = 34359763200L;
        InterceptionDefinition[] result=
                new InterceptionDefinition[]{
                        new InterceptionDefinition("com.mongodb.internal.operation.DropDatabaseOperation", // triggered by MongoDatabase.drop()
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("dbOpAsync_drop").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.CreateViewOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("dbOpAsync_createView").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.CreateCollectionOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("dbOpAsync_createCollection").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.MixedBulkWriteOperation", // bulk operations
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("bulkAsync4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.CreateIndexesOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("createIndexes4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.BaseFindAndModifyOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("findAndModify4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.FindOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("find4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.CountOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("count4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),
                        //Map reduce in line
                        new InterceptionDefinition("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("mapInline4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.MapReduceToCollectionOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("mapCollection4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.AggregateOperationImpl",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("aggregate4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.AggregateToCollectionOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("aggregateCollection4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.AggregateToCollectionOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("aggregateCollection4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.DistinctOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("distinct4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.CommandReadOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("commandRead4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.CommandWriteOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("commandWrite4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.DropIndexOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("dropIndex4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.RenameCollectionOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("renameCollection4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.DropCollectionOperation",
                                executeAsyncMethod,
                                signatureWrite,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("dropCollection4").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.CountDocumentsOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("countDoc43").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),

                        new InterceptionDefinition("com.mongodb.internal.operation.EstimatedDocumentCountOperation",
                                executeAsyncMethod,
                                signatureRead,
                                callbackFlags).argumentIndexes(new int[]{i}).handler("countEst43").callbackIndex(i).loaderContext(LoaderContextType.MONGO_4_ASYNC),



                };

        return result;

    }

    /**
     * Returns a new array with every index raised by one; for example, {0,2} gives {1,3}. A null
     * or empty array is returned as it is, so missing extra-argument indexes stay missing.
     */
    private int[] shiftIndexes(final int[] t) {
        if (t==null || t.length==0)
        {
            return t;
        }
        int[] moved=new int[t.length];
        for (int i = 0; i < moved.length; i++) {
            moved[i]=t[i]+1;
        }
        return moved;
    }

    /**
     * Closes an operation that was parked in pendingOperations under this key. It does nothing
     * while recording is off or when the key is unknown, so a second call for the same operation
     * is ignored. remove, not get, keeps the event from being finished twice.
     */
    public void endPendingOperation(Object operation)
    {
        if (recording)
        {
            // Taking the entry out of the map also frees it, so parked operations do not pile up
            // once they are done.
            MongoEvent event = pendingOperations.remove(operation);
            if (event != null)
            {
                // The event is finished on the thread making this call, which need not be the
                // thread that started it.
                final ThreadState threadState = getThreadState();
                finishOperation(threadState,event);
            }
        }
    }

    /**
     * Wraps the callback for a continuation of a parked operation with type OP_WRITE. onEvent then
     * ends that operation when the callback fires. The checked reflection exceptions come from the
     * wrapper factory path in createProbeObject.
     */
    public Object resumeAsyncOperation(MongoResolver resolver,
                                       Object operation,Object callback)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
    {
       return resumeTracked(resolver,operation, callback, OP_WRITE);
    }

    /**
     * Like resumeAsyncOperation, but with type OP_COMMAND. onEvent's switch has no case for that
     * type, so the callback only records async time.
     */
    public Object completeAsyncOperation(MongoResolver resolver, Object operation,Object callback)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException
    {
      return resumeTracked(resolver, operation, callback, OP_COMMAND);
    }

    /**
     * Looks up the parked event without removing it, so it stays available for the later end
     * callback. If the event is found, its async timer restarts and the callback is wrapped with
     * the operation as the wrapper's data; otherwise the original callback is returned unchanged.
     */
    private Object resumeTracked(MongoResolver resolver, Object operation, Object callback, int type)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (recording)
        {
            MongoEvent event = pendingOperations.get(operation);
            if (event != null)
            {
                // Restarting first makes the next calculateAsyncTime measure from this point
                // rather than from the first start.
                ZendeNoThreadManager.restartAsyncTime(event);
                return createProbeObject(callback, resolver, event,operation,type);
            }
        }
        return callback;
    }

    /**
     * Traces a map-reduce call on an iterable-like object. Namespace and query come from the
     * resolver. If no namespace can be read, no event is made and the callback is returned as it
     * is.
     */
    public Object instrumentMapReduce(MongoResolver resolver, Object collection, Object callback)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoEvent event;
        ThreadState t;

        t = stateFor(collection,callback);
        if (t==null)
        {
            return callback;
        }

        final String database = resolver.getMapReduceNamespace(collection);

        if (database != null)
        {
            Object fields = resolver.getMapReduceQuery(collection);
            String s="mapReduce";
            // A missing query is replaced by an empty string, so the signature always has a query
            // part.
            if (fields==null)
                fields="";
            // The signature is built without query values; createEvent decides whether to rebuild
            // it with values.
            event = createEvent(resolver,database, s, fields, 0,
                    buildSignature(resolver,database, s, fields, 0, false));

            // The event is queued on the thread's buffer now and finished later from the wrapped
            // callback.
            t.buffer.fillAsync(event, 4096);
            // OP_OTHER means onEvent finishes the event as soon as the callback fires. There is no
            // correlation object, so null is passed.
            return createProbeObject(callback, resolver, event,null,OP_OTHER);
        }
        return callback;
    }

    /**
     * Must follow instrumentMapReduce, because finishProbe exits the probe on the current thread's
     * state.
     */
    public void afterInstrumentMapReduce()
    {
        finishProbe();
    }


    /**
     * Traces an aggregate-style collection call. Here callback is the object the resolver reads,
     * and callee is what gets wrapped and returned. If no event can be built, callee is returned
     * unwrapped.
     */
    public Object traceCollectionCall(MongoNameResolver resolver, Object callback, Object callee) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoEvent event;
        ThreadState t;

        t = stateFor(callback,callee);
        if (t==null)
        {
            return callee;
        }
        // create the collection event if it exists
        event = createCollectionEvent(resolver, callback);
        if (event == null)
        {
            return callee;
        }

        t.buffer.fillAsync(event, 4096);
        return createProbeObject(callee, resolver, event,null,OP_OTHER);
    }

    public void afterCollectionCall()
    {
        finishProbe();
    }


    /**
     * Builds an event from the aggregate namespace and pipeline, with an empty operation name.
     * Returns null when there is no namespace, which tells the caller to skip the trace.
     */
    private MongoEvent createCollectionEvent(MongoNameResolver resolver, Object callback)
    {
        MongoEvent event;
        final String ns = resolver.getAggregateNamespace(callback);

        if (ns != null)
        {
            // A null pipeline becomes an empty string, as in the other event builders here.
            Object query = resolver.getAggregatePipeline(callback);
            if (query==null)
                query="";
            String op = "";
            event = createEvent(resolver,ns, op, query, OP_OTHER,
                    buildSignature(resolver,ns, op, query, OP_OTHER, false));
            return event;
        }
        return null;
    }

    /**
     * Traces a batch cursor request on an iterable. Because it wraps with OP_READ, onEvent parks
     * the event by correlation instead of finishing it.
     */
    public Object traceCursorCall(MongoNameResolver resolver, Object cursor, Object callback) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoEvent event;
        ThreadState t;

        t = stateFor(cursor,callback);
        if (t==null)
        {
            return callback;
        }
        // create the cursor event if the iterable is known
        event = createCursorEvent(resolver, cursor);
        if (event == null)
        {
            return callback;
        }

        t.buffer.fillAsync(event, 4096);
        return createProbeObject(callback, resolver, event,null, OP_READ);
    }

    public void afterCursorCall()
    {
        finishProbe();
    }


    /**
     * Chooses the resolver getters by the suffix of the runtime class name, covering find,
     * aggregate, map-reduce and distinct iterables. Any other class returns null and is not
     * traced. For example, a class ending in "DistinctIterableImpl" whose field name is "age"
     * yields the operation name "distinct age".
     */
    private MongoEvent createCursorEvent(MongoNameResolver resolver, Object cursor)
    {
        MongoEvent event;
        // getClass assumes cursor is not null; stateFor has already turned a null first argument
        // into an early return in traceCursorCall.
        final String className = cursor.getClass().getName();
        final String database; // namespace
        final Object query; // query
        String operation="";
        if (className.endsWith("FindIterableImpl"))
        {
            database = resolver.getFindNamespace(cursor);
            query = resolver.getFindFilter(cursor);
            operation="find";
        }
        else if (className.endsWith("AggregateIterableImpl"))
        {
            database = resolver.getAggregateNamespace(cursor);
            query = resolver.getAggregatePipeline(cursor);
            operation="";
        }
        else if (className.endsWith("MapReduceIterableImpl"))
        {
            database = resolver.getMapReduceNamespace(cursor);
            query = resolver.getMapReduceQuery(cursor);
            operation="mapReduce";
        }
        else if (className.endsWith("DistinctIterableImpl"))
        {
            database = resolver.getDistinctNamespace(cursor);
            query = resolver.getDistinctFilter(cursor);
            String distinctBy = resolver.getDistinctFieldName(cursor);
            if (distinctBy != null)
            {
                operation = "distinct " + distinctBy;
            }
            else
            {
                operation = "distinct";
            }
        }
        else
        {
            return null;
        }

        // A null namespace gives no event, even when the class name matched.
        if (database != null)
        {
            // A null query becomes an empty string before the signature is built.
            final Object o;
            if (query==null)
            {
                o = "";
            }
            else
            {
                o = query;
            }
            event = createEvent(resolver,database, operation, o, 0,
                    buildSignature(resolver,database, operation, o, 0, false));
            return event;
        }

        return null;
    }

    /**
     * Traces a command sent to the $cmd namespace
     */
    public Object traceCommand(MongoResolver resolver, Object database, Object body, Object callee)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // Returns callee unwrapped when the thread is not tracing, the database is null, or callee
        // is already wrapped.
        ThreadState t;

        t = stateFor(database, callee);
        if (t == null)
        {
            return callee;
        }
        // Without a command body there is nothing to describe, so no event is queued.
        if (body != null)
        {
            // Records the body as the query on the fixed "$cmd" namespace with event type 5, the
            // type the other command-style traces here use.
            return recordOperation(t, resolver, "$cmd", "", body, 5, callee);
        }
        else
        {
            return callee;
        }

    }

    public void afterCommand()
    {
        finishProbe();
    }

    /**
     * Traces a named operation on the $cmd namespace
     */
    public Object traceNamedCommand(String name, MongoResolver resolver, Object collection, Object callee)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        ThreadState t;

        // The event name is "[$cmd] " followed by the operation name. In detailed mode it is
        // prefixed with the label for event type 5. For example, "ping" in non-detailed mode gives
        // "[$cmd] ping".
        t = stateFor(collection, callee);
        if (t == null) {
            return callee;
        }
        StringBuilder eventName = isDetailed() ? new StringBuilder(metaData.getEventMetaData().getTypeLabel(5)) : new StringBuilder();

        eventName.append("[$cmd] ");
        return recordWithBuilder(resolver, name, callee, t, eventName);
    }

    public void afterNamedCommand()
    {
        finishProbe();
    }

    /**
     * Traces a named operation on the namespace of a collection
     */
    public Object traceNamedCommandWithBuilder(String name, MongoResolver resolver, Object collection, Object callee)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // Like traceNamedCommand, but the prefix is the collection's namespace written by
        // appendNamespace instead of "[$cmd] ".
        ThreadState t;

        t = stateFor(collection, callee);
        if (t == null) {
            return callee;
        }

        StringBuilder eventName = isDetailed() ? new StringBuilder(metaData.getEventMetaData().getTypeLabel(5)) : new StringBuilder();

        appendNamespace(resolver, collection, eventName);
        return recordWithBuilder(resolver, name, callee, t, eventName);
    }

    /**
     * Appends the name and uses the full text as both the description and the signature, so these
     * events carry no query part. Type 5 and wrapper type OP_OTHER mean the event is finished as
     * soon as the callback fires.
     */
    private Object recordWithBuilder(MongoResolver resolver, String name, Object callee, ThreadState t, StringBuilder eventName) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        eventName.append(name);
        String s = eventName.toString();
        MongoEvent myEvent = new MongoEvent(contextImpl, 5, s, s, metaData);
        t.buffer.fillAsync(myEvent, 4096);
        return createProbeObject(callee, resolver, myEvent,null,OP_OTHER);
    }


    public void afterNamedCommandWithBuilder()
    {
        finishProbe();
    }

    /**
     * Traces findOneAndUpdate on a collection
     */
    public Object traceFindOneAndUpdate(MongoResolver resolver, Object collection, Object fields, Object callee) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // Records the update with event type OP_WRITE, using fields as the query part of the
        // signature.
        ThreadState t;

        t = stateFor(collection,callee);
        if (t==null)
        {
            return callee;
        }
        return recordOperation(t, resolver, collection, "findOneAndUpdate", fields, OP_WRITE, callee);
    }

    public void afterFindOneAndUpdate()
    {
        finishProbe();
    }

    /**
     * Traces findOneAndReplace on a collection
     */
    public Object traceFindOneAndReplace(MongoResolver resolver, Object collection, Object fields, Object callee) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // Records the replace with event type OP_WRITE, like findOneAndUpdate.
        ThreadState t;

        t = stateFor(collection,callee);
        if (t==null)
        {
            return callee;
        }
        return recordOperation(t, resolver, collection, "findOneAndReplace", fields, OP_WRITE, callee);
    }

    public void afterFindOneAndReplace()
    {
        finishProbe();
    }

    /**
     * Traces findOneAndDelete on a collection
     */
    public Object traceFindOneAndDelete(MongoResolver resolver, Object collection, Object filter, Object callee) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // Uses event type 4, the same type the delete branches in traceWriteOperation and
        // traceFindOneAndOperation use.
        ThreadState t;

        t = stateFor(collection,callee);
        if (t==null)
        {
            return callee;
        }
        return recordOperation(t, resolver, collection, "findOneAndDelete", filter, 4, callee);
    }

    public void afterFindOneAndDelete()
    {
        finishProbe();
    }

    /**
     * Both the operation name and the event type come from the base probe's mappings of the same
     * type code.
     */
    public Object traceOperationByType(int type, MongoResolver resolver, Object collection, Object operation, Object callee) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        ThreadState t;
        t = stateFor(collection,callee);
        if (t==null)
        {
            return callee;
        }
        return recordOperation(t, resolver, collection, getOperationName(type), operation,getEventType(type), callee);
    }

    public void afterOperationByType()
    {
        finishProbe();
    }

    /**
     * Shared path for the query-based traces: it builds the event with a value-free signature,
     * queues it on the buffer, and returns the callee wrapped with type OP_OTHER and no
     * correlation. collection may be a driver object or a namespace string; both go to the
     * resolver when the signature is built.
     */
    private Object recordOperation(ThreadState t, MongoResolver resolver, Object collection, String name, Object query, int type, Object callee) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoEvent event;
        event = createEvent(resolver,collection, name, query, type,
                buildSignature(resolver,collection, name, query, type, false));
        t.buffer.fillAsync(event, 4096);

        return createProbeObject(callee, resolver, event,null,OP_OTHER);
    }

    /**
     * Traces the write requests of a bulk write operation
     */
    public Object traceWriteOperation(MongoOperationResolver resolver, Object callback, Object callee) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // Traces a mixed bulk write. The write type reported by the resolver selects the event
        // shape: INSERT gives an object count, BULK_WRITE gives a request count, DELETE gives a
        // type 4 query event, and any other type is treated as an update with OP_WRITE.
        MongoEvent event;
        ThreadState t;

        t = stateFor(callback,callee);
        if (t==null)
        {
            return callee;
        }
        final String ns = resolver.getWriteNamespace(callback);
        final List<?> requests = resolver.getWriteRequests(callback);
        final String op = resolver.getWriteType(requests);

        // Defaults: no query and type OP_COMMAND. These hold for INSERT and BULK_WRITE, which skip
        // the block below.
        Object query = "";
        int type=OP_COMMAND;

        boolean insert = op.equals("INSERT");
        if (!insert && !op.equals("BULK_WRITE"))
        {
            if (op.equals("DELETE"))
            {
                type = 4;
                // A filter is taken only when there is exactly one request. With 3 delete
                // requests, the query stays "" and the signature shows no filter.
                if (requests.size() == 1)
                {
                    query = resolver.getDeleteFilter(requests.get(0));
                }
            }
            else
            {
                type = OP_WRITE;
                if (requests.size() == 1)
                {
                    query = resolver.getUpdateFilter(requests.get(0));
                }
            }
        }


        // Inserts keep type OP_COMMAND, so the builder gets that label. For example, 5 inserts on
        // namespace "db.c" give "[db.c] 5 objects".
        if (insert)
        {
            // inserts report the number of objects
            event = createObjectCountEvent(requests, t, startBuilder(ns, type));
        }
        else
        {
            // Only BULK_WRITE reaches this with type still OP_COMMAND. The name ends in "bulk
            // write operation" followed by the request count.
            if (type == OP_COMMAND)
            {
                // Add bulk query indication
                final StringBuilder builder = startBuilder(ns, type);
                builder.append("bulk write operation");
                event = buildListEvent(requests, builder);
            }
            else
            {
                // Normal query
                event = createEvent(resolver,ns, null, query, type,
                        buildSignature(resolver,ns, null, query, type, false));
            }
        }

        t.buffer.fillAsync(event, 4096);
        return createProbeObject(callee, resolver, event,null,OP_OTHER);
    }

    /**
     * Starts the event text with the namespace in brackets and a trailing space, for example
     * "[db.c] ". In detailed mode the type label comes first.
     */
    private StringBuilder startBuilder(String ns, int type) {
        final StringBuilder builder = isDetailed() ? new StringBuilder(metaData.getEventMetaData().getTypeLabel(type)) : new StringBuilder();
        builder.append('[').append(ns).append("] ");
        return builder;
    }

    public void afterWriteOperation()
    {
        finishProbe();
    }


    /**
     * Method to trace index creation
     */
    public Object traceCreateIndexes(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // For mongo4 operations, callee is the driver operation read by the resolver, and
        // collection is the callback that is checked and wrapped. The same roles apply to every
        // trace from here down, except the runCommand pair, which names the callback caller.
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }
        // Index creation is recorded as a type 5 event with no query part.
        return recordOperation(t, resolver, resolver.getCreateIndexesNamespace(callee),"createIndexes","",5,collection);
    }

    public void afterCreateIndexes()
    {
        finishProbe();
    }

    /**
     * Find on collections
     */
    public Object traceFind(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // Find uses event type 0 and the operation's filter as the query.
        String operation="find";
        Object query=resolver.getFindOperationFilter(callee);
        int type = 0;
        return recordOperation(t, resolver, resolver.getFindOperationNamespace(callee), operation, query, type, collection);
    }

    public void afterFind()
    {
        finishProbe();
    }

    /**
     * MapReduce operation on collections
     */
    public Object traceMapReduce(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // Inline map-reduce is recorded like find, as type 0, with the map-reduce query and
        // namespace.
        String operation = "mapReduce";
        final Object query = resolver.getMapReduceInlineQuery(callee);
        int type = 0;
        return recordOperation(t, resolver, resolver.getMapReduceInlineNamespace(callee), operation, query, type, collection);
    }

    public void afterMapReduce()
    {
        finishProbe();
    }


    /**
     * MapReduce on collections to collection
     */
    public Object traceMapReduceToCollection(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // Uses the namespace and query of the output step, so the event shows the collection that
        // receives the results.
        String operation="mapReduce";
        final Object query=resolver.getMapReduceOutputQuery(callee);
        final String database=resolver.getMapReduceOutputNamespace(callee);
        int type = 0;
        return recordOperation(t, resolver, database, operation, query, type, collection);
    }

    public void afterMapReduceToCollection()
    {
        finishProbe();
    }

    public Object traceAggregate(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // The empty name leaves the pipeline alone to describe the aggregate in the signature.
        String operation = "";
        final Object query = resolver.getAggregateOperationPipeline(callee);
        int type = 0;
        return recordOperation(t, resolver, resolver.getAggregateOperationNamespace(callee), operation, query, type, collection);
    }

    public void afterAggregate()
    {
        finishProbe();
    }
    /**
     * Aggregate operations to collection
     */
    public Object traceAggregateToCollection(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // Both the pipeline and the namespace come from the to-collection getters, not from the
        // ones used by traceAggregate.
        String operation="";
        final Object query=resolver.getAggregateToCollectionPipeline(callee);
        final String database=resolver.getAggregateToCollectionNamespace(callee);
        int type = 0;
        return recordOperation(t, resolver, database, operation, query, type, collection);
    }

    public void afterAggregateToCollection()
    {
        finishProbe();
    }

    /**
     * Traces an operation whose name is derived from its operation code
     */
    public Object traceOperation(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        final Object query=resolver.getOperationQuery(callee);
        final String database=resolver.getOperationNamespace(callee);
        // The resolver gives a numeric code, and the base probe's getOperationName turns it into
        // the name used in the signature.
        String operation=getOperationName(resolver.getOperationCode(callee));
        int type = 0;

        return recordOperation(t, resolver,database, operation, query, type, collection);
    }

    public void afterOperation()
    {
        finishProbe();
    }


    public Object traceDropIndex(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // Index drops are recorded as type 5 with no query, under the namespace the resolver reads
        // from the operation.
        return recordOperation(t, resolver, resolver.getDropIndexNamespace(callee), "dropIndex", "", 5, collection);
    }

    public void afterDropIndex()
    {
        finishProbe();
    }

    /**
     * RenameCollection in a collection
     */
    public Object traceRenameCollection(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }
        // Recorded as type 5 with no query, using the namespace the resolver reads for the rename.
        return recordOperation(t, resolver, resolver.getRenameNamespace(callee), "renameCollection", "", 5, collection);
    }

    public void afterRenameCollection()
    {
        finishProbe();
    }


    /**
     * Drop the current collection
     */
    public Object traceDropCollection(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }
        // Recorded as a type 5 "drop" with no query.
        return recordOperation(t, resolver, resolver.getDropCollectionNamespace(callee), "drop", "", 5, collection);
    }

    public void afterDropCollection()
    {
        finishProbe();
    }

    /**
     * Traces a command on the $cmd namespace
     */
    public Object traceRunCommand(MongoOperationResolver resolver, Object callee, Object caller) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,caller);
        if (t==null)
        {
            return caller;
        }

        // The command object is the query on "$cmd"; the operation name is null, so only the
        // namespace and the command appear in the signature.
        return recordOperation(t, resolver, "$cmd", null, resolver.getCommand(callee), 5,caller);
    }

    public void afterRunCommand()
    {
        finishProbe();
    }


    /**
     * Traces a command document on the $cmd namespace
     */
    public Object traceRunCommandDocument(MongoOperationResolver resolver, Object callee, Object caller) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,caller);
        if (t==null)
        {
            return caller;
        }
        // Same as traceRunCommand, but the query is the command document read by a different
        // resolver getter.
        return recordOperation(t, resolver, "$cmd", null, resolver.getCommandDocument(callee), 5, caller);
    }

    public void afterRunCommandDocument()
    {
        finishProbe();
    }

    /**
     * Traces a count
     */
    public Object traceCount(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // A count is recorded as type 0 with the count filter as its query.
        String operation = "count";
        Object query=resolver.getCountFilter(callee);
        String namespace=resolver.getCountNamespace(callee);
        int type = 0;
        return recordOperation(t, resolver, namespace, operation, query, type, collection);
    }

    public void afterCount()
    {
        finishProbe();
    }

    /**
     * Traces a document count
     */
    public Object traceCountDocuments(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        // Document counts use the same "count" name as plain counts, so both show up alike in the
        // events.
        String operation = "count";
        Object query=resolver.getCountDocumentsFilter(callee);
        String namespace=resolver.getCountDocumentsNamespace(callee);
        int type = 0;
        return recordOperation(t, resolver, namespace, operation, query, type, collection);

    }

    public void afterCountDocuments()
    {
        finishProbe();
    }


    /**
     * Traces an estimated document count
     */
    public Object traceEstimatedCount(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        String operation = "count";
        // The fixed "{}" query stands for an empty filter, since estimated counts take none.
        return recordOperation(t, resolver, resolver.getEstimatedCountNamespace(callee), operation, "{}", 0, collection);
    }

    public void afterEstimatedCount()
    {
        finishProbe();
    }

    /**
     * Handles the shared findAndModify operation class. The resolver's name selects the filter
     * getter and the event type: the delete name gets type 4 and the delete filter, the replace
     * name keeps OP_WRITE with the replace filter, and any other name is treated as an update. A
     * null name skips the trace and returns the callback unwrapped.
     */
    public Object traceFindOneAndOperation(MongoOperationResolver resolver, Object callee, Object collection) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        ThreadState t;

        t = stateFor(callee,collection);
        if (t==null)
        {
            return collection;
        }

        String operation = resolver.getFindAndModifyName(callee);
        if (operation==null)
        {
            return collection;
        }

        int type=OP_WRITE;
        Object query;

        if (operation == "findOneAndDelete")
        {
            type=4;
            query = resolver.getFindAndDeleteFilter(callee);
        }
        else if (operation == "findOneAndReplace")
        {
            query = resolver.getFindAndReplaceFilter(callee);
        }
        else
        {
            query = resolver.getFindAndUpdateFilter(callee);
        }

        return recordOperation(t, resolver, resolver.getFindAndModifyNamespace(callee), operation, query, type, collection);
    }

    public void afterFindOneAndOperation()
    {
        finishProbe();
    }


    /**
     * A bulkWrite() call on collections
     */
    public Object traceBulkWrite(MongoResolver resolver, Object collection, List<?> requests, Object callback)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        // Traces a mongo3 bulkWrite. The event name is the collection namespace plus "bulk write
        // operation" and the request count. For example, a list of 2 requests gives "... bulk
        // write operation 2 requests".
        MongoEvent event;
        ThreadState t;

        t = stateFor(collection,callback);
        if (t==null)
        {
            return callback;
        }

        // The OP_COMMAND label is added only in detailed mode, matching the type buildListEvent
        // gives the event.
        final StringBuilder builder = isDetailed() ? new StringBuilder(metaData.getEventMetaData().getTypeLabel(OP_COMMAND)) : new StringBuilder();

        appendNamespace(resolver, collection, builder);
        builder.append("bulk write operation");

        event=buildListEvent(requests, builder);
        t.buffer.fillAsync(event, 4096);
        return createProbeObject(callback, resolver, event,null,OP_OTHER);
    }

    public void afterBulkWrite()
    {
        finishProbe();
    }


    /**
     * Used for inserts. fields may be a list, which is counted by size, or a single document,
     * which counts as 1. The name ends in "N objects".
     */
    public Object traceBulkWriteWithBuilder(MongoResolver resolver, Object collection, Object fields, Object callback)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        MongoEvent event;
        ThreadState t;

        t = stateFor(collection,callback);
        if (t==null)
        {
            return callback;
        }

        final StringBuilder builder = isDetailed() ? new StringBuilder(metaData.getEventMetaData().getTypeLabel(OP_COMMAND)) : new StringBuilder();

        appendNamespace(resolver, collection, builder);
        event=createObjectCountEvent(fields,t,builder);

        t.buffer.fillAsync(event, 4096);
        return createProbeObject(callback, resolver, event,null,OP_OTHER);
    }

    public void afterBulkWriteWithBuilder()
    {
        finishProbe();
    }


    /**
     * Wraps result in a callback wrapper that carries the event, the correlation data and the
     * wrapper type that onEvent reads back. If the resolver has no wrapper factory, the original
     * object is returned and no completion will reach onEvent for this event.
     */
    private static Object createProbeObject(Object result, MongoResolver resolver, MongoEvent event,Object operation, int type) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        final CallbackWrapperFactory probeClass = resolver.getProbeClass();
        if (probeClass != null)
        {
            return probeClass.create(result, event,operation,type);
        }
        return result;
    }


    /**
     * Called when a wrapped callback completes. callback must be a WrappedCallback; its payload is
     * the event queued by a trace method. Nothing happens when the thread has no state, when
     * callback is null, when there is no payload, or when closeEvent is set. Otherwise the async
     * time is computed first, so it is stored before the event is finished or parked.
     */
    public void onEvent(Object callback, Object correlation, Object closeEvent)
    {
        final ThreadState t = findThreadState();
        if (t==null)
        {
            return;
        }
        if (callback == null)
        {
            return;
        }
        // The cast fails if an unwrapped callback is passed, so only wrappers from
        // createProbeObject belong here.
        final WrappedCallback safeEvent=(WrappedCallback)callback;
        final MongoEvent jdbcEvent = (MongoEvent)safeEvent.__ejt_getPayload();
        if (jdbcEvent==null || closeEvent != null)
        {
            return;
        }

        ZendeNoThreadManager.calculateAsyncTime(jdbcEvent);

        // The wrapper type set in createProbeObject selects the branch.
        final int type= safeEvent.__ejt_getType();

        switch (type)
        {
            case 0:
                // completed directly
                finishOperation(t, jdbcEvent);
                break;
            case 1:
                // kept until the matching end callback arrives
                if (correlation!=null)
                {
                    // With a null correlation, nothing is parked and the event is not finished.
                    pendingOperations.put(correlation, jdbcEvent);
                }
                break;
            case 2:
                // end of a pending operation
                if (correlation==null)
                {
                    // The end callback carries the parked key as the wrapper's data, as set by
                    // resumeTracked. Removing it here means a repeated callback finds nothing and
                    // records nothing.
                    final MongoEvent startEvent = pendingOperations.remove(safeEvent.__ejt_getData());
                    if (startEvent !=null)
                    {
                        finishOperation(t, startEvent);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the event first, then hands it back to the context. Releasing first would let the
     * event be reused before its data is read.
     */
    protected void finishOperation(final ThreadState t, final MongoEvent jdbcEvent)
    {
        finishEvent(t,jdbcEvent);
        contextImpl.releaseEvent(jdbcEvent);
    }


    /**
     * Exits the probe on the state returned by getThreadState. Each after method calls it once the
     * intercepted call returns.
     */
    private void finishProbe()
    {
        getThreadState().exitProbe(this);
    }

    /**
     * Returns null, which tells a trace method to skip recording, when the thread has no state, is
     * not active, the object to read is null, or the callback is already a WrappedCallback. That
     * last check keeps a nested intercepted call from wrapping the same callback a second time.
     */
    private ThreadState stateFor(Object collection, Object callback) {
        ThreadState t = findThreadState();
        if (t==null || !t.isActive() || collection == null || callback instanceof WrappedCallback)
        {
            t=null;
        }
        return t;
    }

    @Override
    protected void finishEvent(final ThreadState t, final MongoEvent jdbcEvent)
    {
        // The probe event takes the MongoEvent's description as its text. The summary is added
        // before the event goes into the buffer.
        final PayloadProbeEvent probeEvent = contextImpl.createProbeEvent(t.buffer,jdbcEvent,jdbcEvent.getDescription(),null);

        // The summary is added
        probeEvent.addSummary(contextImpl,jdbcEvent.getSummary());
        contextImpl.addProbeEvent(t.buffer,probeEvent);
        // Both counters are read by fillTelemetryData. The time is cast to int before it is added,
        // and the count added is the event's primary count, not always 1.
        totalAsyncTime.add((int) jdbcEvent.getTime(4));
        operationCount.add(jdbcEvent.getPrimaryCount());
    }

    @Override
    protected void storeEvent(final ThreadState t, final MongoEvent jdbcEvent)
    {
        contextImpl.addEvent(t.buffer,jdbcEvent);
    }

    /**
     * The command text is the builder content before the namespace is added, with " other
     * operations" appended for OP_OTHER. For example, builder "abc", namespace "db.c" and type 0
     * give the command "abc other operations" and the event name "abcdb.c". The event also becomes
     * the thread's current event.
     */
    @Override
    protected MongoEvent createNamespaceEvent( final ThreadState t, final Object namespace, final StringBuilder builder, int type)
    {
        final String command;
        if (type==OP_OTHER)
        {
            command=builder.toString() +" other operations";
        }
        else
        {
            command=builder.toString();
        }

        if (namespace!=null)
        {
            builder.append(namespace);
        }
        String eventName=builder.toString();
        MongoEvent event=new MongoEvent(contextImpl,type,command,eventName,metaData);
        t.currentEvent=event;
        return event;
    }

    /**
     * The description is the prefix alone, and the event name adds the count. For example, prefix
     * "[db.c] " and a 3-element list give "[db.c] 3 objects". The event is stored as the thread's
     * current event.
     */
    @Override
    protected MongoEvent createObjectCountEvent( final Object requests, final ThreadState t, final StringBuilder builder)
    {
        String fullEventName=builder.toString();
        builder.append(countObjects(requests)).append(" objects");
        MongoEvent event=new MongoEvent(contextImpl,OP_COMMAND,fullEventName,builder.toString(),metaData);
        t.currentEvent=event;
        return event;
    }

    /**
     * A list counts by its size, any other non-null object counts as 1, and null counts as 0.
     */
    private int countObjects(Object requests) {
        if (requests!=null)
        {
            if (requests instanceof List)
            {
                return ((List<?>)requests).size();
            }
            return 1;
        }
        return 0;
    }

    /**
     * Builds the event as createEvent does and also stores it as the thread's current event, which
     * the trace methods in this class do not do.
     */
    @Override
    protected MongoEvent createQueryEvent( final ThreadState t, MongoResolver nameResolver, Object namespace, String command, Object query, int type, String cmd)
    {
        MongoEvent mongoEvent= createEvent(nameResolver, namespace, command, query, type, cmd);
        t.currentEvent=mongoEvent;
        return mongoEvent;
    }

    /**
     * cmd, the signature without values, is always the description. When showQueryValues is on,
     * the shown signature is rebuilt with values; otherwise it equals cmd, so both strings are the
     * same.
     */
    private MongoEvent createEvent(MongoResolver nameResolver, Object namespace, String command, Object query, int type, String cmd) {
        String signature;

        if (this.showQueryValues)
        {
            signature = buildSignature(nameResolver, namespace, command, query, type, true);
        }
        else
        {
            signature=cmd;
        }

        MongoEvent mongoEvent=new MongoEvent(contextImpl,type,cmd,signature, metaData);
        return mongoEvent;
    }

    /**
     * Same as buildListEvent, but also stores the event as the thread's current event.
     */
    @Override
    protected MongoEvent createRequestsEvent( final List<?> requests, final ThreadState t, final StringBuilder builder)
    {
        final MongoEvent event = buildListEvent(requests, builder);
        t.currentEvent=event;
        return event;
    }


    /**
     * The description is the prefix alone. The event name adds a space and the request count, with
     * null counting as 0; for example, "[db.c] bulk write operation" and 4 requests give "[db.c]
     * bulk write operation 4 requests". The event type is always OP_COMMAND.
     */
    private MongoEvent buildListEvent(List<?> requests, StringBuilder builder) {
        String shortEventName=builder.toString();
        // the request count instead of a query signature
        builder.append(' ');
        builder.append(requests==null?0:requests.size()).append(" requests");
        final MongoEvent event = new MongoEvent(contextImpl, OP_COMMAND, shortEventName, builder.toString(), metaData);
        return event;
    }
}
