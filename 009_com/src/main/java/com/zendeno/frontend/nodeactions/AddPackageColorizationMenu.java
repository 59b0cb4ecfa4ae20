/*
 * Offers a submenu that colors flame graph nodes by package. The submenu is refilled each time it
 * opens: the listener clears it and then adds one PackagePrefixAction for each enclosing package
 * of the selected node's class, longest prefix first. Every entry shares this menu's markers
 * context and is handed the current selection; choosing one adds its prefix as a marker through
 * ColorizationAction.
 */
package com.zendeno.frontend.nodeactions;

import com.welneria.framework.gui.GuiComponents;
import com.welneria.framework.gui.nodeaction.NodeActionContext;
import com.welneria.framework.gui.nodeaction.actions.NodeMenuAction;
import com.zendeno.frontend.base.stacktrace.display.Icons;
import com.zendeno.frontend.toplevel.common.CommonViewsMessages;
import com.zendeno.frontend.flamegraph.FlameGraphMarkers;
import com.zendeno.frontend.flamegraph.FlameNode;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class AddPackageColorizationMenu extends NodeMenuAction<FlameNode>
{
    public AddPackageColorizationMenu (FlameGraphMarkers markers)
    {
        super(markers);
        setLabel(CommonViewsMessages.getString("add.package.colorization.action"));
        setMenu(createSubmenu(), 0);
    }

    protected FlameGraphMarkers getContext ()
    {
        return (FlameGraphMarkers) super.getActionContext();
    }

    private JMenu createSubmenu ()
    {
        // The title is read from NAME once, when the constructor builds the submenu after setLabel
        // has run.
        JMenu menu = new GuiComponents.SubMenu((String) getValue(NAME));
        menu.setIcon(Icons.PACKAGE_COLORIZATION);
        menu.addMenuListener(new PackageMenuListener(menu));
        return menu;
    }

    private class PackageMenuListener implements MenuListener
    {
        private JMenu menu;

        public PackageMenuListener (JMenu menu)
        {
            this.menu = menu;
        }

        @Override
        public void menuSelected (MenuEvent e)
        {
            populate(menu);
        }

        // adds one entry for each enclosing package of the selected class
        private void populate (JMenu menu)
        {
            // Cleared on every open, so entries from an earlier selection never remain.
            menu.removeAll();

            // A disabled action leaves the submenu empty.
            if (!isEnabled())
                return;

            NodeActionContext.Selection<FlameNode> selection = getSelection();
            // A null name means the loop below adds nothing.
            String currentName = ColorizationAction.findNodeName(selection, getContext());
            while (currentName != null)
            {
                // The search starts at length-2, which skips the trailing dot kept from the
                // previous step. For "org.demo.Main" the dot at 8 gives "org.demo.", then the dot
                // at 3 gives "org.", then no dot remains before index 2, so the loop stops. A dot
                // at index 0 also ends the loop, because dotPos must be above 0.
                int dotPos = currentName.lastIndexOf('.', currentName.length()-2);
                if (dotPos > 0)
                {
                    // The prefix keeps its trailing dot, both in the marker target and in the menu
                    // label.
                    currentName = currentName.substring(0, dotPos+1);
                    PackagePrefixAction action = new PackagePrefixAction(currentName, getContext());
                    action.setSelection(selection);
                    menu.add(action);
                }
                else
                    currentName = null;
            }
        }

        @Override
        public void menuDeselected (MenuEvent e)
        {

        }

        @Override
        public void menuCanceled (MenuEvent e)
        {

        }
    }

    @Override
    protected NodeActionContext getActionContext ()
    {
        return getContext();
    }
}
