/*
 * Base toolbar action that opens a comparison wizard for the snapshots listed in a frame. The
 * constructor builds the label, tooltip and two-part toolbar text from the subclass's type name
 * and icons. On click, the number of selected snapshots is checked against the subclass minimum,
 * and the cached wizard is then shown, created on first use.
 */
package com.zendeno.frontend.f.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;

public abstract class CreateComparisonAction extends ToolbarAction {
	private SnapshotComparisonFrame frame;

	private ComparisonWizard comparison;

	/**
	 * The abstract getters run here, before any subclass constructor body, so overrides must
	 * return values that do not depend on subclass instance fields.
	 */
	protected CreateComparisonAction(SnapshotComparisonFrame frame) {
		this.frame = frame;
		putValue(NAME, "Create " + StringUtils.capitalizeWords(getTypeName()) + " Comparison");
		putValue(SMALL_ICON, getSizeMode());
		putValue("largeIcon", getLargeIcon());
		putValue(SHORT_DESCRIPTION, "Create a new " + getTypeName() + " comparison");

		putValue("toolbarText", new String[] { StringUtils.capitalizeWords(getTypeName()), "Comparison" });
	}

	public abstract Icon getIcon();

	protected abstract String getTypeName();

	protected abstract Icon getSizeMode();

	protected abstract Icon getLargeIcon();

	protected abstract ComparisonWizard createComparison();

	protected abstract int getMinimumSnapshots();

	public ComparisonWizard getComparison() {
		if (comparison == null) {
			comparison = createComparison();
		}
		return comparison;
	}

	/**
	 * Unlike getComparison, this always builds a fresh wizard, replaces the cached one and
	 * refreshes its chooser.
	 */
	public void openComparison() {
		comparison = createComparison();
		comparison.refreshChooser();
	}

	protected SnapshotComparisonFrame getFrame() {
		return frame;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		int selectedCount = frame.getSummaryView().getSnapshotList().getSelectedCount();
		int min = getMinimumSnapshots();
		// With a minimum of 2 and one snapshot selected, the warning says "at least 2 snapshots"
		// and no wizard is created; the plural "s" is dropped only when the minimum is 1.
		if (selectedCount < min) {
			FrontendUtil
					.showMessage(
							frame.getWindowHandle(),
							"Please add at least " + min + " snapshot" + (min == 1 ? "" : "s")
									+ " to the list of available snapshots.", JOptionPane.WARNING_MESSAGE);
			return;
		}

		ComparisonWizard wizard = getComparison();
		wizard.showDialog(frame.getWindowHandle());
	}
}
