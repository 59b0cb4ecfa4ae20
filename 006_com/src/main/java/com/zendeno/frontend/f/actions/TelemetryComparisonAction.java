/*
 * Supplies the telemetry variant of the create-comparison action: a type name, three icons, a
 * TelemetryComparison wizard tied to the frame and this action, and a minimum selected snapshot
 * count that the base action checks on each click before showing the wizard.
 */
package com.zendeno.frontend.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison.memory3.TelemetryComparison;

import javax.swing.Icon;

public class TelemetryComparisonAction extends CreateComparisonAction {
	private static final Icon smallIcon = FrontendUtil.loadImage("new_telemetry_comparison_16.png");
	private static final Icon largeIcon = FrontendUtil.loadImage("new_telemetry_comparison_24.png");
	private static final Icon icon = FrontendUtil.loadImage("telemetry_16.png");

	public TelemetryComparisonAction(SnapshotComparisonFrame frame) {
		super(frame);
	}

	@Override
	public String getTypeName() {
		return "telemetry";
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
		return new TelemetryComparison(getFrame(), this);
	}

	@Override
	protected int getMinimumSnapshots() {
		// Two, so a single selected snapshot triggers the "at least 2 snapshots" warning instead
		// of the wizard.
		return 2;
	}
}
