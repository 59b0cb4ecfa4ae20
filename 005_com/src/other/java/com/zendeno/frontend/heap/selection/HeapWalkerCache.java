/*
 * Caches results for one heap dump set that the walker delivers asynchronously. A lazy getter
 * either returns what is cached or asks the walker for it and returns null. The matching setter
 * stores the response when it arrives and clears the key's loading flag. Loading keys stop a
 * second request of the same kind while one is in flight. Reference, biggest-object and class
 * queries remember the parameters of the outstanding request, so each setter must answer the most
 * recent getter call of its kind. The guarded getters return null without requesting anything on
 * an empty cache or while forceReload is set.
 */
package com.zendeno.frontend.heap.selection;

import com.zendeno.core.snapshot.HeapDumpSetCollection;
import com.zendeno.core.snapshot.HeapDumpSetData;
import com.zendeno.core.snapshot.ItemListResult;
import com.zendeno.core.snapshot.ItemsResult;
import com.zendeno.core.snapshot.PagedList;
import com.zendeno.core.heap.snapshot.response.DominatorResponse;
import com.zendeno.core.response.failure.ErrorCollectionResponse;
import com.zendeno.core.response.failure.FailureItem;
import com.zendeno.core.response.failure.NodeCollection;
import com.zendeno.core.heap.snapshot.response.OutgoingResponse;
import com.zendeno.core.heap.snapshot.response.ReverseDominatorResponse;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.SortType;
import com.zendeno.core.util.collection.cache.Cache;
import com.zendeno.core.util.collection.cache.NodeMap;
import com.zendeno.frontend.dominator.BiggestObjectsParameters;
import com.zendeno.frontend.biggestobjects.BiggestObjectsTreeModel;
import com.zendeno.frontend.heapwalker.references.AggregationLevel;
import com.zendeno.frontend.ui.heapwalker.views.inspection.entry.InspectionEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeapWalkerCache {
    private static final String CLASSES_KEY = "classes";
    private static final String CHRONO_KEY = "chrono";
    private static final String INCOMING_KEY = "incomingReferences";
    private static final String OUTGOING_KEY = "outgoingReferences";
    private static final String DOMINATING_KEY = "dominatingReferences";
    private static final String REVERSE_DOMINATING_KEY = "reverseDominatingReferences";
    private static final String BIGGEST_OBJECTS_KEY = "biggestObjects";

    private HeapDumpSetData snapshot;
    private SelectionStep context;
    private DescriptionContext walker;
    /**
     * True only for the no-argument constructor, where snapshot, walker and context stay null; the
     * guarded getters stop before touching them.
     */
    private boolean empty;

    private ItemListResult classesResult;
    private PagedList chronoResult;
    private Map<AggregationLevel, NodeCollection> incomingReferences = new EnumMap<AggregationLevel, NodeCollection>(AggregationLevel.class);
    private Map<AggregationLevel, OutgoingResponse> outgoingReferences = new EnumMap<AggregationLevel, OutgoingResponse>(AggregationLevel.class);
    private DominatorResponse dominating;
    private ReverseDominatorResponse reverseDominating;
    /**
     * Pages of objects accumulated in the current sort order; cleared whenever the sort or
     * direction changes.
     */
    private List<HeapItem> loadedObjects = new ArrayList<HeapItem>();
    /**
     * Results are kept per query, so lookups depend on how BiggestObjectsParameters defines equals
     * and hashCode.
     */
    private Map<BiggestObjectsParameters, Listing> biggestObjects = new HashMap<BiggestObjectsParameters, Listing>();

    /**
     * Parameters of the request in flight; putBiggestObjects files the response under them.
     */
    private BiggestObjectsParameters biggestObjectsQuery;
    private SortType sortOrder;
    private boolean sortDescending;
    /**
     * Level of the incoming-reference request in flight. setIncomingReferences stores under it,
     * and EnumMap.put throws NullPointerException if no request has set it yet.
     */
    private AggregationLevel incomingKind;
    private AggregationLevel outgoingKind;

    /**
     * Class names keyed by class id, filled by setClassName and used to fill items that arrive
     * without a name.
     */
    private Cache<String> classNames = new NodeMap<String>();

    /**
     * Keys are whole lists compared element by element, so a list must not be changed after being
     * stored, or its hash no longer matches.
     */
    private Map<List<InspectionEntry>, HeapDumpSetData> pathSnapshots = new HashMap<List<InspectionEntry>, HeapDumpSetData>();
    private Map<List<InspectionEntry>, HeapDumpSetCollection> pathResults = new HashMap<List<InspectionEntry>, HeapDumpSetCollection>();

    /**
     * Synchronized set of the keys with a request outstanding. A key leaves it only through its
     * setter or reset.
     */
    private Set<String> loadingKeys = Collections.synchronizedSet(new HashSet<String>());
    /**
     * While true, isLoading answers true for every key, so the guarded getters neither return
     * cached data nor issue requests.
     */
    private boolean forceReload = false;

    public HeapWalkerCache(HeapDumpSetData snapshot, SelectionStep context, DescriptionContext walker)
    {
        this.snapshot = snapshot;
        this.walker = walker;
        this.context = context;
        this.empty = false;
    }

    public HeapWalkerCache()
    {
        this.empty = true;
    }

    public HeapDumpSetData getSnapshot()
    {
        return snapshot;
    }

    public void setForceReload(boolean value)
    {
        forceReload = value;
    }

    public void resolveClassNames(List<HeapItem> items)
    {
        if (items == null) return;
        for (HeapItem item : items) {
            resolveClassName(item);
        }
    }

    public void resolveClassName(HeapItem item)
    {
        // Only items still lacking a name are touched, and only when a name was recorded earlier
        // for the same class id.
        if (item != null && item.getClassName() == null) {
            String name = classNames.get(item.getClassId());
            if (name != null) item.setClassName(name);
        }
    }

    public void setClassName(HeapItem item, String name)
    {
        item.setClassName(name);
        classNames.put(item.getClassId(), name);
    }

    public SelectionStep getContext()
    {
        return context;
    }

    public ItemListResult getClasses(boolean postpone)
    {
        if (empty || isLoading(CLASSES_KEY)) return null;
        // A cached result is reused unless the caller postpones and the result's flag is unset.
        // Example: cached result with flag false and postpone true leads to a new request and a
        // null return.
        if (classesResult != null && (!postpone || classesResult.isFlag())) return classesResult;
        markLoading(CLASSES_KEY);
        walker.requestClasses(snapshot, postpone);
        return null;
    }

    public void setClasses(ItemListResult classesResult)
    {
        this.classesResult = classesResult;
        finishLoading(CLASSES_KEY);
    }

    public PagedList getChrono()
    {
        if (empty || isLoading(CHRONO_KEY)) return null;
        if (chronoResult == null) {
            markLoading(CHRONO_KEY);
            walker.requestChrono(snapshot);
            return null;
        }
        return chronoResult;
    }

    public void setChrono(PagedList rows)
    {
        chronoResult = rows;
        finishLoading(CHRONO_KEY);
    }

    public NodeCollection getIncomingReferences(AggregationLevel level)
    {
        if (empty || isLoading(INCOMING_KEY)) return null;
        NodeCollection refs = incomingReferences.get(level);
        // A response whose first item is stale is treated as missing, which triggers a fresh
        // request for this level.
        if (isStale(refs)) refs = null;
        if (refs == null) {
            // Only one level can be outstanding, because INCOMING_KEY blocks further requests
            // until setIncomingReferences runs.
            incomingKind = level;
            markLoading(INCOMING_KEY);
            walker.requestIncomingReferences(snapshot, level);
            return null;
        }
        return refs;
    }

    public void setIncomingReferences(NodeCollection refs)
    {
        incomingReferences.put(incomingKind, refs);
        finishLoading(INCOMING_KEY);
    }

    public OutgoingResponse getOutgoingReferences(AggregationLevel level)
    {
        if (empty || isLoading(OUTGOING_KEY)) return null;
        OutgoingResponse refs = outgoingReferences.get(level);
        if (isStale(refs)) refs = null;
        if (refs == null) {
            this.outgoingKind = level;
            markLoading(OUTGOING_KEY);
            walker.requestOutgoingReferences(snapshot, level);
            return null;
        }
        return refs;
    }

    public void setOutgoingReferences(OutgoingResponse refs)
    {
        outgoingReferences.put(outgoingKind, refs);
        finishLoading(OUTGOING_KEY);
    }

    public DominatorResponse getDominating()
    {
        if (empty || isLoading(DOMINATING_KEY)) return null;
        // Dropping a stale response leaves the field null until the new one is set.
        if (isStale(dominating)) dominating = null;
        if (dominating == null) {
            markLoading(DOMINATING_KEY);
            walker.requestDominating(snapshot);
            return null;
        }
        return dominating;
    }

    public void setDominating(DominatorResponse refs)
    {
        dominating = refs;
        finishLoading(DOMINATING_KEY);
    }

    public ReverseDominatorResponse getReverseDominating()
    {
        if (empty || isLoading(REVERSE_DOMINATING_KEY)) return null;
        if (isStale(reverseDominating)) reverseDominating = null;
        if (reverseDominating == null) {
            markLoading(REVERSE_DOMINATING_KEY);
            walker.requestReverseDominating(snapshot);
            return null;
        }
        return reverseDominating;
    }

    public void setReverseDominating(ReverseDominatorResponse refs)
    {
        reverseDominating = refs;
        finishLoading(REVERSE_DOMINATING_KEY);
    }

    // A response counts as stale when its first item reports so
    private boolean isStale(ErrorCollectionResponse response)
    {
        // A null or empty response counts as fresh. Otherwise the first item must be a
        // FailureItem, or the cast fails.
        if (response == null) return false;
        Collection items = response.getItems();
        if (items.isEmpty()) return false;
        return ((FailureItem) items.iterator().next()).isStale();
    }

    public List<HeapItem> loadObjects(int expected, SortType sort, boolean descending)
    {
        // A change of sort type or direction invalidates every page loaded so far.
        if (sortOrder != sort || descending != sortDescending) {
            loadedObjects.clear();
        }
        sortOrder = sort;
        sortDescending = descending;
        if (loadedObjects.size() < expected) {
            // The second argument is true only when nothing is loaded, marking a fresh load. Only
            // the shortfall is requested: with 40 loaded and 100 expected, 60 are asked for and
            // the 40 are returned at once.
            walker.requestObjects(snapshot, loadedObjects.size() == 0, expected - loadedObjects.size(), sort, descending);
            if (loadedObjects.size() == 0) return null;
            return loadedObjects;
        }
        return loadedObjects;
    }

    public List<HeapItem> appendObjects(ItemsResult result)
    {
        loadedObjects.addAll(result.getItems());
        // The sort reported by the result replaces the requested one, so a later loadObjects with
        // a different sort clears the list.
        sortOrder = result.getSummary();
        return loadedObjects;
    }

    public Listing getBiggestObjects(BiggestObjectsParameters input)
    {
        if (empty || isLoading(BIGGEST_OBJECTS_KEY)) return null;
        Listing result = biggestObjects.get(input);
        if (result == null) {
            biggestObjectsQuery = input;
            markLoading(BIGGEST_OBJECTS_KEY);
            walker.requestBiggestObjects(snapshot, input.getBiggestObjectsGroupingOptions());
            return null;
        }
        return result;
    }

    /**
     * Wraps the delivered list and files it under the parameters of the last getBiggestObjects
     * request. The summary stays null for the caller to fill.
     */
    public Listing putBiggestObjects(List<HeapItem> overview)
    {
        Listing result = new Listing(overview);
        biggestObjects.put(biggestObjectsQuery, result);
        finishLoading(BIGGEST_OBJECTS_KEY);
        return result;
    }

    public void putPathSnapshot(List<InspectionEntry> path, HeapDumpSetData snapshot)
    {
        pathSnapshots.put(path, snapshot);
    }

    public boolean hasPath(List<InspectionEntry> path)
    {
        // True if either a snapshot or a result has been stored for the path.
        return pathSnapshots.containsKey(path) || pathResults.containsKey(path);
    }

    public HeapDumpSetData getPathSnapshot(List<InspectionEntry> path)
    {
        return pathSnapshots.get(path);
    }

    public void putPathResult(List<InspectionEntry> path, HeapDumpSetCollection result)
    {
        pathResults.put(path, result);
    }

    public HeapDumpSetCollection getPathResult(List<InspectionEntry> path)
    {
        return pathResults.get(path);
    }

    private boolean isLoading(String key)
    {
        return forceReload || loadingKeys.contains(key);
    }

    private void markLoading(String key)
    {
        loadingKeys.add(key);
    }

    private void finishLoading(String key)
    {
        loadingKeys.remove(key);
    }

    /**
     * Only the loading markers are cleared and cached results stay, so a getter still waiting on a
     * value issues its request again on its next call.
     */
    public void reset()
    {
        loadingKeys.clear();
    }

    /**
     * Pairs a biggest-objects list with an optional tree model summary. The constructor leaves the
     * summary null.
     */
    public static class Listing {
        public List<HeapItem> objects;
        public BiggestObjectsTreeModel summary;

        public Listing(List<HeapItem> objects)
        {
            this.objects = objects;
        }
    }
}
