/*
 * Holds the call-tree views in a CardLayout: one card per display mode and expansion state, plus a
 * message card. showTab builds each tree lazily, keys it by mode name plus expansion label, and
 * switches cards on the event thread. The panel also listens to every tree it builds. Selection
 * changes recompute which controls are enabled, and expansion marks nodes and queues pending
 * requests on the current tab. Single-child chains open automatically, and mouse events open the
 * popup or activate a node.
 */
package com.zendeno.frontend.calltree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.model.CallTreeData;
import com.zendeno.frontend.ui.tree.treeview.actions.FilterControls;
import com.zendeno.frontend.E.A.treeview.ProfileTree;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.ui.tree.mode.DisplayMode;
import com.zendeno.frontend.ui.tree.support.ExpansionState;
import com.zendeno.frontend.export.SearchDialog;
import com.sylanex.ui.widgets.support.TreeSupport;
import com.sylanex.ui.widgets.trees.TreeComponent;
import com.sylanex.ui.widgets.layout.LayoutPanel;
import com.welneria.framework.gui.TooltipLabel;
import com.sylanex.widgets.TreeStateUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class TreePanel extends JPanel implements TreeExpansionListener, TreeWillExpandListener, TreeSelectionListener, MouseListener, FocusListener
{
	/**
	 * Card name of the message view, also used as the message tree's component name.
	 */
	private static final String MESSAGE_CARD = "message";

	private AbstractTreeView context;

	private CardLayout cardLayout;
	private JTree messageTree;
	private DefaultMutableTreeNode messageNode;

	/**
	 * Holds only the tabs whose panel has been added to this container. findTab resolves events
	 * through these keys, because each tree's name is its key.
	 */
	private Map<String, TreeHolder> tabsByKey = new HashMap<String, TreeHolder>();
	private TreeHolder currentTab;
	/**
	 * Caches one holder per display mode and expansion state; getTabFor can create a holder here
	 * before it has a panel.
	 */
	private EnumMap<DisplayMode, HashMap<ExpansionState, TreeHolder>> tabsByMode;
	/**
	 * When set, treeWillExpand queues no request, and treeExpanded opens a single-child chain only
	 * if the context allows it.
	 */
	private boolean expandSuppressed = false;


	public TreePanel(AbstractTreeView context)
	{
		this.context = context;
		initLayout();

		// Every mode gets an empty map up front, so getTabFor never gets null from this map.
		tabsByMode = new EnumMap<DisplayMode, HashMap<ExpansionState, TreeHolder>>(DisplayMode.class);
		for (DisplayMode mode : DisplayMode.values())
			tabsByMode.put(mode, new HashMap<ExpansionState, TreeHolder>());
	}

	public TreeHolder getCurrentTab() { return currentTab; }

	public boolean isExpandSuppressed() { return expandSuppressed; }
	public void setExpandSuppressed(boolean expandSuppressed) { this.expandSuppressed = expandSuppressed; }

	public void clearTabs()
	{
		// Each panel is removed from both the card layout and the container before the maps are
		// cleared; otherwise stale cards would stay reachable.
		for (TreeHolder tab : tabsByKey.values())
		{
			JPanel panel = tab.getPanel();
			cardLayout.removeLayoutComponent(panel);
			remove(panel);
		}

		tabsByKey.clear();
		for (HashMap<ExpansionState, TreeHolder> entry : tabsByMode.values())
			entry.clear();

		// Leaves an empty message card showing and clears currentTab.
		showMessage(null, null);
	}

	public void setMessage(String message, Icon icon)
	{
		// A null message swaps in a fresh empty model, which drops the old message node.
		if (message == null)
		{
			messageTree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
			messageNode = null;
		}
		else
		{
			// A single message node is reused and created lazily under the hidden root.
			if (messageNode == null)
			{
				messageNode = new DefaultMutableTreeNode();
				((DefaultMutableTreeNode) ((DefaultTreeModel) messageTree.getModel()).getRoot()).add(messageNode);
			}
			messageNode.setUserObject(message);
			((DefaultTreeModel) messageTree.getModel()).nodeChanged(messageNode);
			TreePath path = new TreePath(((DefaultTreeModel) messageTree.getModel()).getRoot());
			// The root is hidden, so it must be expanded for the message node to show.
			messageTree.expandPath(path);
		}

		// A new renderer is set on every call so the leaf icon follows the icon argument,
		// including null.
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(icon);
		messageTree.setCellRenderer(renderer);
	}

	public void showMessage(String message, Icon icon)
	{
		// With no current tab, updateActions takes its branch that disables controls.
		currentTab = null;

		setMessage(message, icon);
		cardLayout.show(this, MESSAGE_CARD);
	}

	// TreeSelectionListener
	@Override
	public void valueChanged(TreeSelectionEvent e)
	{
		// Selection events fired while the view is rebuilding are ignored.
		if (!context.isRebuilding())
			updateActions();
	}

	public TreeHolder getTabFor(ExpansionState expansionState)
	{
		HashMap<ExpansionState, TreeHolder> tabs = tabsByMode.get(context.getDisplayMode());
		TreeHolder tree = tabs.get(expansionState);
		if (tree == null)
		{
			tree = createTab();
			tabs.put(expansionState, tree);
		}
		return tree;
	}

	/**
	 * Returns only tabs of the TREE display mode.
	 */
	public Collection<TreeHolder> getAllTabs() { return tabsByMode.get(DisplayMode.TREE).values(); }

	public void showTab(ExpansionState expansionState)
	{
		// For example, TREE mode with an expansion label appended gives a key starting with
		// "TREE".
		String key = context.getDisplayMode().name() + expansionState.getLabel();

		boolean created = false;
		TreeHolder holder = tabsByKey.get(key);
		Runnable addToLayout = null;
		// On first show the panel is built at once, but it is added to the container only later,
		// on the event thread, together with the card switch.
		if (holder == null)
		{
			created = true;
			holder = getTabFor(expansionState);

			final JPanel panel = createTabPanel(holder, key);
			tabsByKey.put(key, holder);
			final String componentName = key;
			addToLayout = new Runnable()
			{
				@Override
				public void run()
				{
					add(panel, componentName);
				}
			};
		}
		// currentTab is set right away, before the deferred card switch runs.
		currentTab = holder;

		final Runnable finalAddToLayout = addToLayout;
		final boolean finalCreated = created;
		GuiHelper.runOnEventThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (finalAddToLayout != null)
					finalAddToLayout.run();

				cardLayout.show(TreePanel.this, key);

				if (!finalCreated)
					context.onTabCreated();

				onTabShown();
			}
		});
	}

	/**
	 * Every flag starts false and is set only for a single selected path below the root. Each
	 * control then goes through updateButton, which also disables it when several nodes are
	 * selected and it lacks multi-select support.
	 */
	public void updateActions()
	{
		boolean hasChildren = false;
		boolean hasFirstChild = false;
		boolean canGroup = false;
		boolean canUngroup = false;
		boolean canGetStackFrame = false;
		boolean hasSelectedPath = false;
		boolean canAddFilter = false;
		boolean hasStartPoint = false;
		boolean canListMethods = false;

		TreeHolder tab = getCurrentTab();
		SearchDialog searchDialog = context.getWindow().getSearchDialog();
		boolean multipleNodes = false;
		if (tab != null)
		{
			TreePath selectionPath = tab.getTree().getSelectionPath();
			multipleNodes = selectionPath != null && tab.getTree().getSelectionPaths().length > 1;
			// A path count above 1 excludes the hidden root.
			if (selectionPath != null && selectionPath.getPathCount() > 1)
			{
				hasSelectedPath = true;

				DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();


				canAddFilter = context.isSelectableNode(node);

				hasStartPoint = context.hasSourceLocation(node);

				// The detail text is pushed only while the search dialog is visible.
				if (searchDialog != null && searchDialog.isShowing())
				{
					String detailText;
					if (multipleNodes)
						detailText = "multiple nodes selected";
					else
						detailText = context.getDescribeControls().describe(node);
					searchDialog.setDetailText(detailText);
				}

				if (node instanceof ProfileTreeNode)
				{
					ProfileTreeNode profileTreeNode = (ProfileTreeNode) node;
					// Group, ungroup and list-methods all require both a method reference and a
					// class info. For example, at CLASS aggregation a non-payload class can be
					// grouped but cannot list methods.
					canGetStackFrame = profileTreeNode.getMethodRef() != null && profileTreeNode.getClassInfo() != null;
					if (canGetStackFrame)
					{
						boolean isPayload = profileTreeNode.getClassInfo().getKind() == NodeKind.PAYLOAD_CLASS;
						canGroup = !isPayload && (context.getAggregationLevel() != AggregationLevel.PACKAGE);
						canUngroup = canGroup;
						canListMethods = !isPayload && (context.getAggregationLevel() == AggregationLevel.METHOD);
					}
					hasChildren = !profileTreeNode.isLeaf();
					hasFirstChild = !profileTreeNode.isLeaf();
				}
			}

			// In tree-map mode the settings view is refreshed on every selection update.
			if (tab.getModel().isTreeMapMode())
				tab.getSettings().refresh();
		}
		else
		{
			if (searchDialog != null && searchDialog.isShowing())
				searchDialog.setDetailText("");
			// With no tab, these four actions are disabled directly, in addition to the control
			// updates below.
			context.getExpandAction().setEnabled(false);
			context.getCollapseAction().setEnabled(false);
			context.getGroupAction().setEnabled(false);
			context.getDescribeAction().setEnabled(false);
		}

		updateButton(context.getColumnSelector(),   canListMethods , multipleNodes);
		updateButton(context.getNodeActions(),      canListMethods , multipleNodes);
		updateButton(context.getGroupControls(),    canGroup       , multipleNodes);
		updateButton(context.getUngroupControls(),  canUngroup     , multipleNodes);
		updateButton(context.getCollapseControls(), hasChildren    , multipleNodes);
		updateButton(context.getExpandControls(),   hasFirstChild  , multipleNodes);
		updateButton(context.getDescribeControls(), hasSelectedPath, multipleNodes);
		updateButton(context.getFilterControls(),   canAddFilter   , multipleNodes);
		updateButton(context.getSelectionTools(),   hasStartPoint   , multipleNodes);

		TreeComponent tree = tab == null ? null : tab.getTree();
		context.onTreeStateChanged(canGetStackFrame, tree);
	}

	// TreeExpansionListener
	@Override
	public void treeWillExpand(TreeExpansionEvent e)
	{
		// Ignored while the expand controls are running their own expansion.
		if (context.getExpandControls().isActive())
			return;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		if (node instanceof ProfileTreeNode)
		{
			ProfileTreeNode profileTreeNode = (ProfileTreeNode) node;

			// A lone child holding EMPTY_DATA marks the node as not expanded, so the check below
			// queues a request for it.
			if (profileTreeNode.getChildCount() == 1 && profileTreeNode.getChildAt(0) instanceof ProfileTreeNode
					&& ((ProfileTreeNode) profileTreeNode.getChildAt(0)).getData() == CallTreeData.EMPTY_DATA)
				profileTreeNode.setExpanded(false);

			if (!expandSuppressed && !profileTreeNode.isExpanded())
				currentTab.addPendingRequest(profileTreeNode, 1, 0, true);
		}
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent e)
	{
		TreePath path = e.getPath();

		// Only paths that are currently expanded are handled.
		if (!currentTab.getTree().isExpanded(path))
			return;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		if (node instanceof ProfileTreeNode)
		{
			ProfileTreeNode profileTreeNode = (ProfileTreeNode) node;
			// The node stays marked expanded after a collapse, so re-expanding it queues no new
			// request unless its only child is EMPTY_DATA.
			profileTreeNode.setExpanded(true);
		}
	}

	@Override
	public void treeExpanded(TreeExpansionEvent e)
	{
		AbstractTreeView context = getContext();
		if (context.getExpandControls().isActive())
			return;

		TreePath path = e.getPath();
		JTree tree = (JTree) e.getSource();
		DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
		if (node instanceof ProfileTreeNode)
		{
			ProfileTreeNode profileTreeNode = (ProfileTreeNode) node;
			int childCount = profileTreeNode.getChildCount();
			// When expansion is suppressed, a single-child chain opens only if
			// context.canExpandNode allows it.
			boolean canExpandNode = !expandSuppressed || context.canExpandNode(profileTreeNode);
			// Expanding the lone child fires this listener again, so a chain of single children
			// opens level by level until it branches or reaches a child already marked expanded.
			if (canExpandNode && childCount == 1
					&& profileTreeNode.getFirstChild() instanceof ProfileTreeNode && !((ProfileTreeNode) profileTreeNode.getFirstChild()).isExpanded())
			{
				tree.expandPath(path.pathByAddingChild(profileTreeNode.getFirstChild()));
			}
			else
			{
				// Otherwise, highlighted children are re-announced to the model so their
				// highlighting is repainted.
				for (int i = 0; i < childCount; i++)
				{
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) profileTreeNode.getChildAt(i);
					if (child instanceof ProfileTreeNode)
					{
						if (((ProfileTreeNode) child).isHighlighted())
							((CallTreeModel) tree.getModel()).nodeChanged(child);
					}
				}
			}
			// Marked only after handling, so a later treeWillExpand queues no new request for this
			// node.
			profileTreeNode.setExpanded(true);
		}
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent e)
	{
	}

	// MouseListener methods
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		// Popup triggers come on press or release depending on the platform, so every mouse event
		// is passed on and showPopup filters them.
		showPopup(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		showPopup(e);
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{
		// A double click activates the selected node; any other click is still checked as a popup
		// trigger.
		if(event.getClickCount()==2)
		{
			handleDoubleClick(event);
		}
		else
		{
			showPopup(event);
		}
	}

	@Override
	public void focusGained(FocusEvent e)
	{
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Nothing to do while the message card is showing.
		TreeHolder tab = getCurrentTab();
		if (tab == null)
			return;

		TreeComponent treeComponent = tab.getTree();
		if (treeComponent instanceof TreeComponent)
		{
			TreeComponent jiTree = (TreeComponent) treeComponent;
			jiTree.handleFocusLost();
		}
	}

	/**
	 * Each holder gets its own new model; subclasses can override this to use other tabs or
	 * models.
	 */
	protected TreeHolder createTab()
	{
		return new TreeHolder(createModel());
	}

	protected CallTreeModel createModel()
	{
		return new CallTreeModel(context);
	}

	protected AbstractTreeView getContext()
	{
		return context;
	}

	/**
	 * Hook run on the event thread after each card switch.
	 */
	protected void onTabShown()
	{
	}

	/**
	 * Null controls are skipped. Each control is rebound to the current tree on every update, so
	 * it acts on the visible tab, or on no tree.
	 */
	protected void updateButton(FilterControls button, boolean enabled, boolean multipleNodes)
	{
		if (button == null)
			return;

		if (multipleNodes && !button.supportsMultiSelect())
			enabled = false;

		if (currentTab != null)
			button.bindTree(currentTab.getTree());
		else
			button.bindTree(null);

		button.setEnabled(enabled);
	}

	protected void initLayout()
	{
		cardLayout = new CardLayout();
		setLayout(cardLayout);

		setBackground(Color.WHITE);

		// The message card is the first card added, so CardLayout shows it until a tab is shown.
		add(new JScrollPane(createMessageTree()), MESSAGE_CARD);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 3, 0));
	}

	/**
	 * Applied to each new tree's selection model; subclasses can return another mode.
	 */
	protected int getSelectionMode()
	{
		return TreeSelectionModel.SINGLE_TREE_SELECTION;
	}

	private JTree createMessageTree()
	{
		messageTree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
		messageTree.setName(MESSAGE_CARD);
		messageTree.setRootVisible(false);
		messageTree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// Any selection is cleared right away, so message rows can never stay selected.
		messageTree.addTreeSelectionListener(new TreeSelectionListener()
		{
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				messageTree.clearSelection();
			}
		});
		TreePath path = new TreePath(((DefaultTreeModel) messageTree.getModel()).getRoot());
		// The root starts collapsed; setMessage expands it when a message is set.
		messageTree.collapsePath(path);
		return messageTree;
	}

	private JPanel createTabPanel(final TreeHolder tree, String key)
	{
		final CallTreeModel model = tree.getModel();
		// The context is taken from the model's controller, not from this panel's field.
		final AbstractTreeView context = model.getCallStackController();
		TreeComponent jTree = createTree(key, model, context);
		JPanel panel;
		switch (context.getDisplayMode())
		{
		case TREE:
			panel = createTreePanel(context, jTree);
			break;
		case TREE_MAP:
			panel = createTreeMapPanel(context, tree, jTree);
			break;
		default:
			// Any display mode other than TREE and TREE_MAP fails here with the mode name as the
			// message.
			throw new RuntimeException(context.getDisplayMode().name());
		}

		// Tree and panel are stored on the holder before expandRootIfSingle runs.
		tree.setTree(jTree);
		tree.setPanel(panel);
		tree.expandRootIfSingle();
		return panel;
	}

	private TreeComponent createTree(String key, CallTreeModel model, AbstractTreeView context)
	{
		TreeComponent treeComponent;
		// Profile trees get the view settings applied; other trees become ThreadTree with the
		// context's cell renderer.
		if (context.usesProfileTree())
		{
			treeComponent = new ProfileTree(context, model);
			context.applyViewSettings((ProfileTree) treeComponent);
		}
		else
		{
			treeComponent = new ThreadTree(model);
			treeComponent.setCellRenderer(context.getCellRenderer());
		}
		// The name is the tab key, which findTab uses to map mouse events back to this tab.
		treeComponent.setName(key);
		treeComponent.setRowHeight(TreeStateUtil.ROW_HEIGHT);
		treeComponent.setRootVisible(false);
		treeComponent.putClientProperty("JTree.lineStyle", "Angled");
		treeComponent.setShowsRootHandles(true);

		// This panel listens to every tree for selection, focus and mouse events.
		treeComponent.addTreeSelectionListener(this);
		treeComponent.getSelectionModel().setSelectionMode(getSelectionMode());
		treeComponent.addFocusListener(this);
		treeComponent.addMouseListener(this);
		TreeSupport.install(treeComponent, context);

		TooltipLabel.getToolTipManager().registerComponent(treeComponent);
		return treeComponent;
	}

	private JPanel createTreeMapPanel(AbstractTreeView context, TreeHolder tree, JTree jTree)
	{
		JPanel panel;
		panel = new JPanel(new BorderLayout());
		TreeMapRenderer settings = context.createTreeRenderer(jTree);
		tree.setSettings(settings);
		panel.add(settings, BorderLayout.CENTER);
		panel.add(new LayoutPanel(settings.getLevelModel(), "levels"), BorderLayout.SOUTH);
		return context.wrapPanel(panel);
	}

	private JPanel createTreePanel(final AbstractTreeView context, final JTree jTree)
	{
		// Expansion listeners are added only in TREE mode, so tree-map trees never reach the
		// expansion handlers.
		jTree.addTreeExpansionListener(this);
		jTree.addTreeWillExpandListener(this);
		// The navigator's key listener is added only for sortable views that do not use a profile
		// tree.
		if (context.isSortable() && !context.usesProfileTree())
			jTree.addKeyListener(context.getTreeNavigator().getKeyListener());

		if (context.isFilterSupported())
		{
			jTree.addKeyListener(new KeyAdapter()
			{
				@Override
				public void keyPressed(KeyEvent e)
				{
					TreePath[] selectionPaths = jTree.getSelectionPaths();

					// Delete with no modifiers hides the selected nodes, and only while filtering
					// is still supported and the filter controls are enabled.
					if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getModifiers() == 0
							&& selectionPaths != null && selectionPaths.length > 0
							&& context.isFilterSupported() && context.getFilterControls().isEnabled())
						context.hideSelectedNodes(selectionPaths);
				}
			});
		}

		// scroll pane
		JScrollPane scrollPane = new JScrollPane(jTree);

		JPanel treePanel;
		treePanel = new JPanel(new BorderLayout());
		treePanel.add(scrollPane, BorderLayout.CENTER);
		return treePanel;
	}

	private void showPopup(MouseEvent event)
	{
		// Press, release and click all call this method, so non-trigger events are dropped here.
		if (!event.isPopupTrigger())
			return;

		TreeHolder tab = findTab(event);
		if (tab == null)
			return;

		JPopupMenu popupMenu = context.getPopupMenu();
		if (popupMenu == null)
			return;

		JTree jTree = tab.getTree();
		int x = event.getX();
		int y = event.getY();
		int selectionRow = jTree.getClosestRowForLocation(x, y);
		// A click on the viewport or outside a row's bounds clears the selection. A click on an
		// unselected row selects only that row, and a click on a selected row keeps the current
		// selection.
		if (selectionRow == -1 || event.getSource() instanceof JViewport)
		{
			jTree.clearSelection();
		}
		else
		{
			if (jTree.getRowBounds(selectionRow).contains(x, y))
			{
				if (!jTree.isRowSelected(selectionRow))
					jTree.setSelectionRow(selectionRow);
			}
			else
			{
				jTree.clearSelection();
			}
		}
		popupMenu.show(jTree, x, y);
	}

	private void handleDoubleClick(MouseEvent event)
	{
		TreeHolder tab = findTab(event);
		if (tab == null)
			return;

		// The double click acts on the lead selection path, not on the row under the pointer.
		TreePath selectionPath = tab.getTree().getSelectionPath();
		if (selectionPath != null)
			context.activateNode((DefaultMutableTreeNode) selectionPath.getLastPathComponent());
	}

	/**
	 * Returns null for events not from a JTree, or from a tree whose name is not a tab key.
	 */
	private TreeHolder findTab(ComponentEvent event)
	{
		Object source = event.getSource();
		TreeHolder tab = null;
		if (source instanceof JTree)
		{
			JTree jTree = (JTree) source;
			tab = tabsByKey.get(jTree.getName());
		}
		return tab;
	}
}
