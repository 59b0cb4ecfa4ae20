/*
 * Menu action that offers filters built from the call tree selection. updateSelection records the
 * selected profile node. The submenu is rebuilt each time it opens. It lists include or exclude
 * items for the class name and each enclosing package, and ignore items for the method and for its
 * whole class. A property listener makes the submenu follow the action's enabled state, and the
 * action starts disabled.
 */
package com.zendeno.frontend.filter.menu;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.calltree.AbstractTreeView;
import com.zendeno.frontend.calltree.ProfileTreeNode;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.components.treeview.action.FilterControls;
import com.zendeno.model.FilterSettings;
import com.zendeno.filter.FilterRootConfig;
import com.zendeno.interception.hook.MethodSignature;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JTree;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.tree.TreePath;

public class AddFilterMenu extends MenuAction implements FilterControls {
	private static final Icon icon = GuiHelper.loadIcon("settings_filters_16.png");
	
	private ProfileTreeNode selectedNode;
	private AbstractTreeView context;
	
	public AddFilterMenu(AbstractTreeView view) {
		this.context = view;
		// The submenu is built once here and inserted at position 0 through the inherited
		// insertMenu.
		insertMenu(createMenu(), 0);
		putValue(NAME, "Add Filter From Selection");
		putValue(SMALL_ICON, icon);
		setEnabled(false);
	}
	
	public JMenu createMenu() {
		final JMenu menu = new SubMenu((String) getValue(NAME));
		menu.setIcon(icon);
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Only changes to "enabled" are copied to the submenu.
				if (evt.getPropertyName().equals("enabled"))
					menu.setEnabled((Boolean) evt.getNewValue());
			}
		});
		menu.addMenuListener(new FilterMenuListener(menu));
		menu.setEnabled(isEnabled());
		return menu;
	}

	@Override
	protected boolean isToolbarHidden() {
		return false;
	}
	
	public boolean isRadio() {
		return false;
	}
	
	public boolean isCheckable() {
		return false;
	}
	
	public void updateSelection(JTree tree) {
		// Cleared first, so a null tree, an empty selection or a non-profile node leaves no stale
		// selection.
		selectedNode = null;
		if (tree == null)
			return;
		TreePath treePath = tree.getSelectionPath();
		if (treePath == null)
			return;
		Object component = treePath.getLastPathComponent();
		if (component instanceof ProfileTreeNode)
			selectedNode = (ProfileTreeNode) component;
	}

	private class FilterMenuListener implements MenuListener {
		private JMenu menu;
		
		public FilterMenuListener(JMenu menu) {
			this.menu = menu;
		}

		public void menuCanceled(MenuEvent e) {
		}
	
		public void menuDeselected(MenuEvent e) {
		}
	
		public void menuSelected(MenuEvent e) {
			addFilterItems(menu);
		}
		
		private void addFilterItems(JMenu menu) {
			// Cleared on every open so the items match the current selection and filter list.
			menu.removeAll();
			if (selectedNode == null || !isEnabled())
				return;
			CallNodeData entry = selectedNode.getClassInfo();
			if (entry == null || !entry.hasClassName())
				return;
			FilterSettings filterSettings = context.getMainWindow().getFilterSettings();
			FilterRootConfig filterList = filterSettings.getFilterList();
			
			// offer the class and each of its enclosing packages
			String className = entry.getClassName();
			while (className != null) {
				// A name already excluded is offered for inclusion, any other for exclusion.
				addFilterItem(className, filterList.isExcluded(className));
				// The search starts two characters from the end so a trailing dot is skipped.
				// Example: "com.a.B" yields "com.a.B", then "com.a.", then "com.", and stops when
				// no earlier dot is found.
				int lastDot = className.lastIndexOf('.', className.length() - 2);
				if (lastDot <= 0)
					className = null;
				else
					className = className.substring(0, lastDot + 1);
			}
			
			List<MethodSignature> methodList = filterSettings.getIgnoreSettings().getMethods();
			
			ClassInfo classInfo = selectedNode.getMethodRef();
			MethodSignature method = new MethodSignature(entry.getClassName(), classInfo.getMethodName(), classInfo.getMethodSignature());
			// A method name of "*" with an empty signature stands for every method of the class.
			MethodSignature wholeClass = new MethodSignature(entry.getClassName(), "*", "");
			// Both ignore items appear only when the exact method is not yet ignored; the
			// whole-class entry is not checked on its own.
			if (!methodList.contains(method)) {
				menu.add(new IgnoreMethodAction(method, context));
				menu.add(new IgnoreMethodAction(wholeClass, context));
			}
		}
		
		private void addFilterItem(String className, boolean exclude) {
			if (exclude)
				menu.add(new IncludeFilterAction(className, context));
			else
				menu.add(new ExcludeFilterAction(className, context));
		}
	}
}
