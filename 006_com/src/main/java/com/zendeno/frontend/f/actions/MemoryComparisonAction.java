/*
 * Supplies the memory variant of the create-comparison action: a type name, its icons, a
 * MemoryComparisonSet wizard tied to the frame and this action, and a minimum of one selected
 * snapshot, which the base class reads when building its label and on each click.
 */
package com.zendeno.frontend.f.actions;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.comparison.memory2.MemoryComparisonSet;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.comparison2.ComparisonWizard;

import javax.swing.Icon;

public class MemoryComparisonAction extends CreateComparisonAction {
	private static final Icon smallIcon = FrontendUtil.loadImage("new_memory_comparison_16.png");
	private static final Icon largeIcon = FrontendUtil.loadImage("new_memory_comparison_24.png");
	private static final Icon icon = FrontendUtil.loadImage("memory_16.png");

	public MemoryComparisonAction(SnapshotComparisonFrame frame) {
		super(frame);
	}

	@Override
	public String getTypeName() {
		// Lower case here; the base class capitalizes it for the name and toolbar text, but the
		// tooltip uses it as is.
		return "memory";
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
		return new MemoryComparisonSet(getFrame(), this);
	}

	@Override
	protected int getMinimumSnapshots() {
		return 1;
	}
}
