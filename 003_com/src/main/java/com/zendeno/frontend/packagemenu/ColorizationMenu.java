/*
 * Builds a context submenu that colorizes by any enclosing package of the selected node's class.
 * The submenu is empty until it is opened. On each opening a listener rebuilds it from the current
 * selection: PackageAction.findPackageName supplies the class name, and one
 * PackageColorizationAction is added per package prefix. Each of those actions shares this
 * action's PackageColorizer owner and selection.
 */
package com.zendeno.frontend.packagemenu;

import com.welneria.framework.gui.Menus;
import com.welneria.framework.gui.actions.ActionContext;
import com.welneria.framework.gui.actions.support.ContextMenuAction;
import com.zendeno.frontend.tree.node.TreeIcons;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.view.profiling.colorization.NodeItem;
import com.zendeno.frontend.view.profiling.colorization.PackageColorizer;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ColorizationMenu extends ContextMenuAction<NodeItem> {

    public ColorizationMenu(PackageColorizer owner) {
        super(owner);
        setActionName(CommonViewsMessages.getString("add.package.colorization.action"));
        // createMenu reads the action's "Name" value for the submenu title, so it runs after
        // setActionName.
        setMenu(createMenu(), 0);
    }

    protected PackageColorizer getOwner() {
        // Reads the context from the superclass directly, because getContext below is overridden
        // to call this method and would otherwise recurse.
        return (PackageColorizer) super.getContext();
    }

    private JMenu createMenu() {
        JMenu menu = new Menus.ExtendedMenu((String) getValue("Name"));
        menu.setIcon(TreeIcons.PACKAGE_COLORIZATION);
        menu.addMenuListener(new PackageMenuListener(menu));
        return menu;
    }

    @Override
    protected ActionContext getContext() {
        return getOwner();
    }

    private class PackageMenuListener implements MenuListener {

        private JMenu menu;

        public PackageMenuListener(JMenu menu) {
            this.menu = menu;
        }

        @Override
        public void menuSelected(MenuEvent e) {
            populateMenu(menu);
        }

        private void populateMenu(JMenu menu) {
            // Clearing first stops entries from an earlier opening from piling up. A disabled
            // action leaves the submenu empty.
            menu.removeAll();
            if (!ColorizationMenu.this.isEnabled()) {
                return;
            }
            ActionContext.Selection<NodeItem> selectedRow = ColorizationMenu.this.getSelection();
            String packageName = PackageAction.findPackageName(selectedRow, getOwner());
            // one entry for each enclosing package of the selected class, innermost first
            while (packageName != null) {
                int length = packageName.length();
                // Searching from length - 2 skips the trailing dot left by the previous pass, so
                // each pass cuts one more segment. For example, "a.b.C" gives "a.b.", then "a.",
                // and then lastIndexOf returns -1 and the loop ends.
                int pos = packageName.lastIndexOf('.', length - 2);
                // A dot at index 0, or no dot at all, ends the loop, so a class with no package
                // yields no entries.
                if (pos > 0) {
                    packageName = packageName.substring(0, pos + 1);
                    PackageColorizationAction menuItem = new PackageColorizationAction(packageName, getOwner());
                    // Each item carries the selection so that it acts on the row the menu was
                    // opened for.
                    menuItem.setSelection(selectedRow);
                    menu.add(menuItem);
                } else {
                    packageName = null;
                }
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
