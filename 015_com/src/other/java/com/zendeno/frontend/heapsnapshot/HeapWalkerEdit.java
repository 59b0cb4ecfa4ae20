/*
 * Base class for heap walker undo entries. It keeps the undo support and the view that subclasses
 * act on, and uses each subclass's describe text as both the undo and the redo name. Subclasses
 * also report the snapshot their edit belongs to.
 */
package com.zendeno.frontend.heapsnapshot;

import com.zendeno.core.snapshot.heap.ObjectSet;
import com.zendeno.frontend.common.gui.undo.UndoableEditBase;
import com.zendeno.frontend.heap.walker.view.HeapWalkerView;

public abstract class HeapWalkerEdit extends UndoableEditBase {

	private HeapWalkerUndoSupport walker;
	private HeapWalkerView view;

	public HeapWalkerEdit(HeapWalkerUndoSupport walker, HeapWalkerView view) {
		this.walker = walker;
		this.view = view;
	}

	public abstract String describe();

	public abstract ObjectSet getSnapshot();

	public HeapWalkerUndoSupport getWalker() {
		return walker;
	}

	public HeapWalkerView getView() {
		return view;
	}

	@Override
	public String getUndoPresentationName() {
		return describe();
	}

	@Override
	public String getRedoPresentationName() {
		return describe();
	}

}
