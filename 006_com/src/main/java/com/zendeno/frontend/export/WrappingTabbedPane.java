/*
 * Tabbed pane that shows each BaseViewPanel through its holder. Because JTabbedPane routes add and
 * addTab through insertTab, every view is inserted as its TabWrapper after showView, and
 * getComponentAt then returns the wrapper.
 */
package com.zendeno.frontend.export;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTabbedPane;

public class WrappingTabbedPane extends JTabbedPane {

    public WrappingTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }

    @Override
    public void insertTab(String name, Icon icon, Component component, String tip, int index) {
        if (component instanceof BaseViewPanel) {
            TabWrapper wrapper = ((BaseViewPanel) component).getHolderPanel();
            wrapper.showView();
            super.insertTab(name, icon, wrapper, tip, index);
        } else {
            super.insertTab(name, icon, component, tip, index);
        }
    }

}
