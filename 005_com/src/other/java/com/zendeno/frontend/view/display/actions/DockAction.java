/*
 * Toolbar toggle that flips a view panel between docked and undocked and then relabels itself from
 * the state the panel reports: docked shows the "dock" text with the dock icons, undocked shows
 * the "undock" text with the default small icon and no large icon. The constructor always starts
 * with the undocked labels and binds the accelerator to E with the menu shortcut mask.
 */
package com.zendeno.frontend.view.display.actions;

import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.ViewPanel;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class DockAction extends ToolbarAction {

    private static final Object dockIcon = DialogUtil.getIcon("dock_16.png");
    private static final Object dockLargeIcon = DialogUtil.getIcon("dock_24.png");
    
    public static final KeyStroke dockShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_W, ShortcutMenu.menuShortcutMask);
    private static final KeyStroke toggleShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E, ShortcutMenu.menuShortcutMask);
    private ViewPanel dockable;

    public DockAction(ViewPanel dockable) {
        this.dockable = dockable;
        newToggleButton();
        putValue(ACCELERATOR_KEY, toggleShortcut);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // The state is read back after setting it, so the labels follow what the panel actually
        // reports.
        dockable.setDocked(!dockable.isDocked());
        if (dockable.isDocked()) {
            applyDockedLabels();
        } else {
            newToggleButton();
        }
    }

    public void applyDockedLabels() {
        setName(FrontendMessages.getMessage("dock.view.action"));
        putValue(SMALL_ICON, dockIcon);
        putValue("largeIcon", dockLargeIcon);
    }

    public void newToggleButton() {
        setName(FrontendMessages.getMessage("undock.view.action"));
        putValue(SMALL_ICON, FrontendUtil.defaultIcon);
        // Clearing "largeIcon" removes any dock icon left from the docked labels.
        putValue("largeIcon", null);
    }
}
