/*
 * Two-pass layout stage contract: applyForward and applyBackward receive the same graph, layering,
 * node data and edge router.
 */
package com.welneria.obf.crossing;

import com.welneria.labeling.placement.LayoutGraph;

public interface LayoutStage {
  public void applyForward(LayoutGraph graph, Layering layering, NodeInfoMap nodeInfos, EdgeRouter router);
  
  public void applyBackward(LayoutGraph graph, Layering layering, NodeInfoMap nodeInfos, EdgeRouter router);
}
