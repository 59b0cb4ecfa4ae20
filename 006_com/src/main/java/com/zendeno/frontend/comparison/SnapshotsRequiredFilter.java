/*
 * Applies only when the comparison frame has at least one comparison; otherwise it supplies a
 * prompt text and a disabled icon. Each BaseFrame override casts the frame to
 * SnapshotComparisonFrame and delegates to the typed method of the same role. copy returns a clone
 * of this filter.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.export.IconResources;

import javax.swing.Icon;

public class SnapshotsRequiredFilter extends IconResources {

	private static final Icon disabledIcon = FrontendUtil.loadImage("snapshots_disabled_24.png");

	public boolean accepts(SnapshotComparisonFrame frame) {
		return frame.getSnapshots().getComparisons().size() > 0;
	}

	public String describeDisabled(SnapshotComparisonFrame frame, String fileExtension) {
		// The same prompt is returned for any file extension.
		return "Please select snapshots on the left and create a comparison";
	}

	public Icon getIcon(SnapshotComparisonFrame frame) {
		return disabledIcon;
	}

	public ToolbarAction getHelpComponent(SnapshotComparisonFrame frame) {
		return null;
	}

	@Override
	public IconResources copy() {
		try {
			// Object.clone succeeds only if the class is Cloneable; otherwise the catch below
			// makes copy return null.
			return (SnapshotsRequiredFilter) clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	// {{ Delegation methods
	// ----------------------------------------------------------------

	@Override
	public boolean isApplicable(BaseFrame frame) {
		return accepts((SnapshotComparisonFrame) frame);
	}

	@Override
	public String formatValue(BaseFrame frame, String fileExtension) {
		return describeDisabled((SnapshotComparisonFrame) frame, fileExtension);
	}

	@Override
	public Icon getIcon(BaseFrame frame) {
		return getIcon((SnapshotComparisonFrame) frame);
	}

	@Override
	public ToolbarAction getRenderer(BaseFrame frame) {
		return getHelpComponent((SnapshotComparisonFrame) frame);
	}

	// }} Delegation methods
}
