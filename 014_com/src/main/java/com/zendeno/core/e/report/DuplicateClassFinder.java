/*
 * Builds class-level heap reports: groups class records that share a name into duplicate-class
 * groups, selects objects by the id of their class's loader, splits a set into one subset per
 * loader, and picks out objects whose class is in a set collected by name. Every method reads the
 * shared snapshot's class map and entry table. The three object-scanning methods walk their object
 * set once, reporting progress as a percentage of its count. The grouped reports are sorted so
 * larger groups come first.
 */
package com.zendeno.core.e.report;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.heap.collections.ObjectGraphWalker;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.comm.status.ProgressPhase;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.primitives.maps.ClassLookup;
import com.zendeno.core.util.primitives.maps.ClassMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DuplicateClassFinder
{
    /**
     * Shared analysis that supplies the class map, entries, new object sets and progress reporting
     * for every method.
     */
    private final HeapAnalysis snapshot;
    /**
     * Built once from the same snapshot; only findDerivedInstances uses it.
     */
    private final ObjectGraphWalker reader;

    public DuplicateClassFinder(HeapAnalysis snapshot)
    {
        this.snapshot = snapshot;
        this.reader = new ObjectGraphWalker(snapshot);
    }

    /**
     * Returns one group per class name that has more than one class record, or a collection that
     * carries the no-duplicates message when none qualify.
     */
    public ProfilingData findDuplicateClasses(HeapObjectSet set)
    {
        Map<String,List<ClassRecord>> classes = new HashMap<String,List<ClassRecord>>();

        // With mode 0 every class in the snapshot's class map is considered; any other mode limits
        // the search to the set's classes plus its capped classes.
        if (set.getMode() == 0) {
            for (Map.Entry<ClassData,ClassRecord> entry : snapshot.getClassMap().entrySet())
            {
                addToClassMap(classes, entry.getKey(), entry.getValue(), false);
            }
        } else {
            for (ClassData factualClass : set.getClasses()) {
                addToClassMap(classes, factualClass,
                    snapshot.getClassMap().get(factualClass), false);
            }

            // Capped classes are added with the loader check on, so a record already listed under
            // its name is not added a second time.
            for (ClassData capped : set.getCappedClasses()) {
                addToClassMap(classes, capped,
                    snapshot.getClassMap().get(capped), true);
            }
        }

        HeapDumpSetCollection results = new HeapDumpSetCollection(
            "There are no duplicate classes in this set.");
        // Only names holding two or more records become groups; a name with a single record is
        // dropped here.
        for (Map.Entry<String,List<ClassRecord>> entry : classes.entrySet()) {
            if (entry.getValue().size() > 1) {
                HeapObjectSet group = snapshot.newObjectSet(false);
                for (ClassRecord cr : entry.getValue()) {
                    // The class id is narrowed to int for addClass.
                    group.addClass(cr, (int) cr.getClassId());
                }
                results.addEntry(entry.getKey(), group);
            }
        }

        // Larger groups first; equal sizes fall back to ascending label order, so two groups of
        // size 3 appear alphabetically.
        results.getEntries().sort((o1, o2) -> {
            int result = Integer.compare(o2.getSet().getSize(), o1.getSet().getSize());
            if (result == 0) {
                result = o1.getLabel().compareTo(o2.getLabel());
            }
            return result;
        });

        return results.setGroupsLabel("Class Name");
    }

    /**
     * Appends record to the list kept for the class's name; a null class or null record is
     * ignored, so a class missing from the class map adds nothing.
     */
    private void addToClassMap(Map<String, List<ClassRecord>> classes, ClassData factualclass,
            ClassRecord record, boolean loaderCheck)
    {
        if (factualclass == null || record == null) return;

        List<ClassRecord> list = classes.get(factualclass.getTypeName());
        if (list == null) {
            list = new ArrayList<ClassRecord>(1);
            classes.put(factualclass.getClassName(), list);
        }

        // The duplicate check is a linear scan of the list and runs only when loaderCheck is true.
        if (loaderCheck && list.contains(record)) return;

        list.add(record);
    }

    /**
     * Scans every object in object set 0 and keeps those whose class record's loader id equals
     * loader; objects with no class or no loader get id -1, so passing -1 selects exactly those.
     */
    public HeapObjectSet findInstancesByLoader(long loader) throws IOException
    {
        HeapObjectSet result = snapshot.newObjectSet(false);

        int max = snapshot.getObjectSet(0).getCount();
        long count = 0;
        for (IntIterator i = snapshot.getObjectSet(0)
            .iterateObjects(); i.hasNext();)
        {
            // Progress is computed in long arithmetic as count times 100 over the total, e.g. the
            // 50th of 200 objects reports 25.
            snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ((++count) * 100) / max);
            int objectid = i.next();
            RecordEntry entry = snapshot.getEntryAt(objectid);
            // -1 stands for "no loader" whenever the entry has no class, no class record or a null
            // loader.
            long entryloader = -1;
            if (entry.getObject() != null) {
                ClassRecord clsrec = snapshot.getClassMap().get(entry.getObject());
                if (clsrec != null && clsrec.getLoader() != null)
                    entryloader = clsrec.getLoader().getId();
            }

            if (entryloader == loader) result.addEntry(entry, objectid);
        }
        return result;
    }

    /**
     * Splits the set into one subset per loader id, using -1 for objects without a resolvable
     * loader, and labels each subset.
     */
    public ProfilingData groupByClassLoader(HeapObjectSet set) throws IOException
    {
        HeapDumpSetCollection results = new HeapDumpSetCollection();
        ClassLookup<HeapObjectSet> sets = new ClassMap<HeapObjectSet>();
        int max = set.getCount();
        long count = 0;
        for (IntIterator i = set.iterateObjects(); i.hasNext();)
        {
            snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ((++count) * 100) / max);
            int objectid = i.next();
            RecordEntry entry = snapshot.getEntryAt(objectid);
            long entryloader = -1;
            if (entry.getObject() != null) {
                ClassRecord clsrec = snapshot.getClassMap().get(entry.getObject());
                if (clsrec != null && clsrec.getLoader() != null)
                    entryloader = clsrec.getLoader().getId();
            }

            // Subsets are created lazily the first time a loader id is seen.
            HeapObjectSet entries = sets.get(entryloader);
            if (entries == null) {
                entries = snapshot.newObjectSet(false);
                sets.put(entryloader, entries);
            }

            entries.addEntry(entry, objectid);
        }

        // Loader id -1 is labeled "Default class loader"; any other id is looked up as an entry
        // and labeled with that object's class name and its hex id, e.g. id 255 ends in "(0xff)".
        sets.forEach((ClassLookup.EntryVisitor<HeapObjectSet, Exception>) (loaderid, entries) -> {
            String name = "Default class loader";
            if (loaderid != -1) {
                // The loader id is used directly as an entry index, narrowed to int.
                RecordEntry loader = snapshot.getEntryAt((int) loaderid);
                if (loader.getObject() != null) name = loader.getObject().getClassName() + " ";
                name += "(0x" + Integer.toHexString((int) loaderid) + ")";
            }
            results.addEntry(name, entries, loaderid);
        });

        // Orders groups by descending set size, with no tie-break.
        results.getEntries().sort((el1, el2) -> Integer.compare(el2.getSet().getSize(), el1.getSet().getSize()));

        results.setErrorMessage("Class Loader");
        return results.setGroupsLabel("Class Loader");
    }

    /**
     * Keeps the set's objects whose class is among the classes the walker collects for klassName;
     * returns a message collection when nothing matches, otherwise the matching objects as a
     * single set.
     */
    public ProfilingData findDerivedInstances(HeapObjectSet set, String klassName)
        throws IOException
    {
        // The collected set compares ClassData by reference, not by equals.
        Set<ClassData> classes = reader.collectByName(Collections.newSetFromMap(
            new IdentityHashMap<ClassData,Boolean>()), klassName, true);
        HeapObjectSet result = snapshot.newObjectSet(false);
        int max = set.getCount();
        long count = 0;
        for (IntIterator i = set.iterateObjects(); i.hasNext();)
        {
            snapshot.reportProgress(ProgressPhase.CREATING_DATA_SET, ((++count) * 100) / max);

            int objectId = i.next();
            RecordEntry entry = snapshot.getEntryAt(objectId);
            ClassData objectClass = entry.getObject();
            // Objects of kind CLASS are tested by the snapshot's root item instead of their own
            // class, so they match only when the root item was collected.
            if (entry.getKind() == HeapObjectType.CLASS) objectClass = snapshot.getRootItem();

            if (classes.contains(objectClass)) result.addEntry(entry, objectId);
        }

        if (result.isEmpty()) {
            return new HeapDumpSetCollection("No instances derived from " + klassName + " in this set.");
        }

        return new HeapDumpSetData(result);
    }

}
