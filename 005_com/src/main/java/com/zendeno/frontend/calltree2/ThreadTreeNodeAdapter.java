/*
 * Renders call tree rows by answering the renderer's questions from a CallTreeContext: view
 * settings, aggregation level, snapshot view and whether rendering is on. Per-node answers come
 * from the current node cast to CallTreeNode. These answers are a 0 to 50 value from its percent,
 * the width share for its bar, a calls overlay for top-level nodes and an error overlay for
 * unrecorded ones.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.snapshot.SnapshotView;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.calltree.legend.BaseTreeNode;
import com.zendeno.frontend.calltree.legend.NodeIconRenderer;
import com.zendeno.view.settings.ScaledViewSettings;

public class ThreadTreeNodeAdapter extends NodeIconRenderer {
	private CallTreeContext owner;

	public ThreadTreeNodeAdapter(CallTreeContext owner) {
		this.owner = owner;
	}

	protected CallTreeContext hasOnlyMarkedChildren() {
		return this.owner;
	}

	@Override
	protected ScaledViewSettings getRenderInfo() {
		return this.owner.getViewSettings();
	}

	@Override
	protected boolean isRenderable() {
		return this.owner.isRenderable();
	}

	@Override
	protected AggregationLevel getGroupKind() {
		return this.owner.getAggregationLevel();
	}

	@Override
	protected SnapshotView createDescriptor(BaseTreeNode node) {
		return this.owner.getSnapshotView();
	}

	@Override
	protected boolean isOverlayable(ClassInfo classInfo) {
		// True when the session's class filters match the class for the snapshot's probe set, or
		// when the context says the class is not profiled.
		return ((FrontendContext)this.owner.getContext()).getSessionConf().getClassFilters().matches(classInfo, this.owner.getSnapshotView().getProbeSet()) || !this.owner.isProfiled(classInfo);
	}

	@Override
	public int getValue() {
		// Scales the percent onto 0..50 with truncation: 40% gives 50 * 40 / 100 = 20, and 3.9%
		// gives 1.95, cast to 1.
		return (int)(50.0F * this.getNode3().getPercent() / 100.0F);
	}

	protected CallTreeNode getNode3() {
		return (CallTreeNode)super.getNode();
	}

	@Override
	protected int getAllocatedWidth(int width) {
		CallTreeNode node = this.getNode3();
		float value = this.owner.getBarFraction(node);

		// no fraction from the context, derive it from the node values
		if(value < 0.0F) {
			long total = node.getSelfValue();
			// With self value 200 and inherent value 50 the fraction is 0.25; a self value of zero
			// gives 0 instead of a division by zero.
			value = total == 0L ? 0.0F : 1.0F * node.getInherentValue() / total;
		}

		// The fraction times the width, truncated: 0.25 of 101 pixels gives 25.
		return (int)(value * ((float)width));
	}

	@Override
	protected boolean isCallsOverlay() {
		return this.getNode3().isTopLevel();
	}

	@Override
	protected boolean isErrorOverlay() {
		return this.getNode3().isUnrecordedNode();
	}

	@Override
	protected BaseTreeNode getNode() {
		return this.getNode3();
	}
}
