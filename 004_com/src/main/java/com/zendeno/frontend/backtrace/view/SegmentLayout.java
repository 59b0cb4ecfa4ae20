/*
 * Lays out a call tree as flame-graph rows, one list of segments per depth, built level by level
 * in the constructor. The root spans 0 to 1; each parent's children share a span scaled by total
 * value over value, centered in the parent, split by child value, then sorted and packed left to
 * right. The root row is dropped when the root's kind is 0. Parents with a zero value or zero
 * total are not expanded.
 */
package com.zendeno.frontend.backtrace.view;

import com.welneria.framework.gui.flame.QuickSearchList;
import com.welneria.framework.gui.flame.TrackView;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.config.ConfigManager;
import com.zendeno.app.session.ProfilerSession;
import com.zendeno.core.calltree.CallTreeBase;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.heap2.CallTreeNode2;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.views.analysis.backtrace.nodes.AnalysisView;
import com.zendeno.frontend.j.a.flamegraph.FlameGraphNode;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SegmentLayout extends CallTreeBase {
	private final List<QuickSearchList<FlameGraphNode>> entries; // one row of segments per shown level
	private final AnalysisView rootNode;
	private final MainWindow frontend;
	private int visibleCount; // Number of rows in entries
	private int totalCount; // Total segments in the layout

	public SegmentLayout(CallTreeNode2 root, AnalysisView node, MainWindow frontend) {
		super(root);
		this.rootNode = node;
		this.frontend = frontend;

		entries = new ArrayList<>();

		int depth = 0;
		FlameGraphNode seed = new FlameGraphNode(0, 1, root, TrackView.colorAt(depth), null, this);
		QuickSearchList<FlameGraphNode> row = new QuickSearchList<>(Collections.singletonList(seed));
		// The root segment is counted even when its row is not shown.
		totalCount++;

		while (!row.getItems().isEmpty()) {
			// Every row is kept except the depth-0 row of a root whose kind is 0.
			if (depth > 0 || root.getKind() != 0) {
				visibleCount++;
				entries.add(row);
			}

			// The loop stops at the first level that produces no segments.
			row = nextLevel(row, depth++);
		}
	}

	public List<QuickSearchList<FlameGraphNode>> getEntries() {
		return entries;
	}

	public int getVisibleCount() {
		return visibleCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

	/**
	 * The session comes from the ConfigManager singleton, not from the frontend field.
	 */
	public ProfilerSession getSettingsSource() {
		return ConfigManager.getInstance().getProfiler().getSession();
	}

	public AggregationLevel getNodeSource() {
		return rootNode.getAggregationLevel();
	}

	public MainWindow getFrontendRef() {
		return frontend;
	}

	private QuickSearchList<FlameGraphNode> nextLevel(QuickSearchList<FlameGraphNode> parents, int depth) {
		Color color = TrackView.colorAt(depth);

		List<FlameGraphNode> nextParents = new ArrayList<>();
		List<FlameGraphNode> groups = new ArrayList<>();

		for (FlameGraphNode parent : parents.getItems()) {
			CallTreeNode2 frame = parent.getFrame();
			long totalChildValue = frame.getTotalValue();
			long frameValue = frame.getValue();

			// Skipping here avoids dividing by zero; such a parent's subtree gets no segments.
			if (frameValue == 0 || totalChildValue == 0)
				continue;

			float parentLength = parent.getLength();

			// the children share a span scaled to their values, centered within the parent
			float totalLength = (float)(parentLength * totalChildValue / frameValue);
			// Example: a parent at 0 with length 1, value 100 and total 80 gives totalLength 0.8
			// and left 0.1.
			float left = (float)(parent.getStart() + 0.5f * (parentLength - totalLength));

			for (Tree child : frame) {
				CallTreeNode2 callChild = (CallTreeNode2)child;
				// Continuing the example, child values 50 and 30 give lengths 0.8*50/80 = 0.5 and
				// 0.8*30/80 = 0.3.
				float length = (float)(totalLength * callChild.getValue() / totalChildValue);

				groups.add(new FlameGraphNode(left, length, callChild, color, parent, this));
				totalCount++;
			}

			// groups holds only the current parent's children, so sorting never mixes siblings
			// from different parents.
			Collections.sort(groups);

			// left still holds the centered start, so the sorted children are packed from there:
			// starts 0.1 and 0.6 in the example.
			for (FlameGraphNode group : groups) {
				group.setStart(left);
				left += group.getLength();
			}

			nextParents.addAll(groups);
			// Clearing keeps the next parent's children separate.
			groups.clear();
		}

		return new QuickSearchList<>(nextParents);
	}
}
