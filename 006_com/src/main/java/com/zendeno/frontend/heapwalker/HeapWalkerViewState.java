/*
 * Empty abstract type for saved view states that edits store and hand back to views on undo and
 * redo.
 */
package com.zendeno.frontend.heapwalker;

public abstract class HeapWalkerViewState {

}
