/*
 * Holds a flame graph and a settable hit for BaseAction subclasses. Unlike SelectionAction, it
 * defines no actionPerformed and no null check, so subclasses read getSelection themselves and
 * must handle the case where no hit is set.
 */
package com.welneria.framework.gui.flamegraph.action;

import com.welneria.framework.gui.BaseAction;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;
import com.welneria.framework.gui.flamegraph.FlameGraphNode;

@SuppressWarnings("serial")
public abstract class SelectionBase<F extends FlameGraphNode> extends BaseAction {
	
	private FlameComponentBase<F> flameGraph;
	private Hit<F> selection;

	public SelectionBase(FlameComponentBase<F> flameGraph) {
		this.flameGraph = flameGraph;
	}
	
	public void setSelection(Hit<F> selection) {
		this.selection = selection;
	}
	
	protected Hit<F> getSelection() {
		return selection;
	}
	
	protected FlameComponentBase<F> getFlameGraph() {
		return flameGraph;
	}

}
