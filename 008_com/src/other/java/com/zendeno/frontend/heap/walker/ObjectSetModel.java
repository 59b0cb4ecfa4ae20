/*
 * Caches heap walker results for one object set, identified by a HeapDumpSetData key. Each lazy
 * getter returns its cached reply; on a miss it asks the HeapWalkerView for the data and returns
 * null, and the matching setter later fills the field. Callers must therefore handle null and ask
 * again once the reply has been set. With the no-argument constructor the model is detached:
 * getters guarded by that flag return null and request nothing. The model also keeps names by
 * object id, field nodes loaded page by page, and results and summaries looked up by attribute
 * list.
 */
package com.zendeno.frontend.heap.walker;

import com.zendeno.core.comm.response.GroupResult;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.InspectionResult;
import com.zendeno.core.comm.response.InstanceMessage;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.ReferenceListResponse;
import com.zendeno.core.comm.response.ReferrersMessage;
import com.zendeno.core.model.FieldFilter;
import com.zendeno.core.model.HeapItemDump;
import com.zendeno.frontend.framework.swing.display.DisplayMode;
import com.zendeno.frontend.heapwalker.biggestobjects.BiggestObjectsTreeModel;
import com.zendeno.frontend.report.item.ReportItem;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ObjectSetModel {

  /**
   * Cached result for one DisplayMode: the node list given at creation, with summary left null by
   * this class.
   */
  public static class ObjectListGroup {
    public List<HeapItemDump> nodes;
    public BiggestObjectsTreeModel summary;

    public ObjectListGroup(List<HeapItemDump> nodes) {
      this.nodes = nodes;
    }
  }

  private HeapDumpSetData key;
  private SelectionStep snapshot; // may be null
  private HeapWalkerView context; // may be null
  /**
   * True only after the no-argument constructor, which leaves key, snapshot and context null.
   */
  private boolean detached;

  private InstanceMessage classTree; // may be null
  private ReferrersMessage references; // may be null
  private ReferenceListResponse instances; // may be null
  private ReferenceListResponse retainedInstances; // may be null
  private ObjectListResponse roots; // may be null

  /**
   * Field nodes loaded so far for the current filter and order; fetchNodes requests more and
   * addNodes appends them.
   */
  private List<HeapItemDump> nodes = new ArrayList<HeapItemDump>();
  /**
   * One cached group per DisplayMode. The next cacheResult is stored under pendingKind, so only
   * one miss should be outstanding at a time. For example, a miss for mode A followed by a miss
   * for mode B files A's reply under B.
   */
  private EnumMap<DisplayMode, ObjectListGroup> pendingKinds = new EnumMap<DisplayMode, ObjectListGroup>(DisplayMode.class);
  private DisplayMode pendingKind;
  private FieldFilter lastFilter;
  private boolean lastReverse;
  /**
   * Tells setInstances which field a reply fills; it is set by whichever instances getter last
   * sent a request.
   */
  private boolean retainedMode;

  /**
   * Maps object id to name, so a name given once through assignName is reused by resolveName for
   * any later node with the same id.
   */
  private HashMap<Long, String> names = new HashMap<Long, String>();

  /**
   * The keys are lists, so lookups use List.equals: another list with the same items in the same
   * order finds the entry. A key list changed after put may no longer be found, because its hash
   * changes.
   */
  private Map<List<ReportItem>, HeapDumpSetData> resultsByKey = new HashMap<List<ReportItem>, HeapDumpSetData>();

  private Map<List<ReportItem>, InspectionResult> summaries = new HashMap<List<ReportItem>, InspectionResult>();

  public ObjectSetModel(HeapDumpSetData key, SelectionStep snapshot, HeapWalkerView context) {
    this.key = key;
    this.context = context;
    this.snapshot = snapshot;
    detached = false;
  }

  // detached model: never requests data
  public ObjectSetModel() {
    detached = true;
  }

  public HeapDumpSetData getKey() {
    return key;
  }

  public void resolveAllNames(List<HeapItemDump> nodes) {
    if (nodes == null) {
      return;
    }
    for (HeapItemDump node : nodes) {
      resolveName(node);
    }
  }

  public void resolveName(HeapItemDump node) {
    if (node == null) {
      return;
    }
    // Only a missing text is filled; a node that already has text keeps it, even if names holds a
    // different value for its id.
    if (node.getText() == null) {
      String name = names.get(node.getObjectId());
      if (name != null) {
        node.setText(name);
      }
    }
  }

  /**
   * The node must not be null. A later assignName for the same id replaces the stored name.
   */
  public void assignName(HeapItemDump node, String text) {
    node.setText(text);
    names.put(node.getObjectId(), text);
  }

  public SelectionStep getSnapshot() {
    return snapshot;
  }

  public InstanceMessage getClassTree() {
    if (detached) {
      return null;
    }
    // Null means not loaded yet. Each call before setClassTree sends the request again.
    if (classTree == null) {
      context.requestObjectSetData(key);
      return null;
    }
    return classTree;
  }

  public void setClassTree(InstanceMessage msg) {
    classTree = msg;
  }

  public ReferrersMessage getReferences() {
    if (detached) {
      return null;
    }
    if (references == null) {
      context.requestReferrers(key);
      return null;
    }
    return references;
  }

  public void setReferences(ReferrersMessage msg) {
    references = msg;
  }

  public ReferenceListResponse getInstances() {
    if (detached) {
      return null;
    }
    if (instances == null) {
      // The flag is set before the request because setInstances reads it when the reply arrives.
      // If both getters miss before either reply comes back, both replies land in
      // retainedInstances.
      retainedMode = false;
      context.requestRetainedSizes(key, retainedMode);
      return null;
    }
    return instances;
  }

  public ReferenceListResponse getRetainedInstances() {
    if (detached) {
      return null;
    }
    if (retainedInstances == null) {
      retainedMode = true;
      context.requestRetainedSizes(key, retainedMode);
      return null;
    }
    return retainedInstances;
  }

  /**
   * Relies on retainedMode still matching the request that produced msg.
   */
  public void setInstances(ReferenceListResponse msg) {
    if (retainedMode) {
      retainedInstances = msg;
    } else {
      instances = msg;
    }
  }

  public ObjectListResponse getRoots() {
    if (detached) {
      return null;
    }
    if (roots == null) {
      context.requestObjectList(key);
      return null;
    }
    return roots;
  }

  public void setRoots(ObjectListResponse msg) {
    roots = msg;
  }

  public List<HeapItemDump> fetchNodes(int count, FieldFilter filter, boolean reverse) {
    // The filter is compared by reference, so a different but equal FieldFilter object also clears
    // the cache.
    if (lastFilter != filter || reverse != lastReverse) {
      // filter/order changed - throw cached nodes away
      nodes.clear();
    }
    lastFilter = filter;
    lastReverse = reverse;
    // Example: with 20 nodes cached and count 50, it requests 30 more with the first-page flag
    // false and returns the 20 it has. With nothing cached, the flag is true and the method
    // returns null.
    if (nodes.size() < count) {
      context.requestFields(key, nodes.size() == 0, count - nodes.size(), filter, reverse);
      if (nodes.size() == 0) {
        return null;
      }
    }
    return nodes;
  }

  /**
   * Pages are appended in the order their replies arrive, with no check for duplicates.
   */
  public List<HeapItemDump> addNodes(GroupResult res) {
    nodes.addAll(res.getItems());
    return nodes;
  }

  public ObjectListGroup getCachedResult(DisplayMode kind) {
    if (detached) {
      return null;
    }
    ObjectListGroup g = pendingKinds.get(kind);
    if (g == null) {
      pendingKind = kind;
      context.requestInstanceCount(key);
      return null;
    }
    return g;
  }

  /**
   * Stores the group under pendingKind, the mode of the last getCachedResult miss. Before any miss
   * that key is null, and EnumMap.put throws NullPointerException.
   */
  public ObjectListGroup cacheResult(List<HeapItemDump> nodes) {
    ObjectListGroup result = new ObjectListGroup(nodes);
    pendingKinds.put(pendingKind, result);
    return result;
  }

  public void putResult(List<ReportItem> attributeList, HeapDumpSetData set) {
    resultsByKey.put(attributeList, set);
  }

  public HeapDumpSetData getResult(List<ReportItem> attributeList) {
    return resultsByKey.get(attributeList);
  }

  /**
   * True if either map holds the list, so a stored result counts even when no summary exists.
   */
  public boolean hasSummary(List<ReportItem> attributeList) {
    return resultsByKey.containsKey(attributeList) || summaries.containsKey(attributeList);
  }

  public void putSummary(List<ReportItem> attributeList, InspectionResult summary) {
    summaries.put(attributeList, summary);
  }

  public InspectionResult getSummary(List<ReportItem> attributeList) {
    return summaries.get(attributeList);
  }

}
