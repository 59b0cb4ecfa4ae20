/*
 * Selects the objects tied to the referent fields of reference objects whose class is, or descends
 * from, one of the requested ReferenceType2 classes. collectSeeds finds every such class that has
 * instances and a referent field, and records where that field sits. buildIndexMap then walks the
 * heap without following those referent slots, while collectObjects reads each instance's referent
 * directly and adds it either alone or through markTransitively. queryRetained chooses among these
 * by scope, and queryMatching always uses the walk. Both return an ErrorResult before any scanning
 * when getRemovedWarning reports that the dump lacks the needed references.
 */
package com.zendeno.core.duplicate;

import com.welneria.framework.localization.ListFormatter.ListConjunction;
import com.welneria.framework.util.TextUtil;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.heapdump.writer.RecordVisitor;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.FieldInfo;
import com.zendeno.core.heap2.ReferenceStrength;
import com.zendeno.core.heap2.ReferenceType2;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.b.f.messages.inspection.WeakRefHeapInspection;
import com.zendeno.core.b.f.messages.inspection.WeakRefRemovalInspection;
import com.zendeno.core.util.intsets.AllIntSet;
import com.zendeno.core.util.intsets.IntMatcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class RetainedObjectsQuery extends BaseInspection {
    public RetainedObjectsQuery(AbstractHeapAnalysis heap) {
        super(heap);
    }

    /**
     * The boolean passed to the four-argument collectObjects is false only for
     * TRANSITIVE_RETAINED. DIRECT_RETAINED builds both the walk result and the direct-referent
     * set, then combines them through BaseInspection.DifferenceSet.
     */
    public ProfilingData queryRetained(DataPool objectGroup, WeakRefHeapInspection weakRefHeapInspection) throws IOException {
        EnumSet<ReferenceType2> enumSet = weakRefHeapInspection.getWeakTypes();

        // The check runs first, so no class scan or heap walk happens when it produces a warning.
        String warning = getRemovedWarning(weakRefHeapInspection.getScope().isRetained(), enumSet);

        if (warning != null) {
            return new ErrorResult(warning);
        }

        SeedSet seedSet = collectSeeds(enumSet);
        String removedWarning = emptyMessageForReferences(weakRefHeapInspection.getScope(),
                ReferenceType2.describe(enumSet, ListConjunction.OR, true));

        // Each case needs seedSet. Its map feeds the walk, and its entries and total feed the
        // direct referent scan.
        switch (weakRefHeapInspection.getScope()) {
            case TRANSITIVE_RETAINED:
                return collectObjects(objectGroup, buildIndexMap(seedSet.getMap()), false, removedWarning);
            case DIRECT_ALL:
                return collectObjects(objectGroup, collectObjects(true,
                        seedSet.getEntries(), seedSet.getTotal()), true, removedWarning);
            case DIRECT_RETAINED:
                IntMatcher retained = buildIndexMap(seedSet.getMap());
                return collectObjects(objectGroup,
                        new BaseInspection.DifferenceSet(retained, collectObjects(true,
                            seedSet.getEntries(), seedSet.getTotal())), true, removedWarning);
            default:
                // Reached only for a scope value that none of the three cases above covers.
                throw new MatchException(null, null);
        }
    }

    public ProfilingData queryMatching(DataPool objectGroup, WeakRefRemovalInspection weakRefRemovalInspection) throws IOException {
        EnumSet<ReferenceType2> enumSet = weakRefRemovalInspection.getWeakTypes();

        // Passing true means the partial-dump exclusion check below always applies here, whatever
        // the scope.
        String emptyMessageForUnreferenced = getRemovedWarning(true, enumSet);

        if (emptyMessageForUnreferenced != null) {
            return new ErrorResult(emptyMessageForUnreferenced);
        }

        SeedSet seedSet = collectSeeds(enumSet);
        String emptyMessage = emptyMessageForAllRetained(ReferenceType2.describe(enumSet, ListConjunction.OR, true));

        return collectObjects(objectGroup, buildIndexMap(seedSet.getMap()), true, emptyMessage);
    }

    /**
     * Returns the base class's unreferenced message if there is one. Otherwise, for an
     * unreferenced query on a partial dump, it returns a message only when every requested
     * reference strength was excluded from the analysis. Returns null when the query can proceed.
     */
    protected String getRemovedWarning(boolean unreferenced, Collection<ReferenceType2> collection) {
        String warning = emptyMessageForUnreferenced(heap, unreferenced);

        if (warning != null) {
            return warning;
        } else if (unreferenced && heap.isPartialDump()) {
            // b becomes true as soon as one requested strength is still kept. For example, asking
            // for weak or soft references when only soft ones were excluded returns no warning.
            boolean b = false;

            for (ReferenceType2 rt2 : collection) {
                if (!heap.isExcluded(ReferenceStrength.fromJavaRef(rt2))) {
                    b = true;
                    break;
                }
            }

            // An empty collection never sets b, so it also yields the warning.
            if (!b) {
                String joined = TextUtil.capitalize(ReferenceType2.describe(collection, ListConjunction.AND, true));
                String diff = CoreMessages.getString("0.were.removed.during.heap.analysis", joined);
                String options;
                // The advice depends on the dump: compressed dumps point to the heap dump setting,
                // and the others point to the analysis customization.
                if (heap.isCompressed()) {
                    options = CoreMessages.getString("enable.retain.references.in.heap.dump");
                } else {
                    options = CoreMessages.getString("enable.retain.references.in.customize.analysis");
                }

                diff = diff + " " + options;

                return diff;
            }
        }

        return null;
    }

    /**
     * Marks everything reachable while the listener refuses, for each object, the slot that holds
     * its class's referent. What stays is reachable without passing through a referent of a seeded
     * class. The int set is wrapped by matcherOf.
     */
    private IntMatcher buildIndexMap(Long2ObjectMap<Integer> indexMap) throws IOException {
        return matcherOf(this.walker.markReachable(new IntOpenHashSet(), ProgressState.CREATING_DATA_SET, new HeapWalker.WalkListener() {
                // -5 matches no index, so nothing is excluded for classes without a referent field
                int matchIndex = -5;

            @Override
            public void onObject(HeapEntry heapEntry) throws IOException {
                // Reset for every object, so an unseeded class visited after a seeded one does not
                // inherit the previous class's referent index.
                matchIndex = -5;
                ClassRecord record = heapEntry.getClassDesc();

                if (record != null) {
                    Integer integer = indexMap.get(record.getClassId());

                    if (integer != null) {
                        matchIndex = integer.intValue();
                    }
                }
            }

            @Override
            public boolean acceptId(int i) {
                return i != matchIndex;
            }
        }));
    }

    /**
     * Reads the referent of every instance in list. When bool is true, each referent is added
     * alone; otherwise markTransitively adds it with what it reaches. The parameter i must be the
     * total instance count from SeedSet, because it drives the progress percentage.
     */
    protected IntMatcher collectObjects(boolean bool, List<ObjectRef> list, int i) throws IOException {
        IntMatcher result = new AllIntSet();
        long j = 0;

        for (ObjectRef ref : list) {
            IntCollection intSet = ref.objects;
            IntIterator intIter = intSet.iterator();
            while (intIter.hasNext()) {
                j++;

                // The count j is a long, so 100 * j cannot overflow. With 200 seeds, the 50th one
                // reports 25. The loop body runs only when some entry is non-empty, so i is then
                // at least 1.
                heap.updateProgress(ProgressState.CREATING_DATA_SET, (100 * j) / i);

                int nextInt = intIter.nextInt();

                // An entry of -1 in the instance collection stands for no object and is skipped.
                if (nextInt != -1) {
                    int ref_index = ref.index;
                    int fieldIndex = findFieldIndex(nextInt, ref_index);

                    // A result of -1 means the referent slot held no reference, so nothing is
                    // added.
                    if (fieldIndex != -1) {
                        if (bool) {
                            result.add(fieldIndex);
                        } else {
                            markTransitively(result, fieldIndex);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Searches from the last field backwards, so when several fields are named referent, the
     * highest position wins. Returns -1 when there are no fields or no such name.
     */
    private int findReferentIndex(ClassRecord classRecord) {
        ArrayList<FieldInfo> allFields = classRecord.getAllFields();

        if (allFields != null) {
            for (int i = allFields.size() - 1; i >= 0; i--) {
                FieldInfo fieldInfo = allFields.get(i);

                if ("referent".equals(fieldInfo.getName())) {
                    return i;
                }
            }
        }

        return -1;
    }

    private int findFieldIndex(int objectIndex, int findIndex) throws IOException {
        // A one-element array lets the anonymous visitor write the result. If no reference is
        // reported at findIndex, the result stays -1.
        int[] foundIndex = new int[1];
        foundIndex[0] = -1;

        heap.scanRecord(objectIndex, new RecordVisitor() {
            @Override
            public boolean visitReference(int index, int i, boolean isPrimitiveArray) throws IOException {
                if (i == findIndex) {
                    foundIndex[0] = index;
                }
                // Returning true keeps the scan going over all references. If two were reported at
                // the same slot, the later one would win.
                return true;
            }
        });

        return foundIndex[0];
    }

    /**
     * Holds the collectSeeds results: class id to referent field position for the walk, one
     * ObjectRef per class for direct reads, and the summed instance count used for progress.
     */
    private static class SeedSet {
        private Long2ObjectOpenHashMap<Integer> map;
        private List<ObjectRef> entries;
        private int total;

        private SeedSet() {
            map = new Long2ObjectOpenHashMap();
            entries = new ArrayList();
            total = 0;
        }

        public Long2ObjectOpenHashMap<Integer> getMap() {
            return map;
        }

        public List<ObjectRef> getEntries() {
            return entries;
        }

        public int getTotal() {
            return total;
        }
    }

    private SeedSet collectSeeds(EnumSet<ReferenceType2> soughtTypes) {
        SeedSet seedSet = new SeedSet();

        Iterator iterator = heap.getClassDescs().values().iterator();

        while (iterator.hasNext()) {
            ClassRecord classRecord = (ClassRecord) iterator.next();
            if (referencesAny(classRecord, soughtTypes)) {
                IntCollection intSet = classRecord.getCollectionInfo();
                int referentIndex = findReferentIndex(classRecord);

                // Classes without an instance collection or a referent field never enter the map.
                // The walk therefore follows every slot of their instances.
                if (intSet != null && referentIndex > -1) {
                    seedSet.map.put(classRecord.getClassId(), Integer.valueOf(referentIndex));
                    seedSet.total += intSet.size();
                    seedSet.entries.add(new ObjectRef(intSet, referentIndex));
                }
            }
        }

        return seedSet;
    }

    /**
     * Walks up the superclass chain for each requested type, so a subclass of a reference class
     * matches by its ancestor's name.
     */
    private static boolean referencesAny(ClassRecord classRecord, Collection<ReferenceType2> types) {
        for (ReferenceType2 type : types) {
            ClassRecord walkDown = classRecord;

            while (walkDown != null) {
                if (walkDown.getClassName().equals(type.getReferenceClassName())) {
                    return true;
                }
                walkDown = walkDown.getSuperClass();
            }
        }

        return false;
    }

    /**
     * Pairs a class's instance indices with the field position of its referent.
     */
    protected static class ObjectRef {
        private final IntCollection objects;
        private final int index;

        public ObjectRef(IntCollection objects, int index) {
            this.objects = objects;
            this.index = index;
        }
    }
}
