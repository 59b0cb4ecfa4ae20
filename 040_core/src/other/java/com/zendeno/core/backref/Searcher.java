/*
 * Filters the objects of one snapshot by following a path of fields, array elements or class links
 * from each object and testing what the path reaches, and collects the matching start objects into
 * a new snapshot list. execute walks the source list, calls resolvePath to get each object's end
 * ids, buffers them as candidates, and flushes the buffer through sendQuery once enough end ids
 * pile up. sendQuery picks a test by operator: some tests run locally, others go through
 * applyFilter, which adds locally decided matches and gathers match instructions for
 * sendAndCollect to send to a remote agent. The candidate list and the hasSentFilter flag are
 * shared across flushes within one execute call.
 */
package com.zendeno.core.backref;

import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.commands.query.FilterRequest;
import com.zendeno.core.comm.commands.query.QueryRequest;
import com.zendeno.core.comm.commands.query.ReferenceRequest;
import com.zendeno.core.comm.commands.query.StringRequest;
import com.zendeno.core.comm.commands.query.ValueRequest;
import com.zendeno.core.comm.commands.FilterOperator;
import com.zendeno.core.comm.commands.ObjectMatch;
import com.zendeno.core.comm.data.HeapDumpSetData;
import com.zendeno.core.comm.data.QueryResult;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.internal.RemoteConnection;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldEntry;
import com.zendeno.core.heap.FieldInfo;
import com.zendeno.core.heap.HeapItem;
import com.zendeno.core.heap.HeapTag;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.PathStep;
import com.zendeno.core.heap.LongValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Searcher
{
    /**
     * Pairs a start object id with the set of ids its path resolved to, so a match on any end id
     * can be credited back to the start object.
     */
    private static class Candidate
    {
        private int id;
        private IdSet result;

        private Candidate(int id, IdSet result)
        {
            this.id = id;
            this.result = result;
        }

        static IdSet getResult(Candidate candidate)
        {
            return candidate.result;
        }

        static int getId(Candidate candidate)
        {
            return candidate.id;
        }
    }

    /**
     * Cleared at the start of each execute and set once the first expression request is built, so
     * only the first ReferenceRequest of a run is created with false.
     */
    private boolean hasSentFilter;
    private HeapAnalysis snapshot;

    /**
     * Bounds for the flush threshold computed in execute; the threshold counts resolved end ids,
     * not start objects.
     */
    public static final int MAX_BATCH_SIZE = 10000;
    public static final int MIN_BATCH_SIZE = 200;

    public Searcher(HeapAnalysis snapshot)
    {
        this.snapshot = snapshot;
    }

    public HeapDumpSetData execute(QueryRequest request) throws IOException
    {
        // Reset here so every query run builds its first expression request with the flag still
        // false.
        hasSentFilter = false;
        SortedNodeList newList = snapshot.newSnapshotRefs(false);
        SortedNodeList list = snapshot.getSnapshotRefs(request.getSnapshotId());
        int total = list.size();
        long entryCount = 0;
        // Aims for about ten flushes per run, clamped to the bounds: 50,000 objects give 5,000,
        // 1,000 objects give 100 raised to 200, and 500,000 give 50,000 capped at 10,000.
        int batchSize = Math.min(Math.max(list.size() / 10, MIN_BATCH_SIZE), MAX_BATCH_SIZE);
        int currentBatchSize = 0;
        List<Candidate> candidates = new ArrayList<Candidate>(batchSize);
        IntIterator it = list.openCursor();
        while (it.hasNext())
        {
            // entryCount is incremented before dividing, so the last entry reports 100; the 100L
            // keeps the product in long range. An empty list never enters the loop, so total is
            // never zero here.
            snapshot.notifyProgressLong(ProgressState.SEARCH, ++entryCount * 100L / total);
            int id = (int) it.next();
            // Path resolution always starts at step 0; null or empty results mean the path broke
            // off and the object cannot match.
            IdSet result = resolvePath(id, 0, request);
            if (result != null && result.size() > 0)
            {
                candidates.add(new Candidate(id, result));
                // Counting end ids lets one object that fans out through an array fill a batch
                // faster than many single-valued ones.
                currentBatchSize += result.size();
            }
            if (currentBatchSize >= batchSize)
            {
                String error = sendQuery(candidates, newList, request);
                if (error != null)
                {
                    // The first error ends the run, and matches already added to newList are
                    // dropped with it.
                    return new HeapDumpSetData(error);
                }
                // Only the counter is reset here because sendQuery empties the candidate list in
                // its finally block.
                currentBatchSize = 0;
            }
        }

        // Flushes whatever the loop left below the threshold; with no candidates nothing is added
        // and no request is sent.
        String error = sendQuery(candidates, newList, request);
        if (error != null)
        {
            return new HeapDumpSetData(error);
        }
        else
        {
            return new HeapDumpSetData(newList);
        }
    }

    /**
     * Tests one batch of candidates and adds the matching start ids to newList, returning an agent
     * error message or null. Branches are tried in order, so the RANGE-on-instance-field case is
     * taken before the general RANGE case.
     */
    private String sendQuery(List<Candidate> candidates, SortedNodeList newList, QueryRequest request) throws IOException
    {
        // Only the last path step matters here, since it names the field or slot whose value is
        // tested; an empty path leaves both step and tag null.
        PathStep step = request.getPath().size() == 0 ? null : (PathStep)request.getPath().get(request.getPath().size() - 1);
        HeapTag tag = step == null ? null : step.getTag();
        try
        {
            // Expressions are evaluated only by a remote agent on a non-JVMPI interface; otherwise
            // the batch yields no matches.
            if (request.getOperator() == FilterOperator.EXPRESSION)
            {
                if (snapshot.getSettings() instanceof RemoteConnection && snapshot.getSettings().getAgentInterface() != AgentInterface.JVMPI)
                {
                    ReferenceRequest refRequest = ReferenceRequest.of(request.getFieldName(), request.getClassName(), request.getDepth(), hasSentFilter);
                    hasSentFilter = true;
                    // A null filter makes applyFilter decide nothing locally, so every end entry
                    // becomes an instruction for the agent.
                    applyFilter(candidates, newList, refRequest, null);
                    return sendAndCollect(newList, CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, refRequest);
                }
                return null;
            }
            else if (request.getOperator() == FilterOperator.NOT_NULL)
            {
                // execute only stores candidates with non-empty result sets, so this check passes
                // for every candidate in the batch.
                for (Candidate c : candidates)
                {
                    if (Candidate.getResult(c).size() > 0)
                    {
                        newList.add(snapshot.getEntry(Candidate.getId(c)), Candidate.getId(c));
                    }
                }
                return null;
            }
            else if (request.getOperator() == FilterOperator.IS_NULL)
            {
                // An end id of -1 marks a null reference; resolvePath only lets -1 reach the end
                // of the path for IS_NULL, so finding it means some branch of the path ended in
                // null.
                for (Candidate c : candidates)
                {
                    boolean nullElementFound = false;
                    for (int i = 0; i < Candidate.getResult(c).size() && !nullElementFound; i++)
                    {
                        if (Candidate.getResult(c).get(i) == -1)
                        {
                            nullElementFound = true;
                        }
                    }
                    if (nullElementFound)
                    {
                        newList.add(snapshot.getEntry(Candidate.getId(c)), Candidate.getId(c));
                    }
                }
                return null;
            }
            else if (!request.isTyped())
            {
                // Untyped values are compared as strings; any other value type yields no matches.
                if (request.getValue() instanceof String)
                {
                    StringRequest strRequest = new StringRequest((String)request.getValue(), request.getOperator(), request.getFlags());
                    applyFilter(candidates, newList, strRequest, new Filter()
                    {
                        // Decided locally only for java.lang.String instances in an eager
                        // snapshot; other entries become agent instructions when remote.
                        boolean matchesType(HeapEntry entry) throws IOException
                        {
                            return snapshot.isEager() && entry.getClassDesc()!= null && entry.getType() == FieldType.INSTANCE &&
                                    entry.getClassDesc().getName().equals("java.lang.String");
                        }

                        boolean matchesValue(HeapEntry entry) throws IOException
                        {
                            return Evaluation.compareString(readString(entry), (String)request.getValue(), request.getOperator().getCode(), request.getFlags());
                        }
                    });
                    return sendAndCollect(newList, CommandType.HEAP_DUMP_EVAL_STRING, strRequest);
                }
                return null;
            }
            else if (request.getOperator() == FilterOperator.RANGE && tag == HeapTag.INSTANCE_FIELD)
            {
                ValueRequest valueRequest = new ValueRequest(request.getValue(), request.getUpperValue(), request.getOperator(),
                        step.getId().longValue(), step.getName());
                applyFilter(candidates, newList, valueRequest, new Filter()
                {
                    boolean matchesType(HeapEntry entry) throws IOException
                    {
                        // Non-instance entries are decided locally and always fail, since
                        // matchesValue rejects them.
                        return snapshot.isEager() || entry.getType() != FieldType.INSTANCE;
                    }

                    boolean matchesValue(HeapEntry entry) throws IOException
                    {
                        if (entry.getType() != FieldType.INSTANCE)
                        {
                            return false;
                        }
                        else
                        {
                            HeapItem heapItem = snapshot.createObject(entry.getObjectId());
                            return matchesInstance(request, heapItem);
                        }
                    }
                });
                return sendAndCollect(newList, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, valueRequest);
            }
            else if (request.getOperator() == FilterOperator.RANGE || !request.isTyped())
            {
                for (Candidate c : candidates)
                {
                    boolean matched = false;
                    for (int i = 0; i < Candidate.getResult(c).size() && !matched; i++)
                    {
                        matched = matchesField(Candidate.getResult(c).get(i), request);
                    }
                    if (matched)
                    {
                        newList.add(snapshot.getEntry(Candidate.getId(c)), Candidate.getId(c));
                    }
                }
                return null;
            }
            else
            {
                // Typed comparisons are supported only for boxed primitive arrays; other value
                // types produce no matches.
                if (request.getValue() instanceof Object[])
                {
                    ValueRequest valueRequest = new ValueRequest((Object[])request.getValue(), request.getOperator());
                    final HeapObjectType arrayType = arrayTypeOf(request.getValue());
                    applyFilter(candidates, newList, valueRequest, new Filter()
                    {
                        boolean matchesType(HeapEntry entry) throws IOException
                        {
                            // Entries of the requested array type go to the agent unless the
                            // snapshot is eager; all other entries are decided locally and fail.
                            return snapshot.isEager() || entry.getType() != FieldType.fromArrayTypeId(arrayType.getCode());
                        }

                        boolean matchesValue(HeapEntry entry) throws IOException
                        {
                            if (entry.getType() == FieldType.fromArrayTypeId(arrayType.getCode()))
                            {
                                HeapItem item = snapshot.createObject(entry.getObjectId());
                                if (item != null && item.getData() != null)
                                {
                                    return Evaluation.comparePrimitiveArray(item.getData(), (Object[])request.getValue(), request.getOperator().getCode());
                                }
                            }
                            return false;
                        }
                    });
                    return sendAndCollect(newList, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, valueRequest);
                }
            }
            return null;
        }
        finally
        {
            // Clearing in finally empties the shared buffer after every flush, including on an
            // error return or exception, so the next batch starts empty.
            candidates.clear();
        }
    }

    /**
     * For each candidate, tests its end entries with the filter: an entry whose type the filter
     * can decide is tested locally, and the first local match adds the start object and ends that
     * candidate's loop. Undecided entries are turned into instructions on filterRequest.
     */
    private void applyFilter(List<Candidate> candidates, SortedNodeList newList, FilterRequest filterRequest, Filter filter) throws IOException
    {
        if (filter == null)
        {
            // the default filter decides nothing locally, so all entries go to the agent
            filter = new Filter();
        }
        // Without a remote non-JVMPI connection undecided entries are simply dropped, so only
        // local matches count.
        boolean sendInstructions = snapshot.getSettings() instanceof RemoteConnection && snapshot.getSettings().getAgentInterface() != AgentInterface.JVMPI;
        for (Candidate c : candidates)
        {
            List<ObjectMatch> instructions = new ArrayList<ObjectMatch>(Candidate.getResult(c).size());
            for (int i = 0; i < Candidate.getResult(c).size(); i++)
            {
                HeapEntry entry = snapshot.getEntry(Candidate.getResult(c).get(i));
                if (filter.matchesType(entry))
                {
                    if (filter.matchesValue(entry))
                    {
                        newList.add(snapshot.getEntry(Candidate.getId(c)), Candidate.getId(c));
                        break;
                    }
                }
                else if (sendInstructions)
                {
                    // A class entry is described by its class id and any other entry by its size,
                    // with the flag telling the agent which one it got.
                    boolean isClass = entry.getType() == FieldType.CLASS;
                    long size = isClass ? entry.getClassDesc().getId() : entry.getSize();
                    instructions.add(new ObjectMatch(size, isClass));
                }
            }
            if (instructions.size() > 0)
            {
                // Instructions are keyed by the start id, so the ids the agent returns can be
                // added to newList directly.
                filterRequest.addMatches(Candidate.getId(c), instructions);
            }
        }
    }

    /**
     * Sends the gathered instructions and adds every returned id to newList; nothing is sent when
     * no object carried instructions. Returns the agent's error message, or null.
     */
    private String sendAndCollect(SortedNodeList newList, CommandType commandType, FilterRequest filterRequest) throws IOException
    {
        if (filterRequest.getObjectIds().size() > 0)
        {
            QueryResult queryResult = (QueryResult)snapshot.getSettings().send(commandType, filterRequest);
            if (queryResult.getError() != null)
            {
                return queryResult.getError();
            }
            for (int i = 0; i < queryResult.getResultIds().size(); i++)
            {
                // Result ids arrive as longs and are narrowed to the int ids the snapshot uses.
                int id = (int)queryResult.getResultIds().getLong(i);
                newList.add(snapshot.getEntry(id), id);
            }
        }
        return null;
    }

    private static IdSet singleResult(int id)
    {
        IdSet idSet = new IdSet(1);
        idSet.add(id);
        return idSet;
    }

    /**
     * Recursively follows request's path from objectId, starting at stepIndex, and returns the ids
     * found at the end, or null when the path cannot be followed. Example for a path of two
     * instance fields a then b with IS_NULL: from object 5, field a leads to object 9, b of 9 is
     * null, so finish calls resolvePath(-1, 2), which reaches the end and returns a set holding
     * just -1.
     */
    private IdSet resolvePath(final int objectId, final int stepIndex, final QueryRequest request) throws IOException
    {
        // stop at the end of the path, or one step earlier for a range compare on the last field
        if (stepIndex != request.getPath().size() && !(stepIndex == request.getPath().size() - 1 && request.getOperator() == FilterOperator.RANGE))
        {
            // A null reference partway along the path cannot be followed further.
            if (objectId == -1)
            {
                return null;
            }
            // A one-element array lets the anonymous visitor hand its result back to this method.
            final IdSet[] result = new IdSet[1];
            final PathStep pathStep = (PathStep) request.getPath().get(stepIndex);
            snapshot.readOutgoing(objectId, new ReferenceVisitor()
            {
                boolean found = false;
                ClassInfo classInfo;

                public boolean visitEntry(HeapEntry entry) throws IOException
                {
                    // A static-reference step applies to the class object whose id equals the step
                    // id; collectChildren then follows the class-level link and the visitor stops.
                    if (pathStep.getTag().isStaticReference() && entry.getType() == FieldType.CLASS && pathStep.getId().equals(Long.valueOf(entry.getClassDesc().getId())))
                    {
                        ClassDump classDump = (ClassDump)snapshot.getClassEntries().get(entry.getClassDesc());
                        result[0] = collectChildren(classDump, stepIndex, request);
                        return false;
                    }
                    else if (pathStep.getTag() == HeapTag.INSTANCE_FIELD && entry.getType() == FieldType.INSTANCE)
                    {
                        // The class is kept so visitReference can map each reference offset to its
                        // declared field.
                        classInfo = entry.getClassDesc();
                        return true;
                    }
                    else if (pathStep.getTag() == HeapTag.CLASS_ARRAY_CONTENT && entry.getType() == FieldType.OBJECT_ARRAY)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }

                public boolean visitReference(int refId, int offset, boolean weak) throws IOException
                {
                    // Every element of an object array is followed and the sets merged; null
                    // results from elements are skipped.
                    if (pathStep.getTag() == HeapTag.CLASS_ARRAY_CONTENT) {
                        found = true;
                        IdSet idSet = resolvePath(refId, stepIndex + 1, request);
                        if (result[0] == null) {
                            result[0] = idSet;
                        }
                        else if (idSet != null) {
                            result[0].addAll(idSet);
                        }
                        return true;
                    }
                    else if (classInfo != null)
                    {
                        // The offset indexes into the class's full field list; the reference is
                        // followed only when both the name and the type id match the step, and
                        // visiting stops after that.
                        FieldInfo field = (FieldInfo) classInfo.getAllFields().get(offset);
                        if (field.getName().equals(pathStep.getName()) && pathStep.getId().equals(Long.valueOf(field.getType().getId())))
                        {
                            found = true;
                            result[0] = resolvePath(refId, stepIndex + 1, request);
                            return false;
                        }
                        else
                        {
                            return true;
                        }
                    }
                    else
                    {
                        return true;
                    }
                }

                public void finish() throws IOException
                {
                    // When no matching reference was seen, as with a null field or an empty array,
                    // the path continues with -1 so a null at this step can still satisfy IS_NULL.
                    if (!found)
                    {
                        if (classInfo != null)
                        {
                            // For instances the null continuation is taken only if the class
                            // declares a field matching the step's name and type id.
                            for (Iterator it = classInfo.getAllFields().iterator(); it.hasNext();)
                            {
                                FieldInfo field = (FieldInfo) it.next();
                                if (field.getName().equals(pathStep.getName()) && pathStep.getId().equals(Long.valueOf(field.getType().getId())))
                                {
                                    result[0] = resolvePath(-1, stepIndex + 1, request);
                                }
                            }
                        }
                        else
                        {
                            result[0] = resolvePath(-1, stepIndex + 1, request);
                        }
                    }
                }
            });

            return result[0];
        }
        else if (objectId == -1 && request.getOperator() != FilterOperator.IS_NULL)
        {
            return null;
        }
        else
        {
            return singleResult(objectId);
        }
    }

    /**
     * Tests a static field for RANGE: the end id must be a class object whose class id equals the
     * last step id. The field is found by name among the static fields, and its value is taken
     * from the class data at the same index.
     */
    private boolean matchesField(int objectId, QueryRequest request) throws IOException
    {
        HeapItem item = snapshot.createObject(objectId);
        PathStep last = (PathStep)request.getPath().get(request.getPath().size() - 1);
        if (item.getType() != FieldType.CLASS || !last.getId().equals(Long.valueOf(item.getClassId())))
        {
            return false;
        }
        ClassDump dump = (ClassDump)item;
        ClassInfo ci = dump.getClassDesc();
        for (int i = 0; i < ci.getStaticFields().size(); i++)
        {
            FieldInfo field = (FieldInfo) ci.getStaticFields().get(i);
            if (field.getName().equals(last.getName()))
            {
                if (field.isReference())
                {
                    System.err.println("unexpected reference field " + field);
                    return false;
                }
                else
                {
                    return inRange(dump.getData().get(i), request);
                }
            }
        }
        return false;
    }

    /**
     * Maps the boxed element type of a requested value array to the matching heap array type, or
     * null for any other type.
     */
    private static HeapObjectType arrayTypeOf(Object objects)
    {
        if (objects instanceof Long[])
        {
            return HeapObjectType.LONG_ARRAY;
        }
        else if (objects instanceof Integer[])
        {
            return HeapObjectType.INT_ARRAY;
        }
        else if (objects instanceof Short[])
        {
            return HeapObjectType.SHORT_ARRAY;
        }
        else if (objects instanceof Byte[])
        {
            return HeapObjectType.BYTE_ARRAY;
        }
        else if (objects instanceof Float[])
        {
            return HeapObjectType.FLOAT_ARRAY;
        }
        else if (objects instanceof Double[])
        {
            return HeapObjectType.DOUBLE_ARRAY;
        }
        else if (objects instanceof Character[])
        {
            return HeapObjectType.CHAR_ARRAY;
        }
        else if (objects instanceof Boolean[])
        {
            return HeapObjectType.BOOLEAN_ARRAY;
        }
        else
        {
            return null;
        }
    }

    /**
     * Tests the instance field named by the last path step against the RANGE bounds. The field
     * must match by both name and type id, and its value is read from the item's data at that
     * field's index in the full field list.
     */
    private boolean matchesInstance(QueryRequest request, HeapItem item) throws IOException
    {
        PathStep last = (PathStep)request.getPath().get(request.getPath().size() - 1);
        ClassInfo ci = item.getClassDesc();
        if (ci == null)
        {
            return false;
        }
        for (int i = 0; i < ci.getAllFields().size(); i++)
        {
            FieldInfo field = (FieldInfo) ci.getAllFields().get(i);
            if (field.getName().equals(last.getName()) && last.getId().equals(Long.valueOf(field.getType().getId())))
            {
                if (field.isReference())
                {
                    System.err.println("unexpected reference field " + field);
                    return false;
                }
                else
                {
                    return inRange(item.getData().get(i), request);
                }
            }
        }
        return false;
    }

    /**
     * Inclusive range test with both bounds converted to the value's own type, so an Integer 7
     * against bounds 5L and 10.9 compares with 5 and 10 and passes. Boolean values only match when
     * equal to the lower bound, and Character values need Character bounds.
     */
    private boolean inRange(Object value, QueryRequest request) throws IOException
    {
        Object lower = request.getValue();
        Object upper = request.getUpperValue();
        if (value instanceof Long)
        {
            return (Long)value >= ((Number)lower).longValue() && (Long)value <= ((Number)upper).longValue();
        }
        else if (value instanceof Integer)
        {
            return (Integer)value >= ((Number) lower).intValue() && (Integer) value <= ((Number) upper).intValue();
        }
        else if (value instanceof Short)
        {
            return (Short)value >= ((Number)lower).shortValue() && (Short)value <= ((Number) upper).shortValue();
        }
        else if (value instanceof Byte)
        {
            return (Byte)value >= ((Number)lower).byteValue() && (Byte)value <= ((Number) upper).byteValue();
        }
        else if (value instanceof Float)
        {
            return (Float)value >= ((Number)lower).floatValue() && (Float)value <= ((Number)upper).floatValue();
        }
        else if (value instanceof Double)
        {
            return (Double)value >= ((Number)lower).doubleValue() && (Double)value <= ((Number) upper).doubleValue();
        }
        else if (value instanceof Character)
        {
            return (Character)value >= (Character)lower && (Character)value <= (Character)upper;
        }
        else if (value instanceof Boolean)
        {
            return value.equals(lower);
        }
        else
        {
            return false;
        }
    }

    /**
     * Follows one class-level step from a class object, recursing with the next step index for
     * every id it reaches and merging the non-null results. Returns an empty set when nothing is
     * reached or the tag is not handled here.
     */
    private IdSet collectChildren(ClassDump classDump, int stepIndex, QueryRequest request) throws IOException
    {
        PathStep step = (PathStep)request.getPath().get(stepIndex);
        IdSet result = new IdSet();
        ClassInfo classInfo = classDump.getClassDesc();

        IdSet partialResult;
        switch (step.getTag())
        {
            case SUPERCLASS:
                // Superclasses without an entry in the class table are skipped.
                if (classInfo.getSuperclass() != null)
                {
                    ClassDump superclass = (ClassDump)snapshot.getClassEntries().get(classInfo.getSuperclass());
                    if (superclass != null)
                    {
                        partialResult = resolvePath((int)superclass.getId(), stepIndex + 1, request);
                        if (partialResult != null)
                        {
                            result.addAll(partialResult);
                        }
                    }
                }
                break;
            case CLASS_LOADER:
                LongValue cl = classDump.getClassLoaderRef();
                if (cl != null && cl.getValue() != null)
                {
                    partialResult = resolvePath(cl.getValue().intValue(), stepIndex + 1, request);
                    if (partialResult != null)
                    {
                        result.addAll(partialResult);
                    }
                }
                break;
            case INTERFACES:
                // Follows every non-null id stored in the class dump's instance field entries.
                for (Iterator it = classDump.getInstanceFields().iterator(); it.hasNext();)
                {
                    FieldEntry ref = (FieldEntry)it.next();
                    if (ref != null && ref.getValue() != null)
                    {
                        partialResult = resolvePath(ref.getValue().intValue(), stepIndex + 1, request);
                        if (partialResult != null)
                        {
                            result.addAll(partialResult);
                        }
                    }
                }
                break;
            case CONSTANT:
                // Follows every non-null id stored in the class dump's static field entries.
                for (Iterator it = classDump.getStaticFields().iterator(); it.hasNext();)
                {
                    FieldEntry entry = (FieldEntry)it.next();
                    if (entry != null && entry.getValue() != null)
                    {
                        partialResult = resolvePath(entry.getValue().intValue(), stepIndex + 1, request);
                        if (partialResult != null)
                        {
                            result.addAll(partialResult);
                        }
                    }
                }
                break;
            case STATIC_FIELD:
                for (int i = 0; i < classInfo.getStaticFields().size(); i++)
                {
                    FieldInfo field = (FieldInfo) classInfo.getStaticFields().get(i);
                    // Only the first static field with the step's name is followed, and only when
                    // its stored value is a number to use as an object id.
                    if (field.getName().equals(step.getName()))
                    {
                        Object value = classDump.getData().get(i);
                        if (value instanceof Number)
                        {
                            partialResult = resolvePath(((Number)value).intValue(), stepIndex + 1, request);
                            if (partialResult != null)
                            {
                                result.addAll(partialResult);
                            }
                        }
                        break;
                    }
                }
                break;
        }

        return result;
    }

    /**
     * Rebuilds the text of a string instance from its value, offset and count fields, returning
     * null when the item is unmarked, has no backing array, or the offset and count fall outside
     * the array. A missing count field leaves count at 0.
     */
    private String readString(HeapEntry entry) throws IOException
    {
        String s = null;
        HeapItem item = snapshot.createObject(entry.getObjectId());
        if (item.isMarked())
        {
            Long array = null;
            int offset = 0;
            int count = 0;
            ArrayList fields = item.getClassDesc().getAllFields();
            for (int i = 0; i < fields.size(); i++)
            {
                FieldInfo field = (FieldInfo) fields.get(i);
                if (field.getName().equals("value"))
                {
                    // The value field holds the id of the backing char array as a Long, with -1
                    // for null.
                    array = (Long)item.getData().get(i);
                }
                else if (field.getName().equals("offset"))
                {
                    offset = (Integer)item.getData().get(i);
                }
                else if (field.getName().equals("count"))
                {
                    count = (Integer)item.getData().get(i);
                }
            }
            if (array != null && array.intValue() != -1)
            {
                HeapItem arrayItem = snapshot.createObject(array.intValue());
                if (arrayItem != null)
                {
                    char[] chars = new char[arrayItem.getData().size()];
                    for (int i = 0; i < arrayItem.getData().size(); i++)
                    {
                        Object value = arrayItem.getData().get(i);
                        // Copying stops at the first String element, leaving the remaining chars
                        // as zero.
                        if (value instanceof String)
                        {
                            break;
                        }
                        chars[i] = (Character)value;
                    }
                    try
                    {
                        s = new String(chars, offset, count);
                    }
                    catch (StringIndexOutOfBoundsException e)
                    {
                        // s is null
                    }
                }
            }
        }
        return s;
    }

    /**
     * Base filter that decides nothing: matchesType returns false, so every entry is left for the
     * agent. Subclasses override both methods to test entries locally.
     */
    private static class Filter
    {
        boolean matchesType(HeapEntry heapEntry) throws IOException
        {
            return false;
        }

        boolean matchesValue(HeapEntry heapEntry) throws IOException
        {
            return false;
        }
    }
}
