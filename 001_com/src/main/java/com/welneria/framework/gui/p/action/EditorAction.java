/*
 * Generic base for toolbar actions that hold one list editor, fixed at construction. The type
 * parameter lets subclasses get their own editor type back from getTarget without a cast.
 */
package com.welneria.framework.gui.p.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.list.ListEditor;

/**
 * Base action operating on a list editor
 */
@SuppressWarnings("serial")
public abstract class EditorAction<S extends ListEditor> extends ToolbarAction {

	private S target;

	protected EditorAction( S target ) {
		this.target = target;
	}

	protected S getTarget() {
		return target;
	}
}
