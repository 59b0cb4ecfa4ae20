/*
 * Caches the heap data for one snapshot key and fetches it on demand. Each getter returns the
 * cached value, or, when nothing is cached, asks the dump context to load it and returns the value
 * held now, usually null. Results come back in through the matching setters (setRootNode,
 * setSummary, setTree, setOverview, putNode, addEntry, createCache). A model built with the
 * no-argument constructor is empty, and every loading getter then returns null without calling the
 * dump context. The model also tracks expansion of the object list entries and keeps a count of
 * expanded ones.
 */
package com.zendeno.frontend.heap;

import com.zendeno.core.model.FilterCriterion;
import com.zendeno.core.model.MethodId;
import com.zendeno.core.model.SortOrder;
import com.zendeno.core.comm.payload.CallTree;
import com.zendeno.core.comm.payload.HeapInfoReply;
import com.zendeno.core.comm.payload.ListWithCountResponse;
import com.zendeno.core.comm.payload.ObjectListReply;
import com.zendeno.core.comm.payload.OverviewStats;
import com.zendeno.core.comm.payload.RootNodeReply;
import com.zendeno.core.comm.payload.WrapperResponse;
import com.zendeno.frontend.common.ui.tree.TreeViewType;
import com.zendeno.frontend.views.heap.analysis.tree.render.TreeRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallTreeModel {
    private HeapInfoReply profileKey;
    private ViewDescriptor descriptor;
    private DumpContext heapView;
    /**
     * True only for the no-argument constructor; the other constructor leaves it false, and then
     * profileKey and heapView are set.
     */
    private boolean empty;
    private RootNodeReply rootNode;
    private CallTree primaryTree;
    private CallTree secondaryTree;
    private Map<MethodId, WrapperResponse> nodesByKey = new HashMap<>();
    private List<ObjectListReply> entries = new ArrayList<>();
    private ListWithCountResponse summary;
    private EnumMap<TreeViewType, CachedTree> cache = new EnumMap<>(TreeViewType.class);
    /**
     * Remembers which tree view type getCache requested, so createCache can file the returned tree
     * under that type.
     */
    private TreeViewType pendingKey;
    private SortOrder sortOrder = SortOrder.UNSORTED;
    private OverviewStats overview;
    /**
     * Chooses the slot setTree fills. It is set by whichever tree getter last started a load, so a
     * tree must arrive before the other getter starts its own load.
     */
    private boolean useSecondaryTree;
    /**
     * Number of entries whose expanded flag is on. It changes only through updateExpanded, and
     * hasExpanded reads it.
     */
    private int expandedCount = 0;

    public CallTreeModel(HeapInfoReply profileKey, ViewDescriptor viewDescriptor, DumpContext panelRef) {
        this.profileKey = profileKey;
        heapView = panelRef;
        descriptor = viewDescriptor;
    }

    public CallTreeModel() {
        empty = true;
    }

    public HeapInfoReply getProfileKey() {
        return profileKey;
    }

    public ViewDescriptor getDescriptor() {
        return descriptor;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(SortOrder sortOrder) {
        // Clearing the entries makes the next getEntry(0) reload the list from the start in the
        // new order.
        this.sortOrder = sortOrder;
        entries.clear();
    }

    public RootNodeReply getRootNode() {
        if (empty) {
            return null;
        } else {
            if (rootNode == null)
                heapView.loadRootNode(profileKey);
            return rootNode;
        }
    }

    public void setRootNode(RootNodeReply rootNode) {
        this.rootNode = rootNode;
    }

    public ListWithCountResponse getSummary() {
        if (empty) {
            return null;
        } else {
            if (summary == null) {
                heapView.loadSummary(profileKey);
            }
            return summary;
        }
    }

    public void setSummary(ListWithCountResponse summary) {
        this.summary = summary;
    }

    public CallTree getPrimaryTree() {
        if (empty) {
            return null;
        } else {
            if (primaryTree == null) {
                useSecondaryTree = false;
                heapView.loadTree(profileKey, false);
            }
            return primaryTree;
        }
    }

    public CallTree getSecondaryTree() {
        if (empty) {
            return null;
        } else {
            if (secondaryTree == null) {
                useSecondaryTree = true;
                heapView.loadTree(profileKey, true);
            }
            return secondaryTree;
        }
    }

    /**
     * Stores into the secondary or primary slot according to the getter that last started a load.
     * For example, getSecondaryTree() with no tree cached sets the flag to true, so the next
     * setTree fills secondaryTree.
     */
    public void setTree(CallTree tree) {
        if (useSecondaryTree) {
            secondaryTree = tree;
        } else {
            primaryTree = tree;
        }
    }

    public OverviewStats getOverview() {
        if (empty) {
            return null;
        } else {
            if (overview == null) {
                heapView.loadOverview(profileKey);
            }
            return overview;
        }
    }

    public void setOverview(OverviewStats overview) {
        this.overview = overview;
    }

    /**
     * Node lookup works the same lazy way, keyed by method id; putNode keys by the id inside the
     * node's info, so that id must match what callers look up.
     */
    public WrapperResponse getNodeByKey(MethodId key) {
        if (empty) {
            return null;
        }
        WrapperResponse node = nodesByKey.get(key);
        if (node == null) {
            heapView.loadNode(key);
        }
        return node;
    }

    public void putNode(WrapperResponse node) {
        nodesByKey.put(node.getInfo().getMethodId(), node);
    }

    public ObjectListReply getEntry(int index) {
        if (empty) {
            return null;
        } else {
            // Reading one past the end requests the next batch. The second argument is true only
            // for index 0, which marks a fresh load. The call returns null until addEntry appends
            // the results.
            if (index == entries.size()) {
                heapView.loadEntries(profileKey, index == 0, sortOrder);
                return null;
            }
            return entries.get(index);
        }
    }

    public void addEntry(ObjectListReply entry) {
        entries.add(entry);
    }

    public void collapseAll() {
        for (ObjectListReply objectListReply : entries) {
            updateExpanded(objectListReply, false);
        }
    }

    /**
     * Expands entries 0 through lastIndex, both included, so lastIndex must be below
     * getEntryCount().
     */
    public void expandTo(int lastIndex) {
        for (int i = 0; i <= lastIndex; i++) {
            ObjectListReply entry = entries.get(i);
            updateExpanded(entry, true);
        }
    }

    /**
     * Collects the object ids of expanded entries in list order.
     */
    public Collection<Long> getExpandedIds() {
        List<Long> ids = new ArrayList<Long>();
        for (ObjectListReply entry : entries) {
            if (entry.isExpanded()) {
                ids.add(entry.getObject().getId());
            }
        }
        return ids;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void setExpanded(int index, boolean expand) {
        // Goes through getEntry, so an index equal to the entry count first requests a load.
        ObjectListReply entry = getEntry(index);
        updateExpanded(entry, expand);
    }

    public boolean hasExpanded() {
        return expandedCount > 0;
    }

    /**
     * The count changes only when the flag actually flips. Expanding an entry that is already
     * expanded leaves the count as it is, so hasExpanded stays accurate.
     */
    private void updateExpanded(ObjectListReply entry, boolean expand) {
        if (entry.isExpanded()) {
            if (!expand) {
                expandedCount--;
            }
        } else if (expand) {
            expandedCount++;
        }
        entry.setExpanded(expand);
    }

    public CachedTree getCache(TreeViewType key) {
        if (empty) {
            return null;
        }
        CachedTree result = cache.get(key);
        // On a miss the requested type is saved before the load, so the following createCache call
        // stores under it.
        if (result == null) {
            pendingKey = key;
            heapView.loadCachedTree(profileKey);
            result = null;
        }
        return result;
    }

    /**
     * Files the new tree under the type from the most recent getCache miss; a second miss before
     * this call would replace that type.
     */
    public CachedTree createCache(final List<FilterCriterion> criteria) {
        CachedTree cache = new CachedTree(criteria);
        this.cache.put(pendingKey, cache);
        return cache;
    }

    public static class CachedTree {
        public List<FilterCriterion> items;
        public TreeRenderer renderer;

        public CachedTree(final List<FilterCriterion> items) {
            this.items = items;
        }
    }

}
