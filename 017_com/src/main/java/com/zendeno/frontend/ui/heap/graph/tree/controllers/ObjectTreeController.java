package com.zendeno.frontend.ui.heap.graph.tree.controllers;

/**
 * Controller of an object tree whose selection can be dropped, so that actions creating new
 * object sets use the top-level object again (see RemoveSelectionAction).
 */
public interface ObjectTreeController
{
  void removeSelection();
}
