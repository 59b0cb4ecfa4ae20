package com.zendeno.frontend.ui.heap.graph.tree.controllers;

/**
 * Controller of a reference tree that can switch its display to the tree view (see TreeViewAction).
 */
public interface ReferenceTreeController
{
  void showTreeView();
}
