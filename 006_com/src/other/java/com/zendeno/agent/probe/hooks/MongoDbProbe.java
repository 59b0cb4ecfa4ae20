/*
 * Records MongoDB driver calls as timed events and feeds two telemetry values. Each intercepted
 * entry hook (trace*) builds a MongoOperationInfo, stamps it with ProbeHandler.fillTimingAndId and
 * parks it in the per-thread ProbeState. The matching exit hook (end*) goes through
 * finishOperation, which takes that payload, computes its time, emits a custom event and adds to
 * the shared counters that fillTelemetryData drains. Reflection accessors for driver classes are
 * looked up lazily and cached in fields. keepPrimitiveData, set by setConfiguration, decides
 * whether event descriptions carry raw query values or a masked form.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.BaseInterceptorProbe;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSettings;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.tracking.ProbeCallback;
import com.zendeno.agent.probe.tracking.ProbeState;
import com.zendeno.agent.probe.tracking.ThreadLocalHandle;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.reflect.FieldAccessor;
import com.zendeno.agent.util.reflect.MethodInvoker;
import com.zendeno.agent.util.reflect.ReflectionUtil;
import com.zendeno.agent.probe.structures.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeContext;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.TelemetryProbe;
import com.zendeno.api.agent.probe.Unit;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class MongoDbProbe extends BaseInterceptorProbe implements TelemetryProbe {
    /**
     * Operation type codes; they index the customTypeNames array in getMetaData and are handed to
     * MongoOperationInfo as its type.
     */
    public static final int QUERY = 0;
    public static final int RETRIEVE = 1;
    public static final int UPDATE = 2;
    public static final int INSERT = 3;
    public static final int DELETE = 4;
    public static final int OTHER = 5;

    /**
     * Each constructor call sets this from the inherited metaData, and MongoOperationInfo reads it
     * statically to name operations, so a probe must be constructed before any operation info is
     * built.
     */
    static MetaDataImpl sharedMetaData;
    private static final int KIND_0 = 0;
    private static final int KIND_1 = 1;
    private static final int KIND_2 = 2;
    private static final int KIND_3 = 3;

    /**
     * Per-thread state that carries the pending MongoOperationInfo from a trace hook to its
     * matching end hook.
     */
    private ThreadLocalHandle threadState = new ThreadLocalHandle();
    private MethodInvoker opCodeAccessor;
    private MethodInvoker valueAccessor;
    private MethodInvoker nameAccessor;
    private MethodInvoker queryAccessor;
    private MethodInvoker mapReduceQueryAccessor;
    private FieldAccessor keysAccessor;
    private boolean keepPrimitiveData;
    /**
     * Both counters are shared across threads, incremented in finishOperation and reset to zero by
     * fillTelemetryData.
     */
    private AtomicInteger operationCount = new AtomicInteger();
    private AtomicInteger totalExecutionTime = new AtomicInteger();

    public MongoDbProbe() {
        sharedMetaData = metaData;
    }

    @Override
    public ProbeMetaData getMetaData() {
        MetaDataImpl m = (MetaDataImpl) ProbeMetaData.create("MongoDB").payload(true)
                .events(true).telemetry(true).controlObjectView(false);
        // Names follow the order of the constants QUERY through OTHER, so type code 3 shows as
        // "Insert".
        m.customTypeNames(new String[] { "Query", "Retrieve data", "Update", "Insert", "Delete", "Other" });
        m.addCustomTelemetry("Executed Operations", Unit.PLAIN, 1.0f, "eo", true);
        m.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 1.0f, "at", true);
        return m;
    }

    @Override
    public void fillTelemetryData(ProbeContext probeContext, int[] data) {
        // getAndSet(0) reads and resets each counter in one step, so every call reports only what
        // finished since the previous call.
        int totalOperationCount = operationCount.getAndSet(0);
        int totalTime = totalExecutionTime.getAndSet(0);
        data[0] = totalOperationCount;
        if (totalOperationCount > 0) {
            // Integer average, rounded down: 3 operations totalling 100 give 33. With no
            // operations the slot is 0 rather than a division by zero.
            data[1] = totalTime / totalOperationCount;
        } else {
            data[1] = 0;
        }
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        int flags = 24832;
        // Most hooks forward only their first argument to the entry method.
        int[] indices = {0};
        // The DBPort.go hook forwards the OutMessage and DBCollection arguments (indices 0 and 1).
        // findAndModify forwards index 0 and index 3, its first boolean parameter. The two
        // overloads of mapReduce share one tag, and so do the two overloads of group.
        return new InterceptionMethod[] { new InterceptionDefinition("com/mongodb/DBPort", "go",
                "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", flags)
                        .setEnterParameterIndices(0, 1).setTag("go"),

                new InterceptionDefinition("com.mongodb.DB", "command",
                        "(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;", flags)
                                .setEnterParameterIndices(indices).setTag("command"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "__find",
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;",
                        flags).setEnterParameterIndices(indices).setTag("queryOp_0"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "update",
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;",
                        flags).setEnterParameterIndices(indices).setTag("queryOp_1"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "remove",
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", flags)
                                .setEnterParameterIndices(indices).setTag("queryOp_2"),
                new InterceptionDefinition("com.mongodb.DBCollection", "getCount",
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J", flags)
                                .setEnterParameterIndices(indices).setTag("queryOp_3"),
                new InterceptionDefinition("com.mongodb.DBCollection", "findAndModify",
                        "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;",
                        flags).setEnterParameterIndices(KIND_0, 3).setTag("findAndModify"),
                new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce",
                        "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", flags).setEnterParameterIndices(indices)
                                .setTag("mapReduce"),
                new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;",
                        flags).setEnterParameterIndices(indices).setTag("mapReduce"),
                new InterceptionDefinition("com.mongodb.DBCollection", "group",
                        "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;", flags).setEnterParameterIndices(indices)
                                .setTag("group"),
                new InterceptionDefinition("com.mongodb.DBCollection", "group", "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;", flags)
                        .setEnterParameterIndices(indices).setTag("group"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "insert",
                        "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", flags)
                                .setEnterParameterIndices(indices).setTag("insert") };
    }

    // specialized instrumentation methods
    public void traceMessageSend(Class<?> cls, Object obj, Object msg, Object ref) {
        // Nothing is recorded when recording is off or the target is null. ps.enter() must also
        // succeed, and only then is a payload stored for the end hook to take.
        if (contextImpl.isRecording() && obj != null) {
            ProbeState ps = (ProbeState) threadState.get();
            if (ps.enter()) {
                // Both accessors are resolved once, against the class of the first message seen,
                // and reused for every later message.
                if (opCodeAccessor == null) {
                    opCodeAccessor = ReflectionUtil.findMethod(msg.getClass(), "getOpCode", new Class[0]);
                }
                if (queryAccessor == null) {
                    queryAccessor = ReflectionUtil.findMethod(msg.getClass(), "getQuery", new Class[0]);
                }
                Object opCode = opCodeAccessor.invoke(msg);
                Object query = queryAccessor.invoke(msg);
                StringBuilder sb = new StringBuilder();
                appendCollectionName(ref, sb);
                int type = operationTypeOf(opCode);
                String s;
                // For QUERY the payload name becomes the bracketed collection name followed by "
                // other operations"; for other types it is the bracketed name alone.
                if (type == QUERY) {
                    s = sb.toString() + " other operations";
                } else {
                    s = sb.toString();
                }
                // The pending name appends the query's toString whenever a query exists, whatever
                // keepPrimitiveData says.
                if (query != null) {
                    sb.append(query);
                }
                String pendingName = sb.toString();
                // s becomes the payload's name; pendingName later becomes the event description
                // through takeStatement.
                MongoOperationInfo operationInfo = new MongoOperationInfo(contextImpl, type, s, pendingName);
                ProbeHandler.fillTimingAndId(contextImpl, operationInfo);
                ps.payload = operationInfo;
            }
        }
    }

    public void endQuery(Class<?> cls, Object obj) {
        finishOperation(obj);
    }

    public void traceCommand(Class<?> cls, Object type, Object command) {
        // The literal "$cmd" is passed as the collection, which makes describeOperation drop the
        // operation name and print the values 0, 1 and -1 as they are.
        traceOperation("$cmd", null, command, QUERY);
    }

    public void endInsert(Class<?> cls, Object obj) {
        finishOperation(obj);
    }

    public void traceInsert(Class<?> cls, Object obj, List insertList) {
        if (contextImpl.isRecording() && obj != null) {
            ProbeState ps = (ProbeState) threadState.get();
            if (ps.enter()) {
                StringBuilder sb = new StringBuilder();
                appendCollectionName(obj, sb);
                String s = sb.toString();
                // Only the count is recorded, never the documents. A list of 3 inserted into users
                // gives "[users] 3 objects", and a null list counts as 0.
                sb.append(insertList != null ? insertList.size() : 0).append(" objects");
                MongoOperationInfo operation = new MongoOperationInfo(contextImpl, INSERT, s, sb.toString());
                ProbeHandler.fillTimingAndId(contextImpl, operation);
                ps.payload = operation;
            }
        }
    }

    public void endUpdate(Class<?> cls, Object obj) {
        finishOperation(obj);
    }

    public void traceIndexedOperation(int kind, Class<?> cls, Object obj, Object param) {
        // operationNameFor gives "find" for kind 0, "count" for kind 3 and null otherwise.
        // queryFlagsFor maps kind 1 to 2 (UPDATE), kind 2 to 4 (DELETE) and every other kind to 0
        // (QUERY).
        traceOperation(obj, operationNameFor(kind), param, queryFlagsFor(kind));
    }

    public void endIndexedOperation(int kind, Class<?> cls, Object obj) {
        finishOperation(obj);
    }

    public void traceFindAndModify(Class<?> cls, Object obj, Object param, boolean flag) {
        // flag is the boolean at argument index 3 of findAndModify; true records the call as
        // DELETE and false as UPDATE.
        traceOperation(obj, "findAndModify", param, flag ? DELETE : UPDATE);
    }

    public void endFindAndModify(Class<?> cls, Object obj) {
        finishOperation(obj);
    }

    public void traceMapReduce(Class<?> cls, Object obj, Object command) {
        Object query;
        // A Map command supplies its "query" entry. Any other command object is asked reflectively
        // through getQuery, which is looked up once from the first such class and then cached.
        if (command instanceof Map) {
            query = ((Map) command).get("query");
        } else {
            if (mapReduceQueryAccessor == null) {
                mapReduceQueryAccessor = ReflectionUtil.findMethod(command.getClass(), "getQuery", new Class[0]);
            }
            query = mapReduceQueryAccessor.invoke(command);
        }

        traceOperation(obj, "mapReduce", query, QUERY);
    }

    public void endMapReduce(Class<?> cls, Object obj) {
        finishOperation(obj);
    }

    public void traceGroup(Class<?> cls, Object obj, Object command) {
        Object key;
        // A Map command supplies its "key" entry. Otherwise the "keys" field of the command object
        // is read reflectively through an accessor cached from the first class seen.
        if (command instanceof Map) {
            key = ((Map) command).get("key");
        } else {
            if (keysAccessor == null) {
                keysAccessor = ReflectionUtil.findField(command.getClass(), "keys");
            }
            key = keysAccessor.get(command);
        }
        traceOperation(obj, "group", key, QUERY);
    }

    public void endGroup(Class<?> cls, Object obj) {
        finishOperation(obj);
    }

    private void finishOperation(Object obj) {
        if (contextImpl.isRecording()) {
            // The null check covers calls whose entry hook stored no payload on this thread; such
            // calls emit nothing.
            MongoOperationInfo operationInfo = (MongoOperationInfo) threadState.takePayload();
            if (operationInfo != null) {
                operationInfo.calculateTime(contextImpl);
                // The event type is the operation's type code. Its description is the pending
                // text, consumed here so it is not kept on the payload.
                BaseProbeEvent event = (BaseProbeEvent) contextImpl.createCustomEvent(operationInfo, operationInfo.typeCode(), null);
                event.setDescription(contextImpl, operationInfo.takeStatement());
                contextImpl.addEvent(event);
                contextImpl.addPayloadInfo(operationInfo);
                // getTime(4) is truncated to int before it joins the shared sum, and the count
                // comes from the payload itself.
                totalExecutionTime.addAndGet((int) operationInfo.getTime(4));
                operationCount.addAndGet(operationInfo.getCount());
            }
        }
    }

    private String operationNameFor(int i) {
        switch (i) {
        case 0:
            return "find";
        case 3:
            return "count";
        default:
            return null;
        }
    }

    private int queryFlagsFor(int i) {
        switch (i) {
        case RETRIEVE:
            return 2;
        case UPDATE:
            return 4;
        default:
            return 0;
        }
    }

    /**
     * query is always the masked form and names the payload. displayName becomes the event
     * description and is the unmasked form only when keepPrimitiveData is on.
     */
    private void traceOperation(Object obj, String s, Object param, int i1) {
        if (contextImpl.isRecording() && obj != null) {
            ProbeState ps = (ProbeState) threadState.get();
            if (ps.enter()) {
                String query = describeOperation(obj, s, param, false);
                String displayName;
                if (keepPrimitiveData) {
                    displayName = describeOperation(obj, s, param, true);
                } else {
                    displayName = query;
                }
                MongoOperationInfo operation = new MongoOperationInfo(contextImpl, i1, query, displayName);
                ProbeHandler.fillTimingAndId(contextImpl, operation);
                ps.payload = operation;
            }
        }
    }

    private String describeOperation(Object obj, String operation, Object query, boolean full) {
        StringBuilder sb = new StringBuilder();
        String collectionName = appendCollectionName(obj, sb);
        boolean showQueryValues;
        // A collection named "$cmd", or one whose name starts with "system.", drops the operation
        // name. That in turn lets appendDocument print small integers literally.
        showQueryValues = collectionName.equals("$cmd") || collectionName.startsWith("system.");
        if (showQueryValues) {
            operation = null;
        }
        if (operation != null) {
            sb.append(operation).append(" ");
        }
        // Masking applies only when full is false and the query is a Map. Otherwise the query's
        // toString is used, with "{}" for null.
        if (!full && query instanceof Map) {
            appendDocument((Map) query, operation, sb);
        } else {
            if (query == null) {
                sb.append("{}");
            } else {
                sb.append(query);
            }
        }
        return sb.toString();
    }

    private void appendDocument(Map doc, String operation, StringBuilder sb) {
        sb.append("{");
        boolean firstPair = true;
        for (Map.Entry param : (Set<Map.Entry>) doc.entrySet()) {
            if (!firstPair) {
                sb.append(", ");
            } else {
                firstPair = false;
            }
            sb.append(param.getKey());
            sb.append(": ");
            Object value = param.getValue();
            if (value instanceof Map) {
                appendDocument((Map) value, operation, sb);
            } else {
                // Scalar values become "?", except 0, 1 and -1 when operation is null. With
                // operation "find", {age: 30, active: 1} gives "{age: ?, active: ?}", while under
                // "$cmd" {ping: 1} gives "{ping: 1}". Nested maps recurse with the same rule.
                if (operation != null || !isSmallInteger(value)) {
                    sb.append("?");
                } else {
                    sb.append(value);
                }
            }
        }
        sb.append("}");
    }

    private boolean isSmallInteger(Object obj) {
        if (obj instanceof Integer) {
            int i = (Integer) obj;
            // KIND_0 and KIND_1 serve here as the plain values 0 and 1. Only Integer instances
            // qualify, so a Long 1 is still masked.
            return i == KIND_0 || i == KIND_1 || i == -1;
        }
        return false;
    }

    private String appendCollectionName(Object obj, StringBuilder sb) {
        String collectionName;
        // Writes "[name] " and returns the raw name. A String target is the name itself; any other
        // target is asked through getName, looked up once from the first target class and cached.
        // A null name prints "<unknown>" but is returned as null.
        sb.append("[");
        if (obj instanceof String) {
            sb.append(obj);
            collectionName = (String) obj;
        } else {
            if (nameAccessor == null) {
                nameAccessor = ReflectionUtil.findMethod(obj.getClass(), "getName", new Class[0]);
            }
            collectionName = (String) nameAccessor.invoke(obj);
            if (collectionName != null) {
                sb.append(collectionName);
            } else {
                sb.append("<unknown>");
            }
        }
        sb.append("] ");
        return collectionName;
    }

    private int operationTypeOf(Object operation) {
        int kind;
        if (operation == null) {
            kind = OTHER;
        } else {
            if (valueAccessor == null) {
                valueAccessor = ReflectionUtil.findMethod(operation.getClass(), "getValue", new Class[0]);
            }
            // The opcode object's getValue result is mapped: 2001 to UPDATE, 2002 to INSERT, 2004
            // to QUERY, 2005 to RETRIEVE and 2006 to DELETE. A null opcode, a null value or any
            // other number gives OTHER.
            Integer val = (Integer) valueAccessor.invoke(operation);
            if (val == null) {
                kind = OTHER;
            } else {
                switch (val) {
                case 2001:
                    kind = UPDATE;
                    break;
                case 2002:
                    kind = INSERT;
                    break;
                case 2004:
                    kind = QUERY;
                    break;
                case 2005:
                    kind = RETRIEVE;
                    break;
                case 2006:
                    kind = DELETE;
                    break;
                default:
                    kind = OTHER;
                }
            }
        }
        return kind;
    }

    @Override
    public void setConfiguration(ProbeSettings settings, ProbeCallback callback, boolean flag) {
        super.setConfiguration(settings, callback, flag);
        // The cast requires the settings to be a MongoProbeSettings. The flag is read once per
        // configuration and then used by traceOperation.
        keepPrimitiveData = ((MongoProbeSettings) settings).getKeepPrimitive();
    }
}
