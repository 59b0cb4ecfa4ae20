/*
 * Lays out a flame graph from a call tree root as a list of levels, each holding StackNodes whose
 * positions and widths are fractions of the full width. The constructor first removes the root's
 * first child with seed 0, then builds levels breadth-first from a root node of width 1 until a
 * level comes out empty. The levels, level and node counts, flame graph settings, the row's
 * aggregation and the frontend are then read through getters.
 */
package com.zendeno.frontend.async.hotspots;

import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameGraphEntry;
import com.zendeno.api.platform.structures.Tree;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.CallTreeNode2;
import com.zendeno.core.tree.NodeHolder;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.flamegraph.StackNode;
import com.zendeno.config.ConfigManager;
import com.zendeno.flamegraph.FlameGraphSettings;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CallSiteLayout extends NodeHolder {
	private final List<FlameGraphEntry<StackNode>> levels;
	private final TreeNodeItem context;
	private final FrontendContext frontend;
	private int levelCount;
	private int nodeCount;

	public CallSiteLayout(CallTreeNode2 root, TreeNodeItem _context, FrontendContext _frontend) {
		super(root);
		context = _context;
		frontend = _frontend;
		// Only the first seed-0 child is removed; subtractNode runs before detach, and the loop
		// stops at once instead of iterating over the changed children.
		for (Tree tree : root) {
			CallTreeNode2 look = (CallTreeNode2) tree;
			if (look.getSeed() == 0) {
				root.subtractNode(look);
				root.detach(look);
				break;
			}
		}
		levels = new ArrayList<FlameGraphEntry<StackNode>>();
		int colorLevel = 0;
		StackNode rootNode = new StackNode(0, 1, root, FlameComponentBase.colorFor(colorLevel), null, this);
		FlameGraphEntry level = new FlameGraphEntry<StackNode>(Collections.singletonList(rootNode));
		// nodeCount includes the root even when its level is hidden.
		nodeCount++;
		// Each pass builds the next level with the color index of its parents' level, so the root
		// level and the first child level both use color 0.
		while (!level.getItems().isEmpty()) {
			// the root level is only shown if the root carries a seed
			if (colorLevel > 0 || root.getSeed() != 0) {
				levelCount++;
				levels.add(level);
			}
			level = buildLevel(level, colorLevel++);
		}
	}

	public List<FlameGraphEntry<StackNode>> getLevels() {
		return levels;
	}

	public int getLevelCount() {
		return levelCount;
	}

	public int getNodeCount() {
		return nodeCount;
	}

	/**
	 * Children split their parent's width by value and are centered under it: a parent of width 1
	 * and value 100 whose children sum to 80 gets a child span of 0.8 starting at 0.1, so children
	 * of 50 and 30 get widths 0.5 and 0.3. Parents with a zero value or zero child sum add
	 * nothing.
	 */
	private FlameGraphEntry<StackNode> buildLevel(FlameGraphEntry<StackNode> parentLevel, int index) {
		Color color = FlameComponentBase.colorFor(index);
		List childNodes = new ArrayList();
		List<StackNode> temp = new ArrayList<StackNode>();

		for (StackNode parent : parentLevel.getItems()) {
			CallTreeNode2 parentData = parent.getTree();
			long sumValues = parentData.sumValues();
			long parentValue = parentData.getValue();
			if (parentValue != 0 && sumValues != 0) {
				float parentWidth = parent.getWidth();
				float childWidth = parentWidth * sumValues / parentValue;
				float offset = parent.getX() + 0.5f * (parentWidth - childWidth);
				for (Tree tree : parentData) {
					CallTreeNode2 childData = (CallTreeNode2) tree;
					float width = childWidth * childData.getValue() / sumValues;
					// Every child starts at the block's offset; its real position is set after
					// sorting.
					StackNode child = new StackNode(offset, width, childData, color, parent, this);
					temp.add(child);
					nodeCount++;
				}
				// After sorting, children are placed end to end from the centered offset, for
				// example 0.1 and then 0.1 plus the first child's width.
				Collections.sort(temp);
				for (StackNode usage : temp) {
					usage.setX(offset);
					offset += usage.getWidth();
				}
				childNodes.addAll(temp);
				temp.clear();
			}
		}

		return new FlameGraphEntry<StackNode>(childNodes);
	}

	public FlameGraphSettings getSettings() {
		return ConfigManager.getInstance().getProbeConfig().getFlameGraphSettings();
	}

	public AggregationLevel getCallTreeData() {
		return context.getAggregation();
	}

	public FrontendContext getFrontend() {
		return frontend;
	}
}
