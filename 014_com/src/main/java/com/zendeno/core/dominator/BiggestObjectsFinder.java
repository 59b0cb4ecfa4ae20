/*
 * Finds and groups the objects that retain the most heap memory, using the dominator tree built by
 * the heap analysis. Every query first waits for the dominator tree task. It then walks either the
 * root's direct dominated children or the members of an object set, skipping members already
 * dominated by an earlier accepted member. An ItemVisitor receives each accepted object with its
 * 1-based position and may stop the walk, and the results become per-class aggregates, per-object
 * aggregates or plain tree models. Follow-up calls (childrenOf, summarize, computeRetained) expand
 * a chosen node through the dominated children stored in the DominatorFile.
 */
package com.zendeno.core.dominator;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.HeapObjectSet;
import com.zendeno.core.analysis.HeapTask;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.dump.outgoing.RecordEntry;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassRecord;
import com.zendeno.core.calltree.SortOrder;
import com.zendeno.core.messages.FlagPairRequest;
import com.zendeno.core.messages.SwappedPairRequest;
import com.zendeno.core.protocol.snapshot.ListResponse;
import com.zendeno.core.snapshot.SampleResponse;
import com.zendeno.core.util.collections.SystemProperties;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSequence;
import com.zendeno.core.util.collections2.lists.ArrayIntSequence;
import com.zendeno.core.util.collections2.lists.NodeAnnotation;
import com.zendeno.core.util.collections2.maps.IntKeyArrayMap;
import com.zendeno.core.util.collections2.maps.IntKeyMap;
import com.zendeno.core.util.collections2.sets.IntSequenceSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiggestObjectsFinder
{
    private final HeapAnalysis heap;
    /**
     * Divisor that turns a parent's size into the threshold splitting its children: with the
     * default 200 and a parent of 1,000,000 bytes the threshold is 5,000. addOrCount makes models
     * of children at or above it, while addIfSmall keeps only those below it.
     */
    private static final int minSizeDivider = SystemProperties.getInt("biggestObjects.minSizeDivider", 200);
    /**
     * Number of leading results kept before the size cut-off in topObjects and collectBySize
     * applies; read from a system property with default 100.
     */
    private static final int minTopLevelItems = SystemProperties.getInt("biggestObjects.minTopLevelItems", 100);

    public BiggestObjectsFinder(HeapAnalysis heap) {
        this.heap = heap;
    }

    /**
     * Chooses the listing from the two request flags. Inclusive gives per-object aggregates, which
     * are instance-level when recursive. Non-inclusive recursive gives top-level objects grouped
     * by class. Otherwise the result is the plain list of dominator-tree items, cut by size
     * against the whole heap's total.
     */
    public ListResponse buildResult(FlagPairRequest request) throws IOException {
        HeapObjectSet set = heap.getObjectSet(request.getSetId());
        if (request.isInclusive())
        {
            return new ListResponse(collectTopLevel(set, request.isRecursive()));
        } else {
            if (request.isRecursive()) return new ListResponse(topObjects(set));
            else return new ListResponse(collectBySize(set, rootSize()));
        }
    }

    /**
     * Groups every top-level object of the set by class name, keeping class objects apart from
     * instances, so one name can yield two groups; the walk is unsorted, so trimming happens
     * afterwards.
     */
    public List<BaseTreeModel> topObjects(HeapObjectSet set) throws IOException {
        final Map<String, ObjectAggregate> objectGroups = new HashMap<>();
        final Map<String, ClassAggregate> classGroups  = new HashMap<>();

        walkDominatorTree(set, false, (entryId, pos) -> {
            groupByClass(objectGroups, classGroups, entryId);
            return true;
        });

        List<BaseTreeModel> models = mergeGroups(objectGroups, classGroups);
        // Only when there are more groups than minTopLevelItems are they sorted by size, largest
        // first, and cut at the first group at or past that index below 1/500 of the root size.
        // E.g. with a root of 1,000,000 bytes the limit is 2,000; if group 120 is the first such
        // group with 1,500 bytes, groups 0 to 119 are returned. A list that is not cut keeps
        // hash-map order.
        if (models.size() > minTopLevelItems)
        {
            long minSize = rootSize() / 500;
            models.sort(Comparator.comparingLong(BaseTreeModel::getSize).reversed());
            for (int i = minTopLevelItems; i < models.size(); i++) {
                BaseTreeModel model = models.get(i);
                if (model.getSize() < minSize) return new ArrayList<>(models.subList(0, i));
            }
        }
        return models;
    }

    /**
     * Adds one object to the aggregate for its class name, creating the aggregate on first sight
     * from the class's tree model in the heap's class map. Class objects go to classGroups as
     * ClassAggregate and all other entries to objectGroups as ObjectAggregate. Shallow size,
     * retained size from the dominator data and class data are accumulated into it.
     */
    private void groupByClass(Map<String, ObjectAggregate> objectGroups, Map<String, ClassAggregate> classGroups, int entryId) throws IOException {
        ObjectAggregate group;
        ObjectInfo entry = heap.getEntryAt(entryId);

        if (entry.getKind() == HeapObjectType.CLASS)
        {
            String name = entry.getObject().getClassName();
            group = classGroups.get(name);
            if (group == null)
            {
                ClassAggregate classGroup = new ClassAggregate(heap, (BaseTreeModel) heap.getClassMap().get(entry.getObject()));
                classGroups.put(name, classGroup);
                group = classGroup;
            }
        }
        else
        {
            String name = entry.getObject().getClassName();
            group = objectGroups.get(name);
            if (group == null)
            {
                group = new ObjectAggregate(heap, (BaseTreeModel) heap.getClassMap().get(entry.getObject()));
                objectGroups.put(name, group);
            }
        }

        group.accumulate((int) entry.getId(), entry.getShallowSize(), heap.getRetainedSize(entryId), entry.getObject());
    }

    /**
     * Concatenates instance groups followed by class groups into one new unsorted list.
     */
    private static ArrayList<BaseTreeModel> mergeGroups(Map<String, ObjectAggregate> objectGroups, Map<String, ClassAggregate> classGroups)
    {
        ArrayList<BaseTreeModel> models = new ArrayList<>(objectGroups.values());
        models.addAll(classGroups.values());
        return models;
    }

    /**
     * Builds one SingleObjectAggregate per key and feeds every walked object into it, returning
     * the aggregates in the map's order. The walk is sorted by retained size only when recursive
     * is false.
     */
    private List<BaseTreeModel> collectTopLevel(HeapObjectSet set, final boolean recursive) throws IOException {
        final IntKeyMap<SingleObjectAggregate> aggregates = new IntKeyArrayMap<>();

        walkDominatorTree(set, !recursive, new ItemVisitor()
        {
            @Override
            public boolean addItem(int entryId, int pos) throws IOException
            {
                final RecordEntry info = heap.getEntryAt(entryId);

                SingleObjectAggregate aggregate = null;

                ClassData data = info.getObject();
                long shallowSize = info.getShallowSize();
                if (data != null)
                {
                    // A class object, or an instance whose class is not grouped by instance, is
                    // keyed by the first object id in its class record. An instance grouped by
                    // instance is keyed by its own id.
                    if (info.getKind() == HeapObjectType.CLASS || !data.isGroupedByInstance())
                    {
                        ClassRecord record = (ClassRecord) heap.getClassMap().get(data);
                        if (record != null)
                        {
                            int instanceEntryId = (int) record.getObjectIds().getFirst();
                            if (instanceEntryId != -1)
                            {
                                aggregate = singleAggregate(instanceEntryId, null, recursive);
                            }
                        }
                    }
                    else
                    {
                        aggregate = singleAggregate((int) info.getId(), info, recursive);
                    }
                }

                // Objects with no class data, no class record or a first id of -1 all share key
                // -1, whose aggregate has a null model.
                if (aggregate == null) aggregate = singleAggregate(-1, null, recursive);
                aggregate.accumulate(entryId, shallowSize, heap.getRetainedSize(entryId), data);

                return true;
            }

            // Returns the cached aggregate for the key or creates it. The model is built from the
            // given entry, or from the entry read at that id, and stays null for key -1.
            private SingleObjectAggregate singleAggregate(int entryId, RecordEntry preCreatedInfo, boolean instanceLevel) throws IOException {

                final SingleObjectAggregate aggregate;
                aggregate = aggregates.get(entryId);
                if (aggregate == null)
                {
                    RecordEntry info = preCreatedInfo;
                    if (info == null && entryId != -1) info = heap.getEntryAt(entryId);
                    BaseTreeModel model = null;
                    if (info != null) model = heap.createModel(info, true);

                    SingleObjectAggregate newAggregate = new SingleObjectAggregate(heap, model, instanceLevel);
                    aggregates.put(entryId, newAggregate);
                    return newAggregate;
                }

                return aggregate;
            }
        });

        return new ArrayList<>(aggregates.values());
    }

    /**
     * Lists each walked item as its own tree model, walking the set sorted by retained size. The
     * walk stops at the first item past position minTopLevelItems that is smaller than 1/500 of
     * rootSize; e.g. with 1,000,000 bytes, an item 101 of 1,500 bytes ends the list at 100 items.
     */
    private List<BaseTreeModel> collectBySize(HeapObjectSet objectSet, long rootSize) throws IOException {
        long minSize = rootSize / 500;

        List<BaseTreeModel> treeModels = new ArrayList<>();

        walkDominatorTree(objectSet, true, (entryId, pos)->
        {

            BaseTreeModel model = heap.createModelAt(entryId, true);
            if (pos > minTopLevelItems && model.getSize() < minSize) return false;
            treeModels.add(model);

            return true;
        });

        return treeModels;
    }

    /**
     * Receives each accepted object id and its 1-based position among accepted objects; returning
     * false ends the walk.
     */
    private interface ItemVisitor
    { boolean addItem(int entryId, int pos) throws IOException;}

    /**
     * Does nothing when no dominator tree is available. For a set other than set 0, or once the
     * analysis reports finished, it walks the set's members. Sorted walks use a fresh found set,
     * so each accepted member hides its dominated descendants; plain walks use the set's filter as
     * the found set. Otherwise, for set 0 before the analysis finishes, it visits the root's
     * direct dominated children read for id -1.
     */
    private void walkDominatorTree(HeapObjectSet set, boolean sortBySize, ItemVisitor visitor) throws IOException {
        heap.awaitTask(HeapTask.HeapTaskType.DOMINATOR_TREE);
        DominatorFile file = heap.getDominatorTree();

        if (file != null)
        {
            if (set.getId() != 0 || heap.isFinished())
            {
                if (sortBySize)
                {
                    set.visitSorted(SortOrder.RETAINED_SIZE, false, f ->
                    {
                        IntSequenceSet found = new IntSequenceSet();
                        walkItems(f, found, visitor);
                    });
                }
                else
                {
                    walkItems(set.iterateObjects(), set.getFilter(), visitor);
                }
            } else {
                int pos = 0;
                int[] ids = file.readDominated(-1);
                for (int id : ids)
                {
                    if (!visitor.addItem(id, ++pos)) break;
                }
            }
        }
    }

    // Visits only items that are not dominated by an item already in the found set
    private void walkItems(IntIterator it, IntSequence found, ItemVisitor visitor) throws IOException
    {
        DominatorFile file = heap.getDominatorTree();
        int pos = 0;
        // The found set is only extended when it starts empty, so a non-empty filter passed in is
        // only read.
        boolean collectMembers = found.isEmpty();
        while (it.hasNext())
        {
            int id = it.next();
            int dominator = file.readDominator(id);
            boolean hasDominator = false;
            // Climbs the dominator chain until an ancestor is in found or the chain reaches a
            // negative id. E.g. if A was accepted and B's chain runs B to C to A, B is skipped.
            // Positions count only accepted items.
            while (!hasDominator && dominator >= 0)
            {
                if (found.contains(dominator)) hasDominator = true;
                else dominator = file.readDominator(dominator);
            }
            if (hasDominator) continue;
            if (!visitor.addItem(id, ++pos)) break;
            if (collectMembers) found.add(id);
        }
    }

    /**
     * Returns the ids of a node's candidate children whose retained size is below the node's size
     * divided by minSizeDivider. Candidates are the biggest objects of a SingleObjectAggregate, or
     * otherwise the dominator-tree children of the node's id. Without a dominator tree the result
     * is empty.
     */
    public NodeAnnotation childrenOf(BaseTreeModel model) throws IOException {

        final NodeAnnotation children = new ArrayIntSequence();
        heap.awaitTask(HeapTask.HeapTaskType.DOMINATOR_TREE);
        DominatorFile file = heap.getDominatorTree();
        if (file != null) {

            long minSize = sizeOf(model);

            if (model instanceof SingleObjectAggregate)
            {
                for (IntIterator it=((ClassLoaderNode)model).getBiggestObjects().iterator(); it.hasNext();)
                    addIfSmall(children, minSize, it.next());
            } else {
                int[] dominated = file.readDominated((int) model.getId());
                for (int id : dominated)
                    addIfSmall(children, minSize, id);
            }
        }
        return children;
    }

    /**
     * Uses the model's own size, falling back to the retained size of its id when that size is 0.
     */
    protected long sizeOf(BaseTreeModel model) throws IOException {
        long size = model.getSize();
        if (size == 0) size = heap.getRetainedSize((int) model.getId());
        return size;
    }

    private void addIfSmall(NodeAnnotation children, long minSize, int id) throws IOException {
        if (heap.getRetainedSize(id) < minSize / minSizeDivider)
            children.add(id);
    }

    /**
     * Count, total and largest retained size of the children that summarize counts instead of
     * listing.
     */
    private static class SizeStats
    {
        long maxSize = 0;
        long totalSize = 0;
        int count = 0;

        void add(long size)
        {
            count++;
            totalSize += size;
            maxSize = Math.max(size, maxSize);
        }
    }


    /**
     * Builds a node's children listing plus statistics for the children too small to list. An
     * ObjectAggregate, including ClassAggregate, groups by class the dominator children of each of
     * its biggest objects. An instance-level SingleObjectAggregate groups its biggest objects
     * themselves. Other single aggregates and plain models go through addOrCount. The statistics
     * stay zero in the grouping branches and when no dominator tree exists.
     */
    public SampleResponse summarize(BaseTreeModel model) throws IOException {

        heap.awaitTask(HeapTask.HeapTaskType.DOMINATOR_TREE);
        DominatorFile file = heap.getDominatorTree();

        List<BaseTreeModel> models;
        SizeStats stats = new SizeStats();

        if (file == null) {
            models = Collections.emptyList();
        } else if (model instanceof ObjectAggregate) {

            final Map<String, ObjectAggregate> objectGroups = new HashMap<>();
            final Map<String, ClassAggregate> classGroups  = new HashMap<>();

            for (IntIterator it=((ClassLoaderNode)model).getBiggestObjects().iterator(); it.hasNext();)
            {
                int[] found = file.readDominated(it.next());
                for (int id : found)
                {
                    groupByClass(objectGroups, classGroups, id);
                }
            }

            models = mergeGroups(objectGroups, classGroups);
        } else if (model instanceof SingleObjectAggregate) {
            SingleObjectAggregate single = (SingleObjectAggregate) model;

            if (single.getInstanceLevel())
            {
                final Map<String, ObjectAggregate> objectGroups = new HashMap<>();
                final Map<String, ClassAggregate> classGroups  = new HashMap<>();

                for (IntIterator it=single.getBiggestObjects().iterator(); it.hasNext();)
                {
                    int id = it.next();
                    groupByClass(objectGroups, classGroups, id);
                }

                models = mergeGroups(objectGroups, classGroups);
            }
            else
            {
                models = new ArrayList<>();
                long minSize = sizeOf(model);
                for (IntIterator it=((ClassLoaderNode)model).getBiggestObjects().iterator(); it.hasNext();)
                    addOrCount(stats, models, minSize, it.next());
            }
        } else {
            models = new ArrayList<>();
            long minSize = sizeOf(model);
            int[] dominated = file.readDominated((int) model.getId());
            for (int id : dominated)
            {
               addOrCount(stats, models, minSize, id);
            }
        }

        return new SampleResponse(models, stats.maxSize, stats.totalSize, stats.count);
    }

    /**
     * E.g. a size of 1,000,000 gives a threshold of 5,000, so a child retaining 4,000 bytes is
     * counted in the stats but not listed.
     */
    private void addOrCount(SizeStats stats, List<BaseTreeModel> models, long minSize, int id) throws IOException {
        long size = heap.getRetainedSize(id);
        if (size >= minSize / minSizeDivider)
        {
            models.add(heap.createModelAt(id, true));
        }
        else stats.add(size);
    }

    /**
     * Creates and selects a new object set holding everything retained by the requested nodes.
     * Seeds from the first list are each biggest object of a ClassLoaderNode, or the model's own
     * id. Seeds from the second list are the small children returned by childrenOf. The loop pops
     * ids from a work stack, adds all their dominated children to the set and pushes the
     * non-terminal ones, so each seed's whole dominated subtree is collected. Without a dominator
     * tree the new set stays empty.
     */
    public HeapObjectSet computeRetained(SwappedPairRequest request) throws IOException {
        HeapObjectSet set = heap.createObjectSet(true);
        heap.selectObjectSet(set.getId());
        heap.awaitTask(HeapTask.HeapTaskType.DOMINATOR_TREE);

        DominatorFile file = heap.getDominatorTree();
        if (file != null)
        {
            NodeAnnotation checkDominated = new ArrayIntSequence();


            for (BaseTreeModel model : request.getFirst()) {
                if (model instanceof ClassLoaderNode)
                {
                    for (IntIterator it=((ClassLoaderNode) model).getBiggestObjects().iterator(); it.hasNext();)
                    {
                        addNode(set, checkDominated, it.next());
                    }
                }
                else addNode(set, checkDominated, (int) model.getId());
            }

            for (BaseTreeModel model : request.getSecond()) {
                for (IntIterator it = childrenOf(model).iterator(); it.hasNext();)
                {
                    addNode(set, checkDominated, it.next());
                }
            }

            while (!checkDominated.isEmpty())
            {
                int[] ids = file.readDominated(checkDominated.removeAt(checkDominated.size() - 1));
                for (int id : ids)
                {
                    ObjectInfo entry = heap.getEntryAt(id);
                    heap.prepareEntry(entry);
                    set.addEntry(entry, id);
                    if (!entry.getKind().isTerminal()) checkDominated.add(id);
                }
            }
        }

        return set;
    }

    /**
     * Seeds go in through prepareRecord and addRecord, unlike the descendants added in the loop,
     * and are pushed so their subtrees get expanded.
     */
    private void addNode(HeapObjectSet set, NodeAnnotation checkDominated, int id) throws IOException {
        RecordEntry e = heap.getEntryAt(id);
        heap.prepareRecord(e);
        set.addRecord(e, id);
        checkDominated.add(id);
    }

    /**
     * Total size of object set 0, used as the whole-heap reference for the size cut-offs.
     */
    private long rootSize()
    {
        return heap.getObjectSet(0).getTotalSize();
    }
}
