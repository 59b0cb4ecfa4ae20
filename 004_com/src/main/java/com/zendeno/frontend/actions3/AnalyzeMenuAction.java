/*
 * Builds the Analyze submenu for a tree view out of a list of NodeModel actions. The constructor
 * hands its empty list to NodeBuilder.setNodes before building the first submenu, and the field
 * keeps that same list object. Later menus, lookups and broadcasts therefore see whatever the
 * builder put into it. The remaining methods pass tree, enabled state, pending cleanup and context
 * on to every action, in list order.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.SimpleAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.backtrace.view.NodeBuilder;
import com.zendeno.frontend.calltree2.NodeEntry;
import com.zendeno.frontend.display.base.tree.actions.TreeMenuAction;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;

public class AnalyzeMenuAction extends SimpleAction implements TreeMenuAction {
	private final static Icon analyzeIcon16 = FrontendUtil.loadIcon("analyze_16.png");
	private final static Icon analyzeIcon24 = FrontendUtil.loadIcon("analyze_24.png");
	private final List<NodeModel> actions;
	private NodeBuilder treeView;

	public AnalyzeMenuAction(NodeBuilder treeView) {
		this.treeView = treeView;

		actions = new ArrayList<>();
		// This must run before setSubMenu(buildMenu()), or the first submenu would be built from
		// the still-empty list.
		treeView.setNodes(actions);
		setSubMenu(buildMenu(), 0);

		putValue(NAME, FrontendMessages.getMessage("analyze.action"));
		putValue(Action.SMALL_ICON, analyzeIcon16);
		putValue("largeIcon", analyzeIcon24);
		setDescription(FrontendMessages.getMessage("analyze.action"));
	}

	public boolean isEmpty() {
		return actions.isEmpty();
	}

	/**
	 * Returns null when there are no actions, so callers can leave the menu out. Otherwise a fresh
	 * menu is built on each call.
	 */
	public JMenu getMenu() {
		return isEmpty() ? null : buildMenu();
	}

	public JMenu buildMenu() {
		JMenu menu = new SimpleAction.ActionMenu((String)getValue(NAME));
		configureMenu(menu);

		for (NodeModel action : actions) {
			menu.add(action);
		}

		return menu;
	}

	@Override
	public boolean isToggleAction() {
		return false;
	}

	@Override
	public void setTree(JTree tree) {
		for (NodeModel analysisAction : actions) {
			analysisAction.setTree(tree);
		}
	}

	/**
	 * The split-view state is read from the builder's view on each call, and that same value is
	 * passed to every action.
	 */
	public void updateActions(boolean selectionPathNonNull, boolean isRootNodeSelected, boolean forRecording) {
		for (NodeModel action : actions) {
			action.updateEnabled(selectionPathNonNull, isRootNodeSelected, forRecording, treeView.getView().hasSplitViews());
		}
	}

	@Override
	public boolean isDefaultAction() {
		return false;
	}

	public void clearPending() {
		for (NodeModel analysisAction : actions) {
			analysisAction.clearPending();
		}
	}

	public void updateWith(NodeEntry c) {
		for (NodeModel action : actions) {
			action.setContext(c);
		}
	}

	/**
	 * Returns the first action in list order that matches. With assignableTo true, subclasses of
	 * clazz also match; with false, only that exact class matches. Returns null when nothing
	 * matches.
	 */
	public NodeModel findAction (Class<? extends NodeModel> clazz, boolean assignableTo) {
		for (NodeModel action : actions) {
			Class actionClass = action.getClass();
			if (assignableTo ? clazz.isAssignableFrom(actionClass) : actionClass == clazz) {
				return action;
			}
		}
		return null;
	}

	/**
	 * Fires the first action assignable to InlineAsyncAction with a synthetic event. It throws
	 * RuntimeException when the menu has no such action.
	 */
	public void runInlineAsync () {
		NodeModel nodeModel = findAction(InlineAsyncAction.class, true);
		if (nodeModel != null) {
			nodeModel.actionPerformed(new ActionEvent(this, 0, ""));
		} else {
			throw new RuntimeException("Inline async executions action not found");
		}
	}
}
