/*
 * Base class for call tree views. It owns the view's actions, its tree expansion state and a
 * legend that is built on demand. initActions creates the actions; setEnabled and the getters
 * depend on it having run. addMenuItems and buildToolBar place those actions, and the shows* hooks
 * and getSortTitle decide which of them appear. Expansion runs from expandTree through a lazily
 * created ExpansionOptionsPanel into the subclass's expandToLevel, which can recurse through
 * expandRecursively. The legend is built once from the tree renderer and cached until resetLegend,
 * and refreshLegend passes it to the owner's legend dialog together with the items of the selected
 * nodes.
 */
package com.zendeno.frontend.calltree.legend;

import com.welneria.framework.gui.hyperlink.StyledLabelHyperlinkEvent;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.menutoolbar.ToolBarBuilder;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.SortMenu;
import com.zendeno.frontend.d.display.SortOptionsSource;
import com.zendeno.frontend.tree.action.CollapseAllAction;
import com.zendeno.frontend.tree.action.ExpandLevelsAction;
import com.zendeno.frontend.tree.action.ShowBytecodeAction;
import com.zendeno.frontend.tree.action.ShowLegendAction;
import com.zendeno.frontend.tree.action.ShowNodeDetailsAction;
import com.zendeno.frontend.tree.action.ShowSourceAction;
import com.zendeno.frontend.treelegend.TreeLegend;
import com.zendeno.frontend.tree.legend.LegendAwareRenderer;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.tree.legend.SelectableIcon;
import com.zendeno.frontend.treelegend.TreeLegendDialog;
import com.zendeno.frontend.view.display.actions.ZoomStepAction;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * Sort support comes from the SortOptionsSource defaults further down, which report no sort
 * options, so a subclass must override getSortTitle and the other sort methods to get a sort menu.
 */
public abstract class AbstractCallTreeView<F extends ActiveViewHolder> extends TreeExporter<F>
		implements QuickSearchListener, SortOptionsSource {

	/**
	 * Each action field stays null until initActions runs, and each getter below returns its field
	 * as it is.
	 */
	private ShowSourceAction expandAction;
	private ShowBytecodeAction collapseAction;
	private ExpandLevelsAction showAllAction;
	private CollapseAllAction clearAction;
	private ShowNodeDetailsAction selectAction;
	private ShowLegendAction legendToggleAction;
	private FindAction filterBar;
	/**
	 * Created only in addMenuItems and only when getSortTitle is non-null, so it can stay null;
	 * setEnabled checks for that.
	 */
	private SortMenu filterButton;
	/**
	 * Created lazily by loadTreeState through the overridable createTreeState.
	 */
	private ExpansionOptionsPanel treeState;
	/**
	 * Cache for getLegend; null means the legend was never built or was discarded by resetLegend.
	 */
	private TreeLegend legend;

	public AbstractCallTreeView(FilterSectionPanel<F> owner) {
		super(owner);
	}

	protected AbstractCallTreeView(FilterSectionPanel<F> owner, DetailColumn<F> detailColumn) {
		super(owner, detailColumn);
	}

	/**
	 * Expands from root toward the depth limit passed as treeState, with level counting how many
	 * levels above are already done; expandTree starts it at 0 and expandRecursively passes on its
	 * incremented position.
	 */
	public abstract void expandToLevel(DefaultMutableTreeNode root, int treeState, int level);

	public abstract AggregationLevel getAggregationLevel();

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// filterBar is used without a null check, so this must not run before initActions.
		filterBar.setEnabled(enabled);
		if (filterButton != null) {
			filterButton.setEnabled(enabled);
		}
	}

	public ExpandLevelsAction getShowAllAction() {
		return showAllAction;
	}

	public CollapseAllAction getClearAction() {
		return clearAction;
	}

	public ShowNodeDetailsAction getSelectAction() {
		return selectAction;
	}

	public ShowLegendAction getLegendToggleAction() {
		return legendToggleAction;
	}

	public ShowSourceAction getExpandAction() {
		return expandAction;
	}

	public ShowBytecodeAction getCollapseAction() {
		return collapseAction;
	}

	public FindAction getFilterBar() {
		return filterBar;
	}

	@Override
	protected void initActions() {
		// Super runs first so the base actions exist before these. Every action here gets this
		// view as its context except the CollapseAllAction, which is built without arguments.
		super.initActions();

		expandAction = new ShowSourceAction(this);
		collapseAction = new ShowBytecodeAction(this);
		showAllAction = new ExpandLevelsAction(this);
		clearAction = new CollapseAllAction();
		selectAction = new ShowNodeDetailsAction(this);
		legendToggleAction = new ShowLegendAction(this);
		filterBar = new FindAction(this);
	}

	@Override
	public void onShown() {
		super.onShown();
		// The legend toggle is enabled only while the view is shown and is disabled again in
		// onHidden.
		legendToggleAction.setEnabled(true);
	}

	@Override
	public void onHidden() {
		super.onHidden();
		legendToggleAction.setEnabled(false);
	}

	public void expandTree(DefaultMutableTreeNode root) {
		// Nothing is expanded when the tree state is empty; otherwise its depth is the limit and
		// the walk starts at level 0.
		if (loadTreeState()) {
			expandToLevel(root, getTreeState().getDepth(), 0);
		}
	}

	protected ExpansionOptionsPanel getTreeState() {
		return treeState;
	}

	/**
	 * Each call marks the state active, even when it then turns out to be empty.
	 */
	protected boolean loadTreeState() {
		if (treeState == null) {
			treeState = createTreeState();
		}
		treeState.setActive(true);
		return !treeState.isEmpty();
	}

	/**
	 * Hook for subclasses that need another ExpansionOptionsPanel; loadTreeState calls it only
	 * while the field is still null.
	 */
	protected ExpansionOptionsPanel createTreeState() {
		return new ExpansionOptionsPanel(this);
	}

	protected boolean showsCallTreeActions() {
		return true;
	}

	protected boolean showsSelectAction() {
		return true;
	}

	protected boolean showsExpandActions() {
		return true;
	}

	protected boolean showsLegend() {
		return true;
	}

	@Override
	protected void addMenuItems(MenuBuilder builder) {
		// Items are added in this order: the select action, the two expand-group actions, one
		// spacer if either of those groups was shown, the level and collapse actions with their
		// own spacer, and then at high priority the sort menu, the find action and the extra menu
		// entry.
		super.addMenuItems(builder);
		if (showsSelectAction()) {
			builder.addAction(selectAction, MenuBuilder.PRIORITY_MEDIUM);
		}
		if (showsExpandActions()) {
			builder.addAction(expandAction, MenuBuilder.PRIORITY_MEDIUM);
			builder.addAction(collapseAction, MenuBuilder.PRIORITY_MEDIUM);
		}
		if (showsSelectAction() || showsExpandActions()) {
			builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
		}
		if (showsCallTreeActions()) {
			builder.addAction(showAllAction, MenuBuilder.PRIORITY_MEDIUM);
			builder.addAction(clearAction, MenuBuilder.PRIORITY_MEDIUM);
			builder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
		}
		if (getSortTitle() != null) {
			// A new SortMenu replaces filterButton every time menu items are built. With the null
			// default sort title, no sort menu is added.
			filterButton = new SortMenu(this);
			filterButton.setIcon(Dialogs.sortIcon);
			builder.addItem(filterButton, MenuBuilder.PRIORITY_HIGH);
		}
		if (showsFilterBar()) {
			builder.addAction(getFilterBar(), MenuBuilder.PRIORITY_HIGH);
			builder.addSpacer(MenuBuilder.PRIORITY_HIGH);
		}
		// The extra entry and its trailing spacer are added unconditionally.
		builder.addAction(getExtraMenuEntry(), MenuBuilder.PRIORITY_HIGH);
		builder.addSpacer(MenuBuilder.PRIORITY_HIGH);
	}

	protected boolean showsFilterBar() {
		return true;
	}

	@Override
	protected void addLegendMenuItem(MenuBuilder builder) {
		super.addLegendMenuItem(builder);
		builder.addAction(legendToggleAction, MenuBuilder.PRIORITY_LOW);
	}

	@Override
	protected void buildToolBar(ToolBarBuilder builder) {
		super.buildToolBar(builder);
		// The two client properties are set on the returned button, not on the action, so they
		// affect only this tool bar entry.
		AbstractButton button = builder.addPlainButton(legendToggleAction, ToolBarBuilder.PRIORITY_LOW);
		button.putClientProperty("moveToLeft", true); //$NON-NLS-1$
		button.putClientProperty("preventSpacer", Boolean.TRUE); //$NON-NLS-1$
		builder.appendSpacer(ToolBarBuilder.PRIORITY_LOW);
	}

	/**
	 * Empty hook that subclasses override to react when a node becomes selected.
	 */
	public void onNodeSelected(DefaultMutableTreeNode node) {
	}

	@Override
	public List<ZoomStepAction> getSortOptions() {
		// These defaults describe a view without sorting: null options and title, applySort
		// reporting false, and 0 for the column and the sort index.
		return null;
	}

	@Override
	public String getSortTitle() {
		return null;
	}

	@Override
	public boolean applySort(int id, boolean forward) {
		return false;
	}

	@Override
	public int getSortedColumn() {
		return 0;
	}

	@Override
	public int getCurrentSort() {
		return 0;
	}

	/**
	 * The treeState parameter is a depth limit and hides the field of the same name. The current
	 * node is expanded first; position is then incremented, and the children go back to
	 * expandToLevel only while the new position is below the limit. Example with limit 2 and
	 * position 0: the root expands and position becomes 1, so its children are passed on with 1;
	 * if they come back here they expand, position becomes 2 and recursion stops.
	 */
	protected void expandRecursively(DefaultMutableTreeNode currentNode, int treeState, int position, JTree tree) {
		tree.expandPath(new TreePath(currentNode.getPath()));

		if (++position < treeState) {
			int cnt = currentNode.getChildCount();
			for (int i = 0; i < cnt; i++) {
				DefaultMutableTreeNode current = (DefaultMutableTreeNode) (currentNode.getChildAt(i));
				expandToLevel(current, treeState, position);
			}
		}
	}

	@Override
	protected boolean writeTo(PrintWriter out, File imageDir) {
		// The whole tree is exported, and true is returned whenever exportTree comes back.
		exportTree(getTree(), out, imageDir);
		return true;
	}

	/**
	 * Returns null when the view shows no legend. Otherwise the legend is built on first use and
	 * the same instance is reused until resetLegend clears the cache.
	 */
	public final TreeLegend getLegend() {
		if (!showsLegend()) {
			return null;
		}
		if (legend == null) {
			legend = new TreeLegend();
			populateLegend(legend);
		}
		return legend;
	}

	protected void populateLegend(TreeLegend legend) {
		// Nothing is added unless the renderer is a LegendAwareRenderer. Sections go in the order
		// size bar, title, node icons, terms. The renderer fills each one, and a section is added
		// only if it received entries, except node icons, which is always added.
		TreeCellRenderer renderer = getLegendRenderer();
		if (renderer instanceof LegendAwareRenderer) {
			LegendAwareRenderer legendRenderer = (LegendAwareRenderer) renderer;
			LegendSection sizeBarLegend = new LegendSection(FrontendMessages.getMessage("size.bar.title")); //$NON-NLS-1$
			legendRenderer.addSizeBarLegend(sizeBarLegend);
			if (!sizeBarLegend.getEntries().isEmpty()) {
				legend.addSection(sizeBarLegend);
			}
			LegendSection title = new LegendSection(getLegendTitle());
			legendRenderer.addTitleLegend(title);
			if (!title.getEntries().isEmpty()) {
				legend.addSection(title);
			}
			LegendSection icons = new LegendSection(FrontendMessages.getMessage("node.icons.title")); //$NON-NLS-1$
			legendRenderer.addLegendEntries(icons);
			legend.addSection(icons);
			LegendSection terms = new LegendSection(FrontendMessages.getMessage("terms.title")); //$NON-NLS-1$
			legendRenderer.addTermsLegend(terms);
			if (!terms.getEntries().isEmpty()) {
				legend.addSection(terms);
			}
		}
	}

	protected TreeCellRenderer getLegendRenderer() {
		return getTreeRenderer();
	}

	protected String getLegendTitle() {
		return FrontendMessages.getMessage("levels.legend.label"); //$NON-NLS-1$
	}

	public final Set<Object> getSelectedLegendItems() {
		// A new set is returned on each call; it is empty when there is no tree or no selection.
		Set<Object> selectedIcons = new HashSet<Object>();
		JTree tree = getTree();
		if (tree != null) {
			TreePath[] selectionPaths = tree.getSelectionPaths();
			if (selectionPaths != null) {
				for (TreePath path : selectionPaths) {
					// The renderer is fetched for each path, and only a renderer that is a
					// SelectableIcon contributes items.
					TreeCellRenderer renderer = tree.getCellRenderer();
					if (renderer instanceof SelectableIcon) {
						DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) path.getLastPathComponent();
						// Rendering the node first configures the shared renderer for that node
						// (for AbstractLegendRenderer this sets its icon). collectSelection reads
						// that state, so the call must come first; the returned component itself
						// is not used.
						renderer.getTreeCellRendererComponent(tree, treeNode, false, false, treeNode.isLeaf(), 0, false);
						((SelectableIcon) renderer).collectSelection(treeNode, selectedIcons);
					}
				}
			}
		}
		return selectedIcons;
	}

	public void resetLegend() {
		// Clearing the cache makes the getLegend call inside refreshLegend build a new legend.
		legend = null;
		refreshLegend();
	}

	@Override
	public void refreshLegend() {
		TreeLegendDialog legendDialog = getOwner().getLegendDialog();
		// Only an existing, visible dialog is refreshed, so refreshLegend builds no legend while
		// no dialog shows it.
		if (legendDialog != null && legendDialog.isVisible()) {
			legendDialog.refresh(getLegend(), getSelectedLegendItems());
		}
	}

	protected void activateSelection(StyledLabelHyperlinkEvent event) {
		// The event data must be a TreePath or the cast fails. The select action then runs with a
		// synthetic event whose id is 0 and whose command is null.
		getTree().setSelectionPath((TreePath) event.getData());
		getSelectAction().actionPerformed(new ActionEvent(this, 0, null));
	}

	/**
	 * The default provides no detail provider for any node.
	 */
	public DetailProvider getCallRecord(DefaultMutableTreeNode node) {
		return null;
	}
}
