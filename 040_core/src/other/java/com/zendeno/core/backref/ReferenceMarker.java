package com.zendeno.core.backref;

import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.ids.IdSet;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.core.collections.primitive.sets.AllocationIdBitSet;
import com.zendeno.core.collections.api.sets.LongSet;
import com.zendeno.core.util.factory.AllocationIdFactory;
import com.zendeno.core.analysis.ChildEdge;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapEntry;
import com.zendeno.core.analysis.HeapObject;
import com.zendeno.core.analysis.ReferenceVisitor;
import com.zendeno.core.analysis.SortedNodeList;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.hashindex.PagedStore;
import com.zendeno.core.heap.ClassDump;
import com.zendeno.core.heap.ClassInfo;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.heap.HeapTag;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Reachability marking and size computations over the heap reference graph.
 */
public class ReferenceMarker {
    private static final int BATCH_SIZE = 500000;

    /**
     * Both flags are read once from system properties when the class loads, so setting the
     * properties later has no effect.
     */
    private static final boolean keepWeaklyReferenced = Boolean.getBoolean("zendeno.keepWeaklyReferenced");
    private static final boolean ignoreStackReferences = Boolean.getBoolean("zendeno.ignoreStackReferences");

    /**
     * When true, references reported with shouldLoad set are also followed during marking and
     * retained-size computation.
     */
    static boolean isKeepWeaklyReferenced() {
        return keepWeaklyReferenced;
    }

    /**
     * Index all classes that are used as root types for heap objects.
     * 
     * @param classes
     *            a list of all classes in the heap snapshot
     * @return map from type to class for all classes that represent array and java.lang.Class object types
     */
    public static Map<FieldType, ClassInfo> indexRoots(ClassLookup<ClassInfo> classes) {
        Map<FieldType, ClassInfo> result = new HashMap<FieldType, ClassInfo>();
        for (ClassInfo cinfo : classes.values()) {
            FieldType ft = cinfo.getComponentType();
            if (ft != null) {
                result.put(ft, cinfo);
            } else if (cinfo.getName().equals("java.lang.Class")) {
                result.put(FieldType.CLASS, cinfo);
            }
        }
        // Fewer than three indexed types triggers the synthetic defaults; when exactly one was
        // found, SUPER is added as well.
        if (result.size() < 3) {
            // fewer than three types were found: register synthetic class infos for the default types
            if (result.size() == 1) {
                addDefaultRoot(result, classes, FieldType.SUPER);
            }
            addDefaultRoot(result, classes, FieldType.THREAD);
            addDefaultRoot(result, classes, FieldType.INTERFACE);
            addDefaultRoot(result, classes, FieldType.OBJECT);
            addDefaultRoot(result, classes, FieldType.GLOBAL);
            addDefaultRoot(result, classes, FieldType.HANDLE);
            addDefaultRoot(result, classes, FieldType.ENTRY);
            addDefaultRoot(result, classes, FieldType.DATA);
            addDefaultRoot(result, classes, FieldType.CLASS_LOADER);
        }
        return result;
    }

    /**
     * Registers the synthetic class both in the type map and under its own id in the class lookup,
     * so the caller's lookup grows; an existing entry for the type is replaced.
     */
    public static void addDefaultRoot(Map<FieldType, ClassInfo> result, ClassLookup<ClassInfo> classes, FieldType fieldType) {
        ClassInfo inferredMainRootRef = new ClassInfo(fieldType);
        result.put(fieldType, inferredMainRootRef);
        classes.put(inferredMainRootRef.getId(), inferredMainRootRef);
    }

    /**
     * Adds an instances label for the class dump of every selected class in the snapshot references and, without
     * duplicates, in the main references.
     */
    public static void emitRootReferences(HeapAnalysis analysis) throws IOException {
        // Labels from the first snapshot's selection are emitted first; the second loop skips
        // those classes so no class dump gets two INSTANCES labels.
        SortedNodeList mainRefs = analysis.getSnapshotRefs(0);
        Set<ClassInfo> elementNodes = mainRefs.getSelectedNodes();
        for (ClassInfo cinfo : elementNodes) {
            if (cinfo != null) {
                ClassDump dump = analysis.getObjectMap().get(cinfo);
                if (dump != null) {
                    analysis.addLabel(new ChildEdge(HeapTag.INSTANCES, dump.getIndex()));
                }
            }
        }
        SortedNodeList mrs = analysis.getMainRefs();
        for (ClassInfo cinfo : mrs.getSelectedNodes()) {
            if (cinfo != null && !elementNodes.contains(cinfo)) {
                ClassDump dump = analysis.getObjectMap().get(cinfo);
                if (dump != null) {
                    analysis.addLabel(new ChildEdge(HeapTag.INSTANCES, dump.getIndex()));
                }
            }
        }
    }

    /**
     * Marks all objects that are transitively reachable from the root labels and from the class objects of reached
     * instances. Entries of the first snapshot references that were not reached are handed to the main references and,
     * if given, added to {@code traversed}.
     * 
     * @param analysis
     *            the heap analysis over which the objects are traversed
     * @param traversed
     *            receives the unreached entries, or null
     * @return the list of reached entries that were accepted by the analysis
     */
    public static SortedNodeList markReachable(final HeapAnalysis analysis, LongSet traversed) throws IOException {
        SortedNodeList mainRefs = analysis.getSnapshotRefs(0);

        final SortedNodeList result = SortedNodeList.create(0, false, analysis);

        final int loadCount = analysis.getHeapCount();

        final IdSet worklist = new IdSet();

        // Set internal root references
        for (ChildEdge root : analysis.getLabels()) {
            // With the stack-reference flag set, stack roots do not seed the traversal, so objects
            // held only from stacks end up unreached.
            if (ignoreStackReferences && root.getTag().isStackRoot()) {
                continue;
            }
            int target = (int) root.getTarget();
            if (target != -1) {
                PagedStore.Record record = analysis.getRecord(target);
                if (record.getSpan() == 0) {
                    record.setSpanEnd(1);
                    worklist.add(target);
                }
            }
        }

        final AllocationIdBitSet seen = new AllocationIdBitSet();

        final ReferenceVisitor visitor = new ReferenceVisitor() {

            public boolean visitEntry(HeapEntry val) throws IOException {
                if (val.getClassInfo() != null) {
                    // The class object is enqueued only the first time any instance of its class
                    // is visited; the seen set keeps later instances from repeating the lookup.
                    if (((LongSet) seen).add(val.getClassInfo().getId())) {
                        // first instance of this class: also mark its class object
                        ClassDump dump = analysis.getObjectMap().get(val.getClassInfo());
                        if (dump != null) {
                            int idx = (int) dump.getIndex();
                            PagedStore.Record record = analysis.getRecord(idx);
                            if (record.getSpan() == 0) {
                                record.setSpanEnd(1);
                                worklist.add(idx);
                            }
                        }
                    }
                }
                count++;
                // Percentage from the running count, e.g. 250 of 1000 loaded entries gives 25;
                // loadCount must be non-zero here or the division throws.
                analysis.notifyProgressLong(ProgressState.REMOVING_UNREFERENCED, count * 100 / loadCount);
                if (analysis.applyRef(val, val.getObjectId(), true, true)) {
                    result.add(val, val.getObjectId());
                }
                analysis.notifyWriter(val, val.getObjectId(), false);

                return true;
            }

            long count = 0;

            public boolean visitReference(int obj, int tag, boolean shouldLoad) throws IOException {
                PagedStore.Record record = analysis.getRecord(obj);
                // Only references with shouldLoad false are followed unless weakly referenced
                // objects are kept.
                if (!shouldLoad || isKeepWeaklyReferenced()) {
                    if (obj >= 0 && record.getSpan() == 0) {
                        record.setSpanEnd(1);
                        worklist.add(obj);
                    }
                }
                return true;
            }
        };
        while (!worklist.isEmpty()) {

            analysis.readOutgoing(worklist.removeAt(worklist.size() - 1), visitor);
        }

        // Anything from the first snapshot references still left unmarked after the traversal is
        // handed to the main references and reported in traversed.
        for (IntIterator p = mainRefs.openCursor(); p.hasNext();) {
            int position = (int) p.next();
            PagedStore.Record record = analysis.getRecord(position);
            if (record.getSpan() == 0) {
                analysis.getMainRefs().setCapacity(position);
                if (traversed != null) {
                    traversed.add(position);
                }
            }
        }
        mainRefs.close();

        return result;
    }

    /**
     * Returns the total size of a list of objects.
     * 
     * @param p
     *            the sorted list of location values of objects
     * @param analysis
     *            the heap analysis over which the objects are traversed
     * @return the number of bytes that are occupied by the objects
     */
    public static long totalSize(IntIterator p, HeapAnalysis analysis) throws IOException {
        return totalSizeWithin(p, analysis, null);
    }

    /**
     * Returns the total size of a list of objects.
     * 
     * @param p
     *            the sorted list of location values of objects
     * @param analysis
     *            the heap analysis over which the objects are traversed
     * @param classRoots
     *            objects already contained in this set are not visited and not counted, or null
     * @return the number of bytes that are occupied by the objects
     */
    private static long totalSizeWithin(IntIterator p, final HeapAnalysis analysis, LongSet classRoots) throws IOException {
        // When classRoots is given, it becomes the visited set, so objects already marked by the
        // caller are neither queued nor counted, and the set is filled further.
        final LongSet visited = classRoots != null ? classRoots : AllocationIdFactory.create(4);
        final IdSet worklist = new IdSet();

        while (p.hasNext()) {
            long root = p.next();
            // Duplicate roots are queued only once because add reports whether the id was new.
            if (visited.add(root)) {
                worklist.add(root);
            }
        }
        // A one-element array so the anonymous visitor can accumulate the sum.
        final long[] total = new long[1];
        final ReferenceVisitor visitor = new ReferenceVisitor() {
            public boolean visitEntry(HeapEntry val) throws IOException {
                total[0] += val.getSize();
                return true;
            }

            public boolean visitReference(int target, int tag, boolean shouldLoad) throws IOException {
                // Only references with shouldLoad false are followed, regardless of the
                // weak-reference flag.
                if (target != -1 && !shouldLoad && visited.add(target)) {
                    worklist.add(target);
                }
                return true;
            }

        };

        while (!worklist.isEmpty()) {
            analysis.readOutgoing((int) worklist.removeAt(worklist.size() - 1), visitor);

            analysis.checkInterrupt();
        }
        return total[0];
    }

    /**
     * Returns the total size of all objects that are referenced by a given sorted set of entry, directly or transitively, but are not referenced by any other entry point.
     * 
     * @param sorted
     *            the sorted list of object locations
     * @param analysis
     *            the heap analysis over which the objects are traversed
     * @return the number of bytes that are occupied by the set of retained objects
     */
    public static long retainedSize(SortedNodeList sorted, HeapAnalysis analysis) throws IOException {
        // A single entry is answered with its own record length, without any traversal.
        if (sorted.getLeafCount() + sorted.getCallCount() == 1) {
            IntIterator p = sorted.openCursor();
            long index = p.next();
            PagedStore.Record record = analysis.getRecord((int) index);
            return record.getLength();
        }

        // First phase: mark everything reachable from the roots without passing through the
        // entries in sorted; whatever the second phase can still reach from sorted is retained by
        // them.
        int loadCount = analysis.getHeapCount();
        // first visit objects that are reachable from the internal roots without visiting objects
        // that are referenced by the retained set roots
        final IdSet worklist = new IdSet();
        LongSet classRoots = AllocationIdFactory.newBoundedSet(4, BATCH_SIZE, loadCount);

        for (ChildEdge edge : analysis.getLabels()) {
            // INSTANCES labels are skipped, so class dumps are not used as starting points of this
            // phase.
            if (edge.getTag() == HeapTag.INSTANCES) {
                continue;
            }
            int target = (int) edge.getTarget();
            if (!sorted.contains(target) && classRoots.add(target)) {
                worklist.add(target);
            }
        }

        final HeapObject[] lastEntry = new HeapObject[1];
        ReferenceVisitor visitor = new ReferenceVisitor() {
            public boolean visitEntry(HeapEntry val) throws IOException {
                lastEntry[0] = val;
                return true;
            }

            public boolean visitReference(int target, int tag, boolean shouldLoad) throws IOException {
                // Entries of sorted are never marked here, which stops the walk at the retained
                // set's boundary.
                if ((isKeepWeaklyReferenced() || !shouldLoad) && !sorted.contains(target) && classRoots.add(target)) {
                    worklist.add(target);
                }
                return true;
            }

        };

        long count = 0;
        while (!worklist.isEmpty()) {

            analysis.readOutgoing((int) worklist.removeAt(worklist.size() - 1), visitor);
            // Class objects of reached instances count as reachable too; tag -1 and shouldLoad
            // false make this edge followed whatever the weak-reference flag says.
            if (lastEntry[0] != null && lastEntry[0].getType() != FieldType.CLASS && lastEntry[0].getClassInfo() != null) {
                // also follow the reference to the entry's class object
                ClassDump dump = analysis.getObjectMap().get(lastEntry[0].getClassInfo());
                if (dump != null) {
                    visitor.visitReference((int) dump.getIndex(), -1, false);
                }
            }
            analysis.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZE, ++count * 100 / loadCount);
        }
        analysis.notifyProgressLong(ProgressState.CALCULATING_RETAINED_SIZE, -1);

        // now visit objects that are referenced by the retained set roots

        return totalSizeWithin(sorted.openCursor(), analysis, classRoots);
    }

}
