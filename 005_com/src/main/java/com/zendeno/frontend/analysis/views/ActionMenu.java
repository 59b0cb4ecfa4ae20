/*
 * Builds the analyze submenu for a backtrace data source and passes tree, selection, enablement
 * and reset changes on to every NodeAction in its list. The constructor hands the list to the data
 * source and then builds the menu once from it; buildMenu can be called again later to make a
 * fresh submenu from what the list then holds. Lookup by class lets callers reach a single action,
 * as triggerInlineAsync does to fire the inline async action from code.
 */
package com.zendeno.frontend.analysis.views;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tree.action.TreeActionContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.async.hotspots.BacktraceDataSource;
import com.zendeno.frontend.calltree2.ThreadTreeView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;

/**
 * holds/manages all node actions
 */
public class ActionMenu extends MenuAction implements TreeActionContext {

	private static final Icon smallIcon = DialogUtil.loadIcon("analyze_16.png");
	private static final Icon largeIcon = DialogUtil.loadIcon("analyze_24.png");

	/*
	 * holds the analyze actions
	 */
	private final List<NodeAction> actions;
	
	/**
	 * Source of the tree model whose live flag is passed to each action in updateState.
	 */
	private BacktraceDataSource panel;

	public ActionMenu(BacktraceDataSource panel) {
		super();
		
		this.panel = panel;
		this.actions = new ArrayList<>();
		// The list is still empty when it is handed over; the menu built on the next line holds
		// only what the list contains once setNodes returns.
		panel.setNodes(actions);
		
		setMenu(buildMenu(), 0);
		
		setActionName(CommonMessages.getString("analyze.action"));
		
		putValue(SMALL_ICON, smallIcon);
		putValue("largeIcon", largeIcon);
		
		setDescription(CommonMessages.getString("analyze.action"));
	}

	/**
	 * @return whether there are no actions
	 */
	public boolean hasNoActions() {
		return actions.isEmpty();
	}
	
	public JMenu createMenuIfNonEmpty() {
		// Returns null instead of an empty menu, so callers must check before adding it anywhere.
		return hasNoActions() ? null : buildMenu();
	}

	public JMenu buildMenu() {
		JMenu m = new MenuAction.SubMenu((String) getValue(NAME));
		configureMenu(m);
		for (NodeAction action : actions) {
			m.add(action);
		}
		return m;
	}

	@Override
	public boolean isToggleable() {
		return false;
	}

	/**
	 * let each action know what tree is active
	 */
	@Override
	public void updateTree(JTree tree) {
		for (NodeAction nodeAction : actions) {
			nodeAction.setTree(tree);
		}
	}

	public void updateState(boolean multipleSelectionAction, boolean singleSelectionAction,
			boolean showDiffDialogAction) {
		for (NodeAction nodeAction : actions) {
			// The live flag is read from the model once per action, and every action receives the
			// same three selection flags.
			nodeAction.updateEnabled(multipleSelectionAction, singleSelectionAction,
					showDiffDialogAction, panel.getTreeModel().isLive());
		}
	}

	@Override
	public boolean isMultiSelect() {
		return false;
	}

	
	public void resetActions() {
		for (NodeAction nodeAction : actions) {
			nodeAction.reset();
		}
	}

	/**
	 * Passes the thread tree view to each action.
	 * @param tree the thread tree view
	 */
	public void applyFilter(ThreadTreeView tree) {
		for (NodeAction nodeAction : actions) {
			nodeAction.setSelection(tree);
		}
	}

	
	/**
	 * With equals true a subclass of clazz also matches (isAssignableFrom); with false only the
	 * exact class does. The first match in list order wins, so for (InlineAsyncAction.class, true)
	 * a subclass of InlineAsyncAction placed earlier in the list is returned.
	 */
	public NodeAction findAction(Class<? extends NodeAction> clazz, boolean equals) {
		for (NodeAction nodeAction : actions) {
			Class class1 = nodeAction.getClass();
			if ((equals ? clazz.isAssignableFrom(class1) : class1 == clazz)) {
				return nodeAction;
			}
		}
		return null;
	}

	/**
	 * runs the inline async executions action
	 */
	public void triggerInlineAsync() {
		NodeAction action = findAction(InlineAsyncAction.class, true);
		if (action != null) {
			// A made-up event with this menu as source, id 0 and an empty command drives the
			// action the way a menu click would.
			action.actionPerformed(new ActionEvent(this, 0, ""));
		} else {
			throw new RuntimeException("Inline async executions action not found");
		}
	}
}
