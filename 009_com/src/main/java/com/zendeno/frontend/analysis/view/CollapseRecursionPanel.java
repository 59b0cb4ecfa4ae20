/*
 * Options panel with a check box for collapsing recursions. The box is labeled with the result's
 * recursion count and shown only when that count is above zero. The choice is kept in a static
 * field that new panels start from, and toggling it stores the value and refreshes the view.
 * copyStateFrom copies the checked state from another panel of this kind.
 */
package com.zendeno.frontend.analysis.view;

import com.zendeno.core.analysis.RecursionResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;

import javax.swing.JCheckBox;

public abstract class CollapseRecursionPanel<R extends RecursionResult> extends AnalysisOptionsPanel {

	public static final String COLLAPSE_NAME = "collapse";

	/**
	 * Shared by all panels of this kind; also settable from outside through setCollapseSelected.
	 */
	private static boolean collapseSelected = false;

	private JCheckBox collapseCheckBox;


	public static void setCollapseSelected(boolean selected) {
		collapseSelected = selected;
	}

	public CollapseRecursionPanel(FrontendFrame mainFrame, ProfileModel model, CallTreeAnalysis owner) {
		super(mainFrame, model, owner);
	}

	public void updateView(R object) {
		super.setResult(object);

		int count = object.getRecursionInfo().getCount();
		// Example: a count of 0 hides the box, while 3 puts 3 into the label text and shows it.
		collapseCheckBox.setText(CommonViewsMessages.getString("collapse.0.recursions.checkbox", count));
		collapseCheckBox.setName(COLLAPSE_NAME);
		collapseCheckBox.setVisible(count > 0);
	}

	@Override
	protected void createComponents() {
		// Created before super.createComponents so it exists for base steps run from there.
		collapseCheckBox = new JCheckBox("", collapseSelected);
		super.createComponents();
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		collapseCheckBox.addActionListener(e -> {
			collapseSelected = collapseCheckBox.isSelected();
			getView().refresh(true);
		});
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		// The hook runs after the base layout and before the box is added, so subclass components
		// come first; isNewLineLayout decides whether the box starts a new line.
		beforeLayout();
		add(collapseCheckBox, "spanx" + (isNewLineLayout() ? ",newline" : ""));
	}

	protected void beforeLayout() {
	}

	public boolean isCollapseSelected() {
		// Reads the live box rather than the static default.
		return collapseCheckBox.isSelected();
	}
	
	@Override
	public void copyStateFrom(AnalysisOptionsPanel other) {
		// Other panel types are ignored, and the static saved choice is not changed here.
		if(other instanceof CollapseRecursionPanel) {
			CollapseRecursionPanel<?> view = (CollapseRecursionPanel<?>) other;
			collapseCheckBox.setSelected(view.collapseCheckBox.isSelected());
		}
	}
	


	@Override
	public void setResult(Object object) {
		updateView((R)object);
	}
}
