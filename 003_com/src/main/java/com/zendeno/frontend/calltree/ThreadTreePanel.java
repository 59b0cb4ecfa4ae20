/*
 * A card-layout panel that shows one scrollable call tree per thread view, plus a "message" card
 * with a one-row status tree. showView finds a view by the key's view name, builds its
 * TreeViewState, tree component and panel on first use, and switches cards on the Swing event
 * thread. The panel listens to every tree it builds. Selection changes recompute which controller
 * actions are enabled. Expansion loads children lazily through the current view and opens
 * single-child chains. Mouse events open the context menu or activate a node. viewsByName holds
 * views that have a card, viewsByKey holds every created state, and clearViews empties both.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.LafUpdater;
import com.welneria.framework.gui.ScrollPanel;
import com.welneria.framework.gui.TreeUtil;
import com.welneria.framework.gui.UiMetrics;
import com.welneria.framework.gui.support.TreeSupport;
import com.welneria.framework.gui.tree.CustomTree;
import com.zendeno.config.AgentConfig;
import com.zendeno.core.common.settings.GroupingMode;
import com.zendeno.core.common.settings.InstrumentationMode;
import com.zendeno.core.model.CallTreeEntry;
import com.zendeno.core.model.ClassDescriptor2;
import com.zendeno.core.model.MethodRef;
import com.zendeno.core.model.ThreadInfo;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.common.ui.ExportFormat;
import com.zendeno.frontend.common.ui.ExportState;
import com.zendeno.frontend.common.ui.threads.ThreadKey;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.ObjectTree;
import com.zendeno.frontend.common.ui.tree.actions.LabelBuilder;
import com.zendeno.frontend.common.ui.tree.actions.TextFormat;
import com.zendeno.frontend.common.ui.tree.actions.TreeAction;
import com.zendeno.frontend.views.analysis.calltree.actions.SelectionAware;
import com.zendeno.frontend.views.analysis.options.OptionsCallTreeView;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ThreadTreePanel extends JPanel implements FocusListener, MouseListener, TreeExpansionListener, TreeSelectionListener, TreeWillExpandListener
{
	/**
	 * Name given to the scroll pane around each view's tree; wrapInScrollPane sets the same string
	 * as a literal.
	 */
	public static final String THREAD_TREE_SCROLL_PANE = "threadTreeScrollPane";
	private static final int EXPAND_LIMIT = 100;
	/**
	 * Card name of the status tree; initLayout, showStatus and createTree use the same literal.
	 */
	private static final String MESSAGE_CARD = "message";
	/**
	 * Source of the session, the actions, the renderers and the menu builder, and the target of
	 * selection callbacks.
	 */
	private CallTreeView controller;
	private CardLayout cardLayout;
	private JTree tree;
	/**
	 * The single child under the status tree's root that carries the text; null while no text is
	 * shown, so setStatusText knows to add it again.
	 */
	private DefaultMutableTreeNode statusNode;

	/**
	 * Views whose panels are cards in this panel, keyed by view name; findViewFor uses it to map
	 * an event's tree, named after its view, back to its state.
	 */
	private Map<String, TreeViewState> viewsByName = new HashMap<>();

	/**
	 * The view whose card is shown; null while the message card is shown.
	 */
	private TreeViewState currentView;

	/**
	 * Every state made by getOrCreateView, including states that have no tree or panel yet.
	 */
	private HashMap<ThreadKey, TreeViewState> viewsByKey;

	/**
	 * When true, treeWillExpand does not load children, and treeExpanded opens a single child only
	 * if the controller reports the node expandable.
	 */
	private boolean collapseMode = false;

	public ThreadTreePanel(CallTreeView controller)
	{
		this.controller = controller;
		// initLayout only builds the message card and the status tree, so it can run before
		// viewsByKey exists.
		this.initLayout();
		this.viewsByKey = new HashMap();
	}

	public TreeViewState getCurrentView()
	{
		return this.currentView;
	}

	public boolean isCollapseMode()
	{
		return this.collapseMode;
	}

	public void setCollapseMode(boolean collapseMode)
	{
		this.collapseMode = collapseMode;
	}

	// show the message card with no tree
	public void clearViews()
	{
		// Each named panel is removed from the card layout and from the container; both maps are
		// then cleared, and showStatus(null, null) sets currentView to null and empties the status
		// tree.
		Iterator iterator = this.viewsByName.values().iterator();

		while(iterator.hasNext())
		{
			TreeViewState currentView = (TreeViewState)iterator.next();
			JPanel panel = currentView.getPanel();
			this.cardLayout.removeLayoutComponent(panel);
			this.remove(panel);
		}

		this.viewsByName.clear();
		this.viewsByKey.clear();
		this.showStatus(null, null);
	}

	// sets the text and icon of the message tree, a null text clears it
	public void setStatusText(String text, Icon icon)
	{
		// A null text replaces the model with a fresh empty root, which drops the old status node.
		if(text == null)
		{
			this.tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
			this.statusNode = null;
		}
		else
		{
			// The status node is made and added under the current root only once; later calls just
			// change its text.
			if(this.statusNode == null)
			{
				this.statusNode = new DefaultMutableTreeNode();
				((DefaultMutableTreeNode)this.tree.getModel().getRoot()).add(this.statusNode);
			}

			this.statusNode.setUserObject(text);
			((DefaultTreeModel)this.tree.getModel()).nodeChanged(this.statusNode);
			TreePath rootPath = new TreePath(this.tree.getModel().getRoot());
			// The root is hidden, so it must be expanded for its status child to be visible.
			this.tree.expandPath(rootPath);
		}

		// A new renderer is set on every call so the leaf icon always matches the icon argument.
		DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
		renderer.setLeafIcon(icon);
		this.tree.setCellRenderer(renderer);
	}
	
	public void showStatus(String text, Icon icon)
	{
		// Clearing currentView first means updateActionStates and focusLost treat no tree as
		// active while the message is shown.
		this.currentView = null;
		this.setStatusText(text, icon);
		this.cardLayout.show(this, "message");
	}

	@Override
	public void valueChanged(TreeSelectionEvent event)
	{
		// Skipped while the controller is expanding, so bulk expansion does not recompute every
		// action for each selection change.
		if(!this.controller.isExpanding())
		{
			this.updateActionStates();
		}

	}

	/**
	 * One state per key. The state holds only a model with no root entry; its tree and panel are
	 * set later by createViewPanel.
	 */
	public TreeViewState getOrCreateView(ThreadKey key)
	{
		return this.viewsByKey.computeIfAbsent(key, (newKey) -> {
			return this.createView();
		});
	}


	/**
	 * Returns the map's live values, including states whose view was never shown.
	 */
	public Collection<TreeViewState> getAllViews()
	{
		return this.viewsByKey.values();
	}
	
	// show the tree panel for the given key, creating it if needed
	public void showView(ThreadKey key)
	{
		// The lookup uses the view name, so a name seen before reuses its view even if this key
		// was never passed to getOrCreateView.
		String viewName = key.getViewName();
		TreeViewState newView = viewsByName.get(viewName);
		Runnable addPanel;
		boolean created = newView == null;
		if(created)
		{
			newView = this.getOrCreateView(key);
			// The panel is built and registered in viewsByName at once, but it is added to the
			// container only inside the deferred task below.
			JPanel panel = this.createViewPanel(newView, viewName);
			this.viewsByName.put(viewName, newView);
			addPanel = () -> {
				this.add(panel, viewName);
			};
		}
		else
		{
			addPanel = null;
		}


		// currentView switches at once, so callers see the new view right away; the previous view
		// is kept so its tree can be deactivated later.
		TreeViewState old = this.currentView;
		this.currentView = newView;
		// The layout work runs later on the event thread. The panel is added before
		// cardLayout.show because show can only switch to a card that has already been added.
		SwingLafUtils.runLater(() -> {
			if(addPanel != null)
			{
				addPanel.run();
			}

			if(old != null && old != currentView)
			{
				CustomTree oldTree = old.getTree();
				if(oldTree != null)
				{
					oldTree.deactivate();
				}
			}

			// make this view visible
			this.cardLayout.show(this, viewName);
			// Sort actions are refreshed only for a reused view.
			if(!created)
			{
				controller.updateSortActions();
			}

			this.refreshViewerState();
		});

	}

	/**
	 * Derives enable flags from the current view's selection, updates the export text, and applies
	 * each flag to a controller action. Example: a single selected CallTreeNode of a traced class,
	 * with METHOD grouping and no async recording, enables navigate, split and merge. With PACKAGE
	 * grouping, split and merge are off.
	 */
	public void updateActionStates()
	{
		boolean canExpand = false;
		boolean canSplit = false;
		boolean canMerge = false;
		boolean methodSelected = false;
		boolean nodeSelected = false;
		boolean canNavigate = false;
		boolean canHide = false;
		boolean canSearch = false;
		boolean tracedSelected = false;
		boolean filterMatches = false;
		TreeViewState view = this.getCurrentView();
		ExportState state = ((FrontendSession)controller.getSession()).getExportState();
		boolean multiSelection = false;
		// The export text is touched only when the export state exists, is ready, and the
		// controller is selectable.
		boolean exportEnabled = state != null && state.isReady() && controller.isSelectable();
		if(view != null)
		{
			TreePath selectionPath = view.getTree().getSelectionPath();
			multiSelection = selectionPath != null && view.getTree().getSelectionPaths().length > 1;
			// A path count above 1 means a node below the hidden root is selected.
			if(selectionPath != null && selectionPath.getPathCount() > 1)
			{
				nodeSelected = true;
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
				canHide = this.controller.isHideable(node);
				canSearch = this.controller.isSearchable(node) && !((FrontendSession)this.controller.getSession()).getLicense().isLicensed();
				if(exportEnabled)
				{
					LabelBuilder builder = this.controller.getLabelBuilder();
					String label;
					TextFormat.Style style;
					ExportFormat format;
					if(multiSelection)
					{
						// With several rows selected, the export text is the fixed multi label in
						// plain style with the builder's default format.
						label = LabelBuilder.MULTI_LABEL;
						style = TextFormat.Style.PLAIN;
						format = builder.defaultFormat();
					}
					else
					{
						label = builder.labelFor(node);
						style = builder.styleFor(node);
						format = builder.formatFor(node);
					}

					state.setText(label, style, format);
				}

				this.controller.syncDisplay();
				boolean asyncRecording = this.getFrontendModel().getOptions().isAsyncRecording();
				if(node instanceof CallTreeNode)
				{
					CallTreeNode coreNode = (CallTreeNode)node;
					// Method-level actions need a method ref that is neither native nor abstract,
					// a class descriptor, and a node that is neither internal nor filtered.
					if(coreNode.getMethodRef() != null && !coreNode.getMethodRef().isNative() && !coreNode.getMethodRef().isAbstract() && coreNode.getClassDescriptor() != null && !coreNode.isInternal() && !coreNode.isFiltered())
					{
						filterMatches = this.controller.getFilterAction().matches(coreNode);
						methodSelected = true;
						boolean traced = coreNode.getClassDescriptor().isTraced();
						// Split and merge share one flag: traced class and any grouping other than
						// PACKAGE.
						canSplit = canMerge = traced && this.controller.getGroupingMode() != GroupingMode.PACKAGE;
						canNavigate = !asyncRecording && !coreNode.isSynthetic() && traced && this.controller.getGroupingMode() == GroupingMode.METHOD;
						tracedSelected = traced;
					}

					// Expand and collapse depend only on the node having children, not on the
					// method checks above.
					canExpand = !coreNode.isLeaf();
				}
			}
			else if(exportEnabled)
			{
				state.setText("");
			}
		}
		else if(exportEnabled)
		{
			state.setText("");
		}

		// Each flag goes through applyActionState, which turns it off for actions that do not
		// support multi-selection and binds the action to the shown tree. The node renderer action
		// also requires that no ThreadInfo is selected and that the session is not async sampling
		// without recording.
		this.applyActionState(this.controller.getNodeRenderer(), methodSelected && !this.hasSnapshotStore() && !this.isAsyncSamplingOnly(), multiSelection);
		this.applyActionState(this.controller.getNavigateAction(), canNavigate, multiSelection);
		this.applyActionState(this.controller.getDrillDownAction(), canNavigate, multiSelection);
		this.applyActionState(this.controller.getHideNodeAction(), canNavigate, multiSelection);
		this.applyActionState(this.controller.getShowHiddenAction(), canNavigate, multiSelection);
		this.applyActionState(this.controller.getFilterAction(), filterMatches, multiSelection);
		this.applyActionState(this.controller.getSplitAction(), canSplit, multiSelection);
		this.applyActionState(this.controller.getMergeAction(), canMerge, multiSelection);
		this.applyActionState(this.controller.getCollapseAction(), canExpand, multiSelection);
		this.applyActionState(this.controller.getExpandAction(), canExpand, multiSelection);
		this.applyActionState(this.controller.getSelectAllAction(), true, multiSelection);
		this.applyActionState(this.controller.getLabelBuilder(), nodeSelected, multiSelection);
		this.applyActionState(this.controller.getOverviewModel2(), canHide, multiSelection);
		this.applyActionState(this.controller.getUnhideAction(), canHide, multiSelection);
		this.applyActionState(this.controller.getSearchAction(), canSearch, multiSelection);
		this.applyActionState(this.controller.getOverviewModel(), tracedSelected, multiSelection);
		// onTreeChanged receives a null tree while the message card is shown.
		CustomTree currentTree = view == null ? null : view.getTree();
		this.controller.onTreeChanged(methodSelected, currentTree);
	}

	private boolean hasSnapshotStore()
	{
		// True when the value selected in the controller's column spec is a ThreadInfo.
		return this.controller.getSelectedColumnSpec().getSelectedValue() instanceof ThreadInfo;
	}

	private boolean isAsyncSamplingOnly()
	{
		AgentConfig sessionConf = ((FrontendSession)this.getFrontendModel().getSession()).getSessionConf();
		// True only for ASYNC_SAMPLING instrumentation in a session that is not recording.
		return sessionConf.getInstrumentationMode() == InstrumentationMode.ASYNC_SAMPLING && !sessionConf.isRecording();
	}

	@Override
	public void treeWillExpand(TreeExpansionEvent event)
	{
		// check if expanding the node was triggered by expand-all or collapse-all
		if(!this.controller.getExpandAction().isActive() && !this.controller.getCollapseAction().isActive())
		{
			// Only call nodes are handled; other node types expand with no extra work.
			DefaultMutableTreeNode lastNode = (DefaultMutableTreeNode)event.getPath().getLastPathComponent();
			if(lastNode instanceof CallTreeNode)
			{
				CallTreeNode callNode = (CallTreeNode)lastNode;
				// For a node whose only child is a call node with a loaded entry, the expanded
				// flag is set from the length of the single-child chain above it: a chain of 99 or
				// more sets it true, and a chain of 5 sets it false.
				if(callNode.getChildCount() == 1 && callNode.getChildAt(0) instanceof CallTreeNode && CallTreeEntry.isLoaded(((CallTreeNode)callNode.getChildAt(0)).getCoreNode()))
				{
					callNode.setExpandedFlag(this.countSingleParents(callNode) >= 99);
				}

				// Children are loaded lazily into the current view, one level deep from offset 0
				// with selection, unless collapse mode is on or the node already has loaded
				// children.
				if(!this.collapseMode && !callNode.hasLoadedChildren())
				{
					this.currentView.loadChildren(callNode, 1, 0, true);
				}
			}

		}
	}

	/**
	 * Walks up through CallTreeNode parents, counting each one that has at most one child, and
	 * stops before counting the first parent with more children. Example: N's parent P1 has 1
	 * child and P1's parent P2 has 3, so the result is 1.
	 */
	private int countSingleParents(CallTreeNode node)
	{
		int depth;
		for(depth = 0; node.getParent() instanceof CallTreeNode; ++depth)
		{
			node = (CallTreeNode)node.getParent();
			if(node.getChildCount() > 1)
			{
				break;
			}
		}

		return depth;
	}

	@Override
	public void treeWillCollapse(TreeExpansionEvent event)
	{
		TreePath path = event.getPath();
		// Acts only on a path the current view's tree reports as expanded; the call node's
		// expanded flag is set to true before the collapse proceeds.
		if(this.currentView.getTree().isExpanded(path))
		{
			Object lastNode = ((DefaultMutableTreeNode)event.getPath().getLastPathComponent());
			if(lastNode instanceof CallTreeNode)
			{
				CallTreeNode callNode = (CallTreeNode)lastNode;
				callNode.setExpandedFlag(true);
			}
		}

	}

	@Override
	public void treeExpanded(TreeExpansionEvent event)
	{
		CallTreeView callTreeView = this.getFrontendModel();
		// Skipped while expand-all runs, so bulk expansion does no per-node chaining or refresh.
		if(!callTreeView.getExpandAction().isActive())
		{
			TreePath path = event.getPath();
			JTree source = (JTree)event.getSource();
			Object lastNode = ((DefaultMutableTreeNode)event.getPath().getLastPathComponent());
			if(lastNode instanceof CallTreeNode)
			{
				CallTreeNode callNode = (CallTreeNode)lastNode;

				int childCount = callNode.getChildCount();
				// Single-child chaining is always allowed outside collapse mode; in collapse mode
				// it happens only for nodes the controller marks expandable.
				boolean expandSingleChild = !this.collapseMode || callTreeView.isNodeExpandable(callNode);
				if(expandSingleChild && childCount == 1 && callNode.getFirstChild() instanceof CallTreeNode && !((CallTreeNode)callNode.getFirstChild()).hasLoadedChildren())
				{
					// Expanding the lone unloaded child fires treeWillExpand for it, which
					// requests that child's own children, so a chain of single children opens one
					// level at a time.
					source.expandPath(path.pathByAddingChild(callNode.getFirstChild()));
				}
				else
				{
					// Otherwise, stale child rows are passed to the model's nodeChanged so they
					// redraw; the source tree's model must be a MethodTreeModel.
					for(int index = 0; index < childCount; ++index)
					{
						DefaultMutableTreeNode child = (DefaultMutableTreeNode)callNode.getChildAt(index);
						if(child instanceof CallTreeNode)
						{
							CallTreeNode childNode = (CallTreeNode)child;
							if(childNode.isStale())
							{
								((MethodTreeModel)source.getModel()).nodeChanged(child);
							}
						}
					}
				}

				callNode.setExpandedFlag(true);
			}

		}
	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event)
	{
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
		// Pressed, released and clicked all go to showContextMenu; whether a menu appears is left
		// to TreeUtil.showPopupMenu.
		this.showContextMenu(event);
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
		this.showContextMenu(event);
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{
		// A double click activates the selected node instead of opening the menu.
		if(SwingLafUtils.isDoubleClick(event))
		{
			this.handleDoubleClick(event);
		}
		else
		{
			this.showContextMenu(event);
		}

	}

	@Override
	public void focusGained(FocusEvent event)
	{
	}

	@Override
	public void focusLost(FocusEvent event)
	{
		// Does nothing while the message card is shown; otherwise the current tree is deactivated.
		TreeViewState view = this.getCurrentView();
		if(view == null)
		{
			return;
		}

		view.getTree().deactivate();
	}

	protected TreeViewState createView()
	{
		// The model starts with a null entry; the tree and panel are attached later by
		// createViewPanel.
		return new TreeViewState(this.createModel(null));
	}

	protected MethodTreeModel createModel(CallTreeEntry entry)
	{
		return new MethodTreeModel(this.controller, entry);
	}

	protected CallTreeView getFrontendModel()
	{
		return this.controller;
	}

	protected void refreshViewerState()
	{
		// Only OptionsCallTreeView controllers have graph options, which are bound to the view
		// that is now current.
		if(this.controller instanceof OptionsCallTreeView)
		{
			OptionsCallTreeView optionsView = (OptionsCallTreeView)this.controller;
			optionsView.getGraphOptions().bind(this.getCurrentView());
		}

	}

	protected void applyActionState(TreeAction action, boolean enabled, boolean multiSelection)
	{
		// A null action is ignored. The action's tree and, for SelectionAware actions, its view
		// are rebound on every call, so actions always follow the shown view.
		if(action == null)
		{
			return;
		}

		if(multiSelection && !action.supportsMultiSelection())
		{
			enabled = false;
		}

		if(this.currentView != null)
		{
			action.setTree(this.currentView.getTree());
		}
		else
		{
			action.setTree(null);
		}

		if(action instanceof SelectionAware)
		{
			((SelectionAware)action).bind(this.currentView);
		}

		action.setEnabled(enabled);
	}

	protected void initLayout()
	{
		// The message card is the first card added, so CardLayout shows it until another card is
		// shown.
		this.setLayout(this.cardLayout = new CardLayout());
		this.setBackground(SwingLafUtils.getBackgroundColor());
		this.add(new ScrollPanel(this.createTree()), "message");
	}

	protected int getSelectionMode()
	{
		// Passed to setSelectionMode of every view tree; in Swing's TreeSelectionModel, 1 is
		// single-tree selection. Overriding this is the only way to get the multi-selection paths
		// in updateActionStates.
		return 1;
	}

	private JTree createTree()
	{
		this.tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
		this.tree.setName("message");
		this.tree.setRootVisible(false);
		this.tree.setBorder(SwingLafUtils.createEmptyBorder(3, 3, 3, 3));
		// Every selection is cleared at once, so status rows can never stay selected.
		this.tree.addTreeSelectionListener((event) -> {
			this.tree.clearSelection();
		});
		this.tree.collapsePath(new TreePath(this.tree.getModel().getRoot()));
		return this.tree;
	}

	private JPanel createViewPanel(TreeViewState newView, String viewName)
	{
		// The model's view supplies the renderer, the modes and the search panel used to build the
		// tree.
		MethodTreeModel model = newView.getModel();
		CallTreeView callTreeView = model.getView();
		CustomTree treeComponent = this.createTreeComponent(viewName, model, callTreeView);
		JPanel myPanel = this.wrapInScrollPane(callTreeView, treeComponent);
		// The tree must be set on the view before expandFirstLevel, which does nothing without a
		// tree.
		newView.setTree(treeComponent);
		newView.setPanel(myPanel);
		newView.expandFirstLevel();
		return myPanel;
	}

	protected CustomTree createTreeComponent(String name, MethodTreeModel model, CallTreeView callTreeView)
	{
		CustomTree treeComponent;
		// In object-tree mode an ObjectTree is built and handed to the controller, and it keeps
		// its own renderer; otherwise a ThreadTree uses the controller's cell renderer.
		if(callTreeView.isObjectTreeMode())
		{
			treeComponent = new ObjectTree(callTreeView, model);
			callTreeView.setObjectTree((ObjectTree)treeComponent);
		}
		else
		{
			treeComponent = new ThreadTree(model);
			treeComponent.setCellRenderer(callTreeView.getCellRenderer());
		}

		// The tree is named after its view; findViewFor depends on this name to map events back to
		// the view.
		treeComponent.setName(name);
		LafUpdater.register(treeComponent, ThreadTreePanel::applyRowHeight);
		treeComponent.setRootVisible(false);
		treeComponent.setShowsRootHandles(true);
		// Selection, focus and mouse events from every view tree come back to this panel;
		// expansion listeners are added later in wrapInScrollPane.
		treeComponent.addTreeSelectionListener(this);
		treeComponent.getSelectionModel().setSelectionMode(this.getSelectionMode());
		treeComponent.addFocusListener(this);
		treeComponent.addMouseListener(this);
		if(callTreeView.isShowingTotals())
		{
			// A toggle click count of 0 disables expand and collapse by clicking, so a double
			// click is left to handleDoubleClick.
			treeComponent.setToggleClickCount(0);
		}

		TreeSupport.install(treeComponent, callTreeView);
		// key binding that copies class, method name and signature of the selected node
		KeyBindings.registerAction(1, treeComponent, treeComponent, new MethodCopyListener(treeComponent), 67, 192);
		SwingLafUtils.getToolTipManager().registerComponent(treeComponent);
		return treeComponent;
	}

	private static void applyRowHeight(JTree tree)
	{
		tree.setRowHeight(UiMetrics.getRowHeight());
	}

	private JPanel wrapInScrollPane(CallTreeView callTreeView, JTree tree)
	{
		// Expansion listeners are attached here, so any tree built by createTreeComponent but not
		// wrapped gets no lazy loading.
		tree.addTreeExpansionListener(this);
		tree.addTreeWillExpandListener(this);
		// The search panel's key listener is added only when hiding is enabled and the view is not
		// in object-tree mode.
		if(callTreeView.isHidingEnabled() && !callTreeView.isObjectTreeMode())
		{
			tree.addKeyListener(callTreeView.getSearchPanel().getKeyListener());
		}

		ScrollPanel scrollPanel = new ScrollPanel(tree);
		scrollPanel.setName("threadTreeScrollPane");
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(scrollPanel, "Center");
		panel.setOpaque(false);
		return panel;
	}

	private void showContextMenu(MouseEvent event)
	{
		// Events from the status tree or from trees with an unknown name are ignored, as is the
		// case of a controller with no menu builder.
		TreeViewState treeView = this.findViewFor(event);
		if(treeView == null)
		{
			return;
		}

		NodeMenuBuilder menuBuilder = this.controller.getContextMenuBuilder();
		if(menuBuilder == null)
		{
			return;
		}

		TreeUtil.showPopupMenu(event, menuBuilder, treeView.getTree());
	}

	private void handleDoubleClick(MouseEvent event)
	{
		TreeViewState view = this.findViewFor(event);
		if(view == null)
		{
			return;
		}

		// Acts on the current selection, not on the row under the mouse; with no selection nothing
		// happens.
		TreePath selectionPath = view.getTree().getSelectionPath();
		if(selectionPath != null)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
			this.controller.activateNode(node);
		}

	}

	private TreeViewState findViewFor(ComponentEvent event)
	{
		Object source = event.getSource();
		TreeViewState view = null;
		if(source instanceof JTree)
		{
			// The tree's name equals its view name; a name with no entry yields null.
			view = this.viewsByName.get(((JTree)source).getName());
		}

		return view;
	}

	public void refreshAllViews()
	{
		// Only views that have a card are refreshed; states that exist only in viewsByKey are
		// skipped.
		Iterator iterator = this.viewsByName.values().iterator();

		while(iterator.hasNext())
		{
			TreeViewState view = (TreeViewState)iterator.next();
			view.refreshTree();
		}

	}

	/**
	 * Clipboard action for the copy key binding. For a selected call node it puts the class name,
	 * method name and signature, each quoted and separated by commas, on the system clipboard.
	 * Other node types and an empty selection are ignored.
	 */
	private static class MethodCopyListener implements ActionListener {
		private final CustomTree component;

		public MethodCopyListener(CustomTree component) {
			this.component = component;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			TreePath selectionPath = this.component.getSelectionPath();
			if (selectionPath != null) {
				Object lastNode = selectionPath.getLastPathComponent();
				if (lastNode instanceof CallTreeNode) {
					StringSelection selection = buildMethodSelection((CallTreeNode) lastNode);
					// The selection object is both the contents and the clipboard owner.
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
				}
			}

		}

		/**
		 * Example: class a.B, method run and signature ()V give "a.B", "run", "()V"; with no class
		 * descriptor the first quoted part is left out. The node must have a method ref.
		 */
		private static StringSelection buildMethodSelection(CallTreeNode node) {
			MethodRef methodRef = node.getMethodRef();
			StringBuilder builder = new StringBuilder();
			builder.append("\"");
			ClassDescriptor2 classDescriptor = methodRef.getClassDescriptor();
			if (classDescriptor != null) {
				builder.append(classDescriptor.getClassName());
				builder.append("\", ");
			}

			builder.append("\"");
			builder.append(methodRef.getMethodName());
			builder.append("\", ");
			builder.append("\"");
			builder.append(methodRef.getMethodSignature());
			builder.append("\"");
			return new StringSelection(builder.toString());
		}
	}
}
