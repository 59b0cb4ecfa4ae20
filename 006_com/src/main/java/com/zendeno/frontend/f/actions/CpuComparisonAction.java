/*
 * Supplies the CPU variant of the create-comparison toolbar action: a type name, three icons, a
 * CpuComparisonSet wizard tied to the frame and this action, and a minimum of one selected
 * snapshot, all of which the base class reads when it labels the action and on each click.
 */
package com.zendeno.frontend.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison.cpu.CpuComparisonSet;

import javax.swing.Icon;

public class CpuComparisonAction extends CreateComparisonAction {
	/**
	 * Loaded once per class into static fields, so the icons already exist when the base
	 * constructor asks for them.
	 */
	private static final Icon smallIcon = FrontendUtil.loadImage("new_cpu_comparison_16.png");
	private static final Icon largeIcon = FrontendUtil.loadImage("new_cpu_comparison_24.png");
	private static final Icon icon = FrontendUtil.loadImage("cpu_16.png");

	public CpuComparisonAction(SnapshotComparisonFrame frame) {
		super(frame);
	}

	@Override
	public String getTypeName() {
		return "CPU";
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
		return new CpuComparisonSet(getFrame(), this);
	}

	@Override
	protected int getMinimumSnapshots() {
		return 1;
	}
}
