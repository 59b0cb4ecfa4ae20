/*
 * Supplies an interactive flame-graph component whose view is a FlameGraphView; getComponent,
 * getView and getPanel all return the superclass's view as that type.
 */
package com.welneria.framework.gui.flamegraph;

import javax.swing.JComponent;

public abstract class FlameGraphPanelBase<F extends FlameGraphNode> extends FlameComponentBase<F> {

	@Override
	public JComponent getComponent() { return getPanel(); }

	/**
	 * Builds a new view on each call; createView delegates here.
	 */
	public FlameGraphView<F> newView() { return new FlameGraphView<F>(this); }

	public FlameGraphView getPanel() { return (FlameGraphView)super.getView(); }

	@Override
	protected boolean isInteractive() {
		return true;
	}

	@Override
	public FlameView getView() { return getPanel(); }

	@Override
	public FlameView createView() { return newView(); }

}
