package com.zendeno.frontend.comparison.memory2;

import com.zendeno.core.comm.response.tree.PackageNode;
import com.zendeno.core.util.collections.lookup.ClassLookup;
import com.zendeno.frontend.export.SelectorModel;

/**
 * Selection source that holds one tree's class root, array root and class name index; the field
 * names do not match what they hold.
 */
class SnapshotPair implements SelectorModel {

  /**
   * The root of the class tree.
   */
  private PackageNode firstSnapshot;

  /**
   * The array root of the class tree.
   */
  private PackageNode secondSnapshot;

  /**
   * The class name index.
   */
  private ClassLookup selectionState;

  /**
   * Constructs a selection source with the given roots and index.
   * 
   * @param firstSnapshot
   *          the root of the class tree
   * @param secondSnapshot
   *          the array root of the class tree
   * @param selectionState
   *          the class name index
   */
  public SnapshotPair( PackageNode firstSnapshot, PackageNode secondSnapshot,
      ClassLookup selectionState ) {
    this.firstSnapshot = firstSnapshot;
    this.secondSnapshot = secondSnapshot;
    this.selectionState = selectionState;

  }

  /**
   * Get the root of the class tree.
   * 
   * @return the root of the class tree
   */
  @Override
  public PackageNode getRoot() {
    return firstSnapshot;
  }

  /**
   * Get the array root of the class tree.
   * 
   * @return the array root of the class tree
   */
  @Override
  public PackageNode getArrayRoot() {
    return secondSnapshot;
  }

  /**
   * Get the class and package index.
   * 
   * @return the call tree index
   */
  @Override
  public ClassLookup getCurrentTypeInfo() {
    return selectionState;
  }

  /**
   * Always selectable.
   * 
   * @return true
   */
  @Override
  public boolean isSingleSelection() {
    // This source is always selectable.
    return true;
  }
}
