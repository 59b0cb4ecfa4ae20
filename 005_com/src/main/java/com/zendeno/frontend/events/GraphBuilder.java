/*
 * Static helpers that build merged call trees for hot-spot views and read selected table rows as
 * probe events. populateView merges the cached tree and drops zero-value nodes. For each node of
 * the given stack component, it merges the tree again by that node's method id and grafts the
 * result's children under the matching top-level node. It then hands the tree and its summed total
 * to the view. accumulatePath adds a value along one path of locations, and RowIterator turns
 * table rows into events.
 */
package com.zendeno.frontend.events;

import com.zendeno.agent.probe.event.ProbeEvent;
import com.zendeno.core.calltree.request.UnprofiledHandling;
import com.zendeno.core.execution.CallTreeMerger;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ObjectLocation;
import com.zendeno.core.model.ViewFilter;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.b.grid.TreeDataTable;
import com.zendeno.frontend.async.hotspots.AsyncViewBase;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.views.common.hotspots.HotSpotViewBase;
import com.zendeno.frontend.connectionleaks.view.EventRow;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class GraphBuilder {
  private GraphBuilder() {}

  /**
   * Walks the path from the root, creating missing children, and adds the value and a count of 1
   * to every node it passes. The root itself is not updated, and Long.MIN_VALUE is counted as 0.
   * Example: path [a, b] with value 5 gives root→a and a→b each +5 and +1.
   */
  public static void accumulatePath(List<ObjectLocation> path, CallTreeNode2 root, long value) {
    CallTreeNode2 current = root;
    for (ObjectLocation location : path) {
      current = current.getOrCreateChild(location, CallTreeNode2.FACTORY);
      current.addValues(value == Long.MIN_VALUE ? 0 : value, 1);
    }
  }

  public static void populateView(HotSpotViewBase view, boolean traceRecording, boolean estimateStacks,
      Set<CallTreeNode> stackComponent, CallTreeNode2 cachedTree, FrontendContext frontend) {
    CallTreeNode2 layoutRoot = createTree(cachedTree, frontend, estimateStacks);

    // A null stack component skips grafting. A source tree without children, or a node whose id
    // matches no top-level child, leaves the layout tree unchanged.
    if (stackComponent != null)
      for (CallTreeNode node : stackComponent) {
        CallTreeNode2 sourceTree = buildSourceTree(node, frontend, cachedTree);
        if (sourceTree.getChildCount() > 0) {
          // Only the first top-level child of the by-id merge is used; its children replace the
          // matching node's children.
          CallTreeNode2 copiedChild = sourceTree.getChild(0);
          CallTreeNode2 matchingParent = findChildById(layoutRoot, node.getTree().getId());
          if (matchingParent != null) {
            // replace the children of the matching node with those of the separately merged tree
            matchingParent.clearChildren();
            Iterator children = copiedChild.childIterator();
            while (children.hasNext()) {
              matchingParent.appendChild((CallTreeNode2)children.next());
            }
          }

        }
      }

    view.setTree(layoutRoot, sumValues(layoutRoot), traceRecording);
  }

  /**
   * Linear scan of direct children only; returns null if no id matches.
   */
  private static CallTreeNode2 findChildById(CallTreeNode2 node, long expectedId) {
    Iterator children = node.childIterator();
    while (children.hasNext()) {
      CallTreeNode2 child = (CallTreeNode2)children.next();
      if (child.getId() == expectedId)
        return child;
    }
    return null;
  }

  private static CallTreeNode2 createTree(CallTreeNode2 cachedTree, FrontendContext frontend, boolean withAllocations) {
    CallTreeNode2 layoutRoot = new CallTreeMerger(frontend.getSnapshotView(), AsyncViewBase.createSessionFilter(frontend), false)
        .mergeFiltered(cachedTree, UnprofiledHandling.SEPARATE, false, true, ViewFilter.EMPTY, 0, withAllocations);
    // Pruning zero-value nodes keeps empty branches out of both the view and the total passed to
    // it.
    layoutRoot.removeMatching(node -> node.getValue() == 0, false);
    return layoutRoot;
  }

  /**
   * Sums only the root's direct children, so children valued 30 and 12 give 42; deeper nodes are
   * not added again.
   */
  private static long sumValues(CallTreeNode2 layoutRoot) {
    long result = 0;
    for (Iterator iterator = CallTreeNode2.iterableOf(layoutRoot.childIterator()).iterator(); iterator.hasNext();) {
      CallTreeNode2 child = (CallTreeNode2)iterator.next();
      result += child.getValue();
    }
    return result;
  }

  public static CallTreeNode2 buildSourceTree(CallTreeNode node, FrontendContext frontend, CallTreeNode2 cachedTree) {
    return new CallTreeMerger(frontend.getSnapshotView(), AsyncViewBase.createSessionFilter(frontend), false)
        .mergeById(cachedTree, UnprofiledHandling.SEPARATE, false, true, true, node.getMethodInfo().getId());
  }

  /**
   * hasNext stops after rows.length entries. Each nextEntry reads the table row at index current
   * and then advances it. Each such row must be an EventRow or the cast fails.
   */
  public static class RowIterator implements Iterator {
    private final int rows[];
    private final TreeDataTable table;
    private int current;

    public RowIterator(int rows[], TreeDataTable table) {
      this.rows = rows;
      this.table = table;
    }

    @Override
    public boolean hasNext() {
      return current < rows.length;
    }

    public ProbeEvent nextEntry() {
      EventRow event = (EventRow) table.getRowAt(current++);
      return event.getEvent();
    }

    @Override
    public Object next() {
      return nextEntry();
    }
  }
}
