/*
 * A drop-down button whose popup lists recent history entries; the popup is built by
 * HistoryPopupMenu, and ensurePopupMenu enables the button only while the history holds at least
 * one key.
 */
package com.welneria.framework.gui.recent;

import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.IconLoader;

import javax.swing.Icon;
import javax.swing.JPopupMenu;

public class HistoryDropDownButton extends DropdownButton {
    private static final Icon ICON = IconLoader.getIcon("wizard_down_16.png");
    private RecentHistory history;

    public HistoryDropDownButton(String title, RecentHistory history) {
        super(title, ICON, null);
        this.history = history;
    }

    @Override
    protected JPopupMenu createPopupMenu() {
        return new HistoryPopupMenu(this, history);
    }

    public void ensurePopupMenu() {
        setEnabled(history.keys().size() > 0);
    }
}
