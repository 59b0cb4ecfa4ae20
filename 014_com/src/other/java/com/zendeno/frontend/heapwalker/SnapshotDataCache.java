/*
 * Caches the results of heap snapshot queries for one snapshot handle. Most getters either return
 * a stored result or send a request to the HeapWalkerView backend and return null. The matching
 * setter stores the answer when it arrives. A string key in inProgress marks each kind of request
 * that is in flight, so repeated calls do not resend while waiting. Reference and biggest-object
 * results are keyed by the mode or parameters last requested, so the setter must answer that
 * request. A detached cache, made with the no-argument constructor, has no backend, and its
 * guarded getters return null.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.SortOrder;
import com.zendeno.core.comm.snapshot.ChronoList;
import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ObjectListResponse;
import com.zendeno.core.snapshot.ObjectResponse;
import com.zendeno.core.comm.snapshot.heap.AggregateEntry;
import com.zendeno.core.comm.snapshot.heap.AggregateGraph;
import com.zendeno.core.comm.snapshot.heap.AggregateTree;
import com.zendeno.core.comm.snapshot.heap.DominatorTree;
import com.zendeno.core.comm.snapshot.heap.ObjectSetResult;
import com.zendeno.core.comm.snapshot.heap.ReverseDominatorTree;
import com.zendeno.core.util.collections.maps.ClassLookup;
import com.zendeno.core.util.collections.maps.ClassMap;
import com.zendeno.frontend.heapwalker.dominator.AggregateMode;
import com.zendeno.frontend.dominator.BiggestObjectsParameters;
import com.zendeno.frontend.dominator.BiggestObjectsTreeView;
import com.zendeno.frontend.views.heap.analysis.inspection.options.InspectionOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SnapshotDataCache {

    /**
     * Each key names one kind of request in the inProgress set.
     */
    private static final String CLASSES_KEY = "classes";
    private static final String CHRONO_KEY = "chrono";
    private static final String INCOMING_KEY = "incomingReferences";
    private static final String OUTGOING_KEY = "outgoingReferences";
    private static final String DOMINATING_KEY = "dominatingReferences";
    private static final String REVERSE_DOMINATING_KEY = "reverseDominatingReferences";
    private static final String BIGGEST_KEY = "biggestObjects";

    private HeapDumpSetData snapshotHandle;
    private SelectionStep loader;
    private HeapWalkerView backend;
    private boolean detached;

    private ObjectListResponse classList;
    private ChronoList chronoList;
    private Map<AggregateMode, AggregateTree> incomingRefs = new EnumMap<AggregateMode, AggregateTree>(AggregateMode.class);
    private Map<AggregateMode, AggregateGraph> outgoingRefs = new EnumMap<AggregateMode, AggregateGraph>(AggregateMode.class);
    private DominatorTree dominatingRefs;
    private ReverseDominatorTree reverseDominatingRefs;
    private List<BaseTreeModel> pendingObjects = new ArrayList<BaseTreeModel>();
    private Map<BiggestObjectsParameters, BiggestObjectsResult> biggestObjectsByKey =
        new HashMap<BiggestObjectsParameters, BiggestObjectsResult>();
    private BiggestObjectsParameters biggestKey;
    private SortOrder sortOrder;
    private boolean includeHidden;
    /**
     * incomingKey, outgoingKey and biggestKey hold the key of the last request sent, and the
     * matching setter files its answer under that key.
     */
    private AggregateMode incomingKey;
    private AggregateMode outgoingKey;
    /**
     * Holds labels given by renameObject, keyed by object address, so resolveName can restore them
     * on later models.
     */
    private ClassLookup<String> stringTable = new ClassMap<String>();
    private Map<List<InspectionOption>, HeapDumpSetData> pathResults =
        new HashMap<List<InspectionOption>, HeapDumpSetData>();
    private Map<List<InspectionOption>, HeapDumpSetCollection> pathTrees =
        new HashMap<List<InspectionOption>, HeapDumpSetCollection>();

    /**
     * Holds the keys of requests that have been sent and not yet answered.
     */
    private Set<String> inProgress = Collections.synchronizedSet(new HashSet<String>());
    /**
     * While true, isLoading reports every kind as loading, so every guarded getter returns null
     * without sending a request.
     */
    private boolean loadAll = false;

    public SnapshotDataCache(HeapDumpSetData snapshotHandle, SelectionStep loader, HeapWalkerView backend) {
        this.snapshotHandle = snapshotHandle;
        this.backend = backend;
        this.loader = loader;
        this.detached = false;
    }

    public SnapshotDataCache() {
        this.detached = true;
    }

    public HeapDumpSetData getSnapshotHandle() {
        return snapshotHandle;
    }

    public void setLoadAll(boolean loadAll) {
        this.loadAll = loadAll;
    }

    public void resolveNames(List<BaseTreeModel> objectPath) {
        if (objectPath == null) {
            return;
        }
        for (BaseTreeModel selected : objectPath) {
            resolveName(selected);
        }
    }

    public void resolveName(BaseTreeModel objectPath) {
        // A model that already has a label keeps it. Otherwise the stored label for its address is
        // used, if there is one.
        if (objectPath == null || objectPath.getLabel() != null) {
            return;
        }
        String label = stringTable.lookup(objectPath.getAddress());
        if (label != null) {
            objectPath.setLabel(label);
        }
    }

    public void renameObject(BaseTreeModel model, String newName) {
        model.setLabel(newName);
        stringTable.store(model.getAddress(), newName);
    }

    public SelectionStep getLoader() {
        return loader;
    }

    public ObjectListResponse getClassList(boolean all) {
        if (detached || isLoading(CLASSES_KEY)) {
            return null;
        }
        // A cached list is reused when a partial list is enough, or when it is complete. Asking
        // with all=true after a partial load sends a new request.
        if (classList != null && (!all || classList.isComplete())) {
            return classList;
        }
        markLoading(CLASSES_KEY);
        backend.requestObjects(snapshotHandle, all);
        return null;
    }

    public void setClassList(ObjectListResponse classList) {
        this.classList = classList;
        unmarkLoading(CLASSES_KEY);
    }
    
    public ChronoList getChronoList() {
        if (detached || isLoading(CHRONO_KEY)) {
            return null;
        }
        if (chronoList == null) {
            markLoading(CHRONO_KEY);
            backend.requestInstances(snapshotHandle);
            return null;
        }
        return chronoList;
    }

    public void setChronoList(ChronoList chronoList) {
        this.chronoList = chronoList;
        unmarkLoading(CHRONO_KEY);
    }
    
    public AggregateTree getIncomingReferences(AggregateMode level) {
        if (detached || isLoading(INCOMING_KEY)) {
            return null;
        }
        AggregateTree entries = incomingRefs.get(level);
        // A cached tree that isResultEmpty flags is treated as missing and requested again.
        if (isResultEmpty(entries)) {
            entries = null;
        }
        if (entries == null) {
            // The level is remembered so that setIncomingReferences stores the answer under it.
            // The loading mark means only one level can be in flight at a time.
            this.incomingKey = level;
            markLoading(INCOMING_KEY);
            backend.requestClassesOf(snapshotHandle, level);
            return null;
        }
        return entries;
    }

    public void setIncomingReferences(AggregateTree entries) {
        // The answer is stored under the level of the last request, not under a level carried by
        // the answer.
        incomingRefs.put(incomingKey, entries);
        unmarkLoading(INCOMING_KEY);
    }

    public AggregateGraph getOutgoingReferences(AggregateMode level) {
        if (detached || isLoading(OUTGOING_KEY)) {
            return null;
        }
        AggregateGraph entries = outgoingRefs.get(level);
        if (isResultEmpty(entries)) {
            entries = null;
        }
        if (entries == null) {
            // Works like the incoming case: the requested level is kept so that
            // setOutgoingReferences can file the graph.
            this.outgoingKey = level;
            markLoading(OUTGOING_KEY);
            backend.requestReferrers(snapshotHandle, level);
            return null;
        }
        return entries;
    }

    public void setOutgoingReferences(AggregateGraph aggregateGraph) {
        outgoingRefs.put(outgoingKey, aggregateGraph);
        unmarkLoading(OUTGOING_KEY);
    }

    public DominatorTree getDominatingReferences() {
        if (detached || isLoading(DOMINATING_KEY)) {
            return null;
        }
        // A tree flagged as an empty result is dropped here, so the same call sends a new request.
        if (isResultEmpty(dominatingRefs)) {
            dominatingRefs = null;
        }
        if (dominatingRefs == null) {
            markLoading(DOMINATING_KEY);
            backend.requestIncoming(snapshotHandle);
            return null;
        }
        return dominatingRefs;
    }

    public void setDominatingReferences(DominatorTree dominatorTree) {
        dominatingRefs = dominatorTree;
        unmarkLoading(DOMINATING_KEY);
    }

    public ReverseDominatorTree getReverseDominatingReferences() {
        if (detached || isLoading(REVERSE_DOMINATING_KEY)) {
            return null;
        }
        if (isResultEmpty(reverseDominatingRefs)) {
            reverseDominatingRefs = null;
        }
        if (reverseDominatingRefs == null) {
            markLoading(REVERSE_DOMINATING_KEY);
            backend.requestOutgoing(snapshotHandle);
            return null;
        }
        return reverseDominatingRefs;
    }

    /**
     * Returns true only when the first root entry reports isEmptyResult. A null result or one
     * without entries returns false, so a null result is requested again through its own null
     * check.
     */
    private boolean isResultEmpty(ObjectSetResult tree) {
        if (tree == null) {
            return false;
        }
        Collection rootNodes = tree.getEntries();
        if (rootNodes.isEmpty()) {
            return false;
        }
        return ((AggregateEntry) rootNodes.iterator().next()).isEmptyResult();
    }

    public void setReverseDominatingReferences(ReverseDominatorTree reverseDominatorTree) {
        reverseDominatingRefs = reverseDominatorTree;
        unmarkLoading(REVERSE_DOMINATING_KEY);
    }

    public List<BaseTreeModel> getObjectPage(int pageSize, SortOrder order, boolean includeHidden) {
        // Changing the sort order or the hidden flag discards the objects gathered so far, because
        // they were fetched under the old settings.
        if (sortOrder != order || includeHidden != this.includeHidden) {
            pendingObjects.clear();
        }
        sortOrder = order;
        this.includeHidden = includeHidden;

        // Asks only for the missing count. For example, pageSize 50 with 20 held requests 30 and
        // returns the 20. The second argument is true when nothing is held. In that case the
        // method returns null until addPage supplies entries.
        if (pendingObjects.size() < pageSize) {
            backend.requestSearch(snapshotHandle, pendingObjects.size() == 0, pageSize - pendingObjects.size(), order, includeHidden);
            if (pendingObjects.size() == 0) {
                return null;
            } else {
                return pendingObjects;
            }
        } else {
            return pendingObjects;
        }
    }

    public List<BaseTreeModel> addPage(ObjectResponse membersTable) {
        // Entries are appended to the accumulating list, and that same list is returned so callers
        // see every page so far.
        pendingObjects.addAll(membersTable.getEntries());
        return pendingObjects;
    }

    public BiggestObjectsResult getBiggestObjects(BiggestObjectsParameters key) {
        if (detached || isLoading(BIGGEST_KEY)) {
            return null;
        }
        BiggestObjectsResult result = biggestObjectsByKey.get(key);
        // A new parameter set sends a request and is remembered so that createBiggestObjects can
        // store the result under it.
        if (result == null) {
            biggestKey = key;
            markLoading(BIGGEST_KEY);
            backend.requestBiggestObjects(snapshotHandle, key.getGroupingOptions());
            return null;
        } else {
            return result;
        }
    }

    public BiggestObjectsResult createBiggestObjects(List<BaseTreeModel> results) {
        // Wraps the results, stores them under the parameters of the last request, and clears the
        // loading mark.
        BiggestObjectsResult biggestObjects = new BiggestObjectsResult(results);
        biggestObjectsByKey.put(biggestKey, biggestObjects);
        unmarkLoading(BIGGEST_KEY);
        return biggestObjects;
    }

    public void putQueryResult(List<InspectionOption> options, HeapDumpSetData result) {
        pathResults.put(options, result);
    }

    public boolean hasQueryResult(List<InspectionOption> options) {
        // True if either map has the options, so a match may be only a path tree and
        // getQueryResult can then return null.
        return pathResults.containsKey(options) || pathTrees.containsKey(options);
    }

    public HeapDumpSetData getQueryResult(List<InspectionOption> options) {
        return pathResults.get(options);
    }

    public void putPathResult(List<InspectionOption> options, HeapDumpSetCollection result) {
        pathTrees.put(options, result);
    }

    public HeapDumpSetCollection getPathResult(List<InspectionOption> options) {
        return pathTrees.get(options);
    }

    private boolean isLoading(String key) {
        // loadAll overrides the per-key check and makes every kind report as loading.
        return loadAll || inProgress.contains(key);
    }

    private void markLoading(String key) {
        inProgress.add(key);
    }

    private void unmarkLoading(String key) {
        inProgress.remove(key);
    }

    public void clearLoading() {
        // Drops every in-flight mark, so the next getter call for any kind sends a new request.
        inProgress.clear();
    }

    /**
     * Pairs the biggest-object list with a tree view model in a public field. The constructor
     * leaves that field unset.
     */
    public static class BiggestObjectsResult {

        public List<BaseTreeModel> objects;
        public BiggestObjectsTreeView tableModel;

        public BiggestObjectsResult(List<BaseTreeModel> objects) {
            this.objects = objects;
        }
    }
}
