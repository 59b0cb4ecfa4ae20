/*
 * Offers a context menu of filter shortcuts for the single call tree node selected in a view.
 * setTree records the selected node. Each time the menu opens, its listener rebuilds the entries
 * by walking the node's class name and each enclosing package prefix. The entries come from the
 * FilterAction subclasses and IgnoreMethodAction, which change the session configuration when
 * chosen.
 */
package com.zendeno.frontend.timeline.filter;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.calltree.ClassificationMode;
import com.zendeno.core.calltree.FilterLevel;
import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.filter.FilterRootConfig;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.calltree2.AbstractCallTreeView;
import com.zendeno.frontend.calltree2.CallTreeNode;
import com.zendeno.frontend.tree.action.TreeBoundAction;
import com.zendeno.settings.SessionConfig;
import com.zendeno.viewfilter.method.MethodSignature;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.TreePath;

public class AddFilterMenu extends MenuAction implements TreeBoundAction {
	private static final Icon ICON = IconLoader.load("settings_filters_16.png");

	/**
	 * Last node picked by setTree. It is null when the tree had no selection or the selected
	 * component is not a CallTreeNode, and then the menu stays empty.
	 */
	private CallTreeNode selectedNode;
	private AbstractCallTreeView view;

	public AddFilterMenu(AbstractCallTreeView view) {
		this.view = view;
		initMenu(createMenu(), 0);
		putValue(NAME, "Add Filter From Selection");
		putValue(SMALL_ICON, ICON);
		setEnabled(false);
	}

	public JMenu createMenu() {
		JMenu menu = new MenuButton((String) getValue(NAME));
		menu.addMenuListener(new FilterMenuListener(menu));
		return menu;
	}

	@Override
	protected boolean shouldCopyIcons() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return false;
	}

	@Override
	public void setTree(JTree tree) {
		// Cleared first so that a stale node never survives a new tree with no usable selection.
		this.selectedNode = null;
		if (tree == null)
			return;
		TreePath path = tree.getSelectionPath();
		if (path == null)
			return;
		Object selectedNode = path.getLastPathComponent();
		if (selectedNode instanceof CallTreeNode) {
			this.selectedNode = (CallTreeNode) selectedNode;
		}
	}

	@Override
	public boolean isMultiSelect() {
		return false;
	}

	private class FilterMenuListener implements MenuListener {
		private JMenu menu;

		public FilterMenuListener(JMenu menu) {
			this.menu = menu;
		}

		@Override
		public void menuSelected(MenuEvent e) {
			buildMenu(menu);
		}

		private void buildMenu(JMenu menu) {
			// Entries are rebuilt on every open, so removing the old ones keeps them from piling
			// up. The menu is left empty when the checks below fail.
			menu.removeAll();
			if (selectedNode == null || !isEnabled())
				return;
			ClassData classInfo = selectedNode.getClassInfo();
			if (classInfo == null || !classInfo.isNoneOrCumulation())
				return;
			SessionConfig sessionConf = ((SessionFrame) view.getSessionFrame()).getSessionConf();
			FilterRootConfig filterRootConfig = sessionConf.getFilterRoot();
			String className = classInfo.getClassName();
			// excluded and mode are read once for the full class name and decide which actions
			// every prefix gets, while classMode inside the loop is read per prefix.
			boolean excluded = FilterLevel.isExcludedClass(className, ((SessionFrame) view.getSessionFrame()).getController().getStatus());
			ClassificationMode mode = filterRootConfig.getProfilingMode(className, FilterLevel.NONE);
			List<String> compactClasses = new ArrayList<String>();
			List<String> ignoredClasses = new ArrayList<String>();
			List<String> includedClasses = new ArrayList<String>();
			// walk from the class name up through its enclosing package prefixes
			while (className != null) {
				ClassificationMode classMode = filterRootConfig.getProfilingMode(className, FilterLevel.NONE);
				if (excluded) {
					if (classMode != ClassificationMode.IGNORED) {
						ignoredClasses.add(className);
					}
				} else {
					// A profiled class can be ignored or compacted, and a compact one can be
					// ignored or included. Any other mode gets no prefix entries.
					switch (mode) {
					case PROFILED:
						if (classMode != ClassificationMode.IGNORED)
							ignoredClasses.add(className);
						if (classMode != ClassificationMode.COMPACT)
							compactClasses.add(className);
						break;
					case COMPACT:
						if (classMode != ClassificationMode.IGNORED)
							ignoredClasses.add(className);
						if (classMode != ClassificationMode.PROFILED)
							includedClasses.add(className);
						break;
					default:
						break;
					}
				}
				// Searching from length-2 skips the trailing dot of a prefix: com.a.B gives
				// com.a., then com., and then index -1 ends the walk.
				int index = className.lastIndexOf('.', className.length() - 2);
				if (index > 0) {
					className = className.substring(0, index + 1);
				} else {
					className = null;
				}
			}
			// Entries are grouped by kind, and each group runs from the full class name to the
			// broadest prefix.
			for (String prefix : compactClasses) {
				menu.add(new CompactFilterAction(prefix, view));
			}
			for (String prefix : ignoredClasses) {
				menu.add(new IgnoreFilterAction(prefix, view));
			}
			for (String prefix : includedClasses) {
				menu.add(new IncludeFilterAction(prefix, view));
			}
			List<MethodSignature> methods = sessionConf.getIgnoredMethods().getMethods();
			MethodInfo2 methodInfo = selectedNode.getMethodInfo();
			MethodSignature signature = new MethodSignature(classInfo.getClassName(), methodInfo.getMethodName(), methodInfo.getMethodSignature());
			// Relies on MethodSignature equality to skip methods already in the session's ignored
			// list.
			if (!methods.contains(signature)) {
				menu.add(new IgnoreMethodAction(signature, view));
			}
		}

		@Override
		public void menuCanceled(MenuEvent e) {
		}

		@Override
		public void menuDeselected(MenuEvent e) {
		}
	}
}
