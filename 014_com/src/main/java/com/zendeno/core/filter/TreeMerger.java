/*
 * Produces a copy of a call tree in which recursive calls are folded: when a child's node id
 * already appears on the current path, the child's subtree is merged into that ancestor's node and
 * is not nested deeper. mergeTree copies the tree and optionally resets a matching child id, and
 * collapseTree then walks the copy recursively. The walk keeps a map of node ids on the current
 * path, an identity set of recursion-tracking nodes, and a counter of folds. The inherited
 * nodeMapping records which merged node each source node went to.
 */
package com.zendeno.core.filter;

import com.zendeno.agent.util.MergeCounter;
import com.zendeno.agent.util.collection.primitive.DefaultLongKeyedMap;
import com.zendeno.agent.util.collection.primitive.LongKeyedMap;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree.CallNode;
import com.zendeno.core.calltree.CallTreeNode;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class TreeMerger extends TreeOperation<TreeMerger> {
  public MergeResult mergeTree(CallTreeNode node, long nodeId, short lineNumber, boolean withCount, boolean withValue) {
    CallTreeNode root = CallTreeUtil.copyTree(node, withValue);
    // A nodeId of 0 skips the reset; the root's id is set to 0 only when setSingleChild reports
    // success.
    resetMatchingNode(root, nodeId, CallTreeUtil.normalizeLine(lineNumber));
    // When withValue is true, both flags passed are false. When withValue is false and withCount
    // is true, both flags passed are true.
    return collapseTree(root, !withValue && withCount, !withValue, true);
  }

  MergeResult collapseTree(CallTreeNode node, boolean withCount, boolean withValue, boolean track) {
    CallNode callNode = createNode(node, true);
    DefaultLongKeyedMap<CallNode> map = new DefaultLongKeyedMap<>();
    Set<CallNode> visiting = Collections.newSetFromMap(new IdentityHashMap<>());
    MergeCounter counter = new MergeCounter();
    mergeChildren(callNode, node, map, visiting, counter, withCount, withValue, track);
    return new MergeResult(callNode, counter.count);
  }

  private static void resetMatchingNode(CallTreeNode node, long nodeId, short lineNumber) {
    if (nodeId != 0L && node.setSingleChild(nodeId, lineNumber)) {
      node.setNodeId(0L);
    }
  }

  /**
   * The map holds the ids from the root down to callNode. Each id is removed when its node is
   * finished, so siblings never see each other as ancestors.
   */
  private void mergeChildren(CallNode callNode, CallTreeNode node, LongKeyedMap<CallNode> map, Set<CallNode> set, MergeCounter counter, boolean withCount, boolean withValue, boolean track) {
    nodeMapping.map(node, callNode);
    map.put(callNode.getNodeId(), callNode);
    for (Tree tree : node) {
      CallTreeNode child = (CallTreeNode) tree;
      CallNode existing = map.get(child.getNodeId());
      if (existing == null) {
        mergeChildren(findOrCreateChild(callNode, child, false), child, map, set, counter, withCount, withValue, track);
        continue;
      }
      // recursive call: fold it into the ancestor that already holds this node id
      counter.count++;
      CallNode ancestor = callNode;
      LongKeyedMap<CallNode> path = new DefaultLongKeyedMap<>(map);
      // Nodes between callNode and the existing ancestor lose the folded child's value and count,
      // and their ids are dropped from a copied path map. The recursion then continues as if it
      // sat directly below existing. If the climb runs past the top without reaching existing, an
      // exception is thrown.
      while (ancestor != existing) {
        if (withValue) {
          ancestor.subtractValue(child.getValue());
        }
        if (withCount) {
          ancestor.subtractCount(child.getSampleCount());
        }
        path.remove(ancestor.getNodeId());
        ancestor = ancestor.getParentNode();
        if (ancestor == null) {
          throw new RuntimeException("no parent");
        }
      }
      existing.markRecursion();
      // With the flags off, the folded child's count and value are added to the ancestor that
      // absorbs it.
      if (!withCount) {
        existing.addCount(child.getSampleCount());
      }
      if (!withValue) {
        existing.addValue(child.getValue());
      }
      existing.onChildAdded(child);
      boolean isNew = false;
      CallNode trackNode = null;
      if (track) {
        trackNode = findOrCreateChild(callNode, child, true);
        isNew = set.add(trackNode);
        if (!withCount || isNew) {
          trackNode.addRecursionCount(child.getSampleCount());
        }
        if (!withValue || isNew) {
          trackNode.addRecursionValue(child.getValue());
        }
      }
      mergeChildren(existing, child, path, set, counter, withCount, withValue, track);
      if (isNew) {
        set.remove(trackNode);
      }
    }
    map.remove(callNode.getNodeId());
  }

  /**
   * Reuses a child that CallTreeUtil.matches reports as equal; only non-tracking matches get the
   * source node attached.
   */
  private static CallNode findOrCreateChild(CallNode parent, CallTreeNode node, boolean track) {
    for (Tree tree : parent) {
      CallNode candidate = (CallNode) tree;
      if (CallTreeUtil.matches(node, candidate, track)) {
        if (!track) {
          candidate.attachSource(node);
        }
        return candidate;
      }
    }
    CallNode created = createNode(node, track);
    parent.addChild((CallTreeNode) created);
    return created;
  }

  private static CallNode createNode(CallTreeNode node, boolean track) {
    CallNode created = new CallNode(node.getNodeId(), track ? (short) 0 : node.getLineNumber());
    if (!track) {
      created.attachSource(node);
    }
    return created;
  }

  public static class MergeResult extends TreeResult {
    /**
     * Number of recursive calls folded during the merge.
     */
    private int matchCount;

    public MergeResult(CallTreeNode node, int matchCount) {
      super(node);
      this.matchCount = matchCount;
    }

    public int getMatchCount() {
      return matchCount;
    }
  }
}
