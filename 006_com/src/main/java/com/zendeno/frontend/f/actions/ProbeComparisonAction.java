/*
 * Supplies the probe variant of the create-comparison action: a type name, three icons, a
 * ProbeComparison wizard tied to the frame and this action, and a minimum selected snapshot count
 * that the base action checks before showing the wizard.
 */
package com.zendeno.frontend.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison.telemetry2.ProbeComparison;

import javax.swing.Icon;

public class ProbeComparisonAction extends CreateComparisonAction {
	private static final Icon smallIcon = FrontendUtil.loadImage("new_probe_comparison_16.png");
	private static final Icon largeIcon = FrontendUtil.loadImage("new_probe_comparison_24.png");
	private static final Icon icon = FrontendUtil.loadImage("probes_16.png");

	public ProbeComparisonAction(SnapshotComparisonFrame frame) {
		super(frame);
	}

	@Override
	public String getTypeName() {
		return "probe";
	}

	@Override
	public Icon getSizeMode() {
		return smallIcon;
	}

	@Override
	public Icon getLargeIcon() {
		return largeIcon;
	}

	@Override
	public Icon getIcon() {
		return icon;
	}

	@Override
	protected ComparisonWizard createComparison() {
		return new ProbeComparison(getFrame(), this);
	}

	@Override
	protected int getMinimumSnapshots() {
		// Because this is two, the base action shows the plural warning and creates no wizard when
		// only zero or one snapshot is selected.
		return 2;
	}
}
