/*
 * Base for toolbar actions that work on a single selector, which is fixed at construction and
 * handed to subclasses through getSelector.
 */
package com.welneria.framework.gui.selector.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.selector.Selector;

public abstract class SelectorAction<S extends Selector> extends ToolbarAction {
	private S selector;

	protected SelectorAction(S selector) {
		this.selector = selector;
	}

	protected S getSelector() {
		return selector;
	}
}
