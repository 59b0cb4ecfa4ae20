/*
 * Toolbar and menu action for exporting the current view that does no export work itself. Each
 * trigger is forwarded to a target action set by the caller, and this action follows that target's
 * enabled state. setTargetAction moves the property listener from the old target to the new one.
 * setForceDisabled lets the caller switch the action off whatever the target's state. Both setters
 * recompute the enabled flag on a later pass of the event loop.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.ShortcutMenu;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ExportViewAction extends ToolbarAction implements PropertyChangeListener {
    public static final KeyStroke exportShortcut = KeyStroke.getKeyStroke(KeyEvent.VK_R, ShortcutMenu.menuShortcutMask);
    private static final Icon exportIcon = DialogUtil.getIcon("export_16.png");
    private static final Icon exportLargeIcon = DialogUtil.getIcon("export_24.png");

    private Action targetAction;
    /**
     * Starts true, so the action stays off until setForceDisabled(false) has been called and an
     * enabled target is present.
     */
    private boolean forceDisabled = true;

    public ExportViewAction() {
        setEnabled(false);

        setActionName(FrontendMessages.getMessage("export.view.action"));
        setToolbarText(FrontendMessages.getMessage("export.view.toolbar"));
        putValue(SMALL_ICON, exportIcon);
        putValue("largeIcon", exportLargeIcon);
        putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("export.view.description"));
        putValue(Action.ACCELERATOR_KEY, exportShortcut);
    }

    public void setTargetAction(Action targetAction) {
        // The previous target is unhooked first, so its later enabled changes no longer reach this
        // action.
        detachTarget();
        this.targetAction = targetAction;
        if (targetAction != null) {
            targetAction.addPropertyChangeListener(this);
        }
        refreshEnabled();
    }

    private void detachTarget() {
        if (targetAction != null) {
            targetAction.removePropertyChangeListener(this);
        }
    }

    public void setForceDisabled(boolean forceDisabled) {
        this.forceDisabled = forceDisabled;
        refreshEnabled();
    }

    public void actionPerformed(ActionEvent e) {
        if (targetAction != null) {
            targetAction.actionPerformed(e);
        }
    }

    private void refreshEnabled() {
        // The lambda runs later and reads the fields only when it runs, so it sees the latest
        // target and flag.
        SwingUtils.runLater(() -> {
            setEnabled(!forceDisabled && targetAction != null && targetAction.isEnabled());
        });
    }

    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("enabled")) {
            setEnabled((Boolean) evt.getNewValue());
        }
    }
}
