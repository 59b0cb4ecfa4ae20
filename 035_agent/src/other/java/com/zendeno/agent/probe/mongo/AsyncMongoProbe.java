/*
 * Profiles calls made through the MongoDB asynchronous Java driver, covering an older client
 * package and a newer internal async package. Two interception tables list the driver's
 * collection, database, iterable and cursor methods, and both are extended with copies that take a
 * client session as their first parameter. Each entry handler builds a MongoPayload describing the
 * call, registers it with the thread's call context, and returns the SingleResultCallback wrapped
 * in a generated class that carries the payload, a kind and optional data. When onResult later
 * sees that wrapper state, it finishes the payload as an event, or keeps it in pendingOperations
 * keyed by the cursor until the cursor runs dry or is closed. Finished events add to two atomic
 * counters, which fillTelemetryData drains once per interval, while the exit handlers only report
 * the thread's events.
 */
package com.zendeno.agent.probe.mongo;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.AsyncProbe;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.wrapper.OkHttpCallState;
import com.zendeno.agent.probe.wrapper.WrapperClassGenerator;
import com.zendeno.agent.probe.wrapper.WrapperFactory;
import com.zendeno.agent.util.InterceptionMethodImpl;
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
 * Finished events come from callbacks and cursor closes rather than from the intercepted method's
 * return, and getMetaData marks operations as deferred and async to match.
 */
public class AsyncMongoProbe extends MongoProbe implements AsyncProbe {

    /**
     * Slash-separated internal class names of the older async driver's collection and database
     * implementations; createSessionMethods matches table entries against these to decide which
     * ones get session overloads.
     */
    private static final String collectionClassName ="com/mongodb/async/client/MongoCollectionImpl";
    /**
     * Collection implementation in the driver's internal async package, used only by the mongo4
     * table and its session copies.
     */
    private static final String asyncCollectionClassName ="com/mongodb/internal/async/client/AsyncMongoCollectionImpl";
    /**
     * Database implementation of the older async client, paired with collectionClassName in the
     * mongo3 session copies.
     */
    private static final String databaseClassName ="com/mongodb/async/client/MongoDatabaseImpl";
    /**
     * Database implementation in the internal async package, paired with asyncCollectionClassName
     * in the mongo4 session copies.
     */
    private static final String asyncDatabaseClassName = "com/mongodb/internal/async/client/AsyncMongoDatabaseImpl";
    
    /**
     * Number of operations finished since the last drain; onEventFinished adds each payload's
     * count, which may exceed one for a single event.
     */
    private final AtomicLong operationCount = new AtomicLong();
    /**
     * Sum of finished durations over the same interval as operationCount; fillTelemetryData
     * divides it by that count to get an average.
     */
    private final AtomicLong totalDuration = new AtomicLong();

    public AsyncMongoProbe() {
        super(true);
    }

    /**
     * Writes two slots: telemetry[0] is the number of operations finished in the interval and
     * telemetry[1] is their mean duration, using integer division.
     */
    public void fillTelemetryData(ProbeContext context, long[] telemetry) {
        // getAndSet reads and zeroes each counter in one step, so each call reports only what
        // finished since the previous call.
        long c = operationCount.getAndSet(0);
        long d = totalDuration.getAndSet(0);
        telemetry[0] = c;
        // Example: c = 4 and d = 10 give telemetry[1] = 10 / 4 = 2, because the fraction is
        // dropped.
        if (c > 0) {
            telemetry[1] = d / c;
        } else {
            // Long.MIN_VALUE marks an interval with no operations, so it cannot be read as a real
            // average of zero.
            telemetry[1] = Long.MIN_VALUE;
        }
    }

    @Override
    public void setRecording(boolean isRecording, boolean isCombinedRequestsEnabled, boolean useIncompleteClassLoaders) {
        super.setRecording(isRecording, isCombinedRequestsEnabled, useIncompleteClassLoaders);
        // When recording stops, both counters are cleared so a later recording session does not
        // inherit totals from the earlier one.
        if (!isRecording) {
            operationCount.set(0);
            totalDuration.set(0);
        }
    }

    @Override
    public ProbeMetaData getMetaData() {
        // The cast requires MongoProbe to hand back a MetaDataImpl; that same object is flagged
        // and returned, so the base settings are kept.
        MetaDataImpl metaData = (MetaDataImpl) super.getMetaData();
        metaData.deferredOperations(true);
        metaData.async(true);
        return metaData;
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // The base probe's entries come first, then the mongo3 table, then the mongo4 table, each
        // already extended with its session copies.
        return combine(combine(super.getInterceptionMethods(), getMongo3Methods()), getMongo4Methods());
    }
    
    /**
     * The first entry of each table intercepts onResult(Object, Throwable) on these classes and
     * passes both parameters to the onResult handler below.
     */
    public static final String mongo3CallbackClassName = "com/jprofiler/agent/callee/Mongo3Callback";
    public static final String mongo4CallbackClassName = "com/jprofiler/agent/callee/Mongo4Callback";
            
    /**
     * Builds the table for the older async client: collection writes, queries and admin calls,
     * database calls, iterable cursor creation, toCollection, and the batch cursor's next, tryNext
     * and close.
     */
    private InterceptionMethod[] getMongo3Methods() {
        // The cursor interface whose next, tryNext and close entries drive the pending-cursor
        // bookkeeping.
        String cursorClassName = "com/mongodb/async/AsyncBatchCursor";
        // Each index array names the descriptor positions passed to the interceptor. For
        // count(filter, options, callback), {0, 2} passes the filter and the callback and skips
        // the options.
        int[] args0And2 = {0, 2};
        int[] args0 = {0};
        int[] args1 = {1};
        int[] args2 = {2};

        // One flag value is shared by every driver method entry here; the callback entry and the
        // cursor entries use other values.
        int flags = 24832;

        // Each entry gives the owner class, method name, descriptor and flags, the positions
        // handed to the handler, the handler name, and, through wrapArgument, the callback
        // position that the handler receives and returns either wrapped or unchanged.
        InterceptionMethodImpl[] methods = {
            new InterceptionMethodImpl(mongo3CallbackClassName, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 6144)
            .interceptor("onResult")
            .arguments(0, 1),
            // interface MongoCollection
            new InterceptionMethodImpl(collectionClassName, "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0And2)
                .interceptor("queryOpAsync_3")
                .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0And2)
                .interceptor("bulkAsync")
                .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0And2)
                .interceptor("insertAsync")
                .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0And2)
                .interceptor("insertAsync")
                .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0And2)
                .interceptor("queryOpAsync_2")
                .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0And2)
                .interceptor("queryOpAsync_2")
                .wrapArgument(2),
            // replace/update
            new InterceptionMethodImpl(collectionClassName, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(new int[]{0, 3})
                .interceptor("queryOpAsync_1")
                .wrapArgument(3),
            new InterceptionMethodImpl(collectionClassName, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(new int[]{0, 3})
                .interceptor("queryOpAsync_1")
                .wrapArgument(3),
            new InterceptionMethodImpl(collectionClassName, "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(new int[]{0, 3})
                .interceptor("queryOpAsync_1")
                .wrapArgument(3),
            new InterceptionMethodImpl(collectionClassName, "updateOne", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(new int[]{0, 3})
                .interceptor("queryOpAsync_1")
                .wrapArgument(3),
            new InterceptionMethodImpl(collectionClassName, "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(new int[]{0, 3})
                .interceptor("queryOpAsync_1")
                .wrapArgument(3),
            new InterceptionMethodImpl(collectionClassName, "updateMany", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(new int[]{0, 3})
                .interceptor("queryOpAsync_1")
                .wrapArgument(3),
            // find and that
            new InterceptionMethodImpl(collectionClassName, "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args0And2)
                    .interceptor("findOneAndDeleteAsync")
                    .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(new int[]{0, 3})
                    .interceptor("findOneAndReplaceAsync")
                    .wrapArgument(3),
            new InterceptionMethodImpl(collectionClassName, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(new int[]{0, 3})
                    .interceptor("findOneAndUpdateAsync")
                    .wrapArgument(3),
            new InterceptionMethodImpl(collectionClassName, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(new int[]{0, 3})
                    .interceptor("findOneAndUpdateAsync")
                    .wrapArgument(3),
            // MongoCollection interface other functions
            new InterceptionMethodImpl(collectionClassName, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args0)
                    .interceptor("otherOpAsync_drop")
                    .wrapArgument(0),
            new InterceptionMethodImpl(collectionClassName, "createIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args2)
                    .interceptor("otherOpAsync_createIndex")
                    .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "createIndexes", "(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args1)
                    .interceptor("otherOpAsync_createIndexes")
                    .wrapArgument(1),
            new InterceptionMethodImpl(collectionClassName, "createIndexes", "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args2)
                    .interceptor("otherOpAsync_createIndexes")
                    .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args1)
                    .interceptor("otherOpAsync_dropIndex")
                    .wrapArgument(1),
            new InterceptionMethodImpl(collectionClassName, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args2)
                    .interceptor("otherOpAsync_dropIndex")
                    .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args1)
                    .interceptor("otherOpAsync_dropIndex")
                    .wrapArgument(1),
            new InterceptionMethodImpl(collectionClassName, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args2)
                    .interceptor("otherOpAsync_dropIndex")
                    .wrapArgument(2),
            new InterceptionMethodImpl(collectionClassName, "dropIndexes", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args0)
                    .interceptor("otherOpAsync_dropIndexes")
                    .wrapArgument(0),
            new InterceptionMethodImpl(collectionClassName, "dropIndexes", "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args1)
                    .interceptor("otherOpAsync_dropIndexes")
                    .wrapArgument(1),
            new InterceptionMethodImpl(collectionClassName, "renameCollection", "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args2)
                    .interceptor("otherOpAsync_renameCollection")
                    .wrapArgument(2),
            // MongoDatabase interface other functions
            new InterceptionMethodImpl(databaseClassName, "drop", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args0)
                    .interceptor("dbOpAsync_drop")
                    .wrapArgument(0),
            new InterceptionMethodImpl(databaseClassName, "createCollection", "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args2)
                    .interceptor("dbOpAsync_createCollection")
                    .wrapArgument(2),
            new InterceptionMethodImpl(databaseClassName, "createCollection", "(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(args1)
                    .interceptor("dbOpAsync_createCollection")
                    .wrapArgument(1),
            new InterceptionMethodImpl(databaseClassName, "createView", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                    .arguments(new int[]{4})
                    .interceptor("dbOpAsync_createView")
                    .wrapArgument(4),
            new InterceptionMethodImpl(databaseClassName, "runCommand", "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(new int[]{0, 3})
                .interceptor("runCommandAsync")
                .wrapArgument(3),

            new InterceptionMethodImpl("com/mongodb/async/client/MongoIterableImpl", "batchCursor", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0)
                .interceptor("batchCursor")
                .wrapArgument(0),

            new InterceptionMethodImpl("com/mongodb/async/client/MapReduceIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0)
                .interceptor("mrToCollection")
                .wrapArgument(0),

            new InterceptionMethodImpl("com/mongodb/async/client/AggregateIterableImpl", "toCollection", "(Lcom/mongodb/async/SingleResultCallback;)V", flags)
                .arguments(args0)
                .interceptor("aggregateToCollection")
                .wrapArgument(0),

            new InterceptionMethodImpl(cursorClassName, "next", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
                .interceptor("nextBatch")
                .arguments(args0)
                .wrapArgument(0),
            new InterceptionMethodImpl(cursorClassName, "tryNext", "(Lcom/mongodb/async/SingleResultCallback;)V", 6160)
                .interceptor("tryNextBatch")
                .arguments(args0)
                .wrapArgument(0),
            new InterceptionMethodImpl(cursorClassName, "close", "()V", 6160)
                .interceptor("closeCursor")
        };

        // for session methods that look like the previous one
        List<InterceptionMethod> allMethods = new ArrayList<>(Arrays.asList(methods));
        // Session overloads are generated for both ClientSession types against the older database
        // and collection classes, so each matching entry yields two extra entries.
        allMethods.addAll(createSessionMethods(methods, "com/mongodb/session/ClientSession", databaseClassName, collectionClassName));
        allMethods.addAll(createSessionMethods(methods, "com/mongodb/async/client/ClientSession", databaseClassName, collectionClassName));
        // Every mongo3 entry, session copies included, gets the same type value, which differs
        // from the value given to the mongo4 table.
        setTypes(allMethods, 5);
        // An array of length zero lets toArray allocate one of the right size.
        return allMethods.toArray(new InterceptionMethod[0]);
    }

    /**
     * Casts each entry to InterceptionMethodImpl, which holds here because every entry passed in
     * is either built as one or produced by copy().
     */
    private void setTypes(List<InterceptionMethod> methods, int type) {
        for (InterceptionMethod r : methods) {
            InterceptionMethodImpl m = (InterceptionMethodImpl) r;
            m.setType(type);
        }
    }

    /**
     * Returns copies of the entries owned by the database class abort or the collection class
     * collectionImpl, with abort2 prepended as a new first parameter. Example: count with args {0,
     * 2} and wrapArgument 2 becomes an entry whose descriptor starts with the session type, with
     * args {1, 3} and wrapArgument 3.
     */
    private Collection<? extends InterceptionMethod> createSessionMethods(InterceptionMethodImpl[] methods, String abort2, String abort, String collectionImpl) {
        
        // e.g. replace .count(filter, options, c) with .count (session, filter, options, c)
        
        List<InterceptionMethod> out = new ArrayList<InterceptionMethod>();
        
        for (InterceptionMethodImpl m : methods) {
            
            // Entries for the callback, iterable and cursor classes are skipped, since only
            // database and collection methods receive these session copies.
            if (!m.getClassName().equals(abort) && !m.getClassName().equals(collectionImpl)) {
                // Skipped entries produce no copy at all.
                continue;
            }
                
            // Works on a copy so the original entry, which is also returned by the caller, keeps
            // its own descriptor and indices.
            InterceptionMethodImpl m2 = m.copy();
            
            String old = m2.getMethodSignature();
            // Inserts the session type right after the opening parenthesis. Example:
            // "(Lorg/bson/conversions/Bson;...)V" becomes
            // "(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;...)V".
            String newArt = "(L" + abort2 + ";" + old.substring(1);
            m2.setMethodSignature(newArt);
            
            // A negative wrap position is left unchanged; any other value moves one place right,
            // past the new session parameter.
            if (m2.getWrapArgument() > -1) {
                m2.wrapArgument(m2.getWrapArgument() + 1);
            }
            
            // Both the interceptor argument positions and the extra argument positions move by
            // one, so the handler still receives the filter and callback rather than the session.
            m2.arguments(shiftArguments(m2.getArguments()));
            m2.setExtraArguments(shiftArguments(m2.getExtraArguments()));
            
            // The copy keeps its interceptor name, so session and non-session overloads share the
            // same handler.
            out.add(m2);
        }
        
        // An input with no database or collection entries gives an empty list.
        return out;
    }

    /**
     * Mirrors getMongo3Methods for the driver's internal async package, whose callback type is
     * com/mongodb/internal/async/SingleResultCallback. It has no entries for the forms of
     * createIndexes, dropIndex and dropIndexes that lack an options parameter, nor for the
     * UpdateOptions form of replaceOne.
     */
    private InterceptionMethod[] getMongo4Methods() {
        
        // The cursor interface in the internal async package; its next, tryNext and close entries
        // feed the same handlers as the mongo3 cursor.
        String cursorClassName = "com/mongodb/internal/async/AsyncBatchCursor";
        // These index arrays are shared by many entries, so createSessionMethods must never modify
        // them in place; shiftArguments allocates a new array for this reason.
        int[] args0And2 = {0, 2};
        int[] args0 = {0};
        int[] args1 = {1};
        int[] args2 = {2};

        // The same flag value as the mongo3 table, kept separately for each table.
        int flags = 24832;

        // Uses the same handler names as the mongo3 table, so both driver generations go through
        // identical recording code.
        InterceptionMethodImpl[] insts = {
            new InterceptionMethodImpl(mongo4CallbackClassName, "onResult", "(Ljava/lang/Object;Ljava/lang/Throwable;)V", 6144)
            .interceptor("onResult")
            .arguments(0, 1),
            // interface MongoCollection
            new InterceptionMethodImpl(asyncCollectionClassName, "count", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0And2)
            .interceptor("queryOpAsync_3")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "bulkWrite", "(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0And2)
            .interceptor("bulkAsync")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "insertOne", "(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0And2)
            .interceptor("insertAsync")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "insertMany", "(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0And2)
            .interceptor("insertAsync")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "deleteOne", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0And2)
            .interceptor("queryOpAsync_2")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "deleteMany", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0And2)
            .interceptor("queryOpAsync_2")
            .wrapArgument(2),
            // replace/update
            new InterceptionMethodImpl(asyncCollectionClassName, "replaceOne", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("queryOpAsync_1")
            .wrapArgument(3),
            new InterceptionMethodImpl(asyncCollectionClassName, "updateOne", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("queryOpAsync_1")
            .wrapArgument(3),
            new InterceptionMethodImpl(asyncCollectionClassName, "updateOne", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("queryOpAsync_1")
            .wrapArgument(3),
            new InterceptionMethodImpl(asyncCollectionClassName, "updateMany", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("queryOpAsync_1")
            .wrapArgument(3),
            new InterceptionMethodImpl(asyncCollectionClassName, "updateMany", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("queryOpAsync_1")
            .wrapArgument(3),
            // find and that
            new InterceptionMethodImpl(asyncCollectionClassName, "findOneAndDelete", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0And2)
            .interceptor("findOneAndDeleteAsync")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "findOneAndReplace", "(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("findOneAndReplaceAsync")
            .wrapArgument(3),
            new InterceptionMethodImpl(asyncCollectionClassName, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("findOneAndUpdateAsync")
            .wrapArgument(3),
            new InterceptionMethodImpl(asyncCollectionClassName, "findOneAndUpdate", "(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("findOneAndUpdateAsync")
            .wrapArgument(3),
            // MongoCollection interface other functions
            new InterceptionMethodImpl(asyncCollectionClassName, "drop", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0)
            .interceptor("otherOpAsync_drop")
            .wrapArgument(0),
            new InterceptionMethodImpl(asyncCollectionClassName, "createIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args2)
            .interceptor("otherOpAsync_createIndex")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "createIndexes", "(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args2)
            .interceptor("otherOpAsync_createIndexes")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "dropIndex", "(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args2)
            .interceptor("otherOpAsync_dropIndex")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "dropIndex", "(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args2)
            .interceptor("otherOpAsync_dropIndex")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncCollectionClassName, "dropIndexes", "(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args1)
            .interceptor("otherOpAsync_dropIndexes")
            .wrapArgument(1),
            new InterceptionMethodImpl(asyncCollectionClassName, "renameCollection", "(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args2)
            .interceptor("otherOpAsync_renameCollection")
            .wrapArgument(2),
            // MongoDatabase interface other functions
            new InterceptionMethodImpl(asyncDatabaseClassName, "drop", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0)
            .interceptor("dbOpAsync_drop")
            .wrapArgument(0),
            new InterceptionMethodImpl(asyncDatabaseClassName, "createCollection", "(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args2)
            .interceptor("dbOpAsync_createCollection")
            .wrapArgument(2),
            new InterceptionMethodImpl(asyncDatabaseClassName, "createCollection", "(Ljava/lang/String;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args1)
            .interceptor("dbOpAsync_createCollection")
            .wrapArgument(1),
            new InterceptionMethodImpl(asyncDatabaseClassName, "createView", "(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{4})
            .interceptor("dbOpAsync_createView")
            .wrapArgument(4),
            new InterceptionMethodImpl(asyncDatabaseClassName, "runCommand", "(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(new int[]{0, 3})
            .interceptor("runCommandAsync")
            .wrapArgument(3),
            new InterceptionMethodImpl("com/mongodb/internal/async/client/AsyncMongoIterableImpl", "batchCursor", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0)
            .interceptor("batchCursor")
            .wrapArgument(0),
            new InterceptionMethodImpl("com/mongodb/internal/async/client/AsyncMapReduceIterableImpl", "toCollection", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0)
            .interceptor("mrToCollection")
            .wrapArgument(0),
            new InterceptionMethodImpl("com/mongodb/internal/async/client/AsyncAggregateIterableImpl", "toCollection", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", flags)
            .arguments(args0)
            .interceptor("aggregateToCollection")
            .wrapArgument(0),
            new InterceptionMethodImpl(cursorClassName, "next", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", 6160)
            .interceptor("nextBatch")
            .arguments(args0)
            .wrapArgument(0),
            new InterceptionMethodImpl(cursorClassName, "tryNext", "(Lcom/mongodb/internal/async/SingleResultCallback;)V", 6160)
            .interceptor("tryNextBatch")
            .arguments(args0)
            .wrapArgument(0),
            new InterceptionMethodImpl(cursorClassName, "close", "()V", 6160)
            .interceptor("closeCursor")
        };
        
        // also add methods taking a session as first argument
        List<InterceptionMethod> allMethods = new ArrayList<>(Arrays.asList(insts));
        // Only one session type exists in this package, so each database and collection entry
        // gains a single session copy.
        allMethods.addAll(createSessionMethods(insts, "com/mongodb/internal/async/client/AsyncClientSession", asyncDatabaseClassName, asyncCollectionClassName));
       
        // A type value distinct from the mongo3 table's value, applied to session copies as well.
        setTypes(allMethods, 6);
        // An array of length zero lets toArray allocate one of the right size.
        return allMethods.toArray(new InterceptionMethod[0]);
    }

    /**
     * Adds one to each position. Example: {0, 3} becomes {1, 4}.
     */
    private int[] shiftArguments(int[] in) {

        // A null or empty array is returned as the same instance, which covers entries such as
        // cursor close that have no arguments.
        if (in == null || in.length == 0) {
            return in;
        }

        // A new array is required because the originals share arrays such as args0And2, and
        // changing one in place would shift the positions of every entry that uses it.
        int[] n = new int[in.length];

        for (int i = 0; i < n.length; i++) {
            n[i] = in[i] + 1;
        }

        return n;
    }

    // payloads of operations that are finished later, keyed by cursor
    private final Map<Object, MongoPayload> pendingOperations = new com.zendeno.agent.util.a.a.b.g().f(8).j().e();

    /**
     * Called when a cursor is closed; it finishes the payload that batchCursor left pending for
     * that cursor, which covers cursors closed before they are exhausted.
     */
    public void closeCursor(Class clz, AsyncOperationArgs args, Object data) {
        
        // Outside recording nothing is removed, so entries stored earlier stay in the map.
        if (!recording) {
            return;
        }
        
        // remove both fetches and drops the entry, so a payload is finished at most once, whether
        // here or in onResult's restore branch.
        MongoPayload payload = pendingOperations.remove(data);

        if (payload != null) {
            finishOperation(getThreadState(), payload);
        }
    }

    /**
     * Wrapper kinds stored in the generated callback and read back through __ejt_getType in
     * onResult. kindOther finishes at once, kindStore parks the payload under the result,
     * kindRestore finishes when the result is null, and kindBulk has no case in onResult.
     */
    private static final int kindOther      = 0;
    private static final int kindStore      = 1;
    private static final int kindRestore    = 2;
    private static final int kindBulk       = 3;

    /**
     * Intercepts a cursor's next call; r is the cursor, used as the key into pendingOperations.
     */
    public Object nextBatch(Class clz, AsyncOperationArgs args, Object r, Object result, Class resultCls)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        if (!recording) {
            // When not recording, the callback passes through unwrapped.
            return result;
        }

        // Only cursors created through a recorded batchCursor call have an entry; other cursors
        // return the callback unchanged.
        Object pending = pendingOperations.get(r);

        if (pending != null) {
            MongoPayload mP = (MongoPayload) pending;

            // Timing restarts on the pending payload so the wait for this batch adds to the
            // operation's time.
            ZendeNoThreadManager.restartAsyncTime(mP);
            // Wrapping with kindRestore and the cursor as data lets onResult find and finish the
            // payload once next delivers a null batch.
            return wrapResult(result, resultCls, args, mP, r, kindRestore);
        } else {
            return result;
        }
    }

    /**
     * Same lookup as nextBatch, used for tryNext calls.
     */
    public Object tryNextBatch(Class clz, AsyncOperationArgs args, Object r, Object result, Class resultCls)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        if (!recording) {
            return result;
        }
        Object v = pendingOperations.get(r);

        if (v != null) {
            MongoPayload m = (MongoPayload) v;

            ZendeNoThreadManager.restartAsyncTime(m);

            // With kindBulk, onResult matches no case, so this callback never finishes the
            // payload; it stays pending until a next call ends it or the cursor is closed.
            return wrapResult(result, resultCls, args, m, r, kindBulk);
        } else {
            return result;
        }
    }
    
    /**
     * Intercepts map-reduce toCollection. op is the iterable, and the callback is wrapped so the
     * operation finishes when the driver reports completion.
     */
    public Object mrToCollection(Class clz, AsyncOperationArgs args, Object op, Object callback, Class resultCls)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        // A null state means this call is not recorded, for example when the callback is already a
        // wrapper.
        MongoThreadState st = getProbeState(op, callback);

        if (st != null) {
            MongoOperationReader ir = st.getAccessors(args);
            // When no namespace can be read, nothing is recorded and the callback is returned as
            // it is.
            String coll = ir.readMapReduceNamespace(op);

            if (coll != null) {
                Object filter = ir.readMapReduceFilter(op);

                // A null filter becomes an empty string so the message builders always get a
                // value.
                if (filter == null) {
                    filter = "";
                }

                String msg = buildMessage(ir, coll, "mapReduce", filter, kindOther, false);
                MongoPayload mP = buildOperation(ir, coll, "mapReduce", filter, kindOther, msg);
                
                // The payload joins the thread's call context before the wrapped callback is
                // handed back to the driver.
                st.callContext.fillAsync(mP, 4096);
                // Uses kindOther, so onResult finishes the operation as soon as the callback
                // fires.
                return wrapResult(callback, resultCls, args, mP, null, kindOther);
            }
        }
        return callback;
    }

    /**
     * Exit handlers only report the thread's events; finishing happens later, from the callback.
     */
    public void mrToCollectionExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * Same flow as mrToCollection for aggregate toCollection, with the payload built from the
     * iterable's namespace and pipeline.
     */
    public Object aggregateToCollection(Class clz, AsyncOperationArgs args, Object op, Object callback, Class resultCls)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        
        MongoThreadState state = getProbeState(op, callback);

        if (state != null) {
            MongoPayload payload = aggregateOperation(state, args, op);
            
            if (payload != null) {
                state.callContext.fillAsync(payload, 4096);
                return wrapResult(callback, resultCls, args, payload, null, kindOther);
            }
        }
        return callback;
    }

    public void aggregateToCollectionExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * Builds an aggregate payload with an empty operation name; a missing namespace yields null
     * and no recording, and a null pipeline becomes an empty string.
     */
    private MongoPayload aggregateOperation(MongoThreadState state, AsyncOperationArgs args, Object op) {
        MongoOperationReader r = state.getAccessors(args);
        String collectionName = r.readCollectionNamespace(op);

        if (collectionName != null) {
            Object pipeline = r.readPipeline(op);

            if (pipeline == null) {
                pipeline = "";
            }

            String message = buildMessage(r, collectionName, "", pipeline, kindOther, false);
            return buildOperation(r, collectionName, "", pipeline, kindOther, message);
        }
        return null;
    }

    /**
     * Intercepts batchCursor on any iterable. It wraps with kindStore, so that when the cursor
     * arrives in onResult it is stored in pendingOperations and later next and close calls can
     * find the payload.
     */
    public Object batchCursor(Class clz, AsyncOperationArgs args, Object op, Object callback, Class resultCls)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {

        MongoThreadState state = getProbeState(op, callback);

        if (state != null) {
            MongoPayload payload = iterableOperation(state, args, op);

            if (payload != null) {
                state.callContext.fillAsync(payload, 4096);
                // No data is passed, since the cursor is only known once the callback receives it.
                return wrapResult(callback, resultCls, args, payload, null, kindStore);
            }
        }
        return callback;
    }

    public void batchCursorExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    // the kind of iterable is derived from its class name
    private MongoPayload iterableOperation(MongoThreadState state, AsyncOperationArgs args, Object op) {
        // The runtime class of the iterable decides which fields are read and which operation name
        // is used.
        MongoOperationReader r = state.getAccessors(args);
        String className = op.getClass().getName();
        String collectionName = null;
        Object value = null;
        String opName = "";
        // Matching by suffix covers both drivers, for example FindIterableImpl and
        // AsyncFindIterableImpl.
        if (className.endsWith("FindIterableImpl")) {
            collectionName = r.getOperationNamespace(op);
            value = r.getOperationTarget(op);
            opName = "find";
        } else if (className.endsWith("AggregateIterableImpl")) {
            collectionName = r.readCollectionNamespace(op);
            value = r.readPipeline(op);
            opName = "";
        } else if (className.endsWith("MapReduceIterableImpl")) {
            collectionName = r.readMapReduceNamespace(op);
            value = r.readMapReduceFilter(op);
            opName = "mapReduce";
        } else if (className.endsWith("DistinctIterableImpl")) {
            collectionName = r.readDistinctNamespace(op);
            value = r.readDistinctFilter(op);
            String fieldName = r.readDistinctFieldName(op);
            if (fieldName != null) {
                opName = "distinct " + fieldName;
            } else {
                opName = "distinct";
            }
        }
        // Any other iterable class leaves collectionName null, so null is returned and batchCursor
        // hands back the callback unwrapped.
        if (collectionName != null) {
            if (value == null) {
                value = "";
            }
            String message = buildMessage(r, collectionName, opName, value, kindOther, false);
            return buildOperation(r, collectionName, opName, value, kindOther, message);
        }
        return null;
    }

    /**
     * Records runCommand with "$cmd" in the place where other handlers pass the collection object,
     * so the message reads as a command on "$cmd".
     */
    public Object runCommandAsync(Class clz, AsyncOperationArgs args, Object op, Object command, Object callback, Class resultCls)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoThreadState st = getProbeState(op, callback);

        // A null command means nothing is recorded, even when a state exists.
        if (st != null && command != null) {
            // The payload type 5 is the same value that dbOpAsync and otherOpAsync use for their
            // event names.
            return recordOperation(st, args, "$cmd", "", command, 5, callback, resultCls);
        } else {
            return callback;
        }
    }

    public void runCommandAsyncExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * Records a database command.
     * 
     * @param name the name of the command, e.g. createView
     */
    public Object dbOpAsync(String name, Class clz, AsyncOperationArgs args, Object op, Object c, Class resultCls)
        throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {

        // getProbeState also rejects a null op, so a call without a receiver is never recorded.
        MongoThreadState st = getProbeState(op, c);

        if (st != null) {

            // The event-name prefix is added only while recording; otherwise the message starts
            // empty.
            StringBuilder sb = isRecording() ? new StringBuilder(
                    metaData.getEventMetaData().getEventName(5)) : new StringBuilder();

            // Database commands have no collection, so the fixed "[$cmd] " stands in its place.
            sb.append("[$cmd] ");

            // Example: createView produces the event name followed by "[$cmd] createView".
            return recordNamedCommand(args, name, c, resultCls, st, sb);
        } else {
            return c;
        }
    }

    /**
     * The name parameter is not used here; every exit simply reports the thread's events.
     */
    public void dbOpAsyncExit(String name, Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * Records a collection admin call such as drop or createIndex. The message is the event name,
     * then the collection namespace, then the call's name.
     */
    public Object otherOpAsync(String name, Class clz, AsyncOperationArgs args, Object op, Object callback, Class resultCls)
        throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {

        MongoThreadState st = getProbeState(op, callback);

        if (st != null) {

            StringBuilder sb = isRecording() ? new StringBuilder(
                    metaData.getEventMetaData().getEventName(5)) : new StringBuilder();

            MongoAccessors r = st.getAccessors(args);
            // appendNamespace writes the namespace of op into sb before the name is appended.
            appendNamespace(r, op, sb);

            return recordNamedCommand(args, name, callback, resultCls, st, sb);
        } else {
            return callback;
        }
    }

    // combined with name of command
    private Object recordNamedCommand(AsyncOperationArgs args, String name, Object callback, Class resultCls,
            MongoThreadState st, StringBuilder sb) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {

        // The name goes last, after whatever prefix the caller wrote.
        sb.append(name);

        String v = sb.toString();
        // The short and detailed messages are the same string, since these calls carry no filter
        // or document.
        MongoPayload p = new MongoPayload(contextImpl, 5, v, v, metaData);
        st.callContext.fillAsync(p, 4096);
        // Always uses kindOther, so the payload finishes on the first callback.
        return wrapResult(callback, resultCls, args, p, null, kindOther);
    }

    /**
     * Same reporting as the other exit handlers.
     */
    public void otherOpAsyncExit(String name, Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * kindRestore is passed here as the payload type for recordOperation; the wrapper kind inside
     * recordOperation is still kindOther.
     */
    public Object findOneAndUpdateAsync(Class clz, AsyncOperationArgs args, Object op, Object filter,
                                   Object callback, Class resultCls) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoThreadState state = getProbeState(op, callback);

        if (state != null) {
            return recordOperation(state, args, op, "findOneAndUpdate", filter, kindRestore, callback, resultCls);
        } else {
            return callback;
        }
    }

    public void findOneAndUpdateAsyncExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * Same as findOneAndUpdateAsync apart from the operation name.
     */
    public Object findOneAndReplaceAsync(Class clz, AsyncOperationArgs args, Object op, Object filter, Object callback, Class resultCls)
        throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {

        MongoThreadState st = getProbeState(op, callback);

        if (st != null) {
            return recordOperation(st, args, op, "findOneAndReplace", filter, kindRestore, callback, resultCls);
        } else {
            return callback;
        }
    }

    public void findOneAndReplaceAsyncExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * The payload type here is 4, unlike the update and replace variants, which pass kindRestore.
     */
    public Object findOneAndDeleteAsync(Class clz, AsyncOperationArgs args, Object op, Object filter,
                                   Object callback, Class resultCls) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoThreadState st = getProbeState(op, callback);

        if (st != null) {
            return recordOperation(st, args, op, "findOneAndDelete", filter, 4, callback, resultCls);
        } else {
            return callback;
        }
    }

    public void findOneAndDeleteAsyncExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * The operation name and payload kind both come from type through getOperationName and
     * mapOperationKind, so one handler covers count, delete, replace and update.
     */
    public Object queryOpAsync(int type, Class clz, AsyncOperationArgs args, Object op, Object value,
            Object callback, Class resultCls) throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        
        MongoThreadState state = getProbeState(op, callback);

        if (state != null) {
            return recordOperation(state, args, op, getOperationName(type), value, mapOperationKind(type), callback, resultCls);
        } else {
            return callback;
        }
    }

    /**
     * Reports events; type is not used.
     */
    public void queryOpAsyncExit(int type, Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * Shared by the filter-based handlers: it builds the short message, lets buildOperation add a
     * detailed one, registers the payload and wraps the callback with kindOther.
     */
    private Object recordOperation(MongoThreadState state, AsyncOperationArgs args, Object op, String opName,
            Object value, int type, Object callback, Class resultCls)
            throws NoSuchFieldException, IllegalAccessException, NoSuchMethodException {
        MongoOperationReader r = state.getAccessors(args);
        // The short message is always built with full set to false; the detailed form is built
        // only when fullMessages is set.
        MongoPayload payload = buildOperation(r, op, opName, value, type, buildMessage(r, op, opName, value, type, false));
        state.callContext.fillAsync(payload, 4096);
        return wrapResult(callback, resultCls, args, payload, null, kindOther);
    }
    
    /**
     * requests is the list of write models, and result is the callback despite its name; the
     * wrapped callback replaces it.
     */
    public Object bulkAsync(Class clz, AsyncOperationArgs args, Object op, List requests, Object result, Class resultCls)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {

        MongoThreadState st = getProbeState(op, result);

        if (st != null) {
            // The event name is looked up with kindBulk as its index.
            StringBuilder sb = isRecording() ? new StringBuilder(
                    metaData.getEventMetaData().getEventName(kindBulk)) : new StringBuilder();

            appendNamespace(st.getAccessors(args), op, sb);
            sb.append("bulk write operation");
            // Example: with three requests the short message ends in "bulk write operation" and
            // the detailed one in "bulk write operation 3 requests".
            MongoPayload p = buildRequestsOperation(requests, sb);
            st.callContext.fillAsync(p, 4096);
            // When no state exists, the original callback is returned as it is.
            result = wrapResult(result, resultCls, args, p, null, kindOther);

        }
        return result;
    }

    public void bulkAsyncExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }
    
    /**
     * Handles insertOne and insertMany; obj is either one document or a list of them, which
     * decides the object count in the detailed message.
     */
    public Object insertAsync(Class clz, AsyncOperationArgs args, Object op, Object obj, Object callback,
                         Class resultCls) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        MongoThreadState st = getProbeState(op, callback);

        if (st != null) {

            StringBuilder sb = isRecording() ? new StringBuilder(
                    metaData.getEventMetaData().getEventName(kindBulk)) : new StringBuilder();

            appendNamespace(st.getAccessors(args), op, sb);

            // This overload also stores the payload as the state's currentPayload.
            MongoPayload p = createPayload(obj, st, sb);

            st.callContext.fillAsync(p, 4096);

            callback = wrapResult(callback, resultCls, args, p, null, kindOther);

        }
        return callback;
    }

    public void insertAsyncExit(Class clz, AsyncOperationArgs args) {
        reportEvents();
    }

    /**
     * Wraps result, usually the driver callback, in a generated class that carries the payload,
     * data and kind, which onResult reads back through the __ejt_ accessors.
     */
    private static Object wrapResult(Object result, Class resultCls, AsyncOperationArgs args,
                                     MongoPayload p, Object data, int type)
            throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        WrapperFactory factory = args.getWrapperFactory();
        // The factory cached in args is reused only while it was built for the same class;
        // otherwise a new one is generated and cached, replacing the old one.
        if (factory == null || factory.getWrappedClass() != resultCls) {
            factory = WrapperClassGenerator.createFactory(resultCls, args.getWrapperClassName(),
                    true, WrapperClassGenerator.Modifier.FINAL, WrapperClassGenerator.Modifier.NONE,
                    WrapperClassGenerator.Modifier.FINAL);
            args.setWrapperFactory(factory);
        }
        // Example: batchCursor passes kindStore and no data, while nextBatch passes kindRestore
        // and the cursor.
        return factory.create(result, p, data, type);
    }

    /**
     * Receives the wrapper state, the callback's result r and its throwable rex.
     */
    public void onResult(Class clz, AsyncOperationArgs args, Object state, Object r, Object rex) {

        MongoThreadState st = currentState();
        // Calls made without a thread state or without wrapper state are ignored.
        if (st == null || state == null) {
            return;
        }

        // The state is expected to be the generated wrapper, which is why its payload and kind can
        // be read from it.
        OkHttpCallState okStat = (OkHttpCallState) state;
        MongoPayload mP = (MongoPayload) okStat.__ejt_getPayload();

        // A failed operation, where rex is not null, is neither timed nor finished here, and a
        // stored kindStore payload is not parked either.
        if (mP == null || rex != null) {
            return;
        }

        // Time is computed before the kind is checked, so parked cursor payloads also get the time
        // spent up to this point.
        ZendeNoThreadManager.calculateAsyncTime(mP);

        switch (okStat.__ejt_getType()) {
        case kindOther:
            finishOperation(st, mP);
            break;
        case kindStore:
            // A null result gives no cursor to key on, so the payload is dropped without being
            // finished.
            if (r != null) {
                pendingOperations.put(r, mP);
            }
            break;
        case kindRestore:
            // The payload finishes only when a batch comes back null; a non-null batch leaves it
            // pending for the next fetch.
            if (r == null) {
                // The key is the cursor stored as the wrapper's data by nextBatch.
                MongoPayload v = pendingOperations.remove(okStat.__ejt_getData());
                if (v != null) {
                    finishOperation(st, v);
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * The event is created and counted first, then the payload is handed back to the context; both
     * closeCursor and onResult finish payloads this way.
     */
    protected void finishOperation(MongoThreadState state, MongoPayload payload) {
        onEventFinished(state, payload);
        contextImpl.finishPayload(payload);
    }

    private void reportEvents() {
        // Delegates to the thread state, which reports for this probe.
        getThreadState().report(this);
    }

    /**
     * Returns the current state if it is active, the operation is known and the callback is not wrapped yet.
     * 
     * @param operation the operation we are executing
     * @param callback the callback that is being triggered after the actual operation occurs
     */
    private MongoThreadState getProbeState(Object operation, Object callback) {
        // Returns null for no state, an inactive state, a null operation, or a callback that is
        // already a wrapper; in the last case the outer intercepted call has already recorded the
        // operation.
        MongoThreadState st = currentState();

        if (st == null || !st.isActive() || operation == null || callback instanceof OkHttpCallState) {
            return null;
        }
        return st;
    }

    @Override
    protected void onEventFinished(MongoThreadState state, MongoPayload mP) {
        // The event uses the short message, with the detailed message as its description.
        ProbeEvent event = (ProbeEvent) contextImpl.createEvent(state.callContext, mP, mP.getMessage(), null);
        event.setDescription(contextImpl, mP.getDetailedMessage());

        contextImpl.addEvent(event);
        
        // Duration is read through getTime(4) and added to the interval total; the count comes
        // from the payload rather than being a fixed one.
        totalDuration.addAndGet((int) mP.getTime(4));
        operationCount.addAndGet(mP.getCount());
    }

    // Payload creation 

    @Override
    protected void recordEvent(MongoThreadState state, MongoPayload mP) {
        // Records the payload on the thread's call context instead of finishing it as an event.
        contextImpl.recordPayload(state.callContext, mP);
    }

    @Override
    protected MongoPayload createPayload(MongoThreadState st, Object op, StringBuilder sb, int type) {
       
        String message;
        
        // For kindOther the short message gains " other operations"; for any other type it is the
        // prefix as written.
        if (type == kindOther) {
            message = sb.toString() + " other operations";
        } else {
            message = sb.toString();
        }
        
        // The detailed message appends op's string form to sb, which also changes the caller's
        // builder.
        if (op != null) {
            sb.append(op);
        }
        
        String messageFull = sb.toString();
        
        MongoPayload payload = new MongoPayload(contextImpl, type, message, messageFull, metaData);
        // Each createPayload overload stores its result as the state's currentPayload.
        st.currentPayload = payload;
        return payload;
    }

    @Override
    protected MongoPayload createPayload(Object op, MongoThreadState st, StringBuilder sb) {
        String v = sb.toString();
        // Example: a list of five documents gives a detailed message ending in "5 objects", while
        // the short message keeps only the prefix.
        sb.append(isSimpleValue(op)).append(" objects");
        MongoPayload payload = new MongoPayload(contextImpl, kindBulk, v, sb.toString(), metaData);
        st.currentPayload = payload;
        return payload;
    }

    /**
     * Returns 0 for null, the size for a List, and 1 for any other object.
     */
    private int isSimpleValue(Object op) {
        return op == null? 0 : (op instanceof List? ((List)op).size() : 1);
    }

    @Override
    protected MongoPayload createPayload(MongoThreadState st, MongoAccessors accessors, Object op, String opName,
            Object value, int type, String message) {
        MongoPayload payload = buildOperation(accessors, op, opName, value, type, message);

        st.currentPayload = payload;
        return payload;
    }

    /**
     * Either builds a second, full message or reuses the short one, depending on fullMessages.
     */
    private MongoPayload buildOperation(MongoAccessors accessors, Object op, String opName, Object value, int type,
                                        String message) {
        String fullMessage;
        if (fullMessages) {
            fullMessage = buildMessage(accessors, op, opName, value, type, true);
        } else {
            fullMessage = message;
        }

        return new MongoPayload(contextImpl, type, message, fullMessage, metaData);
    }

    @Override
    protected MongoPayload createPayload(List requests, MongoThreadState st, StringBuilder sb) {
        MongoPayload payload = buildRequestsOperation(requests, sb);
        st.currentPayload = payload;
        return payload;
    }

    /**
     * The short message is the builder's content before the count is added; the detailed one
     * appends a space, the count and " requests", with null requests counted as 0.
     */
    private MongoPayload buildRequestsOperation(List requests, StringBuilder altMsg) {
        String msgBase = altMsg.toString();
        altMsg.append(' ');
        altMsg.append(requests == null ? 0 : requests.size()).append(" requests");
        return new MongoPayload(contextImpl, kindBulk, msgBase, altMsg.toString(), metaData);
    }
    

    // simple accessors

    public static class MongoOperationReader extends MongoAccessors {

        /**
         * Passes the class name to MongoAccessors, which uses it for its own field lookups.
         */
        public MongoOperationReader(String asyncClassName) {
            super(asyncClassName);
        }

        // fields
        private Field namespaceField5 = UNRESOLVED;
        /**
         * Each field starts as UNRESOLVED and, after its first lookup through resolveField, holds
         * that result so later reads reuse it.
         */
        private Field filterField3 = UNRESOLVED;
        private Field collectionNamespaceField = UNRESOLVED;
        private Field pipelineField = UNRESOLVED;
        private Field optionsField = UNRESOLVED;

        /**
         * Two separate caches are needed because the outer and inner "operations" fields belong to
         * different classes.
         */
        Field outerOperationsField = UNRESOLVED;
        Field operationsField3 = UNRESOLVED;

        /**
         * Reads the inner "operations" value and turns it into a namespace string; a null value
         * yields null.
         */
        private String readOperationsText(Object operations) {

            // The lookup uses the runtime class of operations, which is the value read from the
            // outer object.
            operationsField3 = resolveField(operationsField3, operations.getClass(), "operations");
            Object value = readField(false, operationsField3, operations);

            if (value != null) {
                return namespaceFromOperations(value);
            } else {
                return null;
            }
        }

        /**
         * Follows two levels of "operations" fields, from op to its operations and then to theirs,
         * before the namespace is read.
         */
        private String readOuterOperationsText(Object op) {

            outerOperationsField = resolveField(outerOperationsField, op.getClass(), "operations");
            Object value = readField(false, outerOperationsField, op);

            if (value != null) {
                return readOperationsText(value);
            } else {
                return null;
            }
        }

        /**
         * Reads the namespace of a find iterable, either from its own namespace field or through
         * the nested operations fields.
         */
        public String getOperationNamespace(Object op) {

            // Once the field has been resolved to null, later calls go straight to the operations
            // path and skip the lookup.
            if (namespaceField5 == null) {
                return readOuterOperationsText(op);
            }

            namespaceField5 = resolveField(namespaceField5, op.getClass(), "namespace");

            // without a namespace field, the namespace is read from the operations field
            if (namespaceField5 == null) {
                return readOuterOperationsText(op);
            }

            // A null namespace value gives null, so iterableOperation records nothing.
            Object value = readField(false, namespaceField5, op);

            if (value != null) {
                return namespaceToString(value);
            } else {
                return null;
            }
        }

        /**
         * Reads the "filter" field of a find iterable; it may be null, which the caller replaces
         * with an empty string.
         */
        public Object getOperationTarget(Object in) {

            filterField3 = resolveField(filterField3, in.getClass(), "filter");
            return readField(false, filterField3, in);
        }

        /**
         * Reads and formats the "namespace" field; a null value returns null so callers skip
         * recording.
         */
        public String readCollectionNamespace(Object in) {

            collectionNamespaceField = resolveField(collectionNamespaceField, in.getClass(), "namespace");
            Object value = readField(false, collectionNamespaceField, in);
            if (value == null) {
                return null;
            }
            return namespaceToString(value);
        }

        /**
         * Returns the raw "pipeline" value unformatted; callers replace null with an empty string.
         */
        public Object readPipeline(Object in) {

            pipelineField = resolveField(pipelineField, in.getClass(), "pipeline");
            Object value = readField(false, pipelineField, in);
            return value;
        }
    }
}
