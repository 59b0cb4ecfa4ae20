package com.zendeno.frontend.treelegend;

/**
 * Implemented by values that supply a different object to be used in the tree legend.
 */
public interface LegendValueSource {
  /**
   * Return the object that should be used in the tree legend.
   * @return reference object in the tree legend
   */
  Object getLegendValue();
}
