/*
 * Gives call-tree views shared behaviour for showing either a JTree or a tree map. initExtras
 * creates the actions, and buildMenu, buildToolBar and configureButtonList then place them,
 * choosing tree-map controls when getDisplayMode reports TREE_MAP. In tree-map mode,
 * initTreeMapPanels builds a separate menu and button list once, and getMenuBuilder and
 * getButtonList hand those out instead of the superclass ones. getAnnotations builds the legend
 * lazily from the cell renderer's TreeLegendListener callbacks. refreshLegend redraws an open
 * legend dialog with that legend and with the objects getSelectionObjects collects from the
 * selected rows.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.quicksearch.QuickSearchAction;
import com.welneria.framework.gui.quicksearch.QuickSearchHandler;
import com.welneria.framework.gui.search.SearchResult;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.gui.toolbar.ToolBarBuilder;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.treelegend.TreeLegend;
import com.zendeno.frontend.treelegend.TreeLegendDialog;
import com.zendeno.frontend.treelegend.TreeLegendListener;
import com.zendeno.frontend.treelegend.TreeNodeHighlighter;
import com.zendeno.frontend.treelegend.LegendSection;
import com.zendeno.frontend.tree.action.CollapseAction;
import com.zendeno.frontend.tree.action.ExpandLevelsAction;
import com.zendeno.frontend.tree.action.ShowBytecodeAction;
import com.zendeno.frontend.tree.action.ShowLegendAction;
import com.zendeno.frontend.tree.action.ShowNodeDetailsAction;
import com.zendeno.frontend.tree.action.ShowSourceAction;
import com.zendeno.frontend.treeview.TreeViewMode;
import com.zendeno.frontend.treeview.TreeViewModeCombo;
import com.zendeno.frontend.views.base.treeview.treemap.TreeMapAware;
import com.zendeno.frontend.views.base.treeview.treemap.TreeMapBorderAction;
import com.zendeno.frontend.views.base.treeview.treemap.TreeMapColorAction;
import com.zendeno.frontend.views.base.treeview.treemap.TreeMapLabelAction;
import com.zendeno.frontend.views.base.treeview.treemap.TreeMapLevelAction;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.DetailProvider;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.SortMenu;
import com.zendeno.frontend.widgets.SortSource;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.view.detail.action.MoveItemAction;
import com.zendeno.core.calltree.request.AggregationLevel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class CallTreeViewBase<F extends ProfilerWindow> extends TreeViewBase<F> implements QuickSearchHandler, SortSource, TreeMapAware {
	/**
	 * The action fields are null until initExtras assigns them. Each field holds the action type
	 * declared for it, and the matching getter returns it.
	 */
	private ShowSourceAction collapseAction;
	private ShowBytecodeAction selectAction;
	private ExpandLevelsAction searchAction;
	private CollapseAction exportAction;
	private ShowNodeDetailsAction expandAction;
	private ShowLegendAction focusAction;
	private QuickSearchAction pinAction;
	/**
	 * Created on first use by showPathDialog and reused after that.
	 */
	private PathDialog pathDialog;
	/**
	 * Cached legend: null until getAnnotations builds it, and null again after resetAnnotations.
	 */
	private TreeLegend annotations;
	
	/**
	 * Menu and button list used only in tree-map mode; both stay null until initTreeMapPanels
	 * builds them.
	 */
	private MenuBuilder treeMapSettings;
	private ToolBarBuilder treeMapSorting;

	/**
	 * Created by buildMenu only when getTitle is non-null, which is why onEnabledChanged checks it
	 * for null.
	 */
	private SortMenu iconButton;
	
	public CallTreeViewBase(SectionPanel<F> panel) {
		super(panel);
	}
	
	protected CallTreeViewBase(SectionPanel<F> panel, ViewColumn<F> column) {
		super(panel, column);
	}
	
	/**
	 * Receives the node, the number of levels to open and the current depth; expandRecursively
	 * calls it back for each child with the advanced depth.
	 */
	public abstract void expandLevels(DefaultMutableTreeNode node,
			int levels, int depth);
	
	public abstract AggregationLevel getAggregationLevel();
	
	@Override
	public void onEnabledChanged(boolean enabled) {
		super.onEnabledChanged(enabled);
		// pinAction is set only in initExtras, so that method must have run before the enabled
		// state changes.
		pinAction.setEnabled(enabled);
		if (iconButton != null)
			iconButton.setEnabled(enabled);
	}

	public ExpandLevelsAction getSearchAction() {
		return searchAction;
	}

	public CollapseAction getExportAction() {
		return exportAction;
	}

	public ShowNodeDetailsAction getExpandAction() {
		return expandAction;
	}

	public ShowLegendAction getFocusAction() {
		return focusAction;
	}

	public ShowSourceAction getCollapseAction() {
		return collapseAction;
	}

	public ShowBytecodeAction getSelectAction() {
		return selectAction;
	}

	public QuickSearchAction getPinAction() {
		return pinAction;
	}
	
	/**
	 * The four tree-map getters ask getTreeMap on every call instead of caching the actions.
	 */
	public TreeMapLevelAction getTreeMapLevelAction() {
		return getTreeMap().getLevelAction();
	}
	
	public TreeMapColorAction getTreeMapColorAction() {
		return getTreeMap().getColorAction();
	}
	
	public TreeMapLabelAction getTreeMapLabelAction() {
		return getTreeMap().getLabelAction();
	}

	public TreeMapBorderAction getTreeMapBorderAction() {
		return getTreeMap().getBorderAction();
	}
	
	@Override
	protected void initExtras() {
		super.initExtras();
		collapseAction = new ShowSourceAction(this);
		selectAction = new ShowBytecodeAction(this);
		searchAction = new ExpandLevelsAction(this);
		// exportAction is the only action created without a reference to this view.
		exportAction = new CollapseAction();
		expandAction = new ShowNodeDetailsAction(this);
		focusAction = new ShowLegendAction(this);
		pinAction = new QuickSearchAction(this);
	}
	
	@Override
	public void onActivate() {
		super.onActivate();
		// The legend action is enabled while the view is active and disabled again in
		// onDeactivate.
		focusAction.setEnabled(true);
	}
	
	@Override
	public void onDeactivate() {
		super.onDeactivate();
		focusAction.setEnabled(false);
	}
	
	public void expandNodeDetails(DefaultMutableTreeNode root) {
		// Expansion starts at depth 0 with the level count chosen in the dialog; nothing is
		// expanded when the dialog is canceled.
		if (showPathDialog())
			expandLevels(root, getPathDialog().getLevels(), 0);
	}
	
	
	protected PathDialog getPathDialog() {
		return pathDialog;
	}
	
	protected boolean showPathDialog() {
		if (pathDialog == null)
			pathDialog = createPathDialog();
		// The same dialog instance is shown on every call, and isCanceled is read right after
		// setVisible returns.
		pathDialog.setVisible(true);
		return !pathDialog.isCanceled();
	}
	
	protected PathDialog createPathDialog() {
		// Override point for a subclass-specific dialog; showPathDialog calls it only while no
		// dialog exists yet.
		return new PathDialog(this);
	}

	/**
	 * These hooks, together with showPinControl, let subclasses drop groups of controls from the
	 * menu; showAnnotations returning false also makes getAnnotations return null.
	 */
	protected boolean showSearchControls() {
		return true;
	}
	
	protected boolean showExpandControls() {
		return true;
	}
	
	protected boolean showSelectionControls() {
		return true;
	}
	
	protected boolean showAnnotations() {
		return true;
	}
	
	@Override
	protected void buildMenu(MenuBuilder menuBuilder) {
		super.buildMenu(menuBuilder);
		
		// Tree-map actions use priority value 85; the expand, selection and search groups use 80,
		// and the sort, pin and settings group uses 50.
		if (getDisplayMode() == TreeViewMode.TREE_MAP) {
			menuBuilder.add(getTreeMapLevelAction(), MenuBuilder.PRIORITY_NORMAL + 85);
			menuBuilder.add(getTreeMapColorAction(), MenuBuilder.PRIORITY_NORMAL + 85);
			menuBuilder.add(getTreeMapLabelAction(), MenuBuilder.PRIORITY_NORMAL + 85);

			menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 85);

            menuBuilder.add(getTreeMapBorderAction(), MenuBuilder.PRIORITY_NORMAL + 85);
            
            menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 85);
		}
		
		if (showExpandControls())
			menuBuilder.add(expandAction, MenuBuilder.PRIORITY_NORMAL + 80);
		if (showSelectionControls()) {
			menuBuilder.add(collapseAction, MenuBuilder.PRIORITY_NORMAL + 80);
			menuBuilder.add(selectAction, MenuBuilder.PRIORITY_NORMAL + 80);
		}
		// A single separator follows the expand and selection group when either part of it is
		// shown.
		if (showExpandControls() || showSelectionControls())
			menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 80);
		if (showSearchControls()) {
			menuBuilder.add(searchAction, MenuBuilder.PRIORITY_NORMAL + 80);
			menuBuilder.add(exportAction, MenuBuilder.PRIORITY_NORMAL + 80);
			menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 80);
		}
		
		// The base getTitle returns null, so the sort menu appears only in subclasses that supply
		// a title. Each buildMenu call replaces iconButton with a new SortMenu.
		if (getTitle() != null) {
			iconButton = new SortMenu(this);
			iconButton.setIcon(IconLoader.sortIcon);
			menuBuilder.add(iconButton, MenuBuilder.PRIORITY_NORMAL + 50);
		}
		if (showPinControl()) {
			menuBuilder.add(getPinAction(), MenuBuilder.PRIORITY_NORMAL + 50);
			menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
		}
		// The settings action and its separator are added whatever the hooks return.
		menuBuilder.add(getSettingsAction(), MenuBuilder.PRIORITY_NORMAL + 50);
		menuBuilder.addSeparator(MenuBuilder.PRIORITY_NORMAL + 50);
	}
	
	
	@Override
	protected void buildToolBar(MenuBuilder menuBuilder) {
		super.buildToolBar(menuBuilder);

		menuBuilder.add(focusAction, MenuBuilder.PRIORITY_NORMAL + 20);
	}
	
	@Override
	protected void configureButtonList(ToolBarBuilder buttonList) {
		super.configureButtonList(buttonList);
		
		// In tree-map mode only the level and color actions go into the button list. Otherwise the
		// legend action is added with the preventSpacer client property set, followed by a
		// separator.
		if (getDisplayMode() == TreeViewMode.TREE_MAP) {
			buttonList.addAction(getTreeMapLevelAction(), ToolBarBuilder.GROUP_TREE_MAP);
			buttonList.addAction(getTreeMapColorAction(), ToolBarBuilder.GROUP_TREE_MAP);
		} else {
			buttonList.addAction(focusAction, ToolBarBuilder.GROUP_VIEW).putClientProperty("preventSpacer", Boolean.TRUE);
			buttonList.addSeparator(ToolBarBuilder.GROUP_VIEW);
		}
	}
	
	protected boolean showPinControl() {
		return true;
	}
	
	
	@Override
	public List<MoveItemAction> getSortOptions() {
		// Default SortSource answers are no options and no title, index 0 and a no-op applySort;
		// subclasses with sortable content override them.
		return null;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public void applySort(int selected, boolean direction) {
	}

	@Override
	public int getSelectedIndex() {
		return 0;
	}

	@Override
	public int getDefaultIndex() {
		return 0;
	}
	
	public void onNodeSelected(DefaultMutableTreeNode node) {
	}
	
	protected void expandRecursively(DefaultMutableTreeNode node, int levels, int i, JTree tree) {
		// Expands the node's path and then advances the depth. While the depth stays below levels,
		// each child goes to expandLevels rather than back to this method, so the subclass decides
		// how children are expanded. For example, with levels 2 and i 0 the node is expanded, i
		// becomes 1, and each child is passed on with depth 1; if expandLevels delegates back
		// here, each child is expanded and i becomes 2, which stops the descent. With levels 1
		// only the node itself is expanded.
		tree.expandPath(new TreePath(node.getPath()));
			
		if (++i < levels) {
			// The loop bound is fixed at the child count read before any child is handed on.
			int childCount = node.getChildCount();
			for (int j=0; j<childCount; j++) {
				DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(j);
				expandLevels(child, levels, i);
			}
		}
	}

	public void refreshView() {
	}
	
	public TreeViewMode getDisplayMode() {
		// createTreeMapModel is called on every query; since the base implementation returns null,
		// a view that does not override it is always in TREE mode.
		TreeViewModeCombo model = createTreeMapModel();
		if (model == null)
			return TreeViewMode.TREE;
		
		return model.getSelectedMode();
	}
	
	@Override
	protected boolean dumpState(PrintWriter w, File baseDir) {
		// Dumps whichever component is currently displayed; both branches report true.
		if (getDisplayMode() == TreeViewMode.TREE_MAP) {
			dumpComponent(getTreeMap(), w, baseDir);
			return true;
		}
		dumpComponent(getTree(), w, baseDir);
		return true;
	}
	
	public void initTreeMapPanels() {
		// Runs only in tree-map mode and only once. Because getDisplayMode is TREE_MAP at this
		// point, buildMenu and configureButtonList fill the new builders with the tree-map
		// actions, and buildMenu also creates a fresh SortMenu when a title exists.
		if (getDisplayMode() ==  TreeViewMode.TREE_MAP)
			if (treeMapSettings == null) {
				treeMapSettings = new MenuBuilder();
				buildMenu(treeMapSettings);
				treeMapSorting = new ToolBarBuilder(true);
				configureButtonList(treeMapSorting);
			}
	}
	
	@Override
	public MenuBuilder getMenuBuilder() {
		// In tree-map mode this returns null until initTreeMapPanels has built the menu.
		if (getDisplayMode() == TreeViewMode.TREE_MAP)
			return treeMapSettings;
		
		return super.getMenuBuilder();
	}
	
	@Override
	public ToolBarBuilder getButtonList() {
		// Like getMenuBuilder, this returns null in tree-map mode until initTreeMapPanels has run.
		if (getDisplayMode() == TreeViewMode.TREE_MAP)
			return treeMapSorting;
		
		return super.getButtonList();
	}
	
	protected TreeViewModeCombo createTreeMapModel() {
		return null;
	}
	
	protected boolean hasTreeMapModel() {
		return createTreeMapModel() != null;
	}
	
	protected JPanel wrapWithSidePanel(JComponent comp) {
		// Stacks the level and color controls vertically on the west side, with vertical glue
		// below them taking the remaining height, and places the given component in the center on
		// a white background.
		JPanel p = new JPanel(new BorderLayout());
		p.setBackground(Color.WHITE);
		
		Box box = Box.createVerticalBox();
		
		box.add(getTreeMapLevelAction().createComponent(false));
		box.add(getTreeMapColorAction().createComponent(false));
		
		box.add(Box.createVerticalGlue());
		p.add(box, BorderLayout.WEST);
		p.add(comp, BorderLayout.CENTER);
		return p;
	}

	
	public void onRefresh() {
	}
	
	public final TreeLegend getAnnotations() {
		// Final so that the showAnnotations check and the caching always apply; the legend is
		// built once and reused until resetAnnotations clears it.
		if (!showAnnotations())
			return null;

		if (annotations == null) {
			annotations = new TreeLegend();
			populateAnnotationSet(annotations);
		}
		return annotations;
	}
	
	
	protected void populateAnnotationSet(TreeLegend set) {
		// Only a renderer implementing TreeLegendListener contributes; otherwise the legend stays
		// empty. Each section goes to a different callback: size bar to onSectionAdded, levels to
		// onSectionRemoved, node icons to onSectionSelected and terms to onSectionUpdated.
		TreeCellRenderer renderer = getTreeCellRenderer();
		if (renderer instanceof TreeLegendListener) {
			TreeLegendListener treeAnnotations = (TreeLegendListener) renderer;
			LegendSection sizeSection = new LegendSection("Size Bar");
			treeAnnotations.onSectionAdded(sizeSection);
			// The size, levels and terms sections are added only when their callback gave them
			// entries, while the Node Icons section is always added, even if empty.
			if (sizeSection.getEntries().size() > 0)
				set.addSection(sizeSection);
			
			LegendSection levelSection = new LegendSection(getLevelsTitle());
			treeAnnotations.onSectionRemoved(levelSection);
			if (levelSection.getEntries().size() > 0)
				set.addSection(levelSection);
			
			LegendSection iconSection = new LegendSection("Node Icons");
			// With CallTreeCellRenderer this fills the section with the profiling, splitting and
			// payload entries.
			treeAnnotations.onSectionSelected(iconSection);
			set.addSection(iconSection);
			
			LegendSection termSection = new LegendSection("Terms And Abbreviations");
			treeAnnotations.onSectionUpdated(termSection);
			if (termSection.getEntries().size() > 0)
				set.addSection(termSection);
		}
	}
	
	protected String getLevelsTitle() {
		return "Levels";
	}
	
	public final Set<Object> getSelectionObjects() {
		// The result is an empty set when there is no tree or nothing is selected.
		HashSet<Object> set = new HashSet<Object>();
		JTree tree = getTree();
		if (tree != null) {
			TreePath[] selectionPaths = tree.getSelectionPaths();
			if (selectionPaths != null)
				for (TreePath path : selectionPaths) {
					TreeCellRenderer cellRenderer = tree.getCellRenderer();
					if (cellRenderer instanceof TreeNodeHighlighter) {
						DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
						// Rendering the node first puts its icon and text on the renderer, which a
						// highlightNodes implementation such as CallTreeCellRenderer's reads
						// afterwards. The row, selection and expansion arguments are fixed values,
						// not the node's real row and state.
						cellRenderer.getTreeCellRendererComponent(tree, node, false, false, node.isLeaf(), 0, false);
						((TreeNodeHighlighter) cellRenderer).highlightNodes(node, set);
					}
				}
		}
		return set;
	}
	
	public void resetAnnotations() {
		// Dropping the cache makes the next getAnnotations call rebuild the legend, and
		// refreshLegend then redraws an open dialog.
		annotations = null;
		refreshLegend();
	}
	
	@Override
	public void refreshLegend() {
		TreeLegendDialog dlg = getSectionPanel().getDetailDialog();
		// Skipped when the dialog is absent or closed, so the legend and selection objects are
		// computed only while it is open.
		if (dlg != null && dlg.isOpen())
			dlg.refresh(getAnnotations(), getSelectionObjects());
	}
	
	protected void performSelectedAction(SearchResult node) {
		// The search result's target is cast to TreePath. The node is selected before the details
		// action fires so that the action works on it.
		getTree().setSelectionPath((TreePath) node.getTarget());
		getExpandAction().actionPerformed(new ActionEvent(this, 0, null));
	}

	public DetailProvider getNodeDetails(DefaultMutableTreeNode node) {
		// Default is no detail provider; subclasses override this to supply one.
		return null;
	}
}
