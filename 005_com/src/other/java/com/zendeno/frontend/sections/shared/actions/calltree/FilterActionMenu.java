/*
 * Builds a menu action whose submenu is rebuilt each time it opens, from the call tree node last
 * passed in through setTree. For a plain class node it offers compact, ignore and include rules
 * for the class and each enclosing package prefix. Which rules appear depends on whether the class
 * is filtered at the session's filter level and on the rule currently applying to the class. A
 * last entry ignores the node's method if it is not ignored yet. The entries are CompactAction,
 * IgnoreAction, IncludeAction and IgnoreMethodAction, which apply the change when chosen.
 */
package com.zendeno.frontend.sections.shared.actions.calltree;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.FilterMode;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.calltree2.CallTreeContext;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.tree.action.TreeActionContext;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.filter.FilterList;
import com.zendeno.b.a.signature.MethodSpec;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.TreePath;

// A root menu that populates itself from the selected call tree node on demand.
public class FilterActionMenu extends MenuAction implements TreeActionContext {
	private static final Icon icon = DialogUtil.loadIcon("settings_filters_16.png");

	private CallTreeNode selectedNode;
	private CallTreeContext context;

	public FilterActionMenu(CallTreeContext context) {
		this.context = context;
		setMenu(createMenu(), 0);
		setName4(CommonMessages.getString("add.filter.from.selection.action"));
		putValue(SMALL_ICON, icon);
		// Starts disabled, and isAutoEnabled returns false, so enabling is left entirely to
		// callers.
		setEnabled(false);
	}

	public JMenu createMenu() {
		JMenu menu = new MenuAction.ActionMenu((String)getValue(NAME));
		menu.addMenuListener(new MenuPopulator(menu));
		return menu;
	}

	@Override
	protected boolean isAutoEnabled() {
		return false;
	}

	// For TreeActionContext

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void setTree(JTree tree) {
		// Cleared first, so a null tree, no selection or a node that is not a call tree node all
		// leave the next menu empty.
		selectedNode = null;
		if (tree == null) return;

		TreePath selectionPath = tree.getSelectionPath();
		if (selectionPath == null) return;

		Object lastPathComponent = selectionPath.getLastPathComponent();
		if (lastPathComponent instanceof CallTreeNode) {
			selectedNode = (CallTreeNode)lastPathComponent;
		}
	}

	@Override
	public boolean isMultiSelect() {
		return false;
	}

	private class MenuPopulator implements MenuListener {

		private JMenu menu;


		public MenuPopulator(JMenu menu) {
			this.menu = menu;
		}

		@Override
		public void menuSelected(MenuEvent e) {
			populate(menu);
		}

		private void populate(JMenu menu) {
			// Emptied on every opening so the entries match the current selection and filter
			// rules.
			menu.removeAll();
			if (selectedNode == null || !isEnabled()) return;
			ClassInfo classInfo = selectedNode.getNodeData();
			// Only plain class info produces entries, including the method entry.
			if (classInfo == null || !classInfo.isPlain()) return;

			SessionConfig2 sessionConf = ((FrontendContext)context.getFrontendContext()).getSessionConf();
			FilterList filterList = sessionConf.getFilterList();
			String className = classInfo.getClassName();
			boolean isFiltered = FilterLevel.isFiltered(className, ((FrontendContext)context.getFrontendContext()).getSessionState().getFilterLevel());

			// The class's own rule type decides which alternatives the loop offers at every
			// package level.
			FilterMode insertionPos = filterList.getRuleType(className, FilterLevel.NONE);

			// In order of descending specificity
			List<String> compact = new ArrayList<String>();
			List<String> ignore = new ArrayList<String>();
			List<String> include = new ArrayList<String>();

			// Walks from the class to ever shorter prefixes. For example, "com.foo.Bar" yields
			// "com.foo.Bar", then "com.foo.", then "com.", then stops.
			while (className != null) {
				FilterMode ruleType = filterList.getRuleType(className, FilterLevel.NONE);
				// When the class is filtered, only ignore entries are offered, and only for levels
				// not already ignored.
				if (isFiltered) {
					if (ruleType != FilterMode.IGNORED) ignore.add(className);
				} else {
					// Values other than COMPACT and PROFILED add no class or package entries.
					switch (insertionPos) {
						// Currently compacted: offers ignore and include at levels not already
						// ignored or profiled.
						case COMPACT: {
							if (ruleType != FilterMode.IGNORED) ignore.add(className);
							if (ruleType != FilterMode.PROFILED) include.add(className);
							break;
						}
						// Currently profiled: offers ignore and compact at levels not already
						// ignored or compacted.
						case PROFILED: {
							if (ruleType != FilterMode.IGNORED) ignore.add(className);
							if (ruleType != FilterMode.COMPACT) compact.add(className);
							break;
						}
					}
				}

				// Searching from length - 2 skips a trailing dot. For "com.foo." the dot at index
				// 3 gives "com.", and for "com." no dot is found, so the loop ends.
				int index = className.lastIndexOf('.', className.length() - 2);
				if (index > 0) {
					className = className.substring(0, index + 1);
				} else {
					className = null;
				}
			}

			// Entries are grouped as compact, then ignore, then include, each from the most
			// specific prefix to the least.
			for (String entry : compact) {
				menu.add(new CompactAction(entry, context).createMenuEntry());
			}

			for (String entry : ignore) {
				menu.add(new IgnoreAction(entry, context).createMenuEntry());
			}

			for (String entry : include) {
				menu.add(new IncludeAction(entry, context).createMenuEntry());
			}

			List<MethodSpec> ignoredMethods = sessionConf.getIgnoredMethods().getEntries();
			MethodDescriptor2 methodInfo = selectedNode.getMethodInfo();
			MethodSpec methodSpec = new MethodSpec(classInfo.getClassName(), methodInfo.getMethodName(), methodInfo.getMethodSignature());
			// The method entry appears only when an equal MethodSpec is not already in the ignored
			// list.
			if (!ignoredMethods.contains(methodSpec)) {
				menu.add(new IgnoreMethodAction(methodSpec, context).createMenuEntry());
			}
		}

		@Override
		public void menuDeselected(MenuEvent e) {
		}

		@Override
		public void menuCanceled(MenuEvent e) {
		}
	}

}
