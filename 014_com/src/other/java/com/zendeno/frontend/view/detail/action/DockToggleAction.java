/*
 * A toolbar action that switches an AutoUpdatable view between docked and undocked. Each time, it
 * relabels itself to offer the opposite move: after undocking it reads Dock View with the dock
 * icons. After docking it reads Undock View with an empty small icon and no large icon.
 */
package com.zendeno.frontend.view.detail.action;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.widgets.AutoUpdatable;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

public class DockToggleAction extends ToolbarAction {
    
    private static final Object dockIcon = IconLoader.loadIcon("dock_16.png");
    private static final Object dockLargeIcon = IconLoader.loadIcon("dock_24.png");
    public static final KeyStroke dockShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyBindings.SHORTCUT_MASK);
    private static final KeyStroke undockShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_E, KeyBindings.SHORTCUT_MASK);
    
    private AutoUpdatable view;

    public DockToggleAction(AutoUpdatable view) {
        this.view = view;
        // Starts in the state that offers Undock View. The accelerator set next is never changed,
        // so it stays the undock shortcut whichever label shows.
        showUndocked();
        putValue(ACCELERATOR_KEY, undockShortcut);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        view.setUndocked(!view.isUndocked());
        // The view is asked again after the change, so the label follows what the view reports
        // rather than the assumed new state.
        if (view.isUndocked()) {
            showDocked();
        } else {
            showUndocked();
        }
    }

    public void showDocked() {
        putValue(NAME, "Dock View");
        putValue(SMALL_ICON, dockIcon);
        putValue("largeIcon", dockLargeIcon);
    }
    
    public void showUndocked() {
        putValue(NAME, "Undock View");
        putValue(SMALL_ICON, IconLoader.emptyIcon);
        putValue("largeIcon", null);
    }
    
}
