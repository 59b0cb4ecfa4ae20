/*
 * Tree node for probe hot spot rows that can never be expanded.
 */
package com.zendeno.frontend.probehotspots;

import com.zendeno.core.model.CallTreeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.calltree.CallTreeModel;
import com.zendeno.frontend.E.A.treeview.HiddenNode;
import com.zendeno.frontend.hotspots.HotSpotLabelNode;

public class HotSpotNode extends HotSpotLabelNode {

	public HotSpotNode(CallTreeData.CallTreeEntry data, CallTreeModel model) {
		super(data, model);
	}

	@Override
	protected void appendText(StringBuilder sb) {
		// HiddenNode entries and any recording mode other than WITHOUT_CPU keep the inherited
		// label; other entries show a fixed text instead.
		if (getData() instanceof HiddenNode || recordingMode != ClassInfo.WITHOUT_CPU) {
			super.appendText(sb);
		} else {
			sb.append("without CPU recording");
		}
	}

	@Override
	protected boolean isExpandable() {
		return false;
	}
}
