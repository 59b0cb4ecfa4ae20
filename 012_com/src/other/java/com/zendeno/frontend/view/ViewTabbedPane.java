/*
 * Tabbed pane that puts a dockable view's DockPanel in the tab instead of the view itself.
 */
package com.zendeno.frontend.view;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class ViewTabbedPane
    extends JTabbedPane
{

    public ViewTabbedPane(int i)
    {
        super(i);
    }

    public void insertTab(String title, Icon icon, Component component, String s, int index)
    {
        // JTabbedPane's add and addTab methods route through insertTab, so every way of adding a
        // DockableView ends here. showView first puts the view into its dock panel's view card.
        if (component instanceof DockableView) {
            DockableView.DockPanel panel = ((DockableView) component).getDockPanel();
            panel.showView();
            super.insertTab(title, icon, panel, s, index);
        } else {
            super.insertTab(title, icon, component, s, index);
        }
    }
}
