/*
 * Call tree statistics text that never reports itself as a subtree view. It reports the flag given
 * at construction; initialize() runs only after the flag is stored, so isFlagged already returns
 * it then.
 */
package com.zendeno.frontend.probe.calltree;

import com.zendeno.frontend.calltree.CallTreeStatisticsText;

public class FlaggedCallTreeModel extends CallTreeStatisticsText {
	private boolean flag;

	public FlaggedCallTreeModel(boolean countCalls, boolean flag) {
		super(countCalls);
		this.flag=flag;
		initialize();
	}

	@Override
	protected boolean isSubtreeView() {
		return false;
	}

	@Override
	protected boolean isFlagged() {
		return this.flag;
	}
}
