/*
 * Common base for the columns of the outlier detection table. It holds the owning panel and turns
 * sorting off. The one-title constructor uses the same text for the short and long titles, and
 * both constructors set the owner before calling initialize.
 */
package com.zendeno.frontend.k.b.e.column;

import com.zendeno.core.calltree.snapshot.MethodStatistics.Entry;
import com.zendeno.frontend.ui.display.grid.ColumnBase;
import com.zendeno.frontend.advancedcpu.outlier.OutlierDetectionPanel;

public abstract class OutlierColumnBase extends ColumnBase<Entry> {

	private OutlierDetectionPanel owner;

	protected OutlierColumnBase(String shortTitle, OutlierDetectionPanel owner) {
		this(shortTitle, shortTitle, owner);
	}

	protected OutlierColumnBase(String shortTitle, String longTitle, OutlierDetectionPanel owner) {
		super(shortTitle, longTitle);
		// The owner is assigned before initialize, so code reached from initialize can already use
		// getOwner.
		this.owner = owner;
		initialize();
	}

	@Override
	protected boolean isSortable() {
		return false;
	}

	protected OutlierDetectionPanel getOwner() {
		return owner;
	}

}
