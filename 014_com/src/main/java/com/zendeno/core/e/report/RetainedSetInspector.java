/*
 * Finds objects held through reference-typed fields. collectCandidates first scans every class
 * whose class or superclass name matches a requested FieldReference, recording its instance
 * tracker and the index of its last field named "referent". inspect and inspectByName then turn
 * that scan into an IntFilter, either by walking the object graph while rejecting that field index
 * or by visiting each tracked instance's references. The filter and a mode-specific message are
 * handed to collectMatching. emptyReason runs before any scan and can short-circuit with a
 * message.
 */
package com.zendeno.core.e.report;

import com.welneria.framework.util.StringUtils;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.analysis.records.ReferenceVisitor;
import com.zendeno.core.heap.collections.ObjectGraphWalker;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.FieldDescriptor;
import com.zendeno.core.calltree.FieldReference;
import com.zendeno.core.calltree.FilterKey;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.messages.parameters.HeapDumpRemoveWeakRefParameters;
import com.zendeno.core.messages.parameters.HeapDumpWeakRefParameters;
import com.zendeno.core.comm.status.ProgressPhase;
import com.zendeno.core.util.collections.IntBitSet;
import com.zendeno.core.util.collections.IntFilter;
import com.zendeno.core.util.collections.IntFilterSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSequence;
import com.zendeno.core.util.primitives.maps.ClassLookup;
import com.zendeno.core.util.primitives.maps.ClassMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

public class RetainedSetInspector extends ReportBase
{
    public RetainedSetInspector(HeapAnalysis snapshot)
    {
        super(snapshot);   
    }

    /**
     * The mode selects the filter: DIRECT_ALL uses only the per-instance scan, DIRECT_RETAINED
     * combines the graph walk and the per-instance scan in an ExcludingFilter, and
     * TRANSITIVE_RETAINED uses only the graph walk with the direct flag false.
     */
    public ProfilingData inspect(HeapObjectSet set, HeapDumpWeakRefParameters parameters) throws IOException
    {
        // The mode's retainsResults flag becomes the directOnly argument of emptyReason.
        boolean useStatic = parameters.getMode().retainsResults();

        EnumSet<FieldReference> what = parameters.getTypes();

        String message = emptyReason(useStatic, what);
        if (message != null) return new HeapDumpSetCollection(message);

        ScanResult scanResult = collectCandidates(what);
        IntFilter retained;
        // The message is built once before the switch from the requested type names joined with
        // "or", and is shared by every case.
        message = noReferenceMessage(parameters.getMode(), FieldReference.joinNames(what, "or"));

        switch (parameters.getMode()) {
            case DIRECT_ALL:
                retained = collectRetained(true, scanResult.getEntries(),
                    scanResult.getTotalSize());
                return collectMatching(set, retained, true, message);
            case DIRECT_RETAINED:
                IntFilter directStrong = collectByKey(scanResult.getMap());
                IntFilter directWeak = collectRetained(true, scanResult.getEntries(),
                    scanResult.getTotalSize());
                return collectMatching(set, new ExcludingFilter(directStrong, directWeak), true,
                    message);
            case TRANSITIVE_RETAINED:
                IntFilter transWeak = collectByKey(scanResult.getMap());
                return collectMatching(set, transWeak, false, message);
            // Any mode other than the three listed raises IllegalArgumentException.
            default:
                throw new IllegalArgumentException("unknown parameters " + parameters);
        }
    }

    /**
     * Always passes directOnly as true and always uses the graph-walk filter, paired with the
     * all-retained message.
     */
    public ProfilingData inspectByName(HeapObjectSet set, HeapDumpRemoveWeakRefParameters parameters)
        throws IOException
    {
        boolean directOnly = true;

        EnumSet<FieldReference> what = parameters.getTypes();

        String message = emptyReason(directOnly, what);
        if (message != null) return new HeapDumpSetCollection(message);

        ScanResult scanResult = collectCandidates(what);
        IntFilter selected = collectByKey(scanResult.getMap());
        message = allRetainedMessage(FieldReference.joinNames(what, "or"));
        return collectMatching(set, selected, true, message);

    }

    /**
     * Returns the first applicable message or null. ReportBase's unremovedWarning is checked
     * first. The removal message is only considered when directOnly is set and the snapshot
     * reports isUseStatic.
     */
    protected String emptyReason(boolean directOnly, Collection<FieldReference> what)
    {
        String message = unremovedWarning(snapshot, directOnly);
        if (message != null) return message;

        if (directOnly && snapshot.isUseStatic()) {
            boolean any = false;
            for (FieldReference fieldReference : what) {
                if (!snapshot.hasReference(FilterKey.forFilter(fieldReference))) {
                    any = true;
                    break;
                }
            }

            // The message is built only if every requested type passes hasReference; a single
            // failing type sets any and leads to null.
            if (!any) {
                StringBuilder resultBuilder = new StringBuilder(StringUtils
                    .quoteList(FieldReference.joinNames(what, "and")))
                    .append(
                        "s were removed during heap analysis. You have to select the retain option ");
                // The advice depends on isPending: take-time wording when it is true, otherwise
                // the "Customize analysis" wording.
                if (snapshot.isPending()) {
                    resultBuilder.append("when you take the heap dump");
                } else {
                    resultBuilder.append("in the \"Customize analysis\" dialog when you open"
                        + " the snapshot");
                }
                resultBuilder.append(" to use this inspection.");
                return resultBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Walks the object graph into a bit set sized by the snapshot's next id. For each visited
     * object, its class id is looked up in the scan's map to get a field index. acceptReference
     * then rejects the reference whose id equals that index.
     */
    private IntFilter collectByKey(ClassLookup<Integer> map) throws IOException
    {
        return objectWalker.collectByReference(
            new IntBitSet(snapshot.getNextId()),
            ProgressPhase.CREATING_DATA_SET,
            new ObjectGraphWalker.ReferenceFilter()
            {
                // -5 matches no field index, so every reference is accepted by default
                int found = -5;

                @Override
                public void visitObject(ObjectInfo info) throws IOException
                {
                    // Reset on every object so an index found for one object's class never applies
                    // to the next object.
                    found = -5;
                    ClassData cls = info.getObject();
                    if (cls == null) return;
                    Integer index = map.get(cls.getClassId());
                    // For example, if the object's class is mapped to 3, acceptReference(3)
                    // returns false and every other reference is accepted.
                    if (index != null) found = index;
                }

                @Override
                public boolean acceptReference(int refId)
                {
                    return refId != found;
                }
            }
        );
    }

    /**
     * Pairs one class's instance tracker with the field index found for that class.
     */
    private static class ClassIndexPair
    {
        private final IntSequence klass;
        private final int index;

        public ClassIndexPair(IntSequence klass, int index)
        {
            this.klass = klass;
            this.index = index;
        }

    }

    /**
     * Visits each tracked instance of every pair and adds the field index found by
     * findObjectIndex. With direct true the index is added to the set; otherwise it is passed to
     * markReachable. Ids of -1 and lookups returning -1 are skipped.
     */
    protected IntFilter collectRetained(boolean direct, List<ClassIndexPair> entries,
            int maxValue) throws IOException
    {
        IntFilter set = new IntFilterSet();
        long count = 0;
        for (ClassIndexPair entry : entries) {
            for (IntIterator i = entry.klass.iterator(); i.hasNext();) {
                // maxValue is the summed tracker size from collectCandidates, so progress reaches
                // 100 on the last instance.
                snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ((++count) * 100) / maxValue);
                int ref = i.next();
                if (ref == -1) continue;
                int referent = findObjectIndex(ref, entry.index);
                if (referent == -1) continue;
                if (direct) {
                    set.add(referent);
                } else {
                    markReachable(set, referent);
                }
            }
        }

        return set;
    }

    /**
     * Scans the full field list from the end, so the last field named "referent" wins; returns -1
     * when there is no such field or the list is null.
     */
    private int findReferentIndex(ClassData klass)
    {
        List<FieldDescriptor> fields = klass.getAllFields();
        if (fields != null) {
            for (int i = fields.size() - 1; i >= 0; i--) {
                if ("referent".equals(fields.get(i).getName())) return i;
            }
        }
        return -1;
    }


    /**
     * Visits every reference of the record and returns the field index of the last reference whose
     * object id equals target, or -1 if none does. The one-element array lets the anonymous
     * visitor write a result the enclosing method can read.
     */
    private int findObjectIndex(final int classRecordId, final int target) throws IOException
    {
        final int[] result = new int[] { -1 };
        snapshot.visitRecord(classRecordId, new ReferenceVisitor()
        {
            @Override
            public boolean visitRef(int fieldIndex, int objectId,
                boolean staticField) throws IOException
            {
                if (objectId == target) result[0] = fieldIndex;
                // Returns true for every reference, so matching never ends the visit early.
                return true;
            }
        });
        return result[0];
    }

    /**
     * True when the class or any superclass has a name equal to the name of one of the requested
     * references; the cost is the number of types times the hierarchy depth.
     */
    private static boolean hasAncestorOf(ClassData klass, Collection<FieldReference> ancestors)
    {
        for (FieldReference ancestor : ancestors) {
            for (ClassData cur = klass; cur != null; cur = cur.getSuperClass()) {
                if (cur.getClassName().equals(ancestor.getName())) return true;
            }
        }
        return false;
    }

    /**
     * Scan output: class id to field index, one pair per class, and the total instance count used
     * as the progress denominator.
     */
    private static class ScanResult
    {
        private ClassLookup<Integer> map = new ClassMap<Integer>();
        private List<ClassIndexPair> entries = new ArrayList<ClassIndexPair>();
        private int totalSize = 0;

        public ClassLookup<Integer> getMap()
        {
            return map;
        }

        public List<ClassIndexPair> getEntries()
        {
            return entries;
        }

        public int getTotalSize()
        {
            return totalSize;
        }
    }

    private ScanResult collectCandidates(EnumSet<FieldReference> what)
    {
        ScanResult scanResult = new ScanResult();
        for (ClassData cls : snapshot.getItems().getEntries()) {
            if (hasAncestorOf(cls, what)) {
                IntSequence instances = cls.getTracker();
                int referentIndex = findReferentIndex(cls);
                // Matching classes without a tracker or without a "referent" field are left out of
                // all three scan fields.
                if (instances == null || referentIndex <= -1) continue;

                scanResult.map.put(cls.getClassId(), referentIndex);
                scanResult.totalSize += instances.size();
                scanResult.entries.add(new ClassIndexPair(instances, referentIndex));
            }
        }
        return scanResult;
    }

}
