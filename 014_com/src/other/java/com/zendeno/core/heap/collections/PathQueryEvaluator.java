/*
 * Filters an object set of a heap snapshot by following a path of named references from each
 * object and testing what the path reaches. evaluate resolves the path per object with
 * resolvePath, which recurses through fields, array elements, referrers and class links and yields
 * the reached object indices, with -1 for a null reference. These results are batched into
 * MatchEntry lists, and applyCondition tests each batch either locally or by sending object ids to
 * the agent over an SshConnection, adding the matching base objects to the resulting set.
 * applyCondition always empties the batch, so evaluate can reuse the list chunk by chunk.
 */
package com.zendeno.core.heap.collections;

import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassLoaderEntry;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.ConstantEntry;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.NamedReference;
import com.zendeno.core.calltree.PlaceholderNode;
import com.zendeno.core.calltree.ReferenceType;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.comm.SshConnection;
import com.zendeno.core.comm.progress.ProgressPhase;
import com.zendeno.core.recording.FilterType;
import com.zendeno.core.recording.LongFlagRequest;
import com.zendeno.core.messages.ClassFilesRequest;
import com.zendeno.core.messages.CollectionRequest;
import com.zendeno.core.messages.EvaluationRequest;
import com.zendeno.core.messages.NamedRequest;
import com.zendeno.core.messages.ValueRequest;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.IdSetResponse;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.dump.outgoing.RecordVisitor;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.LongIterator;
import com.zendeno.core.util.collections2.ints.ArrayIntSequence;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PathQueryEvaluator {
    private HeapAnalysis snapshot;

    /**
     * Reset at the start of each evaluate and set after the first ClassFilesRequest is built, so
     * only that first request carries false.
     */
    private boolean evaluated;

    private static final int MAX_CHUNK_SIZE = 2000;
    private static final int MIN_CHUNK_SIZE = 300;

    public PathQueryEvaluator(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }

    public HeapDumpSetData evaluate(EvaluationRequest request) throws IOException {
        // request.apply is called before any set is created or read, and the result set is created
        // with its flag true only in EXPRESSION mode.
        evaluated = false;
        request.apply(snapshot);
        HeapObjectSet resultingSet = snapshot.createObjectSet(request.getMode() == FilterType.EXPRESSION);
        HeapObjectSet baseSet = snapshot.getObjectSet(request.getSetIndex());
        // n is a long so n * 100 cannot overflow; with an empty base set the loop body never runs,
        // so count is never divided by.
        int count = baseSet.getCount();
        long n = 0;
        int chunkSize = computeChunkSize(baseSet);
        List<MatchEntry> matches = new ArrayList(chunkSize);
        int nentries = 0;
        IntIterator objectIterator = baseSet.iterateObjects();
        while (objectIterator.hasNext()) {
            snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ++n * 100 / count);
            int objectIndex = objectIterator.next();
            // The sequence lists every object reached from this object by the path; null or empty
            // means nothing was reached and the object is not kept.
            ArrayIntSequence sequence = resolvePath(objectIndex, 0, request.getItems(), request.getMode());
            if (sequence != null && sequence.size() > 0) {
                matches.add(new MatchEntry(objectIndex, sequence));
                // nentries counts reached targets, not base objects, so one object with many
                // targets can fill a chunk by itself.
                nentries += sequence.size();
            }
            // the collected matches are checked whenever a chunk is full
            if (nentries >= chunkSize) {
                String error = applyCondition(matches, resultingSet, request);
                if (error != null)
                    return new HeapDumpSetData(error);
                // applyCondition has cleared matches, so only the counter needs resetting here.
                nentries = 0;
            }
        }
        // The final call handles the partial chunk left after the loop; it is also made when the
        // list is empty.
        String error = applyCondition(matches, resultingSet, request);
        if (error != null)
            return new HeapDumpSetData(error);
        return new HeapDumpSetData(resultingSet);
    }

    /**
     * Clamps a tenth of the set's count to 300..2000, e.g. 50000 objects give 2000, 1000 give 300
     * and 12000 give 1200.
     */
    public static int computeChunkSize(HeapObjectSet baseSet) {
        return Math.min(Math.max(baseSet.getCount() / 10, MIN_CHUNK_SIZE), MAX_CHUNK_SIZE);
    }

    /**
     * Tests one batch of matches by the request's mode and returns an error text or null. The
     * first matching branch wins, so order matters: the String check for disabled requests comes
     * before the generic PRIMITIVE_VALUE-or-disabled branch that handles all other disabled
     * requests. The last path item, if any, decides whether a primitive value lives in an instance
     * field.
     */
    private String applyCondition(List<MatchEntry> snapshot2, HeapObjectSet resultingSet, EvaluationRequest request) throws IOException {
        NamedReference lastItem = request.getItems().size() == 0 ? null : (NamedReference) request.getItems().get(request.getItems().size() - 1);
        ReferenceType lastType = lastItem == null ? null : lastItem.getType();
        try {
            if (request.getMode() == FilterType.EXPRESSION) {
                // Expressions are only evaluated by the agent, so without an SshConnection this
                // mode adds nothing.
                if (snapshot.getSource() instanceof SshConnection) {
                    ClassFilesRequest classFilesRequest =
                            ClassFilesRequest.create(request.getFile(), request.getText(), request.getDescription(), evaluated);
                    evaluated = true;
                    // With no predicate every reached object is sent to the agent instead of being
                    // tested locally.
                    collectMatches(snapshot2, resultingSet, classFilesRequest, null);
                    return runHeapEval(resultingSet, CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, classFilesRequest);
                }
            } else if (request.getMode() == FilterType.NON_NULL_REFERENCE) {
                // In this mode resolvePath drops -1 targets, so any non-empty sequence means a
                // non-null reference was reached.
                for (MatchEntry matchEntry2 : snapshot2) {
                    if (matchEntry2.sequence.size() > 0) {
                        resultingSet.addEntry(snapshot.getEntryAt(matchEntry2.index), matchEntry2.index);
                    }
                }
            } else if (request.getMode() == FilterType.INSTANCE_OF) {
                if (request instanceof EvaluationRequest.InstanceQueryRequest) {
                    EvaluationRequest.InstanceQueryRequest instanceQueryRequest = (EvaluationRequest.InstanceQueryRequest) request;
                    Set<ClassData> instances = instanceQueryRequest.getInstances();
                    for (MatchEntry matchEntry2 : snapshot2) {
                        boolean found = false;
                        // A match is kept as soon as one non-null target's class is in the
                        // requested set.
                        for (int i = 0; i < matchEntry2.sequence.size() && !found; ++i) {
                            int t = matchEntry2.sequence.get(i);
                            if (t != -1) {
                                ObjectInfo ti = snapshot.getEntryAt(t);
                                if (ti != null) {
                                    ClassData cd = ti.getObject();
                                    // Class objects are tested through snapshot.getRootItem()
                                    // rather than their own class data.
                                    if (ti.getKind() == HeapObjectType.CLASS) {
                                        cd = snapshot.getRootItem();
                                    }
                                    found = instances.contains(cd);
                                }
                            }
                        }
                        if (found) {
                            resultingSet.addEntry(snapshot.getEntryAt(matchEntry2.index), matchEntry2.index);
                        }
                    }
                }
            } else if (request.getMode() == FilterType.NULL_REFERENCE) {
                for (MatchEntry matchEntry2 : snapshot2) {
                    boolean found = false;
                    // Only NULL_REFERENCE mode keeps -1 targets in a sequence, so one -1 is enough
                    // to keep the object.
                    for (int i = 0; i < matchEntry2.sequence.size() && !found; ++i) {
                        found = matchEntry2.sequence.get(i) == -1;
                    }
                    if (found) {
                        resultingSet.addEntry(snapshot.getEntryAt(matchEntry2.index), matchEntry2.index);
                    }
                }
            } else if (!request.isEnabled()) {
                if (request.getValueA() instanceof String) {
                    NamedRequest namedRequest =
                            new NamedRequest((String) request.getValueA(), request.getMode(), request.hasValue());
                    // Class objects are always compared locally via describeClass; String
                    // instances are compared locally only when isShowInstances is set, and every
                    // other target is left for the agent.
                    collectMatches(snapshot2, resultingSet, namedRequest, new Predicate2() {
                        @Override
                        boolean shouldCheck(RecordEntry recordEntry) throws IOException {
                            if (recordEntry.getKind() == HeapObjectType.CLASS && recordEntry.getObject() != null) {
                                return true;
                            }
                            return snapshot.isShowInstances()&& recordEntry.getObject() != null
                                    && recordEntry.getKind() == HeapObjectType.INSTANCE
                                    && recordEntry.getObject().getClassName().equals("java.lang.String");
                        }

                        @Override
                        boolean matches(RecordEntry recordEntry) throws IOException {
                            String s;
                            if (recordEntry.getKind() == HeapObjectType.CLASS) {
                                s = describeClass(recordEntry.getObject());
                            } else {
                                // The text of a String instance is read from the snapshot's
                                // progress source at the record's offset.
                                s = snapshot.getProgress().getString(recordEntry.offset());
                            }
                            return Evaluation.compareString(s, (String) request.getValueA(), request.getMode().getCode(), request.hasValue());
                        }
                    });
                    return runHeapEval(resultingSet, CommandType.HEAP_DUMP_EVAL_TO_STRING, namedRequest);
                }
            } else if (request.getMode() == FilterType.PRIMITIVE_VALUE && lastType == ReferenceType.INSTANCE_FIELD) {
                ValueRequest valueRequest =
                        new ValueRequest(request.getValueA(), request.getValueB(), request.getMode(), lastItem.getHolderId(),
                                lastItem.getName());
                collectMatches(snapshot2, resultingSet, valueRequest, new Predicate2() {
                    @Override
                    boolean shouldCheck(RecordEntry recordEntry) throws IOException {
                        // Non-instances pass the check but never match, so they are not sent to
                        // the agent; instances are tested locally only when isShowInstances is
                        // set.
                        return snapshot.isShowInstances() || recordEntry.getKind() != HeapObjectType.INSTANCE;
                    }

                    @Override
                    boolean matches(RecordEntry recordEntry) throws IOException {
                        if (recordEntry.getKind() != HeapObjectType.INSTANCE) {
                            return false;
                        } else {
                            BaseTreeModel model = snapshot.getTreeModel(recordEntry.offset(), true);
                            return matchesFieldPath(request, model);
                        }
                    }
                });
                return runHeapEval(resultingSet, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, valueRequest);
            } else if (request.getMode() == FilterType.PRIMITIVE_VALUE || !request.isEnabled()) {
                // Remaining primitive requests, such as static fields, are tested locally only,
                // with no agent call.
                for (MatchEntry matchEntry2 : snapshot2) {
                    boolean matches = false;
                    for (int i = 0; i < matchEntry2.sequence.size() && !matches; ++i) {
                        matches |= matchesPath(matchEntry2.sequence.get(i), request);
                    }
                    if (matches) {
                        resultingSet.addEntry(snapshot.getEntryAt(matchEntry2.index), matchEntry2.index);
                    }
                }
            } else if (request.getValueA() instanceof Object[]) {
                ValueRequest valueRequest = new ValueRequest((Object[]) request.getValueA(), request.getMode());
                final HeapObjectType t = arrayKind(request.getValueA());
                collectMatches(snapshot2, resultingSet, valueRequest, new Predicate2() {
                    @Override
                    boolean shouldCheck(RecordEntry recordEntry) throws IOException {
                        // Arrays of the requested kind are read locally only when isShowInstances
                        // is set, otherwise their ids go to the agent.
                        return snapshot.isShowInstances() || recordEntry.getKind() != t;
                    }

                    @Override
                    boolean matches(RecordEntry recordEntry) throws IOException {
                        if (recordEntry.getKind() == t) {
                            BaseTreeModel model = snapshot.getTreeModel(recordEntry.offset(), true);
                            return model != null && model.getValues() != null && Evaluation.comparePrimitiveArray(model.getValues(), (Object[]) request.getValueA(), request.getMode().getCode());
                        } else {
                            return false;
                        }
                    }
                });
                return runHeapEval(resultingSet, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, valueRequest);
            }
        } finally {
            // Clearing in finally empties the batch even when an error is returned or an exception
            // is thrown, so evaluate never tests the same matches twice.
            snapshot2.clear();
        }
        // null means no error; branches with no matching mode add nothing.
        return null;
    }

    // object array descriptors get a trailing ';'
    private static String describeClass(ClassData classData) {
        String className = classData.getClassName();
        if (className.startsWith("[") && !className.endsWith("[")) {
            int dims = 0;
            while (className.charAt(dims) == '[') {
                ++dims;
            }
            if (className.charAt(dims) == 'L') {
                return "class " + className + ";";
            } else {
                return "class " + className;
            }
        } else {
            return "class " + className;
        }
    }

    /**
     * The base class answers false to both questions, so with it every target is left for the
     * agent.
     */
    private static class Predicate2 {
        boolean shouldCheck(RecordEntry recordEntry) throws IOException {
            return false;
        }

        boolean matches(RecordEntry recordEntry) throws IOException {
            return false;
        }
    }

    /**
     * For each match, targets are tested locally in order until one matches; targets the predicate
     * cannot check are gathered as ids for the agent when the source is an SshConnection, and
     * dropped otherwise. A local match adds the base object and stops its loop, but ids gathered
     * before it are still added to the request.
     */
    private void collectMatches(List<MatchEntry> snapshot2, HeapObjectSet resultingSet, CollectionRequest request, Predicate2 predicate) throws IOException {
        if (predicate == null) {
            predicate = new Predicate2();
        }
        boolean isSSH = snapshot.getSource() instanceof SshConnection;
        for (MatchEntry matchEntry2 : snapshot2) {
            Set<LongFlagRequest> objectIds = new HashSet(matchEntry2.sequence.size());
            for (int j = 0; j < matchEntry2.sequence.size(); ++j) {
                RecordEntry recordEntry2 = snapshot.getEntryAt(matchEntry2.sequence.get(j));
                if (predicate.shouldCheck(recordEntry2)) {
                    if (predicate.matches(recordEntry2)) {
                        resultingSet.addEntry(snapshot.getEntryAt(matchEntry2.index), matchEntry2.index);
                        break;
                    }
                } else if (isSSH) {
                    // entries that cannot be checked locally are sent to the agent
                    boolean useClassId = recordEntry2.getKind() == HeapObjectType.CLASS;
                    // Class objects are identified by class id with the flag true; other records
                    // send the value of getRetainedSize with the flag false.
                    long objectId = useClassId ? recordEntry2.getObject().getClassId() : recordEntry2.getRetainedSize();
                    objectIds.add(new LongFlagRequest(objectId, useClassId));
                }
            }
            if (objectIds.size() > 0) {
                request.addEntry(matchEntry2.index, objectIds);
            }
        }
    }

    /**
     * Sends the gathered entries only when there are any; a response text is returned as the
     * error, otherwise each returned id is an object index added to the result set.
     */
    private String runHeapEval(HeapObjectSet resultingSet, CommandType command, CollectionRequest request) throws IOException {
        if (request.getEntries().size() > 0) {
            IdSetResponse response = (IdSetResponse) snapshot.getSource().sendRequest(command, request);
            if (response.getText() != null) {
                return response.getText();
            }
            LongIterator iterator = response.getIdSet().iterator();
            while (iterator.hasNext()) {
                int index = (int) iterator.next();
                resultingSet.addEntry(snapshot.getEntryAt(index), index);
            }
        }
        return null;
    }

    /**
     * Builds a one-element sequence holding just this index.
     */
    private static ArrayIntSequence singleResult(int index) {
        ArrayIntSequence result = new ArrayIntSequence(1);
        result.add(index);
        return result;
    }

    // follows the reference path from the given object; -1 stands for a null reference
    private ArrayIntSequence resolvePath(int source, final int depth, final List<NamedReference> path, final FilterType mode)
            throws IOException {
        if (depth == path.size() || (mode == FilterType.PRIMITIVE_VALUE && depth == path.size() - 1)) {
            if (source != -1 || mode == FilterType.NULL_REFERENCE) {
                return singleResult(source);
            } else {
                return null;
            }
        } else if (source == -1) {
            return null;
        } else {
            // A one-element array lets the lambda and anonymous visitor store the result.
            final ArrayIntSequence[] sequences = new ArrayIntSequence[1];
            final NamedReference ref = path.get(depth);
            if (ref.getType().isCollectionEntry()) {
                // For a collection entry step, each referrer reported without skipFields is
                // followed on, and their sequences are concatenated.
                snapshot.getReferrers().visitReferrers(source, false, (referrer, skipFields) -> {
                    if (skipFields) {
                        return;
                    }
                    ArrayIntSequence thisSequence = resolvePath(referrer, depth + 1, path, mode);
                    if (sequences[0] == null) {
                        sequences[0] = thisSequence;
                    } else if (thisSequence != null) {
                        sequences[0].append(thisSequence);
                    }
                });
            } else {
                snapshot.visitRecords(source, new RecordVisitor() {
                    boolean matched = false;

                    ClassData data;

                    @Override
                    public boolean visitEntry(RecordEntry recordEntry) throws IOException {
                        // A class record of the holder class hands the step to resolveNode and
                        // returns false, so its references are not visited.
                        if (ref.getType().isClassLinked() && recordEntry.getKind() == HeapObjectType.CLASS
                                && ref.getHolderId() == recordEntry.getObject().getClassId()) {
                            ClassRecord classRecord = snapshot.getClassMap().get(recordEntry.getObject());
                            sequences[0] = resolveNode(classRecord, depth, path, mode);
                            return false;
                        } else if (ref.getType() == ReferenceType.INSTANCE_FIELD && recordEntry.getKind() == HeapObjectType.INSTANCE) {
                            // The instance's class data is kept so visitRef can map a reference
                            // index to its field.
                            data = recordEntry.getObject();
                            return true;
                        } else if (ref.getType() == ReferenceType.OBJECT_ARRAY_CONTENT && recordEntry.getKind() == HeapObjectType.OBJECT_ARRAY) {
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public boolean visitRef(int id, int index, boolean isFieldRef) throws IOException {
                        // For array content every element is followed and the results are
                        // concatenated.
                        if (ref.getType() == ReferenceType.OBJECT_ARRAY_CONTENT) {
                            matched = true;
                            ArrayIntSequence result = resolvePath(id, depth + 1, path, mode);
                            if (sequences[0] == null) {
                                sequences[0] = result;
                            } else if (result != null) {
                                sequences[0].append(result);
                            }
                            return true;
                        }
                        if (data != null) {
                            // The reference index picks the field from getAllFields; both name and
                            // defining class id must match the path item.
                            FieldDescriptor field = data.getAllFields().get(index);
                            if (field.getName().equals(ref.getName())
                                    && ref.getHolderId() == field.getDefiningClass().getClassId()) {
                                matched = true;
                                // The first matching field decides the result and the visit stops.
                                sequences[0] = resolvePath(id, depth + 1, path, mode);
                                return false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public void end() throws IOException {
                        // When no reference matched, a declared field that was not visited is
                        // resolved as a null reference (-1); without instance data the step is
                        // also resolved as -1.
                        if (!matched) {
                            if (data != null) {
                                for (FieldDescriptor field : data.getAllFields()) {
                                    if (field.getName().equals(ref.getName()) && ref.getHolderId() == field.getDefiningClass().getClassId()) {
                                        sequences[0] = resolvePath(-1, depth + 1, path, mode);
                                    }
                                }
                            } else {
                                sequences[0] = resolvePath(-1, depth + 1, path, mode);
                            }
                        }
                    }
                });
            }
            return sequences[0];
        }
    }

    /**
     * Tests a static primitive field: the target must be a class object whose class id equals the
     * last item's holder id, and the field is found by name in getStaticFields, whose index also
     * picks the value from getValues.
     */
    private boolean matchesPath(int source, EvaluationRequest request) throws IOException {
        BaseTreeModel model = snapshot.getTreeModel(source, true);
        NamedReference item = (NamedReference) request.getItems().get(request.getItems().size() - 1);
        if (model.getKind() == HeapObjectType.CLASS && item.getHolderId() == model.getClassId()) {
            ClassRecord classRecord = (ClassRecord) model;
            ClassData classData = classRecord.getClassData();
            for (int i = 0; i < classData.getStaticFields().size(); ++i) {
                FieldDescriptor field = classData.getStaticFields().get(i);
                if (field.getName().equals(item.getName())) {
                    if (field.isObjectType()) {
                        System.err.println("unexpected reference field " + field);
                        return false;
                    } else {
                        return inRange(classRecord.getValues().get(i), request);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Maps a boxed array type to the matching primitive array kind, or null for any other value.
     */
    private static HeapObjectType arrayKind(Object object) {
        if (object instanceof Long[])
            return HeapObjectType.LONG_ARRAY;
        else if (object instanceof Integer[])
            return HeapObjectType.INT_ARRAY;
        else if (object instanceof Short[])
            return HeapObjectType.SHORT_ARRAY;
        else if (object instanceof Byte[]) {
            return HeapObjectType.BYTE_ARRAY;
        } else if (object instanceof Float[]) {
            return HeapObjectType.FLOAT_ARRAY;
        } else if (object instanceof Double[]) {
            return HeapObjectType.DOUBLE_ARRAY;
        } else if (object instanceof Character[]) {
            return HeapObjectType.CHAR_ARRAY;
        } else if (object instanceof Boolean[]) {
            return HeapObjectType.BOOLEAN_ARRAY;
        } else
            return null;

    }

    /**
     * Tests an instance field of the holder's tree model; both name and defining class id must
     * match, so a field shadowed by a subclass with the same name is told apart. The index into
     * getAllFields also picks the value from getValues.
     */
    private boolean matchesFieldPath(EvaluationRequest request, BaseTreeModel model) throws IOException {
        NamedReference item = (NamedReference) request.getItems().get(request.getItems().size() - 1);
        ClassData classData = model.getClassData();
        if (classData == null) {
            return false;
        }
        for (int i = 0; i < classData.getAllFields().size(); ++i) {
            FieldDescriptor field = classData.getAllFields().get(i);
            if (field.getName().equals(item.getName()) && item.getHolderId() == field.getDefiningClass().getClassId()) {
                if (field.isObjectType()) {
                    System.err.println("unexpected reference field " + field);
                    return false;
                } else {
                    return inRange(model.getValues().get(i), request);
                }
            }
        }
        return false;
    }

    /**
     * Checks value against the inclusive range valueA..valueB after converting both bounds to the
     * value's own type, e.g. Integer 5 with bounds 1 and 10 is in range; a Boolean only has to
     * equal valueA, and any other type is out of range.
     */
    private boolean inRange(Object value, EvaluationRequest request) throws IOException {
        Object minValue = request.getValueA();
        Object maxValue = request.getValueB();
        if (value instanceof Long) {
            return (Long) value >= ((Number) minValue).longValue() && (Long) value <= ((Number) maxValue).longValue();
        } else if (value instanceof Integer) {
            return (Integer) value >= ((Number) minValue).intValue() && (Integer) value <= ((Number) maxValue).intValue();
        } else if (value instanceof Short) {
            return (Short) value >= ((Number) minValue).shortValue() && (Short) value <= ((Number) maxValue).shortValue();
        } else if (value instanceof Byte) {
            return (Byte) value >= ((Number) minValue).byteValue() && (Byte) value <= ((Number) maxValue).byteValue();
        } else if (value instanceof Float) {
            return (Float) value >= ((Number) minValue).floatValue() && (Float) value <= ((Number) maxValue).floatValue();
        } else if (value instanceof Double) {
            return (Double) value >= ((Number) minValue).doubleValue() && (Double) value <= ((Number) maxValue).doubleValue();
        } else if (value instanceof Character) {
            return (Character) value >= (Character) minValue && (Character) value <= (Character) maxValue;
        } else if (value instanceof Boolean) {
            return value.equals(minValue);
        } else {
            return false;
        }
    }

    /**
     * Follows one class-linked path step from a class record and returns the concatenated results,
     * an empty sequence rather than null when nothing is reached. Constants, interfaces, the class
     * loader and the superclass are followed by their object ids; a static field's value is taken
     * as an object id when it is a Number, and only the first field with that name is used.
     */
    private ArrayIntSequence resolveNode(ClassRecord classRecord, int depth, List<NamedReference> path, FilterType mode) throws IOException {
        NamedReference item = path.get(depth);
        ArrayIntSequence sequence = new ArrayIntSequence();
        ClassData classData = classRecord.getClassData();
        switch (item.getType()) {
            case CONSTANT:
                for (ConstantEntry entry : classRecord.getConstants()) {
                    if (entry != null) {
                        ArrayIntSequence thisSequence = resolvePath((int) entry.getObjectId(), depth + 1, path, mode);
                        if (thisSequence != null) {
                            sequence.append(thisSequence);
                        }
                    }
                }
                break;
            case CLASS_LOADER:
                ClassLoaderEntry loader = classRecord.getClassLoader();
                if (loader != null) {
                    ArrayIntSequence thisSequence = resolvePath((int) loader.getObjectId(), depth + 1, path, mode);
                    if (thisSequence != null) {
                        sequence.append(thisSequence);
                    }
                }
                break;
            case INTERFACES:
                for (PlaceholderNode entry : classRecord.getInterfaces()) {
                    if (entry != null) {
                        ArrayIntSequence thisSequence = resolvePath((int) entry.getObjectId(), depth + 1, path, mode);
                        if (thisSequence != null) {
                            sequence.append(thisSequence);
                        }
                    }
                }
                break;
            case SUPERCLASS:
                if (classData.getSuperClass() != null) {
                    ClassRecord entry = snapshot.getClassMap().get(classData.getSuperClass());
                    if (entry != null) {
                        ArrayIntSequence thisSequence = resolvePath((int) entry.getObjectId(), depth + 1, path, mode);
                        if (thisSequence != null) {
                            sequence.append(thisSequence);
                        }
                    }
                }
                break;
            case STATIC_FIELD:
                for (int i = 0; i < classData.getStaticFields().size(); ++i) {
                    FieldDescriptor field = classData.getStaticFields().get(i);
                    if (field.getName().equals(item.getName())) {
                        Object value = classRecord.getValues().get(i);
                        if (value instanceof Number) {
                            ArrayIntSequence thisSequence = resolvePath(((Number) value).intValue(), depth + 1, path, mode);
                            if (thisSequence != null) {
                                sequence.append(thisSequence);
                            }
                        }
                        break;
                    }
                }
                break;
            case INSTANCE_FIELD:
                // Instance fields and array content are not reached from a class record, so these
                // steps yield an empty sequence.
                break;
            case OBJECT_ARRAY_CONTENT:
                break;
        }
        return sequence;
    }

    /**
     * Pairs a base object index with the targets its path reached.
     */
    private static class MatchEntry {
        private int index;
        private ArrayIntSequence sequence;

        private MatchEntry(int index, ArrayIntSequence sequence) {
            this.index = index;
            this.sequence = sequence;
        }
    }


}
