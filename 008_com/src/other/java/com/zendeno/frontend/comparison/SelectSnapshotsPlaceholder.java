/*
 * Row source whose message asks the user to select snapshots and create a comparison. It shows an
 * icon that is loaded once into a static field and offers no link.
 */
package com.zendeno.frontend.comparison;

import com.sylanex.ui.widgets.LinkAction;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.view.TableRowSource;

import javax.swing.Icon;

public class SelectSnapshotsPlaceholder extends TableRowSource<SnapshotComparisonFrame> {
	private static final Icon disabledIcon = GuiHelper.loadIcon("snapshots_disabled_24.png");

	@Override
	public boolean isAvailable(SnapshotComparisonFrame frame) {
		// Available only once the frame's comparison model holds at least one comparison, so an
		// empty list gives false.
		return frame.getComparisonModel().getComparisons().size() > 0;
	}

	@Override
	public String getMessage(SnapshotComparisonFrame frame) {
		return "Please select snapshots on the left and create a comparison";
	}

	@Override
	public Icon getIcon(SnapshotComparisonFrame frame) {
		return disabledIcon;
	}

	@Override
	public LinkAction getLink(SnapshotComparisonFrame frame) {
		return null;
	}

	@Override
	public TableRowSource<SnapshotComparisonFrame> copy() {
		// Copies by shallow clone. If cloning throws CloneNotSupportedException, null is returned
		// instead of a copy.
		try {
			return (SelectSnapshotsPlaceholder) clone();
		}
		catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
