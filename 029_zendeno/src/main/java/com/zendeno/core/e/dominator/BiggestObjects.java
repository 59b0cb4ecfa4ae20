/*
 * Finds the heap objects with the largest retained size by walking the dominator tree once the
 * snapshot reaches its DOMINATOR_TREE stage. getBiggestObjects picks one of three views: objects
 * grouped by class loader, top-level objects grouped by class name, or single objects above a size
 * threshold. Every view goes through walkDominators, which feeds object indexes and a running rank
 * to an ObjectVisitor that can stop the walk by returning false. getChildStats, getDominatedSet
 * and buildResult then expand a chosen node through its dominator-tree children and set apart
 * those whose retained size is below a fraction of the parent's.
 */
package com.zendeno.core.e.dominator;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntSet;
import com.zendeno.core.b.f.messages.ObjectsRequest;
import com.zendeno.core.b.f.messages.TreeRequest;
import com.zendeno.core.data.ResultException;
import com.zendeno.core.data.TimedListResult;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.storage.StatefulTask;
import com.zendeno.core.engine.HeapEntry;
import com.zendeno.core.engine.DataPool;
import com.zendeno.core.heap2.ClassDump;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.core.heap2.HeapItem;
import com.zendeno.core.heap2.HeapItemType;
import com.zendeno.core.heap2.SortType;
import com.zendeno.core.heapdump.writer.HeapRecord;
import com.zendeno.core.util.config.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiggestObjects {

    /** Skip individual items smaller than 1/x of the parent's retained size when aggregating the biggest objects */
    private static final int MIN_SIZE_DIVIDER = Settings.getInt("biggestObjects.minSizeDivider", 200);

    /** Minimum number of top level nodes to collect before the size threshold applies. */
    private static final int MIN_TOP_LEVEL_ITEMS = Settings.getInt("biggestObjects.minTopLevelItems", 100);
    private final AbstractHeapAnalysis snapshot;

    public BiggestObjects(AbstractHeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * Collecting wins over recursive. A collecting request groups by class loader and passes the
     * recursive flag on to each group. A recursive request groups top-level objects by class. Any
     * other request lists single objects against heapSize / 500, which is 0.2% of the whole heap.
     */
    public ResultException getBiggestObjects(ObjectsRequest request) throws IOException {
        DataPool group = snapshot.getDataSetAtIndex(request.getDataSetIndex());

        if(request.isCollecting()) {
            return new ResultException(collectObjects(group, request.isRecursive()));
        } else if(request.isRecursive()) {
            return new ResultException(getTopLevelObjects(group));
        }
        return new ResultException(collectAboveThreshold(group, getHeapSize()));
    }

    /**
     * Folds each top-level object from an unsorted walk into a per-class group. Trimming applies
     * only past MIN_TOP_LEVEL_ITEMS groups. With the default 100 and 150 groups sorted largest
     * first, the scan starts at position 100 and cuts the list at the first group retaining less
     * than heapSize / 500, for example 100,000 bytes on a 50,000,000-byte heap. Because of the
     * sort, every later group is smaller too.
     */
    public List<HeapItem> getTopLevelObjects(DataPool group) throws IOException  {
        Map<String, AggregatedItem> groups = new HashMap<>();
        Map<String, ClassAggregate> classLoaderGroups = new HashMap<>();

        walkDominators(group, false, (index, size) -> {
            // add each top level object to its group
            addToGroups(groups, classLoaderGroups, index);
            return true;
        });

        List<HeapItem> result = valuesOf(groups, classLoaderGroups);
        if(result.size() > MIN_TOP_LEVEL_ITEMS) {
            long heapSize = getHeapSize();
            long minRetained = heapSize / 500;

            // sort by decreasing size
            result.sort(Comparator.comparingLong(HeapItem::getRetainedSize).reversed());

            for(int i = MIN_TOP_LEVEL_ITEMS; i < result.size(); i++) {
                HeapItem item = result.get(i);

                if(item.getRetainedSize() < minRetained) {
                    // just keep items above threshold
                    return new ArrayList<>(result.subList(0, i));
                }
            }
        }
        return result;
    }

    /**
     * Class objects and ordinary objects use separate maps keyed by class name, so a class object
     * never shares a group with instances of that class. The group node is the ClassDump entry for
     * the object's class, and each object adds its index, size, retained size and class record.
     */
    private void addToGroups(Map<String, AggregatedItem> groups, Map<String, ClassAggregate> classLoaderGroups, int index) throws IOException {
        HeapEntry entry = snapshot.getRecord(index);
        AggregatedItem item = null;

        if(entry.getType() == HeapItemType.CLASS) {
            // class groups
            String name = entry.getClassDesc().getClassName();
            ClassAggregate classAggregate = classLoaderGroups.get(name);

            if(classAggregate == null) {
                classAggregate = new ClassAggregate(snapshot, snapshot.getClassDumpMap().get(entry.getClassDesc()));
                classLoaderGroups.put(name, classAggregate);
            }
            item = classAggregate;
        } else {
            String className = entry.getClassDesc().getClassName();
            item = groups.get(className);

            if(item == null) {
                item = new AggregatedItem(snapshot, snapshot.getClassDumpMap().get(entry.getClassDesc()));
                groups.put(className, item);
            }
        }
        item.accumulate((int) entry.getIndex(), entry.getSize(), snapshot.getRetainedSize(index), entry.getClassDesc());
    }

    /**
     * Groups visited objects into one InstanceItem per key. A class-loader instance is keyed by
     * its own index, and any other object, class objects included, by the object id of its class's
     * loader. Anything without a class record or ClassDump, or with loader id -1, goes to the
     * bootstrap group keyed -1. Non-recursive requests walk the sorted view.
     */
    private List<HeapItem> collectObjects(DataPool group, boolean recursive) throws IOException  {
        Int2ObjectMap<InstanceItem> items = new Int2ObjectOpenHashMap<>();

        walkDominators(group, !recursive, new ObjectVisitor() {
            @Override
            public boolean addItem(int index, int rank) throws IOException {
                HeapRecord entry = snapshot.getRecord(index);
                InstanceItem item = null;
                ClassRecord desc = entry.getClassDesc();
                long size = entry.getSize();

                if(desc != null) {
                    if(entry.getType() != HeapItemType.CLASS && desc.isClassLoader()) {
                        item = getOrCreateItem((int) entry.getIndex(), entry, recursive);
                    } else {
                        // fetch it from class loader registry
                        ClassDump classDump = (ClassDump) snapshot.getClassDumpMap().get(desc);

                        if(classDump != null) {
                            int id = (int) classDump.getClassLoaderRef().getObjectId();
                            if(id != -1) {
                                item = getOrCreateItem(id, null, recursive);
                            }
                        }
                    }
                }

                if(item == null) {
                    // insert into bootstrap class loader
                    item = getOrCreateItem(-1, null, recursive);
                }
                item.accumulate(index, size, snapshot.getRetainedSize(index), desc);
                return true;
            }

            // Creates each group once per key. When no entry is passed, the record is read by id;
            // key -1 has no record, so its InstanceItem gets a null node.
            private InstanceItem getOrCreateItem(int id, HeapRecord entry, boolean recursive) throws IOException {
                InstanceItem instance = items.get(id);

                if(instance == null) {
                    if(entry == null && id != -1) {
                        entry = snapshot.getRecord(id);
                    }

                    // the entry will be null here when processing bootstrap class loader
                    HeapItem item = null;
                    if(entry != null) {
                        item = snapshot.createItem(entry, true);
                    }

                    instance = new InstanceItem(snapshot, item, recursive);
                    items.put(id, instance);
                }
                return instance;
            }

        });
        return new ArrayList<>(items.values());
    }

    /**
     * The first MIN_TOP_LEVEL_ITEMS accepted objects are always kept. After that an object is kept
     * only if it retains at least heapSize / 500, and the first one below that ends the walk, so
     * objects after it are never examined.
     */
    private List<HeapItem> collectAboveThreshold(DataPool group, long heapSize) throws IOException {
        long minRetained = heapSize / 500;
        ArrayList<HeapItem> items = new ArrayList<>();

        walkDominators(group, true, (index, rank) -> {
            HeapItem item = snapshot.readItemByIndex(index, true);

            if(rank <= MIN_TOP_LEVEL_ITEMS || item.getRetainedSize() >= minRetained) {
                items.add(item);
                return true;
            }
            return false;
        });
        return items;
    }

    /**
     * Receives an object's heap index and its 1-based rank among accepted objects; returning false
     * stops the walk.
     */
    private interface ObjectVisitor {
        boolean addItem(int index, int rank) throws IOException;
    }

    /**
     * Visits nothing when there is no dominator tree. For dataset id 0 with duplicates kept, the
     * tree roots (the children of -1) are visited directly, in the order the tree returns them.
     * Any other dataset is walked through its own objects, optionally sorted by retained size,
     * with the ancestor check in walkIterator.
     */
    private void walkDominators(DataPool group, boolean useSortedIterator, ObjectVisitor visitor) throws IOException {
        this.snapshot.waitForStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        DominatorFile tree = snapshot.getDominatorTree();

        if(tree == null) {
            return;
        }

        if(group.getId() == 0 && !snapshot.isIgnoreDuplicates()) {
            // take the whole thing
            int[] treeRoots = tree.getChildren(-1);
            int rank = 0;

            for(int i : treeRoots) {
                rank++;
                if(!visitor.addItem(i, rank)) {
                    return;
                }
            }
        } else {
            if(useSortedIterator) {
                group.visitSorted(SortType.RETAINED_SIZE, false, it -> walkIterator(it, new IntOpenHashSet(), visitor));
            } else {
                walkIterator(group.objectIterator(), new IntOpenHashSet(), visitor);
            }
        }
    }

    /**
     * Skips an object when any of its dominator-tree ancestors was already taken, since that
     * ancestor's retained size already includes it. The climb starts at the object's dominator and
     * ends when getDominator returns a negative value. Example: A is taken; B's dominator is C and
     * C's is A, so the climb finds A in visited and B gets no rank. The variable accepted is true
     * when such an ancestor is found.
     */
    private void walkIterator(IntIterator it, IntSet visited, ObjectVisitor visitor) throws IOException {
        DominatorFile tree = snapshot.getDominatorTree();
        // Both callers pass a new empty set, so taken objects are always recorded in it.
        boolean isRoot = visited.isEmpty();
        int rank = 0;

        while(it.hasNext()) {
            int index = it.nextInt();
            int node = tree.getDominator(index); // start search with ancestor in dominator tree
            boolean accepted = false;

            // traverse tree to see if it's blocked by an item higher in the list
            while(!accepted && node >= 0) {
                if(visited.contains(node)) {
                    accepted = true;
                } else {
                    node = tree.getDominator(node);
                }
            }

            if(!accepted) {
                rank++;
                if(!visitor.addItem(index, rank)) {
                    break;
                }

                if(isRoot) {
                    visited.add(index);
                }
            }
        }
    }

    /**
     * Collects only entries below the cut. For an InstanceItem these come from its own listed
     * objects, otherwise from the item's dominator-tree children, keeping those whose retained
     * size is below the item's size divided by MIN_SIZE_DIVIDER. The result is empty when no tree
     * exists.
     */
    public IntCollection getDominatedSet(HeapItem item) throws IOException {
        IntList result = new IntArrayList();
        this.snapshot.waitForStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        DominatorFile tree = snapshot.getDominatorTree();

        if(tree != null) {
            long totalSize = getObjectSize(item);

            if(item instanceof InstanceItem) {
                IntIterator it = ((ClassLoaderNode)item).getObjectList().intIterator();
                while(it.hasNext()) {
                    removeIfSmall(result, totalSize, it.nextInt());
                }
            } else {
                int[] children = tree.getChildren((int) item.getId());
                for(int child : children) {
                    removeIfSmall(result, totalSize, child);
                }
            }
        }
        return result;
    }

    /**
     * When the item reports 0, the retained size stored in the snapshot for the item's id is used.
     */
    protected long getObjectSize(HeapItem item) throws IOException {
        long totalSize = item.getRetainedSize();
        if(totalSize == 0) {
            // fall back to the retained size stored for the object
            totalSize = snapshot.getRetainedSize((int) item.getId());
        }
        return totalSize;
    }

    /**
     * With the default divider of 200 and a total of 1,000,000 bytes, children under 5,000 bytes
     * are added. Integer division makes the limit 0 for totals below 200, so nothing is added
     * then.
     */
    private void removeIfSmall(IntCollection items, long totalSize, int heapIndex) throws IOException {
        long retained = snapshot.getRetainedSize(heapIndex);
        if(retained < totalSize / MIN_SIZE_DIVIDER) {
            items.add(heapIndex);
        }
    }

    /**
     * Returns a node's children for display, plus stats for those too small to show. An
     * AggregatedItem, ClassAggregate included, regroups the dominator children of all its objects
     * by class. A recursive InstanceItem regroups its own objects by class. A non-recursive
     * InstanceItem and any other node split their objects or tree children with accumulateObject.
     * The stats stay zero in the grouping cases and when there is no tree.
     */
    public TimedListResult getChildStats(HeapItem item) throws IOException  {
        this.snapshot.waitForStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        DominatorFile tree = snapshot.getDominatorTree();
        SizeStats sizeStats = new SizeStats();

        List<HeapItem> results;

        if(tree == null) {
            results = Collections.emptyList();
        } else {
            if(item instanceof AggregatedItem) {
                Map<String, AggregatedItem> groups = new HashMap<>();
                Map<String, ClassAggregate> classGroups = new HashMap<>();
                IntIterator it = ((ClassLoaderNode)item).getObjectList().intIterator();

                while(it.hasNext()) {
                    int index = it.nextInt();

                    int[] children = tree.getChildren(index);
                    for(int child : children) {
                        addToGroups(groups, classGroups, child);
                    }
                }
                results = valuesOf(groups, classGroups);
            } else if(item instanceof InstanceItem instanceItem) {
                if(instanceItem.isRecursive()) {
                    Map<String, AggregatedItem> groups = new HashMap<>();
                    Map<String, ClassAggregate> classGroups = new HashMap<>();
                    IntIterator it = instanceItem.getObjectList().intIterator();

                    while(it.hasNext()) {
                        int index = it.nextInt();
                        addToGroups(groups, classGroups, index);
                    }
                    results = valuesOf(groups, classGroups);
                } else {
                    results = new ArrayList<>();
                    long totalSize = getObjectSize(item);
                    IntIterator it = ((ClassLoaderNode)item).getObjectList().intIterator();

                    while(it.hasNext()) {
                        int index = it.nextInt();
                        accumulateObject(sizeStats, results, totalSize, index);
                    }
                }
            } else {
                results = new ArrayList<>();
                long totalSize = getObjectSize(item);
                int[] children = tree.getChildren((int) item.getId());

                for(int child : children) {
                    accumulateObject(sizeStats, results, totalSize, child);
                }
            }
        }
        return new TimedListResult(results, sizeStats.max, sizeStats.sum, sizeStats.count);
    }

    private static ArrayList<HeapItem> valuesOf(Map<String, AggregatedItem> groups, Map<String, ClassAggregate> classLoaderGroups) {
        ArrayList<HeapItem> result = new ArrayList<>(groups.values());
        result.addAll(classLoaderGroups.values());
        return result;
    }

    /**
     * Example with the default divider and totalSize 1,000,000: a child retaining 4,999 bytes only
     * adds to the stats, while one retaining 5,000 is read and listed.
     */
    private void accumulateObject(SizeStats stats, List<HeapItem> items, long totalSize, int heapIndex) throws IOException {
        long retained = snapshot.getRetainedSize(heapIndex);
        if(retained < totalSize / MIN_SIZE_DIVIDER) {
            stats.add(retained);
        } else {
            // insert item
            HeapItem newItem = snapshot.readItemByIndex(heapIndex, true);
            items.add(newItem);
        }
    }

    /**
     * Builds a new temporary dataset holding each root (for a ClassLoaderNode root, each of its
     * listed objects), the small entries getDominatedSet returns for each target, and every object
     * below those in the dominator tree. The tree is walked depth-first with an explicit stack of
     * indexes instead of recursion.
     */
    public DataPool buildResult(TreeRequest request) throws IOException {
        DataPool group = this.snapshot.createTempDataSet(true);
        snapshot.resetStatistics(group.getId());

        snapshot.waitForStage(StatefulTask.TaskStage.DOMINATOR_TREE);
        DominatorFile tree = snapshot.getDominatorTree();

        if(tree != null) {
            IntList stack = new IntArrayList();

            for(HeapItem rootItem : request.getRoots()) {
                if(rootItem instanceof ClassLoaderNode) {
                    IntIterator it = ((ClassLoaderNode)rootItem).getObjectList().intIterator();
                    while(it.hasNext()) {
                        addObject(group, stack, it.nextInt());
                    }
                } else {
                    addObject(group, stack, (int) rootItem.getId());
                }
            }

            // add the dominated objects of each target
            for(HeapItem target : request.getTargets()) {
                IntCollection targetSet = getDominatedSet(target);

                IntIterator it = targetSet.iterator();
                while(it.hasNext()) {
                    addObject(group, stack, it.nextInt());
                }
            }

            // loop dominator tree
            while(!stack.isEmpty()) {
                int[] children = tree.getChildren(stack.removeInt(stack.size() - 1));

                for(int i : children) {
                    HeapEntry entry = this.snapshot.getRecord(i);
                    this.snapshot.getCountedClassDesc(entry);
                    group.addInfo(entry, i);

                    // Primitive arrays are added but not pushed, so their children are never
                    // looked up.
                    if(!entry.getType().isPrimitiveArray()) {
                        stack.add(i);
                    }
                }
            }
        }
        return group;
    }

    /**
     * Each seed object is added to the dataset and pushed, so the loop in buildResult expands its
     * dominator subtree.
     */
    private void addObject(DataPool group, IntCollection stack, int i) throws IOException {
        HeapRecord entry = snapshot.getRecord(i);
        snapshot.getCountedClassDesc(entry);
        group.addInfo(entry, i);
        stack.add(i);
    }

    /**
     * Total size of the dataset at index 0, the base for the heapSize / 500 threshold.
     */
    private long getHeapSize() {
        return snapshot.getDataSetAtIndex(0).getTotalSize();
    }

    /**
     * Count, sum and largest retained size of the children that accumulateObject leaves out of the
     * result list.
     */
    private static class SizeStats {
        long max = 0;
        long sum = 0;
        int count = 0;

        void add(long retained) {
            count++;
            sum += retained;
            max = Math.max(retained, max);
        }
    }

}
