/*
 * Walks the object graph of a heap snapshot held in an AbstractHeapAnalysis. Every walk marks its
 * start ids in a visited set, either an IntOpenHashSet or a BitSet, and pushes them on an
 * IntStack. It then pops ids and calls scanRecord, whose RecordVisitor callbacks take the record
 * and push each unvisited non-soft target, so traversal runs depth-first. markReachable and
 * collectSet seed from the GC roots file, and collectSet and markFrom share traverse, which also
 * marks the class object of each instance it meets. retainedSize and collectDominated first mark
 * what the roots reach while avoiding a selection, then walk from the selection over the unmarked
 * rest. The class-name lookups scan the snapshot's class map and follow superclasses and method
 * refs.
 */
package com.zendeno.core.e.reachability;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.storage.StatefulTask;
import com.zendeno.core.engine.HeapItemRef;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.e.dominator.DominatorFile;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.offheap.IntStack;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.IndexedRef;
import com.zendeno.core.heap2.MethodDump;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.events.ProgressState;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.util.filecollection.BlockStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Graph walks over a heap snapshot: reachability from GC roots, shallow and retained size sums,
 * dominated sets and class lookup by name. Each walk keeps a visited set next to an IntStack, so
 * an id is queued at most once and cycles end.
 */
public class HeapWalker {
    /**
     * Read once when the class loads; Boolean.getBoolean is true only when the system property
     * holds the text "true", ignoring case.
     */
    public static final boolean IGNORE_STACK_REFERENCES = Boolean.getBoolean("zendeno.ignoreStackReferences");

    /** 
     * Callbacks for markReachable.
     */
    public static abstract class WalkListener {
        /**
         * Notifies about the current heap entry.
         */
        public void onObject(HeapEntry heapEntry) throws IOException {
        }

        /** Determines whether the given ObjectEntry should be considered as a GC root. */
        public boolean accept(HeapItemRef obj) {
            // When the property is set, stack roots (JNI local, Java frame, native stack) are
            // rejected; otherwise every root is accepted.
            ReferenceType kind = obj.getReferenceKind();
            return !IGNORE_STACK_REFERENCES || kind != ReferenceType.JNI_LOCAL && kind != ReferenceType.JAVA_FRAME && kind != ReferenceType.NATIVE_STACK;
        }

        /**
         * markReachable passes the field index of a reference here. Returning false drops that
         * reference, so its target is neither marked nor queued through it.
         */
        public boolean acceptId(int id) {
            return true;
        }
    }

    /**
     * Shared by every walk; all records are read from it through scanRecord.
     */
    private final AbstractHeapAnalysis snapshot;
    /**
     * Size of the visited set left by the last totalShallowSize call; zero before any call.
     */
    private int shallowSizeCount;
    
    public HeapWalker(AbstractHeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }
    
    /**
     * Fills builtins with one class record per array type and one for HeapItemType.CLASS, creating
     * synthetic records for missing array types. It returns true when a java.lang.Class record
     * with a superclass was found, or when the only java.lang.Class record lacks one.
     */
    public boolean indexBuiltins(Map<HeapItemType, ClassRecord> builtins) {

        boolean single = false;

        ClassRecord firstClass = null;
        int classCount = 0;
        Iterator iterator = snapshot.getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            ClassRecord classRecord = (ClassRecord) iterator.next();
            HeapItemType arrayType = classRecord.getArrayType();

            if (arrayType != null) {
                builtins.put(arrayType, classRecord);
            } else if (classRecord.getClassName().equals("java.lang.Class")) {
                // Overwritten on each match, so it ends up holding the last java.lang.Class record
                // seen; it serves as the fallback below.
                firstClass = classRecord;
                classCount++;
                // A java.lang.Class record with a superclass is mapped at once; when several have
                // one, the last one seen stays in the map.
                if (classRecord.getSuperId() != 0) {
                    single = true;
                    builtins.put(HeapItemType.CLASS, classRecord);
                }
            }
        }

        // Used only when no java.lang.Class record had a superclass.
        if (builtins.get(HeapItemType.CLASS) == null) {
            if (firstClass != null) {
                builtins.put(HeapItemType.CLASS, firstClass);
                if (classCount == 1) {
                    single = true;
                }
            }
        }

        // Ensure that there is an entry for the primitive arrays when the heap
        // has no built-in array classes
        if (builtins.size() < 3) {
            // With exactly one entry an object array placeholder is added as well, but with zero
            // entries it is not. Example: a heap whose only relevant class is java.lang.Class ends
            // with 1 + 1 + 8 = 10 entries.
            if (builtins.size() == 1) {
                putBuiltin(builtins, HeapItemType.OBJECT_ARRAY);
            }
            // putBuiltin replaces whatever is mapped for a type, so with fewer than three entries
            // a real primitive array class found above is swapped for a synthetic one.
            putBuiltin(builtins, HeapItemType.BOOLEAN_ARRAY);
            putBuiltin(builtins, HeapItemType.BYTE_ARRAY);
            putBuiltin(builtins, HeapItemType.CHAR_ARRAY);
            putBuiltin(builtins, HeapItemType.SHORT_ARRAY);
            putBuiltin(builtins, HeapItemType.INT_ARRAY);
            putBuiltin(builtins, HeapItemType.LONG_ARRAY);
            putBuiltin(builtins, HeapItemType.FLOAT_ARRAY);
            putBuiltin(builtins, HeapItemType.DOUBLE_ARRAY);
        }

        return single;
    }

    /**
     * Creates a synthetic ClassRecord for the type and also registers it in the snapshot's class
     * map under its own class id. Later scans of that map, such as findClassesByName, then see it.
     */
    public void putBuiltin(Map<HeapItemType, ClassRecord> builtins, HeapItemType type) {
        ClassRecord element = new ClassRecord(type);
        builtins.put(type, element);
        snapshot.getClassDescs().put(element.getClassId(), element);
    }
        
    /**
     * Keeps only what GC roots reach: reachable entries go into a new pool, and unreached ids of
     * pool 0 are removed from the marked set. The gcRoots set is grown in place.
     */
    public DataPool removeUnreferenced(final IntOpenHashSet gcRoots, BlockStore store) throws IOException {
        final DataPool result = DataPool.create(0, false, snapshot, store);
        // markReachable adds every reachable id into gcRoots itself. After this call the set holds
        // all live ids, not only roots, and the filtering loop below relies on that.
        markReachable(gcRoots, ProgressState.REMOVING_UNREFERENCED, new WalkListener() {
            @Override
            public void onObject(HeapEntry heapEntry) throws IOException {
                // Only when registerEntry returns true is the entry copied into the result pool.
                // Class statistics are updated for every reachable entry.
                if (snapshot.registerEntry(heapEntry, (int) heapEntry.getIndex(), true)) {
                    result.addInfo(heapEntry, (int) heapEntry.getIndex());
                }
                snapshot.addToClassStatistics(heapEntry, (int) heapEntry.getIndex(), false);
            }
        });

        DataPool base = snapshot.getDataSetAtIndex(0);

        IntIterator it = base.objectIterator();
        while (it.hasNext()) {
            int id = it.nextInt();
            // Ids in the base pool that were never reached are dropped from the marked set.
            if (!gcRoots.contains(id)) {
                // Remove the unreferenced object from the nested store.
                snapshot.getMarkedSet().getObjects().rem(id);
            }
        }

        // The base pool is emptied only after its iterator has been consumed above.
        base.clearObjects();
        return result;
    }

    /** Calculates the set of reachable objects. */
    public IntOpenHashSet markReachable(IntOpenHashSet set, ProgressState progress, final WalkListener listener) throws IOException {

        // Base of the percentage reported for each visited record; with 1000 items the 250th
        // record reports 25.
        final int totalCount = snapshot.getHeapItemCount();
        // The stack is closed when the walk ends, also when a listener throws.
        try (final IntStack queue = new IntStack()) {
            snapshot.getGcRootsFile().forEach(gcRoot -> {
                // Roots rejected by the listener are not seeded, though their objects may still be
                // reached from other roots. Id -1 and ids already in the set are skipped, so ids
                // passed in pre-filled are neither seeded nor expanded.
                if (listener.accept(gcRoot)) {
                    int id = (int) gcRoot.getObjectId();
                    if (id != -1 && !set.contains(id)) {
                        set.add(id);
                        queue.push(id);
                    }
                }
            });

            final LongOpenHashSet toBeSkipped = new LongOpenHashSet();
            RecordVisitor visitor = new RecordVisitor() {
                long count = 0L;

                @Override
                public boolean acceptRecord(HeapRecord record) throws IOException {
                    if (record.getClassDesc() != null && toBeSkipped.contains(record.getClassDesc().getClassId())) {
                        ClassDump clsDump = (ClassDump) snapshot.getClassDumpMap().get(record.getClassDesc());
                        if (clsDump != null) {
                            int id = (int) clsDump.getIndex();
                            if (!set.contains(id)) {
                                set.add(id);
                                queue.push(id);
                            }
                        }
                    }

                    snapshot.updateProgress(progress, ++count * 100L / totalCount);
                    // The listener sees each scanned record once, because an id is pushed only
                    // when it is first added to the set.
                    listener.onObject(record);
                    return true;
                }

                @Override
                public boolean visitReference(int id, int fieldIndex, boolean soft) throws IOException {
                    // Soft references and negative ids are never followed.
                    if (!soft && id >= 0 && listener.acceptId(fieldIndex)) {
                        if (!set.contains(id)) {
                            try {
                            set.add(id);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                            queue.push(id);
                        }
                    }
                    // Returning true lets scanRecord go on with the remaining references.
                    return true;
                }
            };
                
            // The stack pops the latest id, so the walk is depth-first; the final set does not
            // depend on that order.
            while (!queue.isEmpty()) {
                int id = queue.pop();
                snapshot.scanRecord(id, visitor);
            }
        }
        // The same set object that was passed in, now holding the accepted roots and everything
        // reached from them.
        return set;
    }
        
    /**
     * Sums the record size of every object reachable from the given ids over non-soft references,
     * counting each object once and including the start ids.
     */
    public long totalShallowSize(IntIterator it) throws IOException {
        // A one-element array lets the anonymous visitor add to a local total.
        final long total[] = new long[1];
        final IntSet seen = new IntOpenHashSet();
        try (final IntStack queue = new IntStack()) {
            while (it.hasNext()) {
                int id = it.nextInt();
                // seen.add returns false for duplicates, so an id repeated in the input is summed
                // once.
                if (seen.add(id)) {
                    queue.push(id);
                }
            }

            while (!queue.isEmpty()) {
                int id = queue.pop();
                snapshot.scanRecord(id, new RecordVisitor() {
                    @Override
                    public boolean acceptRecord(HeapRecord record) throws IOException {
                        total[0] += record.getSize();
                        return true;
                    }

                    @Override
                    public boolean visitReference(int targetId, int fieldIndex, boolean soft) throws IOException {
                        // Soft references are not followed, so objects held only through them are
                        // left out of the sum.
                        if (targetId != -1 && !soft && seen.add(targetId)) {
                            queue.push(targetId);
                        }
                        return true;
                    }
                });
                // Called after each record, which lets the snapshot abort the walk between
                // records.
                snapshot.checkCancelled();
            }
        }
        // Counts every object summed, start ids included.
        shallowSizeCount = seen.size();
        return total[0];
    }

    /**
     * The number of objects summed by the last totalShallowSize call.
     */
    public int getShallowSizeCount() {
        return shallowSizeCount;
    }

    /** Receives each record visited by visitEntries. */ 
    private static interface EntrySink {
        void add(HeapRecord record);
    }

    /**
     * Accumulates record sizes for retainedSize; starts at zero.
     */
    private static class SizeSum implements EntrySink {
        long size;
        
        @Override
        public void add(HeapRecord record) {
            size += record.getSize();
        }
    }

    /**
     * Hands each record reachable from the start ids to the sink, treating every bit already set
     * in the BitSet as visited. It also sets the bits of all ids it visits.
     */
    private void visitEntries(IntIterator it, final BitSet set, final EntrySink sink) throws IOException {

        try (final IntStack queue = new IntStack()) {
            while (it.hasNext()) {
                int id = it.nextInt();
                // Start ids already set are skipped, and so is everything reached only through
                // them.
                if (id != -1 && !set.get(id)) {
                    set.set(id);
                    queue.push(id);
                }
            }

            while (!queue.isEmpty()) {
                int id = queue.pop();
                snapshot.scanRecord(id, new RecordVisitor() {
                    @Override
                    public boolean acceptRecord(HeapRecord record) throws IOException {
                        sink.add(record);
                        return true;
                    }

                    @Override
                    public boolean visitReference(int targetId, int fieldIndex, boolean soft) throws IOException {
                        if (targetId != -1 && !soft && !set.get(targetId)) {
                            set.set(targetId);
                            queue.push(targetId);
                        }
                        return true;
                    }
                });
                snapshot.checkCancelled();
            }
        }
    }

    /** Computes the total retained size of the given nodes. */
    public long retainedSize(DataPool objTree) throws IOException {
        // Sums what the pool's objects keep alive, using the snapshot's precomputed value for a
        // single object.
        int size = objTree.objectCount();
        if (size == 1) {
            int id = objTree.objectIterator().nextInt();
            return snapshot.getRetainedSize(id);
        } else {
            BitSet set;
            try {
                // Marks everything GC roots reach without passing through ids in the pool's
                // filter, reporting progress from 0 to 100.
                set = collectSet(objTree.getFilter(), ProgressState.CALCULATING_RETAINED_SIZE, 0, 100);
            } finally {
                objTree.clearObjects();
            }
            snapshot.reportProgress(ProgressState.CALCULATING_RETAINED_SIZE, -1);
            SizeSum entry = new SizeSum();
            // Walks from the pool's objects over the ids left unmarked, so only objects kept alive
            // solely through the selection are summed. Example: if A is selected and references C,
            // and a root also reaches C, then C is already marked and its size is not added.
            visitEntries(objTree.objectIterator(), set, entry);
            return entry.size;
        }
    }

    /**
     * Returns a new temporary pool with every object the selection alone keeps alive. It uses the
     * dominator tree for a single object and the marking walk otherwise, and it blocks until the
     * dominator tree stage is done.
     */
    public DataPool collectDominated(final DataPool objectTree) throws IOException {

        DataPool result = snapshot.createTempDataSet(false);
        // Waits for the dominator tree stage before asking for the dominator tree.
        snapshot.waitForStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        DominatorFile dominatorTree = snapshot.getDominatorTree();
        
        // The dominator tree is used only for one object and only when the snapshot has a tree.
        if (objectTree.objectCount() == 1 && dominatorTree != null) {
            int id = objectTree.objectIterator().nextInt();
            walkDominatorTree(dominatorTree, result, id);
        } else {
            BitSet set;
            try {
                // Progress for this phase starts at 20 and spans 80 points.
                set = collectSet(objectTree.getFilter(), ProgressState.COLLECTING_DATA, 20, 80);
            } finally {
                objectTree.clearObjects();
            }
            snapshot.reportProgress(ProgressState.COLLECTING_DATA, -1);
            visitEntries(objectTree.objectIterator(), set, new EntrySink() {
                @Override
                public void add(HeapRecord record) {
                    // Each record reached only through the selection is added under its own
                    // position.
                    result.addInfo(record, record.getPosition());
                }
            });
        }

        return result;
    }

    /**
     * Adds the start object and all of its descendants in the dominator tree to result, fetching
     * each record by id.
     */
    private void walkDominatorTree(DominatorFile dominatorFile, DataPool result, int id) throws IOException {

        try (final IntStack queue = new IntStack()) {
            HeapRecord record = snapshot.getRecord(id);
            snapshot.getCountedClassDesc(record);
            result.addInfo(record, id);
            queue.push(id);
            while (!queue.isEmpty()) {
                int[] children = dominatorFile.getChildren(queue.pop());
                for (int childId : children) {
                    HeapEntry child = snapshot.getRecord(childId);
                    snapshot.getCountedClassDesc(child);
                    result.addInfo(child, childId);

                    // Primitive arrays are added but their children are not requested.
                    if (!child.getType().isPrimitiveArray()) {
                        queue.push(childId);
                    }
                }
            }
        }
    }

    /**
     * Marks into set everything reachable from id over non-soft references, with no filter and no
     * progress reporting. Bits already set are not revisited, so repeated calls with one BitSet
     * accumulate.
     */
    public void markFrom(final BitSet set, int id) throws IOException {

        try (final IntStack queue = new IntStack()) {
            set.set(id);
            queue.push(id);

            traverse(null, queue, set, null, 0, 0);
        }
    }

    /**
     * Marks everything reachable from the GC roots without entering any id in ignoredGroups, which
     * may be null to ignore nothing. It also reports progress from start to start + range.
     */
    public BitSet collectSet(final com.zendeno.core.util.intset.IntSet ignoredGroups, ProgressState progress, long start, long range) throws IOException {

        // Sized to the id map plus one so every id has a bit.
        final BitSet set = new BitSet(snapshot.getMapSize() + 1);

        try (final IntStack queue = new IntStack()) {
            snapshot.getGcRootsFile().forEach(gcRoot -> {
                int id = (int) gcRoot.getObjectId();
                // Roots listed in ignoredGroups are not seeded, so the walk never starts at a
                // selected object.
                if (id != -1 && (ignoredGroups == null || !ignoredGroups.contains(id)) && !set.get(id)) {
                    set.set(id);
                    queue.push(id);
                }
            });

            traverse(ignoredGroups, queue, set, progress, start, range);
        }

        return set;
    }
    
    /**
     * Drains the stack by scanning each id and marking and pushing its unmarked targets. Its
     * callers must seed the stack and set the same ids' bits first.
     */
    private void traverse(final com.zendeno.core.util.intset.IntSet ignoredGroups, final IntStack queue, final BitSet set, ProgressState progress,
        long start, long range) throws IOException {

        // Holds the record last passed to acceptRecord, so the loop can read its class after
        // scanRecord returns.
        final HeapEntry[] lastRecord = new HeapEntry[1];
        RecordVisitor visitor = new RecordVisitor() {
            @Override
            public boolean acceptRecord(HeapRecord record) throws IOException {
                lastRecord[0] = record;
                return true;
            }

            @Override
            public boolean visitReference(int targetId, int fieldIndex, boolean soft) throws IOException {
                // Targets in ignoredGroups are never marked, which keeps the walk from passing
                // through them.
                if (targetId != -1 && !soft && (ignoredGroups == null || !ignoredGroups.contains(targetId))) {
                    if (!set.get(targetId)) {
                        set.set(targetId);
                        queue.push(targetId);
                    }
                }
                return true;
            }
        };

        java.util.Set<ClassRecord> classDescSet = new HashSet<>();
        int total = snapshot.getHeapItemCount();
        long count = 0;
        while (!queue.isEmpty()) {
            int id = queue.pop();
            snapshot.scanRecord(id, visitor);

            // For an instance whose class has not been met before, the class dump's index goes
            // through the same visitReference, so the class object is marked and later scanned.
            // CLASS records themselves are skipped here.
            if (lastRecord[0] != null && lastRecord[0].getType() != HeapItemType.CLASS && lastRecord[0].getClassDesc() != null) {
                if (classDescSet.add(lastRecord[0].getClassDesc())) {
                    ClassDump clsDump = (ClassDump) snapshot.getClassDumpMap().get(lastRecord[0].getClassDesc());
                    if (clsDump != null) {
                        visitor.visitReference((int) clsDump.getIndex(), -1, false);
                    }
                }
            }
                        
            if (progress != null) {
                // Example: with start 20, range 80 and 1000 items, the 500th record reports 20 +
                // 500 * 80 / 1000 = 60.
                snapshot.updateProgress(progress, start + (++count) * range / total);
            }
        }        
    }

    /**
     * True when the class is named className, or when any superclass matches. It also returns true
     * when a class dump reached through the method refs matches, checked recursively; a null
     * record gives false.
     */
    private boolean matchesClassName(ClassRecord clsRecord, String className) {
        if (clsRecord == null) {
            return false;
        } else {
            if (className.equals(clsRecord.getClassName())) {
                return true;
            } else if (matchesClassName(clsRecord.getSuperClass(), className)) {
                return true;
            } else {
                ClassDump clsDump = (ClassDump) snapshot.getClassDumpMap().get(clsRecord);
                if (clsDump != null) {
                    for (MethodDump methodDump : clsDump.getMethodRefs()) {
                        // Method refs pointing back at this class's own dump are skipped, and
                        // every other target found as a class dump is matched recursively.
                        if (methodDump.getObjectId() != clsDump.getIndex()) {
                            ClassDump implementedClsDump = (ClassDump) snapshot.getInstanceById().get((int) methodDump.getObjectId());
                            if (implementedClsDump != null && matchesClassName(implementedClsDump.getClassDesc(), className)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        }
    }
    
    /**
     * Adds to result the classes matching name, where array names start with '['. With
     * inheritance, subclasses of the named class match, and so do arrays whose element class
     * matches. The same set is returned.
     */
    public java.util.Set<ClassRecord> findClassesByName(java.util.Set<ClassRecord> result, String name, boolean inheritance) {
        if (!name.startsWith("[")) {
            addClassesByName(result, name, inheritance);
        } else if (name.length() == 2) {
            // Handle [B, [C, ...
            ClassRecord clsRecord = snapshot.getClassDescFor(HeapItemType.fromSignature(name.charAt(1)));
            // When no class exists for the one-character signature, a plain name match is used
            // instead.
            if (clsRecord != null) {
                result.add(clsRecord);
            } else {
                addClassesByName(result, name, inheritance);
            }
        } else if (!inheritance) {
            // Without inheritance an array name must equal a class name exactly.
            addClassesByName(result, name, false);
        } else {
            // With inheritance every class whose instance type is OBJECT_ARRAY is added, whatever
            // its element type or dimensions.
            if (name.equals("[Ljava.lang.Object")) {
                Iterator iterator = snapshot.getClassDescs().values().iterator();
                while (iterator.hasNext()) {
                    ClassRecord clsRecord = (ClassRecord) iterator.next();
                    if (clsRecord.getInstanceType() == HeapItemType.OBJECT_ARRAY) {
                        result.add(clsRecord);
                    }
                }
            } else {
                // Example: for "[[Ljava.util.List" dims is 2, and skipping the brackets and the
                // next character leaves "java.util.List" as the element name.
                int dims = countArrayDims(name);
                if (name.length() > dims + 1) {
                    java.util.Set<String> names = new HashSet<>();
                    // Collects the names of the element class and of every class matching it by
                    // inheritance.
                    for (ClassRecord clsRecord : addMatchingClasses(new HashSet<ClassRecord>(), name.substring(dims + 1))) {
                        names.add(clsRecord.getClassName());
                    }
                    
                    Iterator iterator = snapshot.getClassDescs().values().iterator();
                    while (iterator.hasNext()) {
                        ClassRecord clsRecord = (ClassRecord) iterator.next();
                        if (clsRecord.getInstanceType() != HeapItemType.OBJECT_ARRAY) {
                            continue;
                        }
                        
                        // Only object arrays with the same number of dimensions qualify.
                        if (dims != countArrayDims(clsRecord.getClassName())) {
                            continue;
                        }
                        
                        if (clsRecord.getClassName().length() > dims + 1 && names.contains(clsRecord.getClassName().substring(dims + 1))) {
                            result.add(clsRecord);
                        }
                    }
                } else {
                    // A name of brackets plus at most one character has no element name, so the
                    // whole name is matched with inheritance.
                    addClassesByName(result, name, true);
                }
            }
        }
        return result;
    }
    
    /**
     * With inheritance this delegates to addMatchingClasses; otherwise it adds every class whose
     * name equals name exactly.
     */
    private void addClassesByName(java.util.Set<ClassRecord> result, String name, boolean inheritance) {
        if (inheritance) {
            addMatchingClasses(result, name);
        } else {
            Iterator iterator = snapshot.getClassDescs().values().iterator();
            while (iterator.hasNext()) {
                ClassRecord clsRecord = (ClassRecord) iterator.next();
                if (name.equals(clsRecord.getClassName())) {
                    result.add(clsRecord);
                }
            }
        }
    }

    /**
     * Counts leading '[' characters: "[[I" gives 2 and a name without any gives 0. The length
     * check stops at the end of a name made only of brackets.
     */
    private static int countArrayDims(String name) {
        int dims = 0;
        while (name.length() > dims && name.charAt(dims) == '[') {
            dims++;
        }
        return dims;
    }

    /**
     * Tests every class in the snapshot with matchesClassName and returns the same set, so callers
     * can chain on it.
     */
    private java.util.Set<ClassRecord> addMatchingClasses(java.util.Set<ClassRecord> result, String name) {
        Iterator iterator = snapshot.getClassDescs().values().iterator();
        while (iterator.hasNext()) {
            ClassRecord clsRecord = (ClassRecord) iterator.next();
            if (matchesClassName(clsRecord, name)) {
                result.add(clsRecord);
            }
        }
        return result;
    }

    /**
     * Does nothing when the class has no dump in the snapshot.
     */
    public void visitObject(ClassRecord clsRecord, RecordVisitor objectVisitor) throws IOException {
        ClassDump clsDump = (ClassDump) snapshot.getClassDumpMap().get(clsRecord);
        if (clsDump != null) {
            visitReferences(clsDump, objectVisitor);
        }
    }
    
    /**
     * Reports each reference a class object holds to the visitor, passing every one as non-soft.
     * These come from static values, field refs, method refs, the class loader and the
     * superclass's dump; a false return from the visitor stops the rest.
     */
    public void visitReferences(ClassDump clsDump, RecordVisitor visitor) throws IOException {

        ClassRecord cls = clsDump.getClassDesc();

        ArrayList<FieldInfo> fields = cls.getStaticFields();
        // Static values as read through the heap reader; when field descriptors exist, value i
        // belongs to static field i.
        ArrayList<Long> refs = (ArrayList) clsDump.getValues(snapshot.getHeapReader());

        // Without field descriptors every non-null value is reported as a reference with field
        // index -1.
        if (fields == null) {
            for (int i = 0; i < refs.size(); i++) {
                Long id = refs.get(i);
                if (id != null) {
                    if (!visitor.visitReference(id.intValue(), -1, false)) {
                        return;
                    }
                }
            }
        } else {
            for (int i = 0; i < fields.size(); i++) {
                if (fields.get(i).isObjectType()) {
                    Long id = refs.get(i);
                    if (id != null) {
                        // Object-typed statics carry their field position as the field index;
                        // non-object fields are skipped.
                        if (!visitor.visitReference(id.intValue(), i, false)) {
                            return;
                        }
                    }
                }
            }

            for (IndexedRef ref : clsDump.getFieldRefs()) {
                if (!visitor.visitReference((int) ref.getObjectId(), -1, false)) {
                    return;
                }
            }

            for (MethodDump ref : clsDump.getMethodRefs()) {
                if (!visitor.visitReference((int) ref.getObjectId(), -1, false)) {
                    return;
                }
            }
            
            // The superclass is reported only when the visitor accepts the class loader reference.
            if (visitor.visitReference((int) clsDump.getClassLoaderRef().getObjectId(), -1, false)) {
                if (cls.getSuperClass() != null) {
                    ClassDump superDump = (ClassDump) snapshot.getClassDumpMap().get(cls.getSuperClass());
                    if (superDump != null) {
                        visitor.visitReference((int) superDump.getIndex(), -1, false);
                    }
                }
            }
        }
    }
}
