/*
 * Provides the shared base for call tree views that show their data either as a tree or as a tree
 * map. It wires up expand, collapse, split, legend, aggregation, probe and detail actions and
 * places them on the tool bar, the header and the status bar. createActions must run before the
 * tool bar builders and setComponentsEnabled, because those read the action fields. The view mode
 * comes from getLegendModel, and in tree map mode getToolBar and getStatusBar return separate bars
 * that initTreeMap builds once. The legend is built lazily from the cell renderer through
 * fillLegend and cached until invalidateLegend. It is shown, with the legend objects of the
 * current selection, only while the frame's legend panel is visible.
 */
package com.zendeno.frontend.tree.legend;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.components.DetailAction;
import com.welneria.framework.gui.components.DetailSupport;
import com.welneria.framework.gui.search.SearchHit;
import com.welneria.framework.gui.toolbar.StatusBar;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.core.data.calltree.AggregationLevel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.windows.FrameSession;
import com.zendeno.frontend.display.base.DisplayProvider;
import com.zendeno.frontend.display.base.FilterAction;
import com.zendeno.frontend.display.base.FilterableView;
import com.zendeno.frontend.display.base.NodeInfo;
import com.zendeno.frontend.display.base.ViewContext;
import com.zendeno.frontend.display.base.calltree.actions.AggregationAction;
import com.zendeno.frontend.display.base.calltree.actions.CollapseAction;
import com.zendeno.frontend.display.base.calltree.actions.ExpandAction;
import com.zendeno.frontend.display.base.calltree.actions.LegendAction;
import com.zendeno.frontend.display.base.calltree.actions.ProbeAction;
import com.zendeno.frontend.display.base.calltree.actions.SplitAction;
import com.zendeno.frontend.display.base.calltree.legend.Legend;
import com.zendeno.frontend.display.base.calltree.legend.LegendContributor;
import com.zendeno.frontend.display.base.calltree.legend.LegendObjectProvider;
import com.zendeno.frontend.display.base.calltree.legend.LegendPanel;
import com.zendeno.frontend.display.base.calltree.legend.ModelList;
import com.zendeno.frontend.display.base.filter.ViewFilter;
import com.zendeno.frontend.display.base.treemap.ViewMode;
import com.zendeno.frontend.display.base.treemap.ViewModeProvider;
import com.zendeno.frontend.display.base.treemap.legend.AllocationLegendModel;
import com.zendeno.frontend.display.base.treemap.legend.CountLegendModel;
import com.zendeno.frontend.display.base.treemap.legend.SizeLegendModel;
import com.zendeno.frontend.display.base.treemap.legend.TimeLegendModel;
import com.zendeno.frontend.display.base.treemap.legend.TreeMapLegendHost;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * F is the frame session type, passed through to the view context and the display provider.
 */
public abstract class CallTreeView <F extends FrameSession> extends AbstractTreeView<F> implements DetailSupport, FilterableView, TreeMapLegendHost {
	private ExpandAction expandAction;
	private CollapseAction collapseAction;
	private SplitAction splitAction;
	private LegendAction legendAction;
	private AggregationAction aggregationAction;
	private ProbeAction probeAction;
	private DetailAction detailAction;
	/**
	 * Created only in buildToolBar, and only when getFilterText returns non-null; otherwise it
	 * stays null, which is why setComponentsEnabled checks it.
	 */
	private FilterAction toolBarAction;
	/**
	 * These replace the inherited tool bar and status bar while the view mode is TREE_MAP; both
	 * stay null until initTreeMap runs in that mode.
	 */
	private ToolBarBuilder treeMapToolBar;
	private StatusBar treeMapStatusBar;
	/**
	 * Created on first use by showDialog and reused afterwards, so the depth chosen in it carries
	 * over between expansions.
	 */
	private ExpandDialog settingsDialog;
	/**
	 * Cached legend; null means getLegend builds it again on its next call.
	 */
	private Legend legend;

	public CallTreeView(ViewContext<F> frameSession) {
		super(frameSession);
	}

	protected CallTreeView(ViewContext<F> frameSession, DisplayProvider<F> displayProvider) {
		super(frameSession, displayProvider);
	}

	/**
	 * Expands node and its descendants up to maxDepth levels; depth is the level of node relative
	 * to the start, 0 on the first call.
	 */
	public abstract void expandRecursively(DefaultMutableTreeNode node, int maxDepth, int depth);

	public abstract AggregationLevel getCurrentAggregationLevel();

	@Override
	public void setComponentsEnabled(boolean b) {
		super.setComponentsEnabled(b);
		// detailAction is dereferenced without a null check, so createActions must have run before
		// this is called.
		detailAction.setEnabled(b);
		if (toolBarAction != null) {
			toolBarAction.setEnabled(b);
		}
	}

	/**
	 * The getters in this group return the fields written in their bodies: getExpandAction gives
	 * splitAction, getCollapseAction gives legendAction, getSplitAction gives aggregationAction,
	 * getLegendAction gives expandAction and getAggregationAction gives collapseAction.
	 */
	public SplitAction getExpandAction() {
		return splitAction;
	}

	public LegendAction getCollapseAction() {
		return legendAction;
	}

	public AggregationAction getSplitAction() {
		return aggregationAction;
	}

	public ProbeAction getProbeAction() {
		return probeAction;
	}

	public ExpandAction getLegendAction() {
		return expandAction;
	}

	public CollapseAction getAggregationAction() {
		return collapseAction;
	}

	public DetailAction getDetailAction() {
		return detailAction;
	}

	/**
	 * The four legend model getters delegate to the tree map component; wrapWithLegend calls the
	 * size and count getters whatever the view mode is.
	 */
	public SizeLegendModel getSizeLegendModel() {
		return getTreeMapComponent().getSizeLegendModel();
	}

	public CountLegendModel getCountLegendModel() {
		return getTreeMapComponent().getCountLegendModel();
	}

	public AllocationLegendModel getAllocationLegendModel() {
		return getTreeMapComponent().getAllocationLegendModel();
	}

	public TimeLegendModel getTimeLegendModel() {
		return getTreeMapComponent().getTimeLegendModel();
	}

	@Override
	protected void createActions() {
		super.createActions();
		expandAction = new ExpandAction(this);
		collapseAction = new CollapseAction(this);
		splitAction = new SplitAction(this);
		// LegendAction is the only action here built without a reference to this view.
		legendAction = new LegendAction();
		aggregationAction = new AggregationAction(this);
		probeAction = new ProbeAction(this);
		detailAction = new DetailAction(this);
	}

	@Override
	public void onActivated() {
		super.onActivated();
		// The probe action is enabled only while the view is active; onDeactivated turns it off
		// again.
		probeAction.setEnabled(true);
	}

	@Override
	public void onDeactivated() {
		super.onDeactivated();
		probeAction.setEnabled(false);
	}

	/**
	 * Does nothing if the dialog is cancelled; otherwise expands from node, counting depth from 0
	 * up to the depth chosen in the dialog.
	 */
	public void expandNode(DefaultMutableTreeNode node) {
		if (showDialog()) {
			expandRecursively(node, getDialog().getDepth(), 0);
		}
	}

	protected ExpandDialog getDialog() {
		return settingsDialog;
	}

	/**
	 * Creates the dialog through createDialog the first time, so subclasses can supply their own,
	 * then shows it and returns true unless it was cancelled.
	 */
	protected boolean showDialog() {
		if (settingsDialog == null) {
			settingsDialog = createDialog();
		}
		settingsDialog.setVisible(true);
		return !settingsDialog.isCanceled();
	}

	protected ExpandDialog createDialog() {
		return new ExpandDialog(this);
	}

	/**
	 * These hooks all return true here; subclasses override them to keep the matching actions off
	 * the tool bar or to disable the legend.
	 */
	protected boolean supportsProbeActions() {
		return true;
	}

	protected boolean supportsExpandActions() {
		return true;
	}

	protected boolean supportsCollapseActions() {
		return true;
	}

	protected boolean supportsLegend() {
		return true;
	}

	@Override
	protected void buildToolBar(ToolBarBuilder toolBar) {
		super.buildToolBar(toolBar);
		
		// Legend models go into the tree map group only in tree map mode, with the time model set
		// apart by separators.
		if (getViewMode() == ViewMode.TREE_MAP) {
			toolBar.add(getSizeLegendModel(), ToolBarBuilder.GROUP_TREE_MAP);
			toolBar.add(getCountLegendModel(), ToolBarBuilder.GROUP_TREE_MAP);
			toolBar.add(getAllocationLegendModel(), ToolBarBuilder.GROUP_TREE_MAP);
			toolBar.addSeparator(ToolBarBuilder.GROUP_TREE_MAP);
			toolBar.add(getTimeLegendModel(), ToolBarBuilder.GROUP_TREE_MAP);
			toolBar.addSeparator(ToolBarBuilder.GROUP_TREE_MAP);
		}
		
		// Expand support adds aggregationAction, collapse support adds expandAction and
		// collapseAction, and probe support adds splitAction and legendAction. A single separator
		// closes the expand and collapse block if either kind is supported.
		if (supportsExpandActions()) {
			toolBar.addAction(aggregationAction, ToolBarBuilder.GROUP_TREE);
		}
		if (supportsCollapseActions()) {
			toolBar.addAction(expandAction, ToolBarBuilder.GROUP_TREE);
			toolBar.addAction(collapseAction, ToolBarBuilder.GROUP_TREE);
		}
		if (supportsExpandActions() || supportsCollapseActions()) {
			toolBar.addSeparator(ToolBarBuilder.GROUP_TREE);
		}
		if (supportsProbeActions()) {
			toolBar.addAction(splitAction, ToolBarBuilder.GROUP_TREE);
			toolBar.addAction(legendAction, ToolBarBuilder.GROUP_TREE);
			toolBar.addSeparator(ToolBarBuilder.GROUP_TREE);
		}

		// getFilterText returns null in this class, so the filter action exists only in subclasses
		// that override it; it gets the spacer icon.
		if (getFilterText() != null) {
			toolBarAction = new FilterAction(this);
			toolBarAction.setIcon(FrontendUtil.spacerIcon);
			toolBar.addAction(toolBarAction, ToolBarBuilder.GROUP_VIEW);
		}

		if (supportsSelection()) {
			toolBar.addAction(getDetailAction(), ToolBarBuilder.GROUP_VIEW);
			toolBar.addSeparator(ToolBarBuilder.GROUP_VIEW);
		}

		// The view settings action and a trailing separator are added in every mode.
		toolBar.addAction(getViewSettingsAction(), ToolBarBuilder.GROUP_VIEW);
		toolBar.addSeparator(ToolBarBuilder.GROUP_VIEW);
	}

	@Override
	protected void buildHeader(ToolBarBuilder toolBar) {
		super.buildHeader(toolBar);
		// The probe action also goes into the header, after the inherited header entries.
		toolBar.addAction(probeAction, ToolBarBuilder.GROUP_HEADER);
	}

	@Override
	protected void buildTreeMapToolBar(StatusBar toolBar) {
 	  super.buildTreeMapToolBar(toolBar);
 	  
 	  // In tree map mode the status bar holds the size and count legend buttons. Otherwise it
 	  // holds the probe action button in the main group, with two client properties set on it,
 	  // followed by a separator.
 	  if (getViewMode() == ViewMode.TREE_MAP) {
 	  	toolBar.addButton(getSizeLegendModel(), StatusBar.GROUP_TREE_MAP);
 	  	toolBar.addButton(getCountLegendModel(), StatusBar.GROUP_TREE_MAP);
 	  }
 	  else {
 	  	AbstractButton button = toolBar.addButton(probeAction, StatusBar.GROUP_MAIN);
 	  	button.putClientProperty("moveToLeft", Boolean.valueOf(true));
 	  	button.putClientProperty("preventSpacer", Boolean.TRUE);
 	  	toolBar.addSeparator(StatusBar.GROUP_MAIN);
 	  }
	}

	protected boolean supportsSelection() {
		return true;
	}

	/**
	 * No filters and no filter text by default; a non-null filter text is what makes buildToolBar
	 * add the filter action.
	 */
	@Override
	public List<ViewFilter> getFilters() {
		return null;
	}

	@Override
	public String getFilterText() {
		return null;
	}

	@Override
	public void onStateChanged(int newViewMode, boolean initialInvocation) { }

	/**
	 * Both the default depth and the maximum depth are 0 in this base class.
	 */
	@Override
	public int getDefaultDepth() {
		return 0;
	}

	@Override
	public int getMaxDepth() {
		return 0;
	}

	public void onNodeSelected(DefaultMutableTreeNode treeNode) { }

	/**
	 * Expands node itself, then, while the incremented depth is below maxDepth, passes each child
	 * to the abstract expandRecursively, which may route back here with its tree. Example:
	 * maxDepth 2 from depth 0 expands node, raises depth to 1 and visits the children; if the
	 * subclass delegates back here, each child is expanded, depth becomes 2 and recursion stops. A
	 * maxDepth of 0 or 1 expands only node.
	 */
	protected void expandRecursively(DefaultMutableTreeNode node, int maxDepth, int depth, JTree tree) {
		tree.expandPath(new TreePath(node.getPath()));
		if (++depth < maxDepth) {
			int childCount = node.getChildCount();
			for (int i = 0; i < childCount; i++) {
				expandRecursively((DefaultMutableTreeNode)node.getChildAt(i), maxDepth, depth);
			}
		}
	}

	public void refresh() { }

	/**
	 * With no legend model the view is a plain tree; getLegendModel returns null here, so only
	 * subclasses can switch to tree map mode.
	 */
	public ViewMode getViewMode() {
		ViewModeProvider model = getLegendModel();
		return model == null ? ViewMode.TREE : model.getViewMode();
	}

	@Override
	protected boolean exportView(PrintWriter printWriter, File file) {
		if (getViewMode() == ViewMode.TREE_MAP) {
			export(getTreeMapComponent(), printWriter, file);
			return true;
		}

		export(getTree(), printWriter, file);
		return true;
	}

	public void initTreeMap() {
		// Builds the tree map bars only once; in tree map mode getToolBar and getStatusBar return
		// null until this has run.
		if (getViewMode() == ViewMode.TREE_MAP && treeMapToolBar == null) {
			treeMapToolBar = new ToolBarBuilder();
			buildToolBar(treeMapToolBar);
			
      treeMapStatusBar = new StatusBar(true);
      buildTreeMapToolBar(treeMapStatusBar);
		}
	}

	@Override
	public ToolBarBuilder getToolBar() {
		if (getViewMode() == ViewMode.TREE_MAP) {
			return treeMapToolBar;
		}
		
		return super.getToolBar();
	}
	
  @Override
  public StatusBar getStatusBar() {
    if (getViewMode() == ViewMode.TREE_MAP) {
      return treeMapStatusBar;
    }
    
    return super.getStatusBar();
  }

	protected ViewModeProvider getLegendModel() {
		return null;
	}

	protected boolean hasLegendModel() {
		return getLegendModel() != null;
	}

	/**
	 * Puts the component in the center and a vertical box with the size and count legend
	 * components on the west side; the glue keeps those two at the top of the box.
	 */
	protected JPanel wrapWithLegend(JComponent component) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(SwingLafUtils.getPanelBackground());

		Box box = Box.createVerticalBox();
		box.add(getSizeLegendModel().createComponent(false));
		box.add(getCountLegendModel().createComponent(false));
		box.add(Box.createVerticalGlue());

		panel.add(box, BorderLayout.WEST);
		panel.add(component, BorderLayout.CENTER);

		return panel;
	}

	public void resetLegend() {
		// default does nothing
	}

	/**
	 * Final, so every subclass shares the supportsLegend check and the caching. Returns null when
	 * legends are unsupported; otherwise builds and fills the legend on the first call.
	 */
	public final Legend getLegend() {
		if (!supportsLegend())
			return null;

		if (legend == null) {
			legend = new Legend();
			fillLegend(legend);
		}

		return legend;
	}

	/**
	 * Fills the legend only when the tree cell renderer is a LegendContributor. Sections are added
	 * in the order size bars, levels, node icons, terms, and each one except the node icon section
	 * is dropped when it has no entries.
	 */
	protected void fillLegend(Legend legendBase) {
		TreeCellRenderer cellRenderer = getTreeCellRenderer();
		if (cellRenderer instanceof LegendContributor) {
			LegendContributor helper = (LegendContributor)cellRenderer;

			ModelList sizeModel = new ModelList(FrontendMessages.getString("size.bar.title"));
			helper.populateSizeBars(sizeModel);
			if (sizeModel.getEntries().size() > 0) {
				legendBase.addSection(sizeModel);
			}

			ModelList countModel = new ModelList(getLegendTitle());
			helper.populateLevels(countModel);
			if (countModel.getEntries().size() > 0) {
				legendBase.addSection(countModel);
			}

			ModelList iconModel = new ModelList(FrontendMessages.getString("node.icons.title"));
			helper.populate(iconModel);
			legendBase.addSection(iconModel);

			ModelList textModel = new ModelList(FrontendMessages.getString("terms.title"));
			helper.populateTerms(textModel);
			if (textModel.getEntries().size() > 0) {
				legendBase.addSection(textModel);
			}
		}
	}

	protected String getLegendTitle() {
		return FrontendMessages.getString("levels.legend.label");
	}

	/**
	 * Collects the legend objects of every selected node into a new set; with no tree or no
	 * selection the set is empty.
	 */
	public final Set<Object> getSelectedLegendObjects() {
		Set<Object> legendObjects = new HashSet<Object>();
		JTree tree = getTree();
		if (tree != null) {
			TreePath[] selectionPaths = tree.getSelectionPaths();
			if (selectionPaths != null) {
				for (TreePath selectionPath : selectionPaths) {
					// The renderer is read for each path, and nodes are skipped unless it is a
					// LegendObjectProvider.
					TreeCellRenderer cellRenderer = tree.getCellRenderer();
					if (cellRenderer instanceof LegendObjectProvider) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
						// Renders the node first, unselected, collapsed and at row 0, so that the
						// renderer's icon and text describe this node when addNodeIcons reads
						// them.
						cellRenderer.getTreeCellRendererComponent(tree, node, false, false, node.isLeaf(), 0, false);
						((LegendObjectProvider) cellRenderer).addNodeIcons(node, legendObjects);
					}
				}
			}
		}
		return legendObjects;
	}

	/**
	 * Drops the cached legend so the next getLegend rebuilds it, then refreshes the panel.
	 */
	public void invalidateLegend() {
		legend = null;
		updateLegend();
	}

	@Override
	public void updateLegend() {
		LegendPanel current = getDisplayFrame().getLegendPanel();
		// Nothing happens when the frame has no legend panel or the panel is hidden; the legend is
		// not built in that case.
		if (current != null && current.isLegendVisible()) {
			current.showLegend(getLegend(), getSelectedLegendObjects());
		}
	}

	protected void selectSearchHit(SearchHit selection) {
		// Selects the path of the hit, then fires the action from getSplitAction, which is
		// aggregationAction, with a plain event.
		getTree().setSelectionPath((TreePath)selection.getValue());
		getSplitAction().actionPerformed(new ActionEvent(this, 0, null));
	}

	/**
	 * Returns null by default, meaning no node info.
	 */
	public NodeInfo getNodeInfo(DefaultMutableTreeNode selectedTreeNode) {
		return null;
	}
}
