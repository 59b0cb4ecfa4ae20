/*
 * Proxy action for exporting the current view: it forwards invocations to a swappable target
 * action and derives its own enabled state from the target's state and a suspension flag. Setting
 * a target or the flag schedules a recalculation through ExportViewEnabler, while enabled changes
 * on the target arrive through the property listener.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

public class ExportViewAction extends ToolbarAction implements PropertyChangeListener
{
    public static final KeyStroke accelerator = KeyStroke.getKeyStroke(KeyEvent.VK_R, KeyBindings.MENU_SHORTCUT_MASK);
    private static final Icon exportIcon = FrontendUtil.loadImage("export_16.png");
    private static final Icon largeExportIcon = FrontendUtil.loadImage("export_24.png");

    /**
     * Package-private so ExportViewEnabler can read both fields; the action starts suspended and
     * disabled.
     */
    Action target;
    boolean suspended = true;

    public ExportViewAction() {
        setEnabled(false);
        putValue(Action.NAME, "Export View");
        putValue("toolbarText", "Export");
        putValue(Action.SMALL_ICON, exportIcon);
        putValue("largeIcon", largeExportIcon);
        putValue(Action.SHORT_DESCRIPTION, "Export view or its data to an external format like HTML or XML");
        putValue(Action.ACCELERATOR_KEY, accelerator);
    }

    public void setTarget(Action action) {
        // The old target is unsubscribed first so its enabled changes stop reaching this action.
        detachTarget();
        this.target = action;
        if (action != null)
            action.addPropertyChangeListener(this);
        updateEnabledState();
    }

    private void detachTarget() {
        if (target != null)
            target.removePropertyChangeListener(this);
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        updateEnabledState();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // With no target set the invocation is ignored.
        if (target != null)
            target.actionPerformed(event);
    }

    private void updateEnabledState() {
        FrontendUtil.invokeSafely(new ExportViewEnabler(this));
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only the enabled property is handled; other property changes on the target are ignored.
        if (event.getPropertyName().equals("enabled"))
            setEnabled(((Boolean) event.getNewValue()).booleanValue());
    }
}
