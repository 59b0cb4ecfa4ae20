/*
 * Options panel with a "collapse recursions" check box. The box is shown only when the result
 * reports recursions, and its label carries the recursion count. Its initial state comes from a
 * static default, which is updated on every toggle and can also be set from outside. Toggling
 * refreshes the view, and applyRemovedNodes carries the selection over from a replaced TreePanel.
 */
package com.zendeno.frontend.backtrace.view;

import com.zendeno.core.calltree.AnnotatedNode;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;

import javax.swing.JCheckBox;

public abstract class TreePanel<R extends AnnotatedNode> extends TitledNodePanel {

	/**
	 * Assigned as the check box's component name in updateForNode.
	 */
	public static final String collapseName = "collapse";

	/**
	 * Static, so all tree panels share it; it is read only when a check box is created.
	 */
	private static boolean collapseSelectedDefault  = false;
	
	public static void setCollapseDefault(boolean collapseSelectedDefault) {
		TreePanel.collapseSelectedDefault = collapseSelectedDefault;
	}

	private JCheckBox collapseCheckBox;

	public TreePanel(MainWindow owner, CallTreeContext b, AnalysisView analysisView) {
		super(owner, b, analysisView);
	}

	public void updateForNode(R data) {
		super.setData(data);
		// For example, a count of 0 hides the box, while 3 shows it labeled with 3 recursions.
		int recursions = data.getResult().getRecursionCount();
		collapseCheckBox.setText(FrontendMessages.getMessage("collapse.0.recursions.checkbox", recursions));
		collapseCheckBox.setName(collapseName);
		collapseCheckBox.setVisible(recursions > 0);
	}
	
	@Override
	protected void createComponents() {
		collapseCheckBox = new JCheckBox("", collapseSelectedDefault);
		super.createComponents();
	}

	@Override
	protected void setupListeners() {
		super.setupListeners();
		collapseCheckBox.addActionListener(a -> {
			// The choice is saved as the default before the refresh, so panels created later start
			// with it.
			collapseSelectedDefault =  collapseCheckBox.isSelected();
			getView().refresh(true);
		});
	}

	@Override
	protected void addComponents() {
		super.addComponents();
		addExtraControls();
		// In multi-line layout the box is placed on a new row; otherwise it continues the current
		// row.
		add(collapseCheckBox, "spanx" + (isMultiLine() ? ",newline" : ""));
	}

	protected void addExtraControls() {
	}

	public boolean isCollapseSelected() {
		return collapseCheckBox.isSelected();
	}


	@Override
	public void applyRemovedNodes(TitledNodePanel previous) {
		// Only another TreePanel's collapse state is copied; any other previous panel leaves this
		// box unchanged.
		if (previous instanceof TreePanel) {
			TreePanel prevPanel = (TreePanel)previous;
			collapseCheckBox.setSelected(prevPanel.collapseCheckBox.isSelected());
		}
	}

	@Override
	public void setData(Object data) {
		updateForNode((R)data);
	}
}
