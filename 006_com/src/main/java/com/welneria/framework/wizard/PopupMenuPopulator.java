/*
 * Fills a popup menu lazily, the first time it is about to show, with one item per step the wizard
 * returns for a category. Each item carries its step name as the action command for a shared menu
 * listener, and later openings reuse the same items.
 */
package com.welneria.framework.wizard;

import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class PopupMenuPopulator implements PopupMenuListener {
    private boolean populated;
    final String category;
    final JPopupMenu menu;
    final WizardPanel3 wizardPanel;

    PopupMenuPopulator (WizardPanel3 wizardPanel, String category, JPopupMenu menu) {
        this.wizardPanel = wizardPanel;
        this.category = category;
        this.menu = menu;
        this.populated = false;
    }
    
    public void popupMenuWillBecomeVisible (PopupMenuEvent event) {
        // Without this flag every opening would append another full copy of the items.
        if (populated) return;
        MenuActionListener menuListener = new MenuActionListener(this);
        List<WizardTreeNode> steps = wizardPanel.getWizard().getPhaseSteps(category);
        for (WizardTreeNode mainLabel : steps) {
            JMenuItem menuItem = new JMenuItem(mainLabel.getTitle());
            // The title is what the user sees; the name is what goToPhase receives when the item
            // is chosen.
            menuItem.setActionCommand(mainLabel.getName());
            menuItem.addActionListener(menuListener);
            menu.add(menuItem);
        }
        populated = true;
    }

    public void popupMenuWillBecomeInvisible (PopupMenuEvent event) {
    }

    public void popupMenuCanceled (PopupMenuEvent event) {
    }
}
