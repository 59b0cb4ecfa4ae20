/*
 * Adds payload entries to a comparison call tree. For each pair of call-tree nodes from the two
 * snapshots, entries are grouped by key, and each key with valid entries becomes items under the
 * parent or, when isGrouping is true, under one PayloadGroupNode per key. Entries from the first
 * node are paired with second-node entries of equal description, and unmatched second-node entries
 * become items of their own. Children are kept in descending order of difference or percentage by
 * insertion. The thread selection and probe names, refreshed by updateModel and handleEvent,
 * supply the time type and the group nodes' names.
 */
package com.zendeno.frontend.treeview.payload;

import com.zendeno.agent.probe.ProfileNode;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.core.calltree.CallTreeNode;
import com.zendeno.core.calltree.NodeEntry;
import com.zendeno.core.snapshot.SnapshotData;
import com.zendeno.core.snapshot.SnapshotException;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.comparison.settings.timing.TimeMode;
import com.zendeno.frontend.comparison.views.ComparisonInfo;
import com.zendeno.frontend.comparison.views.ParameterValue;
import com.zendeno.frontend.f.b.aggregation.ThreadSelection;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.calltree.ProbeNames;
import com.zendeno.frontend.ui.widgets.tree.PayloadGroupNode;
import com.zendeno.view.config.difference.DifferenceDisplayType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public abstract class PayloadTreeBuilder extends TreeBuilderBase {

  /**
   * Shared unmodifiable empty list returned for absent or invalid entries; appendNodes never
   * removes from it, because nothing in an empty list can match.
   */
  private static final List<BasePayloadInfo> EMPTY_LIST = Collections.unmodifiableList(new ArrayList<>(0));

  /**
   * Both orders compare o2 to o1, so larger differences or percentages sort first.
   */
  private static final Comparator<ValueDelta> VALUE_ORDER = (o1, o2) -> Long.compare(o2.getDifference(), o1.getDifference());
  
  private static final Comparator<ValueDelta> PERCENT_ORDER = (o1, o2) -> Float.compare(o2.getPercentage(), o1.getPercentage());

  private ThreadSelection summary = new ThreadSelection();

  private ProbeNames valueFormat = new ProbeNames();

  public PayloadTreeBuilder(ComparisonInfo info, AnalysisHost host) {
    super(info, host);
  }

  protected abstract boolean isGrouping();

  @Override
  public void updateModel() {
    super.updateModel();
    // Reloads the thread selection whose time type getTotalTime uses.
    summary.loadSelections(getSession().getParameters());
  }

  @Override
  public int getColumnFlags() {
    return super.getColumnFlags() | 1 | 2;
  }

  protected ThreadSelection getSummary() {
    return summary;
  }

  @Override
  protected boolean isAverageTimes() {
    ParameterValue useAverageTimes = (ParameterValue) getSession().getParameters().get("useAverageTimes");
    return useAverageTimes.getValue() == TimeMode.AVERAGE_TIMES;
  }

  @Override
  public void handleEvent(int e, SnapshotData data) throws SnapshotException {
    super.handleEvent(e, data);
    if (e == 0) {
      // Probe names from event code 0 are kept and passed to each PayloadGroupNode created later.
      valueFormat.setNames(data.getNames());
    }
  }

  @Override
  protected void fillNodes(ComparisonContext dt, ParentNode parent, CallTreeNode f1, CallTreeNode f2) {
    // Payload items are attached to parent before the superclass fills the node.
    addPayloadNodes(dt, parent, getPayloads(f1), getPayloads(f2));
    super.fillNodes(dt, parent, f1, f2);
  }

  protected List<? extends BasePayloadInfo> getPayloads(CallTreeNode f1) {
    if (f1 == null) {
      return EMPTY_LIST;
    }
    List<? extends BasePayloadInfo> entries = f1.getEntries();
    if (entries == null) {
      return EMPTY_LIST;
    }
    return entries;
  }

  protected void addPayloadNodes(ComparisonContext dt, ParentNode parent, List<? extends BasePayloadInfo> p1, List<? extends BasePayloadInfo> p2) {
    // Nothing is grouped or created when both nodes lack entries.
    if (p1.size() == 0 && p2.size() == 0) {
      return;
    }
    Map<Integer, List<BasePayloadInfo>> e1 = NodeEntry.groupByKey(p1);
    Map<Integer, List<BasePayloadInfo>> e2 = NodeEntry.groupByKey(p2);
    List<Integer> keys = collectKeys(e1, e2);
    // Keys are visited in ascending order, so new group nodes are appended in key order.
    for (int nodeId : keys) {
      DefaultMutableTreeNode target = getParentNode(parent, nodeId, dt);
      // Each side's group is filtered separately; a key present on only one side gets an empty
      // list for the other.
      appendNodes(target, dt, filterPayloads(e1.get(nodeId)), filterPayloads(e2.get(nodeId)));
    }
  }

  private DefaultMutableTreeNode getParentNode(ParentNode parent, Integer nodeId, ComparisonContext dt) {
    if (isGrouping()) {
      return findOrAddChild(parent, nodeId, dt);
    }
    return parent;
  }

  private DefaultMutableTreeNode findOrAddChild(ParentNode parent, Integer nodeId, ComparisonContext dt) {
    // Reuses an existing group node with the same id, so repeated calls for one parent collect a
    // key's items under a single group.
    for (int i = 0; i < parent.getChildCount(); i++) {
      TreeNode tn = parent.getChildAt(i);
      if (tn instanceof PayloadGroupNode) {
        PayloadGroupNode ctn = (PayloadGroupNode) tn;
        if (ctn.getNodeId() == nodeId) {
          return ctn;
        }
      }
    }
    PayloadGroupNode node = new PayloadGroupNode(nodeId, valueFormat, dt);
    parent.add(node);
    return node;
  }

  private List<BasePayloadInfo> filterPayloads(List<BasePayloadInfo> list) {
    if (hasValidPayloads(list)) {
      return list;
    }
    return EMPTY_LIST;
  }

  private List<Integer> collectKeys(Map<Integer, List<BasePayloadInfo>> e1, Map<Integer, List<BasePayloadInfo>> e2) {
    HashSet<Integer> allKeys = new HashSet<>();
    addValidKeys(e1, allKeys);
    addValidKeys(e2, allKeys);
    List<Integer> keys = new ArrayList<>(allKeys);
    Collections.sort(keys);
    return keys;
  }

  private void addValidKeys(Map<Integer, List<BasePayloadInfo>> map, HashSet<Integer> allKeys) {
    for (Map.Entry<Integer, List<BasePayloadInfo>> entry : map.entrySet()) {
      if (hasValidPayloads(entry.getValue())) {
        allKeys.add(entry.getKey());
      }
    }
  }

  private boolean hasValidPayloads(List<BasePayloadInfo> list) {
    // The whole group is judged by its first entry: it is invalid if it is null, empty or starts
    // with a JUMP_ENTRY descriptor.
    return list != null && list.size() > 0 && list.get(0).getZendeNoDescriptor() != ProfileNode.JUMP_ENTRY;
  }

  private void appendNodes(DefaultMutableTreeNode node, ComparisonContext dt,
          List<BasePayloadInfo> collection, List<BasePayloadInfo> base) {
    // Sort order follows the item's difference display type; comparatorFor rejects any other type.
    Comparator<ValueDelta> o = comparatorFor(dt.getItemInfo().getViewSettings().getDifferenceDisplayType());
    for (Iterator<BasePayloadInfo> it = collection.iterator(); it.hasNext();) {
      BasePayloadInfo next = it.next();
      BasePayloadInfo theBase = findMatching(next, base);
      if (theBase != null) {
        // Removing the match lets the second loop add only unmatched base entries, and it pairs
        // duplicate descriptions one-to-one in list order.
        base.remove(theBase);
      }
      PayloadItem item = createItem(next, theBase, dt);
      insertSorted(node, item, o);
    }
    for (Iterator<BasePayloadInfo> it = base.iterator(); it.hasNext();) {
      BasePayloadInfo next = it.next();
      PayloadItem item = createItem(null, next, dt);
      insertSorted(node, item, o);
    }
  }

  private Comparator<ValueDelta> comparatorFor(DifferenceDisplayType dt) {
    switch (dt) {
      case PERCENTAGES: return PERCENT_ORDER;
      case VALUES: return VALUE_ORDER;
      default: throw new AssertionError(dt);
    }
  }

  /**
   * Insertion sort by delta: the item goes before the first child it orders ahead of, so ties keep
   * their arrival order. With children 30 and 10 by value, 20 compares positive to 30 and negative
   * to 10, so it lands at index 1.
   */
  private void insertSorted(DefaultMutableTreeNode node, PayloadItem item, Comparator<ValueDelta> o) {
    ValueDelta selected = item.getDelta();
    for (int i = 0; i < node.getChildCount(); i++) {
      PayloadItem other = (PayloadItem) node.getChildAt(i);
      ValueDelta delta = other.getDelta();
      if (o.compare(selected, delta) < 0) {
        node.insert(item, i);
        return;
      }
    }
    node.add(item);
  }

  private PayloadItem createItem(BasePayloadInfo next, BasePayloadInfo theBase, ComparisonContext dt) {
    // A missing entry on either side counts as zero time and zero count, so unmatched entries are
    // compared against zero.
    long diffTime = getTotalTime(next);
    long baseTime = getTotalTime(theBase);
    long diffCount = getTotalCount(next);
    long baseCount = getTotalCount(theBase);
    String desc = getDescription(next, theBase);
    ValueDelta selected = createDelta(diffTime, baseTime);
    ValueDelta count = createDelta(diffCount, baseCount);
    return newItem(selected, count, desc, dt.getItemInfo());
  }

  protected PayloadItem newItem(ValueDelta selected, ValueDelta count, String desc, ItemInfo j) {
    return new PayloadItem(j, selected, count, desc);
  }

  private long getTotalTime(BasePayloadInfo next) {
    if (next == null) {
      return 0;
    }
    return next.getTime(summary.getThreadStatus().getTimeType());
  }

  private long getTotalCount(BasePayloadInfo next) {
    if (next == null) {
      return 0;
    }
    return next.getCount();
  }

  private String getDescription(BasePayloadInfo next, BasePayloadInfo theBase) {
    if (next == null) {
      // Only one side can be null here, and the description comes from whichever entry exists.
      return theBase.getDescription();
    }
    return next.getDescription();
  }

  private BasePayloadInfo findMatching(BasePayloadInfo next, List<BasePayloadInfo> base) {
    // Matches the first base entry with an equal description; next's description must not be null.
    String description = next.getDescription();
    for (Iterator<BasePayloadInfo> it = base.iterator(); it.hasNext();) {
      BasePayloadInfo info = it.next();
      if (description.equals(info.getDescription())) {
        return info;
      }
    }
    return null;
  }
}
