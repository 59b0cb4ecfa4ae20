/*
 * Base for toolbar actions that act on one stored flame-graph hit. A caller sets the hit with
 * setSelection, and the final actionPerformed passes it to performAction only when it is non-null,
 * so subclasses implement only performAction. The hit stays until it is replaced and is not
 * cleared after the action runs.
 */
package com.welneria.framework.gui.flamegraph.action;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameComponentBase.Hit;
import com.welneria.framework.gui.flamegraph.FlameGraphNode;

import java.awt.event.ActionEvent;

@SuppressWarnings("serial")
public abstract class SelectionAction<F extends FlameGraphNode> extends ToolbarAction {
	
	private FlameComponentBase<F> flameGraph;
	private Hit<F> selection;

	public SelectionAction(FlameComponentBase<F> flameGraph) {
		this.flameGraph = flameGraph;
	}
	
	protected abstract void performAction(Hit<F> sel);

	public void setSelection(Hit<F> selection) {
		this.selection = selection;
	}
	
	protected Hit<F> getSelection() {
		return selection;
	}
	
	protected FlameComponentBase<F> getFlameGraph() {
		return flameGraph;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		Hit<F> sel = getSelection();
		if (sel != null) {
			performAction(sel);
		}
	}
}
