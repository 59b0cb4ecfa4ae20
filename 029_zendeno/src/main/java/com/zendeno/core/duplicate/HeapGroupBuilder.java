/*
 * Builds grouped results and filtered sets of heap objects and classes for one analysis session.
 * groupByClass finds class names that have more than one ClassDump. groupByReference and
 * groupByLoader sort classes or objects into buckets by the object id of their class loader, with
 * -1 when there is none, and buildLoaderResult turns the buckets into named, sorted rows.
 * filterByLoader and filterBySearch copy matching objects into a new temporary set. The object
 * scans report percent progress to the session as they go.
 */
package com.zendeno.core.duplicate;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.data.ErrorResult;
import com.zendeno.core.data.HeapDumpSetData;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.query.grouping.GroupClassesType;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.e.reachability.HeapWalker;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItemType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeapGroupBuilder {
    private final AbstractHeapAnalysis session;
    /**
     * Only filterBySearch uses this, to resolve a search string into class records.
     */
    private final HeapWalker referenceSets;

    public HeapGroupBuilder(AbstractHeapAnalysis session) {
        this.session = session;
        referenceSets = new HeapWalker(session);
    }

    public ProfilingData groupByClass(DataPool objectGroup) {
        Map<String, List<ClassDump>> groupMap = new HashMap<>();

        // Set number 0 stands for the whole heap, so every class in the dump is taken; for other
        // sets the included and excluded classes are used.
        if (objectGroup.getSetNumber() == 0) {
            for (Map.Entry<ClassRecord, ClassDump> entry : session.getClassDumpMap().entrySet()) {
                addToClassGroup(groupMap, entry.getKey(), entry.getValue(), false);
            }
        } else {
            for (ClassRecord key : objectGroup.getIncludedClasses()) {
                ClassDump classDump = session.getClassDumpMap().get(key);
                addToClassGroup(groupMap, key, classDump, false);
            }

            for (ClassRecord key : objectGroup.getExcludedClasses()) {
                ClassDump classDump = session.getClassDumpMap().get(key);
                addToClassGroup(groupMap, key, classDump, true);
            }
        }

        // The result starts with the empty-set message, and the rows are added below.
        ErrorResult errorResult = new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.duplicate.classes"));

        for (Map.Entry<String, List<ClassDump>> entry : groupMap.entrySet()) {
            List<ClassDump> dumps = entry.getValue();

            // A name with a single ClassDump is not a duplicate and gets no row.
            if (dumps.size() > 1) {
                DataPool group = session.createTempDataSet(false);

                for (ClassDump dump : dumps) {
                    group.addInfo(dump, (int) dump.getIndex());
                }
                
                errorResult.add(entry.getKey(), group);
            }
        }

        // Rows are sorted by object count, largest first, with ties ordered by name.
        errorResult.getRows().sort((fst, snd) -> {
            int i = Integer.compare(snd.getGroup().objectCount(), fst.getGroup().objectCount());
            if (i == 0) {
                i = fst.getName().compareTo(snd.getName());
            }
            return i;
        });

        return errorResult.withColumn(CoreMessages.getString("class.name.column"));
    }

    private void addToClassGroup(Map<String, List<ClassDump>> groupMap, ClassRecord key, ClassDump classDump, boolean excluded) {
        // Null keys and classes without a dump are ignored; an excluded dump is not added when the
        // list already contains it.
        if (key == null || classDump == null) {
            return;
        }

        List<ClassDump> list = groupMap.get(key.getJavaName());
        if (list == null) {
            list = new ArrayList<>(1);
            groupMap.put(key.getClassName(), list);
        }

        if (!excluded || !list.contains(classDump))
            list.add(classDump);
    }

    public DataPool filterByLoader(long loaderId) throws IOException {
        DataPool newGroup = session.createTempDataSet(false);

        // Scans every object of set 0; objects with no class descriptor, class dump or loader
        // reference get loader id -1, so passing -1 selects them.
        int progressCtr = 0;
        int size = session.getDataSetAtIndex(0).objectCount();

        IntIterator iterator = session.getDataSetAtIndex(0).objectIterator();
        while (iterator.hasNext()) {
            // Computed in long so the product cannot overflow int; the 50th of 200 objects reports
            // 25.
            session.updateProgress(ProgressState.CREATING_DATA_SET, (long) ++progressCtr * 100 / size);
            int idx = iterator.nextInt();
            HeapRecord heap = session.getRecord(idx);

            long ldrId = -1;
            if (heap.getClassDesc() != null) {
                ClassDump classDump = session.getClassDumpMap().get(heap.getClassDesc());

                if (classDump != null && classDump.getClassLoaderRef() != null) {
                    ldrId = classDump.getClassLoaderRef().getObjectId();
                }
            }

            if (ldrId == loaderId) {
                newGroup.addInfo(heap, idx);
            }
        }

        return newGroup;
    }

    public ProfilingData groupByReference(DataPool objectGroup, GroupClassesType mode) throws IOException {
        Long2ObjectOpenHashMap<DataPool> groupMap = new Long2ObjectOpenHashMap<>();

        // CONTAINED mode takes every class for set 0 and the excluded classes for other sets; any
        // other mode takes the included classes. Class dumps, not their instances, are added to
        // the groups.
        if (mode == GroupClassesType.CONTAINED) {
            if (objectGroup.getSetNumber() == 0) {
                for (Map.Entry<ClassRecord, ClassDump> entry : session.getClassDumpMap().entrySet()) {
                    ClassRecord key = entry.getKey();
                    addToLoaderGroup(groupMap, key, entry.getValue());
                }
            } else {
                for (ClassRecord classRecord : objectGroup.getExcludedClasses()) {
                    ClassDump dump = session.getClassDumpMap().get(classRecord);
                    addToLoaderGroup(groupMap, classRecord, dump);
                }
            }
        } else {
            for (ClassRecord classRecord : objectGroup.getIncludedClasses()) {
                ClassDump dump = session.getClassDumpMap().get(classRecord);
                addToLoaderGroup(groupMap, classRecord, dump);
            }
        }

        return buildLoaderResult(groupMap);
    }

    private void addToLoaderGroup(Long2ObjectMap<DataPool> groupMap, ClassRecord key, ClassDump classDump) {
        // Missing dumps are skipped, a class with no loader reference goes to id -1, and each
        // loader's group is created the first time it is needed.
        if (classDump == null) {
            return;
        }

        long ldrId = -1;
        if (classDump.getClassLoaderRef() != null) {
            ldrId = classDump.getClassLoaderRef().getObjectId();
        }

        DataPool group = groupMap.get(ldrId);
        if (group == null) {
            group = session.createTempDataSet(false);
            groupMap.put(ldrId, group);
        }

        group.addInfo(classDump, (int) classDump.getIndex());
    }

    /**
     * Each object goes into the group of its class's loader, or into group -1 when the loader is
     * unknown.
     */
    public ProfilingData groupByLoader(DataPool group) throws IOException {
        Long2ObjectOpenHashMap<DataPool> groupMap = new Long2ObjectOpenHashMap<>();

        int progressCtr = 0;
        int size = group.objectCount();

        IntIterator iterator = group.objectIterator();
        while (iterator.hasNext()) {
            session.updateProgress(ProgressState.CREATING_DATA_SET, (long) ++progressCtr * 100 / size);
            int idx = iterator.nextInt();
            HeapRecord heap = session.getRecord(idx);

            long ldrId = -1;
            if (heap.getClassDesc() != null) {
                ClassDump classDump = session.getClassDumpMap().get(heap.getClassDesc());

                if (classDump != null && classDump.getClassLoaderRef() != null) {
                    ldrId = classDump.getClassLoaderRef().getObjectId();
                }
            }

            DataPool ldrGroup = groupMap.get(ldrId);
            if (ldrGroup == null) {
                ldrGroup = session.createTempDataSet(false);
                groupMap.put(ldrId, ldrGroup);
            }

            ldrGroup.addInfo(heap, idx);
        }

        return buildLoaderResult(groupMap);
    }

    /**
     * Each row is named after the loader object's class and its id in hex, e.g. id 255 whose
     * record has class X gives "X (0xff)", while id -1 is named "Default class loader". The loader
     * id is cast to int and used as a record index. Rows are sorted by object count, largest
     * first.
     */
    private ErrorResult buildLoaderResult(Long2ObjectOpenHashMap<DataPool> groupMap) throws IOException {
        ErrorResult errorResult = new ErrorResult();

        for (ObjectIterator iterator = groupMap.entrySet().iterator(); iterator.hasNext();) {
            @SuppressWarnings("unchecked")
            Long2ObjectMap.Entry<DataPool> entry = (Long2ObjectMap.Entry<DataPool>) iterator.next();
            long ldrId = entry.getKey();

            String name = "Default class loader";

            if (ldrId != -1) {
                HeapRecord record = session.getRecord((int) ldrId);
                if (record.getClassDesc() != null) {
                    name = record.getClassDesc().getClassName() + " ";
                }
                name += "(0x" + Integer.toHexString((int) ldrId) + ")";
            }

            errorResult.add(name, entry.getValue(), ldrId);
        }

        errorResult.getRows().sort((fst, snd) -> Integer.compare(snd.getGroup().objectCount(), fst.getGroup().objectCount()));

        errorResult.setColumnName(CoreMessages.getString("class.loader.column"));
        return errorResult.withColumn(CoreMessages.getString("class.loader.column"));
    }

    public ProfilingData filterBySearch(DataPool group, String search) throws IOException {
        // An identity-based set, so class records match by reference and not by equals.
        Set<ClassRecord> refSet = referenceSets.findClassesByName(Collections.newSetFromMap(new IdentityHashMap<>()), search, true);
        
        DataPool newGroup = session.createTempDataSet(false);

        int progressCtr = 0;
        int size = group.objectCount();

        IntIterator iterator = group.objectIterator();
        while (iterator.hasNext()) {
            session.updateProgress(ProgressState.CREATING_DATA_SET, (long) ++progressCtr * 100 / size);
            int objectNo = iterator.nextInt();
            HeapRecord heap = session.getRecord(objectNo);
            ClassRecord classRecord = heap.getClassDesc();

            // Class objects are checked against the root class descriptor, so they are kept only
            // when the search matches that descriptor.
            if (heap.getType() == HeapItemType.CLASS) {
                classRecord = session.getRootClassDesc();
            }

            if (refSet.contains(classRecord)) {
                newGroup.addInfo(heap, objectNo);
            }
        }

        // No matching objects gives an error result that names the search.
        if (newGroup.objectCount() == 0) {
            return new ErrorResult(CoreMessages.getString("heap.dump.set.empty.no.instances.derived from.0", search));
        }

        return new HeapDumpSetData(newGroup);
    }
}
