/*
 * Finds the objects and groups that retain the most memory in an object set, using the snapshot's
 * dominator tree, and explains or expands what a chosen item retains. findBiggest picks one of
 * three views: groups by class loader, top-level objects grouped by class name, or single objects
 * above 1/500 of the total size. Each view feeds an ItemCallback from iterateDominators. That
 * method walks the root's children for the whole unfiltered set, and otherwise the set's ids,
 * skipping objects under an already reported dominator. describe, calculateRetained and
 * buildResult drill down from a selection, and every dominator tree use follows ensureAnalysis on
 * the shared Snapshot.
 */
package com.zendeno.core.e.objects;

import com.zendeno.core.api.requests.heap.BiggestObjectsRequest;
import com.zendeno.core.api.requests.heap.RetainedObjectsRequest;
import com.zendeno.core.api.results.ItemListResult;
import com.zendeno.core.api.results.RetainedItemsResult;
import com.zendeno.core.heap.ClassItemInfo;
import com.zendeno.core.heap.ItemInfo;
import com.zendeno.core.events.ItemType;
import com.zendeno.core.heap.MethodInfo;
import com.zendeno.core.heap.SortKey;
import com.zendeno.core.storage.Analysis;
import com.zendeno.core.storage.ObjectEntry;
import com.zendeno.core.storage.ObjectSet;
import com.zendeno.core.storage.Snapshot;
import com.zendeno.core.storage.records.ObjectRecord;
import com.zendeno.core.util.collections.IdIterator;
import com.zendeno.core.util.collections.IdTracker;
import com.zendeno.core.util.collections.lists.ExecutionSiteParameters;
import com.zendeno.core.util.collections.lists.IntArrayParameter;
import com.zendeno.core.util.collections.maps.ExecutionSiteMap;
import com.zendeno.core.util.collections.maps.ExecutionSiteMapView;
import com.zendeno.core.util.collections.sets.IdArray;
import com.zendeno.core.util.config.ConfigProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BiggestObjects {

    /**
     * Divisor on a parent's retained size that separates listed children from small ones: with a
     * threshold of 1,000,000 and the default 200, the cut is 5,000.
     */
    private static final int MIN_SIZE_DIVIDER = ConfigProperties.getInt("biggestObjects.minSizeDivider", 200);

    /**
     * Number of entries kept before the 1/500 cut may drop anything, in both collectTopLevel and
     * collectAboveThreshold.
     */
    private static final int MIN_TOP_LEVEL_ITEMS = ConfigProperties.getInt("biggestObjects.minTopLevelItems", 100);

    private final Snapshot modifier;

    public BiggestObjects(Snapshot modifier) {
        this.modifier = modifier;
    }

    public ItemListResult findBiggest(BiggestObjectsRequest request) throws IOException {
        ObjectSet objectSet = modifier.getObjectSet(request.getObjectSetId());

        // Grouping wins over the top-level flag, which is then passed on as the allocation flag of
        // collectItems.
        if (request.isGrouped()) {
            return new ItemListResult(collectItems(objectSet, request.isTopLevel()));
        }

        if (request.isTopLevel()) {
            return new ItemListResult(collectTopLevel(objectSet));
        }

        // The cut is measured against object set 0, not against the requested set.
        return new ItemListResult(collectAboveThreshold(objectSet, totalSize()));
    }

    /**
     * Groups the top-level dominated objects by class. If there are more groups than the
     * minimum number of top-level items, the groups are sorted by retained size and the
     * ones below 1/500 of the total size are dropped.
     */
    public List<ItemInfo> collectTopLevel(ObjectSet modifier) throws IOException {
        // Class objects and ordinary objects are grouped in separate maps keyed by class name, so
        // a class and its instances form two groups.
        final Map<String, ClassNode> nodes1 = new HashMap<String, ClassNode>();
        final Map<String, ClassObjectNode> nodes2 = new HashMap<String, ClassObjectNode>();
        iterateDominators(modifier, false, (index, count) -> {
            groupItem(nodes1, nodes2, index);
            return true;
        });
        final List<ItemInfo> list = mergeGroups(nodes1, nodes2);
        // Small results are returned unsorted and uncut.
        if (list.size() <= MIN_TOP_LEVEL_ITEMS) {
            return list;
        }

        long threshold = totalSize() / 500;
        // Sorted largest first, so the first group below the threshold at or after index
        // MIN_TOP_LEVEL_ITEMS marks the cut; with 150 groups and the first small one at index 120,
        // 120 groups remain.
        Collections.sort(list, Comparator.comparingLong(ItemInfo::getRetainedSize).reversed());
        for (int i = MIN_TOP_LEVEL_ITEMS; i < list.size(); i++) {
            ItemInfo info = list.get(i);
            if (info.getRetainedSize() < threshold) {
                // Copied so the result does not stay a view of the full list.
                return new ArrayList<ItemInfo>(list.subList(0, i));
            }
        }
        return list;
    }

    /**
     * Adds one object to the group for its class name, creating the ClassNode or ClassObjectNode
     * from the snapshot's class item the first time that name is seen; the entry must have a
     * MethodInfo, since its name is read.
     */
    private void groupItem(final Map<String, ClassNode> nodes, final Map<String, ClassObjectNode> classNodes, int index) throws IOException {
        ObjectEntry entry = modifier.getEntry(index);
        ClassNode node;
        if (entry.getType() == ItemType.CLASS) {
            String name = entry.getMethodInfo().getName();
            node = classNodes.get(name);
            if (node == null) {
                node = new ClassObjectNode(modifier, modifier.getClassItems().get(entry.getMethodInfo()));
                classNodes.put(name, (ClassObjectNode) node);
            }
        } else {
            String name = entry.getMethodInfo().getName();
            node = nodes.get(name);
            if (node == null) {
                node = new ClassNode(modifier, modifier.getClassItems().get(entry.getMethodInfo()));
                nodes.put(name, node);
            }
        }

        node.add((int) entry.getId(), entry.getObjectIndex(), modifier.getRetainedSize(index), entry.getMethodInfo());
    }

    /**
     * All items grouped by class loader.
     */
    private List<ItemInfo> collectItems(ObjectSet modifier, boolean allocation) throws IOException {
        // Groups keyed by class loader object id, with -1 collecting objects whose loader is
        // unknown.
        final ExecutionSiteMapView<InstanceNode> nodes = new ExecutionSiteMap<>();

        // Allocation mode walks the set in its own order; otherwise the walk goes by retained
        // size.
        iterateDominators(modifier, !allocation, new ItemCallback() {
            @Override
            public boolean addItem(int index, int count) throws IOException {
                ObjectRecord entry = BiggestObjects.this.modifier.getEntry(index);
                long retainedSize;
                InstanceNode node = null;

                MethodInfo methodInfo = entry.getMethodInfo();
                retainedSize = entry.getObjectIndex();

                if (methodInfo != null) {
                    // A non-class object whose class is itself a class loader becomes the key of
                    // its own group; any other object is grouped under its class's loader.
                    if (entry.getType() != ItemType.CLASS && methodInfo.isClassLoader()) {
                        node = getNode((int) entry.getId(), entry, allocation);
                    } else {
                        ClassItemInfo nInfo = (ClassItemInfo) BiggestObjects.this.modifier.getClassItems().get(methodInfo);
                        if (nInfo != null) {
                            int loaderId = (int) nInfo.getClassLoader().getId();
                            if (loaderId != -1) {
                                node = getNode(loaderId, null, allocation);
                            }
                        }
                    }
                }

                // Objects without MethodInfo, without a class item, or with loader id -1 fall into
                // the -1 group.
                if (node == null) {
                    node = getNode(-1, null, allocation);
                }
                node.add(index, retainedSize, BiggestObjects.this.modifier.getRetainedSize(index), methodInfo);
                return true;
            }

            // Creates groups lazily; the -1 group gets a null ItemInfo, while a loader group
            // fetches the loader's entry when none was passed in.
            private InstanceNode getNode(int index, ObjectRecord entry, boolean allocation) throws IOException {
                InstanceNode node = nodes.get(index);
                if (node == null) {
                    if (entry == null && index != -1) {
                        entry = BiggestObjects.this.modifier.getEntry(index);
                    }
                    ItemInfo info = null;
                    if (entry != null) {
                        info = BiggestObjects.this.modifier.getItemFor(entry, true);
                    }

                    node = new InstanceNode(BiggestObjects.this.modifier, info, allocation);
                    nodes.put(index, node);
                }
                return node;
            }
        });
        return new ArrayList<ItemInfo>(nodes.values());
    }

    /**
     * All items that are more than 1/500 of the heap size, but at least the minimum number of top-level items.
     *
     * @param threshold the total size of the heap.
     */
    private List<ItemInfo> collectAboveThreshold(ObjectSet modifier, long threshold) throws IOException {
        // For a total of 100,000,000 the limit is 200,000.
        final long limit = threshold / 500L;
        final ArrayList<ItemInfo> nodes = new ArrayList<ItemInfo>();
        iterateDominators(modifier, true, (index, count) -> {
            ItemInfo info = this.modifier.getItem(index, true);
            // Once more than MIN_TOP_LEVEL_ITEMS items have been collected, the first one under
            // the limit ends the whole walk without being added.
            if (count > MIN_TOP_LEVEL_ITEMS && info.getRetainedSize() < limit) {
                return false;
            }
            nodes.add(info);
            return true;
        });
        return nodes;
    }

    /**
     * Does nothing when no dominator tree is available, so the callers then return empty results.
     */
    private void iterateDominators(ObjectSet modifier, boolean retained, ItemCallback item) throws IOException {
        this.modifier.ensureAnalysis(Analysis.Kind.DOMINATOR_TREE);
        DominatorTree dominatorTree = this.modifier.getDominatorTree();
        if (dominatorTree == null) {
            return;
        }
        // For the whole unfiltered snapshot, the children of the root -1 are walked directly,
        // counted from 1, with no ancestor check.
        if (modifier.getId() == 0 && !this.modifier.isFiltered()) {
            int[] children = dominatorTree.getChildren(-1);
            int i = 0;
            for (int child : children) {
                if (!item.addItem(child, ++i)) {
                    return;
                }
            }
        } else if (retained) {
            // A fresh IdArray serves as the tracker for the sorted walk.
            modifier.iterateSorted(SortKey.RETAINED_SIZE, false, (iterator) -> {
                iterateSet(iterator, new IdArray(), item);
            });
        } else {
            // The set's own IdTracker is used; if it is not tracking, nothing is recorded and
            // nothing is skipped.
            iterateSet(modifier.getIds(), modifier.getIdTracker(), item);
        }
    }

    // Skips objects that are dominated by an object which has already been checked
    private void iterateSet(IdIterator iterator, IdTracker checked, ItemCallback item) throws IOException {
        // Climbs each id's dominator chain until a negative dominator, and skips the id if any
        // ancestor is already in checked. Only reported ids are recorded, so a dominator must come
        // first to hide what it dominates: with A dominating B, the order A, B reports only A, but
        // B, A reports both.
        DominatorTree dominatorTree = modifier.getDominatorTree();
        int count = 0;
        boolean trackIds = checked.isTracking();
        while (iterator.hasNext()) {
            int i = iterator.next();
            boolean skip = false;
            int idom = dominatorTree.getDominator(i);
            while (!skip && idom >= 0) {
                if (checked.contains(idom)) {
                    skip = true;
                } else {
                    idom = dominatorTree.getDominator(idom);
                }
            }
            if (skip) {
                continue;
            }
            // count numbers only the reported objects; collectAboveThreshold compares it with
            // MIN_TOP_LEVEL_ITEMS.
            count++;
            if (!item.addItem(i, count)) {
                break;
            }
            if (trackIds) {
                checked.add(i);
            }
        }
    }

    /**
     * Collects the dominator-tree children of a single item, or the members of an InstanceNode,
     * whose retained size is below the item's size divided by MIN_SIZE_DIVIDER; without a tree the
     * result is empty.
     */
    public ExecutionSiteParameters calculateRetained(ItemInfo info) throws IOException {
        IntArrayParameter checked = new IntArrayParameter();

        modifier.ensureAnalysis(Analysis.Kind.DOMINATOR_TREE);
        DominatorTree dominatorTree = modifier.getDominatorTree();
        if (dominatorTree != null) {
            long threshold = minSize(info);
            if (info instanceof InstanceNode) {
                IdIterator objectIds = ((GroupNode) info).getObjectIds().iterator();
                while (objectIds.hasNext()) {
                    int objectId = objectIds.next();
                    addIfBig(checked, threshold, objectId);
                }
            } else {
                int[] children = dominatorTree.getChildren((int) info.getId());
                for (int objectId : children) {
                    addIfBig(checked, threshold, objectId);
                }
            }
        }
        return checked;
    }

    /**
     * A zero retained size on the item falls back to the snapshot's value for its id.
     */
    protected long minSize(ItemInfo info) throws IOException {
        long minSize = info.getRetainedSize();
        if (minSize == 0) {
            minSize = modifier.getRetainedSize((int) info.getId());
        }
        return minSize;
    }

    private void addIfBig(ExecutionSiteParameters checked, long threshold, int objectId) throws IOException {
        long size = modifier.getRetainedSize(objectId);
        if (size < threshold / MIN_SIZE_DIVIDER) {
            checked.add(objectId);
        }
    }

    /**
     * Count, sum and largest size of the children too small to be listed one by one.
     */
    private static class Totals {
        long maxSize = 0;
        long totalSize = 0;
        int count = 0;

        void add(long size) {
            count++;
            totalSize += size;
            maxSize = Math.max(size, maxSize);
        }
    }

    /**
     * Returning false stops the walk; count is the 1-based position among reported items.
     */
    private interface ItemCallback {
        boolean addItem(int index, int count) throws IOException;
    }

    /**
     * Picks one of four breakdowns by item kind; only the last one fills totals, so grouped
     * results report zero count, size and max.
     */
    public RetainedItemsResult describe(ItemInfo info) throws IOException {
        modifier.ensureAnalysis(Analysis.Kind.DOMINATOR_TREE);
        DominatorTree dominatorTree = modifier.getDominatorTree();
        Totals totals = new Totals();
        final List<ItemInfo> important;
        if (dominatorTree == null) {
            important = Collections.emptyList();
        } else if (info instanceof ClassNode) {
            Map<String, ClassNode> nodes1 = new HashMap<String, ClassNode>();
            Map<String, ClassObjectNode> nodes2 = new HashMap<String, ClassObjectNode>();
            IdIterator retained = ((GroupNode) info).getObjectIds().iterator();
            while (retained.hasNext()) {
                int id = retained.next();
                int[] children = dominatorTree.getChildren(id);
                for (int childId : children) {
                    groupItem(nodes1, nodes2, childId);
                }
            }
            important = mergeGroups(nodes1, nodes2);
        } else if (info instanceof InstanceNode && ((InstanceNode) info).getInstance()) {
            Map<String, ClassNode> nodes1 = new HashMap<String, ClassNode>();
            Map<String, ClassObjectNode> nodes2 = new HashMap<String, ClassObjectNode>();
            IdIterator retained = ((GroupNode) info).getObjectIds().iterator();
            while (retained.hasNext()) {
                groupItem(nodes1, nodes2, retained.next());
            }
            important = mergeGroups(nodes1, nodes2);
        } else {
            // Otherwise the children of a single object, or the members of an InstanceNode without
            // the flag, are split into listed items and totals.
            important = new ArrayList<ItemInfo>();
            long threshold = minSize(info);
            if (!(info instanceof InstanceNode)) {
                int[] children = dominatorTree.getChildren((int) info.getId());
                for (int objectId : children) {
                    addSmall(totals, important, threshold, objectId);
                }
            } else {
                IdIterator retained = ((GroupNode) info).getObjectIds().iterator();
                while (retained.hasNext()) {
                    int id = retained.next();
                    addSmall(totals, important, threshold, id);
                }
            }
        }
        return new RetainedItemsResult(important, totals.maxSize, totals.totalSize, totals.count);
    }

    /**
     * Ordinary class groups come first, then class-object groups; neither part is sorted.
     */
    private static ArrayList<ItemInfo> mergeGroups(Map<String, ClassNode> nodes1, Map<String, ClassObjectNode> nodes2) {
        ArrayList<ItemInfo> important = new ArrayList<ItemInfo>(nodes1.values());
        important.addAll(nodes2.values());
        return important;
    }

    /**
     * With a threshold of 1,000,000 and divisor 200, a child of 7,000 is listed and one of 3,000
     * only counts toward totals.
     */
    private void addSmall(Totals totals, List<ItemInfo> important, long threshold, int id) throws IOException {
        long size = modifier.getRetainedSize(id);
        if (size >= threshold / MIN_SIZE_DIVIDER) {
            important.add(modifier.getItem(id, true));
        } else {
            totals.add(size);
        }
    }

    /**
     * Builds a new object set, made current before the analysis runs. It holds the selected
     * objects or group members, the small children of expanded items, and everything each of them
     * dominates.
     */
    public ObjectSet buildResult(RetainedObjectsRequest retained) throws IOException {
        ObjectSet result = modifier.createObjectSet(true);
        modifier.setCurrentObjectSet(result.getId());
        modifier.ensureAnalysis(Analysis.Kind.DOMINATOR_TREE);
        DominatorTree dominatorTree = modifier.getDominatorTree();
        if (dominatorTree != null) {
            ExecutionSiteParameters checked = new IntArrayParameter();
            for (ItemInfo s : retained.getSelectedItems()) {
                if (s instanceof GroupNode) {
                    IdIterator iterator = ((GroupNode) s).getObjectIds().iterator();
                    while (iterator.hasNext()) {
                        int id = iterator.next();
                        addToResult(result, checked, id);
                    }
                } else {
                    addToResult(result, checked, (int) s.getId());
                }
            }
            for (ItemInfo s : retained.getExpandedItems()) {
                IdIterator iterator = calculateRetained(s).iterator();
                while (iterator.hasNext()) {
                    int id = iterator.next();
                    addToResult(result, checked, id);
                }
            }
            // Taking from the end makes checked a stack, so dominated subtrees are added depth
            // first, each child resolved before it is added.
            while (!checked.isEmpty()) {
                int i = checked.removeAt(checked.size() - 1);
                int[] children = dominatorTree.getChildren(i);
                for (int child : children) {
                    ObjectEntry entry = modifier.getEntry(child);
                    modifier.resolve(entry);
                    result.add(entry, child);
                    if (!entry.getType().isScalar()) {
                        // scalar objects do not have any references anyway
                        checked.add(child);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Resolves and adds one object, then queues it so the loop in buildResult also adds what it
     * dominates.
     */
    private void addToResult(ObjectSet result, ExecutionSiteParameters checked, int id) throws IOException {
        ObjectRecord entry = modifier.getEntry(id);
        modifier.resolve(entry);
        result.add(entry, id);
        checked.add(id);
    }

    /**
     * Total size of object set 0, the base for the 1/500 cuts.
     */
    private long totalSize() {
        return modifier.getObjectSet(0).getTotalSize();
    }

}
