/*
 * Builds the biggest-objects views of a heap analysis from its dominator tree. findBiggest picks
 * one of three collectors, each of which walks top-level objects through walkDominators and an
 * ItemVisitor callback that can stop the walk by returning false. The three groupings are by class
 * name into InstanceGroup and ClassGroup, by dominating class or class loader into RecursiveGroup,
 * or a flat list of large items. dominatedBy, getSummary and buildRetainedView expand a chosen
 * item into the objects it dominates. Each entry point sets the task state to DOMINATOR_TREE
 * before fetching the tree, and a null tree gives an empty result.
 */
package com.zendeno.core.io.tree;

import com.zendeno.core.engine.Analyses;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.ObjectInfo;
import com.zendeno.core.engine.ObjectPage;
import com.zendeno.core.index.HeapEntry;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ClassObject;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.model.SortType;
import com.zendeno.core.util.collections.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.lists.IntArrayList;
import com.zendeno.core.util.collections.lists.IntList;
import com.zendeno.core.util.collections.maps.IntKeyedMap;
import com.zendeno.core.util.collections.maps.IntKeyedStore;
import com.zendeno.core.util.collections.sets.ResultSet;
import com.zendeno.core.util.config.Settings;
import com.zendeno.core.view.heap.requests.BiggestObjectsRequest;
import com.zendeno.core.view.heap.requests.RetainedViewRequest;
import com.zendeno.core.snapshot.ItemListException;
import com.zendeno.core.snapshot.ListWithCountResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiggestObjectsFinder {
    /**
     * Cutoff divider for dominatedBy and getSummary: with a size of 1,000,000, children below
     * 1,000,000 / 200 = 5000 count as small.
     */
    private static final int MIN_SIZE_DIVIDER = Settings.getInt("biggestObjects.minSizeDivider", 200);
    /**
     * Number of leading items the top-level and large-item lists keep regardless of size.
     */
    private static final int MIN_TOP_LEVEL_ITEMS = Settings.getInt("biggestObjects.minTopLevelItems", 100);
    private final HeapAnalysis snapshot;

    public BiggestObjectsFinder(HeapAnalysis snapshot) {
        this.snapshot = snapshot;
    }

    public ItemListException findBiggest(BiggestObjectsRequest request) throws IOException {
        ObjectPage resultSet = this.snapshot.getResultSet(request.getResultSetId());
        // Dominator grouping wins over class grouping; the class-grouping flag is then passed on
        // as the groups' recursive flag.
        if (request.isDominatorGrouping()) {
            return new ItemListException(collectDominators(resultSet, request.isClassGrouping()));
        }
        if (request.isClassGrouping()) {
            return new ItemListException(collectTopLevel(resultSet));
        }
        // With no grouping, the size threshold comes from the total of result set 0, not from the
        // requested set.
        return new ItemListException(collectLarge(resultSet, totalSize()));
    }

    public List<HeapItem> collectTopLevel(ObjectPage resultSet) throws IOException {
        // Class objects and instances get separate maps, so a class and its instances with the
        // same name end up in different groups.
        final Map<String, InstanceGroup> instanceGroups = new HashMap();
        final Map<String, ClassGroup> classGroups = new HashMap();
        // Unsorted walk; this visitor never stops it.
        walkDominators(resultSet, false, (objectId, index) -> {
            addToGroup(instanceGroups, classGroups, objectId);
            return true;
        });
        List<HeapItem> items = collectGroups(instanceGroups, classGroups);
        if (items.size() <= MIN_TOP_LEVEL_ITEMS) {
            return items;
        }
        // Beyond the first 100 groups, the list is cut at the first group below 0.2% of the heap.
        // With a total of 1,000,000 the threshold is 2000; if the group at index 120 of the
        // descending list holds 1500, only 120 groups are kept.
        long threshold = totalSize() / 500;
        items.sort(Comparator.comparingLong(HeapItem::getRetainedSize).reversed());
        int i = MIN_TOP_LEVEL_ITEMS;
        while (i < items.size()) {
            if (items.get(i).getRetainedSize() < threshold) {
                return new ArrayList(items.subList(0, i));
            }
            i++;
        }
        return items;
    }

    private void addToGroup(Map<String, InstanceGroup> instanceGroups, Map<String, ClassGroup> classGroups, int objectInfoId) throws IOException {
        ObjectInfo objectInfo = this.snapshot.readHeapItem(objectInfoId);
        InstanceGroup group;
        if (objectInfo.getType() == HeapObjectType.CLASS) {
            String className = objectInfo.getObject().getClassName();
            // ClassGroup extends InstanceGroup, so both maps hand back a group with the same
            // addItem.
            group = (InstanceGroup) classGroups.get(className);
            if (group == null) {
                ClassGroup cgroup = new ClassGroup(this.snapshot, (HeapItem) this.snapshot.getClassItems().get(objectInfo.getObject()));
                classGroups.put(className, cgroup);
                group = cgroup;
            }
        } else {
            String className2 = objectInfo.getObject().getClassName();
            group = (InstanceGroup) instanceGroups.get(className2);
            if (group == null) {
                group = new InstanceGroup(this.snapshot, (HeapItem) this.snapshot.getClassItems().get(objectInfo.getObject()));
                instanceGroups.put(className2, group);
            }
        }
        // Shallow size comes from the entry; retained size comes from the analysis, looked up by
        // entry id.
        group.addItem((int)objectInfo.getObjectId(), objectInfo.getShallowSize(), this.snapshot.getRetainedSize(objectInfoId), objectInfo.getObject());
    }

    private static ArrayList<HeapItem> collectGroups(Map<String, InstanceGroup> instanceGroups, Map<String, ClassGroup> classGroups) {
        ArrayList<HeapItem> items = new ArrayList(instanceGroups.values());
        items.addAll(classGroups.values());
        return items;
    }

    private List<HeapItem> collectLarge(ObjectPage resultSet, long size) throws IOException {
        // Same 0.2% threshold as collectTopLevel.
        long minSize = size / 500;
        final List<HeapItem> items = new ArrayList();
        walkDominators(resultSet, true, (objectId, index) -> {
            HeapItem item = this.snapshot.getHeapItem(objectId, true);
            // The index is 1-based, so the first 100 visited items are kept whatever their size;
            // after that, the first item below minSize ends the walk.
            if (index <= MIN_TOP_LEVEL_ITEMS || item.getRetainedSize() >= minSize) {
                items.add(item);
                return true;
            }
            return false;
        });
        return items;
    }

    private List<HeapItem> collectDominators(ObjectPage resultSet, final boolean isObjectLevel) throws IOException {
        // Groups keyed by reference object id, with -1 collecting objects that match no class or
        // loader.
        final IntKeyedMap groups = new IntKeyedStore<>();
        walkDominators(resultSet, !isObjectLevel, new ItemVisitor() {
            @Override
            public boolean addItem(int id, int index) throws IOException {
                HeapEntry objectInfo = BiggestObjectsFinder.this.snapshot.readHeapItem(id);
                RecursiveGroup group = null;
                ClassInfo classInfo = objectInfo.getObject();
                long shallowSize = objectInfo.getShallowSize();
                if (classInfo != null) {
                    // Class objects and ordinary instances group under their class's class object;
                    // an instance of a class-loader class becomes its own group.
                    if (objectInfo.getType() == HeapObjectType.CLASS || !classInfo.isClassLoader()) {
                        ClassObject classObject = (ClassObject) BiggestObjectsFinder.this.snapshot.getClassItems().get(classInfo);
                        if (classObject != null) {
                            int targetClassObjectId = (int)classObject.getClassObject().getId();
                            // A class object id of -1 leaves group null, so the item falls into
                            // the -1 group.
                            if (targetClassObjectId != -1) {
                                group = getOrCreateGroup(targetClassObjectId, null, isObjectLevel);
                            }
                        }
                    } else {
                        group = getOrCreateGroup((int)objectInfo.getObjectId(), objectInfo, isObjectLevel);
                    }
                }
                if (group == null) {
                    group = getOrCreateGroup(-1, null, isObjectLevel);
                }
                group.addItem(id, shallowSize, BiggestObjectsFinder.this.snapshot.getRetainedSize(id), classInfo);
                return true;
            }

            private RecursiveGroup getOrCreateGroup(int referenceObjectId, HeapEntry reference, boolean isObjectLevel) throws IOException {
                RecursiveGroup group = (RecursiveGroup) groups.get(referenceObjectId);
                if (group == null) {
                    // Loads the reference entry lazily when only an id was given; the -1 group
                    // gets a null heap item.
                    if (reference == null && referenceObjectId != -1) {
                        reference = BiggestObjectsFinder.this.snapshot.readHeapItem(referenceObjectId);
                    }
                    HeapItem heapItem = null;
                    if (reference != null) {
                        heapItem = BiggestObjectsFinder.this.snapshot.getHeapItem(reference, true);
                    }
                    group = new RecursiveGroup(BiggestObjectsFinder.this.snapshot, heapItem, isObjectLevel);
                    groups.put(referenceObjectId, group);
                }
                return group;
            }
        });
        return new ArrayList(groups.values());
    }

    private void walkDominators(ObjectPage resultSet, boolean sortByRetainedSize, ItemVisitor itemVisitor) throws IOException {
        this.snapshot.setTaskState(Analyses.Analysis.DOMINATOR_TREE);
        DominatorTree domTree = this.snapshot.getDominatorTree();
        if (domTree != null) {
            // complete heap: the roots of the dominator tree are the top-level items
            if (resultSet.getId() == 0 && !this.snapshot.isPartial()) {
                // Children of the virtual root -1 are visited in tree order with a 1-based index.
                int[] rootIds = domTree.getDominated(-1);
                int idx = 0;
                for (int rootId : rootIds) {
                    idx++;
                    if (!itemVisitor.addItem(rootId, idx)) {
                        return;
                    }
                }
                return;
            }
            if (sortByRetainedSize) {
                // Sorted walk by retained size with a fresh empty set, so walkFiltered records
                // each visited object and skips anything dominated by an earlier one.
                resultSet.visitSorted(SortType.RETAINED_SIZE, false, iter -> walkFiltered(iter, new ResultSet(), itemVisitor));
            } else {
                // Unsorted walk against the result set's own retained set; when that set is empty,
                // it receives the visited ids.
                walkFiltered(resultSet.iterator(), resultSet.getRetained(), itemVisitor);
            }
        }
    }

    private void walkFiltered(IntIterator iter, IdSet retained, ItemVisitor itemVisitor) throws IOException {
        DominatorTree domTree = this.snapshot.getDominatorTree();
        // An empty set on entry switches recording on; a non-empty set is only read.
        boolean clear = retained.isEmpty();
        int idx = 0;
        while (iter.hasNext()) {
            int objectInfoId = iter.next();
            // skip objects that are dominated by an object of the retained set
            int parent = domTree.getDominator(objectInfoId);
            boolean isSubtree = false;
            // Climbs the dominator chain until it reaches a negative id or a member of retained,
            // so the cost grows with tree depth. Example: if A dominates B and A was visited
            // first, B's climb reaches A and B is skipped.
            while (!isSubtree && parent >= 0) {
                if (retained.contains(parent)) {
                    isSubtree = true;
                } else {
                    parent = domTree.getDominator(parent);
                }
            }
            if (!isSubtree) {
                // The index counts only visited objects, so skipped ones do not use up the leading
                // slots in collectLarge.
                int idx2 = idx + 1;
                if (!itemVisitor.addItem(objectInfoId, idx2)) {
                    return;
                }
                if (clear) {
                    retained.add(objectInfoId);
                }
                idx = idx2;
            }
        }
    }

    public IntList dominatedBy(HeapItem group) throws IOException {
        IntArrayList result = new IntArrayList();
        this.snapshot.setTaskState(Analyses.Analysis.DOMINATOR_TREE);
        DominatorTree domTree = this.snapshot.getDominatorTree();
        if (domTree != null) {
            // The cutoff base is the group's retained size, or the analysis's size for the group's
            // id when that is 0.
            long maxSize = sizeOf(group);
            // For a RecursiveGroup, the group's own members are tested; for any other item, the
            // direct dominator-tree children of its id.
            if (group instanceof RecursiveGroup) {
                IntIterator iter = ((ItemGroup) group).getObjectIds().iterator();
                while (iter.hasNext()) {
                    addIfSmall(result, maxSize, iter.next());
                }
            } else {
                for (int dominatedId : domTree.getDominated((int) group.getId())) {
                    addIfSmall(result, maxSize, dominatedId);
                }
            }
        }
        return result;
    }

    protected long sizeOf(HeapItem group) throws IOException {
        long retainedSize = group.getRetainedSize();
        if (retainedSize == 0) {
            return this.snapshot.getRetainedSize((int) group.getId());
        }
        return retainedSize;
    }

    private void addIfSmall(IntList result, long minSize, int objectId) throws IOException {
        // The minSize argument is the group size; an object is kept when its retained size is
        // below 1/200 of it.
        if (this.snapshot.getRetainedSize(objectId) < minSize / MIN_SIZE_DIVIDER) {
            result.add(objectId);
        }
    }

    public ListWithCountResult getSummary(HeapItem group) throws IOException {
        this.snapshot.setTaskState(Analyses.Analysis.DOMINATOR_TREE);
        DominatorTree domTree = this.snapshot.getDominatorTree();
        Accumulator accu = new Accumulator();
        List<HeapItem> items;
        if (domTree == null) {
            items = Collections.emptyList();
        } else if (group instanceof InstanceGroup) {
            Map<String, InstanceGroup> instanceGroups = new HashMap();
            Map<String, ClassGroup> classGroups = new HashMap();
            IntIterator iter = ((ItemGroup) group).getObjectIds().iterator();
            while (iter.hasNext()) {
                for (int dominatedId : domTree.getDominated(iter.next())) {
                    addToGroup(instanceGroups, classGroups, dominatedId);
                }
            }
            items = collectGroups(instanceGroups, classGroups);
        } else if (group instanceof RecursiveGroup) {
            // A recursive group regroups its own members by class; a non-recursive one lists
            // members at or above 1/200 of its size and accumulates the rest.
            if (((RecursiveGroup) group).isRecursive()) {
                Map<String, InstanceGroup> instanceGroups2 = new HashMap();
                Map<String, ClassGroup> classGroups2 = new HashMap();
                IntIterator iter2 = ((ItemGroup) group).getObjectIds().iterator();
                while (iter2.hasNext()) {
                    addToGroup(instanceGroups2, classGroups2, iter2.next());
                }
                items = collectGroups(instanceGroups2, classGroups2);
            } else {
                items = new ArrayList();
                long maxSize = sizeOf(group);
                IntIterator iter3 = ((ItemGroup) group).getObjectIds().iterator();
                while (iter3.hasNext()) {
                    addOrAccumulate(accu, items, maxSize, iter3.next());
                }
            }
        } else {
            items = new ArrayList();
            long maxSize2 = sizeOf(group);
            // Any other item: its direct dominator-tree children, split by the same cutoff.
            for (int dominatedId2 : domTree.getDominated((int) group.getId())) {
                addOrAccumulate(accu, items, maxSize2, dominatedId2);
            }
        }
        // The accumulator figures stay zero unless addOrAccumulate ran.
        return new ListWithCountResult(items, accu.maxSize, accu.totalSize, accu.count);
    }

    private void addOrAccumulate(Accumulator accu, List<HeapItem> items, long maxSize, int objectInfoId) throws IOException {
        long retainedSize = this.snapshot.getRetainedSize(objectInfoId);
        // Example: with maxSize 1,000,000, an object of 5000 is listed and one of 4999 is counted
        // into accu.
        if (retainedSize >= maxSize / MIN_SIZE_DIVIDER) {
            items.add(this.snapshot.getHeapItem(objectInfoId, true));
        } else {
            accu.add(retainedSize);
        }
    }

    public ObjectPage buildRetainedView(RetainedViewRequest request) throws IOException {
        ObjectPage result = this.snapshot.createResultSet(true);
        this.snapshot.resetRetained(result.getId());
        this.snapshot.setTaskState(Analyses.Analysis.DOMINATOR_TREE);
        DominatorTree domTree = this.snapshot.getDominatorTree();
        if (domTree != null) {
            IntList whiteList = new IntArrayList();
            // Seeds: each requested group contributes all its member ids, and any other item
            // contributes its own id.
            for (HeapItem item : request.getItems()) {
                if (item instanceof ItemGroup) {
                    IntIterator iter = ((ItemGroup) item).getObjectIds().iterator();
                    while (iter.hasNext()) {
                        addToWork(result, whiteList, iter.next());
                    }
                } else {
                    addToWork(result, whiteList, (int) item.getId());
                }
            }
            // Dominator items contribute only their small dominated objects, as chosen by
            // dominatedBy.
            for (HeapItem dominated : request.getDominatorItems()) {
                IntIterator iter2 = dominatedBy(dominated).iterator();
                while (iter2.hasNext()) {
                    addToWork(result, whiteList, iter2.next());
                }
            }
            // add everything dominated by the collected objects, primitive arrays have no children
            while (!whiteList.isEmpty()) {
                // Popping from the end gives a depth-first walk; each dominated object is loaded
                // and added to the result before it is considered for the stack.
                int id = whiteList.removeAt(whiteList.size() - 1);
                for (int dominatedId : domTree.getDominated(id)) {
                    ObjectInfo dominatedEntry = this.snapshot.readHeapItem(dominatedId);
                    this.snapshot.loadItem(dominatedEntry);
                    result.addEntry(dominatedEntry, dominatedId);
                    if (!dominatedEntry.getType().isPrimitiveArray()) {
                        whiteList.add(dominatedId);
                    }
                }
            }
        }
        return result;
    }

    private void addToWork(ObjectPage resultSet, IntList whiteList, int id) throws IOException {
        HeapEntry heapEntry = this.snapshot.readHeapItem(id);
        // Loads the entry before adding it to the result set, then queues the id so its dominated
        // objects are added as well.
        this.snapshot.loadItem(heapEntry);
        resultSet.addEntry(heapEntry, id);
        whiteList.add(id);
    }

    private long totalSize() {
        // Whole-heap total, taken from result set 0.
        return this.snapshot.getResultSet(0).getTotalSize();
    }

    /**
     * Callback for the walks; index is the 1-based position among visited objects, and returning
     * false stops the walk.
     */
    private interface ItemVisitor {
        boolean addItem(int objectId, int index) throws IOException;
    }

    /**
     * Summary of the objects too small to list: how many there are, their total and the largest
     * retained size.
     */
    private static class Accumulator {
        int count;
        long maxSize;
        long totalSize;

        private Accumulator() {
            this.maxSize = 0;
            this.totalSize = 0;
            this.count = 0;
        }

        void add(long size) {
            this.count++;
            this.totalSize += size;
            this.maxSize = Math.max(size, this.maxSize);
        }
    }
}
