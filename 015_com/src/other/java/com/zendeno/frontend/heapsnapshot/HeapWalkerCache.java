/*
 * Caches the data that the heap walker shows for one selection step and drives its asynchronous
 * loading. Each loading getter either returns cached data or, on a miss, marks a pending key, asks
 * the frame to fetch the data and returns null; the matching setter stores the result and clears
 * the key. While a key is pending or forceReload is set, and always in the offline instance, these
 * getters return null and request nothing. Reference results whose first entry reports being
 * outdated are refetched. Object lists grow batch by batch, and separate maps cache names by
 * object id and derived snapshots and query results by selection element list.
 */
package com.zendeno.frontend.heapsnapshot;

import com.zendeno.core.objects.ObjectInfo;
import com.zendeno.core.objects.ObjectSortKey;
import com.zendeno.core.snapshot.heap.ChronoData;
import com.zendeno.core.snapshot.heap.ClassData;
import com.zendeno.core.snapshot.heap.ObjectListResult;
import com.zendeno.core.snapshot.heap.ObjectSet;
import com.zendeno.core.snapshot.heap.QueryResult;
import com.zendeno.core.snapshot.heap.references.DominatingReferences;
import com.zendeno.core.snapshot.heap.references.IncomingReferences;
import com.zendeno.core.snapshot.heap.references.OutgoingReferences;
import com.zendeno.core.snapshot.heap.references.ReferenceEntry;
import com.zendeno.core.snapshot.heap.references.ReferenceResult;
import com.zendeno.core.snapshot.heap.references.ReverseDominatingReferences;
import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.primitives.LongKeyedMap;
import com.zendeno.frontend.heap.walker.views.objects.biggest.BiggestObjectsSettings;
import com.zendeno.frontend.heap.walker.views.objects.biggest.BiggestObjectsSummary;
import com.zendeno.frontend.heap.walker.views.objects.references.ReferenceType;
import com.zendeno.frontend.heap.walker.views.selection.steps.SelectionElement;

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

	/**
	 * These keys go into pendingLoads, and because a pending key blocks further requests, at most
	 * one request of each kind is in flight.
	 */
	private static final String CLASSES_KEY = "classes";
	private static final String CHRONO_KEY = "chrono";
	private static final String INCOMING_KEY = "incomingReferences";
	private static final String OUTGOING_KEY = "outgoingReferences";
	private static final String DOMINATING_KEY = "dominatingReferences";
	private static final String REVERSE_DOMINATING_KEY = "reverseDominatingReferences";
	private static final String BIGGEST_OBJECTS_KEY = "biggestObjects";
	private ObjectSet snapshot;
	private SelectionStep owner;
	private HeapWalkerFrame view;
	/**
	 * True only for the no-argument instance, which has no snapshot or view; the loading getters
	 * check it before they touch view.
	 */
	private boolean offline;
	private ClassData classes;
	private ChronoData chrono;
	/**
	 * Results are kept per reference type, but only one request of each kind is in flight, so
	 * pendingIncoming and pendingOutgoing record which type the next setter result belongs to.
	 */
	private Map<ReferenceType, IncomingReferences> incomingCache = new EnumMap<ReferenceType, IncomingReferences>(ReferenceType.class);
	private Map<ReferenceType, OutgoingReferences> outgoingCache = new EnumMap<ReferenceType, OutgoingReferences>(ReferenceType.class);
	private DominatingReferences dominatingCache;
	private ReverseDominatingReferences reverseDominatingCache;
	/**
	 * Holds the objects fetched so far in the current sort order; fetchObjects clears it when the
	 * sort key or direction changes.
	 */
	private List<ObjectInfo> objectList = new ArrayList<ObjectInfo>();
    private Map<BiggestObjectsSettings, BiggestObjects> biggestObjectsCache = new HashMap<BiggestObjectsSettings, BiggestObjects>();
    private BiggestObjectsSettings pendingBiggestKey;
	private ObjectSortKey sortKey;
	private boolean sortAscending;
	private ReferenceType pendingIncoming;
	private ReferenceType pendingOutgoing;
	private AbstractLongMap<String> nameCache = new LongKeyedMap<String>();
	private Map<List<SelectionElement>, ObjectSet> snapshotCache = new HashMap<List<SelectionElement>, ObjectSet>();
	private Map<List<SelectionElement>, QueryResult> queryCache = new HashMap<List<SelectionElement>, QueryResult>();
	/**
	 * The synchronized wrapper guards each add, remove and contains call with one lock.
	 */
	private Set<String> pendingLoads = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * While true, isLoadPending reports every key as pending, so all loading getters return null
	 * without requesting anything.
	 */
	private boolean forceReload = false;

	public HeapWalkerCache(ObjectSet snapshot, SelectionStep owner, HeapWalkerFrame view) {
		this.snapshot = snapshot;
		this.view = view;
		this.owner = owner;

		offline = false;
	}

	public HeapWalkerCache() {
		offline = true;
	}

	public ObjectSet getSnapshot() {
		return snapshot;
	}

	public void setForceReload(boolean reload) {
		forceReload = reload;
	}

	public void resolveNames(List<ObjectInfo> refs) {
		if (refs == null) {
			return;
		}

		for (ObjectInfo ref : refs) {
			resolveName(ref);
		}
	}

	/**
	 * A name already set on the object is kept, and a miss in nameCache leaves the name null.
	 */
	public void resolveName(ObjectInfo ref) {
		if (ref == null || ref.getName() != null) {
			return;
		}

		String name = nameCache.get(ref.getId());
		if (name != null) {
			ref.setName(name);
		}
	}

	/**
	 * The name is stored under the object id, so a later resolveName on another ObjectInfo with
	 * the same id picks it up.
	 */
	public void cacheName(ObjectInfo ref, String name) {
		ref.setName(name);
		nameCache.put(ref.getId(), name);
	}

    public SelectionStep getSource() {
		return owner;
	}

	public ClassData getClasses(boolean full) {
		if (offline || isLoadPending(CLASSES_KEY)) {
			return null;
		}

		// A cached result without full data counts as a miss only when full data is asked for:
		// after a partial load, getClasses(false) returns it, while getClasses(true) requests
		// again and returns null.
		if (classes == null || full && !classes.hasFullData()) {
			// Marking before the request makes repeated calls return null until setClasses
			// arrives, instead of issuing duplicate requests.
			markLoadPending(CLASSES_KEY);
			view.requestClasses(snapshot, full);
			return null;
		} else {
			return classes;
		}
	}

	public void setClasses(ClassData classes) {
		this.classes = classes;
		clearLoadPending(CLASSES_KEY);
	}

	public ChronoData getChrono() {
		if (offline || isLoadPending(CHRONO_KEY)) {
			return null;
		}

		if (chrono == null) {
			markLoadPending(CHRONO_KEY);
			view.requestChrono(snapshot);
			return null;
		} else {
			return chrono;
		}
	}

	public void setChrono(ChronoData chrono) {
		this.chrono = chrono;
		clearLoadPending(CHRONO_KEY);
	}

	public IncomingReferences getIncomingReferences(ReferenceType ref) {
		// The pending key is shared by all reference types, so while one type is loading, a
		// request for another type also returns null.
		if (offline || isLoadPending(INCOMING_KEY)) {
			return null;
		}

		IncomingReferences refs = incomingCache.get(ref);
		// A stale result is treated like a missing one: it is requested again.
		if (isStale((ReferenceResult) refs)) {
			refs = null;
		}

		if (refs == null) {
			pendingIncoming = ref;
			markLoadPending(INCOMING_KEY);
			view.requestIncomingReferences(snapshot, ref);
			return null;
		} else {
			return refs;
		}
	}

	public void setIncomingReferences(IncomingReferences refs) {
        // The result is filed under the type of the last request; pendingIncoming cannot change in
        // between, because the pending key blocks new requests until this call clears it.
        incomingCache.put(pendingIncoming, refs);
		clearLoadPending(INCOMING_KEY);
	}

	public OutgoingReferences getOutgoingReferences(ReferenceType ref) {
		if (offline || isLoadPending(OUTGOING_KEY)) {
			return null;
		}

		OutgoingReferences refs = outgoingCache.get(ref);
		if (isStale((ReferenceResult) refs)) {
			refs = null;
		}

		if (refs == null) {
			pendingOutgoing = ref;
			markLoadPending(OUTGOING_KEY);
			view.requestOutgoingReferences(snapshot, ref);
			return null;
		} else {
			return refs;
		}
	}

	public void setOutgoingReferences(OutgoingReferences refs) {
        outgoingCache.put(pendingOutgoing, refs);
		clearLoadPending(OUTGOING_KEY);
	}

	public DominatingReferences getDominatingReferences() {
		if (offline || isLoadPending(DOMINATING_KEY)) {
			return null;
		}

		if (isStale((ReferenceResult) dominatingCache)) {
			dominatingCache = null;
		}
		if (dominatingCache == null) {
			markLoadPending(DOMINATING_KEY);
			view.requestDominatingReferences(snapshot);
			return null;
		} else {
			return dominatingCache;
		}
	}

	public void setDominatingReferences(DominatingReferences refs) {
		dominatingCache = refs;
		clearLoadPending(DOMINATING_KEY);
	}

	public ReverseDominatingReferences getReverseDominatingReferences() {
		if (offline || isLoadPending(REVERSE_DOMINATING_KEY)) {
			return null;
		}

		if (isStale((ReferenceResult) reverseDominatingCache)) {
			reverseDominatingCache = null;
		}
		if (reverseDominatingCache == null) {
			markLoadPending(REVERSE_DOMINATING_KEY);
			view.requestReverseDominatingReferences(snapshot);
			return null;
		} else {
			return reverseDominatingCache;
		}
	}

	/**
	 * Null and empty results never count as stale; otherwise the isOutdated flag of the first
	 * entry stands for the whole result.
	 */
	private boolean isStale(ReferenceResult item) {
		if (item == null) {
			return false;
		}

		Collection<?> c = item.getEntries();
		if (c.isEmpty()) {
			return false;
		}

		ReferenceEntry firstItem = (ReferenceEntry) c.iterator().next();
		return firstItem.isOutdated();
	}

	public void setReverseDominatingReferences(ReverseDominatingReferences refs) {
		reverseDominatingCache = refs;
		clearLoadPending(REVERSE_DOMINATING_KEY);
	}

	/**
	 * If fewer than limit objects are held, only the difference is requested: with 50 held and a
	 * limit of 100, it asks for 50 more, passes false as the first-batch flag and still returns
	 * the 50 held. With none held it returns null until appendObjects adds a batch. No pending key
	 * applies here, so each short call sends another request.
	 */
	public List<ObjectInfo> fetchObjects(int limit, ObjectSortKey sortKey, boolean sortAscending) {
		if (this.sortKey != sortKey || sortAscending != this.sortAscending) {
			objectList.clear();
		}
		this.sortKey = sortKey;
		this.sortAscending = sortAscending;

		if (objectList.size() < limit) {
			view.requestObjects(snapshot, objectList.size() == 0, limit - objectList.size(), sortKey, sortAscending);

			if (objectList.size() == 0) {
				return null;
			}
		}

		return objectList;
	}

	/**
	 * Adds a batch delivered by the view and adopts the sort key reported by the result, which the
	 * next fetchObjects compares against.
	 */
	public List<ObjectInfo> appendObjects(ObjectListResult result) {
		objectList.addAll(result.getObjects());
		sortKey = result.getSortKey();
		return objectList;
	}

    /**
     * Entries are keyed by the settings object, so settings that are equal by equals and hashCode
     * share one entry.
     */
    public BiggestObjects getBiggestObjects(BiggestObjectsSettings key) {
        if (offline || isLoadPending(BIGGEST_OBJECTS_KEY)) {
            return null;
        }

        BiggestObjects objects = biggestObjectsCache.get(key);
        if (objects == null) {
            pendingBiggestKey = key;
            markLoadPending(BIGGEST_OBJECTS_KEY);
            view.requestBiggestObjects(snapshot, key.getParameters());
            return null;
        } else {
            return objects;
        }
    }

	/**
	 * Files the list under the settings of the last request; the summary is left unset here.
	 */
	public BiggestObjects cacheBiggestObjects(List<ObjectInfo> objects) {
		BiggestObjects biggestObjects = new BiggestObjects(objects);
        biggestObjectsCache.put(pendingBiggestKey, biggestObjects);
        clearLoadPending(BIGGEST_OBJECTS_KEY);

		return biggestObjects;
	}

	public void putSnapshot(List<SelectionElement> elements, ObjectSet snapshot) {
		snapshotCache.put(elements, snapshot);
	}

	/**
	 * True if a derived snapshot or a query result is stored for a list equal element by element
	 * to this one.
	 */
	public boolean hasCachedResult(List<SelectionElement> elements) {
		return snapshotCache.containsKey(elements) || queryCache.containsKey(elements);
	}

	public ObjectSet getSnapshot(List<SelectionElement> elements) {
		return snapshotCache.get(elements);
	}

	public void putQueryResult(List<SelectionElement> elements, QueryResult result) {
		queryCache.put(elements, result);
	}

	public QueryResult getQueryResult(List<SelectionElement> elements) {
		return queryCache.get(elements);
	}

	private boolean isLoadPending(String key) {
		return forceReload || pendingLoads.contains(key);
	}

	private void markLoadPending(String key) {
		pendingLoads.add(key);
	}

	private void clearLoadPending(String key) {
		pendingLoads.remove(key);
	}

	/**
	 * Only the pending flags are cleared, so requests can be sent again; cached data and
	 * forceReload are kept.
	 */
	public void reset() {
		pendingLoads.clear();
	}

    /**
	 * Contains data about the biggest objects.
	 */
	public static class BiggestObjects {

		/**
		 * The cache sets only objects; summary stays null until some caller assigns it.
		 */
		public List<ObjectInfo> objects;
        public BiggestObjectsSummary summary;

		public BiggestObjects(List<ObjectInfo> objectList) {
			this.objects = objectList;
		}
	}

}
