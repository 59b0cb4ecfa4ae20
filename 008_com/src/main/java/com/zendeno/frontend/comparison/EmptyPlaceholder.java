/*
 * Row source for the comparison frame that is always available and supplies no message, icon or
 * link. It holds no state, so copy hands back the same instance rather than a new one.
 */
package com.zendeno.frontend.comparison;

import com.sylanex.ui.widgets.LinkAction;
import com.zendeno.frontend.window.view.TableRowSource;

import javax.swing.Icon;

public class EmptyPlaceholder extends TableRowSource<SnapshotComparisonFrame> {
	@Override
	public boolean isAvailable(SnapshotComparisonFrame realObject) {
		return true;
	}

	@Override
	public String getMessage(SnapshotComparisonFrame realObject) {
		return null;
	}

	@Override
	public Icon getIcon(SnapshotComparisonFrame realObject) {
		return null;
	}

	@Override
	public LinkAction getLink(SnapshotComparisonFrame realObject) {
		return null;
	}

	@Override
	public TableRowSource<SnapshotComparisonFrame> copy() {
		return this;
	}
}
