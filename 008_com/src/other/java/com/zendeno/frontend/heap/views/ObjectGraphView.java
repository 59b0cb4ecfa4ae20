/*
 * Base panel for the heap walker object graph. It fixes the title and lays out a MigLayout header
 * holding the label, the header control, the icon and a note that the graph persists across object
 * set changes; reset does nothing.
 */
package com.zendeno.frontend.heap.views;

import com.zendeno.frontend.heapwalker.selection.AbstractSelectionPanel;
import com.zendeno.frontend.heapwalker.selection.ProfileViewPanel;
import com.welneria.framework.gui.MultiLineLabel;

import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ObjectGraphView extends AbstractSelectionPanel {

	protected ObjectGraphView(ProfileViewPanel host, boolean controlVisible) {
		super(host, controlVisible);
	}

	@Override
	public void reset() {
	}

	@Override
	protected boolean isSelectable() {
		return true;
	}

	@Override
	protected String getTitle() {
		return "Heap Walker Object Graph";
	}

	@Override
	protected String getColumnConstraints() {
		return "[grow][]";
	}

	@Override
	protected String getRowConstraints() {
		return "[align top]unrel[grow]";
	}

	@Override
	protected void populateHeader(JPanel selectorPanel, JLabel label) {
		// "split 2" puts the label and the header control in one cell, the icon spans both rows in
		// the second column, and "newline" moves the note to the second row.
		selectorPanel.add(label, "split 2, gaptop 2");
		selectorPanel.add(getHeaderControl(), "gapleft 5");
		selectorPanel.add(new JLabel(getIcon()), "gaptop 5, spany 2");
		selectorPanel.add(new MultiLineLabel(
						  "The object graph is not cleared when the " +
						  "current object set is changed. You can add " +
						  "objects from different object sets and explore " +
						  "their relationships and connections."),
						  "newline, " +
						  "grow, " +
						  "aligny top");
	}
}
