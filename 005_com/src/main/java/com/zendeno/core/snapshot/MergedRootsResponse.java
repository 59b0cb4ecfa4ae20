/*
 * Reads a sequence of execution sites and merges those whose call trees follow the same chain of
 * first children. mergedRoots ends with one entry per distinct chain, holding the summed values
 * and hit counts.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.model.ExecutionSite;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Call tree with choosen merged roots.
 */
public class MergedRootsResponse extends ProfilingData {

  private List<ExecutionSite> mergedRoots = new ArrayList<>();

  public List<ExecutionSite> getMergedRoots() {
    return mergedRoots;
  }

  @Override
  public void read(AgentEvent in, int version) throws IOException {
    // Each site is preceded by a true boolean; a false ends the list.
    while (in.readBoolean()) {
      ExecutionSite site = new ExecutionSite();
      site.readFrom(in);
      if (!tryMerge(mergedRoots, site)) {
        mergedRoots.add(site);
      }
    }
  }

  private boolean tryMerge(List<ExecutionSite> mergedRoots, ExecutionSite newRoot) {
    for (ExecutionSite r : mergedRoots) {
      CallTreeNode2 n_ = newRoot.getCallTree();
      CallTreeNode2 r_ = r.getCallTree();
      boolean mismatch = false;
      // Walks both trees down their first children in step. A pair mismatches when the descriptor
      // ids differ, or when both line numbers are non-negative and differ.
      while (!mismatch && n_.getChildCount() > 0 && r_.getChildCount() > 0) {
        n_ = n_.getChild(0);
        r_ = r_.getChild(0);
        if (n_.getDescriptorId() != r_.getDescriptorId() || n_.getLineNumber() != r_.getLineNumber() && n_.getLineNumber() >= 0 && r_.getLineNumber() >= 0) {
          mismatch = true;
        } else if (n_.getLineNumber() < 0) {
          // This change to the stored site stays even when a deeper level later mismatches.
          r_.setLineNumber((short) -5);
        }
      }
      // Merges only when both chains end at the same depth; a two-level chain never merges with a
      // three-level one.
      if (!mismatch && n_.getChildCount() == 0 && r_.getChildCount() == 0) {
        mergeCounts(r.getCallTree(), newRoot.getCallTree());
        return true;
      }
    }
    return false;
  }

  /**
   * Follows first children of r and n in step; tryMerge has already checked that they have equal
   * depth.
   */
  private void mergeCounts(CallTreeNode2 r, CallTreeNode2 n) {
    r.setValue(r.getValue() + n.getValue());
    r.setCount(r.getHitCount() + n.getHitCount());
    while (r.getChildCount() > 0) {
      r = r.getChild(0);
      n = n.getChild(0);
      r.setValue(r.getValue() + n.getValue());
      r.setCount(r.getHitCount() + n.getHitCount());
    }
  }

  @Override
  public boolean isRequest() {
    return true;
  }

  @Override
  public boolean expectsResponse() {
    return true;
  }
}
