/*
 * Base Swing panel for a comparison tree between two snapshots. A DiffTreeBuilder produces the
 * DiffTreeModel, and this class then records the largest absolute difference and percentage over
 * its nodes so that bars can be scaled. The model is rebuilt, keeping expansion by node label,
 * whenever the host sends an update, or when a filter event concerns this view while percentage
 * bars are shown. Other filter events for this view only clear cached node text and repaint.
 * Subclasses supply the view settings, metric wording and render settings, which nodes and
 * renderers read back through this view.
 */
package com.zendeno.frontend.treeview.payload;

import com.welneria.framework.gui.TreeExpansion;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.comparison.AnalysisHost;
import com.zendeno.frontend.f.b.aggregation.SearchView;
import com.zendeno.frontend.f.b.aggregation.ValueDelta;
import com.zendeno.frontend.settings.view.ViewSettings;
import com.zendeno.frontend.settings.compare.TreeComparisonSettings;
import com.zendeno.frontend.widgets.ActionDescriptor;
import com.zendeno.frontend.widgets.AutoUpdatable;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.UpdateListener;
import com.zendeno.frontend.widgets.ViewFilterPanel;
import com.zendeno.frontend.calltree.AbstractTreePanel;
import com.zendeno.frontend.views.widgets.values.ValueKind;
import com.zendeno.settings.FilterEvent;
import com.zendeno.view.config.difference.CallTreeBaseSettings;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

public abstract class AbstractDiffView extends AbstractTreePanel<AnalysisHost> implements UpdateListener {
	private DiffTreeBuilder treeBuilder;
	/**
	 * Largest absolute primary difference among the tree's nodes, at least 1; the divisor for
	 * value-mode bar length.
	 */
	private long maxCount;
	/**
	 * Largest absolute finite primary percentage, at least 0.01; the divisor for percentage-mode
	 * bar length.
	 */
	private float maxPercent;
	private TreeComparisonSettings renderCache;
	private ViewFilterPanel legend;

	protected AbstractDiffView(SectionPanel<AnalysisHost> parent, DiffTreeBuilder treeBuilder) {
		super(parent);
		// Assigned before initTree so that overridden callbacks such as createTreeModel and
		// addActions find a builder if initTree calls them.
		this.treeBuilder = treeBuilder;
		initTree();
	}

	public abstract ValueKind updateSelectionState();

	public abstract CallTreeBaseSettings getViewSettings();

	public abstract boolean isShowingPercentages();

	public abstract String describeMetric(boolean plural);

	protected abstract TreeComparisonSettings createRenderCache();

	public abstract String getMetricName();

	@Override
	protected String getCardName() {
		return "contentView";
	}

	public long getMaxCount() {
		return maxCount;
	}

	public float getMaxPercent() {
		return maxPercent;
	}

	public TreeComparisonSettings getRenderCache() {
		// Created lazily on the first request after initialization; before that this returns null.
		if (renderCache == null && isInitialized()) {
			renderCache = createRenderCache();
		}
		return renderCache;
	}

	public DiffTreeBuilder getTreeBuilder() {
		return treeBuilder;
	}

	@Override
	public AggregationLevel getAggregationLevel() {
		return treeBuilder.getAggregationLevel();
	}

	@Override
	public synchronized void onFilterEvent(FilterEvent event) {
		super.onFilterEvent(event);
		CallTreeBaseSettings viewSettings = getViewSettings();
		// Reacts only to events whose value names this view's settings element.
		if (viewSettings != null && event.getValue().equals(viewSettings.getElementName())) {
			// With percentage bars the maxima may change, so the whole model is rebuilt; otherwise
			// clearing cached text from the root and repainting is enough.
			if (getRenderCache().isShowPercentageBars()) {
				rebuildTree();
			} else {
				((RootDiffNode) getTree().getModel().getRoot()).refresh();
				getTree().repaint();
			}
		}
	}

	private void rebuildTree() {
		// Expansion is saved before the model swap and restored by DiffNode label, because the new
		// model holds new node objects.
		List expansion = TreeExpansion.saveExpansion(getTree());
		getTree().setModel(buildTreeModel());
		TreeExpansion.restoreExpansion(getTree(), expansion, new TreeExpansion.NodeKeyProvider() {
			@Override
			protected String keyOf(DefaultMutableTreeNode n) {
				if (n instanceof DiffNode) {
					return ((DiffNode) n).getLabel();
				}
				return super.keyOf(n);
			}
		});
		expandRootIfSingle();
	}

	@Override
	public void notifyUpdate() {
		rebuildTree();
	}

	@Override
	protected void addActions(List<ActionDescriptor> actions) {
		treeBuilder.addActions(actions);
	}

	@Override
	protected String getHelpText() {
		return treeBuilder.getHelpText();
	}

	protected DiffTreeCellRenderer createCellRenderer() {
		return new DiffTreeCellRenderer(this);
	}

	@Override
	protected void onInit() {
		super.onInit();
		// The legend is created here and is later added by layoutComponents and returned as the
		// filter panel.
		legend = createLegend();
		((AnalysisHost) getHost()).addListener((UpdateListener) this);
	}

	protected ViewFilterPanel createLegend() {
		return new SearchView((AnalysisHost) getHost());
	}

	protected DiffTreeModel buildTreeModel() {
		DiffTreeModel treeModel = treeBuilder.buildTree(this);
		RootDiffNode root = (RootDiffNode) treeModel.getRoot();
		// Floors reset before each walk keep both divisors above zero and drop maxima left from
		// the previous model.
		maxCount = 1;
		maxPercent = 0.01f;
		// The walk starts at the root's children, so the root's null data is never read.
		updateMaxima(root);
		return treeModel;
	}

	/**
	 * Recursive walk raising maxCount and maxPercent with absolute values, skipping infinite
	 * percentages. Example: child differences 40 and -120 give maxCount 120.
	 */
	private void updateMaxima(DiffNode node) {
		int childCount = node.getChildCount();
		for (int i = 0; i < childCount; i++) {
			TreeNode child = node.getChildAt(i);
			if (child instanceof DiffNode) {
				DiffNode diff = (DiffNode) child;
				ValueDelta data = diff.getData().getPrimaryDelta();
				long count = data.getDifference();
				maxCount = Math.max(maxCount, Math.abs(count));
				float percent = data.getPercent();
				if (!Float.isInfinite(percent)) {
					maxPercent = Math.max(maxPercent, Math.abs(percent));
				}
				updateMaxima(diff);
			}
		}
	}

	@Override
	protected void layoutComponents() {
		super.layoutComponents();
		getContentPanel().add(legend, BorderLayout.SOUTH);
	}

	@Override
	public ViewFilterPanel<?> getFilterPanel() {
		return legend;
	}

	@Override
	protected TreeModel createTreeModel() {
		return buildTreeModel();
	}

	@Override
	protected TreeCellRenderer getCellRenderer() {
		return createCellRenderer();
	}

	@Override
	public ViewSettings getComparisonSettings() {
		return getRenderCache();
	}

	@Override
	public AutoUpdatable getAutoUpdatable() {
		return getTreeBuilder();
	}
}
