/*
 * Button that opens a popup menu below itself when pressed, with PopupButtonModel keeping the
 * pressed and rollover looks while it is open. The menu is either passed to a constructor or, when
 * that is null, built by createPopupMenu on first use. Enabling or disabling the button does the
 * same to an existing menu.
 */
package com.welneria.framework.gui;

import com.install4j.api.Util;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class PopupMenuButton extends JButton {
    public static final Icon MENU_ICON = IconLoader.load("menu_12.png");

    private JPopupMenu popupMenu;
    /**
     * Ensures createPopupMenu is called at most once, even when it returns null.
     */
    private boolean popupMenuCreated = false;

    public PopupMenuButton(String text, JPopupMenu popupMenu) {
        super(text);
        init(popupMenu);
    }

    public PopupMenuButton(String text, Icon icon, JPopupMenu popupMenu) {
        super(text, icon);
        init(popupMenu);
    }

    public PopupMenuButton(Icon icon, JPopupMenu popupMenu) {
        super(icon);
        init(popupMenu);
    }

    public void setEnabled(boolean flag) {
        super.setEnabled(flag);
        // A lazily built menu that has not been created yet is not touched here.
        if (popupMenu != null) {
            popupMenu.setEnabled(flag);
        }
    }

    public JPopupMenu getPopupMenu() {
        return resolvePopupMenu();
    }

    private void init(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
        ButtonModel model = new PopupButtonModel(this);
        setModel(model);
        // On macOS, buttons without text get the toolbar button type, and buttons with text the
        // square type at regular size, through client properties.
        if (Util.isMacOS()) {
            if (getText() == null || getText().length() == 0) {
                putClientProperty("JButton.buttonType", "toolbar");

            } else {
                putClientProperty("JButton.buttonType", "square");
                putClientProperty("JComponent.sizeVariant", "regular");
            }
        }
    }

    final JPopupMenu resolvePopupMenu() {
        if (popupMenu == null && !popupMenuCreated) {
            popupMenu = createPopupMenu();
            popupMenuCreated = true;
        }
        return popupMenu;
    }

    /**
     * Hook for lazily built menus; the default null leaves the button without a popup.
     */
    protected JPopupMenu createPopupMenu() {
        return null;
    }
}
