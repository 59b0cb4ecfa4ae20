/*
 * Caches the server answers behind the heap walker's tabs for one object set and turns each fetch
 * into either a cached result or an asynchronous request. A fetch method returns the cached
 * response if there is one. Otherwise it marks a loading key, asks HeapWalkerView to send the
 * matching request and returns null. The matching set or create method later stores the answer and
 * clears the key, so a fetch made while a request is still outstanding returns null without
 * sending again. The no-argument constructor builds an offline cache whose fetch methods return
 * null. The cache also keeps user-given object names, loaded object pages, and snapshots and
 * responses keyed by group lists.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.core.comm.response.EntryListResponse;
import com.zendeno.core.comm.response.FlagResponse;
import com.zendeno.core.comm.response.IncomingReferencesResponse;
import com.zendeno.core.comm.response.HeapDumpSetCollection;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.OutgoingReferencesResponse;
import com.zendeno.core.model.ClassRef;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.tree.view.TreeViewMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HeapWalkerDataCache {

	/**
	 * These keys exist only as entries in loadingKeys. Normal and reverse incoming references
	 * share INCOMING_TAB, so only one of the two can be loading at a time.
	 */
	private static final String CLASSES_TAB = "classes";
	private static final String CHRONO_TAB = "chrono";
	private static final String INCOMING_TAB = "incomingReferences";
	private static final String OUTGOING_TAB = "outgoingReferences";
	private static final String BIGGEST_TAB = "biggestObjects";

	private HeapDumpSetData snapshot;
	private SelectionStep step;
	private HeapWalkerView walker;

	private FlagResponse classesResponse;
	private EntryListResponse chronoResponse;
	private IncomingReferencesResponse incomingResponse;
	private IncomingReferencesResponse incomingReverseResponse;
	private OutgoingReferencesResponse outgoingResponse;
	/**
	 * Objects received so far for the current filter and subclass flag; loadObjects empties it
	 * when either of them changes.
	 */
	private List pendingObjects = new ArrayList();
	/**
	 * One result per TreeViewMode. sortMode records which mode the outstanding request belongs to,
	 * because createBiggestObjects files the answer under it.
	 */
	private EnumMap biggestObjectsByMode = new EnumMap(TreeViewMode.class);
	private TreeViewMode sortMode;
	private ClassRef filter;
	private boolean filterFlag;
	/**
	 * Direction of the last incoming request that was sent; setIncomingResponse uses it to choose
	 * the slot.
	 */
	private boolean reverseReferences;
	/**
	 * Maps object id to a name chosen by the user.
	 */
	private HashMap renamedObjects = new HashMap();
	private Map snapshotsByList = new HashMap();
	private Map responsesByList = new HashMap();
	private boolean offline;
	/**
	 * Wrapped in Collections.synchronizedSet, so each single add, remove and contains call is
	 * synchronized.
	 */
	private Set loadingKeys = Collections.synchronizedSet(new HashSet());

	public HeapWalkerDataCache(HeapDumpSetData snapshot, SelectionStep step,
			HeapWalkerView walker) {
		this.snapshot = snapshot;
		this.walker = walker;
		this.step = step;
		offline = false;
	}

	public HeapWalkerDataCache() {
		offline = true;
	}

	public HeapDumpSetData getSnapshot() {
		return snapshot;
	}

	/**
	 * A null list is ignored. Every element is cast to HeapItemDump, so any other element type
	 * throws ClassCastException.
	 */
	public void applyNames(List list) {
		if (list == null) {
			return;
		}

		for (HeapItemDump item : (List<HeapItemDump>)list) {
			applyName(item);
		}
	}

	/**
	 * Only fills in a missing display string; a display string already set wins over a stored
	 * rename.
	 */
	public void applyName(HeapItemDump item) {
		if (item == null) {
			return;
		}

		if (item.getDisplayString() == null) {
			String name = (String) renamedObjects.get(item.getId());
			if (name != null) {
				item.setDisplayString(name);
			}
		}
	}

	/**
	 * Stored by id as well, so other item instances with the same id pick up the name later
	 * through applyName.
	 */
	public void renameObject(HeapItemDump item, String name) {
		item.setDisplayString(name);
		renamedObjects.put(item.getId(), name);
	}

	public SelectionStep getStep() {
		return step;
	}

	/**
	 * Example: the cached response has isFlag() false. fetchClasses(true) marks the key, requests
	 * again with true and returns null. fetchClasses(false) returns the cached response.
	 */
	public FlagResponse fetchClasses(boolean allObjects) {
		if (offline || isLoading(CLASSES_TAB)) {
			return null;
		}
		else if (classesResponse != null) {
			if (allObjects && !classesResponse.isFlag()) {
				markLoading(CLASSES_TAB);
				walker.requestObjectSet(snapshot, true);
				return null;
			}
			else {
				return classesResponse;
			}
		}
		else {
			markLoading(CLASSES_TAB);
			walker.requestObjectSet(snapshot, allObjects);
			return null;
		}
	}

	/**
	 * Replaces the cached value even when it is null and clears the loading key either way.
	 */
	public void setClassesResponse(FlagResponse classesResponse) {
		this.classesResponse = classesResponse;
		clearLoading(CLASSES_TAB);
	}

	public EntryListResponse fetchChrono() {
		if (offline || isLoading(CHRONO_TAB)) {
			return null;
		}
		else if (chronoResponse == null) {
			markLoading(CHRONO_TAB);
			walker.requestSetInfo(snapshot);
			return null;
		}
		else {
			return chronoResponse;
		}
	}

	public void setChronoResponse(EntryListResponse chronoResponse) {
		this.chronoResponse = chronoResponse;
		clearLoading(CHRONO_TAB);
	}

	public IncomingReferencesResponse fetchIncoming() {
		if (offline || isLoading(INCOMING_TAB)) {
			return null;
		}
		else if (incomingResponse == null) {
			// Set before the request so that setIncomingResponse files the answer in
			// incomingResponse.
			reverseReferences = false;
			markLoading(INCOMING_TAB);
			// Column 0 and an empty path: the first level, as the controller's plain
			// requestCumulIncomingReferences(set) sends it.
			walker.requestSortedSet(snapshot, reverseReferences, 0, Collections.EMPTY_LIST);
			return null;
		}
		else {
			return incomingResponse;
		}
	}

	public IncomingReferencesResponse fetchIncomingReverse() {
		if (offline || isLoading(INCOMING_TAB)) {
			return null;
		}
		else if (incomingReverseResponse == null) {
			// Set before the request so that setIncomingResponse files the answer in
			// incomingReverseResponse.
			reverseReferences = true;
			markLoading(INCOMING_TAB);
			// Column 0 and an empty path: the first level, as the controller's plain
			// requestCumulIncomingReferences(set) sends it.
			walker.requestSortedSet(snapshot, reverseReferences, 0, Collections.EMPTY_LIST);
			return null;
		}
		else {
			return incomingReverseResponse;
		}
	}

	/**
	 * The slot follows reverseReferences as it stands when this method is called, that is, the
	 * direction of the last fetch that sent a request.
	 */
	public void setIncomingResponse(IncomingReferencesResponse incomingResponse) {
		if (reverseReferences) {
			this.incomingReverseResponse = incomingResponse;
		}
		else {
			this.incomingResponse = incomingResponse;
		}
		clearLoading(INCOMING_TAB);
	}

	public OutgoingReferencesResponse fetchOutgoing() {
		if (offline || isLoading(OUTGOING_TAB)) {
			return null;
		}
		else if (outgoingResponse == null) {
			markLoading(OUTGOING_TAB);
			walker.requestSetAggregate(snapshot);
			return null;
		}
		else {
			return outgoingResponse;
		}
	}

	public void setOutgoingResponse(OutgoingReferencesResponse outgoingResponse) {
		this.outgoingResponse = outgoingResponse;
		clearLoading(OUTGOING_TAB);
	}

	/**
	 * The filter is compared by identity, so a distinct but equal ClassRef still empties the list.
	 * No loading key is kept, so every call that finds too few objects sends a request. Example:
	 * with nothing loaded, loadObjects(100, ...) asks for 100 with the first-page flag true and
	 * returns null. After 100 arrive, loadObjects(150, ...) asks for 50 with the flag false and
	 * returns the 100 loaded so far.
	 */
	public List loadObjects(int objects, ClassRef filter, boolean includeSubclasses) {
		if (this.filter != filter || includeSubclasses != filterFlag) {
			pendingObjects.clear();
		}
		this.filter = filter;
		filterFlag = includeSubclasses;

		if (pendingObjects.size() < objects) {
			walker.requestSetWithSelection(snapshot,
					pendingObjects.size() == 0, objects - pendingObjects.size(), filter,
					includeSubclasses);

			if (pendingObjects.size() == 0) {
				return null;
			}
			else {
				return pendingObjects;
			}
		}
		else {
			return pendingObjects;
		}
	}

	/**
	 * Returns the same live list that loadObjects hands out, not a copy.
	 */
	public List appendObjects(ObjectListResponse setResponse) {
		pendingObjects.addAll(setResponse.getObjects());
		return pendingObjects;
	}

	public BiggestObjectsResult fetchBiggestObjects(TreeViewMode sortMode) {
		if (offline || isLoading(BIGGEST_TAB)) {
			return null;
		}
		else {
			BiggestObjectsResult result = (BiggestObjectsResult) biggestObjectsByMode
					.get(sortMode);
			if (result == null) {
				this.sortMode = sortMode;
				markLoading(BIGGEST_TAB);
				walker.requestSetByClass(snapshot);
				return null;
			}
			else {
				return result;
			}
		}
	}

	/**
	 * Stores the result under the mode recorded by the last fetchBiggestObjects that sent a
	 * request, and clears the loading key.
	 */
	public BiggestObjectsResult createBiggestObjects(List biggestObjects) {
		BiggestObjectsResult result = new BiggestObjectsResult(biggestObjects);
		biggestObjectsByMode.put(sortMode, result);
		clearLoading(BIGGEST_TAB);
		return result;
	}

	/**
	 * The group lists are HashMap keys, so lists with equal elements find the same entry. A key
	 * list changed after put no longer finds its entry.
	 */
	public void putSnapshot(List groups, HeapDumpSetData snapshot) {
		snapshotsByList.put(groups, snapshot);
	}

	/**
	 * True when either a snapshot or a response is stored for these groups.
	 */
	public boolean hasSnapshot(List groups) {
		return snapshotsByList.containsKey(groups) || responsesByList.containsKey(groups);
	}

	public HeapDumpSetData getSnapshotFor(List groups) {
		return (HeapDumpSetData) snapshotsByList.get(groups);
	}

	public void putResponse(List groups, HeapDumpSetCollection response) {
		responsesByList.put(groups, response);
	}

	public HeapDumpSetCollection getResponseFor(List groups) {
		return (HeapDumpSetCollection) responsesByList.get(groups);
	}

	private boolean isLoading(String key) {
		return loadingKeys.contains(key);
	}

	private void markLoading(String key) {
		loadingKeys.add(key);
	}

	private void clearLoading(String key) {
		loadingKeys.remove(key);
	}
}
