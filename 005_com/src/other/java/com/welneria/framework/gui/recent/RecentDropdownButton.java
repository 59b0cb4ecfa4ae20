/*
 * Dropdown button that lists recent-history entries through a RecentPopupMenu. Its enabled state
 * follows whether the history has any items.
 */
package com.welneria.framework.gui.recent;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.DefaultPopupMenu;
import com.welneria.framework.gui.DropDownButton;

import javax.swing.Icon;

public class RecentDropdownButton extends DropDownButton {

    private static final Icon ARROW_ICON = CommonIcons.loadCommonIcon("wizard_down_16.png");

    private RecentHistory history;

    public RecentDropdownButton(final String text, final RecentHistory history) {
        super(text, ARROW_ICON, null);
        this.history = history;
    }

    @Override
    protected DefaultPopupMenu createPopupMenu() {
        return new RecentPopupMenu(this, history);
    }

    public void updateEnabled() {
        // RecentPopupMenu calls this after clearing the history, so an emptied history disables
        // the button.
        setEnabled(history.getItems().size() > 0);
    }
};
