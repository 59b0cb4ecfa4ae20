package com.zendeno.frontend.heap.walker;

/**
 * Saved state of a heap walker view, restored on undo and redo.
 */
public abstract class SelectionContext {
  
}
