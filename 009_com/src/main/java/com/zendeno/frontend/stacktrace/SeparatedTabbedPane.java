/*
 * Tabbed pane that shows tab separators and uses the panel background color. When a ViewPanel is
 * inserted as a tab, its card panel becomes the tab content instead.
 */
package com.zendeno.frontend.stacktrace;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.ExtendedTabbedPane;

import java.awt.Component;

import javax.swing.Icon;

public class SeparatedTabbedPane extends ExtendedTabbedPane {

    public SeparatedTabbedPane(int tabPlacement) {
        super(tabPlacement);

        setShowTabSeparators(true);
        setBackground(EdtRunner.getPanelBackground());
    }

    @Override
    public void insertTab(String title, Icon icon, Component component, String tip, int index) {
        // For a ViewPanel, its card panel is inserted as the tab component.
        if (component instanceof ViewPanel) {
            // The card panel is told to show its view before it becomes the tab's content; any
            // other component is inserted unchanged.
            ViewPanel.ViewCardPanel cardPanel = ((ViewPanel)component).getCardPanel();
            cardPanel.showView();
            super.insertTab(title, icon, cardPanel, tip, index);
        } else {
            super.insertTab(title, icon, component, tip, index);
        }
    }
}
