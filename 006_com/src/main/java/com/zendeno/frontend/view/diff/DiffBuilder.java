/*
 * Base for comparison panels that pair up the children of two call tree nodes and turn each pair
 * into a DiffTreeNode holding a value difference and a count difference. refresh reads the
 * grouping level from the panel's data entries, and setSelection stores one DiffContext per side.
 * Both should happen before buildDiffs, because children are matched on description keys built
 * from that level and the side's context. Subclasses can override isEqual, isPercentage and
 * createDiffValue to drop unchanged pairs, average values per call or change how a difference is
 * computed.
 */
package com.zendeno.frontend.view.diff;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.CallNode2;
import com.zendeno.core.model.CallNodeData2;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class DiffBuilder extends ComparisonPanel {
  private DiffContext baseSelection, compareSelection;
  private GroupingType aggregationLevel;

  protected DiffBuilder(ComparisonData cd, SnapshotComparisonFrame frame) {
    super(cd, frame);
  }

  @Override
  public void refresh() {
    super.refresh();
    // repaintOwner returns this cached level, so keys built before the first refresh are built
    // with a null level.
    aggregationLevel = (GroupingType) lookupValue("aggregationLevel", getData().getEntries());
  }

  public GroupingType repaintOwner() {
    return aggregationLevel;
  }

  /**
   * Index 0 is the base side and 1 is the compare side; any other index throws AssertionError.
   */
  protected void setSelection(int index, DiffContext selection) {
    if (index == 0) {
      baseSelection = selection;
    } else if (index == 1) {
      compareSelection = selection;
    } else {
      throw new AssertionError(index);
    }
  }

  protected DiffContext getBaseSelection() {
    return baseSelection;
  }

  protected DiffContext getCompareSelection() {
    return compareSelection;
  }

  /**
   * Children on both sides are indexed by description key and then matched. Each base child is
   * paired with the compare child that has the same key, and unmatched compare children are
   * appended afterwards with a null base. In compact mode, unmatched children on either side are
   * dropped. Example: with base keys {a, b} and compare keys {b, c}, non-compact yields a, b and c
   * (a and b in HashMap order), while compact yields only b.
   */
  protected ArrayList buildDiffs(CallNode2 baseNode, CallNode2 compareNode, boolean compact) {
    DiffContext baseSelection = getBaseSelection();
    DiffContext compareSelection = getCompareSelection();
    ArrayList nodes = new ArrayList(baseNode.getChildCount());
    Map baseNodes = indexByKey(baseNode, baseSelection);
    Map compareNodes = indexByKey(compareNode, compareSelection);
    for (Iterator it = baseNodes.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      CallNodeData2 base = (CallNodeData2) entry.getValue();
      String key = (String) entry.getKey();
      CallNodeData2 compare = (CallNodeData2) compareNodes.get(key);

      if (compact && compare == null) {
        continue;
      }

      if (compare != null) {
        // Removing each matched key leaves only compare-only children for the second loop.
        compareNodes.remove(key);
      }

      // compare can still be null here in non-compact mode. With the default isEqual, which always
      // returns false, every entry is kept.
      if (!isEqual(base, compare)) {
        nodes.add(createDiffNode(base, compare, baseSelection));
      }
    }
    
    if (!compact) {
      for (Iterator it = compareNodes.values().iterator(); it.hasNext();) {
        CallNodeData2 compare = (CallNodeData2) it.next();
        // Compare-only rows carry the compare side's context, so their description and method
        // lookups resolve against the compare data.
        nodes.add(createDiffNode(null, compare, compareSelection));
      }
    }
    return nodes;
  }

  /**
   * Maps each child's description key to its call data. Children without data, or whose key is
   * null because the context has no method entry, are skipped.
   */
  private Map indexByKey(CallNode2 cn2, DiffContext level) {
    Map index = new HashMap(cn2.getChildCount());
    for (Iterator it = cn2.childIterator(); it.hasNext();) {
      CallNode2 child = (CallNode2) it.next();
      CallNodeData2 call = child.getData();
      if (call == null) {
        continue;
      }

      String key = DiffTreeNode.buildDescription(call, true, true, repaintOwner(), level);
      if (key == null) {
        continue;
      }

      CallNodeData2 merged = (CallNodeData2) index.get(key);
      if (merged != null) {
        // nodes with the same description are merged into the first one
        merged.accumulate(call);

        // The duplicate's children are also attached under the first node, so the surviving entry
        // carries both subtrees.
        CallNode2 call2 = call.getNode();
        for (int i = 0; i < call2.getChildCount(); i++) {
          merged.getNode().addChild(call2.getChild(i));
        }
      } else {
        index.put(key, call);
      }
    }

    return index;
  }

  protected boolean isEqual(CallNodeData2 one, CallNodeData2 two) {
    return false;
  }

  protected DiffValue createDiffValue(long v1, long v2) {
    return new DiffValue(v1, v2);
  }

  protected boolean isPercentage() {
    return false;
  }

  /**
   * A missing side counts as 0 for both the comparison value and the call count.
   */
  private DiffTreeNode createDiffNode(CallNodeData2 n1, CallNodeData2 n2, DiffContext ctx) {
    DiffValue v1 = createDiffValue(getComparisonValue(n1), getComparisonValue(n2));
    DiffValue v2 = createDiffValue(getCount(n1), getCount(n2));
    return new DiffTreeNode(n1, n2, v1, v2, ctx);
  }

  private long getComparisonValue(CallNodeData2 data) {
    if (data == null) {
      return 0;
    }
    // Percentage mode averages the value per call with integer division; for example, a value of
    // 1000 over 3 calls gives 333. A zero count falls back to the raw value instead of dividing.
    if (isPercentage() && data.getCount() != 0) {
      return data.getValue() / data.getCount();
    } else {
      return data.getValue();
    }
  }

  private long getCount(CallNodeData2 data) {
		return (data==null) ? 0 : data.getCount();
	}
}
