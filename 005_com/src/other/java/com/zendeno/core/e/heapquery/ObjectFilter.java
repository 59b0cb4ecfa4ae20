/*
 * Filters a stored set of heap-dump objects. For each object it follows a path of reference steps
 * (fields, array elements, collection entries, class links) to the ids at the path's end, then
 * keeps the object if those ids pass the requested test. execute walks the source set, gathers
 * MatchEntry records in batches sized by batchSize, and hands each batch to applyFilter.
 * applyFilter decides null, non-null and instance-of tests locally, and string, primitive and
 * expression tests through a ValueMatcher. Entries a matcher cannot judge locally are queued on
 * the request params and sent as one query per batch over the agent connection, whose returned ids
 * are kept too.
 */
package com.zendeno.core.e.heapquery;

import com.zendeno.agent.util.Evaluation;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.client.AgentConnection;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.calltree.request.FilterType;
import com.zendeno.core.calltree.request.FlaggedLong;
import com.zendeno.core.base.request.params.ExpressionParams;
import com.zendeno.core.base.request.params.FilterParams;
import com.zendeno.core.base.request.params.ParamsBase;
import com.zendeno.core.base.request.params.PrimitiveParams;
import com.zendeno.core.base.request.params.StringParams;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.IdSetMessage;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.EdgeVisitor;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassLoaderRef;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.ConstantRef;
import com.zendeno.core.model.FieldDescriptor;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.ReferenceType;
import com.zendeno.core.model.SimpleLongValue;
import com.zendeno.core.model.TraversalOrder;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.LongIterator;
import com.zendeno.core.util.collections.sets.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The instance keeps one HeapAnalysis for its lifetime; evaluated is reset by each execute and
 * changed per batch, so two execute calls running at once on one instance would share that flag.
 */
public class ObjectFilter {
    /**
     * Bounds for batchSize. A batch is flushed once its accumulated matched references reach the
     * size, so one large entry can push a batch past it.
     */
    private static final int MIN_BATCH = 300;
    private static final int MAX_BATCH = 2000;

    private HeapAnalysis analysis;
    /**
     * False until the first expression batch of the current execute is built; that batch's
     * ExpressionParams gets false and every later batch gets true.
     */
    private boolean evaluated;

    public ObjectFilter(HeapAnalysis analysis) {
        this.analysis = analysis;
    }

    /**
     * Returns either the new result set or, when the agent answers a batch with a name, data built
     * from that name, abandoning the rest of the walk. params must be bound before its path and
     * value are read, hence bind comes first.
     */
    public HeapDumpSetData execute(FilterParams params) throws IOException {
        evaluated = false;
        params.bind(analysis);
        // Output page that applyFilter fills; the flag passed is true only for expression filters.
        ObjectPage createResultSet = analysis.createResultSet(params.getType() == FilterType.EXPRESSION);
        // Source set chosen by the request's set id; every object in it is tried against the path.
        ObjectPage resultSet = analysis.getResultSet(params.getSetId());
        int size = resultSet.size();
        long j = 0;
        int batchSize = batchSize(resultSet);
        List list = new ArrayList(batchSize);
        int i = 0;
        IntIterator it = resultSet.iterator();
        while (it.hasNext()) {
            // j is incremented before the division, so the last object reports 100; with size 400,
            // object 4 reports 1 and object 400 reports 100. An empty set never enters the loop,
            // so size is never a zero divisor.
            analysis.reportProgress(ProgressState.CREATING_DATA_SET, (j += 1) * 100 / size);
            int nextInt = it.next();
            // Null or an empty set means the path led nowhere usable, and the object is dropped
            // without reaching applyFilter.
            IntSet resolvePath = resolvePath(nextInt, 0, params.getPath(), params.getType());
            if (resolvePath != null && resolvePath.size() > 0) {
                list.add(new MatchEntry(nextInt, resolvePath));
                // Adds the number of matched references, not entries, so the batch threshold
                // counts references: three entries with 200 references each fill a batch of 600.
                i -= -resolvePath.size();
            }
            // Matches are filtered in batches to bound the pending list
            if (i >= batchSize) {
                // applyFilter clears the list in its finally block, so the next batch starts empty
                // even when this returns early.
                String applyFilter = applyFilter(list, createResultSet, params);

                if (applyFilter != null) {
                    return new HeapDumpSetData(applyFilter);
                }
                i = 0;
            }
        }
        // Flushes the remainder; with an empty list no matches are queued, so evaluateHeap sends
        // no query.
        String applyFilter = applyFilter(list, createResultSet, params);

        if (applyFilter != null) {
            return new HeapDumpSetData(applyFilter);
        }
        return new HeapDumpSetData(createResultSet);
    }

    /**
     * Takes a tenth of the set, clamped to 300..2000: 1,000 objects give 100, raised to 300;
     * 10,000 give 1,000; 50,000 give 5,000, cut to 2,000.
     */
    public static int batchSize(ObjectPage objectPage) {
        return Math.min(Math.max(objectPage.size() / 10, MIN_BATCH), MAX_BATCH);
    }

    /**
     * Adds the owners of matching entries to objectPage and returns null, or returns the name the
     * agent reported. The branch order matters: the non-reference-match test runs before both
     * primitive branches, so those only see reference-match params.
     */
    private String applyFilter(final List<MatchEntry> list, final ObjectPage objectPage, final FilterParams params) throws IOException {
        // The last path step supplies the class id and field name for instance-field primitive
        // tests; an empty path leaves both null.
        TraversalOrder traversalOrder = params.getPath().size() == 0 ? null : (TraversalOrder) params.getPath().get(params.getPath().size() - 1);
        ReferenceType referenceType = traversalOrder == null ? null : traversalOrder.getReferenceType();
        try {
            if (params.getType() == FilterType.EXPRESSION) {
                // Expressions can only be evaluated by the agent, so over any other connection the
                // batch adds nothing.
                if ((this.analysis.getConnection() instanceof AgentConnection)) {
                    // true & evaluated equals evaluated, so only the first batch of a run is
                    // flagged false.
                    ExpressionParams create = ExpressionParams.create(params.getExpression(), params.getOperator(), params.getLabel(), true & (this.evaluated));
                    this.evaluated = true;
                    // With a null matcher every referenced item is rejected locally, so all of
                    // them are queued for the agent.
                    collectMatches(list, objectPage, create, null);
                    return evaluateHeap(objectPage, CommandType.HEAP_DUMP_EVAL_BOOLEAN_EXPRESSION, create);
                }
                return null;
            }
            if (params.getType() == FilterType.NON_NULL_REFERENCE) {
                for (MatchEntry matchEntry : list) {
                    // execute only stores entries with at least one reference, so each stored
                    // entry passes here.
                    if (matchEntry.matchedRefs.size() > 0) {
                        objectPage.addPageFrom(this.analysis.readHeapItem(matchEntry.objectId), matchEntry.objectId);
                    }
                }
                return null;
            } else if (params.getType() == FilterType.INSTANCE_OF) {
                // Other params types leave the page untouched for this batch.
                if ((params instanceof FilterParams.ClassSetParams)) {
                    Set classSet = ((FilterParams.ClassSetParams) params).getClassSet();
                    for (MatchEntry matchEntry2 : list) {
                        boolean z = false;
                        // Stops at the first reference whose class is in the set; -1 entries,
                        // meaning a null reference, are skipped.
                        for (int i = 0; i < matchEntry2.matchedRefs.size() && !z; i++) {
                            int nextInt = matchEntry2.matchedRefs.get(i);
                            if (nextInt != -1) {
                                ObjectInfo readHeapItem = this.analysis.readHeapItem(nextInt);
                                if (readHeapItem != null) {
                                    ClassInfo object = readHeapItem.getObject();
                                    // A class object is tested by the root class, not by the class
                                    // it describes.
                                    if (readHeapItem.getType() == HeapObjectType.CLASS) {
                                        object = this.analysis.getRootClass();
                                    }
                                    z = classSet.contains(object);
                                }
                            }
                        }
                        if (z) {
                            objectPage.addPageFrom(this.analysis.readHeapItem(matchEntry2.objectId), matchEntry2.objectId);
                        }
                    }
                }
                return null;
            } else if (params.getType() == FilterType.NULL_REFERENCE) {
                for (MatchEntry matchEntry3 : list) {
                    boolean z2 = false;
                    int i2 = 0;
                    // An entry passes if any of its path ends is -1, the marker resolvePath keeps
                    // for null references under this filter type.
                    for (; i2 < matchEntry3.matchedRefs.size() && !z2; i2++) {
                        z2 = matchEntry3.matchedRefs.get(i2) == -1;
                    }
                    if (z2) {
                        objectPage.addPageFrom(this.analysis.readHeapItem(matchEntry3.objectId), matchEntry3.objectId);
                    }
                }
                return null;
            } else if (!params.isReferenceMatch()) {
                if ((params.getValue() instanceof String)) {
                    StringParams stringParams = new StringParams((String) params.getValue(), params.getType(), params.isIgnoreCase());
                    // Text from class labels is always compared here; text from char arrays and
                    // java.lang.String instances is compared here only with the cache enabled, and
                    // otherwise goes to the agent.
                    collectMatches(list, objectPage, stringParams, new ValueMatcher() {
                        @Override
                        boolean accepts(HeapEntry heapEntry) throws IOException {
                            if ((heapEntry.getType() != HeapObjectType.CLASS) || (heapEntry.getObject() == null)) {

                                return ObjectFilter.this.analysis.isCacheEnabled() && ((heapEntry.getType() == HeapObjectType.CHAR_ARRAY || ((heapEntry.getObject() != null) && (heapEntry.getType() == HeapObjectType.INSTANCE) && (heapEntry.getObject().getClassName().equals("java.lang.String")))));
                            }
                            return true;
                        }

                        @Override
                        boolean matches(HeapEntry heapEntry) throws IOException {
                            String c;
                            if (heapEntry.getType() == HeapObjectType.CHAR_ARRAY) {
                                // Char arrays and String instances are read through the analysis
                                // listeners by index.
                                c = ObjectFilter.this.analysis.getListeners().getCharArrayString(heapEntry.index());
                            } else {
                                if (heapEntry.getType() == HeapObjectType.CLASS) {
                                    // Class objects are compared by their label text, such as
                                    // "class java.lang.Object".
                                    c = label(heapEntry.getObject());

                                } else {
                                    c = ObjectFilter.this.analysis.getListeners().getStringValue(heapEntry.index());
                                }
                            }
                            // The filter type's id selects the comparison operator used by
                            // Evaluation.compareString.
                            return Evaluation.compareString(c, (String) params.getValue(), params.getType().getId(), params.isIgnoreCase());
                        }
                    });
                    return evaluateHeap(objectPage, CommandType.HEAP_DUMP_EVAL_TO_STRING, stringParams);
                }
                // A non-reference-match value that is not a String yields no matches.
                return null;
            } else if (params.getType() == FilterType.PRIMITIVE_VALUE && referenceType == ReferenceType.INSTANCE_FIELD) {
                PrimitiveParams primitiveParams = new PrimitiveParams(params.getValue(), params.getUpperValue(), params.getType(), traversalOrder.getClassId(), traversalOrder.getFieldName());
                collectMatches(list, objectPage, primitiveParams, new ValueMatcher() {
                    @Override
                    boolean accepts(HeapEntry heapEntry) throws IOException {

                        // Non-instances are judged locally, and always fail; instances are read
                        // locally only with the cache enabled.
                        return ObjectFilter.this.analysis.isCacheEnabled() || heapEntry.getType() != HeapObjectType.INSTANCE;
                    }

                    @Override
                    boolean matches(HeapEntry heapEntry) throws IOException {
                        if (heapEntry.getType() != HeapObjectType.INSTANCE) {
                            return false;
                        }
                        // The full item is loaded so its field values can be read.
                        HeapItem readHeapItem = ObjectFilter.this.analysis.loadItem(heapEntry.index(), true);
                        return ObjectFilter.this.matchesReference(params, readHeapItem);
                    }
                });
                return evaluateHeap(objectPage, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, primitiveParams);
            } else if (params.getType() == FilterType.PRIMITIVE_VALUE || !params.isReferenceMatch()) {
                for (MatchEntry matchEntry4 : list) {
                    boolean z3 = false;
                    int i5 = 0;
                    while (i5 < matchEntry4.matchedRefs.size() && !z3) {
                        z3 = matchesObjectField(matchEntry4.matchedRefs.get(i5), params);
                        i5++;
                    }
                    if (z3) {
                        objectPage.addPageFrom(this.analysis.readHeapItem(matchEntry4.objectId), matchEntry4.objectId);
                    }
                }
                return null;
            } else if (!(params.getValue() instanceof Object[])) {
                return null;
            } else {
                PrimitiveParams primitiveParams2 = new PrimitiveParams((Object[]) params.getValue(), params.getType());
                // Array values are compared only against heap arrays of the matching primitive
                // type.
                HeapObjectType arrayTypeOf = arrayTypeOf(params.getValue());
                collectMatches(list, objectPage, primitiveParams2, new ValueMatcher() {
                    @Override
                    boolean accepts(HeapEntry heapEntry) throws IOException {

                        // Arrays of another type are rejected locally; arrays of the matching type
                        // are compared locally only with the cache enabled.
                        return ObjectFilter.this.analysis.isCacheEnabled() || heapEntry.getType() != arrayTypeOf;
                    }

                    @Override
                    boolean matches(HeapEntry heapEntry) throws IOException {

                        if (heapEntry.getType() == arrayTypeOf) {
                            HeapItem readHeapItem2 = ObjectFilter.this.analysis.loadItem(heapEntry.index(), true);
                            if ((readHeapItem2 != null) && (readHeapItem2.getValues() != null)) {
                                return Evaluation.comparePrimitiveArray(readHeapItem2.getValues(), (Object[]) params.getValue(), params.getType().getId());
                            }
                        }
                        return false;
                    }
                });
                return evaluateHeap(objectPage, CommandType.HEAP_DUMP_EVAL_PRIMITIVE, primitiveParams2);
            }
        } finally {
            // The list is owned by execute and reused across batches, so it is emptied on every
            // exit, including exceptions.
            list.clear();
        }
    }

    /**
     * Class name in the form compared by string filters: "[Ljava.lang.String" gives "class
     * [Ljava.lang.String;", "[I" gives "class [I" and "java.util.List" gives "class
     * java.util.List".
     */
    private static String label(ClassInfo classInfo) {
        String className = classInfo.getClassName();
        // After skipping every leading '[', an 'L' marks an array of objects, and only that form
        // gains the trailing ';'.
        if (className.startsWith("[") && !className.endsWith("[")) {
            int i = 0;
            while (true) {
                if (className.charAt(i) != '[') {
                    break;
                }
                i++;
            }
            if (className.charAt(i) == 'L') {
                return "class " + className + ";";
            }
        }
        return "class " + className;
    }

    // Entries that cannot be decided locally are collected for evaluation in the agent
    private void collectMatches(List<MatchEntry> list, ObjectPage objectPage, ParamsBase paramsBase, ValueMatcher valueMatcher) throws IOException {
        // The default matcher accepts nothing, so every reference is either queued or, without an
        // agent, dropped.
        if (valueMatcher == null) {
            valueMatcher = new ValueMatcher();
        }
        // Only an agent connection can evaluate pending items; otherwise rejected items are
        // discarded.
        boolean z = this.analysis.getConnection() instanceof AgentConnection;
        for (MatchEntry matchEntry : list) {
            Set hashSet = new HashSet(matchEntry.matchedRefs.size());
            for (int i = 0; i < matchEntry.matchedRefs.size(); i++) {
                HeapEntry readHeapItem = this.analysis.readHeapItem(matchEntry.matchedRefs.get(i));
                // accepts says whether the item can be judged here; only then is matches
                // consulted.
                if (valueMatcher.accepts(readHeapItem)) {
                    if (valueMatcher.matches(readHeapItem)) {
                        objectPage.addPageFrom(this.analysis.readHeapItem(matchEntry.objectId), matchEntry.objectId);
                        // One local match is enough to keep the owner, so its remaining references
                        // are not read; items already queued for it are still sent.
                        break;
                    }
                } else if (z) {
                    boolean z2 = readHeapItem.getType() == HeapObjectType.CLASS;
                    // A class object is queued by its class id and flagged true; any other item is
                    // queued by its getRetainedSize value and flagged false. The HashSet removes
                    // duplicate pairs.
                    hashSet.add(new FlaggedLong(z2 ? readHeapItem.getObject().getClassId() : readHeapItem.getRetainedSize(), z2));
                }
            }
            if (hashSet.size() > 0) {
                // Pending items are keyed by the owner's id on the params, and evaluateHeap sends
                // them with it.
                paramsBase.addMatches(matchEntry.objectId, hashSet);
            }
        }
    }

    /**
     * Sends the queued items once per batch; no query goes out when nothing is queued. A reply
     * with a name is returned at once, without adding its ids; otherwise every id in the reply is
     * added to the page and null is returned.
     */
    private String evaluateHeap(ObjectPage objectPage, CommandType commandType, ParamsBase paramsBase) throws IOException {
        if (paramsBase.getMatches().size() > 0) {
            IdSetMessage runQuery = (IdSetMessage) this.analysis.getConnection().runQuery(commandType, paramsBase);
            if (runQuery.getName() != null) {
                return runQuery.getName();
            }
            LongIterator longIterator = runQuery.getIds().iterator();
            while (longIterator.hasNext()) {
                // Ids come back as longs and are narrowed to the int ids the analysis uses.
                int nextLong = (int) longIterator.nextLong();
                objectPage.addPageFrom(this.analysis.readHeapItem(nextLong), nextLong);
            }
        }
        return null;
    }

    private static IntSet singletonPath(int objectId) {
        IntSet intSet = new IntSet(1);
        intSet.add(objectId);
        return intSet;
    }

    /**
     * Follows path from step i on, returning the set of object ids reached at the end, or null. A
     * primitive-value filter stops one step short, leaving the holder of the field. -1 stands for
     * a null reference: it is kept at the end only for NULL_REFERENCE filters, and cannot be
     * followed by any further step.
     */
    private IntSet resolvePath(int objectId, int i, List<TraversalOrder> path, FilterType filterType) throws IOException {
        if (i != path.size() && (i != path.size() - 1 || filterType != FilterType.PRIMITIVE_VALUE)) {
            if (objectId == -1) {
                return null;
            }
            // Single-element array so the lambda and the visitor can store the result; later
            // branches merge into or replace it.
            final IntSet[] intSetArr = new IntSet[1];
            final int i5 = i;
            final List<TraversalOrder> list = path;
            final FilterType filterType2 = filterType;
            TraversalOrder next = path.get(i5);
            // Collection-entry steps fan out over every element the merge handler reports for this
            // object.
            if (next.getReferenceType().isCollectionEntry()) {
                this.analysis.getMergeHandler().visitSet(objectId, false, (j, z) -> {
                    // Elements flagged true by visitSet are skipped.
                    if (z) {
                        return;
                    }
                    IntSet resolvePath = resolvePath(j, i5 + 1, list, filterType2);
                    // The first non-null result becomes the accumulator and later ones are added
                    // into that same set.
                    if (intSetArr[0] == null) {
                        intSetArr[0] = resolvePath;
                    } else if (resolvePath != null) {
                        intSetArr[0].addAll(resolvePath);
                    }
                });
            } else {
                this.analysis.forEachReference(objectId, new EdgeVisitor() {
                    ClassInfo currentClass;
                    boolean matched;

                    @Override
                    public boolean visit(HeapEntry heapEntry) throws IOException {
                        // A class-level step matching this class object is handed to traverse,
                        // which follows the step from the class's own data, and the visit is
                        // ended.
                        if (next.getReferenceType().isClassReference() && heapEntry.getType() == HeapObjectType.CLASS && next.getClassId() == heapEntry.getObject().getClassId()) {
                            ClassObject classObject = ObjectFilter.this.analysis.getClassItems().get(heapEntry.getObject());
                            intSetArr[0] = traverse(classObject, i5, list, filterType2);
                            return false;
                        }
                        // Remember the instance's class so visitEdge can resolve field indexes
                        // against its full field list.
                        if (next.getReferenceType() == ReferenceType.INSTANCE_FIELD && heapEntry.getType() == HeapObjectType.INSTANCE) {
                            this.currentClass = heapEntry.getObject();
                            return true;
                        }
                        // Object arrays go on to visit their elements only for array-content
                        // steps; every other combination leads nowhere.
                        return next.getReferenceType() == ReferenceType.OBJECT_ARRAY_CONTENT && heapEntry.getType() == HeapObjectType.OBJECT_ARRAY;
                    }

                    @Override
                    public boolean visitEdge(int n, int fieldIndex, boolean b) throws IOException {
                        // Every element of an object array is followed and the results are merged.
                        if (next.getReferenceType() == ReferenceType.OBJECT_ARRAY_CONTENT) {
                            this.matched = true;
                            IntSet traverseChild = resolvePath(n, i5 + 1, list, filterType2);
                            if (intSetArr[0] == null) {
                                intSetArr[0] = traverseChild;
                            } else if (traverseChild != null) {
                                intSetArr[0].addAll(traverseChild);
                            }
                            return true;
                        } else if (this.currentClass != null) {
                            FieldDescriptor fieldDescriptor = this.currentClass.getAllFields().get(fieldIndex);
                            // Both the field name and its declaring class must match, so a
                            // same-named field of a superclass is not confused with it.
                            if (fieldDescriptor.getName().equals(next.getFieldName()) && next.getClassId() == fieldDescriptor.getDeclaringClass().getClassId()) {
                                this.matched = true;
                                intSetArr[0] = resolvePath(n, i5 + 1, list, filterType2);
                                // The field is found, so the remaining edges are skipped.
                                return false;
                            }
                        }
                        return true;
                    }

                    @Override
                    public void visitEnd() throws IOException {
                        // No matching edge: continue the path with a null reference
                        if (!this.matched) {
                            // The path continues with -1 only if the instance's class declares the
                            // step's field; otherwise the result stays null.
                            if (this.currentClass != null) {
                                for (FieldDescriptor fieldDescriptor : this.currentClass.getAllFields()) {
                                    if (fieldDescriptor.getName().equals(next.getFieldName()) && next.getClassId() == fieldDescriptor.getDeclaringClass().getClassId()) {
                                        intSetArr[0] = resolvePath(-1, i5 + 1, list, filterType2);
                                    }
                                }
                            } else {
                                // With no instance class recorded, the step is treated as a null
                                // reference as well.
                                intSetArr[0] = resolvePath(-1, i5 + 1, list, filterType2);
                            }
                        }
                    }
                });
            }
            return intSetArr[0];
        } else if (objectId == -1 && filterType != FilterType.NULL_REFERENCE) {
            return null;
        } else {
            return singletonPath(objectId);
        }
    }

    /**
     * Tests a static primitive field on a class object: the item at n must be the class named by
     * the last path step, and the field is found by name among its static fields. Static field
     * values are read at the same index as the field's descriptor.
     */
    private boolean matchesObjectField(int n, FilterParams params) throws IOException {
        HeapItem heapItem = analysis.loadItem(n, true);
        TraversalOrder traverse = params.getPath().get(params.getPath().size() - 1);
        if (heapItem.getType() == HeapObjectType.CLASS && traverse.getClassId() == heapItem.getId()) {
            ClassObject classObject = (ClassObject) heapItem;
            ClassInfo classInfo = classObject.getClassInfo();
            for (int i = 0; i < classInfo.getStaticFields().size(); i++) {
                FieldDescriptor fieldDescriptor = classInfo.getStaticFields().get(i);
                if (fieldDescriptor.getName().equals(traverse.getFieldName())) {
                    if (fieldDescriptor.isObjectType()) {
                        // A reference field cannot be range-tested, so it is reported and counts
                        // as no match.
                        System.err.println("unexpected reference field " + fieldDescriptor);
                        return false;
                    }
                    return inRange(classObject.getValues().get(i), params);
                }
            }
        }
        return false;
    }

    /**
     * Maps a boxed array value to the heap type of the matching primitive array; any other value
     * gives null, and then no heap type is selected.
     */
    private static HeapObjectType arrayTypeOf(Object obj) {
        if ((obj instanceof Long[])) {
            return HeapObjectType.LONG_ARRAY;
        }
        if ((obj instanceof Integer[])) {
            return HeapObjectType.INT_ARRAY;
        }
        if ((obj instanceof Short[])) {

            return HeapObjectType.SHORT_ARRAY;
        }
        if ((obj instanceof Byte[])) {
            return HeapObjectType.BYTE_ARRAY;
        }
        if ((obj instanceof Float[])) {
            return HeapObjectType.FLOAT_ARRAY;
        }
        if ((obj instanceof Double[])) {
            return HeapObjectType.DOUBLE_ARRAY;
        }
        if ((obj instanceof Character[])) {
            return HeapObjectType.CHAR_ARRAY;
        }
        if ((obj instanceof Boolean[])) {
            return HeapObjectType.BOOLEAN_ARRAY;
        }
        return null;
    }

    /**
     * Tests an instance's primitive field against the filter's range. The field is found by name
     * and declaring class in getAllFields, and its value is read from getValues at the same index,
     * so both lists must stay in one order.
     */
    private boolean matchesReference(FilterParams filterParams, HeapItem heapItem) throws IOException {
        TraversalOrder traversalOrder = (TraversalOrder) filterParams.getPath().get(filterParams.getPath().size() - 1);
        ClassInfo classInfo = heapItem.getClassInfo();
        // Items without class info cannot hold the field.
        if (classInfo == null) {
            return false;
        }
        for (int i = 0; i < classInfo.getAllFields().size(); i++) {
            FieldDescriptor fieldDescriptor = (FieldDescriptor) classInfo.getAllFields().get(i);
            if (fieldDescriptor.getName().equals(traversalOrder.getFieldName()) && traversalOrder.getClassId() == fieldDescriptor.getDeclaringClass().getClassId()) {
                if (fieldDescriptor.isObjectType()) {
                    System.err.println("unexpected reference field " + fieldDescriptor);
                    return false;
                }
                return inRange(heapItem.getValues().get(i), filterParams);
            }
        }
        return false;
    }

    /**
     * Both bounds are inclusive and converted to the actual value's type: an Integer 5 with bounds
     * 1L and 10L passes, and 11 fails. A value of any other type fails.
     */
    private boolean inRange(Object actual, FilterParams filterParams) throws IOException {
        Object expectedLower = filterParams.getValue();
        Object expectedUpper = filterParams.getUpperValue();
        if ((actual instanceof Long)) {
            return ((Long) actual) >= ((Number) expectedLower).longValue() && ((Long) actual) <= ((Number) expectedUpper).longValue();
        }
        if ((actual instanceof Integer)) {
            return ((Integer) actual) >= ((Number) expectedLower).intValue() && ((Integer) actual) <= ((Number) expectedUpper).intValue();
        }
        if ((actual instanceof Short)) {
            return ((Short) actual) >= ((Number) expectedLower).shortValue() && ((Short) actual) <= ((Number) expectedUpper).shortValue();
        }
        if ((actual instanceof Byte)) {
            return ((Byte) actual) >= ((Number) expectedLower).byteValue() && ((Byte) actual) <= ((Number) expectedUpper).byteValue();
        }
        if ((actual instanceof Float)) {
            return ((Float) actual) >= ((Number) expectedLower).floatValue() && ((Float) actual) <= ((Number) expectedUpper).floatValue();
        }
        if ((actual instanceof Double)) {
            return ((Double) actual) >= ((Number) expectedLower).doubleValue() && ((Double) actual) <= ((Number) expectedUpper).doubleValue();
        }
        if ((actual instanceof Character)) {
            // Char bounds must themselves be Characters.
            return ((Character) actual) >= ((Character) expectedLower).charValue() && ((Character) actual) <= ((Character) expectedUpper).charValue();
        }
        if ((actual instanceof Boolean)) {
            // Booleans are compared by equality with the lower bound; the upper bound is not used.
            return actual.equals(expectedLower);
        }
        return false;
    }

    /**
     * Follows a class-level step from a class object and merges the results of continuing the path
     * from each object it reaches. It never returns null; a step of any other kind yields an empty
     * set, which execute then ignores.
     */
    private IntSet traverse(ClassObject classObject, final int depth, final List<TraversalOrder> path, final FilterType filterType) throws IOException {
        TraversalOrder traversalOrder = path.get(depth);
        IntSet intSet = new IntSet();
        ClassInfo classInfo = classObject.getClassInfo();
        switch (traversalOrder.getReferenceType()) {
            case CONSTANT:
                for (ConstantRef constantRef : classObject.getConstants()) {
                    if (constantRef != null) {
                        // Each non-null constant reference is followed to the next path step.
                        IntSet resolvePath = resolvePath((int) constantRef.getObjectId(), depth + 1, path, filterType);
                        if (resolvePath != null) {
                            intSet.addAll(resolvePath);
                        }
                    }
                }
                break;
            case INTERFACES:
                for (SimpleLongValue simpleLongValue : classObject.getInterfaces()) {
                    if (simpleLongValue != null) {
                        IntSet resolvePath2 = resolvePath((int) simpleLongValue.getValue(), depth + 1, path, filterType);
                        if (resolvePath2 != null) {
                            intSet.addAll(resolvePath2);
                        }
                    }
                }
                break;
            case CLASS_LOADER:
                ClassLoaderRef classLoaderRef = classObject.getClassLoaderRef();
                if (classLoaderRef != null) {
                    IntSet resolvePath3 = resolvePath((int) classLoaderRef.getObjectId(), depth + 1, path, filterType);
                    if (resolvePath3 != null) {
                        intSet.addAll(resolvePath3);
                    }
                }
                break;
            case SUPERCLASS:
                if (classInfo.getSuperClass() != null) {
                    // The superclass is followed through its class object's id; a superclass
                    // without a class object gives nothing.
                    ClassObject classObject2 = this.analysis.getClassItems().get(classInfo.getSuperClass());
                    if (classObject2 != null) {
                        IntSet resolvePath4 = resolvePath((int) classObject2.getObjectId(), depth + 1, path, filterType);
                        if (resolvePath4 != null) {
                            intSet.addAll(resolvePath4);
                        }
                    }
                }
                break;
            case STATIC_FIELD:
                for (int i = 0; i < classInfo.getStaticFields().size(); i++) {
                    // Static fields are matched by name only, and the first match ends the step.
                    if (((FieldDescriptor) classInfo.getStaticFields().get(i)).getName().equals(traversalOrder.getFieldName())) {
                        Object obj = classObject.getValues().get(i);
                        // Only numeric values are treated as object ids; any other value leaves
                        // the set empty.
                        if (obj instanceof Number) {
                            IntSet resolvePath5 = resolvePath(((Number) obj).intValue(), depth + 1, path, filterType);
                            if (resolvePath5 != null) {
                                intSet.addAll(resolvePath5);
                            }
                        }
                        return intSet;
                    }
                }
                break;
        }
        return intSet;
    }

    /**
     * Base matcher used when no local test exists: accepts says whether an entry can be judged
     * here, and matches gives the verdict. The default accepts nothing, so collectMatches queues
     * every item for the agent.
     */
    private static class ValueMatcher {
        boolean accepts(HeapEntry heapEntry) throws IOException {
            return false;
        }

        boolean matches(HeapEntry heapEntry) throws IOException {
            return false;
        }
    }

    /**
     * One candidate object and the ids its path reached; for NULL_REFERENCE filters the ids may
     * include -1.
     */
    private static class MatchEntry {
        private int objectId;
        private IntSet matchedRefs;

        private MatchEntry(int n, IntSet set) {
            objectId = n;
            matchedRefs = set;
        }
    }

}
